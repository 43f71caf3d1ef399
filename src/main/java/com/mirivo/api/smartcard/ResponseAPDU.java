package com.mirivo.api.smartcard;

/**
 * ResponseAPDU represents APDU returned by IF card ( ISO 7816-4 ).
 */
public final class ResponseAPDU {

    /**
     * APDU bytes.
     */
    private byte[] mAPDU = null;

    /**
     * Creates ResponseAPDU object from a copy of the apdu array.
     * 
     * @param apdu Bytes with apdu.
     * @throws NullPointerException If the apdu is null.
     * @throws IllegalArgumentException If the apdu.length is less than 2.
     */
    public ResponseAPDU(byte[] apdu) {
        if (apdu == null) {
            throw new NullPointerException("The apdu is null");
        }
        if (apdu.length < 2) {
            throw new IllegalArgumentException("The apdu.length is less than 2");
        }
        // The copy keeps this object unaffected by later changes to the caller's array. The length
        // of at least 2 guarantees the two trailing status bytes that getSW1() and getSW2() read.
        mAPDU = new byte[apdu.length];
        System.arraycopy(apdu, 0, mAPDU, 0, mAPDU.length);
    }

    /**
     * Returns the data part of APDU.
     * 
     * @return array of bytes with data part of APDU.
     */
    public byte[] getData() {
        // The data is everything before the last two status bytes. A two-byte APDU gives an empty
        // array.
        byte[] buf = new byte[mAPDU.length - 2];
        System.arraycopy(mAPDU, 0, buf, 0, buf.length);
        return buf;
    }

    /**
     * Returns the SW1 part (= first status byte) of APDU.
     * 
     * @return integer representation of SW1.
     */
    public int getSW1() {
        return (mAPDU[mAPDU.length - 2] & 0xff);
    }

    /**
     * Returns the SW2 part (= second status byte) of APDU.
     * 
     * @return integer representation of SW2.
     */
    public int getSW2() {
        return (mAPDU[mAPDU.length - 1] & 0xff);
    }

    /**
     * Returns the SW part ( = both status bytes ) of APDU. First status byte is in most signifficant byte of the word returned.
     * 
     * @return Status word.
     */
    public int getSW() {
        // For example, SW1 0x90 and SW2 0x00 give 0x9000.
        return (getSW1() << 8) + getSW2();
    }

    /**
     * Returns the response apdu as array of bytes.
     * 
     * @return bytes of APDU.
     */
    public byte[] getBytes() {
        byte[] b = new byte[mAPDU.length];
        System.arraycopy(mAPDU, 0, b, 0, b.length);
        return b;
    }

    /**
     * Returns a String object representing this object value.
     * 
     * @return a string representation of the object of APDU.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Adding 0x10000 pads the word to four hex digits once the leading 1 is dropped. For
        // example, 0x0100 becomes "10100" and then "0100".
        sb.append("SW=" + Integer.toHexString((getSW() & 0xffff) + 0x10000).toUpperCase().substring(1));
        if (mAPDU.length > 2) {
            sb.append(",ADPU=");
            for (int i = 0; i < mAPDU.length - 2; i++) {
                sb.append(Integer.toHexString((mAPDU[i] & 0xff) + 256).toUpperCase().substring(1));
            }
        }
        return sb.toString();
    }
}
