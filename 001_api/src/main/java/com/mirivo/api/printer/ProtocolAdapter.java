/*
 * Frames byte-stream traffic to a printer into numbered logical channels. Each packet is a 4-byte
 * header (channel, command or status, big-endian payload length) followed by up to 2044 payload
 * bytes. A Channel sends one command packet and then reads headers until it sees the reply flagged
 * for its own channel. Headers with the high bit of the first byte clear carry event flags, which
 * are turned into listener callbacks. All exchanges lock on the shared ProtocolAdapter, because
 * every Channel reads and writes the same two base streams.
 */
package com.mirivo.api.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public final class ProtocolAdapter {

	public final static int CHANNEL_PRINTER = 1;

	public final static int CHANNEL_UNIVERSAL_READER = 16;


	/**
	 * Callbacks arrive on a fresh thread each, never on the thread doing I/O, so the order between
	 * two callbacks is not fixed.
	 */
	public interface ChannelListener {
		public void onPaperReady(boolean value);
		public void onOverHeated(boolean value);
		public void onLowBattery(boolean value);
		public void onReadBarcode();
		public void onReadCard();
		public void onReadEncryptedCard();
	}


	/**
	 * Keeps the whole packet in mBuf; mBufOffs marks the end of the valid bytes after a read.
	 */
	public final class Channel {

		private final static int IO_TIMEOUT = 3000;
		private final static int IO_INTERVAL = 50;
		private final static int HEADER_SIZE = 4;
		private final static int PACKET_SIZE = 2048;
		/**
		 * 2048 minus the 4-byte header leaves 2044 payload bytes, the most a packet may carry in
		 * either direction.
		 */
		private final static int DATA_SIZE = PACKET_SIZE 
				- HEADER_SIZE;

		private final static int COMMAND_OPEN = 0;
		private final static int COMMAND_CLOSE = 1;
		private final static int COMMAND_SEND = 2;
		private final static int COMMAND_REQUEST = 3;
		private final static int COMMAND_GETSTATUS = 4;
		private final static int COMMAND_SETPORT = 5;

		private final static int STATUS_FAILED = 1;
		private final static int STATUS_FULL = 2;
		private final static int STATUS_INVALID = 4;
		private final static int STATUS_LOWBATTERY = 8;
		private final static int STATUS_OVERHEATED = 16;
		private final static int STATUS_NOPAPER = 32;

		private final static int EVENT_BARCODE = 1;
		private final static int EVENT_MSR = 2;
		private final static int EVENT_PAPER_IN = 4;
		private final static int EVENT_ENCRYPTED_MSR = 16;
		private final static int EVENT_PAPER_OUT = 32;


		private ProtocolAdapter mAdapter;
		private int mChannel;
		private ChannelListener mListener;
		private InputStream mIStream;
		private OutputStream mOStream;
		private byte[] mBuf;
		private int mBufOffs;
		private int mLastStatus;
		/**
		 * Shared by the paper-in and paper-out events and by the STATUS_NOPAPER bit, so the paper
		 * callback fires only when the paper state changes, whichever path reports it.
		 */
		private boolean mNoPaperFired;
		private boolean mLowBatteryFired;
		private boolean mOverheatedFired;


		private Channel(ProtocolAdapter adapter, int channel) {
			mAdapter = adapter;
			mChannel = channel;
			mIStream = adapter.mBaseIStream;
			mOStream = adapter.mBaseOStream;
			mBuf = new byte[PACKET_SIZE];
			mBufOffs = 0;
			mLastStatus = 0;
			mListener = null;
			mNoPaperFired = false;
		}


		public int getChannel() {
			return mChannel;
		}


		public void setListener(ChannelListener listener) {
			mListener = listener;
		}

		/**
		 * Copies mListener first so that a later setListener(null) cannot null it out between the
		 * check and the call.
		 */
		private void raiseOnLowBattery(final boolean state) {
			final ChannelListener l = mListener;
			if (l != null) {
				new Thread(new Runnable() {
					public void run() {
						l.onLowBattery(state);
					}
				}).start();
			}
		}

		private void raiseOnOverHeated(final boolean state) {
			final ChannelListener l = mListener;
			if (l != null) {
				new Thread(new Runnable() {
					public void run() {
						l.onOverHeated(state);
					}
				}).start();
			}
		}

		private void raiseOnPaperReady(final boolean state) {
			final ChannelListener l = mListener;
			if (l != null) {
				new Thread(new Runnable() {
					public void run() {
						l.onPaperReady(state);
					}
				}).start();
			}
		}

		private void raiseOnReadBarcode() {
			final ChannelListener l = mListener;
			if (l != null) {
				new Thread(new Runnable() {
					public void run() {
						l.onReadBarcode();
					}
				}).start();
			}
		}

		private void raiseOnReadCard() {
			final ChannelListener l = mListener;
			if (l != null) {
				new Thread(new Runnable() {
					public void run() {
						l.onReadCard();
					}
				}).start();
			}
		}

		private void raiseOnReadEncryptedCard() {
			final ChannelListener l = mListener;
			if (l != null) {
				new Thread(new Runnable() {
					public void run() {
						l.onReadEncryptedCard();
					}
				}).start();
			}
		}

		/**
		 * The payload length is split big-endian into header bytes 2 and 3: a length of 300 gives
		 * 0x01 and 0x2C. With null data both bytes are 0 and nothing is copied.
		 */
		private void writePacket(int command,
				byte[] data,
				int offs,
				int length) throws IOException {

			mBufOffs = 0;
			mBuf[mBufOffs++] = (byte)mChannel;
			mBuf[mBufOffs++] = (byte)command;
			mBuf[mBufOffs++] = (byte)((data == null) ? 0 : length >> 8);
			mBuf[mBufOffs++] = (byte)((data == null) ? 0 : length & 0xff);

			if (data != null && length > 0) {
				System.arraycopy(data, offs, mBuf, mBufOffs, length);
				mBufOffs += length;
			}

			mOStream.write(mBuf, 0, mBufOffs);
			mOStream.flush();
		}

		/**
		 * The 3-second deadline is fixed once at the start and covers the whole read, not each
		 * byte. When no bytes are available it sleeps 10 ms before polling again.
		 */
		private void readFully(byte[] data,
				int offs,
				int length) throws IOException {

			int res = 0;
			int nbw = 0;
			int nbr = 0;
			long timeOff = 0;

			timeOff = System.currentTimeMillis() 
					+ IO_TIMEOUT;

			while (nbr < length) {
				if ((res = mIStream.available()) > 0) {

					nbw = length - nbr;
					// Reads no more than available() reports, so the read returns at once with
					// what has already arrived.
					res = mIStream.read(data, 
							offs + nbr, 
							(res < nbw) ? res : nbw);
				}

				if (res == -1) {
					throw new IOException(
							"The end of the stream is reached");

				} else if (res > 0) {
					nbr += res;

				} else {

					if (timeOff < System.currentTimeMillis()) {
						throw new IOException(
								"Protocol read timed out");
					}

					try {
						Thread.sleep(10);

					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new InterruptedIOException();
					}
				}
			}
		}

		/**
		 * Several flags can be set in one event word, and each one is handled in turn.
		 */
		private void processEvent(int event) {

			if ((event & EVENT_BARCODE) > 0) {
				raiseOnReadBarcode();
			}

			if ((event & EVENT_MSR) > 0) {
				raiseOnReadCard();
			}

			if ((event & EVENT_PAPER_IN) > 0) {
				if (mNoPaperFired == true) {
					raiseOnPaperReady(true);
					mNoPaperFired = false;
				}
			}

			if ((event & EVENT_ENCRYPTED_MSR) > 0) {
				raiseOnReadEncryptedCard();
			}

			if ((event & EVENT_PAPER_OUT) > 0) {
				if (mNoPaperFired == false) {
					raiseOnPaperReady(false);
					mNoPaperFired = true;
				}
			}
		}

		private void readHeader() throws IOException {
			readFully(mBuf, 0, HEADER_SIZE);
			mBufOffs = HEADER_SIZE;

			// A reply has the high bit of the channel byte set. A clear bit marks an event header,
			// whose length bytes hold the event flags rather than a payload size.
			if ((0xff & 0x80 & mBuf[0]) == 0) {
				processEvent((0xff & mBuf[2]) << 8 | (0xff & mBuf[3]));
			}
		}

		private void readPacket() throws IOException {
			int channel = 0;
			int status = 0;
			int length = 0;

			// Headers for other channels and event headers are consumed and skipped until a reply
			// for this channel arrives; the XOR strips the reply bit, so channel 1 replies come as
			// 0x81.
			do {
				readHeader();
				channel = (0xff & mBuf[0]) ^ 0x80;
			} while(channel != mChannel);

			status = 0xff & mBuf[1];
			length = (0xff & mBuf[2]) << 8 | (0xff & mBuf[3]);

			if (length > 0) {
				if (length > DATA_SIZE) {
					throw new IOException(
							"Packet size is too big");
				}

				readFully(mBuf, HEADER_SIZE, length);
			}

			mBufOffs = HEADER_SIZE + length;

			if (channel != mChannel) {
				throw new IOException(
						"Wrong packet channel");
			}

			// Status bits are interpreted only on the printer channel; other channels just record
			// them in mLastStatus.
			if (mChannel == CHANNEL_PRINTER) {

				if ((status & STATUS_FAILED) > 0) {
					throw new IOException(
							"Command failed");
				}

				if ((status & STATUS_INVALID) > 0) {
					throw new IOException(
							"Invalid command");
				}

				// Edge-triggered: the callback fires with true on the first report and with false
				// once the bit clears again.
				if ((status & STATUS_LOWBATTERY) > 0) {
					
					if (mLowBatteryFired == false) {
						raiseOnLowBattery(true);
						mLowBatteryFired = true;
					}

				} else {
					
					if (mLowBatteryFired == true) {
						raiseOnLowBattery(false);
						mLowBatteryFired = false;
					}
				}

				if ((status & STATUS_OVERHEATED)  > 0) {
					if (mOverheatedFired == false) {
						raiseOnOverHeated(true);
						mOverheatedFired = true;
					}
				}
				else {
					if (mOverheatedFired == true) {
						raiseOnOverHeated(false);
						mOverheatedFired = false;
					}
				}

				if ((status & STATUS_NOPAPER)  > 0) {
					if (mNoPaperFired == false) {
						raiseOnPaperReady(false);
						mNoPaperFired = true;
					}
				}
				else {
					if (mNoPaperFired == true) {
						raiseOnPaperReady(true);
						mNoPaperFired = false;
					}
				}
			}

			// Kept so write() can see STATUS_FULL after readPacket() returns.
			mLastStatus = status;
		}

		/**
		 * Drops stale bytes so the next header read belongs to the command about to be sent.
		 */
		private void clear() throws IOException {

			while (mIStream.available() > 0) {
				mIStream.read();
			}
		}

		/**
		 * Splits the data into chunks of at most 2044 bytes and waits for a reply to each one:
		 * 5000 bytes go as 2044, 2044 and 912. A null buffer sends nothing, but pending input is
		 * still drained.
		 */
		private void write(byte[] buf,
				int offset,
				int length) throws IOException {

			synchronized (mAdapter) {
				int toSend = 0;

				clear();

				if (buf != null) {

					while (length > 0) {
						toSend = (length > DATA_SIZE)
								? DATA_SIZE : length;

								writePacket(COMMAND_SEND, 
										buf, 
										offset, 
										toSend);

								readPacket();

								// A full device keeps offset and length unchanged, so the same
								// chunk is resent after 50 ms for as long as STATUS_FULL is
								// reported, until an interrupt.
								if ((mLastStatus & STATUS_FULL) > 0) {
									try {
										Thread.sleep(IO_INTERVAL);
									} catch (InterruptedException e) {
										Thread.currentThread().interrupt();
										throw new InterruptedIOException();
									}
								} else {
									offset += toSend;
									length -= toSend;
								}
					}
				}
			}
		}

		/**
		 * One request yields one reply packet. The call throws if the payload exceeds the caller's
		 * room, and the excess data is lost.
		 */
		private int read(byte[] buf,
				int offset,
				int length) throws IOException {
			
			int received = 0;

			synchronized (mAdapter) {
				clear();

				writePacket(COMMAND_REQUEST, null, 0, 0);
				readPacket();

				received = mBufOffs - HEADER_SIZE;

				if (length < received) {
					throw new IOException(
							"Too much data in protocol packet");
				}

				for (int i = 0; i < received; i++) {
					buf[i + offset] = mBuf[HEADER_SIZE + i];
				}
			}

			return received;
		}


		/**
		 * Handles events without sending a command, and only when input is already waiting, so it
		 * does not block for the 3-second timeout.
		 */
		public void pullEvent() throws IOException {
			synchronized (mAdapter) {
				if (mIStream.available() > 0) {
					readHeader();
				}
			}
		}


		public void open() throws IOException {
			synchronized (mAdapter) {
				clear();

				writePacket(COMMAND_OPEN, null, 0, 0);
				readPacket();
			}
		}

		public void close() throws IOException {
			synchronized (mAdapter) {
				clear();

				writePacket(COMMAND_CLOSE, null, 0, 0);
				readPacket();
			}
		}


		/**
		 * Both arguments are cut to their low byte and sent as a two-byte payload.
		 */
		public void setChannel(int speed, int flow) throws IOException {

			byte[] buf = { (byte)speed, (byte)flow };

			synchronized (mAdapter) {
				clear();

				writePacket(COMMAND_SETPORT, 
						buf, 
						0, 
						buf.length);

				readPacket();
			}
		}

		/**
		 * Returns a fresh copy of the reply payload; it is empty when the reply has length zero.
		 */
		public byte[] getStatus() throws IOException {

			synchronized (mAdapter) {
				clear();

				writePacket(COMMAND_GETSTATUS, null, 0, 0);
				readPacket();

				byte[] buf = new byte[mBufOffs - HEADER_SIZE];

				for (int i = 0; i < buf.length; i++) {
					buf[i] = mBuf[HEADER_SIZE + i];
				}

				return buf;
			}
		}

		public InputStream getInputStream() {
			// Its buffer is DATA_SIZE bytes, matching the largest payload readPacket accepts, so
			// Channel.read's size check cannot fail here.
			return new InputStream() {

				private boolean mClosed = false;
				private byte[] mBuf = new byte[DATA_SIZE];
				private int mOffset = 0;
				private int mLength = 0;

				@Override
				public int available() throws IOException {
					if (mClosed) {
						throw new IOException(
								"The stream is closed");
					}

					if (mLength == 0) {
						mOffset = 0;
						mLength = Channel.this.read(mBuf, 0, mBuf.length);
					}

					return mLength;
				}

				@Override
				public int read() throws IOException {
					// Polls every 50 ms until data arrives or the thread is interrupted, so this
					// read blocks and never returns -1.
					while (available() == 0) {
						try {
							Thread.sleep(IO_INTERVAL);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							throw new InterruptedIOException();
						}
					}

					mLength--;

					return mBuf[mOffset++] & 0xff;
				}

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					// Waits only for the first byte, then takes just the bytes already buffered.
					int count = 0;

					while (count < len && (count == 0 || mLength > 0)) {
						b[off + count++] = (byte)read();
					}

					return count;
				}

				@Override
				public void close() throws IOException {
					mClosed = true;
				}
			};
		}

		public OutputStream getOutputStream() {
			// Each write call goes straight to Channel.write and is not buffered, so every call
			// costs at least one packet round trip.
			return new OutputStream() {

				private boolean mClosed = false;
				private byte[] mBuf;

				@Override
				public void write(int b) throws IOException {
					// The one-byte array is made on first use and reused, so single-byte writes do
					// not allocate each time.
					if (mBuf == null) {
						mBuf = new byte[1];
					}

					mBuf[0] = (byte)(b & 0xff);

					write(mBuf);
				}

				@Override
				public void write(byte[] b,
						int off,
						int len) throws IOException {

					if (mClosed) {
						throw new IOException(
								"The stream is closed");
					}

					Channel.this.write(b, off, len);
				}

				@Override
				public void write(byte[] b) throws IOException {
					write(b, 0, b.length);
				}

				@Override
				public void close() throws IOException {
					mClosed = true;
				}
			};
		}
	}


	/**
	 * Shared by every Channel from this adapter; access to it is serialized on this object.
	 */
	private InputStream mBaseIStream;

	private OutputStream mBaseOStream;


	public ProtocolAdapter(InputStream in, OutputStream out) {

		if (in == null) {
			throw new NullPointerException("The in is null");
		}

		if (out == null) {
			throw new NullPointerException("The out is null");
		}

		mBaseIStream = in;
		mBaseOStream = out;
	}


	/**
	 * A new Channel is created on each call, so its listener and fired flags are not shared with
	 * earlier Channels for the same number.
	 */
	public Channel getChannel(int channel) {
		return new Channel(this, channel);
	}

	/**
	 * Writes four zero bytes and returns true only if four bytes come back within 500 ms. It
	 * returns false on timeout or end of stream, then drains whatever else arrived.
	 */
	public synchronized boolean isProtocolEnabled() throws IOException {

		byte[] buf = new byte[4];
		long timeOff = 0;
		int nbr = 0;
		int res = 0;

		mBaseOStream.write(buf);
		mBaseOStream.flush();

		timeOff = System.currentTimeMillis() + 500;

		while (nbr < buf.length) {
			if ((res = mBaseIStream.available()) > 0) {

				if ((res = mBaseIStream.read()) == -1) {
					return false;
				} else {
					buf[nbr++] = (byte)(res & 0xff);
				}

			} else {

				if (System.currentTimeMillis() > timeOff) {
					return false;
				}

				try {
					Thread.sleep(10);

				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new InterruptedIOException();
				}
			}
		}

		// Leftover input is discarded so later packet reads start on a header boundary.
		while (mBaseIStream.available() > 0) {
			mBaseIStream.read();
		}

		return true;
	}
}
