/*
 * Shows the scanned JPEG produced by FD3Prev and lets the user keep or discard it. onCreate reads
 * the file name, locations and screen size from the intent, records the JPEG's byte size, deletes
 * leftover preview bitmaps and decodes a downsampled copy for display. Save passes the file to
 * MyMediaScanner and keeps it, while Cancel and Back delete it. Every exit deletes any PDF path
 * set by convertJpg2Pdf, recycles the bitmap, shows a toast and returns to FD3Scan.
 */
package com.braratec.iscan.air;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

public class FD3Save extends Activity {
	private static final String TAG = "FD3Save";
	
	private ImageView m_ctrlImageViewJpeg = null;
	private Button m_ctrlBtnSave = null;
	private Button m_ctrlBtnCancel = null;
	private String m_strJpegFile = null;	
	/**
	 * Set only by convertJpg2Pdf; while it is null, no PDF deletion happens.
	 */
	private String m_strPdfFile = null;
	private Bitmap m_saveBmp = null;
	private File m_jpegFile = null;
	/**
	 * Byte size and dimensions are recorded in onCreate for Jpeg2Pdf_Init.
	 */
	private long m_lJpegSize = 0;
	private int m_nPicW = 0;
	private int m_nPicH = 0;
	private String m_strFileLocation = null;
	private String m_strDiscLocation = null;
	
	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.activity_fd3_save);
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		
		m_ctrlImageViewJpeg = (ImageView)findViewById(R.id.imageView_Save);	
		
		Bundle bundleFromScan = getIntent().getExtras();
		m_strJpegFile = bundleFromScan.getString("FILE_NAME");
		m_strFileLocation = bundleFromScan.getString("FILE_LOCATION");
		m_strDiscLocation = bundleFromScan.getString("DISC_LOCATION");
		int nScreenWidth = bundleFromScan.getInt("SCREEN_WIDTH");
		int nScreenHeight = bundleFromScan.getInt("SCREEN_HEIGHT");
		
		m_jpegFile = new File(m_strJpegFile);
		// length() returns 0 for a missing file; the File object is dropped right after.
		m_lJpegSize = m_jpegFile.length();		
		m_jpegFile = null;
		
		// Preview bitmaps from the preview stage are no longer needed once the final JPEG is
		// shown.
		deleteFD3PreviewBMP();
		
		opt.inJustDecodeBounds = true;
		opt.inPurgeable = true;
		
		try {
			BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean(opt, true);
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "BitmapFactory.Options.class.getField: IllegalArgumentException");
		} catch (IllegalAccessException e) {
			Log.d(TAG, "BitmapFactory.Options.class.getField: IllegalAccessException");
		} catch (NoSuchFieldException e) {
			Log.d(TAG, "BitmapFactory.Options.class.getField: NoSuchFieldException");
		}
		
		m_saveBmp = BitmapFactory.decodeFile(m_strJpegFile, opt);		

		m_nPicW = opt.outWidth;
		m_nPicH = opt.outHeight;
		// The sample size is the quotient plus one, based on screen size rather than view size, so
		// any oversized side is at least halved. Example: 2480x3508 on a 1080x1920 screen takes
		// the height branch, 3508/1920 = 1, plus one gives 2; a picture that fits the screen keeps
		// 1.
		opt.inSampleSize = 1;
		if (m_nPicW > m_nPicH){
			if (m_nPicW > nScreenWidth)
				opt.inSampleSize = (m_nPicW / nScreenWidth) + 1;
		} 
		else {
			if (m_nPicH > nScreenHeight)
				opt.inSampleSize = (m_nPicH / nScreenHeight) + 1;	
		}
		opt.inJustDecodeBounds = false;
		
		m_saveBmp = BitmapFactory.decodeFile(m_strJpegFile, opt);	
		
		m_ctrlImageViewJpeg.setImageBitmap(m_saveBmp);
		
		m_ctrlBtnSave = (Button) findViewById(R.id.button_Save);
	    // Each button gets half of the screen width from the intent.
	    m_ctrlBtnSave.setWidth(nScreenWidth/2);
	    m_ctrlBtnSave.setTextSize(18);
	    m_ctrlBtnSave.setEnabled(true);  
	    // Save takes focus; Cancel is not focusable until it is tapped.
	    m_ctrlBtnSave.setFocusable(true);
	    m_ctrlBtnSave.setFocusableInTouchMode(true);
	    
	    m_ctrlBtnCancel = (Button) findViewById(R.id.button_Cancel);
	    m_ctrlBtnCancel.setWidth(nScreenWidth/2);
	    m_ctrlBtnCancel.setTextSize(18);
	    m_ctrlBtnCancel.setEnabled(true); 
	    m_ctrlBtnCancel.setFocusable(false);
	    m_ctrlBtnCancel.setFocusableInTouchMode(false);
	}
	
	/**
	 * Does the same as Cancel but leaves the buttons alone; super is not called, so the finish
	 * below is the only exit.
	 */
	public void onBackPressed() {
		String strCancelMsg = null;
		
		strCancelMsg = getString(R.string.STR_File_Not_Save);
		
		Toast cancelToast = Toast.makeText(getApplicationContext(), strCancelMsg, Toast.LENGTH_LONG);
		cancelToast.setGravity(Gravity.CENTER, 0, 0);
		cancelToast.show();
		
		File file = new File(m_strJpegFile);
		file.delete();
		if (m_strPdfFile != null) {
			File pdfFile = new File(m_strPdfFile);
			pdfFile.delete();
		}
		if (m_saveBmp != null) {
			m_saveBmp.recycle();
			m_saveBmp = null;
		}
		
		Intent intentScan = new Intent();
	    intentScan.setClass(FD3Save.this, FD3Scan.class);
	    startActivity(intentScan);
	    finish();
    }
	
	public void onSaveClick(View view){
		// Both buttons are disabled first, so no second tap is handled while the activity closes.
		m_ctrlBtnSave.setEnabled(false);
		m_ctrlBtnCancel.setEnabled(false);
		
		// Hands the kept JPEG to MyMediaScanner; unlike Cancel, the JPEG is not deleted.
		new MyMediaScanner(FD3Save.this, new File(m_strJpegFile));
		
		if (m_strPdfFile != null) {
			File pdfFile = new File(m_strPdfFile);
			pdfFile.delete();
		}
		if (m_saveBmp != null) {
			m_saveBmp.recycle();
			m_saveBmp = null;
		}
		
		String strSaveMsg = null;
		
		strSaveMsg = getString(R.string.STR_Save_To);
		
		Toast saveToast = Toast.makeText(getApplicationContext(), strSaveMsg, Toast.LENGTH_LONG);
		saveToast.setGravity(Gravity.CENTER, 0, 0);
		saveToast.show();
		
		Intent intentScan = new Intent();
	    intentScan.setClass(FD3Save.this, FD3Scan.class);
	    startActivity(intentScan);
	    finish();
	}
	
	public void onCancelClick(View view){
		// Moves focus to Cancel and disables both buttons before deleting.
		m_ctrlBtnCancel.setFocusable(true);
	    m_ctrlBtnCancel.setFocusableInTouchMode(true);
		m_ctrlBtnCancel.setEnabled(false);
		m_ctrlBtnSave.setFocusable(false);
	    m_ctrlBtnSave.setFocusableInTouchMode(false);
		m_ctrlBtnSave.setEnabled(false);
		
		File file = new File(m_strJpegFile);
		file.delete();
		if (m_strPdfFile != null) {
			File pdfFile = new File(m_strPdfFile);
			pdfFile.delete();
		}
		if (m_saveBmp != null) {
			m_saveBmp.recycle();
			m_saveBmp = null;
		}
		
		String strCancelMsg = null;
		
		strCancelMsg = getString(R.string.STR_File_Not_Save);
		
		Toast cancelToast = Toast.makeText(getApplicationContext(), strCancelMsg, Toast.LENGTH_LONG);
		cancelToast.setGravity(Gravity.CENTER, 0, 0);
		cancelToast.show();
		
		Intent intentScan = new Intent();
	    intentScan.setClass(FD3Save.this, FD3Scan.class);
	    startActivity(intentScan);
	    finish();
	}
	
	/**
	 * Returns the MIME type mapped to the URL's extension, or null when the extension has no
	 * mapping.
	 */
	private String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
	        MimeTypeMap mime = MimeTypeMap.getSingleton();
	        type = mime.getMimeTypeFromExtension(extension);
	    }
		return type;
	}
	
	private void convertJpg2Pdf(String strJpegFile) {
		// Example: "/s/scan.jpg" finds "jpg" just after the dot, index - 1 is the dot, and the
		// result is "/s/scan.pdf". Without "jpg", the PDF path is left unchanged.
		int index = strJpegFile.indexOf("jpg");
		if (index != -1) {
			m_strPdfFile = strJpegFile.substring(0, (index - 1)) + ".pdf";
		}		
		Jpeg2Pdf jpeg2pdf = new Jpeg2Pdf();
		// Uses the size and dimensions recorded in onCreate, so it relies on onCreate having run.
		jpeg2pdf.Jpeg2Pdf_Init(m_strJpegFile, m_nPicW, m_nPicH, m_lJpegSize, m_strPdfFile);
		jpeg2pdf.Jpeg2Pdf_Convert();
	}
	
	private void deleteFD3PreviewBMP(){
		// Deletes regular files in FILE_LOCATION whose name contains both "fd3Preview" and ".bmp";
		// nothing happens when listFiles returns null.
		File path = new File(m_strFileLocation);
		File[] theFiles = path.listFiles();
		if (theFiles == null) {
			return;
		}
		for (File tempF : theFiles) {
			if (tempF.isFile() && tempF.getName().contains( "fd3Preview" ) && tempF.getName().contains( ".bmp" )){
				tempF.delete();
			}
		}
	}
}
