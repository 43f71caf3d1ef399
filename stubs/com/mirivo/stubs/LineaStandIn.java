package com.mirivo.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in, not a device: a plain stand-in for the Linea device at the other end of LineaPro. A
 * command is cmd, 0, length (2 bytes big-endian), data; a reply is status, 0, length, data.
 * Run: LineaStandIn PORT [SERIAL|MANUFACTURER|NAME|MODEL|VERSION].
 */
public class LineaStandIn extends StandIn {
	private static final int ERROR_INVALID_COMMAND = 4;
	private static final int ERROR_NO_DATA = 10;

	private final String mInformation;

	/**
	 * @param information "serial|manufacturer|name|model|version", or null for a device that has
	 *            none.
	 */
	public LineaStandIn(String information) {
		mInformation = information;
	}

	public static void main(String[] args) throws Exception {
		run(new LineaStandIn(args.length > 1 ? args[1] : null), args);
	}

	@Override
	protected void serve(InputStream in, OutputStream out) throws IOException {
		for (byte[] f; (f = readFrame(in)) != null;) {
			if (f[0] != 0x01)
				out.write(frame(ERROR_INVALID_COMMAND, 0, new byte[0]));
			else if (mInformation == null)
				out.write(frame(ERROR_NO_DATA, 0, new byte[0]));
			else
				out.write(frame(0, 0, mInformation.getBytes()));
			out.flush();
		}
	}
}
