package com.mirivo.api.smartcard;

/**
 * AnswerToReset represents Answer to reset returned by IF card ( 14443-3 part
 * 3 ).
 */
public final class AnswerToReset {
    /**
     * Protocol T=0
     */
    public static final int PROTOCOL_T0 = 0;

    /**
     * Protocol T=1
     */
    public static final int PROTOCOL_T1 = 1;

    /**
     * ATR data.
     */
    private byte[] mATR;

    /**
     * Sets this object's value to the contents of ATR.
     * 
     * @param atr Bytes of ATR.
     * @throws NullPointerException If the atr is null.
     * @throws IllegalArgumentException If the atr.length is less than 1.
     */
    public AnswerToReset(byte[] atr) {
        if (atr == null) {
            throw new NullPointerException("The atr is null");
        }
        if (atr.length < 1) {
            throw new IllegalArgumentException("The atr.length is less than 1");
        }
        // The copy keeps this object unaffected by later changes to the caller's array. The length
        // check guarantees that byte 0 exists for getProtocol().
        mATR = new byte[atr.length];
        System.arraycopy(atr, 0, mATR, 0, mATR.length);
    }

    /**
     * Returns contactless protocol used for communication
     * 
     * @return ProtocolT0 or ProtocolT1
     */
    public int getProtocol() {
        return (mATR[0] & 0xff);
    }

    /**
     * Returns the data part of ATR.
     * 
     * @return The bytes of data part in ATR.
     */
    public byte[] getData() {
        // Byte 0 is the protocol, so the data is everything after it. A one-byte ATR gives an
        // empty array.
        byte[] buf = new byte[mATR.length - 1];
        System.arraycopy(mATR, 1, buf, 0, buf.length);
        return buf;
    }

    /**
     * Returns the protocol part and data part of ATR as array of bytes.
     * 
     * @return The bytes of ATR.
     */
    public byte[] getBytes() {
        byte[] b = new byte[mATR.length];
        System.arraycopy(mATR, 0, b, 0, b.length);
        return b;
    }

    /**
     * Returns a String object representing this object value.
     * 
     * @return a string representation of the object of ATR.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Protocol=" + getProtocol());
        if (mATR.length > 1) {
            sb.append(",ATR=");
            for (int i = 1; i < mATR.length; i++) {
                // Adding 256 forces three hex digits, so substring(1) keeps a zero-padded pair.
                // For example, 0x0A becomes "10A" and then "0A".
                sb.append(Integer.toHexString((mATR[i] & 0xff) + 256).toUpperCase().substring(1));
            }
        }
        return sb.toString();
    }

}
