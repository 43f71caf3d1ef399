/*
 * A checked exception that carries an optional integer error code beside its message, and the code
 * stays 0 unless the two-argument constructor sets it.
 */
package com.mirivo.api.universalreader;

public final class UniversalReaderException extends Exception {

    //
    // Serial version UID.
    //
    private static final long serialVersionUID = 8109066224267580658L;

    //
    // Error code.
    //
    private int mErrorCode = 0;

    //
    // UniversalReaderException constructor.
    //
    public UniversalReaderException() {
        super();
    }

    //
    // UniversalReaderException constructor.
    //
    public UniversalReaderException(String message) {
        super(message);
    }

    //
    // UniversalReaderException constructor.
    //
    public UniversalReaderException(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    /**
     * This returns 0 both when no code was given and when 0 was passed explicitly.
     */
    public int getErrorCode() {
        return mErrorCode;
    }
}
