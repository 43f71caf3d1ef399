package com.mirivo.api.linea;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Linea device API class.
 */
public class LineaPro {

	/**
	 * Size of the header.
	 */
	private static final int HEADER_SIZE = 4;

	/**
	 * Command to read the device information.
	 */
	private static final int COMMAND_GET_INFORMATION = 0x01;

	private InputStream mBaseInputStream;
	private OutputStream mBaseOutputStream;

	/**
	 * Constructs Linea device object.
	 * @param inputStream The input stream to the device.
	 * @param outputStream The output stream to the device.
	 */
	public LineaPro(InputStream inputStream, OutputStream outputStream) {
		if (inputStream == null)
			throw new IllegalArgumentException("The parameter 'inputStream' can not be null");

		if (outputStream == null)
			throw new IllegalArgumentException("The parameter 'outputStream' can not be null");

		mBaseInputStream = inputStream;
		mBaseOutputStream = outputStream;
	}

	/**
	 * Fills b whole from the base input stream.
	 */
	private void read(byte[] b) throws IOException {
		for (int offset = 0; offset < b.length;) {
			int nbr = mBaseInputStream.read(b, offset, b.length - offset);
			if (nbr < 0)
				throw new IOException("The end of stream has been reached");

			offset += nbr;
		}
	}

	/**
	 * Sends one command without data and waits for its reply. The frame is cmd, 0, then the
	 * length big-endian; the reply is status, 0, the length big-endian, then the data.
	 */
	private synchronized byte[] transmit(int cmd) throws IOException {
		mBaseOutputStream.write(new byte[] { (byte) cmd, 0, 0, 0 });
		mBaseOutputStream.flush();

		byte[] header = new byte[HEADER_SIZE];
		read(header);

		byte[] data = new byte[((header[2] & 0xFF) << 8) + (header[3] & 0xFF)];
		read(data);

		if (header[0] != 0)
			throw new LineaProException(header[0] & 0xFF);

		return data;
	}

	/**
	 * Retrieve device's information.
	 * @return The device information.
	 * @throws IOException Thrown if an I/O error occurs.
	 */
	public LineaProInformation getInformation() throws IOException {
		return new LineaProInformation(transmit(COMMAND_GET_INFORMATION));
	}
}
