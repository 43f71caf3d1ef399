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
		case HUB.STATUS_NO_RESPONSE: return "No response from device";
		case HUB.STATUS_NO_DATA: return "No data available";
		case HUB.STATUS_INVALID_COMMAND: return "Invalid command code";
		case HUB.STATUS_SYNTAX_ERROR: return "Syntax error";
		case HUB.STATUS_INVALID_PARAMETER: return "Wrong command parameter";	
		default: return "Unknow status code " + statusCode; 
		}
	}
}
