/*
 * Exercises ControlIC against the MultiReader singleton, on which each test lays a blank Mifare 1K
 * card with serial 12 34 56 78. FindCardOnce and FindCardLoop report through the listener, whose
 * callbacks this class records in volatile fields and waits for by idling the main looper between
 * short sleeps. Three tests call init to set the old and new keys and trailers, then find a card
 * before reading or writing blocks and sectors, checking the results and getErrorMsg. setUp
 * reopens the shared reader and removes cards left by earlier tests.
 */
package com.velderix.Readerlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.synjones.multireaderlib.MultiReader;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlICTest {
	private static final byte[] SERIAL = { 0x12, 0x34, 0x56, 0x78 };
	/**
	 * Twelve hex digits, six key bytes; init passes it as the new key and builds the new trailer
	 * as key A, access bytes FF078069, key B from it.
	 */
	private static final String NEW_KEY = "A0A1A2A3A4A5";
	private final MultiReader reader = MultiReader.getReader();
	private ControlIC control;
	/**
	 * Volatile so that a callback fired on another thread is seen by awaitReport's polling loop.
	 */
	private volatile byte[] found;
	private volatile int fails;

	@Before
	public void setUp() {
		reader.openReader();
		reader.removeCards();
		// A new blank card each time, every trailer holding FFFFFFFFFFFF as key A and key B, so
		// writes and rekeys never carry over between tests.
		reader.putM1Card(SERIAL);
		control = new ControlIC(reader, RuntimeEnvironment.getApplication());
		control.setReadWriteInterface(new ControlIC.IReadWriteListener() {
			@Override
			public void OnFindSuccess(byte[] cardid) {
				// Keeps 9 bytes, enough for the serial, the 2-byte type and the 1-byte size
				// checked in findsACardOnce.
				found = Arrays.copyOf(cardid, 9);
			}

			@Override
			public void OnFindFail() {
				fails++;
			}

			@Override
			public void OnReadError() {
			}
		});
	}

	private void awaitReport() throws InterruptedException {
		// Up to 300 rounds of 20 ms, about 6 s, ending early once either callback has fired; on
		// timeout it returns quietly and the caller's asserts fail.
		for (int i = 0; i < 300 && found == null && fails == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private void find() throws InterruptedException {
		// Cleared first so that a card found by an earlier call cannot end the wait.
		found = null;
		control.FindCardOnce(500);
		awaitReport();
		assertNotNull(found);
	}

	private void init() {
		// Old key FFFFFFFFFFFF matches the blank card; the two trailers are the blank one and one
		// built from NEW_KEY, between which ChangNewPass and ChangOldPass switch a sector in
		// rekeysASector.
		control.initIcControl(16, "FFFFFFFFFFFF", NEW_KEY, "FFFFFFFFFFFFFF078069FFFFFFFFFFFF",
				NEW_KEY + "FF078069" + NEW_KEY);
	}

	@Test
	public void findsACardOnce() throws Exception {
		find();
		assertArrayEquals(SERIAL, control.getCardNo(found));
		assertArrayEquals(new byte[] { 0x00, 0x04 }, control.getCardType(found));
		assertArrayEquals(new byte[] { 0x08 }, control.getCardSize(found));
	}

	@Test
	public void reportsNoCard() throws Exception {
		reader.removeCards();
		// With nothing on the reader, exactly one OnFindFail and an error message are expected.
		control.FindCardOnce(100);
		awaitReport();
		assertEquals(1, fails);
		assertEquals("未检测到考勤卡", control.getErrorMsg());
	}

	@Test
	public void findLoopReportsACardLaidLater() throws Exception {
		reader.removeCards();
		control.FindCardLoop(1000);
		Thread.sleep(100);
		// Laid 100 ms after the loop started, so only a later poll of the running loop can report
		// it.
		reader.putM1Card(SERIAL);
		awaitReport();
		control.stopFindLoop();
		control.FindCardLoop(1000);
		// One RecvThread after stop and restart shows the earlier loop thread is not left running
		// beside the new one.
		assertEquals(1, loopThreads());
		control.ExitProgram();
		// ExitProgram must have ended the loop thread by the time it returns.
		assertEquals(0, loopThreads());
		assertArrayEquals(SERIAL, control.getCardNo(found));
	}

	private long loopThreads() {
		// Counts by class across the whole JVM, so a loop thread left alive by another test would
		// count too.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof IcDevice.RecvThread).count();
	}

	@Test
	public void downloadKeyFallsBackToTheSecondKey() {
		assertTrue(control.findcard());
		// DownloadKey succeeds when either key opens the card: the first key, FF, matches here;
		// next only the second does; last, neither NEW_KEY nor B0B1B2B3B4B5 matches the FF
		// trailer.
		assertTrue(control.DownloadKey(0, 4, "FFFFFFFFFFFF", NEW_KEY));
		assertTrue(control.DownloadKey(0, 4, NEW_KEY, "FFFFFFFFFFFF"));
		assertFalse(control.DownloadKey(0, 4, NEW_KEY, "B0B1B2B3B4B5"));
	}

	@Test
	public void writesAndReadsRawBlocks() {
		control.findcard();
		// Blocks 4, 5 and 6 all lie in sector 1 (block / 4), so this one key opens all three
		// writes.
		control.DownloadKey(0, 4, "FFFFFFFFFFFF", "");
		// With false the string is hex: 0102ABCD becomes bytes 01 02 AB CD and the rest of the
		// 16-byte block reads as zero.
		assertTrue(control.WriteBlock(4, "0102ABCD", false));
		assertEquals("0x01,0x02,0xAB,0xCD,0x00,", IcDevice.bytesToHexString(control.ReadBlock(4), 5));
		assertTrue(control.WriteBlock(5, "Hi", true));
		// hex2bin stops at the first zero byte, so the zero-padded block reads back as Hi.
		assertEquals("Hi", Coding.hex2bin(control.ReadBlock(5)));
		byte[] raw = new byte[16];
		// A nonzero last byte checks that all 16 bytes are written and read back.
		raw[15] = 7;
		assertTrue(control.WriteBlock(6, raw));
		assertArrayEquals(raw, control.ReadBlock(6));
	}

	@Test
	public void writesAndReadsTextByBlockAndBySector() throws Exception {
		init();
		find();
		assertTrue(control.WriteICControl(0, 1, "first sector", true));
		assertEquals("first sector", control.ReadICControl2(0, 1, true));
		assertTrue(control.WriteICControl(9, "by block", true));
		assertEquals("by block", control.ReadICControl(9, true));
		// 34 bytes: block 5 holds "a text that runs", block 6 " over three bloc", and "ks" goes to
		// block 8, skipping block 7, the trailer of sector 1.
		String text = "a text that runs over three blocks";
		assertTrue(control.WriteICControl(5, text, 3, true));
		assertEquals(text, control.ReadICControl(1, 1, 3, true));
		assertEquals(" over three bloc", Coding.hex2bin(control.ReadICControlHex(6, true)));
		assertEquals("ks", control.ReadICControl(8, true));
	}

	@Test
	public void reportsTheMistakesItChecks() throws Exception {
		assertEquals("", control.ReadICControl(4, true));
		assertEquals("未设置考勤卡信息", control.getErrorMsg());
		init();
		find();
		// Twenty bytes do not fit one 16-byte block, so the write is refused and block 4 reads
		// back empty.
		assertFalse(control.WriteICControl(4, "twenty bytes of text", true));
		assertEquals("写入的数据太长", control.getErrorMsg());
		assertEquals("", control.ReadICControl(4, true));
		// Neither key given here matches the card's FF keys, so verification fails and the read
		// returns "0" rather than "".
		control.initIcControl(16, NEW_KEY, "B0B1B2B3B4B5", "", "");
		find();
		assertEquals("0", control.ReadICControl(4, true));
		assertEquals("验证考勤卡失败", control.getErrorMsg());
	}

	@Test
	public void rekeysASector() throws Exception {
		init();
		find();
		assertTrue(control.WriteICControl(4, "kept", true));
		// Block 7 is the trailer of sector 1, which holds block 4; after rekeying, the data still
		// reads back with either flag but CheckPass(4, true) fails until ChangOldPass.
		assertTrue(control.ChangNewPass(new int[] { 7 }));
		find();
		assertEquals("kept", control.ReadICControl(4, true));
		assertFalse(control.CheckPass(4, true));
		assertEquals("kept", control.ReadICControl(4, false));
		assertTrue(control.ChangOldPass(new int[] { 7 }));
		find();
		assertTrue(control.CheckPass(4, true));
	}

	@Test
	public void haltsAndEndsTransactions() {
		// PendingCard halts the card; endTrans then reports true only while the card still lies on
		// the reader.
		assertTrue(control.PendingCard());
		control.beginTrans();
		assertTrue(control.endTrans(100));
		reader.removeCards();
		assertFalse(control.endTrans(100));
	}
}
