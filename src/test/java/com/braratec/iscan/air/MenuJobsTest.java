/*
 * Drives the scan screen's menu and indicators through Phone against a ScannerStub on Phone.PORT.
 * The tests cover resolution control, resolution choice, file location, calibrate, clean, about
 * and help. Settings are checked through files in the app's cache directory. Per-network markers
 * are named after the quoted SSID with _ResCtrlY.cfg or _ResCtrlN.cfg appended. Each test starts
 * its own stub through scanner() when it needs one, and tearDown closes the phone, the stub and
 * the locale change.
 */
package com.braratec.iscan.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import fd3.ScannerStub;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
	private static final String SSID = "DIRECT-scanner";

	private final Phone m_phone = new Phone();
	private ScannerStub m_scanner = null;
	/**
	 * Captured when the test object is built, so tearDown can undo the locale that the help test
	 * sets.
	 */
	private final Locale m_locale = Locale.getDefault();

	@After
	public void tearDown() throws IOException {
		m_phone.close();
		if (m_scanner != null) {
			m_scanner.close();
		}
		Locale.setDefault(m_locale);
	}

	/**
	 * The old stub is closed first because every stub binds the same port; its close waits until
	 * the port is free.
	 */
	private void scanner(String mode, String firmware) throws IOException {
		if (m_scanner != null) {
			m_scanner.close();
		}
		m_scanner = new ScannerStub(Phone.PORT, mode, firmware);
		m_scanner.start();
	}

	private FD3Scan onScannerNetwork() {
		m_phone.joinWifi(SSID);
		m_phone.storage(100);
		return m_phone.launch();
	}

	/** The app's cache file for this network: the SSID as Wi-Fi reports it, in quotes. */
	private static File marker(String suffix) {
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), "\"" + SSID + "\"" + suffix);
	}

	private static boolean resolutionItemVisible(FD3Scan scan) {
		// A fresh menu is built and both create and prepare are run, as the system would do before
		// showing it; item 0 is treated as the resolution entry.
		Menu menu = new RoboMenu(scan);
		scan.onCreateOptionsMenu(menu);
		scan.onPrepareOptionsMenu(menu);
		return menu.getItem(0).isVisible();
	}

	private static int shownResId(Activity screen, int nImageViewId) {
		// getCreatedFromResId tells which drawable resource the indicator currently shows.
		return shadowOf(((ImageView) screen.findViewById(nImageViewId)).getDrawable()).getCreatedFromResId();
	}

	private Activity open(FD3Scan scan, int nMenuId) throws InterruptedException {
		shadowOf(scan).clickMenuItem(nMenuId);
		// Clicking only queues an intent, and runUntil opens it, so the test waits until the
		// current screen has changed.
		assertTrue(m_phone.runUntil(() -> m_phone.screen() != scan, 10));
		return m_phone.screen();
	}

	private boolean toastIs(String text, int seconds) throws InterruptedException {
		return m_phone.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), seconds);
	}

	@Test
	public void resolutionControlIsAskedOnANewNetworkAndCached() throws Exception {
		scanner("ready", "1.26");
		FD3Scan scan = onScannerNetwork();
		View indicator = scan.findViewById(R.id.imageView_resolution_info);
		// Both conditions are polled together because the resolution query runs in the background
		// after launch.
		assertTrue(m_phone.runUntil(() -> marker("_ResCtrlY.cfg").exists() && indicator.getVisibility() == View.VISIBLE, 10));
		// The Y and N markers are expected never to exist together.
		assertFalse(marker("_ResCtrlN.cfg").exists());
		assertTrue(resolutionItemVisible(scan));
	}

	@Test
	public void cachedNoResolutionControlHidesItWithoutAskingTheScanner() throws Exception {
		assertTrue(marker("_ResCtrlN.cfg").createNewFile());
		// SilentScanner counts connections on the port, so zero proves the cached N marker kept
		// the app from asking the scanner.
		try (Phone.SilentScanner silent = new Phone.SilentScanner()) {
			FD3Scan scan = onScannerNetwork();
			m_phone.run(3);
			assertEquals(0, silent.connections());
			assertEquals(View.INVISIBLE, scan.findViewById(R.id.imageView_resolution_info).getVisibility());
			assertFalse(resolutionItemVisible(scan));
		}
	}

	@Test
	public void resolutionChosenFromTheMenuIsSavedAndShown() throws Exception {
		assertTrue(marker("_ResCtrlY.cfg").createNewFile());
		FD3Scan scan = onScannerNetwork();
		shadowOf(scan).clickMenuItem(R.id.menu_resolution);
		// Item 1 is the fine choice: ResFine.cfg is written, ResStd.cfg must be absent, and the
		// indicator shows the fine drawable.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(new File(scan.getCacheDir(), "ResFine.cfg").exists());
		assertFalse(new File(scan.getCacheDir(), "ResStd.cfg").exists());
		assertEquals(R.drawable.button_fine, shownResId(scan, R.id.imageView_resolution_info));
	}

	@Test
	public void fileLocationFromTheMenuAndTheIndicatorIsSavedAndShown() throws Exception {
		// Without a card the location dialog would have no second choice to click.
		m_phone.expansionCard();
		FD3Scan scan = onScannerNetwork();
		File cardChosen = new File(scan.getCacheDir(), "iScanAir.cfg");
		shadowOf(scan).clickMenuItem(R.id.menu_file_location);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(cardChosen.exists());
		assertEquals(R.drawable.button_card, shownResId(scan, R.id.imageView_file_location_info));

		scan.findViewById(R.id.imageView_file_location_info).performClick();
		// Item 0 picks internal storage and is expected to delete iScanAir.cfg again.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertFalse(cardChosen.exists());
		assertEquals(R.drawable.button_internal, shownResId(scan, R.id.imageView_file_location_info));
	}

	/** Runs calibrate or clean from the menu to its complete message, back on FD3Scan. */
	private void runsToComplete(int nMenuId, int nButtonId, int nMsgId, int nProgressId, int nCompleteId) throws Exception {
		scanner("ready", "1.26");
		Activity screen = open(onScannerNetwork(), nMenuId);
		TextView msg = (TextView) screen.findViewById(nMsgId);
		String progress = screen.getString(nProgressId);
		screen.findViewById(nButtonId).performClick();
		// The button must stay disabled while the job runs, so it cannot be started twice.
		assertFalse(screen.findViewById(nButtonId).isEnabled());
		assertTrue(m_phone.runUntil(() -> progress.equals(msg.getText().toString()), 15));
		// Allows for the stub's go reply, its one-second wait and the end reply before the app
		// returns to FD3Scan.
		assertTrue(m_phone.runUntil(() -> m_phone.screen() instanceof FD3Scan, 60));
		assertTrue(ShadowToast.getTextOfLatestToast().contains(screen.getString(nCompleteId)));
	}

	/**
	 * Battery low and a scanner that never answers keep the screen for another try; a scanner
	 * that can't be reached returns to FD3Scan; the cancel button returns at once.
	 */
	private void errorsShowTheirMessages(int nMenuId, int nButtonId, int nCancelId) throws Exception {
		// In battlow mode the stub answers clean and calibrate with battlow instead of the go
		// reply.
		scanner("battlow", "1.26");
		FD3Scan scan = onScannerNetwork();
		Activity screen = open(scan, nMenuId);
		String battLow = screen.getString(R.string.STR_Battery_Low);
		String failed = screen.getString(R.string.STR_Connect_Failed);
		screen.findViewById(nButtonId).performClick();
		assertTrue(toastIs(battLow, 15));
		assertTrue(screen.findViewById(nButtonId).isEnabled());
		assertTrue(m_phone.screen() == screen);

		// Setting the field to null keeps tearDown from closing the stub twice and frees the port
		// for SilentScanner.
		m_scanner.close();
		m_scanner = null;
		try (Phone.SilentScanner silent = new Phone.SilentScanner()) {
			screen.findViewById(nButtonId).performClick();
			// The long wait covers the app's read timeouts against a scanner that accepts but
			// never answers.
			assertTrue(toastIs(failed, 30));
			assertTrue(m_phone.screen() == screen);
		}

		// Reset so that toastIs waits for a new failure toast instead of matching the previous
		// one.
		ShadowToast.reset();
		// Nothing listens on the port now, so the connection itself fails and the screen is
		// expected to return to FD3Scan.
		screen.findViewById(nButtonId).performClick();
		assertTrue(toastIs(failed, 15));
		assertTrue(m_phone.runUntil(() -> m_phone.screen() instanceof FD3Scan, 5));

		screen = open((FD3Scan) m_phone.screen(), nMenuId);
		screen.findViewById(nCancelId).performClick();
		assertTrue(m_phone.runUntil(() -> m_phone.screen() instanceof FD3Scan, 5));
	}

	@Test
	public void calibrateShowsProgressThenComplete() throws Exception {
		runsToComplete(R.id.menu_calibrate, R.id.button_calibrate, R.id.textView_calibrate_msg, R.string.STR_Calibrate_Progress, R.string.STR_Calibrate_Complete);
	}

	@Test
	public void calibrateErrorsShowTheirMessages() throws Exception {
		errorsShowTheirMessages(R.id.menu_calibrate, R.id.button_calibrate, R.id.button_calibrate_cancel);
	}

	@Test
	public void cleanShowsProgressThenComplete() throws Exception {
		runsToComplete(R.id.menu_clean, R.id.button_clean, R.id.textView_clean_msg, R.string.STR_Clean_Progress, R.string.STR_Clean_Complete);
	}

	@Test
	public void cleanErrorsShowTheirMessages() throws Exception {
		errorsShowTheirMessages(R.id.menu_clean, R.id.button_clean, R.id.button_clean_cancel);
	}

	@Test
	public void aboutShowsFirmwareWhoseSubVersionSetsResolutionControl() throws Exception {
		assertTrue(marker("_ResCtrlY.cfg").createNewFile());
		// Firmware 1.25 with Y cached: opening about is expected to show the firmware in brackets
		// and switch the marker to N.
		scanner("ready", "1.25");
		Activity about = open(onScannerNetwork(), R.id.menu_about);
		assertEquals("Version: 1.0  (1.25)", ((TextView) about.findViewById(R.id.textView_version)).getText().toString());
		assertTrue(marker("_ResCtrlN.cfg").exists());
		assertFalse(marker("_ResCtrlY.cfg").exists());

		about.onBackPressed();
		assertTrue(m_phone.runUntil(() -> m_phone.screen() instanceof FD3Scan, 5));
		FD3Scan scan = (FD3Scan) m_phone.screen();
		// Gives the scan screen time to read the new N marker before the indicator is checked.
		m_phone.run(2);
		assertEquals(View.INVISIBLE, scan.findViewById(R.id.imageView_resolution_info).getVisibility());

		// With no scanner, the about screen is expected to show only the app version.
		m_scanner.close();
		m_scanner = null;
		about = open(scan, R.id.menu_about);
		assertEquals("Version: 1.0", ((TextView) about.findViewById(R.id.textView_version)).getText().toString());
	}

	@Test
	public void helpShowsTheImageForTheLanguageAndEnglishOtherwise() throws Exception {
		Locale.setDefault(Locale.GERMANY);
		Activity help = open(onScannerNetwork(), R.id.menu_help);
		assertTrue(shadowOf((WebView) help.findViewById(R.id.webView_Help)).getLastLoadedUrl().endsWith("s400w_help_de.jpg"));

		// The locale is set before going back, so the reopened help screen picks the English
		// image.
		Locale.setDefault(Locale.US);
		help.onBackPressed();
		assertTrue(m_phone.runUntil(() -> m_phone.screen() instanceof FD3Scan, 5));
		help = open((FD3Scan) m_phone.screen(), R.id.menu_help);
		assertTrue(shadowOf((WebView) help.findViewById(R.id.webView_Help)).getLastLoadedUrl().endsWith("s400w_help_en.jpg"));
	}
}
