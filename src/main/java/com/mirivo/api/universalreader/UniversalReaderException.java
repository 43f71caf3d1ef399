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
            case UniversalReader.ERROR_0K:
                return "Operation sucessful";
            case UniversalReader.ERROR_INVALID:
                return "Invalid command code";
            case UniversalReader.ERROR_NOTPERMITTED:
                return "Command not permitted";
            case UniversalReader.ERROR_CARD:
                return "Card error";
            case UniversalReader.ERROR_SYNTAX:
                return "Syntax error";
            case UniversalReader.ERROR_NORESPONCE:
                return "No response from device";
            case UniversalReader.ERROR_NODATA:
                return "No data available";

            // Mifare status codes

            case UniversalReader.ERROR_MIFARE_TIMEOUT:
                return "Mifare timeout error";
            case UniversalReader.ERROR_MIFARE_COLLISION:
                return "Mifare collision error";
            case UniversalReader.ERROR_MIFARE_PARITY:
                return "Mifare parity error";
            case UniversalReader.ERROR_MIFARE_FRAME:
                return "Mifare frame error";
            case UniversalReader.ERROR_MIFARE_CRC:
                return "Mifare CRC error";
            case UniversalReader.ERROR_MIFARE_FIFO:
                return "Mifare FIFO overflow";
            case UniversalReader.ERROR_MIFARE_EEPROM:
                return "Mifare EEPROM error";
            case UniversalReader.ERROR_MIFARE_KEY:
                return "Mifare invalid key";
            case UniversalReader.ERROR_MIFARE_GENERIC:
                return "Mifare generic error";
            case UniversalReader.ERROR_MIFARE_AUTHENTICATION:
                return "Mifare authentication error";
            case UniversalReader.ERROR_MIFARE_CODE:
                return "Mifare code error";
            case UniversalReader.ERROR_MIFARE_BIT:
                return "Mifare bit count error";
            case UniversalReader.ERROR_MIFARE_ACCESS:
                return "Mifare access error";
            case UniversalReader.ERROR_MIFARE_VALUE:
                return "Mifare value error";

            // Barcode status codes

            case UniversalReader.ERROR_BARCODE:
                return "Barcode reader communication error";
            case UniversalReader.ERROR_BARCODE_NODATA:
                return "No barcode read";
            case UniversalReader.ERROR_BARCODE_INVALID:
                return "Barcode reader invalid command";
            case UniversalReader.ERROR_BARCODE_NOTPRESENT:
                return "Barcode reader not present";
        }
        // Unlisted codes such as 7, -15 or 0x14 get a generic text that includes the number.
        return "Unspecify error code " + errorCode;
    }
}
