/*
 * Tests ProtocolAdapter against a PrinterStandIn over loopback, either framed, where every packet
 * gets a reply whose status byte also carries the printer's status bits, or raw, where bytes are
 * printed directly. connect keeps both ends in fields so tearDown can release them. The tests
 * cover protocol detection, printing through channel 1 with a full buffer, the real-time status
 * answer, status and event callbacks, channel settings, closing, and use after release.
 */
package com.mirivo.api.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import com.mirivo.stubs.PrinterStandIn;

public class ProtocolAdapterTest {
	/**
	 * PrinterStandIn takes 0x10 0x04 and the byte after it as a real-time status request: nothing
	 * is printed and the status byte is answered.
	 */
	private static final byte[] DLE_EOT = { 0x10, 0x04, 0x01 };

	private PrinterStandIn printer;
	private ProtocolAdapter adapter;
	/**
	 * Callbacks are queued and polled with a timeout, since the test cannot tell when the adapter
	 * calls the listener.
	 */
	private final BlockingQueue<String> callbacks = new LinkedBlockingQueue<String>();

	private ProtocolAdapter connect(boolean raw) throws IOException {
		printer = new PrinterStandIn(raw);
		printer.listen(0);
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), printer.getPort());
		adapter = new ProtocolAdapter(socket.getInputStream(), socket.getOutputStream());
		return adapter;
	}

	private ProtocolAdapter.Channel openPrinter() throws IOException {
		ProtocolAdapter.Channel channel = connect(false).getChannel(ProtocolAdapter.CHANNEL_PRINTER);
		channel.open();
		return channel;
	}

	@After
	public void tearDown() throws IOException {
		adapter.release();
		printer.close();
	}

	@Test
	public void detectsTheProtocol() throws IOException {
		assertTrue(connect(false).isProtocolEnabled());
		// Releases the framed connection before making the raw one, which the @After then
		// releases.
		tearDown();
		assertFalse(connect(true).isProtocolEnabled());
	}

	@Test
	public void printsWholeAndInOrderAndFailsBeforeOpen() throws IOException {
		ProtocolAdapter.Channel channel = connect(false).getChannel(ProtocolAdapter.CHANNEL_PRINTER);
		try {
			channel.getOutputStream().write('x');
			fail();
		} catch (IOException e) {
			assertEquals("Command failed", e.getMessage());
		}

		byte[] text = new byte[5000];
		for (int i = 0; i < text.length; i++)
			text[i] = (byte) ('a' + i % 26);
		channel.open();
		channel.getOutputStream().write(text);

		assertArrayEquals(text, printer.getPaper());
		assertEquals(1, printer.getFullCount());
	}

	@Test(timeout = 10000)
	public void readsThePrintersAnswer() throws IOException {
		ProtocolAdapter.Channel channel = openPrinter();
		// The answer to DLE EOT is kept until the channel's read command collects it; with 0x20
		// set, that single byte is 0x20 and nothing reaches the paper.
		printer.setStatus(PrinterStandIn.STATUS_NOPAPER);
		channel.getOutputStream().write(DLE_EOT);

		// A read into a larger buffer returns what has come.
		byte[] answer = new byte[16];
		assertEquals(1, channel.getInputStream().read(answer));
		assertEquals(PrinterStandIn.STATUS_NOPAPER, answer[0]);
		assertEquals(0, printer.getPaper().length);
	}

	@Test
	public void reportsStatusAndEvents() throws Exception {
		ProtocolAdapter.Channel channel = openPrinter();
		channel.setListener(new ProtocolAdapter.ChannelListener() {
			public void onLowBattery(boolean state) {
				callbacks.add("lowBattery " + state);
			}

			public void onOverHeated(boolean state) {
				callbacks.add("overHeated " + state);
			}

			public void onPaperReady(boolean state) {
				callbacks.add("paperReady " + state);
			}

			public void onReadCard() {
				callbacks.add("card");
			}

			public void onReadEncryptedCard() {
				callbacks.add("encryptedCard");
			}

			public void onReadBarcode() {
				callbacks.add("barcode");
			}
		});

		// Command 4 returns the status byte, and its reply's status carries 0x08, which the
		// listener sees as low battery.
		printer.setStatus(PrinterStandIn.STATUS_LOWBATTERY);
		assertArrayEquals(new byte[] { PrinterStandIn.STATUS_LOWBATTERY }, channel.getStatus());
		assertEquals("lowBattery true", callbacks.poll(2, TimeUnit.SECONDS));

		// Each change is told on the reply that brings it, not the one after.
		printer.setStatus(PrinterStandIn.STATUS_NOPAPER | PrinterStandIn.STATUS_OVERHEATED);
		channel.getStatus();
		// The three changes come in no fixed order, so they are compared as a set: low battery
		// clears, overheat sets, and paper is no longer ready.
		HashSet<String> told = new HashSet<String>();
		for (int i = 0; i < 3; i++)
			told.add(callbacks.poll(2, TimeUnit.SECONDS));
		assertEquals(new HashSet<String>(Arrays.asList("lowBattery false", "overHeated true", "paperReady false")), told);

		// sendEvent writes an unsolicited header with the event bits where the length would be;
		// pullEvent is called repeatedly for up to 3 s until all four callbacks are seen, paper in
		// showing as paperReady true.
		printer.sendEvent(PrinterStandIn.EVENT_BARCODE | PrinterStandIn.EVENT_MSR | PrinterStandIn.EVENT_ENCRYPTED_MSR | PrinterStandIn.EVENT_PAPER_IN);
		HashSet<String> seen = new HashSet<String>();
		for (long end = System.currentTimeMillis() + 3000; seen.size() < 4 && System.currentTimeMillis() < end;) {
			channel.pullEvent();
			String callback = callbacks.poll(50, TimeUnit.MILLISECONDS);
			if (callback != null)
				seen.add(callback);
		}
		assertEquals(new HashSet<String>(Arrays.asList("barcode", "card", "encryptedCard", "paperReady true")), seen);
	}

	@Test
	public void configuresAndClosesTheChannel() throws IOException {
		ProtocolAdapter.Channel channel = openPrinter();
		// Command 5 stores the first two data bytes as speed and flow.
		channel.setChannel(0x05, 0x01);
		assertEquals(0x05, printer.getSpeed());
		assertEquals(0x01, printer.getFlow());

		channel.close();
		try {
			channel.getOutputStream().write('x');
			fail();
		} catch (IOException e) {
			assertEquals("Command failed", e.getMessage());
		}
	}

	@Test(timeout = 10000)
	public void drivesAPureTextPrinter() throws IOException {
		// In raw mode bytes go straight to the print loop and the status answer comes straight
		// back on the raw input stream; only the text reaches the paper.
		OutputStream out = connect(true).getRawOutputStream();
		printer.setStatus(PrinterStandIn.STATUS_LOWBATTERY);
		out.write("plain text\n".getBytes());
		out.write(DLE_EOT);
		out.flush();

		byte[] answer = new byte[16];
		assertEquals(1, adapter.getRawInputStream().read(answer));
		assertEquals(PrinterStandIn.STATUS_LOWBATTERY, answer[0]);
		assertEquals("plain text\n", new String(printer.getPaper()));
	}

	@Test
	public void closedChannelStreamsFail() throws IOException {
		ProtocolAdapter.Channel channel = openPrinter();
		InputStream in = channel.getInputStream();
		OutputStream out = channel.getOutputStream();
		in.close();
		out.close();
		try {
			in.read();
			fail();
		} catch (IOException e) {
			assertEquals("The stream is closed", e.getMessage());
		}
		try {
			out.write('x');
			fail();
		} catch (IOException e) {
			assertEquals("The stream is closed", e.getMessage());
		}
	}

	@Test
	public void failsAfterRelease() throws IOException {
		ProtocolAdapter.Channel channel = openPrinter();
		// tearDown releases the adapter again afterwards, so a second release must not throw.
		adapter.release();
		try {
			channel.getStatus();
			fail();
		} catch (IOException e) {
			// The adapter is released.
		}
	}
}
