package com.mirivo.api.hub;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The hub API class.
 */
public class HUB implements Closeable {

	/**
	 * Flag indicating whether debug output should be printed to standard
	 * output.
	 */
	private static final boolean DEBUG = true;

	/**
	 * Size of the header.
	 */
	private static final int HEADER_SIZE = 4;

	/**
	 * Maximum size of the data.
	 */
	private static final int DATA_SIZE = 256;

	/**
	 * Number of serial ports.
	 */
	private static final int SERIAL_PORTS = 3;

	/**
	 * Default IO timeout.
	 */
	private static final int IO_TIMEOUT = 1000;

	/**
	 * Status successful.
	 */
	public static final int STATUS_OK = 0x00;

	/**
	 * Status no response.
	 */
	public static final int STATUS_NO_RESPONSE = 0x01;

	/**
	 * Status no data.
	 */
	public static final int STATUS_NO_DATA = 0x02;

	/**
	 * Status invalid command.
	 */
	public static final int STATUS_INVALID_COMMAND = 0x03;

	/**
	 * Status syntax error.
	 */
	public static final int STATUS_SYNTAX_ERROR = 0x04;

	/**
	 * Status invalid parameter.
	 */
	public static final int STATUS_INVALID_PARAMETER = 0x05;

	/**
	 * Event none.
	 */
	public static final int EVENT_NONE = 0x00;

	/**
	 * Serial port receive event.
	 */
	public static final int EVENT_SERIAL_PORT_RECV = 0x01;

	/**
	 * USB receive event.
	 */
	public static final int EVENT_USB_RECV = 0x02;

	/**
	 * Serial Port COM1 identification variable.
	 */
	public static final int SERIAL_PORT_1 = 0;

	/**
	 * Serial Port COM2 identification variable.
	 */
	public static final int SERIAL_PORT_2 = 1;

	/**
	 * Serial Port COM3 identification variable.
	 */
	public static final int SERIAL_PORT_3 = 2;

	/**
	 * Outcome of one command: the reply's status byte, with its payload only when the status is
	 * STATUS_OK and null otherwise.
	 */
	private class Response {
		public final int status;
		public final byte[] data;

		public Response(int status, byte[] data) {
			this.status = status;
			this.data = data;
		}
	}

	/**
	 * Reads packets from the base input stream. Each packet is a 4-byte header (status, event,
	 * payload length big-endian) followed by that many payload bytes. Replies wake the thread
	 * waiting in transmit, and events go to processEvent.
	 */
	private class ReceiverThread extends Thread {
		@Override
		public void run() {
			// Room for one full-size packet. Bytes of a following packet are kept at the front
			// between reads.
			byte[] buffer = new byte[HEADER_SIZE + DATA_SIZE];
			int bufferPos = 0;
			try {
				do {
					bufferPos += read(buffer, bufferPos, buffer.length - bufferPos);

					while (bufferPos >= HEADER_SIZE) {
						// The payload length is big-endian in header bytes 2 and 3; e.g. 0x01,
						// 0x02 gives 258.
						int dataLen = ((buffer[2] & 0xFF) << 8) + (buffer[3] & 0xFF);
						int packetLen = HEADER_SIZE + dataLen;
						// A length that cannot fit the buffer means the stream is out of step, so
						// the hub is closed through the catch below.
						if (packetLen > buffer.length)
							throw new IOException("Invalid packet length");
						// Only part of the packet has arrived, so its bytes are kept and more are
						// read.
						if (bufferPos < packetLen)
							break;

						int status = buffer[0] & 0xFF;
						if (status == STATUS_OK) {
							byte[] tmp = new byte[dataLen];
							System.arraycopy(buffer, HEADER_SIZE, tmp, 0, dataLen);

							int event = buffer[1] & 0xFF;
							// Event code zero marks the reply to the pending command. This notify
							// and the wait in transmit both lock this thread object.
							if (event == EVENT_NONE) {
								synchronized (this) {
									mLastResponse = new Response(status, tmp);
									notify();
								}
							} else {
								processEvent(event, tmp);
							}
						} else {
							// Any non-OK status is stored without a payload, whatever its event
							// code, and transmit turns it into a HUBException.
							synchronized (this) {
								mLastResponse = new Response(status, null);
								notify();
							}
						}

						// The bytes of the next packet move to offset 0, so header parsing always
						// starts at the front.
						System.arraycopy(buffer, packetLen, buffer, 0, bufferPos - packetLen);
						bufferPos -= packetLen;

						if (!mActive)
							break;
					}
				} while (mActive);

			} catch (IOException e) {
				// Once stored, this error is rethrown by every later transmit and by every port
				// check.
				mLastError = e;
				try {
					HUB.this.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	private class SerialPortImpl implements SerialPort {
		private int mPort;
		private boolean mActive = true;
		/**
		 * The receiver thread fills this and the port's input stream drains it. The list object is
		 * also the monitor that readers wait on.
		 */
		private List<Byte> mRecvQueue = Collections.synchronizedList(new ArrayList<Byte>(DATA_SIZE));
		private InputStream mInputStream;
		private OutputStream mOutputStream;

		public SerialPortImpl(int port) {
			mPort = port;
		}

		/**
		 * Every port operation runs this guard. It fails once the port is closed or the receiver
		 * has stopped with an error.
		 */
		private void check() throws IOException {
			if (!isActive())
				throw new IOException("The port is closed");

			if (mLastError != null)
				throw mLastError;
		}

		@Override
		public boolean isActive() {
			return mActive;
		}

		/**
		 * Runs on the receiver thread, once per received byte. Bytes that arrive after close are
		 * dropped.
		 */
		public void addContent(byte b) {
			if (isActive()) {
				mRecvQueue.add(b);
				synchronized (mRecvQueue) {
					mRecvQueue.notify();
				}
			}
		}
		
		@Override
		public synchronized void setConfig(int baud, int bits, int parity) throws IOException {
			check();

			// The baud rate goes big-endian, then the data bits and the parity.
			transmit(0x12, mPort, new byte[] { (byte) (baud >> 24), (byte) (baud >> 16), (byte) (baud >> 8), (byte) baud, (byte) bits, (byte) parity });
		}

		@Override
		public synchronized void setFlowControl(int flowControl) throws IOException {
			check();
			transmit(0x14, mPort, new byte[] { (byte) flowControl });
		}

		@Override
		public synchronized InputStream getDataInputStream() throws IOException {
			check();

			if (mInputStream == null) {
				mInputStream = new InputStream() {
					@Override
					public int available() throws IOException {
						check();
						return mRecvQueue.size();
					}

					@Override
					public int read() throws IOException {
						// Waits until a byte is queued. Each wait lasts at most IO_TIMEOUT / 100 =
						// 10 ms. The check inside available() ends the loop with an IOException
						// once the port or the hub fails, and an interrupt ends it too.
						while (available() == 0) {
							synchronized (mRecvQueue) {
								try {
									mRecvQueue.wait(IO_TIMEOUT / 100);
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();
									throw new InterruptedIOException();
								}
							}
						}

						return mRecvQueue.remove(0) & 0xFF;
					}

					// Blocks only for the first byte, then takes just the bytes already queued. It
					// returns between 1 and len and never -1.
					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						int nbr = 0;

						if (len == 0)
							return 0;

						do {
							b[off++] = (byte) read();
						} while (++nbr < len && available() != 0);

						return nbr;
					}

					@Override
					public int read(byte[] b) throws IOException {
						return read(b, 0, b.length);
					}

					// Closing either stream closes the whole port; once it is closed, this does
					// nothing.
					@Override
					public void close() throws IOException {
						SerialPortImpl.this.close();
					}
				};
			}

			return mInputStream;
		}

		@Override
		public synchronized OutputStream getDataOutputStream() throws IOException {
			check();

			if (mOutputStream == null) {
				mOutputStream = new OutputStream() {
					@Override
					public void close() throws IOException {
						SerialPortImpl.this.close();
					}

					@Override
					public void flush() throws IOException {
						check();
						super.flush();
					}

					@Override
					public void write(int b) throws IOException {
						write(new byte[] { (byte) b });
					}

					// writeSerialPort splits the data into hub commands.
					@Override
					public void write(byte[] b, int off, int len) throws IOException {
						check();
						writeSerialPort(mPort, b, off, len);
					}

					@Override
					public void write(byte[] b) throws IOException {
						write(b, 0, b.length);
					}
				};
			}

			return mOutputStream;
		}

		/**
		 * Only the first call marks the port inactive, wakes a blocked reader and tells the hub to
		 * disable the port.
		 */
		@Override
		public synchronized void close() throws IOException {
			if (mActive) {
				mActive = false;

				synchronized (mRecvQueue) {
					mRecvQueue.notify();
				}

				disablePort(mPort);
			}
		}
	}

	private InputStream mBaseInputStream;
	private OutputStream mBaseOutputStream;
	private Response mLastResponse;
	private ReceiverThread mReceiver;
	private IOException mLastError;
	private boolean mActive;
	private SerialPortImpl[] mSerialPorts;

	/**
	 * Constructs hub object.
	 * @param inputStream The input stream to the HUB.
	 * @param outputStream The output stream to the HUB.
	 */
	public HUB(InputStream inputStream, OutputStream outputStream) {
		if (inputStream == null)
			throw new IllegalArgumentException("The parameter 'inputStream' can not be null");

		if (outputStream == null)
			throw new IllegalArgumentException("The parameter 'outputStream' can not be null");

		mBaseInputStream = inputStream;
		mBaseOutputStream = outputStream;

		startReceiver();
	}
	
	/**
	 * Constructs hub object.
	 * @param fd The file descriptor.
	 */
	public HUB(FileDescriptor fd) {
		if (fd == null)
			throw new IllegalArgumentException("The parameter 'fd' can not be null");

		mBaseInputStream = new FileInputStream(fd);
		mBaseOutputStream = new FileOutputStream(fd);

		startReceiver();
	}

	/**
	 * Ends communication by closing both base streams, and only while mActive is set. It is set
	 * before the receiver thread starts, so a close that comes first still closes.
	 */
	@Override
	public void close() throws IOException {
		stopReceiver();
	}

	/**
	 * The port table exists before the receiver starts, so port events always find it.
	 */
	private synchronized void startReceiver() {
		mSerialPorts = new SerialPortImpl[SERIAL_PORTS];
		mReceiver = new ReceiverThread();
		mActive = true;
		mReceiver.start();
	}

	private synchronized void stopReceiver() throws IOException {
		if (mActive) {
			mActive = false;
			mBaseInputStream.close();
			mBaseOutputStream.close();
		}
	}
	
	/**
	 * Each byte becomes two upper-case hex digits and a space; e.g. {0x1F, 0xA0} gives "1F A0 ".
	 */
	private static final String byteArrayToHexString(byte[] data, int offset, int length) {
		final char[] hex = { 
		'0', '1', '2', '3', '4', '5', '6', '7', 
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' 
		};
			
		final char[] buf = new char[length * 3];
		int offs = 0;
			
		for (int i = 0; i < length; i++) {
			buf[offs++] = hex[(data[offset + i] >> 4) & 0xF];
			buf[offs++] = hex[data[offset + i] & 0xF];
			buf[offs++] = ' ';
		}
		
		return new String(buf, 0, offs);
	}
	
	/**
	 * Each frame is flushed at once, so the hub has it before transmit starts waiting for the
	 * reply.
	 */
	private void write(byte[] b, int offset, int size) throws IOException {
		if (DEBUG) {
			System.out.println("send(" + size + "):" + byteArrayToHexString(b, offset, size));
		}
		
		mBaseOutputStream.write(b, offset, size);
		mBaseOutputStream.flush();
	}
	
	/**
	 * End of stream becomes an IOException, so the receiver never adds -1 to its buffer position.
	 */
	private int read(byte[] b, int offset, int size) throws IOException {
		int nbr = mBaseInputStream.read(b, offset, size);
		if (nbr < 0)
			throw new IOException("The end of stream has been reached");
		
		if (DEBUG) {
			System.out.println("recv(" + nbr + "):" + byteArrayToHexString(b, offset, nbr));
		}
		
		return nbr;
	}
	
	/**
	 * For a serial receive event, payload byte 0 is the port index and the rest is that port's
	 * data. Data for an unknown, unopened or closed port is discarded.
	 */
	private void processEvent(int event, byte[] data) {
		switch (event) {
		case EVENT_SERIAL_PORT_RECV: {
			if (data.length == 0)
				break;
			int port = data[0] & 0xFF;
			SerialPortImpl[] serialPorts = mSerialPorts;
			if (serialPorts == null || port >= serialPorts.length)
				break;
			if (serialPorts[port] != null && serialPorts[port].isActive()) {				
				for (int i = 1; i < data.length; i++) {
					serialPorts[port].addContent(data[i]);
				}
			}
		} break;
		
		default:
			break;
		}
	}

	/**
	 * Sends one command and waits for its reply. Synchronized, so only one command is pending and
	 * mLastResponse belongs to it. The frame is cmd, 0, then the length big-endian, then the data;
	 * e.g. 3 data bytes give the header cmd, 00, 00, 03.
	 */
	private synchronized byte[] transmit(int cmd, byte[] data) throws IOException {
		byte[] tmp;

		if (mLastError != null)
			throw mLastError;
		
		if (data != null && data.length > 0) {
			if (data.length > DATA_SIZE)
				throw new IllegalArgumentException("The parameter 'data' has invalid length");

			tmp = new byte[HEADER_SIZE + data.length];
			tmp[0] = (byte) cmd;
			tmp[2] = (byte) (data.length >> 8);
			tmp[3] = (byte) (data.length);
			System.arraycopy(data, 0, tmp, HEADER_SIZE, data.length);
		} else {
			tmp = new byte[HEADER_SIZE];
			tmp[0] = (byte) cmd;
		}
		
		// A reply that came after an earlier command had timed out is dropped, so this command
		// waits for its own.
		mLastResponse = null;
		write(tmp, 0, tmp.length);

		// The wait is skipped if the receiver stored the reply first. There is a single wait of
		// IO_TIMEOUT ms, after which a missing reply is a timeout.
		if (mLastResponse == null) {
			synchronized (mReceiver) {
				try {
					mReceiver.wait(IO_TIMEOUT);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (mLastResponse == null)
				throw new IOException("The operation timeout expired");
		}

		Response response = mLastResponse;
		// Cleared, whatever the status, so the next command waits for its own reply.
		mLastResponse = null;

		if (response.status != STATUS_OK)
			throw new HUBException(response.status);

		return response.data;
	}

	private synchronized byte[] transmit(int cmd) throws IOException {
		return transmit(cmd, null);
	}

	/**
	 * The sub-command byte goes in front of the data; e.g. sub-command 0x01 with {0x02} sends
	 * {0x01, 0x02}.
	 */
	private synchronized byte[] transmit(int cmd, int subCmd, byte[] data) throws IOException {
		byte[] tmp;
		if (data != null && data.length > 0) {
			tmp = new byte[1 + data.length];
			tmp[0] = (byte) subCmd;

			System.arraycopy(data, 0, tmp, 1, data.length);
		} else {
			tmp = new byte[1];
			tmp[0] = (byte) subCmd;
		}

		return transmit(cmd, tmp);
	}

	private void enablePort(int port) throws IOException {
		transmit(0x10, 0x01, new byte[] { (byte) port });
	}

	private void disablePort(int port) throws IOException {
		transmit(0x11, 0x01, new byte[] { (byte) port });
	}

	private void writeSerialPort(int port, byte[] data, int offset, int length) throws IOException {
		// One byte of each command goes to the port number.
		final int blockSize = DATA_SIZE - 1;
		
		// Progress follows the count the hub reports, not the chunk size. A block the hub took
		// only in part is resent from where the hub stopped.
		for (int totalLen = 0; totalLen < length;) {
			int chunkLen = Math.min(blockSize, length - totalLen);
			
			byte[] tmp = new byte[chunkLen];
			System.arraycopy(data, offset + totalLen, tmp, 0, chunkLen);							
			tmp = transmit(0x13, port, tmp);
			// The reply has to carry at least the two-byte count.
			if (tmp == null || tmp.length < 2)
				throw new IOException("Invalid response length");
			
			// The response holds the number of bytes written, big-endian.
			totalLen += ((tmp[0] & 0xFF) << 8) + (tmp[1] & 0xFF);
		}
	}

	/**
	 * Retrieve device's identification information.
	 * @return The identification information.
	 * @throws IOException Thrown if an I/O error occurs.
	 */
	public HUBIdent getIdent() throws IOException {
		return HUBIdent.parse(transmit(0x01));
	}

	/**
	 * Returns serial port object.
	 * @param port The port number. One of the constants:  SERIAL_PORT_1...SERIAL_PORT_3.
	 * @return The serial port.
	 * @throws IOException Thrown if an I/O error occurs.
	 */
	public SerialPort getSerialPort(int port) throws IOException {
		// An active port object is reused. A port that is closed or was never opened is enabled on
		// the hub and gets a new object.
		if (port < 0 || port >= SERIAL_PORTS)
			throw new IllegalArgumentException("The parameter 'port' has invalid value");
		
		if (mSerialPorts[port] == null || !mSerialPorts[port].isActive()) {
			enablePort(port);
			mSerialPorts[port] = new SerialPortImpl(port);
		}
		
		return mSerialPorts[port];
	}
}
