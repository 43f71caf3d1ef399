package com.mirivo.api.universalreader;

import java.io.IOException;

/**
 * UniversalReaderException represents errors reported by the universal reader.
 */
public final class UniversalReaderException extends IOException {

    /**
     * Serialization version.
     */
    private static final long serialVersionUID = 1L;

    /**
     * UniversalReader error code.
     */
    private int mErrorCode;

    /**
     * Creates UniversalReaderException object without specified message.
     */
    public UniversalReaderException() {
        // Code 0 is also described as "Operation sucessful". getErrorCode() therefore cannot tell
        // a message-only exception from one created with code 0.
        mErrorCode = 0;
    }

    /**
     * Creates UniversalReaderException object with specified message.
     * 
     * @param msg Message to associate with the exception.
     */
    public UniversalReaderException(String msg) {
        super(msg);
        mErrorCode = 0;
    }

    /**
     * Creates UniversalReaderException object with specified UniversalReader error code.
     * 
     * @param errorCode UniversalReader error code to associate with the exception.
     */
    public UniversalReaderException(int errorCode) {
        // getDescription() is static, so it can run inside the super() call. Every code, known or
        // not, yields a non-null message.
        super(getDescription(errorCode));
        mErrorCode = errorCode;
    }

    /**
     * Creates UniversalReaderException object with specified message and UniversalReader error code.
     * 
     * @param msg Message to associate with the exception.
     * @param errorCode UniversalReader error code to associate with the exception.
     */
    public UniversalReaderException(String msg, int errorCode) {
        super(msg);
        mErrorCode = errorCode;
    }

    /**
     * Returns error code thrown by universal reader.
     * 
     * @return UniversalReader error code.
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Returns the description of an error code.
     * 
     * @param errorCode UniversalReader error code.
     * @return Description of error.
     */
    private static String getDescription(int errorCode) {
        // Codes 0..6 are general reader statuses, -1..-14 are Mifare statuses and 0x10..0x13 are
        // barcode statuses. These ranges do not overlap, so one switch covers all of them.
        switch (errorCode) {
            case 0:
                return "Operation sucessful";
            case 1:
                return "Invalid command code";
            case 2:
                return "Command not permitted";
            case 3:
                return "Card error";
            case 4:
                return "Syntax error";
            case 5:
                return "No response from device";
            case 6:
                return "No data available";

            // Mifare status codes

            case -1:
                return "Mifare timeout error";
            case -2:
                return "Mifare collision error";
            case -3:
                return "Mifare parity error";
            case -4:
                return "Mifare frame error";
            case -5:
                return "Mifare CRC error";
            case -6:
                return "Mifare FIFO overflow";
            case -7:
                return "Mifare EEPROM error";
            case -8:
                return "Mifare invalid key";
            case -9:
                return "Mifare generic error";
            case -10:
                return "Mifare authentication error";
            case -11:
                return "Mifare code error";
            case -12:
                return "Mifare bit count error";
            case -13:
                return "Mifare access error";
            case -14:
                return "Mifare value error";

            // Barcode status codes

            case 0x10:
                return "Barcode reader communication error";
            case 0x11:
                return "No barcode read";
            case 0x12:
                return "Barcode reader invalid command";
            case 0x13:
                return "Barcode reader not present";
        }
        // Unlisted codes such as 7, -15 or 0x14 get a generic text that includes the number.
        return "Unspecify error code " + errorCode;
    }
}
