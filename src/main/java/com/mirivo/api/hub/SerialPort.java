package com.mirivo.api.hub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Serial port API class.
 */
public interface SerialPort {
	
	/**
	 * Retrieves a flag indicating whether the port is currently active.
	 * @return The port status. True if the port is opened, false otherwise.
	 */
	public boolean isActive();
	
	/**
	 * Configures serial port.
	 * @param baud The baud rate in bits per second.
	 * @param bits The number of data bits.
	 * @param parity Parameter parity.
	 * @throws IOException Thrown if an I/O error occurs.
	 */
	public void setConfig(int baud, int bits, int parity) throws IOException;
	
	/**
	 * Configures serial port flow control.
	 * @param flowControl The flow control.
	 * @throws IOException Thrown if an I/O error occurs.
	 */
	public void setFlowControl(int flowControl) throws IOException;

	/**
	 * Retrieves an input stream that has been connected to the port.
	 * @return The port input stream.
	 * @throws IOException Thrown if an I/O error occurs.
	 */
	public InputStream getDataInputStream() throws IOException;
	
	/**
	 * Retrieves an output stream that has been connected to the port.
	 * @return The port output stream.
	 * @throws IOException Thrown if an I/O error occurs.
	 */
	public OutputStream getDataOutputStream() throws IOException;
	
	/**
	 * Closes the port and releases any system resources 
	 * associated with the port.
	 * @throws IOException Thrown if an I/O error occurs.
	 */
	public void close() throws IOException;
}
