package com.braratec.iscan.air;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Hands a saved file to Android's media scanner, so that the gallery and other apps see it.
 */
public class MyMediaScanner {
	public MyMediaScanner(Context context, File file) {
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
	}
}
