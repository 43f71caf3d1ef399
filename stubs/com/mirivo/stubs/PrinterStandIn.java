package com.mirivo.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in, not a device: a plain stand-in for the mobile printer at the other end of
 * ProtocolAdapter. A packet in is channel, command, length, data; each gets one reply: channel |
 * 0x80, status, length, data. Channel 1 prints into memory; channel 16 is handed to a
 * ReaderStandIn, as on a printer with a built-in reader. In raw mode it is a pure text printer.
 * Run: PrinterStandIn PORT [raw]; each printed line goes to stdout.
 */
public class PrinterStandIn extends StandIn {
	public static final int STATUS_LOWBATTERY = 0x08;
	public static final int STATUS_OVERHEATED = 0x10;
	public static final int STATUS_NOPAPER = 0x20;
	public static final int EVENT_BARCODE = 0x01;
	public static final int EVENT_MSR = 0x02;
	public static final int EVENT_PAPER_IN = 0x04;
	public static final int EVENT_ENCRYPTED_MSR = 0x10;
	public static final int EVENT_PAPER_OUT = 0x20;

	private static final int STATUS_FAILED = 0x01;
	private static final int STATUS_FULL = 0x02;
	private static final int STATUS_INVALID = 0x04;
	private static final int CHANNEL_PRINTER = 0x01;
	private static final int CHANNEL_READER = 0x10;
	private static final int PRINT_BUFFER = 4096;

	private final boolean mRaw;
	private boolean mEcho;
	private volatile OutputStream mOut;
	private int mStatus;
	private boolean[] mOpen = new boolean[CHANNEL_READER + 1];
	private int mSpeed = -1, mFlow = -1;
	private int mPending;
	private int mFullCount;
	private int mEscape;
	private ByteArrayOutputStream mPaper = new ByteArrayOutputStream();
	private ByteArrayOutputStream mLine = new ByteArrayOutputStream();
	private ByteArrayOutputStream mAnswer = new ByteArrayOutputStream();
	private final ReaderStandIn mReader = new ReaderStandIn();
	private final BlockingQueue<Integer> mReaderIn = new LinkedBlockingQueue<Integer>();
	private final ConcurrentLinkedQueue<byte[]> mReaderOut = new ConcurrentLinkedQueue<byte[]>();

	public PrinterStandIn(boolean raw) {
		mRaw = raw;
		// The built-in reader reads what channel 16 sends it, and each packet it writes waits
		// there for a request.
		start(new Runnable() {
			@Override
			public void run() {
				try {
					mReader.serve(new InputStream() {
						@Override
						public int read() throws IOException {
							try {
								return mReaderIn.take();
							} catch (InterruptedException e) {
								throw new IOException(e);
							}
						}
					}, new OutputStream() {
						@Override
						public void write(int b) {
							write(new byte[] { (byte) b }, 0, 1);
						}

						@Override
						public void write(byte[] b, int off, int len) {
							mReaderOut.add(Arrays.copyOfRange(b, off, off + len));
						}
					});
				} catch (IOException e) {
					// The reader has stopped.
				}
			}
		});
	}

	public static void main(String[] args) throws Exception {
		PrinterStandIn printer = new PrinterStandIn(args.length > 1 && args[1].equals("raw"));
		printer.mEcho = true;
		printer.mReader.setEcho(true);
		run(printer, args);
	}

	@Override
	protected void serve(InputStream in, OutputStream out) throws IOException {
		mOut = out;
		if (mRaw) {
			for (int b; (b = in.read()) >= 0;) {
				synchronized (this) {
					print(b, out);
				}
				out.flush();
			}
			return;
		}
		for (byte[] f; (f = readFrame(in)) != null;) {
			synchronized (this) {
				out.write(execute(f[0] & 0xFF, f[1] & 0xFF, Arrays.copyOfRange(f, 4, f.length)));
				out.flush();
			}
		}
	}

	private byte[] reply(int channel, int result, byte[] data) {
		return frame(channel | 0x80, result | mStatus, data);
	}

	/**
	 * Runs one command and returns its reply.
	 */
	private byte[] execute(int channel, int command, byte[] data) throws IOException {
		byte[] none = new byte[0];
		if ((channel != CHANNEL_PRINTER && channel != CHANNEL_READER) || command > 5)
			return reply(channel, STATUS_INVALID, none);
		if (command == 0x00 || command == 0x01) {
			mOpen[channel] = command == 0x00;
		} else if (command == 0x04) {
			return reply(channel, 0, new byte[] { (byte) mStatus });
		} else if (command == 0x05) {
			mSpeed = data[0] & 0xFF;
			mFlow = data[1] & 0xFF;
		} else if (!mOpen[channel]) {
			return reply(channel, STATUS_FAILED, none);
		} else if (command == 0x03 && channel == CHANNEL_READER) {
			byte[] packet = mReaderOut.poll();
			return reply(channel, 0, packet == null ? none : packet);
		} else if (command == 0x03) {
			byte[] answer = mAnswer.toByteArray();
			mAnswer.reset();
			return reply(channel, 0, answer);
		} else if (channel == CHANNEL_READER) {
			for (byte b : data)
				mReaderIn.add(b & 0xFF);
		} else if (mPending + data.length > PRINT_BUFFER) {
			// The buffer is full: the data is not taken, and the buffer prints out meanwhile.
			mPending = 0;
			mFullCount++;
			return reply(channel, STATUS_FULL, none);
		} else {
			mPending += data.length;
			for (byte b : data)
				print(b & 0xFF, mAnswer);
		}
		return reply(channel, 0, none);
	}

	/**
	 * Prints one byte; the real-time status request DLE EOT n is not printed but answers the
	 * status byte.
	 */
	private void print(int b, OutputStream answer) throws IOException {
		if (mEscape == 2) {
			mEscape = 0;
			answer.write(mStatus);
			return;
		}
		if (mEscape == 1) {
			mEscape = 0;
			if (b == 0x04) {
				mEscape = 2;
				return;
			}
			paper(0x10);
		}
		if (b == 0x10) {
			mEscape = 1;
			return;
		}
		paper(b);
	}

	private void paper(int b) {
		mPaper.write(b);
		if (!mEcho)
			return;
		if (b == '\n') {
			System.out.println(mLine.toString());
			mLine.reset();
		} else {
			mLine.write(b);
		}
	}

	/** Sends an unsolicited event with these event bits. */
	public synchronized void sendEvent(int bits) throws IOException {
		mOut.write(new byte[] { CHANNEL_PRINTER, 0, (byte) (bits >> 8), (byte) bits });
		mOut.flush();
	}

	public synchronized void setStatus(int status) {
		mStatus = status;
	}

	public synchronized byte[] getPaper() {
		return mPaper.toByteArray();
	}

	public synchronized int getFullCount() {
		return mFullCount;
	}

	public synchronized int getSpeed() {
		return mSpeed;
	}

	public synchronized int getFlow() {
		return mFlow;
	}

	public ReaderStandIn getReader() {
		return mReader;
	}
}
