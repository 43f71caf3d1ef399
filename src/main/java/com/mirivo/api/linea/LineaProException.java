/*
 * Wraps a numeric device error code in an IOException. The constructor turns the code into the
 * exception message through the static lookup, and keeps the raw code for getErrorCode. toString
 * returns that same text without the usual class-name prefix. A code with no matching case is
 * still accepted and gets a generic message that includes the number.
 */
package com.mirivo.api.linea;

import java.io.IOException;

public class LineaProException extends IOException {

	private static final long serialVersionUID = 1L;

	public static final int ERROR_NO = 0;

	public static final int ERROR_GENERAL = 1;

	public static final int ERROR_INVALID_LENGTH = 2;

	public static final int ERROR_INVALID_VALUE = 3;

	public static final int ERROR_INVALID_COMMAND = 4;

	public static final int ERROR_TIMEOUT = 5;

	public static final int ERROR_NO_PERM = 6;

	public static final int ERROR_INVALID_KEY = 7;

	public static final int ERROR_INVALID_AUTH = 8;

	public static final int ERROR_BUSY = 9;

	public static final int ERROR_NO_DATA = 10;

	public static final int ERROR_FIRST_DATA = 11;

	public static final int ERROR_LAST_DATA = 12;

	public static final int ERROR_COM = 13;

	public static final int ERROR_FLASH = 14;

	public static final int ERROR_CRYPT = 15;

	public static final int ERROR_OUT_OF_MEMORY = 16;

	public static final int ERROR_CONFIG = 17;

	public static final int ERROR_EMV = 18;

	public static final int ERROR_TAMPERED = 19;

	/**
	 * Raw code as passed to the constructor, with no range check, so it may lie outside 0 to 19.
	 */
	private int mErrorCode;

	public LineaProException(int error) {
		// The message must be built before super returns, which is why the lookup is a static
		// method and the field is assigned afterwards.
		super(getErrorAsString(error));
		mErrorCode = error;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	private static String getErrorAsString(int code) {
		switch (code) {
			case ERROR_NO:
				return "No error";
			case ERROR_GENERAL:
				return "General error";
			case ERROR_INVALID_LENGTH:
				return "Invalid length";
			case ERROR_INVALID_VALUE:
				return "Invalid value";
			case ERROR_INVALID_COMMAND:
				return "Invalid command";
			case ERROR_TIMEOUT:
				return "Timeout";
			case ERROR_NO_PERM:
				return "No permission";
			case ERROR_INVALID_KEY:
				return "Invalid key";
			case ERROR_INVALID_AUTH:
				return "Invalid authentication";
			case ERROR_BUSY:
				return "Busy";
			case ERROR_NO_DATA:
				return "No data";
			case ERROR_FIRST_DATA:
				return "First data";
			case ERROR_LAST_DATA:
				return "Last data";
			case ERROR_COM:
				return "COM error";
			case ERROR_FLASH:
				return "Flash error";
			case ERROR_CRYPT:
				return "Crypt error";
			case ERROR_OUT_OF_MEMORY:
				return "Out of memory";
			case ERROR_CONFIG:
				return "Configuration error";
			case ERROR_EMV:
				return "EMV error";
			case ERROR_TAMPERED:
				return "Tampered";
			default:
				// For example, code 42 gives "Unspecified error code 42", so unknown codes still
				// produce a readable message.
				return "Unspecified error code " + code;
		}
	}

	/**
	 * Throwable's default toString would prefix the class name; this returns only the lookup text,
	 * the same string as the message.
	 */
	@Override
	public String toString() {
		return getErrorAsString(mErrorCode);
	}
}
