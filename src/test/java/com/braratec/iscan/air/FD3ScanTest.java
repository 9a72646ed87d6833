/*
 * Checks how the scan screen reacts to the current Wi-Fi network, using Robolectric. Phone sets
 * the SSID before launch, and status reads the status TextView. A "DIRECT-" SSID is expected to
 * show the connected text. Any other SSID is expected to show the disconnected text, with a dialog
 * both on opening and on pressing Scan, while Scan stays enabled.
 */
package com.braratec.iscan.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FD3ScanTest {
	private final Phone m_phone = new Phone();

	@After
	public void tearDown() {
		m_phone.close();
	}

	private static String status(FD3Scan scan) {
		return ((TextView) scan.findViewById(R.id.textView_Status)).getText().toString();
	}

	@Test
	public void opensOnScannerNetworkWithStatusText() {
		m_phone.joinWifi("DIRECT-scanner");
		FD3Scan scan = m_phone.launch();
		assertEquals(scan.getString(R.string.STR_Wifi_Connect), status(scan));
	}

	@Test
	public void otherNetworkShowsDisconnectDialogAtStartAndOnScan() {
		m_phone.joinWifi("HomeNet");
		FD3Scan scan = m_phone.launch();
		assertEquals(scan.getString(R.string.STR_Wifi_Disconnect), status(scan));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(scan.getString(R.string.STR_Wifi_Disconnect_Description), shadowOf(dialog).getMessage().toString());
		// Dismissing first means the later isShowing check passes only if pressing Scan shows the
		// dialog again.
		dialog.dismiss();

		scan.findViewById(R.id.button_Scan).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(scan.findViewById(R.id.button_Scan).isEnabled());
	}
}
