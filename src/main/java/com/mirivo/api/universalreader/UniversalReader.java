package com.mirivo.api.universalreader;

import com.mirivo.api.smartcard.AnswerToReset;
import com.mirivo.api.smartcard.ResponseAPDU;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public final class UniversalReader
{
	/**
	 * The packet header is four bytes, with the data length in the last one.
	 */
	private static final int     PACKET_HEADER_SIZE    = 4;
	/**
	 * 256 data bytes plus the header. Both the packet buffer and the receive buffer use this size.
	 */
	private static final int     PACKET_MAX_SIZE       = 256 + PACKET_HEADER_SIZE;
	
	private static final int     IO_INTERVAL           = 3000;
	private static final int     IO_TIME               = 3000;
	private static final int     BARCODE_IO_TIME       = 6000;
	
	/**
	 * Bits of the first header byte of a received packet.
	 */
	private static final int     STATUS_ERROR          = 0x01;
	private static final int     STATUS_PRESSED        = 0x02;
	private static final int     STATUS_AUTO           = 0x04;
	private static final int     STATUS_MULTIFRAME     = 0x08;
	
	private static final int     COMMAND_IDENTIFICATION        = 0x01;
	private static final int     COMMAND_POWER                 = 0x02;
	private static final int     COMMAND_SMARTCARD_AVAILABLE   = 0x03;
	private static final int     COMMAND_GET_STATUS            = 0x05;
	private static final int     COMMAND_SMARTCARD_SELECT      = 0x06;
	private static final int     COMMAND_SMARTCARD_RESET       = 0x10;
	private static final int     COMMAND_SMARTCARD_APDU_OUT    = 0x11;
	private static final int     COMMAND_SMARTCARD_APDU_IN     = 0x12;
	private static final int     COMMAND_SMARTCARD_C_APDU      = 0x13;
	private static final int     COMMAND_BARCODE_READ          = 0x21;
	private static final int     COMMAND_TOUCHSCREEN_GETCOORDS = 0x31;
	private static final int     COMMAND_MIFARE                = 0x39;
	private static final int     COMMAND_CAPABILITIES          = 0xFE;
	
	/**
	 * Codes carried in the second header byte when STATUS_ERROR is set.
	 */
	public static final int     ERROR_0K						= 0x00;
	public static final int     ERROR_INVALID					= 0x01;
	public static final int     ERROR_NOTPERMITTED			    = 0x02;
	public static final int     ERROR_CARD						= 0x03;
	public static final int     ERROR_SYNTAX					= 0x04;
	public static final int     ERROR_NORESPONCE				= 0x05;
	public static final int     ERROR_NODATA					= 0x06;
	
	public static final int     ERROR_BARCODE					= 0x10;
	public static final int     ERROR_BARCODE_NODATA			= 0x11;
	public static final int     ERROR_BARCODE_INVALID			= 0x12;
	public static final int     ERROR_BARCODE_NOTPRESENT		= 0x13;
	
	/**
	 * Status values of MIFARE replies, read as signed bytes.
	 */
	public static final int     ERROR_MIFARE_TIMEOUT			= -1;
	public static final int     ERROR_MIFARE_COLLISION			= -2;
	public static final int     ERROR_MIFARE_PARITY			    = -3;
	public static final int     ERROR_MIFARE_FRAME			    = -4;
	public static final int     ERROR_MIFARE_CRC			    = -5;
	public static final int     ERROR_MIFARE_FIFO			    = -6;
	public static final int     ERROR_MIFARE_EEPROM	    		= -7;
	public static final int     ERROR_MIFARE_KEY		    	= -8;
	public static final int     ERROR_MIFARE_GENERIC			= -9;
	public static final int     ERROR_MIFARE_AUTHENTICATION  	= -10;
	public static final int     ERROR_MIFARE_CODE			    = -11;
	public static final int     ERROR_MIFARE_BIT			    = -12;
	public static final int     ERROR_MIFARE_ACCESS			    = -13;
	public static final int     ERROR_MIFARE_VALUE				= -14;
	
	/**
	 * Bits of the mask returned by getCapabilities.
	 */
	public static final int		CAPABILITY_DEBUG		        = 1 << 0;
	public static final int		CAPABILITY_SMARTCARD	        = 1 << 1;
	public static final int		CAPABILITY_BARCODE		        = 1 << 2;
	public static final int		CAPABILITY_TOUCHSCREEN	        = 1 << 3;
	public static final int		CAPABILITY_GSM			        = 1 << 4;
	public static final int		CAPABILITY_MIFARE		        = 1 << 5;
	public static final int		CAPABILITY_BUTTON		        = 1 << 6;
	public static final int		CAPABILITY_LCD2X16		        = 1 << 7;
	public static final int		CAPABILITY_FIRMWARE		        = 1 << 8;
	public static final int		CAPABILITY_MAGNETIC		        = 1 << 9;
	public static final int		CAPABILITY_EV15		            = 1 << 10;

	public static final int		BUTTON_NONE				        = 0;
	public static final int		BUTTON_BARCODE			        = 1;
	public static final int		BUTTON_STATUS			        = 2;
	public static final int		BUTTON_BOTH				        = 3;
	
	private InputStream          mBaseInputStream;
	private IOException 	     mBaseInputStreamException;
	private OutputStream         mBaseOutputStream;
	private byte[]               mPacketBuffer;

	/**
	 * Status bytes of the last received packet, read after each command.
	 */
	private byte                 mSB1, mSB2;
	
	private byte[]               mBuffer;
	private int                  mBufferPosition;
	private volatile int         mBufferDataSize;
	
	/**
	 * May be replaced from any thread. Each event reads it once.
	 */
	private AutoAnswerListener	 mListener;
	
	/***
	 * A listener for auto answered events.
	 */
	public static interface AutoAnswerListener
	{
		void OnButtonStateChanged(boolean pressed);
		
		void OnReadCard();
		
		void OnReadBarcode(final int type, final byte[] data);
 	}
	
	/***
	 * Creates a new instance of the universal reader API.
	 * @param in an input stream
	 * @param out an output stream
	 */
	public UniversalReader(InputStream in, OutputStream out)
	{
		if (in == null)
			throw new NullPointerException("The in is null.");
		if (out == null)
			throw new NullPointerException("The out is null.");
		
		mBaseInputStream = in;
		mBaseOutputStream = out;
		mPacketBuffer = new byte[PACKET_MAX_SIZE];
		mBuffer = new byte[PACKET_MAX_SIZE];

		final Thread t = new Thread(new Runnable() {
			
			@Override
			public void run()
			{
				try
				{
					while(true)
					{
						// Runs on its own thread for the life of the object, so incoming bytes are
						// buffered even when no command is in progress.
						int b = mBaseInputStream.read();
						
						if (b == -1)
							throw new IOException("The end of the stream is reached");
						
						// Bytes go into a linear buffer of PACKET_MAX_SIZE (260) bytes that
						// readByte shares under this lock. Readers consume from mBufferPosition,
						// and this thread appends after the last unread byte.
						synchronized (mBuffer)
						{
							// When everything has been consumed, the write point returns to the
							// start, so the compaction below happens only when unread bytes sit
							// near the end.
							if (mBufferDataSize == 0)
							{
								mBufferPosition = 0;
							}
							
							// The end of the array has been reached, so unread bytes are moved to
							// the front. If they already start at 0, the buffer is full and the
							// oldest unread byte is dropped to make room. For example, position 0
							// and size 260 becomes position 1 and size 259, that data is moved to
							// index 0, and the new byte brings size back to 260.
							if (mBufferPosition + mBufferDataSize == mBuffer.length)
							{
								if (mBufferPosition == 0)
								{
									mBufferPosition++;
									mBufferDataSize--;
								}
								
								System.arraycopy(mBuffer, mBufferPosition, mBuffer, 0, mBufferDataSize);
								mBufferPosition = 0;
							}
							
							mBuffer[mBufferPosition + mBufferDataSize] = (byte)b;
							mBufferDataSize++;
						}
					}
				}
				catch (IOException e)
				{
					// The thread stops on any read failure or at end of stream. readByte rethrows
					// this exception to the next caller that finds the buffer empty.
					mBaseInputStreamException = e;
				}
			}
		});
		t.start();
	}
	
	/***
	 * Queries the state of the internal buffer.
	 * @return true if data is available; otherwise, false
	 */
	private boolean isDataAvailable()
	{
		if (mBufferDataSize > 0)
			return true;
		else
			return false;
	}
	
	/***
	 * Reads a byte from the input stream. The function blocks until a byte is read or timeout expires.
	 * @param timeout the wait time for data in milliseconds
	 * @throws IOException
	 * @return the data byte read
	 */
	private int readByte(int timeout) throws IOException
	{
		long timeOff = System.currentTimeMillis() + timeout;
		
		int b;
		if (mBuffer == null)
			throw new IOException("The input stream is null");
		
		// Polls every 10 ms. A timeout of 0 skips waiting and takes only a byte already buffered.
		// An interrupt does not end the wait early.
		while ((mBufferDataSize == 0) && (timeOff > System.currentTimeMillis()))
		{
			// Checked only while the buffer is empty, so bytes received before a stream failure
			// are still delivered.
			if (mBaseInputStreamException != null)
				throw mBaseInputStreamException;
			
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		
		synchronized (mBuffer)
		{
			if (mBufferDataSize == 0)
			{
				throw new IOException("Receive Data Timeout");
			}
			
			b = mBuffer[mBufferPosition] & 0xFF;
			mBufferPosition++;
			mBufferDataSize--;
		}
		
		return b;
	}
	
	/***
	 * Releases all resources associated with this reader instance.
	 */
	public synchronized void release()
	{
		// Set first, so later reads that find the buffer empty fail with this message instead of
		// waiting out their timeout. Close failures are ignored.
		mBaseInputStreamException = new IOException("The object is released");
		
		try
		{
			mBaseInputStream.close();
		}
		catch (IOException e)
		{
		}
		
		try
		{
			mBaseOutputStream.close();
		}
		catch (IOException e)
		{
		}
	}
	
	/***
	 * Sets a new listener for auto answered events
	 * @param listener the listener
	 */
	public void setAutoAnswearListener(AutoAnswerListener listener)
	{
		mListener = listener;
	}
	
	/***
	 * Raises the button state changed event.
	 * @param pressed true in case of a pressed button otherwise, false
	 */
	private void raiseOnButtonStateChanged(final boolean pressed)
	{
		// The listener is read once into a local, so a concurrent change of mListener cannot make
		// it null between the check and the call. Each event runs on a new thread, so callbacks
		// may overlap each other and run alongside commands, in no fixed order.
		final AutoAnswerListener l = mListener;
		if (l != null)
		{
			new Thread(new Runnable() {
				
				@Override
				public void run()
				{
					l.OnButtonStateChanged(pressed);
				}
			}).start();
		}
	}
	
	/***
	 * Raises the read card event.
	 */
	private void raiseOnReadCard()
	{
		final AutoAnswerListener l = mListener;
		if (l != null)
		{
			new Thread(new Runnable() {
				
				@Override
				public void run()
				{
					l.OnReadCard();
				}
			}).start();
		}
	}
	
	/***
	 * Raises the read barcode event.
	 */
	private void raiseOnReadBarcode(final int type, final byte[] data)
	{
		final AutoAnswerListener l = mListener;
		if (l != null)
		{
			new Thread(new Runnable() {
				
				@Override
				public void run()
				{
					l.OnReadBarcode(type, data);
				}
			}).start();
		}
	}
	
	/***
	 * Writes a command packet to the stream.
	 * @param command the command packet
	 */
	private void writePacket(int command, byte[] data) throws IOException
	{
		// Null and empty data both send a bare four-byte header: the command byte, two zero bytes,
		// then the data length.
		int length = 0;
		if (data != null && data.length > 0)
			length = data.length;
		// Data is limited to 255 bytes, the most the one-byte length can tell.
		if (length > 255)
		{
			throw new IllegalArgumentException("Too much data");
		}
		
		mPacketBuffer[0] = (byte)(command & 0xFF);
		mPacketBuffer[1] = 0;
		mPacketBuffer[2] = 0;
		mPacketBuffer[3] = (byte)(length & 0xFF);
		if (length > 0)
			System.arraycopy(data, 0, mPacketBuffer, PACKET_HEADER_SIZE, length);
		
		mBaseOutputStream.write(mPacketBuffer, 0, PACKET_HEADER_SIZE + length);
		mBaseOutputStream.flush();
	}
	
	private int read(int wait, byte[] b, int off, int len) throws IOException
	{
		int count = 0;
		long timeOff = 0;
		// A negative wait skips the wait loop, so the call returns at once, possibly with 0 bytes.
		if (wait > -1)
		{
			timeOff = System.currentTimeMillis() + wait;
			
			while (!isDataAvailable())
			{
				if (timeOff < System.currentTimeMillis())
				{
					throw new IOException("Read timed out");
				}
				
				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					throw new InterruptedIOException();
				}
			}
		}
		
		// Copies only what is already buffered, up to len bytes, so one call may return fewer than
		// len bytes.
		while (isDataAvailable() && (len > 0))
		{
			b[off] = (byte)readByte(0);
			off++;
			len--;
			count++;
		}

		return count;
	}
	
	/***
	 * Reads a command packet from the stream.
	 * @return the length of the packet data
	 */
	private int readPacket(int wait) throws IOException
	{
		int offs = 0;
		int length = 0;
		
		while (true)
		{
			// Loops until all four header bytes are in. With wait -1 each call returns at once, so
			// this keeps polling until a header arrives.
			offs += read(wait, mPacketBuffer, offs, PACKET_HEADER_SIZE - offs);
			
			if (offs >= PACKET_HEADER_SIZE)
				break;
		}

		// Header layout as read here: byte 0 holds the STATUS_* bits, byte 1 an event or error
		// code, and byte 3 the payload length 0..255; byte 2 is not used. The status bytes stay in
		// mSB1 and mSB2 until the next packet arrives.
		mSB1 = mPacketBuffer[0];
		mSB2 = mPacketBuffer[1];
		length = (mPacketBuffer[3] & 0xFF);

		// Once the header is in, the payload always waits IO_TIME, whatever wait was passed in.
		while (offs < length + PACKET_HEADER_SIZE)
		{
			offs += read(IO_TIME, mPacketBuffer, offs, PACKET_HEADER_SIZE + length - offs);
		}
		
		return length;
	}
	
	/***
	 * Reads a command packet from the stream.
	 * @return the command packet
	 */
	private byte[] readFrame(int wait) throws IOException
	{
		byte[] dbuf = null;
		byte[] tbuf = null;
		int length = 0;
		
		// Packets flagged STATUS_MULTIFRAME are joined into one array. For example, a 255-byte
		// packet with the flag followed by a 10-byte packet without it yields 265 bytes.
		// Afterwards mSB1 and mSB2 hold the last packet's status.
		do
		{
			length = readPacket(wait);
			
			if (dbuf == null)
			{
				dbuf = new byte[length];
			}
			else
			{
				tbuf = new byte[dbuf.length + length];
				System.arraycopy(dbuf, 0, tbuf, 0, dbuf.length);
				dbuf = tbuf;
			}
			
			// The new payload goes at the end of the grown array, right after the data of earlier
			// packets.
			System.arraycopy(mPacketBuffer, PACKET_HEADER_SIZE, dbuf, dbuf.length - length, length);
		} while ((mSB1 & STATUS_MULTIFRAME) != 0);

		return dbuf;
	}
	
	/***
	 * Executes auto answer actions.
	 * @param data the additional data
	 */
	private void processEvent(byte[] data)
	{
		// mSB2 selects the event. 0x00 with data is a barcode whose first byte is the type, 0x00
		// without data is a button change taken from STATUS_PRESSED, and 0x82 is a smart-card
		// event. Other codes are ignored.
		switch (mSB2 & 0xFF)
		{
		case 0x00: // None
			if (data != null && data.length > 0)
			{
				int type = data[0] & 0xFF;
				// A one-byte event gives an empty barcode array.
				byte[] barcode = new byte[data.length - 1];
				System.arraycopy(data, 1, barcode, 0, data.length - 1);

				raiseOnReadBarcode(type, barcode);
			}
			else
			{
				raiseOnButtonStateChanged((mSB1 & STATUS_PRESSED) > 0);
			}
			break;
			
		case 0x82: // SmartCard
			raiseOnReadCard();
			break;
		}
	}
	
	private void raiseError(int errorCode) throws UniversalReaderException
	{
		String msg;
		// Maps the device error code from the second status byte to a message, and the code is
		// kept in the exception. This always throws, even for ERROR_0K.
		switch (errorCode)
		{
		case ERROR_0K:
			msg = "Operation sucessful";
			break;
		case ERROR_INVALID:
			msg = "Invalid command code";
			break;
		case ERROR_NOTPERMITTED:
			msg = "Command not permitted";
			break;
		case ERROR_CARD:
			msg = "Card error";
			break;
		case ERROR_SYNTAX:
			msg = "Syntax error";
			break;
		case ERROR_NORESPONCE:
			msg = "No response from device";
			break;
		case ERROR_NODATA:
			msg = "No data available";
			break;
		case ERROR_BARCODE:
			msg = "Barcode reader communication error";
			break;
		case ERROR_BARCODE_NODATA:
			msg = "No barcode read";
			break;
		case ERROR_BARCODE_INVALID:
			msg = "Barcode reader invalid command";
			break;
		case ERROR_BARCODE_NOTPRESENT:
			msg = "Barcode reader not present";
			break;
		default:
			msg = "Unknown reason";
			break;
		}
		
		throw new UniversalReaderException(msg, errorCode);
	}
	
	/***
	 * Executes a command with a given data.
	 * @param command the command packet
	 * @param data the additional data
	 * @param wait the wait timeout
	 * @return the response data
	 */
	private synchronized byte[] executeCmd(int command, byte[] data, int wait) throws IOException, UniversalReaderException
	{
		byte[] buf = null;
		
		// Synchronized so that only one command and its reply use mPacketBuffer and the status
		// bytes at a time.
		writePacket(command, data);
		do
		{
			buf = readFrame(wait);
			
			// Frames with STATUS_AUTO are unsolicited events that can arrive before the reply.
			// They go to the listener, and reading continues until a frame without that bit, which
			// is the reply. The error bit is honoured only on that reply frame.
			if ((mSB1 & STATUS_AUTO) > 0)
			{
				processEvent(buf);
			}
			else if ((mSB1 & STATUS_ERROR) != 0)
			{
				int errorCode = mSB2 & 0xFF;
				
				// raiseError always throws, so data from an error reply is never returned.
				raiseError(errorCode);
			}
		} while ((mSB1 & STATUS_AUTO) != 0);

		return buf;
	}
	
	/***
	 * Executes a command with a given data.
	 * @param command the command packet
	 * @param data the additional data
	 * @return the response data
	 */
	private byte[] executeCmd(int command, byte[] data) throws IOException, UniversalReaderException
	{
		return executeCmd(command, data, IO_TIME);
	}
	
	/***
	 * Gets the next event from the device.
	 */
	public synchronized void peekEvent() throws IOException
	{
		// Waits with no time limit for the next frame and treats it as an event, whatever its
		// status bits.
		byte[] buf = readFrame(-1);
		processEvent(buf);
	}
	
	/***
	 * Enables the magnetic card reader.
	 * @param enable true to enable otherwise, false
	 */
	public void enableMagneticCardReader(boolean enable) throws IOException, UniversalReaderException
	{
		byte[] buf = new byte[2];
		buf[0] = 1;	// Power on
		buf[1] = (byte)(enable ? 0x01 : 0x00);
		
		executeCmd(0x49, buf);
	}
	
	/***
	 * Enables the magnetic card reader events.
	 * @param enable true to enable otherwise, false
	 */
	public void enableMagneticCardReaderEvents(boolean enable) throws IOException, UniversalReaderException
	{
		byte[] buf = new byte[2];
		buf[0] = 5;	// Set interrupt
		buf[1] = (byte)(enable ? 0x01 : 0x00);
		
		executeCmd(0x49, buf);
	}
	
	/***
	 * Sets the button usage.
	 * @param func one of {@link #BUTTON_NONE}, {@link #BUTTON_BARCODE} or {@link #BUTTON_STATUS}
	 */
	public void setButton(int func) throws IOException, UniversalReaderException
	{
		byte[] buf = new byte[2];
		// Sub-command 0x08 of COMMAND_POWER. func goes as one byte, so BUTTON_BOTH is accepted as
		// well.
		buf[0] = 0x08;
		buf[1] = (byte)func;
		executeCmd(COMMAND_POWER, buf);
	}
	
	public byte[] readTrackData(int track) throws IOException, UniversalReaderException
	{
		byte[] buf = new byte[2];
		buf[0] = 3;	// Read track
		buf[1] = (byte)track;
		
		return executeCmd(0x49, buf);
	}
	
	/**
	 * Holds no state of its own and sends through the outer reader, so every call shares that
	 * reader's lock and connection.
	 */
	public final class BarcodeReader
	{
		private BarcodeReader()
		{
		}
		
		/***
		 * Reads barcode.
		 */
		public String read() throws IOException, UniversalReaderException
		{
			// Barcode reads wait BARCODE_IO_TIME (6000 ms) for the header instead of IO_TIME.
			// Reply bytes are decoded with the platform default charset.
			byte[] buf = executeCmd(COMMAND_BARCODE_READ, null, BARCODE_IO_TIME);
			return new String(buf);
		}
	}
	
	public BarcodeReader getBarcodeReader()
	{
		return new BarcodeReader();
	}
	
	public final class TouchScreen
	{
		private TouchScreen()
		{
		}
		
		/***
		 * Gets the coordinates of the touch events.
		 * @return the array with the touch events
		 */
		public TouchEvent[] getEvents() throws IOException, UniversalReaderException
		{
			byte[] buf = executeCmd(COMMAND_TOUCHSCREEN_GETCOORDS, null);
			
			// An empty reply yields null rather than an empty array.
			if (buf.length == 0)
				return null;
			
			return TouchEvent.obtainArray(buf);
		}
	}
	
	public TouchScreen getTouchScreen()
	{
		return new TouchScreen();
	}
	
	public final class SmartCardReader
	{
		private SmartCardReader()
		{
			
		}
		
		/***
		 * Sets the smart card power.
		 * @param on a boolean value true to turn on otherwise, false
		 */
		public void setPower(boolean on) throws IOException, UniversalReaderException
		{
			byte[] buf;
			// One byte: 1 powers on, 0 powers off.
			if (on)
				buf = new byte[]{ 1 };
			else
				buf = new byte[1];
			
			executeCmd(COMMAND_POWER, buf);
		}
		
		/***
		 * Resets the smart card.
		 */
		public AnswerToReset reset() throws IOException, UniversalReaderException
		{
			return new AnswerToReset(executeCmd(COMMAND_SMARTCARD_RESET, null));
		}
	
		/***
		 * Writes a command directly to the smart card.
		 * @param CLA the command class
		 * @param INS the command instruction
		 * @param P1 the parameter 1
		 * @param P2 the parameter 2
		 * @param data the data or null if not data is exchanged
		 * @return the response of the smart card
		 */
		public ResponseAPDU write(int CLA, int INS, int P1, int P2, byte[] data) throws IOException, UniversalReaderException
		{
			int datalen = 0;
			if (data != null)
				datalen = data.length;
			
			// Builds CLA INS P1 P2 Lc followed by the data, with Lc as the length in one byte.
			// Counting the five header bytes, data over 251 bytes is rejected by writePacket.
			byte[] buf = new byte[5 + datalen];
			buf[0] = (byte)(CLA & 0xFF);
			buf[1] = (byte)(INS & 0xFF);
			buf[2] = (byte)(P1 & 0xFF);
			buf[3] = (byte)(P2 & 0xFF);
			buf[4] = (byte)(datalen & 0xFF);
			
			if (datalen > 0)
			{
				for (int i = 0; i < datalen; i++)
				{
					buf[i + 5] = data[i];
				}
			}
			
			return new ResponseAPDU(executeCmd(COMMAND_SMARTCARD_APDU_OUT, buf));
		}
		
		/***
		 * Writes a command directly to the smart card.
		 * @param data the command APDU
		 * @return the response of the smart card
		 */
		public ResponseAPDU write(byte[] data) throws IOException, UniversalReaderException
		{
			if (data == null)
			{
				throw new NullPointerException("The data is null.");
			}
			
			return new ResponseAPDU(executeCmd(COMMAND_SMARTCARD_APDU_OUT, data));
		}
		
		public ResponseAPDU read(int CLA, int INS, int P1, int P2, int Lc) throws IOException, UniversalReaderException
		{
			// Five bytes: CLA, INS, P1, P2 and the last parameter as a single byte.
			byte[] buf = new byte[5];
			buf[0] = (byte)(CLA & 0xFF);
			buf[1] = (byte)(INS & 0xFF);
			buf[2] = (byte)(P1 & 0xFF);
			buf[3] = (byte)(P2 & 0xFF);
			buf[4] = (byte)(Lc & 0xFF);
			
			return new ResponseAPDU(executeCmd(COMMAND_SMARTCARD_APDU_IN, buf));
		}
		
		public ResponseAPDU read(byte[] data) throws IOException, UniversalReaderException
		{
			if (data == null)
			{
				throw new NullPointerException("The data is null.");
			}
			
			return new ResponseAPDU(executeCmd(COMMAND_SMARTCARD_APDU_IN, data));
		}
		
		public ResponseAPDU transmit(int CLA, int INS, int P1, int P2, byte[] data) throws IOException, UniversalReaderException
		{
			int datalen;
			if (data != null)
				datalen = data.length;
			else
				datalen = -1;
			
			// With null data the command is four bytes and has no length byte. With data it is CLA
			// INS P1 P2 Lc data, so null gives 4 bytes and 3 data bytes give 8.
			byte[] buf = new byte[5 + datalen];
			buf[0] = (byte)(CLA & 0xFF);
			buf[1] = (byte)(INS & 0xFF);
			buf[2] = (byte)(P1 & 0xFF);
			buf[3] = (byte)(P2 & 0xFF);
			if (datalen > -1)
			{
				buf[4] = (byte)(datalen & 0xFF);
				
				for (int i = 0; i < datalen; i++)
				{
					buf[i + 5] = data[i];
				}
			}
			
			return new ResponseAPDU(executeCmd(COMMAND_SMARTCARD_C_APDU, buf));
		}
		
		public ResponseAPDU transmit(byte[] data) throws IOException, UniversalReaderException
		{
			if (data == null)
			{
				throw new NullPointerException("The data is null.");
			}
			
			return new ResponseAPDU(executeCmd(COMMAND_SMARTCARD_C_APDU, data));
		}
		
		/***
		 * Gets the availability of the smart card.
		 * @return the availability of the smart card
		 */
		public boolean isCardPresent() throws IOException, UniversalReaderException
		{
			byte[] buf = executeCmd(COMMAND_SMARTCARD_AVAILABLE, null);
			// The first reply byte is nonzero when a card is present. An empty reply throws.
			if (buf[0] != 0)
				return true;
			else
				return false;
		}
		
		/***
		 * Selects a smart card slot for usage.
		 * @param slot the slot index
		 */
		public void select(int slot) throws IOException, UniversalReaderException
		{
			byte[] buf = new byte[1];
			buf[0] = (byte)(slot & 0xFF);
			
			executeCmd(COMMAND_SMARTCARD_SELECT, buf);
		}
	}
	
	/***
	 * Gets the smart card reader of the device.
	 */
	public SmartCardReader getSmartCardReader()
	{
		return new SmartCardReader();
	}
	
	/***
	 * Gets the identification information of the reader.
	 * @return the identification information
	 */
	public String getIdentification() throws IOException, UniversalReaderException
	{
		byte[] buf = executeCmd(COMMAND_IDENTIFICATION, null);
		// The last two reply bytes are not part of the text, so a reply shorter than two bytes
		// throws.
		return new String(buf, 0, buf.length - 2);
	}
	
	public boolean isButtonPressed() throws IOException, UniversalReaderException
	{
		return isButtonPressed(true);
	}
	
	/***
	 * Gets the button state.
	 * @return true if the button is pressed otherwise, false
	 */
	public boolean isButtonPressed(boolean update) throws IOException, UniversalReaderException
	{
		// With update false, the result comes from the status byte of the last packet received by
		// any command or event.
		if (update)
			executeCmd(COMMAND_GET_STATUS, null);
		
		if ((mSB1 & STATUS_PRESSED) != 0)
			return true;
		else
			return false;
	}
	
	/***
	 * Turns the power off.
	 */
	public void turnOff() throws IOException, UniversalReaderException
	{
		byte[] buf = new byte[1];
		buf[0] = 0x03;
		executeCmd(COMMAND_POWER, buf);
	}
	
	/***
	 * Sets the power off delay.
	 */
	public void setAutoOff(int time) throws IOException, UniversalReaderException
	{
		// The delay is sent as a 16-bit big-endian value, so 300 gives 0x01 0x2C. Bits above 16
		// are lost.
		byte[] buf = new byte[3];
		buf[0] = 0x04;
		buf[1] = (byte)(time >> 8);
		buf[2] = (byte)time;
		executeCmd(COMMAND_POWER, buf);
	}
	
	/***
	 * Plays a sound signal.
	 */
	public void playSound(int frequency, int duration) throws IOException, UniversalReaderException
	{
		// Byte 1 stays zero. Frequency and duration each go as 16-bit big-endian values in bytes
		// 2-3 and 4-5.
		byte[] buf = new byte[6];
		buf[0] = 0x09;
		buf[2] = (byte)(frequency >> 8);
		buf[3] = (byte)frequency;
		buf[4] = (byte)(duration >> 8);
		buf[5] = (byte)duration;
		executeCmd(COMMAND_POWER, buf);
	}
	
	/***
	 * Displays a text on the LCD.
	 */
	public void displayText(String first, String second) throws IOException, UniversalReaderException
	{
		byte[] bufFirst = first.getBytes();
		byte[] bufSecond = second.getBytes();
		// A sub-command byte is followed by two fixed 16-byte lines. Shorter text is padded with
		// zero bytes, and longer text is cut at 16 bytes. getBytes uses the platform default
		// charset, so one character may take several bytes.
		byte[] buf = new byte[33];
		buf[0] = 0x0A;
		
		for (int i = 0; (i < 16 && i < bufFirst.length); i++)
		{
			buf[1+i] = bufFirst[i];
		}
		
		for (int i = 0; (i < 16 && i < bufSecond.length); i++)
		{
			buf[17+i] = bufSecond[i];
		}
		
		executeCmd(COMMAND_POWER, buf);
	}
	
	/***
	 * Gets serial number of the device if it is supported.
	 */
	public String getSerialNumber() throws IOException, UniversalReaderException
	{
		byte[] buf = new byte[1];
		buf[0] = 0x0C;
		buf = executeCmd(COMMAND_POWER, buf);
		
		StringBuffer sb = new StringBuffer(16);
		
		// The text ends at the first zero byte or at the end of the reply.
		for (int i = 0; i < buf.length; i++)
		{
			if (buf[i] != 0)
				sb.append((char)buf[i]);
			else
				break;
		}
		
		return sb.toString();
	}
	
	/***
	 * Gets the capabilities of the device.
	 * @return the capabilities of the device
	 */
	public int getCapabilities() throws IOException, UniversalReaderException
	{
		byte[] buf = executeCmd(COMMAND_CAPABILITIES, null);
		// The first four reply bytes form a big-endian mask to test against the CAPABILITY_*
		// flags. A shorter reply throws.
		return ((buf[0] & 0xFF) << 24) | ((buf[1] & 0xFF) << 16) | ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
	}
	
	public final class MifareReader
	{
		private MifareReader()
		{
		}
		
		/***
		 * Enables or disables the power for the reader.
		 * @param on a boolean value true to turn on otherwise, false
		 */
		public void setPower(boolean on) throws IOException, UniversalReaderException
		{
			byte[] buf;
			// Sub-command 0, followed by 1 for on or 0 for off.
			if (on)
				buf = new byte[]{ 0, 1 };
			else
				buf = new byte[2];
			
			executeCmd(COMMAND_MIFARE, buf);
		}
		
		private void checkMifareStatus(byte status) throws UniversalReaderException
		{
			// The status byte is signed. 0 means success, and -1..-14 match ERROR_MIFARE_*. The
			// signed value becomes the exception code.
			String msg = "";
			if (status == 0)
				return;
			
			switch (status)
			{
			case ERROR_MIFARE_TIMEOUT:
				msg = "Mifare timeout error";
				break;
			case ERROR_MIFARE_COLLISION:
				msg = "Mifare collision error";
				break;
			case ERROR_MIFARE_PARITY:
				msg = "Mifare parity error";
				break;
			case ERROR_MIFARE_FRAME:
				msg = "Mifare frame error";
				break;
			case ERROR_MIFARE_CRC:
				msg = "Mifare CRC error";
				break;
			case ERROR_MIFARE_FIFO:
				msg = "Mifare FIFO overflow";
				break;
			case ERROR_MIFARE_EEPROM:
				msg = "Mifare EEPROM error";
				break;
			case ERROR_MIFARE_KEY:
				msg = "Mifare invalid key";
				break;
			case ERROR_MIFARE_GENERIC:
				msg = "Mifare generic error";
				break;
			case ERROR_MIFARE_AUTHENTICATION:
				msg = "Mifare authentication error";
				break;
			case ERROR_MIFARE_CODE:
				msg = "Mifare code error";
				break;
			case ERROR_MIFARE_BIT:
				msg = "Mifare bit count error";
				break;
			case ERROR_MIFARE_ACCESS:
				msg = "Mifare access error";
				break;
			case ERROR_MIFARE_VALUE:
				msg = "Mifare value error";
				break;
			default:
				msg = "Mifare unknown error " + status;
				break;
			}
			
			throw new UniversalReaderException(msg, status);
		}
		
		/***
		 * Sets up the reader to use Mifare if that is possible at the moment.
		 */
		public void config() throws IOException, UniversalReaderException
		{
			byte[] buf = new byte[1];
			buf[0] = 1;	// Configure chip
			
			buf = executeCmd(COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
		}
		
		/***
		 * Demands transmission of a tag type.
		 * @param all true to inspect all available tags, a false to inspect only the new ones in the field 
		 * @return the answer to request which depends on the tag being selected
		 */
		public int request(boolean all) throws IOException, UniversalReaderException
		{
			byte[] buf = new byte[2];
			buf[0] = 2;	// Request
			buf[1] = (byte)(all ? 1 : 0);	// All tags
			
			buf = executeCmd(COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
			// Bytes 1 and 2 after the status byte form a 16-bit big-endian value.
			return (((buf[1] & 0xFF) << 8) + (buf[2] & 0xFF));
		}
		
		/***
		 * This function is for use when two or more tags are in the field of the reader
		 * and one of them has to be selected for further processing. 
		 * After anti-collision the serial number of a tag may be required for further processing.
		 * @return the serial number of the selected tag
		 */
		public int anticollision() throws IOException, UniversalReaderException
		{
			byte[] buf = new byte[1];
			buf[0] = 3;	// Anticollision
			
			buf = executeCmd(COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
			// Bytes 1..4 form the serial number in big-endian order. Values with the top bit set
			// come back negative.
			return (((buf[1] & 0xFF) << 24) + ((buf[2] & 0xFF) << 16) + ((buf[3] & 0xFF) << 8) + (buf[4] & 0xFF));
		}
		
		/***
		 * Selects a tag from a list of tags prepared in the reader by the funtinon anticollision.
		 * @param sn a serial number of the tag
		 * @return the capacity of the selected tag type
		 */
		public int select(int sn) throws IOException, UniversalReaderException
		{
			byte[] buf = new byte[5];
			buf[0] = 4;	// Select
			// The serial number is sent big-endian, in the same form anticollision returns it.
			buf[1] = (byte)(sn >> 24);
			buf[2] = (byte)(sn >> 16);
			buf[3] = (byte)(sn >> 8);
			buf[4] = (byte)(sn & 0xFF);
			
			buf = executeCmd(COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
			return (buf[1] & 0xFF);
		}
		
		/***
		 * This function activates a password at a particular sector of the EEPROM.
		 * As a result, after the validation, the communication between PCD and PICC is encrypted.
		 * @param sn a serial number of the tag
		 * @param block a block to be authenticated
		 * @param type the key type
		 * @param key the key
		 */
		public void authenticate(int sn, int block, int type, byte[] key) throws IOException, UniversalReaderException
		{
			if (key == null)
				throw new NullPointerException("The key is null");
			if (key.length != 6)
				throw new IllegalArgumentException("The key.length is invalid");
			
			// Layout: sub-command, 6 key bytes, key type, 4 serial-number bytes big-endian, then
			// the block.
			byte[] buf = new byte[13];
			buf[0] = 5;	// Authentication
			buf[1] = key[0];
			buf[2] = key[1];
			buf[3] = key[2];
			buf[4] = key[3];
			buf[5] = key[4];
			buf[6] = key[5];
			buf[7] = (byte)(type & 0xFF);
			buf[8] = (byte)(sn >> 24);
			buf[9] = (byte)(sn >> 16);
			buf[10] = (byte)(sn >> 8);
			buf[11] = (byte)(sn & 0xFF);
			buf[12] = (byte)(block & 0xFF);
			
			buf = executeCmd(COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
		}
		
		public byte[] read(int block) throws IOException, UniversalReaderException
		{
			byte[] buf = new byte[2];
			buf[0] = 6;	// Read
			buf[1] = (byte)(block & 0xFF);
			
			buf = executeCmd(COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
			
			// The status byte is removed, and only the data after it is returned.
			byte[] tbuf = new byte[buf.length - 1];
			System.arraycopy(buf, 1, tbuf, 0, tbuf.length);
			
			return tbuf;
		}
		
		public void write(int block, byte[] data) throws IOException, UniversalReaderException
		{
			if (data == null)
				throw new NullPointerException("The data is null");
			if (data.length != 16)
				throw new IllegalArgumentException("The data.length is invalid");
			
			byte[] buf = new byte[18];
			buf[0] = 7; // Write
			buf[1] = (byte)(block & 0xFF);
			System.arraycopy(data, 0, buf, 2, data.length);
			
			buf = executeCmd(COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
		}
		
		public void increment(int src, int dst, int value) throws IOException, UniversalReaderException
		{
			byte[] buf = new byte[8];
			buf[0] = 8; // Value
			buf[1] = (byte)0xC1;	// Increment
			buf[2] = (byte)(src & 0xFF);
			// The value goes big-endian in bytes 3-6, between the source and destination block
			// numbers. decrement and restore use the same layout.
			buf[3] = (byte)(value >> 24);
			buf[4] = (byte)(value >> 16);
			buf[5] = (byte)(value >> 8);
			buf[6] = (byte)(value & 0xFF);
			buf[7] = (byte)(dst & 0xFF);
			
			buf = executeCmd(COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
		}
		
		public void decrement(int src, int dst, int value) throws IOException, UniversalReaderException
		{
			byte[] buf = new byte[8];
			buf[0] = 8; // Value
			buf[1] = (byte)0xC0;	// Decrement
			buf[2] = (byte)(src & 0xFF);
			buf[3] = (byte)(value >> 24);
			buf[4] = (byte)(value >> 16);
			buf[5] = (byte)(value >> 8);
			buf[6] = (byte)(value & 0xFF);
			buf[7] = (byte)(dst & 0xFF);
			
			buf = executeCmd(COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
		}
		
		public void restore(int src, int dst, int value) throws IOException, UniversalReaderException
		{
			byte[] buf = new byte[8];
			buf[0] = 8; // Value
			buf[1] = (byte)0xC2;	// Restore
			buf[2] = (byte)(src & 0xFF);
			buf[3] = (byte)(value >> 24);
			buf[4] = (byte)(value >> 16);
			buf[5] = (byte)(value >> 8);
			buf[6] = (byte)(value & 0xFF);
			buf[7] = (byte)(dst & 0xFF);
			
			buf = executeCmd(COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
		}
		
		/***
		 * This funciton switches a tag already selected into the idle mode.
		 */
		public void halt() throws IOException, UniversalReaderException
		{
			byte[] buf = new byte[1];
			buf[0] = 9;	// Halt
			
			buf = executeCmd(COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
		}
		
		/***
		 * Gets the serial number of a MIFARE card. 
		 * This function does not include anticollision and select.
		 * @return the card serial number
		 */
		public int getSerialNumber() throws IOException, UniversalReaderException
		{
			byte[] buf = new byte[1];
			buf[0] = 10; // Get serial number
			
			buf = executeCmd(COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
			return (((buf[1] & 0xFF) << 24) + ((buf[2] & 0xFF) << 16) + ((buf[3] & 0xFF) << 8) + (buf[4] & 0xFF));
		}
		
		/***
		 * Writes a specified amount of data to the EEPROM of the reader.
		 * @param address the address of the first byte to write
		 * @param data the chunk of data to write
		 */
		public void writeEeprom(int address, byte[] data) throws IOException, UniversalReaderException
		{
			if (data == null)
				throw new NullPointerException("The data is null");
			// Even within this range, data over 252 bytes is rejected by writePacket once the
			// three header bytes are added.
			if (data.length < 1 || data.length > 255)
				throw new IllegalArgumentException("The data.length is invalid");
			
			byte[] buf = new byte[data.length + 3];
			buf[0] = 11; // Write EEPROM
			buf[1] = (byte)(address >> 8);
			buf[2] = (byte)(address & 0xFF);
			System.arraycopy(data, 0, buf, 3, data.length);
			
			buf = executeCmd(COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
		}
		
		public void write(int block, int data) throws IOException, UniversalReaderException
		{
			byte[] buf = new byte[6];
			buf[0] = 12;
			buf[1] = (byte)(block & 0xFF);
			buf[2] = (byte)(data >> 24);
			buf[3] = (byte)(data >> 16);
			buf[4] = (byte)(data >> 8);
			buf[5] = (byte)(data & 0xFF);
			
			buf = executeCmd(COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
		}
		
		/***
		 * Copies a key to a particular sector of the EEPROM.
		 * @param selector the key selector
		 * @param key the key
		 */
		public void loadKey(int selector, byte[] key) throws IOException, UniversalReaderException
		{
			if (key == null)
				throw new NullPointerException("The key is null");
			if (key.length != 6)
				throw new IllegalArgumentException("The key.length is invalid");
			
			byte[] buf = new byte[8];
			buf[0] = 13; // Load key
			buf[1] = (byte)(selector & 0xFF);
			buf[2] = key[0];
			buf[3] = key[1];
			buf[4] = key[2];
			buf[5] = key[3];
			buf[6] = key[4];
			buf[7] = key[5];
			
			buf = executeCmd(COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
		}
		
		public void authenticate(int sn, int block, int type, int selector) throws IOException, UniversalReaderException
		{
			// Unlike the key-based overload, the type comes before the serial number and the key
			// is named by selector.
			byte[] buf = new byte[8];
			buf[0] = 14; // Authenticate selector
			buf[1] = (byte)(type & 0xFF);
			buf[2] = (byte)(sn >> 24);
			buf[3] = (byte)(sn >> 16);
			buf[4] = (byte)(sn >> 8);
			buf[5] = (byte)(sn & 0xFF);
			buf[6] = (byte)(selector & 0xFF);
			buf[7] = (byte)(block & 0xFF);
			
			buf = executeCmd(COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
		}
		
		/***
		 * Reads a specified amount of data from the EEPROM of the reader.
		 * @param address the address of the first byte to read
		 * @param length the length of the data to read
		 * @return the data read
		 */
		public byte[] readEeprom(int address, int length) throws IOException, UniversalReaderException
		{
			byte[] buf = new byte[4];
			buf[0] = 15; // Read EEPROM
			buf[1] = (byte)(address >> 8);
			buf[2] = (byte)(address & 0xFF);
			// The length is sent as one byte, so only 0..255 can be requested.
			buf[3] = (byte)(length & 0xFF);
			
			buf = executeCmd(COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
			
			byte[] tbuf = new byte[buf.length - 1];
			System.arraycopy(buf, 1, tbuf, 0, tbuf.length);
			
			return tbuf;
		}
	}
	
	public MifareReader getMifareReader()
	{
		return new MifareReader();
	}
}
