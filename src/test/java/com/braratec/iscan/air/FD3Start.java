package com.braratec.iscan.air;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import fd3.ScannerStub;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start command: the host's part only. Starts the scanner stand-in on 127.0.0.1, joins a
 * "DIRECT-" network with storage space, opens FD3Scan, prints its status text and saves a PNG
 * screenshot to target/FD3Scan.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FD3Start {
	@Test
	public void start() throws Exception {
		try (ScannerStub scanner = new ScannerStub(Phone.PORT, "ready", "1.26"); Phone phone = new Phone()) {
			scanner.start();
			phone.joinWifi("DIRECT-scanner");
			phone.storage(100);
			FD3Scan scan = phone.launch();
			phone.run(2);
			System.out.println("FD3Scan status: " + ((TextView) scan.findViewById(R.id.textView_Status)).getText());
			View root = scan.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (OutputStream out = new FileOutputStream("target/FD3Scan.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/FD3Scan.png");
		}
	}
}
