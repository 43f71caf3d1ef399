/*
 * Runs HUB against a HubStandIn served over a loopback socket, which setUp builds anew for each
 * test and tearDown closes from both ends. The tests check identification, serial port settings, a
 * data round trip through the port's loopback, error replies that must not be matched to a later
 * command, and use after close.
 */
package com.mirivo.api.hub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mirivo.stubs.HubStandIn;

public class HUBTest {
	private HubStandIn device;
	private HUB hub;

	@Before
	public void setUp() throws IOException {
		// HubStandIn joins these with semicolons, so the asserts check that getIdent splits them
		// back into name, version and model.
		device = new HubStandIn("Hub stand-in", "1.2", "H3");
		device.listen(0);
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), device.getPort());
		hub = new HUB(socket.getInputStream(), socket.getOutputStream());
	}

	@After
	public void tearDown() throws IOException {
		hub.close();
		device.close();
	}

	@Test
	public void identifiesItself() throws IOException {
		HUBIdent ident = hub.getIdent();
		assertEquals("Hub stand-in", ident.getName());
		assertEquals("1.2", ident.getVersion());
		assertEquals("H3", ident.getModel());
	}

	@Test
	public void drivesASerialPort() throws IOException {
		SerialPort port = hub.getSerialPort(HUB.SERIAL_PORT_2);
		assertTrue(device.isEnabled(HUB.SERIAL_PORT_2));
		// HubStandIn takes data bits 5 to 8, parity 0 to 2 and any nonzero baud; the flow value
		// becomes the fourth setting.
		port.setConfig(115200, 8, 2);
		port.setFlowControl(1);
		assertArrayEquals(new int[] { 115200, 8, 2, 1 }, device.getSettings(HUB.SERIAL_PORT_2));

		// 300 bytes is more than the 100 HubStandIn takes per write command, so the data has to go
		// in several commands and come back in order through receive events.
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		port.getDataOutputStream().write(data);
		byte[] back = new byte[data.length];
		InputStream in = port.getDataInputStream();
		// A read may return fewer bytes than asked, so it loops until all 300 are back.
		for (int offset = 0; offset < back.length;)
			offset += in.read(back, offset, back.length - offset);
		assertArrayEquals(data, back);

		port.close();
		assertFalse(device.isEnabled(HUB.SERIAL_PORT_2));
		assertFalse(port.isActive());
		try {
			port.getDataOutputStream().write(1);
			fail();
		} catch (IOException e) {
			assertEquals("The port is closed", e.getMessage());
		}
	}

	@Test
	public void refusesABadSetting() throws Exception {
		SerialPort port = hub.getSerialPort(HUB.SERIAL_PORT_1);
		// Nine data bits are out of range; each refusal is followed by a valid setting with a new
		// baud (2400, 4800, up to 12000), so a reply taken for the wrong command shows up as stale
		// settings.
		for (int round = 0; round < 5; round++) {
			try {
				port.setConfig(9600, 9, 0);
				fail();
			} catch (HUBException e) {
				assertEquals(HUB.STATUS_INVALID_PARAMETER, e.getStatusCode());
			}
			// The refusal's reply is not taken for the next command's.
			port.setConfig(2400 * (round + 1), 8, 1);
			assertArrayEquals(new int[] { 2400 * (round + 1), 8, 1, 0 }, device.getSettings(HUB.SERIAL_PORT_1));
		}

		// Nor is a refusal that comes after its command has timed out.
		device.setDelay(1500);
		// Each reply now waits 1.5 s, and HUB gives up first with its timeout.
		try {
			port.setConfig(9600, 9, 0);
			fail();
		} catch (IOException e) {
			assertEquals("The operation timeout expired", e.getMessage());
		}
		device.setDelay(0);
		// Gives the late refusal time to reach HUB before the next command's reply.
		Thread.sleep(1000);
		port.setConfig(4800, 7, 2);
		assertArrayEquals(new int[] { 4800, 7, 2, 0 }, device.getSettings(HUB.SERIAL_PORT_1));
	}

	@Test
	public void failsWhenClosed() throws IOException {
		hub.close();
		try {
			hub.getIdent();
			fail();
		} catch (IOException e) {
			// The hub is closed.
		}
	}
}
