/*
 * Exercises IdDevice's ID card reading through the reader that PadDevice connects over a serial
 * port file in a temporary folder. setUp registers a notification sound with the shadow media
 * player, creates the ttyS3 file, constructs PadDevice and clears the shared reader; tests then
 * lay an IDCard on the MultiReader singleton and check what reaches the listener. Reports come
 * through the main looper, so tests idle it before asserting, and threaded reads are awaited by
 * polling the size of the recorded list.
 */
package com.velderix.Readerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;

import com.synjones.idcard.IDCard;
import com.synjones.multireaderlib.MultiReader;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class IdDeviceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final List<IDCard> cards = new ArrayList<>();
	private final List<Bitmap> photos = new ArrayList<>();
	private IdDevice device;
	private IDCard card;

	@Before
	public void setUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Gives the default notification sound a 100 ms clip so the beep checked in
		// readsACardOnceAndBeeps can play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Settings.System.DEFAULT_NOTIFICATION_URI),
				new ShadowMediaPlayer.MediaInfo(100, 0));
		// Port files are looked up in the temporary folder; ttyS3 must exist there before
		// PadDevice is constructed.
		System.setProperty("serialport.dir", folder.getRoot().getPath());
		new File(folder.getRoot(), "ttyS3").createNewFile();
		new PadDevice(context);
		// PadDevice.Reader is the MultiReader singleton, so cards left by earlier tests are
		// cleared here.
		PadDevice.Reader.removeCards();
		card = new IDCard("Zhang San", "110101199001011234", Bitmap.createBitmap(102, 126, Bitmap.Config.ARGB_8888));
		device = new IdDevice(PadDevice.Reader, context);
		device.setReadInterface(new IdDevice.IReadListener() {
			@Override
			public void OnReadInfo(IDCard idCard, Bitmap photo) {
				// A null card is recorded too, which reportsNullWithoutACard relies on.
				cards.add(idCard);
				photos.add(photo);
			}

			@Override
			public void onReadError() {
			}
		});
	}

	@Test
	public void readsACardOnceAndBeeps() throws Exception {
		MultiReader.getReader().putIdCard(card);
		device.ReadOnce();
		shadowOf(Looper.getMainLooper()).idle();
		// The listener must receive the very card object and its photo.
		assertSame(card, cards.get(0));
		assertSame(card.getPhoto(), photos.get(0));
		// mediaPlayer is private, so it is read by reflection to check that a beep is playing.
		Field player = IdDevice.class.getDeclaredField("mediaPlayer");
		player.setAccessible(true);
		assertTrue(((MediaPlayer) player.get(device)).isPlaying());
	}

	@Test
	public void reportsNullWithoutACard() {
		device.ReadOnce();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, cards.size());
		// With no card, ReadOnce still reports once, with a null IDCard.
		assertNull(cards.get(0));
	}

	private void awaitReports(int count) throws InterruptedException {
		// Up to 150 rounds of 20 ms, about 3 s, idling after each sleep so posted reports run.
		for (int i = 0; i < 150 && cards.size() < count; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void readsOnceOnAThread() throws Exception {
		MultiReader.getReader().putIdCard(card);
		device.ReadLoopCard();
		// A second call while the first read is pending must not add a report: the 200 ms wait and
		// count of 1 check this.
		device.ReadLoopCard();
		awaitReports(1);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, cards.size());
		assertSame(card, cards.get(0));
		// With the first read finished, a new call starts another read, giving the second report.
		device.ReadLoopCard();
		awaitReports(2);
		device.cancelReadThread();
		assertEquals(2, cards.size());
	}

	@Test
	public void cancelStopsTheThreadBeforeItReads() {
		MultiReader.getReader().putIdCard(card);
		device.ReadLoopCard();
		// Cancelling straight after starting must stop the thread before it reads, so no report
		// arrives.
		device.cancelReadThread();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cards.isEmpty());
	}

	@Test
	public void readsNoCardWhileAsleep() {
		MultiReader.getReader().putIdCard(card);
		// After ExitProgram the card on the reader is not read and ReadOnce reports null.
		device.ExitProgram();
		device.ReadOnce();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(cards.get(0));
	}
}
