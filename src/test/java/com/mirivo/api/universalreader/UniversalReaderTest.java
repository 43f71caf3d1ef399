package com.mirivo.api.universalreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mirivo.api.printer.ProtocolAdapter;
import com.mirivo.api.smartcard.ResponseAPDU;
import com.mirivo.stubs.PrinterStandIn;
import com.mirivo.stubs.ReaderStandIn;

public class UniversalReaderTest {
	/**
	 * The Mifare key given to the card and used to authenticate, both directly and through a
	 * loaded key slot.
	 */
	private static final byte[] KEY = { 1, 2, 3, 4, 5, 6 };

	private ReaderStandIn device;
	private UniversalReader reader;
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	/** A peekEvent waiting on its own thread; while it is stuck it keeps the reader's lock. */
	private Thread waiting;

	@Before
	public void setUp() throws IOException {
		device = new ReaderStandIn();
		device.listen(0);
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), device.getPort());
		reader = new UniversalReader(socket.getInputStream(), socket.getOutputStream());
	}

	@After
	public void tearDown() throws IOException {
		// A peekEvent thread still alive would hold the reader's lock, so release is skipped then
		// rather than waiting behind it; the thread is a daemon and does not keep the JVM running.
		if (waiting == null || !waiting.isAlive())
			reader.release();
		device.close();
	}

	/**
	 * Fails if call returns normally; any other IOException propagates to the test.
	 */
	private static void assertError(int code, String message, Call call) throws IOException {
		try {
			call.run();
			fail();
		} catch (UniversalReaderException e) {
			assertEquals(code, e.getErrorCode());
			assertEquals(message, e.getMessage());
		}
	}

	private interface Call {
		void run() throws IOException;
	}

	/**
	 * Each callback is recorded as a string so one poll checks both kind and values, e.g. 'barcode
	 * 3 ABC-123'.
	 */
	private void listen() {
		reader.setAutoAnswearListener(new UniversalReader.AutoAnswerListener() {
			public void OnButtonStateChanged(boolean pressed) {
				events.add("button " + pressed);
			}

			public void OnReadCard() {
				events.add("card");
			}

			public void OnReadBarcode(int type, byte[] data) {
				events.add("barcode " + type + " " + new String(data));
			}
		});
	}

	@Test
	public void tellsWhatItIs() throws IOException {
		assertEquals("Universal reader stand-in", reader.getIdentification());
		assertEquals("SN0001", reader.getSerialNumber());
		int capabilities = reader.getCapabilities();
		assertTrue((capabilities & UniversalReader.CAPABILITY_MAGNETIC) != 0);
		assertTrue((capabilities & UniversalReader.CAPABILITY_LCD2X16) != 0);
		assertFalse((capabilities & UniversalReader.CAPABILITY_GSM) != 0);
	}

	@Test
	public void controlsTheDevice() throws IOException {
		reader.displayText("Total", "12.50");
		reader.playSound(2000, 150);
		reader.setAutoOff(300);
		reader.setButton(UniversalReader.BUTTON_STATUS);
		// The button reads as released until the device presses it.
		assertFalse(reader.isButtonPressed());
		device.press(true);
		assertTrue(reader.isButtonPressed());
		reader.turnOff();

		assertArrayEquals(new String[] { "Total", "12.50" }, device.getDisplay());
		assertArrayEquals(new int[] { 2000, 150 }, device.getSounds().get(0));
		assertEquals(300, device.getAutoOff());
		assertEquals(UniversalReader.BUTTON_STATUS, device.getButton());
		assertTrue(device.isOff());
	}

	@Test
	public void readsMagneticCards() throws Exception {
		reader.enableMagneticCardReader(true);
		assertError(UniversalReader.ERROR_NODATA, "No data available", new Call() {
			public void run() throws IOException {
				reader.readTrackData(1);
			}
		});

		listen();
		reader.enableMagneticCardReaderEvents(true);
		// With card events on, a swipe gives a 'card' callback, and each track returns its own
		// string.
		device.swipe("%B4000", ";4000=25", ";0123");
		assertEquals("%B4000", new String(reader.readTrackData(1)));
		assertEquals("card", events.poll(2, TimeUnit.SECONDS));
		assertEquals(";4000=25", new String(reader.readTrackData(2)));
		assertEquals(";0123", new String(reader.readTrackData(3)));
	}

	@Test
	public void readsBarcodes() throws IOException {
		// A scanned barcode is read once; the next read finds none.
		device.scan(1, "4006381333931");
		assertEquals("4006381333931", reader.getBarcodeReader().read());
		assertError(UniversalReader.ERROR_BARCODE_NODATA, "No barcode read", new Call() {
			public void run() throws IOException {
				reader.getBarcodeReader().read();
			}
		});
	}

	@Test
	public void talksToSmartCards() throws IOException {
		final UniversalReader.SmartCardReader card = reader.getSmartCardReader();
		device.insertSmartCard(0, new byte[] { 1, 0x3B, 0x02 });
		// Reset before power is on is refused as not permitted.
		card.select(0);
		assertTrue(card.isCardPresent());
		assertError(UniversalReader.ERROR_NOTPERMITTED, "Command not permitted", new Call() {
			public void run() throws IOException {
				card.reset();
			}
		});

		card.setPower(true);
		assertEquals(1, card.reset().getProtocol());
		// 0xD6 and 0xB0 are the ISO 7816 update and read binary instructions: three bytes written
		// at offset 0x10 read back the same with status 0x9000.
		assertEquals(0x9000, card.write(0x00, 0xD6, 0x00, 0x10, new byte[] { 7, 8, 9 }).getSW());
		ResponseAPDU read = card.read(0x00, 0xB0, 0x00, 0x10, 3);
		assertArrayEquals(new byte[] { 7, 8, 9 }, read.getData());
		assertEquals(0x9000, read.getSW());

		assertEquals(0x9000, card.transmit(0x00, 0xD6, 0x00, 0x20, new byte[] { 4, 5 }).getSW());
		// The same read as a raw command APDU, its last byte asking for two bytes.
		assertArrayEquals(new byte[] { 4, 5 }, card.transmit(new byte[] { 0x00, (byte) 0xB0, 0x00, 0x20, 2 }).getData());

		// A packet's length is one byte: 256 bytes are refused, and the reader stays in step.
		try {
			card.transmit(new byte[256]);
			fail();
		} catch (IllegalArgumentException e) {
			// Too much data.
		}
		assertEquals(0x9000, card.transmit(0x00, 0xD6, 0x00, 0x20, new byte[] { 6 }).getSW());
	}

	@Test
	public void readsTouchEvents() throws IOException {
		UniversalReader.TouchScreen screen = reader.getTouchScreen();
		// With no touches, getEvents returns null, not an empty array.
		assertNull(screen.getEvents());

		device.touch(10, 20, 30, 40);
		device.touch(11, 255, 0, 8);
		// Both touches come back in one call, in the order made; only the first one's values and
		// the second one's action are checked.
		TouchEvent[] touches = screen.getEvents();
		assertEquals(2, touches.length);
		assertEquals(10, touches[0].getX());
		assertEquals(20, touches[0].getY());
		assertEquals(30, touches[0].getPressure());
		assertEquals(40, touches[0].getElapse());
		assertEquals(TouchEvent.ACTION_UP, touches[1].getAction());
	}

	@Test
	public void worksWithMifareCards() throws IOException {
		final UniversalReader.MifareReader mifare = reader.getMifareReader();
		// 0x8A0B0C0D has its top bit set, so as an int it is negative; anticollision and
		// getSerialNumber must hand it back unchanged.
		final int sn = 0x8A0B0C0D;
		device.putMifareCard(sn, KEY);
		mifare.setPower(true);
		mifare.config();
		assertEquals(0x0004, mifare.request(true));
		assertEquals(sn, mifare.anticollision());
		assertEquals(0x08, mifare.select(sn));
		assertEquals(sn, mifare.getSerialNumber());

		mifare.authenticate(sn, 4, 0x60, KEY);
		byte[] block = "sixteen bytes ok".getBytes();
		mifare.write(5, block);
		assertArrayEquals(block, mifare.read(5));
		assertArrayEquals(new byte[16], mifare.read(4));

		// Value operations traced on byte 3: block 5 holds 100, increment by 10 into block 6 gives
		// 110, decrement of 6 by 20 leaves 90, and restore copies it into block 7.
		mifare.write(5, 100);
		mifare.increment(5, 6, 10);
		assertEquals(110, mifare.read(6)[3]);
		mifare.decrement(6, 6, 20);
		mifare.restore(6, 7, 0);
		assertEquals(90, mifare.read(7)[3]);

		// 255 bytes go in two writes, 200 at 0x10 and 55 at 0x10 + 200, and come back in one read;
		// each byte holds its own index, so a shift or gap shows.
		byte[] eeprom = new byte[255];
		for (int i = 0; i < eeprom.length; i++)
			eeprom[i] = (byte) i;
		mifare.writeEeprom(0x10, Arrays.copyOfRange(eeprom, 0, 200));
		mifare.writeEeprom(0x10 + 200, Arrays.copyOfRange(eeprom, 200, 255));
		assertArrayEquals(eeprom, mifare.readEeprom(0x10, 255));

		mifare.loadKey(2, KEY);
		// Authenticates with the key loaded in slot 2 instead of passing it.
		mifare.authenticate(sn, 8, 0x60, 2);
		mifare.halt();
		// A six-byte key other than KEY fails authentication with this error.
		assertError(UniversalReader.ERROR_MIFARE_AUTHENTICATION, "Mifare authentication error", new Call() {
			public void run() throws IOException {
				mifare.authenticate(sn, 8, 0x60, new byte[6]);
			}
		});
	}

	@Test
	public void handsEventsToTheListener() throws Exception {
		listen();
		reader.setButton(UniversalReader.BUTTON_BOTH);

		device.press(true);
		// Each peekEvent after a device change hands that change to the listener.
		reader.peekEvent();
		assertEquals("button true", events.poll(2, TimeUnit.SECONDS));
		device.scan(3, "ABC-123");
		reader.peekEvent();
		assertEquals("barcode 3 ABC-123", events.poll(2, TimeUnit.SECONDS));
		device.insertSmartCard(0, new byte[] { 0 });
		reader.peekEvent();
		assertEquals("card", events.poll(2, TimeUnit.SECONDS));

		device.press(false);
		// No peekEvent here: the button release reaches the listener while an ordinary command
		// runs.
		assertEquals("SN0001", reader.getSerialNumber());
		assertEquals("button false", events.poll(2, TimeUnit.SECONDS));

		// Events that come while peekEvent is already waiting.
		for (int round = 0; round < 5; round++) {
			// Each round parks peekEvent on its own thread, gives it 200 ms to start waiting, then
			// toggles the button (true, false, true, ...); the callback must arrive and the thread
			// end within the limits.
			waiting = new Thread(new Runnable() {
				public void run() {
					try {
						reader.peekEvent();
					} catch (IOException e) {
						// An IOException is queued as text so the poll that follows fails showing
						// it.
						events.add(e.toString());
					}
				}
			});
			waiting.setDaemon(true);
			waiting.start();
			Thread.sleep(200);
			device.press(round % 2 == 0);
			assertEquals("button " + (round % 2 == 0), events.poll(3, TimeUnit.SECONDS));
			waiting.join(2000);
			assertFalse(waiting.isAlive());
		}
	}

	@Test
	public void runsOnThePrintersChannel() throws IOException {
		// Framed mode: channel 16 reaches the printer's built-in ReaderStandIn, whose written
		// packets wait in the printer until a read command on that channel collects them.
		PrinterStandIn printer = new PrinterStandIn(false);
		printer.listen(0);
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), printer.getPort());
		ProtocolAdapter adapter = new ProtocolAdapter(socket.getInputStream(), socket.getOutputStream());
		try {
			ProtocolAdapter.Channel channel = adapter.getChannel(ProtocolAdapter.CHANNEL_UNIVERSAL_READER);
			channel.open();
			UniversalReader builtIn = new UniversalReader(channel.getInputStream(), channel.getOutputStream());
			assertEquals("Universal reader stand-in", builtIn.getIdentification());
			// The barcode is scanned on the printer's own reader, so reading it proves the round
			// trip through the channel.
			printer.getReader().scan(1, "PRINTER-SCAN");
			assertEquals("PRINTER-SCAN", builtIn.getBarcodeReader().read());
			builtIn.release();
		} finally {
			adapter.release();
			printer.close();
		}
	}

	@Test
	public void failsAfterRelease() throws IOException {
		reader.release();
		// tearDown releases again afterwards, so a second release must not throw.
		try {
			reader.getIdentification();
			fail();
		} catch (IOException e) {
			// The reader is released.
		}
	}
}
