package com.mirivo.api.hub;

import java.io.IOException;

/**
 * The exception is thrown when an error in the communication with hub occurs and
 * the operation can not be completed.
 */
public class HUBException extends IOException {

	/**
	 * Class serial identifier.
	 */
	private static final long serialVersionUID = 4437570561412800014L;

	private final int mStatusCode;

	/**
	 * Constructs exception.
	 * @param statusCode The status code.
	 */
	public HUBException(int statusCode) {
		// The message comes from the status code. Codes 0x01 to 0x05 match the STATUS_ constants
		// in HUB, and any other value is named by its number.
		super(getDescription(statusCode));
		mStatusCode = statusCode;
	}

	/**
	 * Returns the status code.
	 * @return The status code.
	 */
	public int getStatusCode() {
		return mStatusCode;
	}	
	
	private static String getDescription(int statusCode) {
		switch (statusCode) {
		case 0x01: return "No response from device";
		case 0x02: return "No data available";
		case 0x03: return "Invalid command code";
		case 0x04: return "Syntax error";
		case 0x05: return "Wrong command parameter";	
		default: return new StringBuilder("Unknow status code ").append(statusCode).toString(); 
		}
	}
}
