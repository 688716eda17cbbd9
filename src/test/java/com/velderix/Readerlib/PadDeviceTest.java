/*
 * Exercises PadDevice, which connects the shared reader over the port file ttyS3 in the folder
 * named by serialport.dir. There the port is a plain file, appended to on send and read from its
 * start, so sent bytes come back like a loopback plug. setUp resets the static btConnect and
 * Reader fields, since each PadDevice sets them.
 */
package com.velderix.Readerlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.synjones.multireaderlib.MultiReader;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PadDeviceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File port;

	@Before
	public void setUp() throws Exception {
		PadDevice.btConnect = false;
		PadDevice.Reader = null;
		System.setProperty("serialport.dir", folder.getRoot().getPath());
		port = new File(folder.getRoot(), "ttyS3");
	}

	@Test
	public void connectsToTheReaderThroughThePort() throws Exception {
		port.createNewFile();
		new PadDevice(RuntimeEnvironment.getApplication());
		assertTrue(PadDevice.btConnect);
		assertSame(MultiReader.getReader(), PadDevice.Reader);
	}

	@Test
	public void staysDisconnectedWithoutAPort() {
		new PadDevice(RuntimeEnvironment.getApplication());
		assertFalse(PadDevice.btConnect);
	}

	@Test
	public void sendsReceivesAndClears() throws Exception {
		port.createNewFile();
		PadDevice pad = new PadDevice(RuntimeEnvironment.getApplication());
		byte[] buf = new byte[8];
		// Nothing sent yet, so nothing is received.
		assertEquals(0, pad.recvData(buf, 3));
		// Length 3 sends only 1, 2, 3; recvData(buf, 3) returns 3 and places them at offsets 3 to
		// 5, giving 0,0,0,1,2,3,0,0.
		pad.sendData(new byte[] { 1, 2, 3, 9 }, 3);
		assertEquals(3, pad.recvData(buf, 3));
		assertArrayEquals(new byte[] { 0, 0, 0, 1, 2, 3, 0, 0 }, buf);
		pad.sendData(new byte[] { 4, 5 }, 2);
		// clear drops the unread 4, 5, so nothing more is received.
		pad.clear();
		assertEquals(0, pad.recvData(buf, 0));
	}

	@Test
	public void disconnectClosesThePort() throws Exception {
		port.createNewFile();
		PadDevice pad = new PadDevice(RuntimeEnvironment.getApplication());
		pad.disconncetBuletooth();
		assertFalse(PadDevice.btConnect);
		pad.sendData(new byte[] { 1, 2 }, 2);
		// After disconnecting, sendData writes nothing: the port file stays at length 0.
		assertEquals(0, port.length());
	}
}
