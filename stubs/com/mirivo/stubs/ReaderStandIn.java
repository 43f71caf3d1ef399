/*
 * Answers reader commands from state held in memory rather than from hardware. serve reads each
 * packet and execute dispatches on its command byte to handlers that read or change the fields.
 * send then splits the reply into 255-byte packets. The public methods such as press, scan, swipe
 * and insertSmartCard play the user's side, and some of them push unsolicited event packets on the
 * output of the most recently served connection.
 */
package com.mirivo.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in, not a device: a plain stand-in for the universal reader at the other end of
 * UniversalReader. It keeps what it is told and answers each command from that state. A command
 * is command, 0, 0, length, data; a reply is SB1, SB2, 0, length, data, in packets of 255 bytes.
 * Run: ReaderStandIn PORT.
 */
public class ReaderStandIn extends StandIn {
	public static final int STATUS_ERROR = 0x01;
	public static final int STATUS_PRESSED = 0x02;
	public static final int STATUS_AUTO = 0x04;
	public static final int STATUS_MULTIFRAME = 0x08;
	private static final int EVENT_CARD = 0x82;

	private static final int ERROR_INVALID = 0x01;
	private static final int ERROR_NOTPERMITTED = 0x02;
	private static final int ERROR_CARD = 0x03;
	private static final int ERROR_NODATA = 0x06;
	private static final int ERROR_BARCODE_NODATA = 0x11;
	private static final int ERROR_MIFARE_TIMEOUT = -1;
	private static final int ERROR_MIFARE_EEPROM = -7;
	private static final int ERROR_MIFARE_AUTHENTICATION = -10;
	private static final int ERROR_MIFARE_VALUE = -14;

	/** The capabilities: smart card, barcode, touch screen, Mifare, button, LCD, magnetic. */
	private static final int CAPABILITIES = 0x02 | 0x04 | 0x08 | 0x20 | 0x40 | 0x80 | 0x200;
	private static final String IDENTIFICATION = "Universal reader stand-in";

	/** A plain memory card in a smart card slot. */
	private static class SmartCard {
		byte[] atr;
		byte[] memory = new byte[256];
	}

	/** A Mifare card in the field. */
	private static class MifareCard {
		int serial;
		byte[] key;
		byte[][] blocks = new byte[64][16];
	}

	private volatile OutputStream mOut;
	private boolean mEcho;
	private boolean mPressed;
	private boolean mOff;
	private int mButton;
	private int mAutoOff;
	private String mSerialNumber = "SN0001";
	private String[] mDisplay = new String[2];
	private List<int[]> mSounds = new ArrayList<int[]>();
	private boolean mMagneticOn, mMagneticEvents;
	private String[] mTracks;
	private LinkedList<byte[]> mBarcodes = new LinkedList<byte[]>();
	private ByteArrayQueue mTouches = new ByteArrayQueue();
	private Map<Integer, SmartCard> mSlots = new HashMap<Integer, SmartCard>();
	private int mSlot;
	private boolean mCardPower;
	private MifareCard mMifare;
	private int mAuthBlock = -1;
	private Map<Integer, byte[]> mKeys = new HashMap<Integer, byte[]>();
	private byte[] mEeprom = new byte[512];

	/** A growing byte array that can be taken whole. */
	private static class ByteArrayQueue extends java.io.ByteArrayOutputStream {
		synchronized byte[] take() {
			byte[] b = toByteArray();
			reset();
			return b;
		}
	}

	public static void main(String[] args) throws Exception {
		ReaderStandIn reader = new ReaderStandIn();
		reader.mEcho = true;
		run(reader, args);
	}

	void setEcho(boolean echo) {
		mEcho = echo;
	}

	@Override
	protected void serve(InputStream in, OutputStream out) throws IOException {
		mOut = out;
		for (byte[] f; (f = readFrame(in)) != null;) {
			byte[] reply;
			int sb2 = 0;
			synchronized (this) {
				try {
					reply = execute(f[0] & 0xFF, Arrays.copyOfRange(f, 4, f.length));
				} catch (ReaderError e) {
					reply = new byte[0];
					sb2 = e.code;
				}
			}
			send(out, sb2 == 0 ? 0 : STATUS_ERROR, sb2, reply);
		}
	}

	/** An error reply with its code. */
	private static class ReaderError extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		ReaderError(int code) {
			this.code = code;
		}
	}

	private byte[] execute(int command, byte[] d) throws ReaderError {
		switch (command) {
		case 0x01:
			byte[] text = IDENTIFICATION.getBytes();
			byte[] id = Arrays.copyOf(text, text.length + 2);
			id[text.length] = 1;
			id[text.length + 1] = 0;
			return id;
		case 0xFE:
			return int32(CAPABILITIES);
		case 0x05:
			return new byte[0];
		case 0x02:
			return power(d);
		case 0x49:
			return magnetic(d);
		case 0x21:
			if (mBarcodes.isEmpty())
				throw new ReaderError(ERROR_BARCODE_NODATA);
			return mBarcodes.removeFirst();
		case 0x06:
			mSlot = d[0];
			return new byte[0];
		case 0x03:
			return new byte[] { (byte) (mSlots.containsKey(mSlot) ? 1 : 0) };
		case 0x10:
			return card().atr;
		case 0x11:
		case 0x12:
		case 0x13:
			return apdu(card(), d);
		case 0x31:
			return mTouches.take();
		case 0x39:
			return mifare(d);
		default:
			throw new ReaderError(ERROR_INVALID);
		}
	}

	private byte[] power(byte[] d) throws ReaderError {
		switch (d[0]) {
		case 0:
		case 1:
			mCardPower = d[0] == 1;
			break;
		case 3:
			mOff = true;
			break;
		case 4:
			mAutoOff = ((d[1] & 0xFF) << 8) + (d[2] & 0xFF);
			break;
		case 8:
			mButton = d[1];
			break;
		case 9:
			int[] sound = { ((d[2] & 0xFF) << 8) + (d[3] & 0xFF), ((d[4] & 0xFF) << 8) + (d[5] & 0xFF) };
			// The tone is only recorded for getSounds and printed when echo is on; nothing is
			// played.
			mSounds.add(sound);
			if (mEcho)
				System.out.println("sound " + sound[0] + " Hz, " + sound[1] + " ms");
			break;
		case 10:
			// The two 16-byte lines are only kept for getDisplay and printed when echo is on, with
			// NUL padding removed; nothing is drawn.
			mDisplay[0] = new String(d, 1, 16).replace("\0", "");
			mDisplay[1] = new String(d, 17, 16).replace("\0", "");
			if (mEcho)
				System.out.println("display: " + mDisplay[0] + " / " + mDisplay[1]);
			break;
		case 12:
			byte[] sn = mSerialNumber.getBytes();
			return Arrays.copyOf(sn, sn.length + 1);
		default:
			throw new ReaderError(ERROR_INVALID);
		}
		return new byte[0];
	}

	private byte[] magnetic(byte[] d) throws ReaderError {
		switch (d[0]) {
		case 1:
			mMagneticOn = d[1] != 0;
			return new byte[0];
		case 5:
			mMagneticEvents = d[1] != 0;
			return new byte[0];
		case 3:
			if (!mMagneticOn || mTracks == null || d[1] < 1 || d[1] > mTracks.length || mTracks[d[1] - 1] == null)
				throw new ReaderError(ERROR_NODATA);
			return mTracks[d[1] - 1].getBytes();
		default:
			throw new ReaderError(ERROR_INVALID);
		}
	}

	private SmartCard card() throws ReaderError {
		SmartCard card = mSlots.get(mSlot);
		if (card == null)
			throw new ReaderError(ERROR_CARD);
		if (!mCardPower)
			throw new ReaderError(ERROR_NOTPERMITTED);
		return card;
	}

	/**
	 * A plain memory card: READ BINARY and UPDATE BINARY at offset P1P2, the length in the fifth
	 * byte.
	 */
	private static byte[] apdu(SmartCard card, byte[] d) {
		int offset = ((d[2] & 0xFF) << 8) + (d[3] & 0xFF);
		int length = d.length > 4 ? d[4] & 0xFF : 0;
		if (offset + length > card.memory.length)
			return new byte[] { 0x6B, 0x00 };
		switch (d[1] & 0xFF) {
		case 0xB0:
			byte[] reply = Arrays.copyOfRange(card.memory, offset, offset + length + 2);
			reply[length] = (byte) 0x90;
			reply[length + 1] = 0;
			return reply;
		case 0xD6:
			System.arraycopy(d, 5, card.memory, offset, length);
			return new byte[] { (byte) 0x90, 0x00 };
		default:
			return new byte[] { 0x6D, 0x00 };
		}
	}

	/**
	 * The first byte of each reply is the status: 0, or an error of the Mifare chip.
	 */
	private byte[] mifare(byte[] d) {
		int sub = d[0];
		if (sub == 0 || sub == 1)
			return new byte[1];
		if (sub == 13) {
			mKeys.put(d[1] & 0xFF, Arrays.copyOfRange(d, 2, 8));
			return new byte[1];
		}
		if (sub == 11 || sub == 15) {
			int address = ((d[1] & 0xFF) << 8) + (d[2] & 0xFF);
			int length = sub == 11 ? d.length - 3 : d[3] & 0xFF;
			if (address + length > mEeprom.length)
				return status(ERROR_MIFARE_EEPROM);
			if (sub == 11) {
				System.arraycopy(d, 3, mEeprom, address, length);
				return new byte[1];
			}
			byte[] reply = new byte[1 + length];
			System.arraycopy(mEeprom, address, reply, 1, length);
			return reply;
		}
		MifareCard card = mMifare;
		if (card == null)
			return status(ERROR_MIFARE_TIMEOUT);
		switch (sub) {
		case 2:
			return new byte[] { 0, 0x00, 0x04 };
		case 3:
		case 10:
			return join(new byte[1], int32(card.serial));
		case 4:
			return readInt(d, 1) == card.serial ? new byte[] { 0, 0x08 } : status(ERROR_MIFARE_TIMEOUT);
		case 5:
			return authenticate(card, Arrays.copyOfRange(d, 1, 7), readInt(d, 8), d[12] & 0xFF);
		case 14:
			return authenticate(card, mKeys.get(d[6] & 0xFF), readInt(d, 2), d[7] & 0xFF);
		case 6:
			return join(new byte[1], card.blocks[d[1] & 0x3F]);
		case 7:
			if (mAuthBlock < 0)
				return status(ERROR_MIFARE_AUTHENTICATION);
			System.arraycopy(d, 2, card.blocks[d[1] & 0x3F], 0, 16);
			return new byte[1];
		case 8:
			int value = readInt(card.blocks[d[2] & 0x3F], 0);
			int operand = readInt(d, 3);
			switch (d[1] & 0xFF) {
			case 0xC1:
				value += operand;
				break;
			case 0xC0:
				value -= operand;
				break;
			case 0xC2:
				break;
			default:
				return status(ERROR_MIFARE_VALUE);
			}
			System.arraycopy(int32(value), 0, card.blocks[d[7] & 0x3F], 0, 4);
			return new byte[1];
		case 9:
			mAuthBlock = -1;
			return new byte[1];
		case 12:
			System.arraycopy(d, 2, card.blocks[d[1] & 0x3F], 0, 4);
			return new byte[1];
		default:
			return status(ERROR_MIFARE_VALUE);
		}
	}

	private byte[] authenticate(MifareCard card, byte[] key, int serial, int block) {
		if (serial != card.serial)
			return status(ERROR_MIFARE_TIMEOUT);
		if (!Arrays.equals(key, card.key))
			return status(ERROR_MIFARE_AUTHENTICATION);
		mAuthBlock = block & 0x3F;
		return new byte[1];
	}

	private static byte[] status(int status) {
		return new byte[] { (byte) status };
	}

	private static byte[] int32(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	private static int readInt(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	private static byte[] join(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/**
	 * Sends a reply or an event in packets of 255 bytes, each whole, with a pause between them as
	 * a serial line would have.
	 */
	private synchronized void send(OutputStream out, int sb1, int sb2, byte[] data) throws IOException {
		if (out == null)
			return;
		int offset = 0;
		do {
			int length = Math.min(255, data.length - offset);
			boolean more = offset + length < data.length;
			int bits = sb1 | (mPressed ? STATUS_PRESSED : 0) | (more ? STATUS_MULTIFRAME : 0);
			out.write(frame(bits, sb2, Arrays.copyOfRange(data, offset, offset + length)));
			out.flush();
			offset += length;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		} while (offset < data.length);
	}

	private void sendEvent(int sb2, byte[] data) throws IOException {
		send(mOut, STATUS_AUTO, sb2, data);
	}

	/** The button is pressed or released; an event goes out while the button reports its state. */
	public void press(boolean pressed) throws IOException {
		synchronized (this) {
			mPressed = pressed;
		}
		if ((mButton & 0x02) != 0)
			sendEvent(0, new byte[0]);
	}

	/** A barcode is scanned: an event while the button reads barcodes, else kept for reading. */
	public void scan(int type, String barcode) throws IOException {
		if ((mButton & 0x01) != 0) {
			sendEvent(0, join(new byte[] { (byte) type }, barcode.getBytes()));
		} else {
			synchronized (this) {
				mBarcodes.add(barcode.getBytes());
			}
		}
	}

	/** A magnetic card is swiped; the reader keeps it only while it is on. */
	public void swipe(String... tracks) throws IOException {
		synchronized (this) {
			if (!mMagneticOn)
				return;
			mTracks = tracks;
		}
		if (mMagneticEvents)
			sendEvent(EVENT_CARD, new byte[0]);
	}

	/** A memory card with this ATR, protocol byte first, is put into a slot. */
	public void insertSmartCard(int slot, byte[] atr) throws IOException {
		SmartCard card = new SmartCard();
		card.atr = atr;
		synchronized (this) {
			mSlots.put(slot, card);
		}
		sendEvent(EVENT_CARD, new byte[0]);
	}

	/** The screen is touched; elapsed is in milliseconds. */
	public void touch(int x, int y, int pressure, int elapsed) {
		mTouches.write(new byte[] { (byte) x, (byte) y, (byte) pressure, (byte) (elapsed / 4) }, 0, 4);
	}

	/** A Mifare card with this serial number and key comes into the field. */
	public synchronized void putMifareCard(int serial, byte[] key) {
		mMifare = new MifareCard();
		mMifare.serial = serial;
		mMifare.key = key;
	}

	public synchronized String[] getDisplay() {
		return mDisplay.clone();
	}

	public synchronized List<int[]> getSounds() {
		return new ArrayList<int[]>(mSounds);
	}

	public synchronized int getAutoOff() {
		return mAutoOff;
	}

	public synchronized int getButton() {
		return mButton;
	}

	public synchronized boolean isOff() {
		return mOff;
	}
}
