/*
 * Runs the scanner's main screen. A timer ticks every three seconds and posts a message to
 * m_hHandler, which checks whether the phone's Wi-Fi SSID contains the scanner prefix and
 * refreshes the status text and the resolution and storage indicator images. Requests go to the
 * FD3Spicall service as intents that carry a Messenger wrapping m_hHandler; its replies come back
 * as messages that handleMessage routes on msg.what (12 status, 13 version, 16 resolution
 * control). Settings are kept as empty marker files in the cache directory and read back on each
 * start. Every path that leaves the screen cancels the timer and clears the handler.
 */
package com.braratec.iscan.air;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FD3Scan extends Activity
{
	/**
	 * Extra key under which the request type is passed to FD3Spicall; its value is one of the
	 * VERSION, STATUS or RESCTRL constants below.
	 */
	private static final String FD3_SPICALL_MSG = "fd3_spicall_msg";
	private static final String FD3_SPICALL_VERSION_MSG = "fd3_spicall_version_msg";
	private static final String FD3_SPICALL_STATUS_MSG = "fd3_spicall_status_msg";

	/**
	 * Extra key for the Messenger that wraps m_hHandler, the handler whose cases 12, 13 and 16
	 * process the replies.
	 */
	private static final String FD3_MESSENGER = "fd3_messenger";
	private static final String FD3_SPICALL_RESCTRL_MSG = "fd3_spicall_resctrl_msg";

	/**
	 * Replies in cases 12, 13 and 16 are acted on only when their TRANS_TYPE equals this value,
	 * success codes such as 1 and 103 included; a bundle with any other TRANS_TYPE is dropped.
	 */
	private static final String FD3_MSGR_TRANS_TYPE_ERROR = "fd3_msgr_trans_type_error";

	private static final String TAG = "FD3Scan";

	/**
	 * The what value that the timer posts and handleMessage matches.
	 */
	private static final int FD3_TIMER_WIFI_SSID = 1;

	/**
	 * An SSID counts as a scanner network when it contains this substring, both in
	 * getWifiConnectStatus and in getFD3List.
	 */
	private static String FD3_WIFI_SSID_COMPARE_MAIN = "DIRECT-";

	/**
	 * Gates every error toast raised from the handler; the low-space toasts in OnScanBtnClick
	 * ignore it.
	 */
	boolean             m_bUseToast = true;
	Toast               m_toast = null;
	String              m_appVersion = null;
	String              m_fwVersion = null;
	int                 m_nScreenWidth = 0;
	int                 m_nScreenHeight = 0;
	Button              m_ctrlBtnScan = null;
	ImageView           m_ctrlImageViewScan = null;
	ImageView           m_ctrlImageViewResolutionInfo = null;
	ImageView           m_ctrlImageViewFileLocationInfo = null;
	TextView            m_ctrlTextViewStatus = null;
	ProgressBar         m_ctrlProgressBar = null;

	Timer               m_timer_WifiSSID = null; //timer for Wifi SSID checking
	Handler             m_hHandler = null;

	boolean             m_bFD3Scaning = false;
	boolean             m_bFD3WifiConnect = false;
	boolean             m_bFirstRun = true;
	/**
	 * 1 when the last tick saw a scanner SSID, 0 when it did not. The old value starts at -1 so
	 * the first tick always counts as a change and redraws the indicators.
	 */
	int                 m_nFD3WifiConnectStatus = -1;
	int                 m_nFD3WifiConnectStatusOld = -1;
	/**
	 * Counts consecutive status replies with codes -9 to -5. At 1 the status request is sent once
	 * more; at 0 or 2 the error is shown and the count is reset, so two such failures in a row
	 * produce one toast.
	 */
	int                 m_nNoData2Read = 0;
	/**
	 * Written by every getWifiConnectStatus call; it forms part of the per-SSID cache file names,
	 * so the resolution-control record follows whichever SSID was read last.
	 */
	String              m_strConnectSSID = null;
	int                 m_nImageViewWidth = 0;
	int                 m_nImageViewHeight = 0;
	Bitmap              m_DispBmp = null;
	boolean             m_bExternalSDExist = false;
	String              m_strDefaultSDPicPath = null;
	String              m_strExternalSDPath = null;
	String              m_strExternalSDPicPath = null;
	/**
	 * Set to 0 by CheckDefaultSDPath_ExternalSDStatus and possibly to 1 by GetExternalSDFlag; 1
	 * means the expansion SD card. It also serves as the checked index in the storage dialogs.
	 */
	int                 m_nStorageSelect = -1; // 0: Default SD

	/**
	 * Stays -1 until read from the cache; CheckRecordResolutionSelect only returns 0 or 1. At -1
	 * the resolution dialogs open with nothing checked.
	 */
	int                 m_nResolutionSelect = -1; // 0: standard, 1: fine
	/**
	 * Controls whether the resolution indicator is shown and whether menu item 0 is visible. It is
	 * filled from the per-SSID cache or from a case 16 or case 13 reply.
	 */
	boolean             m_bResCtrlSupport = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fd3_scan);

		// Must run before GetExternalSDFlag, which reads m_bExternalSDExist, set here, to decide
		// whether a saved SD preference can be honoured.
		CheckDefaultSDPath_ExternalSDStatus();
		GetExternalSDFlag();

		// The screen size sets the button width and is passed on to FD3Prev, FD3Calibrate and
		// FD3Clean.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		m_nScreenWidth = displayMetrics.widthPixels;
		m_nScreenHeight = displayMetrics.heightPixels;

		m_ctrlImageViewScan = (ImageView)findViewById(R.id.imageView_Scan);

		m_ctrlImageViewResolutionInfo = (ImageView)findViewById(R.id.imageView_resolution_info);
		// Both indicators stay hidden until a scanner connection is confirmed, either below or on
		// a timer tick.
		m_ctrlImageViewResolutionInfo.setVisibility(View.INVISIBLE);

		m_ctrlImageViewFileLocationInfo = (ImageView)findViewById(R.id.imageView_file_location_info);
		m_ctrlImageViewFileLocationInfo.setVisibility(View.INVISIBLE);

		m_ctrlBtnScan = (Button) findViewById(R.id.button_Scan);
		m_ctrlBtnScan.setText(R.string.STR_Scan);
		m_ctrlBtnScan.setEnabled(true);
		m_ctrlBtnScan.setFocusable(true);
		m_ctrlBtnScan.setFocusableInTouchMode(true);
		// Divides before multiplying with integers: a 1080 px wide screen gives 1080 / 5 = 216,
		// then 648 px.
		m_ctrlBtnScan.setWidth(3 * (m_nScreenWidth / 5));
		m_ctrlBtnScan.setTextSize(24);

		m_ctrlTextViewStatus = (TextView) findViewById(R.id.textView_Status);
		m_ctrlTextViewStatus.setText(R.string.STR_Empty);

		m_ctrlProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		m_ctrlProgressBar.setMax(100);
		m_ctrlProgressBar.setVisibility(View.INVISIBLE);

		// Initial connection check. It also stores m_strConnectSSID, which the cache lookups below
		// depend on.
		m_bFD3WifiConnect = getWifiConnectStatus();
		if (m_bFD3WifiConnect == true)
		{
			m_ctrlTextViewStatus.setText(getString(R.string.STR_Wifi_Connect));
		}
		else
		{
			m_ctrlTextViewStatus.setText(getString(R.string.STR_Wifi_Disconnect));

			// Here to show up alert dialog for wifi disconnected
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(FD3Scan.this);
			// The OK button has an empty listener; pressing it only dismisses the dialog.
			alertDialog.setMessage(getString(R.string.STR_Wifi_Disconnect_Description));
			DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			};
			alertDialog.setNegativeButton(R.string.STR_OK, OkClick);
			alertDialog.show();
		}

		// Cancels any earlier timer so that only one poll runs at a time.
		if (m_timer_WifiSSID != null)
		{
			m_timer_WifiSSID.cancel();
			m_timer_WifiSSID = null;
		}

		// Timer tasks run on a background thread, so the task only posts a message and all view
		// work happens in the handler. It reads m_hHandler at every tick; that field is assigned
		// below and cleared together with the timer's cancellation.
		m_timer_WifiSSID = new Timer();
		m_timer_WifiSSID.scheduleAtFixedRate
		(
				new TimerTask()
				{
					@Override
					public void run()
					{
						Message msg_WifiSSID = new Message();
						msg_WifiSSID.what = FD3_TIMER_WIFI_SSID;

						// Read once: the screen may clear the field while this tick runs.
						Handler hHandler = m_hHandler;
						if (hHandler != null)
						{
							hHandler.sendMessage(msg_WifiSSID);
						}
					}
				},
				1 * 1000, 3 * 1000
		);

		// Created in onCreate on the main thread, so every message, service replies included, is
		// handled on the UI thread.
		m_hHandler = new Handler()
		{
			@Override
			public void handleMessage(final Message msg)
			{
				String  strErrMsg = null;
				Intent  intentAbout = null;
				Intent  intentPrev = null;
				Intent  fd3SpicallIntent = null;

				int     nRecord = -1;

				switch (msg.what)
				{
					case FD3_TIMER_WIFI_SSID: // timer tick for Wifi SSID checking
					{
						// Re-reads the SSID on every tick; the UI below is redrawn only when the
						// connected state differs from the previous tick.
						m_bFD3WifiConnect = getWifiConnectStatus();
						if (m_bFD3WifiConnect == true)
						{
							m_nFD3WifiConnectStatus = 1;
						}
						else
						{
							m_nFD3WifiConnectStatus = 0;
						}

						// Just for WIFI connect status change
						if (m_nFD3WifiConnectStatus != m_nFD3WifiConnectStatusOld)
						{
							if (m_bFD3WifiConnect == true)
							{
								m_ctrlTextViewStatus.setText(getString(R.string.STR_Wifi_Connect));

								// Here to check resolution control access from cache
								// 0: no resolution control, 1: yes resolution control, -1: can not find in cache
								nRecord = CheckRecordResCtrlSupport();
								switch (nRecord)
								{
									case 0:
										m_bResCtrlSupport = false;
										// Reading and then writing back normalises the cache: if
										// neither resolution file exists the read gives 0 and the
										// write creates the standard file.
										m_nResolutionSelect = CheckRecordResolutionSelect();
										SetRecordResolutionSelect(m_nResolutionSelect);
										break;

									case 1:
										m_bResCtrlSupport = true;
										m_nResolutionSelect = CheckRecordResolutionSelect();
										SetRecordResolutionSelect(m_nResolutionSelect);
										break;

									case -1:
										fd3SpicallIntent = new Intent(FD3Scan.this, FD3Spicall.class);
										fd3SpicallIntent.putExtra(FD3_MESSENGER, new Messenger(m_hHandler));
										fd3SpicallIntent.putExtra(FD3_SPICALL_MSG, FD3_SPICALL_RESCTRL_MSG);
										startService(fd3SpicallIntent);
										break;

									default:
										break;

								}
								// Here to check resolution control access from cache <<<<<

								// Here to show up current resolution setting information
								if (m_bResCtrlSupport == true)
								{
									m_ctrlImageViewResolutionInfo.setVisibility(View.VISIBLE);
									switch (m_nResolutionSelect)
									{
										case 0: // standard
											m_ctrlImageViewResolutionInfo.setImageDrawable(getResources().getDrawable(R.drawable.button_standard));
											break;

										case 1: // fine
											m_ctrlImageViewResolutionInfo.setImageDrawable(getResources().getDrawable(R.drawable.button_fine));
											break;
									}
								}
								else
								{
									m_ctrlImageViewResolutionInfo.setVisibility(View.INVISIBLE);
								}
								m_ctrlImageViewFileLocationInfo.setVisibility(View.VISIBLE);
								// A value other than 0 or 1 sets no image and leaves whatever
								// drawable the view already had.
								switch (m_nStorageSelect)
								{
									case 0: // internal
										m_ctrlImageViewFileLocationInfo.setImageDrawable(getResources().getDrawable(R.drawable.button_internal));
										break;

									case 1: // SD card
										m_ctrlImageViewFileLocationInfo.setImageDrawable(getResources().getDrawable(R.drawable.button_card));
										break;
								}
								// Here to show up current resolution setting information <<<<<
							}
							else
							{
								m_ctrlTextViewStatus.setText(getString(R.string.STR_Wifi_Disconnect));

								// Here to show up current resolution setting information
								m_ctrlImageViewResolutionInfo.setVisibility(View.INVISIBLE);
								m_ctrlImageViewFileLocationInfo.setVisibility(View.INVISIBLE);
								// Here to show up current resolution setting information <<<<<
							}

							// Only updated inside the change branch, so an error path that resets
							// the old value to -1 makes the next tick redraw everything.
							m_nFD3WifiConnectStatusOld = m_nFD3WifiConnectStatus;
						}
						// Just for WIFI connect status change <<<<<

						// Just for close options menu when first run
						if (m_bFirstRun == true)
						{
							m_bFirstRun = false;

							closeOptionsMenu();
						}
						// Just for close options menu when first run <<<<<
					}
					break;

					case 13: // version result
					{
						Bundle data = msg.getData();
						// Version reply. Every listed code builds the text "Version: <app
						// version>"; code 1 adds the firmware version in parentheses. An unlisted
						// code leaves the text null, and FD3About is still started with it.
						if (data.getString("TRANS_TYPE").compareTo(FD3_MSGR_TRANS_TYPE_ERROR) == 0)
						{
							int nErrCode = data.getInt("ERROR_CODE");
							switch (nErrCode)
							{
								case -9:
								case -8:
								case -7:
								case -6:
								case -5:
								{
									strErrMsg = getString(R.string.STR_Version)+ ": " +
											    m_appVersion;
									m_fwVersion = null;
								}
								break;

								case -4:
								case -3:
								case -2:
								{
									strErrMsg = getString(R.string.STR_Version)+ ": " +
											    m_appVersion;
									m_fwVersion = null;
								}
								break;

								case 0:
								{
									strErrMsg = getString(R.string.STR_Version)+ ": " +
											    m_appVersion;
									m_fwVersion = null;
								}
								break;

								case 1:
								{
									m_fwVersion = data.getString("FWVersion");
									strErrMsg = getString(R.string.STR_Version)+ ": " +
											    m_appVersion +
											    "  (" +
											    m_fwVersion +
											    ")";
									// Here to get resolution control support
									if (m_fwVersion != null)
									{
										// Parses the part after the first dot as the sub-version.
										// For "1.26" idx is 1, the substring is "26", and 26 > 25
										// enables resolution control. With no dot, idx is -1 and
										// the whole string is parsed. A sub-version with non-digit
										// characters makes Integer.valueOf throw
										// NumberFormatException.
										int idx = m_fwVersion.indexOf(".");
										String strSubVerNum = m_fwVersion.substring(idx + 1);
										int nSubVerNum = Integer.valueOf(strSubVerNum);
										if (nSubVerNum > 25) // sub version 26 and above
										{
											m_bResCtrlSupport = true;
											// Recorded under the current SSID, so later
											// connections to the same network skip the service
											// query.
											SetRecordResCtrlSupport(m_bResCtrlSupport);
										}
										else
										{
											m_bResCtrlSupport = false;
											SetRecordResCtrlSupport(m_bResCtrlSupport);
										}
									}
									// Here to get resolution control support <<<<<
								}
								break;
							}

							// Runs for every code in the error TRANS_TYPE, so any version reply
							// moves to the about screen and closes this one.
							intentAbout = new Intent();
							intentAbout.setClass(FD3Scan.this, FD3About.class);
							Bundle dataAbout = new Bundle();
							dataAbout.putString("VERSION", strErrMsg);
							intentAbout.putExtras(dataAbout);
							FD3Scan.this.startActivity(intentAbout);
							FD3Scan.this.finish();

							// After finish() the poll is stopped and queued messages are dropped,
							// so no tick touches views of the finished screen.
							if (m_timer_WifiSSID != null)
							{
								m_timer_WifiSSID.cancel();
								m_timer_WifiSSID = null;
							}
							if (m_hHandler != null)
							{
								m_hHandler.removeCallbacksAndMessages(null);
								m_hHandler = null;
							}
						}
					}
					break;

					case 12: // status result
					{
						Bundle data = msg.getData();
						// Status reply to a scan request from OnScanBtnClick or to the retry
						// below.
						if (data.getString("TRANS_TYPE").compareTo(FD3_MSGR_TRANS_TYPE_ERROR) == 0)
						{
							final int nErrCode = data.getInt("ERROR_CODE");

							switch (nErrCode)
							{
								case -9:
								case -8:
								case -7:
								case -6:
								case -5:
								{
									strErrMsg = getString(R.string.STR_Connect_Failed);
									// Only these codes count toward the retry; -4 to -2 and the
									// paper and battery codes fail at once.
									m_nNoData2Read++;
								}
								break;

								case -4:
								case -3:
								case -2:
								{
									strErrMsg = getString(R.string.STR_Connect_Failed);
								}
								break;

								case 103: // new page detected
								{
									m_nImageViewWidth = m_nScreenWidth;
									// The image area is the screen height minus the top of the
									// content view. For example, on a 1920 px screen with the
									// status bar ending at 63 and the content starting at 231, the
									// title bar is 168 and the height is 1920 - 63 - 168 = 1689.
									m_nImageViewHeight = m_nScreenHeight - getStatusBarHeight() - getTitleBarHeight();

									m_nNoData2Read = 0;
									// Blocks the UI thread for half a second before the preview
									// starts.
									SystemClock.sleep(500);

									intentPrev = new Intent();
									intentPrev.setClass(FD3Scan.this, FD3Prev.class);
									Bundle dataPrev = new Bundle();
									dataPrev.putInt("SCREEN_WIDTH", m_nScreenWidth);
									dataPrev.putInt("SCREEN_HEIGHT", m_nScreenHeight);
									dataPrev.putInt("IMAGEVIEW_WIDTH", m_nImageViewWidth);
									dataPrev.putInt("IMAGEVIEW_HEIGHT", m_nImageViewHeight);

									// Sends the pictures folder and its volume root for the chosen
									// storage; if m_nStorageSelect is neither 0 nor 1 both keys
									// are left out.
									if (m_nStorageSelect == 0)
									{
										dataPrev.putString("FILE_LOCATION", m_strDefaultSDPicPath);
										dataPrev.putString("DISC_LOCATION", Environment.getExternalStorageDirectory().toString());
									}
									if (m_nStorageSelect == 1)
									{
										dataPrev.putString("FILE_LOCATION", m_strExternalSDPicPath);
										dataPrev.putString("DISC_LOCATION", m_strExternalSDPath);
									}

									dataPrev.putBoolean("RES_CTRL", m_bResCtrlSupport);
									dataPrev.putInt("RES_SEL", m_nResolutionSelect);
									intentPrev.putExtras(dataPrev);

									FD3Scan.this.startActivity(intentPrev);
									FD3Scan.this.finish();

									if (m_timer_WifiSSID != null)
									{
										m_timer_WifiSSID.cancel();
										m_timer_WifiSSID = null;
									}
									if (m_hHandler != null)
									{
										m_hHandler.removeCallbacksAndMessages(null);
										m_hHandler = null;
									}
								}
								// Returns instead of breaking, so the retry and error toast below
								// are skipped and the scan button stays disabled on this closing
								// screen.
								return;

								case 101: // no paper
									strErrMsg = getString(R.string.STR_No_Paper);
									// Only the no-paper case also writes to the status line; the
									// other codes show their text only as a toast.
									m_ctrlTextViewStatus.setText(getString(R.string.STR_No_Paper));
									break;

								case 102:
									strErrMsg = getString(R.string.STR_Connect_Failed);
									break;

								// Codes not listed leave strErrMsg null while still reaching the
								// toast and reset below.
								case 104: // low battery
									strErrMsg = getString(R.string.STR_Battery_Low);
									break;
							}

							// Here to do recovery for connection failed; an uncounted code ends
							// the retry and is shown below
							if ((m_nNoData2Read == 1) && (nErrCode <= -5))
							{
								SystemClock.sleep(500);
								fd3SpicallIntent = new Intent(FD3Scan.this, FD3Spicall.class);
								fd3SpicallIntent.putExtra(FD3_MESSENGER, new Messenger(m_hHandler));
								fd3SpicallIntent.putExtra(FD3_SPICALL_MSG, FD3_SPICALL_STATUS_MSG);
								startService(fd3SpicallIntent);
							}
							// Here to do recovery for connection failed <<<<<

							// Here to show up error message
							if ((m_nNoData2Read == 0) || (m_nNoData2Read == 2) || (nErrCode > -5))
							{
								if (m_bUseToast == true)
								{
									m_toast = Toast.makeText(FD3Scan.this.getApplicationContext(), strErrMsg, Toast.LENGTH_LONG);
									m_toast.setGravity(Gravity.CENTER, 0, 0);
									m_toast.show();
								}

								m_nNoData2Read = 0;
								m_nFD3WifiConnectStatusOld = -1;
								m_bFD3Scaning = false;
								m_ctrlBtnScan.setEnabled(true);
							}
							// Here to show up error message <<<<<
						}
					}
					break;

					case 16: // resolution control result
					{
						Bundle data = msg.getData();
						// Reply to a resolution-control query sent when the per-SSID cache had no
						// record; all non-success codes listed show the same connection-failed
						// toast.
						if (data.getString("TRANS_TYPE").compareTo(FD3_MSGR_TRANS_TYPE_ERROR) == 0)
						{
							int nErrCode = data.getInt("ERROR_CODE");
							switch (nErrCode)
							{
								case -9:
								case -8:
								case -7:
								case -6:
								case -5:
								{
									strErrMsg = getString(R.string.STR_Connect_Failed);
									if (m_bUseToast == true)
									{
										m_toast = Toast.makeText(FD3Scan.this.getApplicationContext(), strErrMsg, Toast.LENGTH_LONG);
										m_toast.setGravity(Gravity.CENTER, 0, 0);
										m_toast.show();
									}
								}
								break;

								case -4:
								case -3:
								case -2:
								case 0:
								{
									strErrMsg = getString(R.string.STR_Connect_Failed);
									if (m_bUseToast == true)
									{
										m_toast = Toast.makeText(FD3Scan.this.getApplicationContext(), strErrMsg, Toast.LENGTH_LONG);
										m_toast.setGravity(Gravity.CENTER, 0, 0);
										m_toast.show();
									}
								}
								break;

								case 1:
								{
									// Here to get resolution control support
									m_bResCtrlSupport = data.getBoolean("FWPlus");
									SetRecordResCtrlSupport(m_bResCtrlSupport);
									// Here to get resolution control support <<<<<

									// Here to get record resolution select
									m_nResolutionSelect = CheckRecordResolutionSelect();
									// Here to get record resolution select <<<<<

									// Here to show up current resolution setting information
									if (m_bResCtrlSupport == true)
									{
										m_ctrlImageViewResolutionInfo.setVisibility(View.VISIBLE);
										switch (m_nResolutionSelect)
										{
											case 0: // standard
												m_ctrlImageViewResolutionInfo.setImageDrawable(getResources().getDrawable(R.drawable.button_standard));
												break;

											case 1: // fine
												m_ctrlImageViewResolutionInfo.setImageDrawable(getResources().getDrawable(R.drawable.button_fine));
												break;
										}
									}
									else
									{
										m_ctrlImageViewResolutionInfo.setVisibility(View.INVISIBLE);
									}
									m_ctrlImageViewFileLocationInfo.setVisibility(View.VISIBLE);
									switch (m_nStorageSelect)
									{
										case 0: // internal
											m_ctrlImageViewFileLocationInfo.setImageDrawable(getResources().getDrawable(R.drawable.button_internal));
											break;

										case 1: // SD card
											m_ctrlImageViewFileLocationInfo.setImageDrawable(getResources().getDrawable(R.drawable.button_card));
											break;
									}
									// Here to show up current resolution setting information <<<<<
								}
								break;
							}
						}
					}
					break;
				}
			}
		};

		// Same work as a tick that sees a new connection. The handler already exists here, so the
		// Messenger wraps it; the old status stays -1, so the first tick repeats all of this.
		if (m_bFD3WifiConnect == true)
		{
			Intent fd3SpicallIntent = null;

			// Here to check resolution control access from cache
			// 0: no resolution control, 1: yes resolution control, -1: can not find in cache
			int nRecord = CheckRecordResCtrlSupport();
			switch (nRecord)
			{
				case 0:
					m_bResCtrlSupport = false;
					m_nResolutionSelect = CheckRecordResolutionSelect();
					SetRecordResolutionSelect(m_nResolutionSelect);
					break;

				case 1:
					m_bResCtrlSupport = true;
					m_nResolutionSelect = CheckRecordResolutionSelect();
					SetRecordResolutionSelect(m_nResolutionSelect);
					break;

				case -1:
					fd3SpicallIntent = new Intent(FD3Scan.this, FD3Spicall.class);
					fd3SpicallIntent.putExtra(FD3_MESSENGER, new Messenger(m_hHandler));
					fd3SpicallIntent.putExtra(FD3_SPICALL_MSG, FD3_SPICALL_RESCTRL_MSG);
					startService(fd3SpicallIntent);
					break;

				default:
					break;

			}
			// Here to check resolution control access from cache <<<<<

			// Here to show up current resolution setting information
			if (m_bResCtrlSupport == true)
			{
				m_ctrlImageViewResolutionInfo.setVisibility(View.VISIBLE);
				switch (m_nResolutionSelect)
				{
					case 0: // standard
						m_ctrlImageViewResolutionInfo.setImageDrawable(getResources().getDrawable(R.drawable.button_standard));
						break;

					case 1: // fine
						m_ctrlImageViewResolutionInfo.setImageDrawable(getResources().getDrawable(R.drawable.button_fine));
						break;
				}
			}
			else
			{
				m_ctrlImageViewResolutionInfo.setVisibility(View.INVISIBLE);
			}
			m_ctrlImageViewFileLocationInfo.setVisibility(View.VISIBLE);
			switch (m_nStorageSelect)
			{
				case 0: // internal
					m_ctrlImageViewFileLocationInfo.setImageDrawable(getResources().getDrawable(R.drawable.button_internal));
					break;

				case 1: // SD card
					m_ctrlImageViewFileLocationInfo.setImageDrawable(getResources().getDrawable(R.drawable.button_card));
					break;
			}
			// Here to show up current resolution setting information <<<<<
		}
	}

	@Override
	public void onBackPressed()
	{
		// Deletes the AppRunning.cfg marker before finishing, then stops the poll the same way the
		// other exits do.
		RemoveAppReopen();
		finish();

		if (m_timer_WifiSSID != null)
		{
			m_timer_WifiSSID.cancel();
			m_timer_WifiSSID = null;
		}
		if (m_hHandler != null)
		{
			m_hHandler.removeCallbacksAndMessages(null);
			m_hHandler = null;
		}

		super.onBackPressed();
	}

	@Override
	protected void onStop()
	{
		// Stops the poll and finishes whenever the screen stops, including after this screen
		// starts another activity. The null checks make the repeated cleanup harmless when a menu
		// path has already run it.
		Log.d(TAG,  "home, home, home");

		if (m_timer_WifiSSID != null)
		{
			m_timer_WifiSSID.cancel();
			m_timer_WifiSSID = null;
		}
		if (m_hHandler != null)
		{
			m_hHandler.removeCallbacksAndMessages(null);
			m_hHandler = null;
		}

		finish();

		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_fd3_scan, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Refreshes connection state every time the menu opens. Items 0 to 3 need a scanner
		// connection and items 4 and 5 stay enabled; this relies on the inflated menu having at
		// least six items in this fixed order.
		m_bFD3WifiConnect = getWifiConnectStatus();
		if (m_bFD3WifiConnect == true)
		{
			menu.getItem(0).setEnabled(true);
			menu.getItem(1).setEnabled(true);
			menu.getItem(2).setEnabled(true);
			menu.getItem(3).setEnabled(true);
			menu.getItem(4).setEnabled(true);
			menu.getItem(5).setEnabled(true);
		}
		else
		{
			menu.getItem(0).setEnabled(false);
			menu.getItem(1).setEnabled(false);
			menu.getItem(2).setEnabled(false);
			menu.getItem(3).setEnabled(false);
			menu.getItem(4).setEnabled(true);
			menu.getItem(5).setEnabled(true);
		}

		// Item 0 is hidden unless the firmware supports resolution control.
		if (m_bResCtrlSupport == true)
		{
			menu.getItem(0).setVisible(true);
		}
		else
		{
			menu.getItem(0).setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent      intentHelp = null;
		Intent      fd3SpicallIntent = null;
		Intent      intentCalibrate = null;
		Bundle      dataCalibrate = null;
		Intent      intentClean = null;
		Bundle      dataClean = null;

		switch (item.getItemId())
		{
			// Here to show up resolution selection menu
			case R.id.menu_resolution:
			{
				AlertDialog.Builder resBuilder = new AlertDialog.Builder(this);
				resBuilder.setTitle(R.string.menu_resolution);
				final String resItems[] = {getString(R.string.STR_Res_Standard), getString(R.string.STR_Res_Fine)};
				// The current selection is the checked index, and a tap is saved to the cache at
				// once; which values 0 and 1 map to the two listed items.
				resBuilder.setSingleChoiceItems(resItems, m_nResolutionSelect, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						m_nResolutionSelect = which;
						if (which == 0)
						{
							SetRecordResolutionSelect(which);
							m_ctrlImageViewResolutionInfo.setImageDrawable(getResources().getDrawable(R.drawable.button_standard));
						}
						else
						{
							SetRecordResolutionSelect(which);
							m_ctrlImageViewResolutionInfo.setImageDrawable(getResources().getDrawable(R.drawable.button_fine));
						}
						dialog.dismiss();
					}
				});
				resBuilder.setNegativeButton(R.string.STR_Cancel, null);
				resBuilder.show();
			}
			break;

			// Here to show up file location selection menu
			case R.id.menu_file_location:
			{
				// Without a detected expansion card only the default storage is offered, so the
				// index picked there is always 0.
				if (m_bExternalSDExist)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.menu_file_location);
					final String storageItems[] = {getString(R.string.STR_NormalSD), getString(R.string.STR_ExpansionSD)};
					builder.setSingleChoiceItems(storageItems, m_nStorageSelect, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							m_nStorageSelect = which;
							if (which == 0)
							{
								SetExternalSDFlag(false);
								m_ctrlImageViewFileLocationInfo.setImageDrawable(getResources().getDrawable(R.drawable.button_internal));
							}
							else
							{
								SetExternalSDFlag(true);
								m_ctrlImageViewFileLocationInfo.setImageDrawable(getResources().getDrawable(R.drawable.button_card));
							}
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(R.string.STR_Cancel, null);
					builder.show();
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.menu_file_location);
					final String storageItems[] = {getString(R.string.STR_NormalSD)};
					builder.setSingleChoiceItems(storageItems, m_nStorageSelect, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							m_nStorageSelect = which;
							if (which == 0)
							{
								SetExternalSDFlag(false);
								m_ctrlImageViewFileLocationInfo.setImageDrawable(getResources().getDrawable(R.drawable.button_internal));
							}
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(R.string.STR_Cancel, null);
					builder.show();
				}
			}
			break;

			// Here to show up calibrate screen
			case R.id.menu_calibrate:
				// Calibrate and clean both receive the screen size, then this screen closes and
				// its poll stops.
				intentCalibrate = new Intent();
				intentCalibrate.setClass(FD3Scan.this, FD3Calibrate.class);
				dataCalibrate = new Bundle();
				dataCalibrate.putInt("SCREEN_WIDTH", m_nScreenWidth);
				dataCalibrate.putInt("SCREEN_HEIGHT", m_nScreenHeight);
				intentCalibrate.putExtras(dataCalibrate);
				FD3Scan.this.startActivity(intentCalibrate);
				FD3Scan.this.finish();

				if (m_timer_WifiSSID != null)
				{
					m_timer_WifiSSID.cancel();
					m_timer_WifiSSID = null;
				}
				if (m_hHandler != null)
				{
					m_hHandler.removeCallbacksAndMessages(null);
					m_hHandler = null;
				}
				break;

			// Here to show up clean screen
			case R.id.menu_clean:
				intentClean = new Intent();
				intentClean.setClass(FD3Scan.this, FD3Clean.class);
				dataClean = new Bundle();
				dataClean.putInt("SCREEN_WIDTH", m_nScreenWidth);
				dataClean.putInt("SCREEN_HEIGHT", m_nScreenHeight);
				intentClean.putExtras(dataClean);
				FD3Scan.this.startActivity(intentClean);
				FD3Scan.this.finish();

				if (m_timer_WifiSSID != null)
				{
					m_timer_WifiSSID.cancel();
					m_timer_WifiSSID = null;
				}
				if (m_hHandler != null)
				{
					m_hHandler.removeCallbacksAndMessages(null);
					m_hHandler = null;
				}
				break;

			// Here to show up version screen
			case R.id.menu_about:
			{
				try
				{
					// The app version is read here because the case 13 reply inserts m_appVersion
					// into the text sent to the about screen; a lookup failure leaves it null.
					PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
					m_appVersion = pInfo.versionName;
				}
				catch (PackageManager.NameNotFoundException e)
				{
					m_appVersion = null;
				}

				fd3SpicallIntent = new Intent(FD3Scan.this, FD3Spicall.class);
				fd3SpicallIntent.putExtra(FD3_MESSENGER, new Messenger(m_hHandler));
				fd3SpicallIntent.putExtra(FD3_SPICALL_MSG, FD3_SPICALL_VERSION_MSG);
				// Also tells the service whether a scanner network was seen at the last check.
				fd3SpicallIntent.putExtra("FD3_CONNECT", m_bFD3WifiConnect);
				startService(fd3SpicallIntent);
			}
			break;

			// Here to show up help screen
			case R.id.menu_help:
				intentHelp = new Intent();
				intentHelp.setClass(FD3Scan.this, FD3Help.class);
				FD3Scan.this.startActivity(intentHelp);
				FD3Scan.this.finish();

				if (m_timer_WifiSSID != null)
				{
					m_timer_WifiSSID.cancel();
					m_timer_WifiSSID = null;
				}
				if (m_hHandler != null)
				{
					m_hHandler.removeCallbacksAndMessages(null);
					m_hHandler = null;
				}
				break;
		}

		return true;
	}

	public void OnScanBtnClick(View view)
	{
		StatFs  statFs = null;

		int     nAvailableBlocks = 0;
		int     nBlockSize = 0;

		double  dbFreeSpace = 0.0;
		double  dbLimitSpace = 5.0;

		Intent  fd3SpicallIntent = null;

		// Disabled first so a second tap cannot send another request. It is re-enabled on each
		// early exit here or by the case 12 error path.
		m_ctrlBtnScan.setEnabled(false);

		m_bFD3WifiConnect = getWifiConnectStatus();
		if (m_bFD3WifiConnect == false)
		{
			m_ctrlTextViewStatus.setText(getString(R.string.STR_Wifi_Disconnect));

			// Here to show up alert dialog for wifi disconnected
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(FD3Scan.this);
			alertDialog.setMessage(getString(R.string.STR_Wifi_Disconnect_Description));
			DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			};
			alertDialog.setNegativeButton(R.string.STR_OK, OkClick);
			alertDialog.show();

			m_ctrlBtnScan.setEnabled(true);
		}
		else
		{
			if (m_nStorageSelect == 1)
			{
				// Free space is available blocks times block size in MiB, computed as double so
				// large volumes do not overflow int. For example, 2560 blocks of 4096 bytes give
				// 10485760 bytes, which is 10.0 MiB.
				statFs  = new StatFs(m_strExternalSDPicPath);
			}
			else
			{
				statFs  = new StatFs(m_strDefaultSDPicPath);
			}
			nAvailableBlocks = statFs.getAvailableBlocks();
			nBlockSize = statFs.getBlockSize();
			dbFreeSpace = ((double) nAvailableBlocks * nBlockSize / (1024 * 1024));

			// Standard needs more than 5 MiB and fine more than 10 MiB; with the 10.0 MiB example
			// a fine scan is refused because the check uses <=.
			switch (m_nResolutionSelect)
			{
				case 0: // standard
				{
					dbLimitSpace = 5.0;
				}
				break;

				case 1: // fine
				{
					dbLimitSpace = 10.0;
				}
				break;
			}

			// Here to check scan to storage memory space
			if (dbFreeSpace <= dbLimitSpace)
			{
				// When the default storage is too full and an expansion card exists, the choice is
				// switched and saved, but no scan starts; the user has to press Scan again.
				if ((m_nStorageSelect == 0) && (m_bExternalSDExist))
				{
					m_toast = Toast.makeText(getApplicationContext(), getString(R.string.STR_Write_File_Error) + "\n" +
											 getString(R.string.STR_Change2ExpansionSD), Toast.LENGTH_LONG);
					// The storage indicator image is not updated here, so it keeps showing the
					// previous location until the next redraw.
					m_nStorageSelect = 1; // Expansion SD
					SetExternalSDFlag(true);
				}
				else // m_nStorageSelect = 1; or external card is not existed
				{
					m_toast = Toast.makeText(getApplicationContext(), getString(R.string.STR_Write_File_Error), Toast.LENGTH_LONG);
				}
				m_toast.setGravity(Gravity.CENTER, 0, 0);
				m_toast.show();
				m_ctrlBtnScan.setEnabled(true);
			}
			else
			{
				// Enough space: asks the service for scanner status, and the case 12 reply either
				// opens the preview (103) or reports an error.
				fd3SpicallIntent = new Intent(FD3Scan.this, FD3Spicall.class);
				fd3SpicallIntent.putExtra(FD3_MESSENGER, new Messenger(m_hHandler));
				fd3SpicallIntent.putExtra(FD3_SPICALL_MSG, FD3_SPICALL_STATUS_MSG);
				startService(fd3SpicallIntent);
			}
			// Here to check scan to storage memory space <<<<<
		}
	}

	// Just when image view click to show up resolution selection menu
	public void onResolutionInfoClick(View view)
	{
		// Same dialog as the resolution menu item, opened by tapping the resolution indicator.
		AlertDialog.Builder resBuilder = new AlertDialog.Builder(FD3Scan.this);
		resBuilder.setTitle(R.string.menu_resolution);
		final String resItems[] = {getString(R.string.STR_Res_Standard), getString(R.string.STR_Res_Fine)};
		resBuilder.setSingleChoiceItems(resItems, m_nResolutionSelect, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				m_nResolutionSelect = which;
				if (which == 0)
				{
					SetRecordResolutionSelect(which);
					m_ctrlImageViewResolutionInfo.setImageDrawable(getResources().getDrawable(R.drawable.button_standard));
				}
				else
				{
					SetRecordResolutionSelect(which);
					m_ctrlImageViewResolutionInfo.setImageDrawable(getResources().getDrawable(R.drawable.button_fine));
				}
				dialog.dismiss();
			}
		});
		resBuilder.setNegativeButton(R.string.STR_Cancel, null);
		resBuilder.show();
	}

	// Just when image view click to show up file location selection menu
	public void onFileLocationInfoClick(View view)
	{
		// Same choices as the file-location menu item, opened by tapping the storage indicator.
		if (m_bExternalSDExist)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(FD3Scan.this);
			builder.setTitle(R.string.menu_file_location);
			final String storageItems[] =
			{
				getString(R.string.STR_NormalSD), getString(R.string.STR_ExpansionSD)
			};
			builder.setSingleChoiceItems(storageItems, m_nStorageSelect, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					m_nStorageSelect = which;
					if (which == 0)
					{
						SetExternalSDFlag(false);
						m_ctrlImageViewFileLocationInfo.setImageDrawable(getResources().getDrawable(R.drawable.button_internal));
					}
					else
					{
						SetExternalSDFlag(true);
						m_ctrlImageViewFileLocationInfo.setImageDrawable(getResources().getDrawable(R.drawable.button_card));
					}
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.STR_Cancel, null);
			builder.show();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(FD3Scan.this);
			builder.setTitle(R.string.menu_file_location);
			final String storageItems[] =
			{
				getString(R.string.STR_NormalSD)
			};
			builder.setSingleChoiceItems(storageItems, m_nStorageSelect, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					m_nStorageSelect = which;
					if (which == 0)
					{
						SetExternalSDFlag(false);
						m_ctrlImageViewFileLocationInfo.setImageDrawable(getResources().getDrawable(R.drawable.button_internal));
					}
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.STR_Cancel, null);
			builder.show();
		}
	}

	/**
	 * Switches the phone to the chosen scanner network: turns Wi-Fi on if needed, disables the
	 * current network, and adds a WPA-PSK configuration locked to the scan result's BSSID.
	 * WifiConfiguration expects SSID and key strings in double quotes, hence the added quotes.
	 */
	public void connectFD3 (ScanResult select)
	{
		String Password = "12345678";
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled())
		{
			wifiManager.setWifiEnabled(true);
		}

		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String currentSSID = wifiInfo.getSSID();
		if (currentSSID != null)
		{
			int netId = wifiInfo.getNetworkId();
			wifiManager.disableNetwork(netId);
		}

		WifiConfiguration config = new WifiConfiguration();
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		config.BSSID = select.BSSID;
		config.SSID = "\"" + select.SSID + "\"";
		config.preSharedKey = "\"" + Password + "\"";
		List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
		// Removes saved networks with the same quoted SSID so that only the configuration built
		// here remains for it.
		for (WifiConfiguration existingConfig : existingConfigs)
		{
			if (existingConfig.SSID.equals ("\"" + select.SSID + "\""))
			{
				wifiManager.removeNetwork (existingConfig.networkId);
			}
		}
		int netID = wifiManager.addNetwork (config);
		// Passing false enables this network without disabling the other saved networks.
		wifiManager.enableNetwork(netID, false);
	}

	public void getFD3List()
	{
		// Two passes over the same scan list: the first counts matches to size the arrays, the
		// second fills them in the same order, so a tapped list index also selects the matching
		// ScanResult.
		int nCount = 0;
		int nIdx = 0;

		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> scanResults = wifiManager.getScanResults();
		for (ScanResult wifiResult : scanResults)
		{
			String ssid = wifiResult.SSID;
			if (ssid.contains(FD3_WIFI_SSID_COMPARE_MAIN))
			{
				nCount ++;
			}
		}
		// When no scanner network is visible, no dialog is shown.
		if (nCount != 0)
		{
			String fd3_list[] = new String[nCount];
			final ScanResult fd3_result[] = new ScanResult [nCount];
			for (ScanResult wifiResult2 : scanResults)
			{
				String ssid = wifiResult2.SSID;
				if (ssid.contains (FD3_WIFI_SSID_COMPARE_MAIN))
				{
					fd3_list[nIdx] = ssid;
					fd3_result[nIdx] = wifiResult2;

					nIdx ++;
				}
			}

			AlertDialog.Builder FD3_SelectDialog = new AlertDialog.Builder(FD3Scan.this);
			FD3_SelectDialog.setTitle("Select one to connect:");

			DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					connectFD3(fd3_result[which]);
				}
			};
			DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			};
			FD3_SelectDialog.setItems(fd3_list, ListClick);
			FD3_SelectDialog.setNeutralButton(R.string.STR_Cancel, CancelClick);
			FD3_SelectDialog.show();
		}
	}
	/**
	 * Besides returning the result, this stores the SSID read into m_strConnectSSID, which names
	 * the per-SSID cache files. A null SSID counts as not connected; the sub flag is only a copy
	 * of the main test.
	 */
	public boolean getWifiConnectStatus()
	{
		boolean bConnectMain = false;
		boolean bConnectSub = false;

		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		String strWifiSSID = wifiInfo.getSSID();
		m_strConnectSSID = strWifiSSID;

		if (strWifiSSID != null)
		{
			bConnectMain = strWifiSSID.contains(FD3_WIFI_SSID_COMPARE_MAIN);

			bConnectSub = bConnectMain;
		}

		return (bConnectSub);
	}

	/**
	 * The top of the window's visible frame, which is the status bar height.
	 */
	public int getStatusBarHeight()
	{
		Rect r = new Rect();
		Window w = getWindow();
		w.getDecorView().getWindowVisibleDisplayFrame(r);

		return r.top;
	}

	/**
	 * The content view's top minus the status bar height gives the title bar height.
	 */
	public int getTitleBarHeight()
	{
		int viewTop = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();

		return (viewTop - getStatusBarHeight());
	}

	/**
	 * Presence of AppRunning.cfg in the cache directory is the whole record; SetAppReopen creates
	 * it and RemoveAppReopen deletes it.
	 */
	public boolean CheckAppReopen()
	{
		boolean bResult = false;

		String strAppOpen = "AppRunning.cfg";

		File fileDir = getCacheDir();
		File fileCheck = new File(fileDir, "/" + strAppOpen);
		bResult = fileCheck.exists();

		return bResult;
	}

	public void SetAppReopen()
	{
		String strAppOpen = "AppRunning.cfg";

		File fileDir = getCacheDir();
		File fileSet = new File(fileDir, "/" + strAppOpen);
		if (!fileSet.exists())
		{
			try
			{
				fileSet.createNewFile();
			}
			catch (IOException e)
			{
				e.getMessage();
			}
		}
	}

	public void RemoveAppReopen()
	{
		String strAppOpen = "AppRunning.cfg";

		File fileDir = getCacheDir();
		File fileSet = new File(fileDir, "/" + strAppOpen);
		if (fileSet.exists())
		{
			fileSet.delete();
		}
	}

	public int CheckRecordResolutionSelect()
	{
		// The standard file wins if present; fine is reported only when the standard file is
		// missing and the fine file exists, and 0 is the result when neither exists.
		int nResult = 0;
		String strResSelectStd = "ResStd.cfg";
		String strResSelectFine = "ResFine.cfg";

		// Here to check resolution select from cache
		File fileDir = getCacheDir();
		File fileCheck = new File(fileDir, "/" + strResSelectStd);
		if (!fileCheck.exists()) // Standard: 0, Fine: 1
		{
			File fileCheck1 = new File(fileDir, "/" + strResSelectFine);
			if (fileCheck1.exists())
			{
				nResult = 1;
			}
		}
		// Here to check resolution select from cache <<<<<

		return (nResult);
	}

	/**
	 * Writes one marker and deletes the other so the two files never disagree; a value other than
	 * 0 or 1 changes nothing. A failed create is ignored, which leaves neither file and reads back
	 * as standard.
	 */
	public void SetRecordResolutionSelect(int nSelect)
	{
		String strResSelectStd = "ResStd.cfg";
		String strResSelectFine = "ResFine.cfg";

		// Here to set resolution select
		File fileDir = getCacheDir();
		switch (nSelect)
		{
			case 0: // standard
			{
				// Here to set resolution standard select
				File fileSet = new File(fileDir, "/" + strResSelectStd);
				if (!fileSet.exists())
				{
					try
					{
						fileSet.createNewFile();
					}
					catch (IOException e)
					{
						e.getMessage();
					}
				}
				// Here to set resolution standard select <<<<<

				// Here to remove resolution fine select
				File fileSet1 = new File(fileDir, "/" + strResSelectFine);
				if (fileSet1.exists())
				{
					fileSet1.delete();
				}
				// Here to remove resolution fine select <<<<<
			}
			break;

			case 1: // fine
			{
				// Here to set resolution fine select
				File fileSet = new File(fileDir, "/" + strResSelectFine);
				if (!fileSet.exists())
				{
					try
					{
						fileSet.createNewFile();
					}
					catch (IOException e)
					{
						e.getMessage();
					}
				}
				// Here to set resolution fine select <<<<<

				// Here to remove resolution standard select
				File fileSet1 = new File(fileDir, "/" + strResSelectStd);
				if (fileSet1.exists())
				{
					fileSet1.delete();
				}
				// Here to remove resolution standard select <<<<<
			}
			break;
		}
	}

	public int CheckRecordResCtrlSupport()
	{
		// Looks for the SSID name plus a suffix, so an SSID X gives X_ResCtrlY.cfg or
		// X_ResCtrlN.cfg. Y is checked first, and -1 means neither file exists and the service
		// must be asked.
		int nRecord = -1;
		String strSuppKeyWordY = "_ResCtrlY.cfg";
		String strSuppKeyWordN = "_ResCtrlN.cfg";

		// Here to check resolution control record support from cache
		File fileDir = getCacheDir();
		File fileCheckSSID = new File(fileDir, "/" + m_strConnectSSID + strSuppKeyWordY);
		if (fileCheckSSID.exists())
		{
			nRecord = 1;
		}
		else
		{
			File fileCheckSSID1 = new File(fileDir, "/" + m_strConnectSSID + strSuppKeyWordN);
			if (fileCheckSSID1.exists())
			{
				nRecord = 0;
			}
			else
			{
				nRecord = -1;
			}
		}
		// Here to check resolution control record support from cache <<<<<

		return (nRecord);
	}

	/**
	 * Keeps one of the two per-SSID markers and deletes the other; creation errors are ignored.
	 */
	public void SetRecordResCtrlSupport(boolean bSupport)
	{
		String strSuppKeyWordY = "_ResCtrlY.cfg";
		String strSuppKeyWordN = "_ResCtrlN.cfg";

		// Here to set resolution control support record
		File fileDir = getCacheDir();

		if (bSupport == true)
		{
			// Here to set resolution control support
			File fileSet = new File(fileDir, "/" + m_strConnectSSID + strSuppKeyWordY);
			if (!fileSet.exists())
			{
				try
				{
					fileSet.createNewFile();
				}
				catch (IOException e)
				{
					e.getMessage();
				}
			}
			// Here to set resolution control support <<<<<

			// Here to remove resolution control no support
			File fileSet1 = new File(fileDir, "/" + m_strConnectSSID + strSuppKeyWordN);
			if (fileSet1.exists())
			{
				fileSet1.delete();
			}
			// Here to remove resolution control no support <<<<<
		}
		else
		{
			// Here to set resolution control no support
			File fileSet = new File(fileDir, "/" + m_strConnectSSID + strSuppKeyWordN);
			if (!fileSet.exists())
			{
				try
				{
					fileSet.createNewFile();
				}
				catch (IOException e)
				{
					e.getMessage();
				}
			}
			// Here to set resolution control no support <<<<<

			// Here to remove resolution control support
			File fileSet1 = new File(fileDir, "/" + m_strConnectSSID + strSuppKeyWordY);
			if (fileSet1.exists())
			{
				fileSet1.delete();
			}
			// Here to remove resolution control support <<<<<
		}
	}

	/**
	 * The presence of iScanAir.cfg means the expansion SD card is preferred.
	 */
	private void SetExternalSDFlag(boolean flag)
	{
		// Here to set scan to Expansion SD flag
		File fileDir = getCacheDir();
		if (flag) // Yes: set Expansion SD flag
		{
			File fileExternal = new File(fileDir, "/" + "iScanAir.cfg");
			if (!fileExternal.exists())
			{
				try
				{
					fileExternal.createNewFile();
				}
				catch (IOException e)
				{
					e.getMessage();
				}
			}
		}
		else // No: remove Expansion SD flag
		{
			File fileExternal = new File(fileDir, "/" + "iScanAir.cfg");
			if (fileExternal.exists())
			{
				fileExternal.delete();
			}
		}
	}

	private void GetExternalSDFlag()
	{
		// Here to check scan to Expansion SD
		File fileDir = getCacheDir();
		File fileExternal = new File(fileDir, "/" + "iScanAir.cfg");
		// A saved SD preference applies only if an expansion card was detected on this start;
		// otherwise storage falls back to 0 while the file stays in place.
		if (fileExternal.exists()) // Yes: get flag of storage2Expansion SD
		{
			if (m_bExternalSDExist)
			{
				m_nStorageSelect = 1;
			}
			else
			{
				m_nStorageSelect = 0;
			}
		}
		else // No: storage 2 normal sd
		{
			m_nStorageSelect = 0;
		}
	}

	/**
	 * Sets the default pictures folder, creating it if needed, then searches for an expansion card
	 * in three ways and returns at the first hit. The search covers siblings of primary storage,
	 * entries under /storage when primary storage is emulated, and, for one device model, an
	 * external_sd subfolder of primary storage.
	 */
	private void CheckDefaultSDPath_ExternalSDStatus()
	{
		String  model = Build.MODEL;
		File    defaultFile = null;
		File    externalFile = null;
		File    fileMount = null;
		File[]  theFiles = null;

		String  strDefaultPicSD = null;
		String  strMountDir = null;
		String  strParent = null;
		String  strExternalPath = null;

		int     index = 0;

		m_bExternalSDExist = false;

		strDefaultPicSD = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
		m_strDefaultSDPicPath = strDefaultPicSD;
		m_nStorageSelect = 0; // 0: internal
		defaultFile = new File (m_strDefaultSDPicPath);
		defaultFile.mkdirs();

		strExternalPath = Environment.getExternalStorageDirectory().toString();
		// Cuts the primary path just before "sd" to get its parent. For "/mnt/sdcard" the index is
		// 5, the parent is "/mnt", and any other visible directory there whose name contains "sd"
		// and has a non-zero size counts as the card.
		index = strExternalPath.indexOf("sd");
		if (index != -1)
		{
			strParent = strExternalPath.substring(0, index - 1);
			fileMount = new File(strParent);

			theFiles = fileMount.listFiles();
			for (File tempF : theFiles)
			{
				if (!tempF.isHidden())
				{
					if ((tempF.toString().toLowerCase().contains("sd")) &&
							(tempF.isDirectory() == true))
					{
						strMountDir = tempF.toString();
						if (CheckStorageSpace(strMountDir) > 0.0)
						{
							if (strMountDir.equalsIgnoreCase(Environment.getExternalStorageDirectory().toString()) == false)
							{
								m_bExternalSDExist = true;
								m_strExternalSDPath = strMountDir;
								m_strExternalSDPicPath = strMountDir + "/Pictures";
								externalFile = new File (m_strExternalSDPicPath);
								externalFile.mkdirs();
								return;
							}
						}
					}
				}
			}
		}

		// case: "/storage/emulated/n/"
		if (strExternalPath.toLowerCase().contains("/storage/emulated/"))
		{
			fileMount = new File("/storage");
			theFiles = fileMount.listFiles();
			for (File tempF : theFiles)
			{
				if (!tempF.isHidden())
				{
					if ((tempF.toString().toLowerCase().contains("sd")) &&
							(tempF.isDirectory() == true))
					{
						strMountDir = tempF.toString();
						if (CheckStorageSpace(strMountDir) > 0.0)
						{
							// Skips primary storage and /storage/sdcard0 so that neither is taken
							// for the expansion card.
							if ((strMountDir.equalsIgnoreCase(Environment.getExternalStorageDirectory().toString()) == false) &&
								(strMountDir.equalsIgnoreCase("/storage/sdcard0") == false))
							{
								m_bExternalSDExist = true;
								m_strExternalSDPath = strMountDir;
								m_strExternalSDPicPath = strMountDir + "/Pictures";
								externalFile = new File (m_strExternalSDPicPath);
								externalFile.mkdirs();
								return;
							}
						}
					}
				}
			}
		}

		if (model.toUpperCase().contains("GT-N7000"))
		{
			if (CheckStorageSpace(Environment.getExternalStorageDirectory().toString() + "/external_sd") > 0.0)
			{
				m_bExternalSDExist = true;
				m_strExternalSDPath = Environment.getExternalStorageDirectory().toString() + "/external_sd";
				m_strExternalSDPicPath = m_strExternalSDPath + "/Pictures";
				externalFile = new File (m_strExternalSDPicPath);
				externalFile.mkdirs();
			}
		}
	}

	/**
	 * Uses the total block count, so this returns the volume's total size in MiB rather than its
	 * free space; callers only test it for > 0. For example, 1000000 blocks of 4096 bytes give
	 * 3906.25.
	 */
	private double CheckStorageSpace(String path)
	{
		int nBlockCount = 0;
		int nBlockSize = 0;

		double dbTotalSpace = 0.0;

		StatFs statFs = new StatFs(path);
		nBlockCount = statFs.getBlockCount();
		nBlockSize = statFs.getBlockSize();
		dbTotalSpace = ((double)nBlockCount * nBlockSize / (1024 * 1024));

		return(dbTotalSpace);
	}
}
