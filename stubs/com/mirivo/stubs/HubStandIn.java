package com.mirivo.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Stand-in, not a device: a plain stand-in for the hub at the other end of HUB. A command is cmd,
 * 0, length (2 bytes big-endian), data; a reply is status, event, length, data. Each of its three
 * serial ports has a loopback plug: what is written to a port comes back from it.
 * Run: HubStandIn PORT [NAME VERSION MODEL].
 */
public class HubStandIn extends StandIn {
	private static final int STATUS_INVALID_COMMAND = 0x03;
	private static final int STATUS_INVALID_PARAMETER = 0x05;
	private static final int EVENT_SERIAL_PORT_RECV = 0x01;
	private static final int PORTS = 3;
	/** The most bytes one write command takes. */
	private static final int WRITE_SIZE = 100;

	private final String mIdent;
	/** How long each reply waits, as a slow hub's would. */
	private volatile int mDelay;
	private boolean[] mEnabled = new boolean[PORTS];
	private int[] mBaud = new int[PORTS], mBits = new int[PORTS], mParity = new int[PORTS], mFlow = new int[PORTS];

	public HubStandIn(String name, String version, String model) {
		mIdent = name + ";" + version + ";" + model;
	}

	public static void main(String[] args) throws Exception {
		run(args.length > 3 ? new HubStandIn(args[1], args[2], args[3]) : new HubStandIn("HUB", "1.0", "HUB-3"), args);
	}

	@Override
	protected void serve(InputStream in, OutputStream out) throws IOException {
		for (byte[] f; (f = readFrame(in)) != null;) {
			byte[] data = Arrays.copyOfRange(f, 4, f.length);
			try {
				Thread.sleep(mDelay);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			synchronized (this) {
				int cmd = f[0] & 0xFF;
				int port = data.length > 0 ? data[0] & 0xFF : -1;
				if (cmd == 0x10 || cmd == 0x11)
					port = data.length > 1 ? data[1] & 0xFF : -1;
				int status = 0;
				byte[] reply = new byte[0];
				byte[] echo = null;
				if (cmd == 0x01) {
					reply = mIdent.getBytes();
				} else if (cmd < 0x10 || cmd > 0x14) {
					status = STATUS_INVALID_COMMAND;
				} else if (port < 0 || port >= PORTS) {
					status = STATUS_INVALID_PARAMETER;
				} else if (cmd == 0x10 || cmd == 0x11) {
					mEnabled[port] = cmd == 0x10;
				} else if (cmd == 0x12) {
					int baud = ((data[1] & 0xFF) << 24) | ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
					if (baud == 0 || data[5] < 5 || data[5] > 8 || data[6] < 0 || data[6] > 2) {
						status = STATUS_INVALID_PARAMETER;
					} else {
						mBaud[port] = baud;
						mBits[port] = data[5];
						mParity[port] = data[6];
					}
				} else if (cmd == 0x14) {
					mFlow[port] = data[1];
				} else if (!mEnabled[port]) {
					status = STATUS_INVALID_PARAMETER;
				} else {
					int taken = Math.min(WRITE_SIZE, data.length - 1);
					reply = new byte[] { (byte) (taken >> 8), (byte) taken };
					echo = Arrays.copyOfRange(data, 0, 1 + taken);
				}
				out.write(frame(status, 0, reply));
				if (echo != null)
					out.write(frame(0, EVENT_SERIAL_PORT_RECV, echo));
				out.flush();
			}
		}
	}

	public void setDelay(int delay) {
		mDelay = delay;
	}

	public synchronized boolean isEnabled(int port) {
		return mEnabled[port];
	}

	/** Returns the baud rate, data bits, parity and flow control of a port. */
	public synchronized int[] getSettings(int port) {
		return new int[] { mBaud[port], mBits[port], mParity[port], mFlow[port] };
	}
}
