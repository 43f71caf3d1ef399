package com.mirivo.api.universalreader;

import com.mirivo.api.smartcard.AnswerToReset;
import com.mirivo.api.smartcard.ResponseAPDU;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * The UniversalReader class represents device with magnetic card reader, barcode reader, 
 * multiple slot smart card reader and button. The Universal Reader uses simple
 * serial protocol to detect and process smart cards, barcode data, touch screen
 * coordinates and devices buttons.
 */
public final class UniversalReader {
	private static final int PACKET_HEADER_SIZE = 4;
	/**
	 * One header plus up to 256 payload bytes; mBuf is sized to this.
	 */
	private static final int PACKET_MAX_SIZE = PACKET_HEADER_SIZE + 256;
	/**
	 * Per-read timeout for the payload of a packet once its header has arrived.
	 */
	private static final int IO_INTERVAL = 3000;
	private static final int IO_TIME = 3000;
	/**
	 * Barcode reads wait twice the normal timeout, 6000 ms per read.
	 */
	private static final int BARCODE_IO_TIME = IO_TIME * 2;
	
	/**
	 * Bits of the first status byte, mSB1, of each received packet.
	 */
	private static final int STATUS_ERROR = 1;
	private static final int STATUS_PRESSED = 2;
	private static final int STATUS_AUTO = 4;
	private static final int STATUS_MULTIFRAME = 8;
	
	private static final int COMMAND_IDENTIFICATION = 0x01;
	private static final int COMMAND_POWER = 0x02;
	private static final int COMMAND_SMARTCARD_AVAILABLE = 0x03;
	private static final int COMMAND_GET_STATUS = 0x05;
	private static final int COMMAND_SMARTCARD_SELECT = 0x06;
	private static final int COMMAND_SMARTCARD_RESET = 0x10;
	private static final int COMMAND_SMARTCARD_APDU_OUT = 0x11;
	private static final int COMMAND_SMARTCARD_APDU_IN = 0x12;
	private static final int COMMAND_SMARTCARD_C_APDU = 0x13;
	private static final int COMMAND_BARCODE_READ = 0x21;
	private static final int COMMAND_TOUCHSCREEN_GETCOORDS = 0x31;
	private static final int COMMAND_MIFARE = 0x39;
	private static final int COMMAND_CAPABILITIES = 0xFE;
	
	public static final int ERROR_0K = 0x00;
	public static final int ERROR_INVALID = 0x01;
	public static final int ERROR_NOTPERMITTED = 0x02;
	public static final int ERROR_CARD = 0x03;
	public static final int ERROR_SYNTAX = 0x04;
	public static final int ERROR_NORESPONCE = 0x05;
	public static final int ERROR_NODATA = 0x06;
	public static final int ERROR_BARCODE = 0x10;
	public static final int ERROR_BARCODE_NODATA = 0x11;
	public static final int ERROR_BARCODE_INVALID = 0x12;
	public static final int ERROR_BARCODE_NOTPRESENT = 0x13;

	/**
	 * These are negative because the signed status byte is compared; a device byte of 0xFF reads
	 * as -1 and matches ERROR_MIFARE_TIMEOUT.
	 */
	public static final int ERROR_MIFARE_TIMEOUT = -0x01;
	public static final int ERROR_MIFARE_COLLISION = -0x02;
	public static final int ERROR_MIFARE_PARITY = -0x03;
	public static final int ERROR_MIFARE_FRAME = -0x04;
	public static final int ERROR_MIFARE_CRC = -0x05;
	public static final int ERROR_MIFARE_FIFO = -0x06;
	public static final int ERROR_MIFARE_EEPROM = -0x07;
	public static final int ERROR_MIFARE_KEY = -0x08;
	public static final int ERROR_MIFARE_GENERIC = -0x09;
	public static final int ERROR_MIFARE_AUTHENTICATION = -0x0A;
	public static final int ERROR_MIFARE_CODE = -0x0B;
	public static final int ERROR_MIFARE_BIT = -0x0C;
	public static final int ERROR_MIFARE_ACCESS = -0x0D;
	public static final int ERROR_MIFARE_VALUE = -0x0E;
	
	/** The capability has debug interface. */
	public static final int CAPABILITY_DEBUG = 0x01;

	/** The capability has smart card reader. */
	public static final int CAPABILITY_SMARTCARD = 0x02;

	/** The capability has barcode reader. */
	public static final int CAPABILITY_BARCODE = 0x04;

	/** The capability has touch screen. */
	public static final int CAPABILITY_TOUCHSCREEN = 0x08;

	/** The capability has GSM/GPS modem. */
	public static final int CAPABILITY_GSM = 0x10;

	/** The capability has Mifare RF reader. */
	public static final int CAPABILITY_MIFARE = 0x20;

	/** The capability has button. */
	public static final int CAPABILITY_BUTTON = 0x40;

	/** The capability has 16x2 LCD. */
	public static final int CAPABILITY_LCD2X16 = 0x80;

	/** The capability has firmware. */
	public static final int CAPABILITY_FIRMWARE = 0x100;
	
	/** The capability has magnetic card reader. */
	public static final int CAPABILITY_MAGNETIC = 0x200;
	
	/** The capability has EV15 payment module. */
	public static final int CAPABILITY_EV15 = 0x400;

	/**
	 * Values for setButton; BUTTON_BOTH is BUTTON_BARCODE | BUTTON_STATUS.
	 */
	public static final int BUTTON_NONE = 0x00;
	public static final int BUTTON_BARCODE = 0x01;
	public static final int BUTTON_STATUS = 0x02;
	public static final int BUTTON_BOTH = 0x03;

	/** The AutoAnswerListener interface is used to handle events from UniversalReader device. */
	public interface AutoAnswerListener {

		/**
		 * Called when button state changed by the user
		 * @param isPressed
		 */
		void OnButtonStateChanged(boolean isPressed);

		/** Called when card is inserted */
		void OnReadCard();

		/**
		 * Called when a barcode was read
		 * @param barcodeType
		 * @param data
		 */
		void OnReadBarcode(int barcodeType, byte[] data);
	}
	
	/** The BarcodeReader class wraps barcode reader functionality. */
	public final class BarcodeReader {
		private BarcodeReader() {
		}

		/**
		 * Read barcode value
		 * @return
		 * @throws UniversalReaderException
		 */
		public String read() throws IOException, UniversalReaderException {
			byte[] buf = executeCmd(COMMAND_BARCODE_READ, null, BARCODE_IO_TIME);
			// Bytes are decoded with the platform default charset.
			return new String(buf);
		}
	}
	

	/** The SmartCardReader class wraps smart card functionality */
	public final class SmartCardReader {
		private SmartCardReader() {
		}

		/**
		 * Power on/off smart card.
		 * @param on
		 * @throws IOException
		 * @throws UniversalReaderException
		 */
		public void setPower(boolean on) throws IOException, UniversalReaderException {
			byte[] buf = null;
			if (on) {
				buf = new byte[1];
				buf[0] = 1;
			}
			else {
				buf = new byte[1];
				buf[0] = 0;
			}
			// COMMAND_POWER with a one-byte payload, 1 for on and 0 for off.
			executeCmd(UniversalReader.COMMAND_POWER, buf);
		}
		
		/**
		 * Select smartcard slot. 
		 * @param slot
		 * @throws IOException
		 * @throws UniversalReaderException
		 */
		public void select(int slot) throws IOException, UniversalReaderException {
			byte[] buf = new byte[1];
			buf[0] = (byte)(slot & 0xFF);
			executeCmd(UniversalReader.COMMAND_SMARTCARD_SELECT, buf);
		}

		/**
		 * Reset smart card if one is available.
		 * @return ATR data
		 * @throws IOException
		 * @throws UniversalReaderException
		 */
		public AnswerToReset reset() throws IOException, UniversalReaderException {
			byte[] buf = executeCmd(UniversalReader.COMMAND_SMARTCARD_RESET, null);
			return new AnswerToReset(buf);
		}

		/**
		 * Write APDU to the card.

		 * @param cla
		 * @param ins
		 * @param p1
		 * @param p2
		 * @param data
		 * @return
		 * @throws IOException
		 * @throws UniversalReaderException
		 */
		public ResponseAPDU write(int cla, int ins, int p1, int p2, byte[] data) throws IOException, UniversalReaderException {
			byte[] buf = null;
			int datalen = 0;

			if (data != null) {
				datalen = data.length;
			}
			else {
				datalen = 0;
			}

			// Short APDU header CLA, INS, P1, P2, Lc, then the data. Lc keeps only the low 8 bits
			// of the length. writePacket rejects more than 250 data bytes, since the whole payload
			// is at most 255. Null data sends Lc 0.
			buf = new byte[5 + datalen];
			buf[0] = (byte)(cla & 0xFF);
			buf[1] = (byte)(ins & 0xFF);
			buf[2] = (byte)(p1 & 0xFF);
			buf[3] = (byte)(p2 & 0xFF);
			buf[4] = (byte)(datalen & 0xFF);

			if (datalen > 0) {
				for (int i = 0; i < datalen; i++) {
					buf[i + 5] = data[i];
				}
			}

			buf = executeCmd(UniversalReader.COMMAND_SMARTCARD_APDU_OUT, buf);
			return new ResponseAPDU(buf);
		}

		/**
		 * Write APDU to the card
		 * @param data
		 * @return
		 * @throws IOException
		 * @throws UniversalReaderException
		 */
		public ResponseAPDU write(byte[] data) throws IOException, UniversalReaderException {
			byte[] buf = null;
			if (data == null) {
				throw new NullPointerException("The data is null.");
			}
			buf = executeCmd(UniversalReader.COMMAND_SMARTCARD_APDU_OUT, data);
			return new ResponseAPDU(buf);	
		}
	
		public ResponseAPDU read(int cla, int ins, int p1, int p2, int lc) throws IOException, UniversalReaderException {
			// The fifth byte is the expected response length, not a data length.
			byte[] buf = new byte[5];
			buf[0] = (byte)(cla & 0xFF);
			buf[1] = (byte)(ins & 0xFF);
			buf[2] = (byte)(p1 & 0xFF);
			buf[3] = (byte)(p2 & 0xFF);
			buf[4] = (byte)(lc & 0xFF);

			buf = executeCmd(UniversalReader.COMMAND_SMARTCARD_APDU_IN, buf);
			return new ResponseAPDU(buf);
		}
		
		public ResponseAPDU read(byte[] data) throws IOException, UniversalReaderException {
			byte[] buf = null;
			if (data == null) {
				throw new NullPointerException("The data is null.");
			}
			buf = executeCmd(UniversalReader.COMMAND_SMARTCARD_APDU_IN, data);
			return new ResponseAPDU(buf);
		}

		/**
		 * Transmit APDU/TPDU to smartcard
		 * @param cla
		 * @param ins
		 * @param p1
		 * @param p2
		 * @param data
		 * @return
		 * @throws IOException
		 * @throws UniversalReaderException
		 */
		public ResponseAPDU transmit(int cla, int ins, int p1, int p2, byte[] data) throws IOException, UniversalReaderException {
			byte[] buf = null;
			int datalen = 0;

			if (data != null) {
				datalen = data.length;
			}
			else {
				// -1 marks absent data, and the packet is then the four header bytes without an Lc
				// byte. An empty array sends Lc 0, so null data gives a 4-byte buffer and new
				// byte[0] a 5-byte buffer.
				datalen = -1;
			}

			buf = new byte[5 + datalen];
			buf[0] = (byte)(cla & 0xFF);
			buf[1] = (byte)(ins & 0xFF);
			buf[2] = (byte)(p1 & 0xFF);
			buf[3] = (byte)(p2 & 0xFF);

			if (datalen > -1) {
				buf[4] = (byte)(datalen & 0xFF);
				
				for (int i = 0; i < datalen; i++) {
					buf[i + 5] = data[i];
				}
			}

			buf = executeCmd(UniversalReader.COMMAND_SMARTCARD_C_APDU, buf);
			return new ResponseAPDU(buf);
		}

		/**
		 * Transmit APDU/TPDU to smartcard
		 * @param data
		 * @return
		 * @throws IOException
		 * @throws UniversalReaderException
		 */
		public ResponseAPDU transmit(byte[] data) throws IOException, UniversalReaderException {
			byte[] buf = null;
			if (data == null) {
				throw new NullPointerException("The data is null.");
			}
			buf = executeCmd(UniversalReader.COMMAND_SMARTCARD_C_APDU, data);
			return new ResponseAPDU(buf);
		}

		/**
		 * Check if a card is present in the reader.
		 * @return
		 * @throws IOException
		 * @throws UniversalReaderException
		 */
		public boolean isCardPresent() throws IOException, UniversalReaderException {
			byte[] buf = executeCmd(UniversalReader.COMMAND_SMARTCARD_AVAILABLE, null);
			// Any non-zero first byte means a card is present; the reply must hold at least one
			// byte.
			if (buf[0] != 0) {
				return true;
			}
			else {
				return false;
			}
		}
		
	}

	public final class TouchScreen {
		private TouchScreen() {
		}
		
		/**
		 * Get touch events from buffer
		 * @return
		 * @throws IOException
		 * @throws UniversalReaderException
		 */
		public TouchEvent[] getEvents() throws IOException, UniversalReaderException {
			byte[] buf = executeCmd(COMMAND_TOUCHSCREEN_GETCOORDS, null);
			// An empty reply returns null rather than an empty array.
			if (buf.length == 0) {
				return null;
			}
			return TouchEvent.obtainArray(buf);
		}
	}


	/** The MifareReader class represents Mifare card reader. */
	public final class MifareReader {
		private MifareReader() {
		}

		/**
		 * Power on/off Mifare module
		 * @param on
		 * @throws IOException
		 * @throws UniversalReaderException
		 */
		public void setPower(boolean on) throws IOException, UniversalReaderException {
			// Op 0 with the state in byte 1; the reply status is not checked here.
			byte[] buf = null;
			if (on) {
				buf = new byte[2];
				buf[1] = 1;
			}
			else {
				buf = new byte[2];
			}
			executeCmd(UniversalReader.COMMAND_MIFARE, buf);
		}
		
		/**
		 * Status is the first reply byte of every Mifare operation. 0 returns, and any other value
		 * throws with the status as its code, including values not listed.
		 */
		private void checkMifareStatus(byte status) throws UniversalReaderException {
			String msg;

			switch (status) {
			case 0: /* success */
				return;

			case ERROR_MIFARE_TIMEOUT:
				msg = "Mifare timeout error";
				break;

			case ERROR_MIFARE_COLLISION:
				msg = "Mifare collision error";
				break;

			case ERROR_MIFARE_PARITY:
				msg = "Mifare parity error";
				break;

			case ERROR_MIFARE_FRAME:
				msg = "Mifare frame error";
				break;

			case ERROR_MIFARE_CRC:
				msg = "Mifare CRC error";
				break;

			case ERROR_MIFARE_FIFO:
				msg = "Mifare FIFO overflow";
				break;

			case ERROR_MIFARE_EEPROM:
				msg = "Mifare EEPROM error";
				break;

			case ERROR_MIFARE_KEY:
				msg = "Mifare invalid key";
				break;

			case ERROR_MIFARE_GENERIC:
				msg = "Mifare generic error";
				break;

			case ERROR_MIFARE_AUTHENTICATION:
				msg = "Mifare authentication error";
				break;

			case ERROR_MIFARE_CODE:
				msg = "Mifare code error";
				break;

			case ERROR_MIFARE_BIT:
				msg = "Mifare bit count error";
				break;

			case ERROR_MIFARE_ACCESS:
				msg = "Mifare access error";
				break;

			case ERROR_MIFARE_VALUE:
				msg = "Mifare value error";
				break;

			default:
				msg = "Mifare unknown error " + status;
				break;
			}

			throw new UniversalReaderException(msg, status);
		}

		/**
		 * Configure Mifare reader.
		 * @throws IOException
		 * @throws UniversalReaderException
		 */
		public void config() throws IOException, UniversalReaderException {
			byte[] buf = new byte[1];
			buf[0] = 1;

			buf = executeCmd(UniversalReader.COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
		}

		/**
		 * Request a Mifare card. 
		 * All cards or all idle cards in the reader field, depending on the flag.
		 * @param all
		 * @return
		 * @throws IOException
		 * @throws UniversalReaderException
		 */
		public int request(boolean all) throws IOException, UniversalReaderException {
			byte[] buf = new byte[2];
			buf[0] = 2;
			buf[1] = (byte)(all ? 1 : 0);

			buf = executeCmd(UniversalReader.COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);

			// Bytes 1 and 2 of the reply as a big-endian 16-bit value, so 0x00 0x04 gives 4.
			return ((buf[1] & 0xFF) << 8) + (buf[2] & 0xFF);
		}

		/**
		 * Detect a Mifare card with collision detection. 
		 * That is detect card if there are two or more cards.
		 * @return
		 * @throws IOException
		 * @throws UniversalReaderException
		 */
		public int anticollision() throws IOException, UniversalReaderException {
			byte[] buf = new byte[1];
			buf[0] = 3;

			buf = executeCmd(UniversalReader.COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);

			// Serial number as a big-endian 32-bit value; a first byte of 0x80 or more gives a
			// negative int. select and authenticate send it back in the same byte order.
			return ((buf[1] & 0xFF) << 24)
					+ ((buf[2] & 0xFF) << 16)
					+ ((buf[3] & 0xFF) << 8)
					+ (buf[4] & 0xFF);
		}

		/**
		 * Select a Mifare card. Resume cards operation after collision condition. 
		 * Returns card SAK if card is detected successful.
		 * @param sn
		 * @return
		 * @throws IOException
		 * @throws UniversalReaderException
		 */
		public int select(int sn) throws IOException, UniversalReaderException {
			// Op 4, then the serial number big-endian; the SAK byte is returned as 0 to 255.
			byte[] buf = new byte[5];
			buf[0] = 4;
			buf[1] = (byte)(sn >> 24);
			buf[2] = (byte)(sn >> 16);
			buf[3] = (byte)(sn >> 8);
			buf[4] = (byte)(sn & 0xFF);

			buf = executeCmd(UniversalReader.COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);

			return buf[1] & 0xFF;
		}

		/**
		 * Authenticate a Mifare card
		 * @param sn
		 * @param block
		 * @param keyType
		 * @param key
		 * @throws IOException
		 * @throws UniversalReaderException
		 */
		public void authenticate(int sn, int block, int keyType, byte[] key) throws IOException, UniversalReaderException {
			if (key == null) {
				throw new NullPointerException("The key is null");
			}
			if (key.length != 6) {
				throw new IllegalArgumentException("The key.length is invalid");
			}
			
			// Op 5, six key bytes, key type, serial number big-endian, then block.
			byte[] buf = new byte[13];
			buf[0] = 5;
			buf[1] = key[0];
			buf[2] = key[1];
			buf[3] = key[2];
			buf[4] = key[3];
			buf[5] = key[4];
			buf[6] = key[5];
			buf[7] = (byte)(keyType & 0xFF);
			buf[8] = (byte)(sn >> 24);
			buf[9] = (byte)(sn >> 16);
			buf[10] = (byte)(sn >> 8);
			buf[11] = (byte)(sn & 0xFF);
			buf[12] = (byte)(block & 0xFF);

			buf = executeCmd(UniversalReader.COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
		}

		/**
		 * Read data from a block. 
		 * A card must be authenticated first.
		 * @param block
		 * @return
		 * @throws IOException
		 * @throws UniversalReaderException
		 */
		public byte[] read(int block) throws IOException, UniversalReaderException {
			byte[] buf = new byte[2];
			buf[0] = 6;
			buf[1] = (byte)(block & 0xFF);

			buf = executeCmd(UniversalReader.COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
			
			// Drops the status byte and returns the rest of the reply.
			byte[] tbuf = new byte[buf.length - 1];
			System.arraycopy(buf, 1, tbuf, 0, tbuf.length);
			return tbuf;
		}

		/**
		 * Write data to a block. 
		 * A card must be authenticated first.
		 * @param block
		 * @param data
		 * @throws IOException
		 * @throws UniversalReaderException
		 */
		public void write(int block, byte[] data) throws IOException, UniversalReaderException {
			if (data == null) {
				throw new NullPointerException("The data is null");
			}
			
			if (data.length != 16) {
				throw new IllegalArgumentException("The data.length is invalid");
			}
			
			// Op 7 followed by exactly 16 data bytes.
			byte[] buf = new byte[data.length + 1];
			buf[0] = 7;
			System.arraycopy(data, 0, buf, 1, data.length);
			
			buf = executeCmd(UniversalReader.COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
		}

		public void increment(int block, int blockNo, int value) throws IOException, UniversalReaderException {
			// Op 8 is shared by increment, decrement and restore, and byte 1 selects which: 0xC1
			// here, 0xC0 in decrement, 0xC2 in restore. The value is 32-bit big-endian and blockNo
			// comes last.
			byte[] buf = new byte[8];
			buf[0] = 8;
			buf[1] = (byte)0xC1;
			buf[2] = (byte)(block & 0xFF);
			buf[3] = (byte)(value >> 24);
			buf[4] = (byte)(value >> 16);
			buf[5] = (byte)(value >> 8);
			buf[6] = (byte)(value & 0xFF);
			buf[7] = (byte)(blockNo & 0xFF);

			buf = executeCmd(UniversalReader.COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
		}

		public void decrement(int block, int blockNo, int value) throws IOException, UniversalReaderException {
			byte[] buf = new byte[8];
			buf[0] = 8;
			buf[1] = (byte)0xC0;
			buf[2] = (byte)(block & 0xFF);
			buf[3] = (byte)(value >> 24);
			buf[4] = (byte)(value >> 16);
			buf[5] = (byte)(value >> 8);
			buf[6] = (byte)(value & 0xFF);
			buf[7] = (byte)(blockNo & 0xFF);

			buf = executeCmd(UniversalReader.COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
		}

		public void restore(int block, int blockNo, int value) throws IOException, UniversalReaderException {
			byte[] buf = new byte[8];
			buf[0] = 8;
			buf[1] = (byte)0xC2;
			buf[2] = (byte)(block & 0xFF);
			buf[3] = (byte)(value >> 24);
			buf[4] = (byte)(value >> 16);
			buf[5] = (byte)(value >> 8);
			buf[6] = (byte)(value & 0xFF);
			buf[7] = (byte)(blockNo & 0xFF);

			buf = executeCmd(UniversalReader.COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
		}
		
		public void halt() throws IOException, UniversalReaderException {
			byte[] buf = new byte[1];
			buf[0] = 9;

			buf = executeCmd(UniversalReader.COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
		}

		public int getSerialNumber() throws IOException, UniversalReaderException {
			byte[] buf = new byte[1];
			buf[0] = 10;

			buf = executeCmd(UniversalReader.COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
			
			// Same big-endian 32-bit layout as anticollision.
			return ((buf[1] & 0xFF) << 24)
					+ ((buf[2] & 0xFF) << 16)
					+ ((buf[3] & 0xFF) << 8)
					+ (buf[4] & 0xFF);
		}
		
		public void writeEeprom(int address, byte[] data) throws IOException, UniversalReaderException {
			if (data == null) {
				throw new NullPointerException("The data is null");
			}
			if (data.length < 1 || data.length > 255) {
				throw new IllegalArgumentException("The data.length is invalid");
			}
			
			// Op 11, a 16-bit big-endian address, then the data.
			byte[] buf = new byte[3 + data.length];
			buf[0] = 11;
			buf[1] = (byte)(address >> 8);
			buf[2] = (byte)(address & 0xFF);
			
			System.arraycopy(data, 0, buf, 3, data.length);
			
			buf = executeCmd(UniversalReader.COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
		}
		
		public void write(int block, int chip) throws IOException, UniversalReaderException {
			byte[] buf = new byte[6];
			buf[0] = 12;
			buf[1] = (byte)(block & 0xFF);
			buf[2] = (byte)(chip >> 24);
			buf[3] = (byte)(chip >> 16);
			buf[4] = (byte)(chip >> 8);
			buf[5] = (byte)(chip & 0xFF);

			buf = executeCmd(UniversalReader.COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
		}

		public void loadKey(int keyType, byte[] key) throws IOException, UniversalReaderException {
			if (key == null) {
				throw new NullPointerException("The key is null");
			}
			if (key.length != 6) {
				throw new IllegalArgumentException("The key.length is invalid");
			}
			
			// Op 13, key type, then the six key bytes.
			byte[] buf = new byte[8];
			buf[0] = 13;
			buf[1] = (byte)(keyType & 0xFF);
			buf[2] = key[0];
			buf[3] = key[1];
			buf[4] = key[2];
			buf[5] = key[3];
			buf[6] = key[4];
			buf[7] = key[5];
			
			buf = executeCmd(UniversalReader.COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
		}

		public void authenticate(int sn, int block, int type, int keyType) throws IOException, UniversalReaderException {
			byte[] buf = new byte[8];
			// Op 14: type, serial number big-endian, keyType, then block; no key bytes are sent.
			buf[0] = 14;
			buf[1] = (byte)(type & 0xFF);
			buf[2] = (byte)(sn >> 24);
			buf[3] = (byte)(sn >> 16);
			buf[4] = (byte)(sn >> 8);
			buf[5] = (byte)(sn & 0xFF);
			buf[6] = (byte)(keyType & 0xFF);
			buf[7] = (byte)(block & 0xFF);
			
			buf = executeCmd(UniversalReader.COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
		}
		
		public byte[] readEeprom(int address, int len) throws IOException, UniversalReaderException {
			byte[] buf = new byte[4];
			// Op 15, a 16-bit big-endian address and a one-byte length. The returned array
			// excludes the status byte.
			buf[0] = 15;
			buf[1] = (byte)(address >> 8);
			buf[2] = (byte)(address & 0xFF);
			buf[3] = (byte)(len & 0xFF);
			
			buf = executeCmd(UniversalReader.COMMAND_MIFARE, buf);
			checkMifareStatus(buf[0]);
			
			byte[] tbuf = new byte[buf.length - 1];
			System.arraycopy(buf, 1, tbuf, 0, tbuf.length);
			return tbuf;
		}
	}
	
	private InputStream mIStream;
	private OutputStream mOStream;
	private AutoAnswerListener mListener;
	private byte[] mBuf;
	private byte mSB1;
	private byte mSB2;

	public UniversalReader(InputStream in, OutputStream out) {
		if (in == null) {
			throw new NullPointerException("The in is null.");
		}
		if (out == null) {
			throw new NullPointerException("The out is null.");
		}
		
		mIStream = in;
		mOStream = out;
		// Both streams are required, and this one buffer is reused for every packet in both
		// directions.
		mBuf = new byte[PACKET_MAX_SIZE];
	}

	/**
	 * Set auto answer listener
	 * @param listener
	 */
	public void setAutoAnswearListener(AutoAnswerListener listener) {
		mListener = listener;
	}

	/**
	 * Each listener call runs on its own new thread, outside the lock held by executeCmd and
	 * peekEvent. A listener that sends commands therefore waits for that lock instead of entering
	 * a read already in progress. Events raised close together may reach the listener in any
	 * order. The listener is copied to a local so a later change does not affect a call already
	 * started.
	 */
	private void raiseOnButtonStateChanged(final boolean pressed) {
		final AutoAnswerListener l = mListener;
		if (l != null) {
			(new Thread(new Runnable() {
				public void run() {
					l.OnButtonStateChanged(pressed);
				}
			})).start();
		}
	}

	private void raiseOnReadCard() {
		final AutoAnswerListener l = mListener;
		if (l != null) {
			(new Thread(new Runnable() {
				public void run() {
					l.OnReadCard();
				}
			})).start();
		}
	}

	private void raiseOnReadBarcode(final int type, final byte[] data) {
		final AutoAnswerListener l = mListener;
		if (l != null) {
			(new Thread(new Runnable() {
				public void run() {
					l.OnReadBarcode(type, data);
				}
			})).start();
		}
	}

	/**
	 * Sends a one-byte command, two zero bytes, a one-byte length, then the payload; null and
	 * empty data both send the header alone. More than 255 payload bytes is rejected, the most the
	 * one-byte length can tell. mBuf is also the receive buffer, so this runs under the
	 * executeCmd lock.
	 */
	private void writePacket(int command, byte[] data) throws IOException {
		int length = 0;
		if (data != null && data.length > 0) {
			length = data.length;
		}
		if (length > 255) {
			throw new IllegalArgumentException("Too much data");
		}

		mBuf[0] = (byte) (command & 0xFF);
		mBuf[1] = 0;
		mBuf[2] = 0;
		mBuf[3] = (byte) (length & 0xFF);

		if (length > 0) {
			System.arraycopy(data, 0, mBuf, PACKET_HEADER_SIZE, length);
		}

		mOStream.write(mBuf, 0, PACKET_HEADER_SIZE + length);
		mOStream.flush();
	}

	private boolean isDataAvailable() throws IOException {
		int status = mIStream.available();
		if (status > 0) {
			return true;
		}
		return false;
	}

	/**
	 * With wait of -1 the stream read blocks with no time limit. Otherwise available() is polled
	 * every 10 ms, and an IOException is thrown once wait ms pass with nothing to read. Each call
	 * starts a fresh deadline, so a packet that arrives in pieces can take longer than wait
	 * overall. It may return fewer than len bytes; end of stream is an IOException.
	 */
	private int read(int wait, byte[] b, int off, int len) throws IOException { 
		int status = 0;
		long stoptime = 0;
		
		if (wait > -1) {
			stoptime = System.currentTimeMillis() + wait;
			while (isDataAvailable() == false) {
				if (stoptime < System.currentTimeMillis()) {
					throw new IOException("Read timed out");
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new InterruptedIOException();
				}
			}
		}
		
		status = mIStream.read(b, off, len);
		if (status == -1) {
			throw new IOException("The end of the stream is reached");
		}
		
		return status;
	}
	
	/**
	 * Reads one packet into mBuf and returns its payload length. Header byte 0 is stored as mSB1,
	 * byte 1 as mSB2, byte 3 is the payload length and byte 2 is not used. The length is one byte,
	 * so a payload is at most 255 bytes and always fits in mBuf. The header waits up to wait
	 * milliseconds per read; the payload then uses IO_INTERVAL.
	 */
	private int readPacket(int wait) throws IOException {
		int offs = 0;
		int length = 0;

		do {
			offs += read(wait, mBuf, offs, PACKET_HEADER_SIZE - offs);
		} while (offs < PACKET_HEADER_SIZE);

		mSB1 = mBuf[0];
		mSB2 = mBuf[1];
		length = mBuf[3] & 0xFF;

		while (offs < (length + PACKET_HEADER_SIZE)) {
			offs += read(IO_INTERVAL, mBuf, offs, PACKET_HEADER_SIZE + length - offs);
		}

		return length;
	}
	
	/**
	 * Joins packets while the last one read has STATUS_MULTIFRAME set. For example, packets of 255
	 * and 10 bytes give one 265-byte array. Afterwards mSB1 and mSB2 hold the status of the last
	 * packet. A single empty packet gives an empty array, not null.
	 */
	private byte[] readFrame(int wait) throws IOException {
		byte [] dbuf = null;
		byte [] tbuf = null;
		int length = 0;
		
		do {
			length = readPacket(wait);
			
			if (dbuf == null) {
				dbuf = new byte[length];
			}
			else {
				tbuf = new byte[dbuf.length + length];
				System.arraycopy(dbuf, 0, tbuf, 0, dbuf.length);
				dbuf = tbuf;
			}
			
			System.arraycopy(mBuf, PACKET_HEADER_SIZE, dbuf, dbuf.length - length, length);
		} while ((mSB1 & STATUS_MULTIFRAME) != 0);
		
		return dbuf;
	}
	
	/**
	 * Dispatches by the second status byte. 0x00 with no payload is a button change taken from
	 * STATUS_PRESSED. 0x00 with a payload is a barcode whose first byte is the type, so a one-byte
	 * payload yields an empty barcode array. 0x82 is a card event, and other codes are dropped.
	 */
	private void processEvent(byte[] data) {
		switch (mSB2 & 0xFF) {
		case 0x00:
			if (data == null || data.length <= 0) {
				raiseOnButtonStateChanged((mSB1 & STATUS_PRESSED) > 0);
			}
			else {
				int type = data[0] & 0xFF;
				byte[] barcode = new byte[data.length - 1];
				System.arraycopy(data, 1, barcode, 0, data.length - 1);

				raiseOnReadBarcode(type, barcode);
			}
			break;

		case 0x82:
			raiseOnReadCard();
			break;
		}
	}

	/**
	 * Called only when STATUS_ERROR is set. It always throws, even for ERROR_0K, and unknown codes
	 * keep their number in the exception.
	 */
	private void raiseError(int errorCode) throws UniversalReaderException {
		String msg;
		
		switch (errorCode) {
		case ERROR_0K:
			msg = "Operation sucessful";
			break;

		case ERROR_INVALID:
			msg = "Invalid command code";
			break;

		case ERROR_NOTPERMITTED:
			msg = "Command not permitted";
			break;

		case ERROR_CARD:
			msg = "Card error";
			break;

		case ERROR_SYNTAX:
			msg = "Syntax error";
			break;

		case ERROR_NORESPONCE:
			msg = "No response from device";
			break;

		case ERROR_NODATA:
			msg = "No data available";
			break;

		case ERROR_BARCODE:
			msg = "Barcode reader communication error";
			break;

		case ERROR_BARCODE_NODATA:
			msg = "No barcode read";
			break;

		case ERROR_BARCODE_INVALID:
			msg = "Barcode reader invalid command";
			break;

		case ERROR_BARCODE_NOTPRESENT:
			msg = "Barcode reader not present";
			break;

		default:
			msg = "Unknown reason";
			break;
		}

		throw new UniversalReaderException(msg, errorCode);
	}	

	/**
	 * Sends one command and returns its reply. Frames with STATUS_AUTO set are unsolicited device
	 * events that can arrive before the reply. They go to the listener and reading continues, so
	 * the first frame without that bit is taken as the reply. A reply with STATUS_ERROR set always
	 * ends in an exception carrying the code from the second status byte. The method is
	 * synchronized because mBuf, mSB1 and mSB2 are shared by every command and reply.
	 */
	private synchronized byte[] executeCmd(int command, byte[] data, int wait) throws IOException, UniversalReaderException {
		byte [] buf = null;
		
		writePacket(command, data);
		do {

			buf = readFrame(wait);
			if ((mSB1 & STATUS_AUTO) > 0) {
				processEvent(buf);
			}
			else if ((mSB1 & STATUS_ERROR) != 0) {
				int errorCode = mSB2 & 0xFF;
				raiseError(errorCode);
			}
			
		} while ((mSB1 & STATUS_AUTO) != 0);

		return buf;
	}
	
	private byte[] executeCmd(int command, byte[] data) throws IOException, UniversalReaderException {
		// Uses the default per-read timeout IO_TIME, 3000 ms.
		return executeCmd(command, data, IO_TIME);
	}

	/**
	 * Peek event from UniversalReader device.
	 * 
	 * @throws IOException
	 * @note This method will blocks until an event is received from device.
	 */
	public synchronized void peekEvent() throws IOException {
		// Blocks with no timeout and treats whatever frame arrives as an event, auto bit or not.
		// The object lock is held while waiting, so commands from other threads wait until a frame
		// arrives.
		byte [] buf = readFrame(-1);
		processEvent(buf);
	}
	
	/**
	 * Enable magnetic card reader. 
	 * @param enable
	 * @throws IOException
	 * @throws UniversalReaderException
	 */
	public void enableMagneticCardReader(boolean enable) throws IOException, UniversalReaderException {	
		// Command 0x49 carries magnetic reader sub-commands in the first payload byte: 1 enables
		// the reader, 5 its events, and 3 reads a track.
		executeCmd(0x49, new byte[] {1, (byte)(enable ? 1 : 0)});
	}

	/**
	 * Enable magnetic card reader events. 
	 * @param enable
	 * @throws IOException
	 * @throws UniversalReaderException
	 */
	public void enableMagneticCardReaderEvents(boolean enable) throws IOException, UniversalReaderException {
		executeCmd(0x49, new byte[] {5, (byte)(enable ? 1 : 0)});
	}
	
	/**
	 * Set button behavior to handle button events from the UniversalReader. 
	 * @param handler
	 * @throws IOException
	 * @throws UniversalReaderException
	 */
	public void setButton(int handler) throws IOException, UniversalReaderException {
		// 0x02 is the COMMAND_POWER code; sub-command 8 takes one of the BUTTON_* values.
		executeCmd(0x02, new byte[] {8, (byte)handler});
	}

	/**
	 * Read track data from the magnetic card.
	 * @param track
	 * @return
	 * @throws IOException
	 * @throws UniversalReaderException
	 */
	public byte[] readTrackData(int track) throws IOException, UniversalReaderException {
		return executeCmd(0x49, new byte[] {3, (byte)track});
	}
	
	/**
	 * Get device identification.
	 * @return
	 * @throws IOException
	 * @throws UniversalReaderException
	 */
	public String getIdentification() throws IOException, UniversalReaderException {
		byte[] buf = executeCmd(COMMAND_IDENTIFICATION, null);
		// The last two reply bytes are left out of the string, so the reply must hold at least two
		// bytes. The rest is decoded with the platform default charset.
		return new String(buf, 0, buf.length - 2);
	}

	/**
	 * Check if button is pressed. 
	 * Function always update the button status before read it.
	 * @return
	 * @throws IOException
	 * @throws UniversalReaderException
	 */
	public boolean isButtonPressed() throws IOException, UniversalReaderException {
		return isButtonPressed(true);
	}

	/**
	 * Check if button is pressed.
	 * @param update
	 * @return
	 * @throws IOException
	 * @throws UniversalReaderException
	 */
	public boolean isButtonPressed(boolean update) throws IOException, UniversalReaderException {
		if (update) {
			executeCmd(COMMAND_GET_STATUS, null);
		}

		// Without update this reads the status byte of whatever frame was received last, from any
		// command or event.
		if ((mSB1 & STATUS_PRESSED) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * Turn off UniversalReader.
	 * @throws IOException
	 * @throws UniversalReaderException
	 */
	public void turnOff() throws IOException, UniversalReaderException {
		// Sub-command 3 of COMMAND_POWER. The same code also carries the auto-off, button, sound,
		// display and serial number sub-commands.
		byte[] buf = { 3 };
		executeCmd(COMMAND_POWER, buf);
	}

	/**
	 * Set time to turn off the UniversalReader if no transactions are present.
	 * @param time
	 * @throws IOException
	 * @throws UniversalReaderException
	 */
	public void setAutoOff(int time) throws IOException, UniversalReaderException {
		// time is sent as a 16-bit big-endian value after sub-command 4, so 300 gives 0x01 0x2C;
		// higher bits are dropped.
		byte[] buf = { 4, (byte)(time >> 8), (byte) time };
		executeCmd(COMMAND_POWER, buf);
	}
	
	/**
	 * Play sound with given frequency and time duration
	 * @param freq
	 * @param timeout
	 * @throws IOException
	 * @throws UniversalReaderException
	 */
	public void playSound(int freq, int timeout) throws IOException, UniversalReaderException {
		byte[] buf = new byte[6];

		// Byte 1 stays zero, and freq and timeout follow as 16-bit big-endian values; freq 2000
		// gives 0x07 0xD0.
		buf[0] = 9;
		buf[2] = (byte)(freq >> 8);
		buf[3] = (byte)freq;
		buf[4] = (byte)(timeout >> 8);
		buf[5] = (byte)timeout;
		
		executeCmd(COMMAND_POWER, buf);
	}

	/**
	 * Display text on the UniversalReader LCD
	 * @param line1
	 * @param line2
	 * @throws IOException
	 * @throws UniversalReaderException
	 */
	public void displayText(String line1, String line2) throws IOException, UniversalReaderException {
		byte[] bufLine1 = line1.getBytes();
		byte[] bufLine2 = line2.getBytes();
		// Sub-command 10, then two 16-byte line fields. Longer lines are cut at 16 bytes and
		// shorter ones are padded with zero bytes. Text uses the platform default charset, and a
		// null line throws NullPointerException.
		byte[] buf = new byte[33];

		buf[0] = 10;
		for (int i = 0; i < 16 && i < bufLine1.length; i++) {
			buf[1 + i] = bufLine1[i];
		}
		for (int i = 0; i < 16 && i < bufLine2.length; i++) {
			buf[17 + i] = bufLine2[i];
		}
		
		executeCmd(COMMAND_POWER, buf);
	}
	
	/**
	 * Get UniversalReader serial number
	 * @return
	 * @throws IOException
	 * @throws UniversalReaderException
	 */
	public String getSerialNumber() throws IOException, UniversalReaderException {
		byte[] buf = {12};
		
		buf = executeCmd(COMMAND_POWER, buf);
		// The text ends at the first zero byte or at the end of the reply, and each byte is cast
		// straight to a char.
		StringBuffer sb = new StringBuffer(16);
		for (int i = 0; i < buf.length; i++) {
			if (buf[i] == 0) {
				break;
			}
			sb.append((char)buf[i]);
		}
		
		return sb.toString();
	}

	/**
	 * Get UniversalReader capabilities.
	 * @return
	 * @throws IOException
	 * @throws UniversalReaderException
	 */
	public int getCapabilities() throws IOException, UniversalReaderException {
		byte[] buf = executeCmd(COMMAND_CAPABILITIES, null);
		// Big-endian 32-bit mask of CAPABILITY_* flags. For example, bytes 00 00 02 06 give 0x206,
		// which is MAGNETIC, BARCODE and SMARTCARD. The reply needs at least four bytes.
		return ((buf[0] & 0xFF) << 24) + ((buf[1] & 0xFF) << 16) + ((buf[2] & 0xFF) << 8) + (buf[3] & 0xFF);
	}

	/**
	 * Get {@link BarcodeReader} object to read barcodes.
	 * @return
	 */
	public BarcodeReader getBarcodeReader() {
		// Each call returns a new wrapper; all wrappers share this reader and its lock.
		return new BarcodeReader();
	}
	
	/**
	 * Get {@link SmartCardReader} object to read smartcards.
	 * @return
	 */
	public SmartCardReader getSmartCardReader() {
		return new SmartCardReader();
	}

	/**
	 * Get {@link TouchScreen} object to read touch events.
	 * @return
	 */
	public TouchScreen getTouchScreen() {
		return new TouchScreen();
	}
	

	/**
	 * Get {@link MifareReader} object to read Mifare cards.
	 * @return
	 */
	public MifareReader getMifareReader() {
		return new MifareReader();
	}
}
