/*
 * Runs whole scan jobs through Phone against a ScannerStub on Phone.PORT, from the Scan button
 * through preview and save screens back to FD3Scan. The tests check the saved JPEG in the pictures
 * folder, the toasts shown, and the error paths. The error paths cover scanner refusals, an
 * unreachable or silent scanner, a stalled JPEG transfer, a missing folder and too little space.
 * Waiting is done with Phone.runUntil, and tearDown closes the phone and the current stub.
 */
package com.braratec.iscan.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fd3.ScannerStub;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanJobTest {
	private final Phone m_phone = new Phone();
	private ScannerStub m_scanner = null;

	@After
	public void tearDown() throws IOException {
		m_phone.close();
		if (m_scanner != null) {
			m_scanner.close();
		}
	}

	/**
	 * The firmware is fixed at 1.26, so resolution control is on for these scans.
	 */
	private void scanner(String mode) throws IOException {
		if (m_scanner != null) {
			m_scanner.close();
		}
		m_scanner = new ScannerStub(Phone.PORT, mode, "1.26");
		m_scanner.start();
	}

	private FD3Scan onScannerNetwork(int nFreeMiB) {
		m_phone.joinWifi("DIRECT-scanner");
		// 100 MiB is treated as enough free space and 3 MiB as too little.
		m_phone.storage(nFreeMiB);
		return m_phone.launch();
	}

	private FD3Save scan(FD3Scan scan) throws Exception {
		scan.findViewById(R.id.button_Scan).performClick();
		// Waits in three stages with growing limits. First FD3Prev opens. Then the preview image
		// appears after the stub has sent the 825 rows of its 75-dpi page, in 42 batches 60 ms
		// apart, plus one second. Finally FD3Save opens once the JPEG has arrived.
		assertTrue(m_phone.runUntil(() -> m_phone.screen() instanceof FD3Prev, 10));
		ImageView preview = (ImageView) m_phone.screen().findViewById(R.id.imageView_Prev);
		assertTrue(m_phone.runUntil(() -> preview.getDrawable() != null, 30));
		assertTrue(m_phone.runUntil(() -> m_phone.screen() instanceof FD3Save, 60));
		return (FD3Save) m_phone.screen();
	}

	private static File[] pictures(String suffix) {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles((dir, name) -> name.endsWith(suffix));
	}

	private static int width(File jpeg) throws IOException {
		return ImageIO.read(jpeg).getWidth();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private boolean backOnFD3Scan() throws InterruptedException {
		return m_phone.runUntil(() -> m_phone.screen() instanceof FD3Scan, 5);
	}

	@Test
	public void standardScanIsSavedAndHandedToTheMediaScanner() throws Exception {
		scanner("ready");
		FD3Save save = scan(onScannerNetwork(100));
		File jpeg = pictures(".jpg")[0];
		// The standard page is 2560 * 300 / 300 = 2560 pixels wide.
		assertEquals(2560, width(jpeg));
		// No .bmp file is expected to be left next to the JPEG.
		assertEquals(0, pictures(".bmp").length);

		save.findViewById(R.id.button_Save).performClick();
		assertTrue(backOnFD3Scan());
		assertTrue(jpeg.exists());
		// The saved path must have reached the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(jpeg.getAbsolutePath()));
		assertEquals(save.getString(R.string.STR_Save_To), toast());
	}

	@Test
	public void fineScanChosenOnTheIndicatorIsDeletedOnCancel() throws Exception {
		scanner("ready");
		FD3Scan scan = onScannerNetwork(100);
		View indicator = scan.findViewById(R.id.imageView_resolution_info);
		// The indicator appears only once resolution control is known, so it is clicked only after
		// that.
		assertTrue(m_phone.runUntil(() -> indicator.getVisibility() == View.VISIBLE, 5));
		indicator.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

		FD3Save save = scan(scan);
		File jpeg = pictures(".jpg")[0];
		// A fine scan is 2560 * 600 / 300 = 5120 pixels wide.
		assertEquals(5120, width(jpeg));
		save.findViewById(R.id.button_Cancel).performClick();
		assertTrue(backOnFD3Scan());
		assertFalse(jpeg.exists());
		assertEquals(save.getString(R.string.STR_File_Not_Save), toast());
	}

	@Test
	public void backOnTheSaveScreenDeletesTheScan() throws Exception {
		scanner("ready");
		FD3Save save = scan(onScannerNetwork(100));
		File jpeg = pictures(".jpg")[0];
		save.onBackPressed();
		assertTrue(backOnFD3Scan());
		assertFalse(jpeg.exists());
	}

	@Test
	public void scannerRefusalsShowTheirMessages() throws Exception {
		FD3Scan scan = onScannerNetwork(100);
		// Each stub mode is paired with its expected toast; in busy mode the stub replies devbusy,
		// and the app is expected to show the connect-failed text.
		String[][] refusals = {
			{ "nopaper", scan.getString(R.string.STR_No_Paper) },
			{ "battlow", scan.getString(R.string.STR_Battery_Low) },
			{ "busy", scan.getString(R.string.STR_Connect_Failed) },
		};
		for (String[] refusal : refusals) {
			// A new stub is started for each refusal on the same port, while the same scan screen
			// stays open.
			scanner(refusal[0]);
			View button = scan.findViewById(R.id.button_Scan);
			button.performClick();
			assertTrue(refusal[0], m_phone.runUntil(() -> refusal[1].equals(toast()), 10));
			assertTrue(button.isEnabled());
			assertTrue(m_phone.screen() == scan);
			// Only the no-paper refusal is also expected to change the status text.
			if (refusal[0].equals("nopaper")) {
				assertEquals(refusal[1], ((TextView) scan.findViewById(R.id.textView_Status)).getText().toString());
			}
		}
	}

	@Test
	public void unreachableScannerFailsAtOnceAndSilentOneAfterOneRetry() throws Exception {
		FD3Scan scan = onScannerNetwork(100);
		String failed = scan.getString(R.string.STR_Connect_Failed);
		scan.findViewById(R.id.button_Scan).performClick();
		// With nothing listening on the port, the scan is expected to fail quickly.
		assertTrue(m_phone.runUntil(() -> failed.equals(toast()), 10));
		assertTrue(scan.findViewById(R.id.button_Scan).isEnabled());

		ShadowToast.reset();
		try (Phone.SilentScanner silent = new Phone.SilentScanner()) {
			scan.findViewById(R.id.button_Scan).performClick();
			assertTrue(m_phone.runUntil(() -> failed.equals(toast()), 20));
			// Two connections are one attempt plus one retry, and the single toast shows the
			// failure is reported once.
			assertEquals(2, silent.connections());
			assertEquals(1, ShadowToast.shownToastCount());
		}

		// A silent scanner that then answers no paper: the retry's reply is shown.
		try (Phone.SilentScanner silent = new Phone.SilentScanner()) {
			scan.findViewById(R.id.button_Scan).performClick();
			// The silent listener is closed after the first connection, and the nopaper stub then
			// takes the port, so the retry gets the no-paper reply.
			assertTrue(m_phone.runUntil(() -> silent.connections() == 1, 5));
		}
		scanner("nopaper");
		String noPaper = scan.getString(R.string.STR_No_Paper);
		assertTrue(m_phone.runUntil(() -> noPaper.equals(toast()), 20));
		assertTrue(scan.findViewById(R.id.button_Scan).isEnabled());
	}

	@Test
	public void scannerStoppingBeforeTheJpegEndsTimesOutBackToTheScanScreen() throws Exception {
		FD3Scan scan = onScannerNetwork(100);
		String lowWiFi = scan.getString(R.string.STR_Low_WiFi);
		// nojpegsize never answers the size request, and halfjpeg sends only half of the JPEG
		// data.
		for (String stall : new String[] { "nojpegsize", "halfjpeg" }) {
			scanner(stall);
			ShadowToast.reset();
			scan.findViewById(R.id.button_Scan).performClick();
			assertTrue(m_phone.runUntil(() -> m_phone.screen() instanceof FD3Prev, 10));
			View progress = m_phone.screen().findViewById(R.id.progressBar_Prev);
			// A visible progress bar is taken to mean the app is now waiting for the JPEG.
			assertTrue(stall, m_phone.runUntil(() -> progress.getVisibility() == View.VISIBLE, 30));
			// Moving the clock forward 100 seconds triggers the app's timeout without waiting that
			// long in real time.
			ShadowSystemClock.advanceBy(Duration.ofSeconds(100));
			assertTrue(stall, m_phone.runUntil(() -> lowWiFi.equals(toast()), 10));
			assertTrue(backOnFD3Scan());
			// No partial JPEG is expected to be kept.
			assertEquals(0, pictures(".jpg").length);
			// Returning creates a new FD3Scan, so the next round must use that instance.
			scan = (FD3Scan) m_phone.screen();
		}
	}

	@Test
	public void scanIntoAMissingPicturesFolderReturnsToTheScanScreen() throws Exception {
		scanner("ready");
		FD3Scan scan = onScannerNetwork(100);
		// The folder is deleted after launch, so writing the scan is expected to fail with the
		// write-error toast.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).delete();
		scan.findViewById(R.id.button_Scan).performClick();
		assertTrue(m_phone.runUntil(() -> scan.getString(R.string.STR_Write_File_Error).equals(toast()), 30));
		assertTrue(backOnFD3Scan());
	}

	@Test
	public void tooLittleSpaceRefusesTheScan() throws Exception {
		scanner("ready");
		FD3Scan scan = onScannerNetwork(3);
		scan.findViewById(R.id.button_Scan).performClick();
		// No runUntil comes before this check, so the refusal toast must be shown during the click
		// itself.
		assertEquals(scan.getString(R.string.STR_Write_File_Error), toast());
		m_phone.run(1);
		assertTrue(m_phone.screen() == scan);
		assertTrue(scan.findViewById(R.id.button_Scan).isEnabled());
	}

	@Test
	public void tooLittleSpaceWithACardSwitchesToTheCard() throws Exception {
		m_phone.expansionCard();
		FD3Scan scan = onScannerNetwork(3);
		scan.findViewById(R.id.button_Scan).performClick();
		// With a card present, the toast also tells the user about the switch, and iScanAir.cfg is
		// written, which is the same file as the card choice in the menu.
		assertEquals(scan.getString(R.string.STR_Write_File_Error) + "\n" + scan.getString(R.string.STR_Change2ExpansionSD), toast());
		assertTrue(new File(scan.getCacheDir(), "iScanAir.cfg").exists());
	}
}
