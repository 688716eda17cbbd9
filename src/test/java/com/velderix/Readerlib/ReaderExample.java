/*
 * Runs the library end to end as an app would, printing results instead of asserting them. It
 * registers the notification sound, creates a ttyS3 port file in a temporary folder, lays an ID
 * card and an M1 card on the shared reader, connects through PadDevice, reads the ID card with
 * IdDevice and works the M1 card with ControlIC. The M1 steps keep this order: find the card,
 * initIcControl, write and read a sector and a run of blocks, rekey sector 1, find again and read
 * with the rekeyed flag. The last write gives one block 20 bytes and prints the resulting error.
 */
package com.velderix.Readerlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;

import com.synjones.idcard.IDCard;
import com.synjones.multireaderlib.MultiReader;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The library used as an app would: mvn test -Dtest=ReaderExample. Robolectric is the Android
 * host, and the cards lie on the stand-in reader of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
	/**
	 * Card info from the last OnFindSuccess; null while a find is pending.
	 */
	private byte[] cardInfo;

	private void find(ControlIC control) throws InterruptedException {
		cardInfo = null;
		control.FindCardOnce(1000);
		// Polls until OnFindSuccess sets cardInfo, idling the main looper each round so posted
		// reports run.
		while (cardInfo == null) {
			Thread.sleep(20);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void run() throws Exception {
		// The host's part: the notification sound, a serial port file, the cards on the reader.
		Context context = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Settings.System.DEFAULT_NOTIFICATION_URI),
				new ShadowMediaPlayer.MediaInfo(100, 0));
		File dir = Files.createTempDirectory("serialport").toFile();
		new File(dir, "ttyS3").createNewFile();
		// Set before PadDevice is constructed, since that is when the port file must be found.
		System.setProperty("serialport.dir", dir.getPath());
		MultiReader.getReader().putIdCard(new IDCard("Zhang San", "110101199001011234",
				Bitmap.createBitmap(102, 126, Bitmap.Config.ARGB_8888)));
		MultiReader.getReader().putM1Card(new byte[] { 0x12, 0x34, 0x56, 0x78 });

		new PadDevice(context);
		System.out.println("connected: " + PadDevice.btConnect);

		IdDevice idDevice = new IdDevice(PadDevice.Reader, context);
		idDevice.setReadInterface(new IdDevice.IReadListener() {
			@Override
			public void OnReadInfo(IDCard idCard, Bitmap photo) {
				// For the card laid above this prints Zhang San, its number and photo 102x126.
				System.out.println("ID card: " + idCard.getName() + ", " + idCard.getNumber() + ", photo "
						+ photo.getWidth() + "x" + photo.getHeight());
			}

			@Override
			public void onReadError() {
				System.out.println("ID card read error");
			}
		});
		idDevice.ReadOnce();
		// ReadOnce's report is delivered once the main looper is idled.
		Shadows.shadowOf(Looper.getMainLooper()).idle();

		ControlIC control = new ControlIC(PadDevice.Reader, context);
		control.setReadWriteInterface(new ControlIC.IReadWriteListener() {
			@Override
			public void OnFindSuccess(byte[] cardid) {
				cardInfo = cardid;
			}

			@Override
			public void OnFindFail() {
				System.out.println("no M1 card: " + control.getErrorMsg());
			}

			@Override
			public void OnReadError() {
			}
		});
		find(control);
		// The 4-byte serial prints as 0x12,0x34,0x56,0x78,.
		System.out.println("M1 card: " + IcDevice.bytesToHexString(control.getCardNo(cardInfo), 4));

		String newKey = "A0A1A2A3A4A5";
		control.initIcControl(16, "FFFFFFFFFFFF", newKey, "FFFFFFFFFFFFFF078069FFFFFFFFFFFF",
				newKey + "FF078069" + newKey);
		System.out.println("write sector 1: " + control.WriteICControl(1, 0, "Li Si", true));
		// The 26-byte text fills block 8 and 10 bytes of block 9, both in sector 2, whose trailer
		// is block 11.
		System.out.println("write blocks 8..: " + control.WriteICControl(8, "a text over several blocks", 2, true));
		System.out.println("read sector 1: " + control.ReadICControl2(1, 0, true));
		System.out.println("read blocks 8..: " + control.ReadICControl(8, 2, true));
		// Block 7 is sector 1's trailer; the card is found again before further use, as in
		// ControlICTest.
		System.out.println("re-key sector 1: " + control.ChangNewPass(new int[] { 7 }));
		find(control);
		// False is the flag under which ControlICTest also reads a rekeyed sector.
		System.out.println("read with the new key: " + control.ReadICControl2(1, 0, false));
		// Twenty bytes exceed a 16-byte block, so this prints false and the too-long message.
		System.out.println("write 20 bytes to one block: " + control.WriteICControl(9, "twenty bytes of text", true)
				+ ", " + control.getErrorMsg());
	}
}
