package com.mirivo.api.universalreader;

/**
 * TouchEvent represents touch screen event descriptor with information about position, pressure and time difference from previous event.
 * Instances can be created directly or decoded from a raw data stream of four byte records with {@link #obtainArray(byte[])}.
 */
public final class TouchEvent {
    /**
     * Action is Down.
     */
    public static final int ACTION_DOWN = 0;

    /**
     * Action is Up.
     */
    public static final int ACTION_UP = 1;

    /**
     * X coordinate.
     */
    private int mX;

    /**
     * Y coordinate. Values of 255 and above are reported as ACTION_UP by getAction().
     */
    private int mY;

    /**
     * Touch pressure.
     */
    private int mPressure;

    /**
     * Difference of time from previous event in miliseconds.<br>
     * Values greater than 1 second are represented by special value -1 in getElapse().
     */
    private int mElapse;

    /**
     * Creates TouchEvent array from array of bytes arrives from UniversalReader.
     * 
     * @param data Touch event data stream.
     * @return Array of touch event objects generated from raw data stream.
     * @throws NullPointerException If the data is null.
     * @throws IllegalArgumentException If the data.length % 4 is not a 0.
     */
    public static TouchEvent[] obtainArray(byte[] data) {
        if (data == null) {
            throw new NullPointerException("The data is null");
        }
        if ((data.length % 4) != 0) {
            throw new IllegalArgumentException("The data.length % 4 is not a 0");
        }
        // Each four-byte record becomes one event, so empty data gives an empty array.
        TouchEvent[] events = new TouchEvent[data.length / 4];
        // Masking with 0xff makes every field 0..255, so the decoded elapse ranges from 0 to 1020
        // ms. A raw byte of 250 gives 1000 ms, while 251 gives 1004 ms and is reported as -1.
        for (int i = 0; i < events.length; i++) {
            // Each record: X, Y, pressure, elapsed time in 4 ms units
            events[i] = new TouchEvent(data[i * 4] & 0xff, data[(i * 4) + 1] & 0xff, data[(i * 4) + 2] & 0xff, (data[(i * 4) + 3] & 0xff) * 4);
        }
        return events;
    }

    /**
     * Creates new TouchEvent object.
     * 
     * @param x X coordinate.
     * @param y Y coordinate.
     * @param pressure Touch pressure.
     * @param elapse Time elapsed from previous event in miliseconds.
     */
    public TouchEvent(int x, int y, int pressure, int elapse) {
        mX = x;
        mY = y;
        mPressure = pressure;
        mElapse = elapse;
    }

    /**
     * Returns X coordinate of touch event.
     * 
     * @return X value of touch event.
     */
    public int getX() {
        return mX;
    }

    /**
     * Returns Y coordinate for touch event.
     * 
     * @return Y value of touch event.
     */
    public int getY() {
        return mY;
    }

    /**
     * Returns touch pressure.
     * 
     * @return Pressure value of touch event.
     */
    public int getPressure() {
        return mPressure;
    }

    /**
     * Returns relative time of touch action.
     * 
     * @return time interval from previous event in miliseconds, or -1 if it is greater than 1000.
     */
    public int getElapse() {
        // Exactly 1000 is still returned as is. Through obtainArray() only raw elapse bytes
        // 251..255 exceed it. The constructor accepts any value, so larger values are also
        // reported as -1.
        if (mElapse > 1000) {
            return -1;
        } else {
            return mElapse;
        }
    }

    /**
     * Returns action of the touch event, derived from the Y coordinate.
     * 
     * @return ACTION_DOWN or ACTION_UP.
     */
    public int getAction() {
        // From obtainArray() Y is at most 255, so ACTION_UP comes only from a Y byte of 255.
        // Values passed to the constructor above 255 also count as up, and negative values count
        // as down.
        if (mY < 255) {
            return ACTION_DOWN;
        } else {
            return ACTION_UP;
        }
    }

    /**
     * Returns a String object representing this object value.
     * 
     * @return A string containing all object's attributes: Action, X, Y, Pressure, Elapse.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // This uses getElapse(), so long intervals print as -1 rather than the stored
        // milliseconds.
        sb.append("Action=" + getAction());
        sb.append(",X=" + getX());
        sb.append(",Y=" + getY());
        sb.append(",Pressure=" + getPressure());
        sb.append(",Elapse=" + getElapse());
        return sb.toString();
    }
}
