/*
 * Checks LineaPro.getInformation against a LineaStandIn that answers command 1 with the given
 * string. informationOf builds a new device and socket for each call and closes both in finally,
 * also when the call throws.
 */
package com.mirivo.api.linea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;

import com.mirivo.stubs.LineaStandIn;

public class LineaProTest {

	private static LineaProInformation informationOf(String information) throws IOException {
		LineaStandIn device = new LineaStandIn(information);
		device.listen(0);
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), device.getPort());
		try {
			return new LineaPro(socket.getInputStream(), socket.getOutputStream()).getInformation();
		} finally {
			socket.close();
			device.close();
		}
	}

	@Test
	public void readsTheInformation() throws IOException {
		// The five fields are separated by '|'; the has... answers are asserted from these strings
		// alone.
		LineaProInformation info = informationOf("SN42|Maker|LineaS|1BPM|3.10");
		assertEquals("SN42", info.getSerialNumber());
		assertEquals("Maker", info.getManifaturer());
		assertEquals("LineaS", info.getName());
		assertEquals("1BPM", info.getModel());
		assertEquals("3.10", info.getVersion());
		assertTrue(info.hasBarcodeEngine());
		assertTrue(info.hasMagneticHead());
		assertFalse(info.hasNewlandEngine());
		assertFalse(info.hasEncryptedMagneticHead());
		assertFalse(info.hasExternalSpeaker());

		info = informationOf("SN43|Maker|Linea|NBCMAM|3.10");
		assertTrue(info.hasBarcodeEngine());
		assertTrue(info.hasMagneticHead());
		assertFalse(info.hasOpticodeEngine());
		assertFalse(info.hasStandardMagneticHead());
	}

	@Test
	public void reportsNoInformation() throws IOException {
		try {
			// With no information LineaStandIn replies status 10 and no data; LineaPro reads the
			// empty data first and then throws with that status.
			informationOf(null);
			fail();
		} catch (LineaProException e) {
			assertEquals(LineaProException.ERROR_NO_DATA, e.getErrorCode());
			assertEquals("No data", e.getMessage());
		}
	}
}
