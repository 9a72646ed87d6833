/*
 * Shows a live preview while the FD3Spicall service scans, then moves on to FD3Save or back to
 * FD3Scan. onCreate reads sizes and paths from the launching intent, builds a handler on the main
 * thread, and starts the service with a Messenger that wraps the handler. All replies therefore
 * arrive as message code 11 carrying a TRANS_TYPE string. A preview message replaces the shown
 * bitmap and a progress message toggles the bar. A JPEG message opens FD3Save, and either error
 * type shows a toast, clears preview bitmaps and returns to FD3Scan; each exit finishes the
 * activity and drops queued messages.
 */
package com.braratec.iscan.air;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;

public class FD3Prev extends Activity {
	private static String TAG = "FD3Prev";
	/**
	 * Extra keys used on the intent that starts FD3Spicall; FD3_SPICALL_MSG carries
	 * FD3_SPICALL_SCAN_MSG as its value.
	 */
	private static String FD3_MESSENGER = "fd3_messenger";		
	private static String FD3_SPICALL_MSG = "fd3_spicall_msg";
	private static String FD3_SPICALL_SCAN_MSG = "fd3_spicall_scan_msg";
	
	/**
	 * TRANS_TYPE values that the handler compares against; a message whose TRANS_TYPE matches none
	 * of them changes nothing.
	 */
	private static final String FD3_MSGR_TRANS_TYPE_ERROR           = "fd3_msgr_trans_type_error";
	private static final String FD3_MSGR_TRANS_TYPE_PREV            = "fd3_msgr_trans_type_prev";
	private static final String FD3_MSGR_TRANS_TYPE_JPEG            = "fd3_msgr_trans_type_jpeg";
	private static final String FD3_MSGR_TRANS_TYPE_FILE_ERROR      = "fd3_msgr_trans_type_file_error";
	private static final String FD3_MSGR_TRANS_TYPE_PROGRESS_ENABLE = "fd3_msgr_trans_type_progress_enable";		
	private static final String FD3_MSGR_TRANS_TYPE_PROGRESS_DISABLE = "fd3_msgr_trans_type_progress_disable";
		
	Bundle m_BundleFromScan;	
	Toast m_toast;
	Handler m_hHandler = null;
	/**
	 * Bitmap shown in the preview. It is recycled before each new decode and on each exit, so at
	 * most one is held.
	 */
	Bitmap m_DispBmp = null;	
	boolean m_bUseToast = true;
	
	/**
	 * Screen size is only forwarded to FD3Save. Image view size bounds preview downsampling and is
	 * also sent to the service.
	 */
	int m_nScreenWidth = 0;	
	int m_nScreenHeight = 0;	
	int m_nImageViewWidth = 0;	
	int m_nImageViewHeight = 0;
	/**
	 * Directory passed to the service and searched by deleteFD3PreviewBMP; DISC_LOCATION is only
	 * forwarded to FD3Save.
	 */
	String m_strFileLocation = null;
	String m_strDiscLocation = null;
	boolean m_bResCtrl = false;
	int m_nResSelect = 0;
	ImageView m_ctrlImageViewPrev = null;
	ProgressBar m_ctrlProgressBarPrev = null;
	
	@Override
	public void onCreate(Bundle prevInstanceState) {
		super.onCreate(prevInstanceState);
		
		// Keeps the display awake while this screen is shown during the scan.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_fd3_prev);
		
		// Missing keys read as 0 for ints, false for booleans and null for strings.
		m_BundleFromScan = getIntent().getExtras();
		m_nScreenWidth = m_BundleFromScan.getInt("SCREEN_WIDTH");
		m_nScreenHeight = m_BundleFromScan.getInt("SCREEN_HEIGHT");
		m_nImageViewWidth = m_BundleFromScan.getInt("IMAGEVIEW_WIDTH");
		m_nImageViewHeight = m_BundleFromScan.getInt("IMAGEVIEW_HEIGHT");
		m_strFileLocation = m_BundleFromScan.getString("FILE_LOCATION");
		m_strDiscLocation = m_BundleFromScan.getString("DISC_LOCATION");
		m_bResCtrl = m_BundleFromScan.getBoolean("RES_CTRL");
		m_nResSelect = m_BundleFromScan.getInt("RES_SEL");
		
		m_ctrlImageViewPrev = (ImageView)findViewById(R.id.imageView_Prev);	
		m_ctrlProgressBarPrev = (ProgressBar)findViewById(R.id.progressBar_Prev);
		m_ctrlProgressBarPrev.setMax(100);
		// The bar stays hidden until a progress-enable message arrives.
		m_ctrlProgressBarPrev.setVisibility(View.INVISIBLE);
		
		// A no-arg Handler created in onCreate binds to the main thread's looper, so the UI calls
		// below run on the UI thread; only code 11 is acted upon.
		m_hHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what)
				{
					case 11:
					{
						String strErrMsg = null;
						Bundle bundle = null;
						bundle = msg.getData();
						
						String strTransType = bundle.getString("TRANS_TYPE");
						
						// The TRANS_TYPE checks are separate ifs, but the constants all differ, so
						// one message matches at most one branch.
						if ( strTransType.compareTo(FD3_MSGR_TRANS_TYPE_FILE_ERROR) == 0 )
						{
							int nErrCode = bundle.getInt("ERROR_CODE");
							
							switch ( nErrCode )
					    	{   	    		
					    		// Codes -10, -11 and -12 all give the write-file error text; any
					    		// other code leaves strErrMsg null.
					    		case -12:
					    		{
					    			strErrMsg = getString(R.string.STR_Write_File_Error);
					    			break;
					    		}
					    		
					    		case -11:
					    		{
					    			strErrMsg = getString(R.string.STR_Write_File_Error);
					    			break;
					    		}
					    		
					    		case -10:
					    		{
					    			strErrMsg = getString(R.string.STR_Write_File_Error);
					    			break;
					    		}
					    		
					    		default:
					    			break;
					    	}
							if ( m_bUseToast == true)
							{
								m_toast = Toast.makeText(getApplicationContext(), strErrMsg, Toast.LENGTH_LONG);
								m_toast.setGravity(Gravity.CENTER, 0, 0);
								m_toast.show();
							}
							// Leftover preview bitmaps are removed before returning to FD3Scan.
							deleteFD3PreviewBMP();
							Intent intentScan = new Intent();
						    intentScan.setClass(FD3Prev.this, FD3Scan.class);	    					
							Bundle bundleScan = new Bundle();				
							intentScan.putExtras(bundleScan);
									
							startActivity(intentScan);					
							finish();
							
							// After finish, queued messages for this handler are dropped and the
							// field is cleared.
							if (m_hHandler != null) {								
								m_hHandler.removeCallbacksAndMessages(null);
								m_hHandler = null;
							}
							if (m_DispBmp != null) {
								m_ctrlImageViewPrev.setImageBitmap(null);
								m_DispBmp.recycle();
								m_DispBmp = null;
							}	
						}
						
						if ( strTransType.compareTo(FD3_MSGR_TRANS_TYPE_ERROR) == 0 )
						{
							int nErrCode = bundle.getInt("ERROR_CODE");
							
							switch ( nErrCode )
					    	{
					    		// -13 gives the low WiFi text; -2 to -9 and 102 give connection
					    		// failed; 101 gives no paper; 104 gives battery low; any other
					    		// code leaves the text null.
					    		case -13:
					    		{
					    			strErrMsg = getString(R.string.STR_Low_WiFi);
					    			break;
					    		}
					    		
					    		case -9:
					    		case -8:
					    		case -7:
					    		case -6:
					    		case -5:
					    		{
					    			strErrMsg = getString(R.string.STR_Connect_Failed);
					    			break;
					    		}
					    		
					    		case -4:
					    		case -3:
					    		case -2:
					    		{
					    			strErrMsg = getString(R.string.STR_Connect_Failed);
					    			break;
					    		}
					    		
					    		case 101:
					    		{
					    			strErrMsg = getString(R.string.STR_No_Paper);
					    			break;
					    		}
					    		
					    		case 102:
					    		{
					    			strErrMsg = getString(R.string.STR_Connect_Failed);
					    			break;
					    		}
					    		
					    		case 104:
					    		{
					    			strErrMsg = getString(R.string.STR_Battery_Low);
					    			break;
					    		}
					    		
					    		default:
					    			break;
					    	}
							if ( m_bUseToast == true)
							{
								m_toast = Toast.makeText(getApplicationContext(), strErrMsg, Toast.LENGTH_LONG);
								m_toast.setGravity(Gravity.CENTER, 0, 0);
								m_toast.show();
							}
					    	deleteFD3PreviewBMP();
							Intent intentScan = new Intent();
						    intentScan.setClass(FD3Prev.this, FD3Scan.class);	    					
							Bundle bundleScan = new Bundle();				
							intentScan.putExtras(bundleScan);
									
							startActivity(intentScan);					
							finish();
							
							if (m_hHandler != null) {								
								m_hHandler.removeCallbacksAndMessages(null);
								m_hHandler = null;
							}
							if (m_DispBmp != null) {
								m_ctrlImageViewPrev.setImageBitmap(null);
								m_DispBmp.recycle();
								m_DispBmp = null;
							}		
						}
						
						if ( strTransType.compareTo(FD3_MSGR_TRANS_TYPE_PREV) == 0 )
						{
							String strBmp = bundle.getString("FILE_NAME");
							BitmapFactory.Options opt = new BitmapFactory.Options();
							// The previous frame is recycled before decoding, so a stream of
							// previews holds one bitmap at a time.
							if (m_DispBmp != null) {
								m_DispBmp.recycle();
								m_DispBmp = null;
							}
							
							// The first pass only reads dimensions into outWidth/outHeight; with
							// inJustDecodeBounds the decode returns no bitmap.
							opt.inJustDecodeBounds = true;
							opt.inPurgeable = true;
							
							try {
								// Sets inNativeAlloc by reflection where the platform has it; each
								// failure is only logged and decoding goes on.
								BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean(opt, true);
							} catch (IllegalArgumentException e) {
								Log.d(TAG, "BitmapFactory.Options.class.getField: IllegalArgumentException");
							} catch (IllegalAccessException e) {
								Log.d(TAG, "BitmapFactory.Options.class.getField: IllegalAccessException");
							} catch (NoSuchFieldException e) {
								Log.d(TAG, "BitmapFactory.Options.class.getField: NoSuchFieldException");
							}
							m_DispBmp = BitmapFactory.decodeFile(strBmp, opt);
							
							int nPicWidth = opt.outWidth;
							int nPicHeight = opt.outHeight;
							// Downsampling follows the longer side only. Example: a 2480x3508
							// image in an 800x1200 view takes the height branch, 3508/1200 = 2, so
							// it decodes at about 1240x1754; a 900x600 image in that view gives
							// 900/800 = 1, so it stays full size.
							if ((nPicWidth > m_nImageViewWidth) || (nPicHeight > m_nImageViewHeight)){
								opt.inSampleSize = 1;
								if (nPicWidth > nPicHeight){
									if (nPicWidth > m_nImageViewWidth)
										opt.inSampleSize = nPicWidth / m_nImageViewWidth;
								} 
								else {
									if (nPicHeight > m_nImageViewHeight)
										opt.inSampleSize = nPicHeight / m_nImageViewHeight;
								}
							}
							
							// The second pass decodes real pixels with the chosen sample size.
							opt.inJustDecodeBounds = false;
							m_DispBmp = BitmapFactory.decodeFile(strBmp, opt);	
							
							m_ctrlImageViewPrev.setImageBitmap(m_DispBmp);
							
							// The preview file is deleted once it is decoded; only the in-memory
							// bitmap remains.
							File file = new File(strBmp);
							file.delete();
						}
						
						if ( strTransType.compareTo(FD3_MSGR_TRANS_TYPE_JPEG) == 0 )
						{
							String strJpeg = bundle.getString("FILE_NAME");
							
							// The bitmap is freed before leaving; the JPEG itself stays on disk
							// for FD3Save.
							if (m_DispBmp != null) {
								m_ctrlImageViewPrev.setImageBitmap(null);
								m_DispBmp.recycle();
								m_DispBmp = null;
							}
							
							Intent intentSave = new Intent();
						    intentSave.setClass(FD3Prev.this, FD3Save.class);						    
							Bundle bundleSave = new Bundle();				
							// FD3Save receives the file name, both locations and the screen size;
							// image view size and resolution settings are not passed on.
							bundleSave.putString("FILE_NAME", strJpeg);
							bundleSave.putString("FILE_LOCATION", m_strFileLocation);
							bundleSave.putString("DISC_LOCATION", m_strDiscLocation);
							bundleSave.putInt("SCREEN_WIDTH", m_nScreenWidth);
							bundleSave.putInt("SCREEN_HEIGHT", m_nScreenHeight);
							intentSave.putExtras(bundleSave);
									
							startActivity(intentSave);					
							finish();
							
							if (m_hHandler != null) {								
								m_hHandler.removeCallbacksAndMessages(null);
								m_hHandler = null;
							}
						}
						
						// Progress types only change visibility; no progress value is set here.
						if ( strTransType.compareTo(FD3_MSGR_TRANS_TYPE_PROGRESS_ENABLE) == 0 )
						{
							m_ctrlProgressBarPrev.setVisibility(View.VISIBLE);
						}
						if ( strTransType.compareTo(FD3_MSGR_TRANS_TYPE_PROGRESS_DISABLE) == 0 )
						{
							m_ctrlProgressBarPrev.setVisibility(View.INVISIBLE);
						}
						break;
					}
					default: break;
				}
			}
		};
		
		// The service is started last, so the handler exists before the Messenger that wraps it is
		// sent.
		Intent spicallIntent = new Intent(FD3Prev.this, FD3Spicall.class);
		spicallIntent.putExtra(FD3_MESSENGER, new Messenger(m_hHandler));
		spicallIntent.putExtra(FD3_SPICALL_MSG, FD3_SPICALL_SCAN_MSG);
		spicallIntent.putExtra("IMAGEVIEW_WIDTH", m_nImageViewWidth);
		spicallIntent.putExtra("IMAGEVIEW_HEIGHT", m_nImageViewHeight);
		spicallIntent.putExtra("FILE_LOCATION", m_strFileLocation);
		spicallIntent.putExtra("RES_CTRL", m_bResCtrl);
		spicallIntent.putExtra("RES_SEL", m_nResSelect);
		startService(spicallIntent);
	}
	
	/**
	 * Empty override without a super call, so Back does nothing here; the screen is left only
	 * through handler messages.
	 */
	public void onBackPressed() {
		
    }
	
	/**
	 * Deletes every file in m_strFileLocation whose name contains both "fd3Preview" and ".bmp".
	 * When the path is not a readable directory there is nothing to delete.
	 */
	private void deleteFD3PreviewBMP(){
		File path = new File(m_strFileLocation);
		File[] theFiles = path.listFiles();
		if (theFiles == null) {
			return;
		}
		for (File tempF : theFiles) {
			// Matching is by substring, so a name like "x_fd3Preview_2.bmp" is deleted; isFile
			// skips directories.
			if (tempF.isFile() && tempF.getName().contains( "fd3Preview" ) && tempF.getName().contains( ".bmp" )){
				tempF.delete();
			}
		}
	}
}
