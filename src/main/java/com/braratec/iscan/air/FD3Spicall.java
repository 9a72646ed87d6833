/*
 * Runs one scanner operation per queued intent on the IntentService worker thread: cleaning,
 * calibration, setting the resolution-control flag, a firmware version query, a status query or a
 * full scan. Each operation that talks to the scanner opens a TCP socket, writes a four-byte
 * command, then polls the socket for short ASCII replies and maps them to the CMD_RES_* and ERR_*
 * codes. Results, including preview bitmap paths and the saved JPEG path, go back through the
 * Messenger stored in the intent extras, with Message.what naming the operation. The socket, its
 * streams, the open output file and the last read status live in instance fields, so connect,
 * write, read and disconnect must run in that order on one thread, and only one file can be open
 * at a time.
 */
package com.braratec.iscan.air;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Pattern;

// talk to FD3
public class FD3Spicall extends IntentService {
	
	private static final String TAG = "FD3Spicall";
	
	/**
	 * Extra key under which the caller stores the Messenger that every reply is sent through.
	 */
	private static final String FD3_MESSENGER = "fd3_messenger";
	/**
	 * Extra key holding the operation name; onHandleIntent compares its value against the *_MSG
	 * strings declared here.
	 */
	private static final String FD3_SPICALL_MSG = "fd3_spicall_msg";
	private static final String FD3_SPICALL_CLEAN_MSG = "fd3_spicall_clean_msg";
	private static final String FD3_SPICALL_VERSION_MSG = "fd3_spicall_version_msg";
	private static final String FD3_SPICALL_SCAN_MSG = "fd3_spicall_scan_msg";
	private static final String FD3_SPICALL_RESCTRL_MSG = "fd3_spicall_resctrl_msg";
	
	/**
	 * Values for Message.what, one per operation, so the receiver can tell which request a reply
	 * belongs to.
	 */
	private static final int FD3_SCAN_MESSENGER = 11;				// fd3 scan message
	private static final int FD3_STATUS_MESSENGER = 12;			// fd3 status message 
	private static final int FD3_VERSION_MESSENGER = 13;			// fd3 version message 
	private static final int FD3_CALIBRATE_MESSENGER = 14;		// fd3 calibrate message
	private static final int FD3_CLEAN_MESSENGER = 15;			// fd3 clean message
	private static final int FD3_RESCTRL_MESSENGER = 16;			// fd3 resolution control message
		
	/**
	 * TRANS_TYPE values telling the receiver how to read the rest of the bundle: a preview or JPEG
	 * path in FILE_NAME, an ERROR_CODE, or a file error with ERROR_FILE, plus the progress on and
	 * off markers sent around the JPEG transfer.
	 */
	private static final String FD3_MSGR_TRANS_TYPE_PREV = "fd3_msgr_trans_type_prev";
	private static final String FD3_MSGR_TRANS_TYPE_JPEG = "fd3_msgr_trans_type_jpeg";				
	private static final String FD3_MSGR_TRANS_TYPE_ERROR = "fd3_msgr_trans_type_error";
	private static final String FD3_MSGR_TRANS_TYPE_FILE_ERROR = "fd3_msgr_trans_type_file_error";
	private static final String FD3_MSGR_TRANS_TYPE_PROGRESS_ENABLE = "fd3_msgr_trans_type_progress_enable";
	private static final String FD3_MSGR_TRANS_TYPE_PROGRESS_DISABLE = "fd3_msgr_trans_type_progress_disable";

	private static final String FD3_SPICALL_STATUS_MSG = "fd3_spicall_status_msg";
	private static final String FD3_SPICALL_CALIBRATE_MSG = "fd3_spicall_calibrate_msg";
	
	// FD3 network settings; the system properties fd3.address and fd3.port point them elsewhere
	private static String FD3_ADDRESS = System.getProperty("fd3.address", "192.168.18.33");
	/**
	 * Integer.getInteger falls back to the default when the property is absent or does not parse
	 * as an integer.
	 */
	private static int    FD3_PORT    = Integer.getInteger("fd3.port", 23);
	/**
	 * getWifiConnectStatus treats the scanner link as present only when the current SSID contains
	 * this text.
	 */
	private static String FD3_WIFI_SSID_COMPARE_MAIN = "DIRECT-";
	
	// FD3 command responses
	private static int CMD_RES_SCANGO         = 100;
	/**
	 * These device replies travel in the same ERROR_CODE extra as the ERR_* values; they start at
	 * 100, while the error codes run from 1 down to -13, so the two ranges never overlap.
	 */
	private static int CMD_RES_NOPAPER        = 101;
	private static int CMD_RES_DEVBUSY        = 102;
	private static int CMD_RES_DEVREADY       = 103;
	private static int CMD_RES_BATTERY_LOW    = 104;
	private static int CMD_RES_DEVICE_OFF     = 105;
	private static int CMD_RES_CALIBRATE	  = 106;
	private static int CMD_RES_CLEAN	 	  = 107;	
	private static int CMD_RES_CALIBRATE_GO	  = 108;
	private static int CMD_RES_CLEAN_GO	  	  = 109;	
	
	// FD3 error codes
	private static int ERR_FAILED                   			= 0;
	/**
	 * ERR_OK is 1 and ERR_FAILED is 0, so results must be compared with ERR_OK rather than tested
	 * for zero; each negative value names the step that failed.
	 */
	private static int ERR_OK                           		= 1;
    private static int ERR_UNKNOW                          		= -1;
    private static int ERR_INVALID_SOCKET_INFO         			= -2;
    private static int ERR_SOCKET_CONNECT_FAILED       			= -3;
    private static int ERR_SOCKET_CLOSE_FAILED          		= -4;
    private static int ERR_WRITE_OUT_OF_IDX            			= -5;
    private static int ERR_WRITE_FAILED                 		= -6;
    private static int ERR_READ_OUT_OF_IDX             			= -7;
    private static int ERR_READ_FAILED                  		= -8;
    private static int ERR_NO_DATA_READ                 		= -9;
    private static int ERR_FILE_NOT_FOUND               		= -10;
    private static int ERR_WRITE_FILE                   		= -11;
    private static int ERR_CLOSE_FILE                    		= -12;
    private static int ERR_FW_TIMEOUT                    		= -13;

    // FD3 attributes
	int m_nScanWidth = 2560;			// fd3 scan width in pixels
	/**
	 * Computed in the scan branch: 17 inch × 300 dpi = 5100, which is rounded up to the next
	 * multiple of 16, giving 5104.
	 */
	int m_nScanHeight = 0;				// fd3 scan height, set from max length and dpi  
	int m_nXDpi = 300;					// fd3 scan resolution
	int m_nYDpi = 300;
	int m_nMaxLengthInch = 17;			// fd3 max scan length is 17 inch
	
	// socket(AF_INET, SOCK_STREAM) 
	Socket m_fd3Socket = null;						
	/**
	 * Filled by fd3_Connect and set back to null by the fd3_Close* helpers, so a second
	 * fd3_Disconnect finds them null and does nothing.
	 */
	InetSocketAddress m_fd3ISA = null;
	InputStream m_fd3InputStream = null;
	OutputStream m_fd3OutputStream = null;
	
	// fd3 number of Cores in CPU
	int m_nNumCores = 0;
	
	// fd3 error code
	int m_nErr= ERR_UNKNOW;
	
	// Output data stream
	OutputStream m_OutStream = null;
	
	// FD3 Firmware version string
	String m_FWVersion = null;
	
	// FD3 Plus model?
	boolean m_bFWPlus = false;
	
	/**
	 * The name passed to IntentService labels the worker thread that runs onHandleIntent.
	 */
	public FD3Spicall() {
		super("FD3Spicall");
	}
	
    /**
     * IntentService's default returns null, so binding gives no interface; requests arrive as
     * started intents instead.
     */
    @Override
	public IBinder onBind(Intent intent) {
		
		return super.onBind(intent);
	}
  
    @Override
    public void onCreate() {

        super.onCreate();

        
    }
    
    @Override
    public void onDestroy() {
    	
    	super.onDestroy();

    }
        
    /**
     * IntentService's onStart queues the intent for the worker thread, so this super call is what
     * makes onHandleIntent run.
     */
    @SuppressWarnings("deprecation")
	@Override
    public void onStart(Intent intent, int startId) {

    	super.onStart(intent, startId);

    	
    }
    
    /**
     * The super call hands the intent to onStart and returns the restart mode chosen through
     * setIntentRedelivery.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

    	return super.onStartCommand(intent, flags, startId);
    	
    }
        
    /**
     * When enabled, the system redelivers the most recent intent if the process dies before
     * onHandleIntent returns.
     */
    @Override
    public void setIntentRedelivery(boolean enabled) {
    	
    	super.setIntentRedelivery(enabled);
    }
    
	/**
	 * Dispatches on the FD3_SPICALL_MSG extra and runs that whole operation before returning,
	 * blocking the worker thread through every sleep and poll. Each branch owns the socket from
	 * connect to disconnect and reports its result with fd3_MsgrBundleError,
	 * fd3_MsgrBundleFileError or fd3_MsgrBundle. Intents are handled one at a time, so a long scan
	 * holds back any request queued behind it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
   	
		int i = 0, j = 0, nErr = 0;					// common index / counter
		byte [] szCmd = new byte[4];				// fd3 command
		// Replies are matched by fixed prefixes; a shorter reply overwrites only its own length,
		// so bytes left from an earlier reply remain after it.
		byte [] szCmdRet = new byte[16];			// fd3 reserved command return
		// Chunk size for image data; image reads always ask for the full 1024 bytes.
		byte [] lpReadBuffer = new byte[1024];		// fd3 read buffer
		byte [] lpPreviewBuffer = null;				// fd3 preview buffer
		byte [] lpImageViewBuffer = null;			// fd3 image view buffer
		// Only the first ten slots are filled and compared when checking for the preview end
		// marker.
		byte [] szPrevEnd = new byte[11];			// fd3 preview end string
		int nReadRet = 0, nNoResponse = 0, nAvailable = 0;
		int nRcvBytes = 0, nRcvLines = 0, nProgressOld = 0, nProgress = 0;
		Time time = new Time();
		
		// fd3 cpu number for core
		m_nNumCores = getNumCores();
		
		// fd3 command
		String strMsgRcv = intent.getStringExtra(FD3_SPICALL_MSG);		
		// An intent without the operation extra does nothing and sends no reply.
		if(strMsgRcv != null) {
			// fd3 clean
			if(strMsgRcv.compareTo(FD3_SPICALL_CLEAN_MSG) == 0) {
				// fd3 connect to socket
				nNoResponse = 0;
				// The argument becomes the socket read timeout; the connect itself waits up to
				// 3000 ms inside fd3_Connect.
				nErr = fd3_Connect(3000);
				if(nErr != ERR_OK) {
					// Disconnect even after a failed connect, because fd3_Connect may already have
					// created the socket when the exception is thrown.
					fd3_Disconnect();
					fd3_MsgrBundleError(intent, nErr, FD3_CLEAN_MESSENGER);
					return;
				}	
				

				// fd3 clean
				SystemClock.sleep(200);		
				// Four-byte cleaning command; the calibrate, version, status, resolution and scan
				// commands use the same four-byte frame.
				szCmd[0] = (byte)0x80;
				szCmd[1] = (byte)0x80;
				szCmd[2] = (byte)0x70;
				szCmd[3] = (byte)0x70;
				nErr = fd3_WriteData(szCmd, 4);
				if(nErr != ERR_OK) {
					fd3_Disconnect();
					fd3_MsgrBundleError(intent, nErr, FD3_CLEAN_MESSENGER);
					return;
				}
				// Gives the device time to answer before the first poll.
				SystemClock.sleep(500);
				while(true) {
					// fd3_ReadData returns 0 and sets m_nErr to ERR_NO_DATA_READ when nothing is
					// waiting, so every empty poll also counts as a failure below.
					nReadRet = fd3_ReadData(szCmdRet, 16);
					if(m_nErr != ERR_OK) {
						// A failed read first checks the Wi-Fi link, so losing the scanner's
						// network is reported at once as a connect failure instead of waiting out
						// the retries.
						if(getWifiConnectStatus() == false) {
							fd3_Disconnect();
							fd3_MsgrBundleError(intent, ERR_SOCKET_CONNECT_FAILED, FD3_CLEAN_MESSENGER);
							return;
						}
						// The counter is never reset after a good read, so ten failed polls in
						// total, about two seconds at 200 ms each, end the wait with
						// ERR_NO_DATA_READ.
						nNoResponse++;
						if(nNoResponse == 10) {
							fd3_Disconnect();
							fd3_MsgrBundleError(intent, ERR_NO_DATA_READ, FD3_CLEAN_MESSENGER);
							return;						
						}
					}
					// Only a positive byte count is matched; 0 means nothing arrived and -1 means
					// the stream ended.
					if(nReadRet > 0) {
						// clean go?
						if( (szCmdRet[0] == 'c') && (szCmdRet[1] == 'l') && (szCmdRet[2] == 'e') && (szCmdRet[3] == 'a') &&
							(szCmdRet[4] == 'n') && (szCmdRet[5] == 'g') && (szCmdRet[6] == 'o')) {
								// cleango is passed on as an intermediate report while the socket
								// stays open for the final result.
								fd3_MsgrBundleError(intent, CMD_RES_CLEAN_GO, FD3_CLEAN_MESSENGER);
								// Fixed ten-second pause before polling for the outcome of the
								// cleaning run.
								SystemClock.sleep(10000);
								// Leaves only on nopaper, devbusy, cleanend or a lost Wi-Fi link;
								// read failures on a live link are not counted here, and the
								// buffer is checked even when no new bytes arrived.
								while(true) {
									nReadRet = fd3_ReadData(szCmdRet, 16);
									if(m_nErr != ERR_OK) {
										if(getWifiConnectStatus() == false) {
											fd3_Disconnect();
											fd3_MsgrBundleError(intent, ERR_SOCKET_CONNECT_FAILED, FD3_CLEAN_MESSENGER);
											return;
										}
									}
									if( (szCmdRet[0] == 'n') && (szCmdRet[1] == 'o') && (szCmdRet[2] == 'p') && (szCmdRet[3] == 'a') &&
										(szCmdRet[4] == 'p') && (szCmdRet[5] == 'e') && (szCmdRet[6] == 'r')) {
										fd3_Disconnect();
										fd3_MsgrBundleError(intent, CMD_RES_NOPAPER, FD3_CLEAN_MESSENGER);
										return;
									}	
									if( (szCmdRet[0] == 'd') && (szCmdRet[1] == 'e') && (szCmdRet[2] == 'v') && (szCmdRet[3] == 'b') &&
										(szCmdRet[4] == 'u') && (szCmdRet[5] == 's') && (szCmdRet[6] == 'y')) {
										fd3_Disconnect();
										fd3_MsgrBundleError(intent, CMD_RES_DEVBUSY, FD3_CLEAN_MESSENGER);
										return;
									}
									// clean complete
									if( (szCmdRet[0] == 'c') && (szCmdRet[1] == 'l') && (szCmdRet[2] == 'e') && (szCmdRet[3] == 'a') &&
										(szCmdRet[4] == 'n') && (szCmdRet[5] == 'e') && (szCmdRet[6] == 'n') && (szCmdRet[7] == 'd') ) {
										// Disconnect before reporting, so the receiver never sees
										// the final result while the socket is still open.
										fd3_Disconnect();
										fd3_MsgrBundleError(intent, CMD_RES_CLEAN, FD3_CLEAN_MESSENGER);
										break;
									}
									SystemClock.sleep(500);
								}
								// Second disconnect after the break; the close helpers find null
								// fields and do nothing.
								fd3_Disconnect();
								break;
						}	
						// no paper
						else if( (szCmdRet[0] == 'n') && (szCmdRet[1] == 'o') && (szCmdRet[2] == 'p') && (szCmdRet[3] == 'a') &&
							(szCmdRet[4] == 'p') && (szCmdRet[5] == 'e') && (szCmdRet[6] == 'r')) {
							fd3_Disconnect();
							fd3_MsgrBundleError(intent, CMD_RES_NOPAPER, FD3_CLEAN_MESSENGER);
							return;
						}	
						// device busy
						else if( (szCmdRet[0] == 'd') && (szCmdRet[1] == 'e') && (szCmdRet[2] == 'v') && (szCmdRet[3] == 'b') &&
							(szCmdRet[4] == 'u') && (szCmdRet[5] == 's') && (szCmdRet[6] == 'y')) {
							fd3_Disconnect();
							fd3_MsgrBundleError(intent, CMD_RES_DEVBUSY, FD3_CLEAN_MESSENGER);
							return;
						}
						// battery low
						else if( (szCmdRet[0] == 'b') && (szCmdRet[1] == 'a') && (szCmdRet[2] == 't') && (szCmdRet[3] == 't') &&
							(szCmdRet[4] == 'l') && (szCmdRet[5] == 'o') && (szCmdRet[6] == 'w')) {
							fd3_Disconnect();
							fd3_MsgrBundleError(intent, CMD_RES_BATTERY_LOW, FD3_CLEAN_MESSENGER);
							return;
						}
					}
					// Poll interval between reads while waiting for the first reply.
					SystemClock.sleep(200);					
				}
				
			}
			//  fd3 calibrate
			else if(strMsgRcv.compareTo(FD3_SPICALL_CALIBRATE_MSG) == 0) {
				// fd3 connect to socket
				nNoResponse = 0;
				// Same connect, command, poll and report sequence as cleaning, answering with
				// FD3_CALIBRATE_MESSENGER and the calgo and calibrate replies.
				nErr = fd3_Connect(3000);
				if(nErr != ERR_OK) {
					fd3_Disconnect();
					fd3_MsgrBundleError(intent, nErr, FD3_CALIBRATE_MESSENGER);
					return;
				}	

				// fd3 calibrate
				SystemClock.sleep(200);		
				szCmd[0] = 0x00;
				szCmd[1] = (byte)0xB0;
				szCmd[2] = 0x00;
				szCmd[3] = (byte)0xA0;
				nErr = fd3_WriteData(szCmd, 4);
				if(nErr != ERR_OK) {
					fd3_Disconnect();
					fd3_MsgrBundleError(intent, nErr, FD3_CALIBRATE_MESSENGER);
					return;
				}
				SystemClock.sleep(500);
				while(true) {
					nReadRet = fd3_ReadData(szCmdRet, 16);
					if(m_nErr != ERR_OK) {
						if(getWifiConnectStatus() == false) {
							fd3_Disconnect();
							fd3_MsgrBundleError(intent, ERR_SOCKET_CONNECT_FAILED, FD3_CALIBRATE_MESSENGER);
							return;
						}
						nNoResponse++;
						if(nNoResponse == 10) {
							fd3_Disconnect();
							fd3_MsgrBundleError(intent, ERR_NO_DATA_READ, FD3_CALIBRATE_MESSENGER);
							return;						
						}
					}
					if(nReadRet > 0) {
						// calibrate go?
						if( (szCmdRet[0] == 'c') && (szCmdRet[1] == 'a') && (szCmdRet[2] == 'l') && (szCmdRet[3] == 'g') &&
							(szCmdRet[4] == 'o')) {
								// calgo is matched on five bytes, fewer than the other replies
								// here; it is reported as CMD_RES_CALIBRATE_GO before the
								// ten-second wait.
								fd3_MsgrBundleError(intent, CMD_RES_CALIBRATE_GO, FD3_CALIBRATE_MESSENGER);
								SystemClock.sleep(10000);
								// As in the cleaning loop, this exits only on a matching reply or
								// a lost Wi-Fi link.
								while(true) {
									nReadRet = fd3_ReadData(szCmdRet, 16);
									if(m_nErr != ERR_OK) {
										if(getWifiConnectStatus() == false) {
											fd3_Disconnect();
											fd3_MsgrBundleError(intent, ERR_SOCKET_CONNECT_FAILED, FD3_CALIBRATE_MESSENGER);
											return;
										}
									}
									if( (szCmdRet[0] == 'n') && (szCmdRet[1] == 'o') && (szCmdRet[2] == 'p') && (szCmdRet[3] == 'a') &&
										(szCmdRet[4] == 'p') && (szCmdRet[5] == 'e') && (szCmdRet[6] == 'r')) {
										fd3_Disconnect();
										fd3_MsgrBundleError(intent, CMD_RES_NOPAPER, FD3_CALIBRATE_MESSENGER);
										return;
									}	
									if( (szCmdRet[0] == 'd') && (szCmdRet[1] == 'e') && (szCmdRet[2] == 'v') && (szCmdRet[3] == 'b') &&
										(szCmdRet[4] == 'u') && (szCmdRet[5] == 's') && (szCmdRet[6] == 'y')) {
										fd3_Disconnect();
										fd3_MsgrBundleError(intent, CMD_RES_DEVBUSY, FD3_CALIBRATE_MESSENGER);
										return;
									}
									// calibrate complete
									if( (szCmdRet[0] == 'c') && (szCmdRet[1] == 'a') && (szCmdRet[2] == 'l') && (szCmdRet[3] == 'i') &&
										(szCmdRet[4] == 'b') && (szCmdRet[5] == 'r') && (szCmdRet[6] == 'a') && (szCmdRet[7] == 't') &&
										(szCmdRet[8] == 'e') ) {
										fd3_Disconnect();
										fd3_MsgrBundleError(intent, CMD_RES_CALIBRATE, FD3_CALIBRATE_MESSENGER);
										break;
									}
									SystemClock.sleep(500);
								}
								// device calibrate complete
								fd3_Disconnect();
								// Reached after the calibrate reply; this second disconnect does
								// nothing because the fields are already null.
								break;
						}	
						// no paper
						else if( (szCmdRet[0] == 'n') && (szCmdRet[1] == 'o') && (szCmdRet[2] == 'p') && (szCmdRet[3] == 'a') &&
							(szCmdRet[4] == 'p') && (szCmdRet[5] == 'e') && (szCmdRet[6] == 'r')) {
							fd3_Disconnect();
							fd3_MsgrBundleError(intent, CMD_RES_NOPAPER, FD3_CALIBRATE_MESSENGER);
							return;
						}	
						// device busy
						else if( (szCmdRet[0] == 'd') && (szCmdRet[1] == 'e') && (szCmdRet[2] == 'v') && (szCmdRet[3] == 'b') &&
							(szCmdRet[4] == 'u') && (szCmdRet[5] == 's') && (szCmdRet[6] == 'y')) {
							fd3_Disconnect();
							fd3_MsgrBundleError(intent, CMD_RES_DEVBUSY, FD3_CALIBRATE_MESSENGER);
							return;
						}
						// battery low
						else if( (szCmdRet[0] == 'b') && (szCmdRet[1] == 'a') && (szCmdRet[2] == 't') && (szCmdRet[3] == 't') &&
							(szCmdRet[4] == 'l') && (szCmdRet[5] == 'o') && (szCmdRet[6] == 'w')) {
							fd3_Disconnect();
							fd3_MsgrBundleError(intent, CMD_RES_BATTERY_LOW, FD3_CALIBRATE_MESSENGER);
							return;
						}
					}
					// Poll interval while waiting for the first calibrate reply.
					SystemClock.sleep(200);					
				}					
			}
			// fd3 resolution control
			else if(strMsgRcv.compareTo(FD3_SPICALL_RESCTRL_MSG) == 0) {
				// Only sets the flag and reports it; there is no socket traffic.
				// fd3_MsgrBundleError adds FWPlus to the reply because the what value is
				// FD3_RESCTRL_MESSENGER.
				m_bFWPlus = true;
				fd3_MsgrBundleError(intent, ERR_OK, FD3_RESCTRL_MESSENGER);		
			} 
	
			// fd3 firmware version
			if(strMsgRcv.compareTo(FD3_SPICALL_VERSION_MSG) == 0) {
				// Eight reply bytes become the version string; String.trim removes trailing NULs
				// and spaces, so a zeroed buffer yields an empty string.
				char [] szFwVer = new char[8];
				int nReadCount = 0;
				
				// fd3 connect to socket
				nNoResponse = 0;
				// Without FD3_CONNECT set to true the scanner is not contacted; m_FWVersion is
				// cleared and ERR_FAILED is sent with it.
				boolean bConnect = intent.getBooleanExtra("FD3_CONNECT", false);
				if(bConnect) {
					nErr = fd3_Connect(3000);
					if(nErr != ERR_OK) {			
						fd3_Disconnect();
						fd3_MsgrBundleError(intent, nErr, FD3_VERSION_MESSENGER);
						return;
					}
					
					// fd3 get fw version
					SystemClock.sleep(100);
					szCmd[0] = '0';
					szCmd[1] = '0';
					szCmd[2] = ' ';
					szCmd[3] = ' ';
					nErr = fd3_WriteData(szCmd, 4);
					if(nErr != ERR_OK) {
						fd3_Disconnect();
						fd3_MsgrBundleError(intent, nErr, FD3_VERSION_MESSENGER);
						return;
					}	
					SystemClock.sleep(200);
					
					while(true) {
						// if available bytes 
						if( ((nAvailable = fd3_ReadAvailable()) > 0) && (nAvailable <= 9) ) {
							// A read happens only when 1 to 9 bytes are waiting; a larger backlog
							// is left unread and the loop keeps polling.
							nReadRet = fd3_ReadData(szCmdRet, 16);
							if(m_nErr != ERR_OK) {
								if(getWifiConnectStatus() == false) {
									fd3_Disconnect();
									fd3_MsgrBundleError(intent, ERR_SOCKET_CONNECT_FAILED, FD3_VERSION_MESSENGER);
									return;
								}
								nNoResponse++;
								// After five failed reads the buffer is zeroed and the loop ends
								// with m_nErr still holding the last read error.
								if(nNoResponse == 5) {
									for(i=0;i<16;i++) {
										szCmdRet[i] = 0;
									}
									break;
								}
							}
							if(nReadRet > 0) {
								break;
							}
						}
						
						SystemClock.sleep(100);
						nReadCount++;
						// At most 15 polls of 100 ms, about 1.5 s; after that the buffer is zeroed
						// and m_nErr becomes ERR_FAILED.
						if(nReadCount == 15) {
							for(i=0;i<16;i++) {
								szCmdRet[i] = 0;
							}
							m_nErr = ERR_FAILED;
							break;	
						}
					}
					// fd3 disconnect from socket
					fd3_Disconnect();			
					// Bytes are widened to chars one by one, so each reply byte maps to the char
					// with the same value.
					for(i=0;i<8;i++) {
						szFwVer[i] = (char)szCmdRet[i];
					}
					m_FWVersion = String.valueOf(szFwVer).trim();
					// The reply code is m_nErr from the last read, ERR_OK only when it succeeded;
					// fd3_MsgrBundleError attaches m_FWVersion as FWVersion.
					fd3_MsgrBundleError(intent, m_nErr, FD3_VERSION_MESSENGER);
				}
				// fd3 with no connection
				else {
					m_FWVersion = null;
					fd3_MsgrBundleError(intent, ERR_FAILED, FD3_VERSION_MESSENGER);
				}				
			}
			// fd3 status
			if(strMsgRcv.compareTo(FD3_SPICALL_STATUS_MSG) == 0) {
				// fd3 connect to socket
				nNoResponse = 0;
				// Failures in this branch report and fall through to the end of the method instead
				// of returning, which works because the scan branch is an else-if of this one.
				nErr = fd3_Connect(3000);
				if(nErr != ERR_OK) {
					fd3_Disconnect();
					fd3_MsgrBundleError(intent, nErr, FD3_STATUS_MESSENGER);
				}
				else {
					Log.d(TAG, "connect ok");
					SystemClock.sleep(100);
					
					// fd3 get status
					szCmd[0] = 0x00;
					szCmd[1] = 0x60;
					szCmd[2] = 0x00;
					szCmd[3] = 0x50;
					nErr = fd3_WriteData(szCmd, 4);
					if(nErr != ERR_OK) {
						fd3_Disconnect();
						fd3_MsgrBundleError(intent, nErr, FD3_STATUS_MESSENGER);
					} else {
						SystemClock.sleep(200);			
						while(true) {
							// if available bytes 
							if( ((nAvailable = fd3_ReadAvailable()) > 0) && (nAvailable <= 11) ) {
								// if valid command return
								nReadRet = fd3_ReadData(szCmdRet, 16);
								// Any read error is reported as it is, without the Wi-Fi check the
								// other branches make.
								if(m_nErr != ERR_OK) {
									fd3_Disconnect();
									fd3_MsgrBundleError(intent, m_nErr, FD3_STATUS_MESSENGER);
									return;
								}
								if(nReadRet > 0) {
									// battery low
									if( (szCmdRet[0] == 'b') && (szCmdRet[1] == 'a') && (szCmdRet[2] == 't') && (szCmdRet[3] == 't') &&
										(szCmdRet[4] == 'l') && (szCmdRet[5] == 'o') && (szCmdRet[6] == 'w')) {
										fd3_Disconnect();
										fd3_MsgrBundleError(intent, CMD_RES_BATTERY_LOW, FD3_STATUS_MESSENGER);
										return;
									}
									//device no paper
									else if( (szCmdRet[0] == 'n') && (szCmdRet[1] == 'o') && (szCmdRet[2] == 'p') && (szCmdRet[3] == 'a') &&
										(szCmdRet[4] == 'p') && (szCmdRet[5] == 'e') && (szCmdRet[6] == 'r')) {
										fd3_Disconnect();
										fd3_MsgrBundleError(intent, CMD_RES_NOPAPER, FD3_STATUS_MESSENGER);
										return;
									}
									// device busy
									else if( (szCmdRet[0] == 'd') && (szCmdRet[1] == 'e') && (szCmdRet[2] == 'v') && (szCmdRet[3] == 'b') &&
										(szCmdRet[4] == 'u') && (szCmdRet[5] == 's') && (szCmdRet[6] == 'y')) {
										fd3_Disconnect();
										fd3_MsgrBundleError(intent, CMD_RES_DEVBUSY, FD3_STATUS_MESSENGER);
										return;
									}
									// scanner ready
									else if( (szCmdRet[0] == 's') && (szCmdRet[1] == 'c') && (szCmdRet[2] == 'a') && (szCmdRet[3] == 'n') &&
										(szCmdRet[4] == 'r') && (szCmdRet[5] == 'e') && (szCmdRet[6] == 'a') && (szCmdRet[7] == 'd') &&
										(szCmdRet[8] == 'y')) {
										fd3_Disconnect();
										fd3_MsgrBundleError(intent, CMD_RES_DEVREADY, FD3_STATUS_MESSENGER);
										return;
									}
								}
							}
							
							// wait before next check
							SystemClock.sleep(100);
							// Counts every poll whether or not bytes arrived, so 30 polls of 100
							// ms, about three seconds, end the wait with ERR_READ_FAILED.
							nNoResponse++;
							if(nNoResponse == 30) {
								fd3_Disconnect();
								fd3_MsgrBundleError(intent, ERR_READ_FAILED, FD3_STATUS_MESSENGER);
								return;
							}
						}
					}
				}
			}
			else if(strMsgRcv.compareTo(FD3_SPICALL_SCAN_MSG) == 0) {
				boolean bTransJpeg = true;
				// One deadline covers the whole scan, measured from just after connecting; it
				// stays 60 s unless fine resolution raises it to 100 s.
				long msStartScanTime = 0, msFwTimeout = 60000;
				
				// fd3 scan height must be multiple of 16
				if((m_nMaxLengthInch*m_nYDpi)%16 != 0) {
					// Example: 17 × 300 = 5100 leaves 12 after dividing by 16, so the height
					// becomes (5100/16 + 1) × 16 = 319 × 16 = 5104.
					m_nScanHeight = ((m_nMaxLengthInch*m_nYDpi/16)+1)*16;
				} else {
					m_nScanHeight = m_nMaxLengthInch*m_nYDpi;
				}
			
				// The preview is a quarter of the scan in each direction: 2560/4 = 640 pixels by
				// 5104/4 = 1276 lines, three bytes per pixel.
				int nPreviewWidth = m_nScanWidth/4;
				int nPreviewHeight = m_nScanHeight/4;
				
				int nImageViewWidth = intent.getIntExtra("IMAGEVIEW_WIDTH", 0);
				int nImageViewHeight = intent.getIntExtra("IMAGEVIEW_HEIGHT", 0);
				String strFileLocation = intent.getStringExtra("FILE_LOCATION");				
				// FILE_LOCATION must be present, because new File(null) throws
				// NullPointerException.
				File path = new File(strFileLocation);
				
				int nDispWidth = nPreviewWidth;
				// The displayed bitmap keeps the preview width and takes its height from the
				// caller's view aspect ratio: a 1080 × 1920 view gives 640 × 1920 / 1080 = 1137.8,
				// truncated to 1137 lines. IMAGEVIEW_WIDTH must be non-zero for this to give a
				// usable height.
				int nDispHeight = (int) ((float)nDispWidth*nImageViewHeight/nImageViewWidth);
				// With the default settings this is 640 × 1276 × 3 = 2,449,920 bytes.
				lpPreviewBuffer = new byte[nPreviewWidth*nPreviewHeight*3];
				// The extra 54 bytes at the front hold the header that WriteBitmapHeader fills in.
				lpImageViewBuffer = new byte[nDispWidth*nDispHeight*3+54];
				
				// fd3 scan resolution
				boolean bResCtrl = intent.getBooleanExtra("RES_CTRL", false);		// false: res ctrl disable
				int nResSelect = intent.getIntExtra("RES_SEL", 0);					// 0: normal, 1: fine
				
				// fd3 connect to socket
				nErr = fd3_Connect(3000);
				if(nErr != ERR_OK) {
					fd3_Disconnect();
					fd3_MsgrBundleError(intent, nErr, FD3_SCAN_MESSENGER);
					return;
				}
				SystemClock.sleep(100);
				
				// scan start time for firmware timeout
				Time startScanTime = new Time();
				startScanTime.setToNow();
				// Start of the scan deadline in milliseconds; every later timeout check subtracts
				// this from the current time.
				msStartScanTime = startScanTime.toMillis(false);
				
				Time timeoutScanTime = new Time();
				
				// set resolution control
				if(bResCtrl) {
					// normal resolution scan
					if(nResSelect == 0) {
						szCmd[0] = 0x40;
						szCmd[1] = 0x30;
						szCmd[2] = 0x20;
						szCmd[3] = 0x10;
						msFwTimeout = 60000;
					}
					// fine resolution scan
					if(nResSelect == 1) {
						szCmd[0] = (byte)0x80;
						szCmd[1] = 0x70;
						szCmd[2] = 0x60;
						szCmd[3] = 0x50;
						// The fine setting allows 100 s in total instead of 60 s.
						msFwTimeout = 100000;
					}
					// The chosen resolution command is sent only when RES_CTRL is true; otherwise
					// the device gets the scan command directly.
					nErr = fd3_WriteData(szCmd, 4);
					if(nErr != ERR_OK) {
						fd3_Disconnect();
						fd3_MsgrBundleError(intent, nErr, FD3_SCAN_MESSENGER);
						return;
					}
					SystemClock.sleep(200);
					// check for resolution control return
					nNoResponse = 0;
					// Waits up to 20 polls, about two seconds, for dpistd or dpifine matching the
					// request; if neither arrives the scan still goes ahead.
					while(true) {
						// if available bytes 
						if( ((nAvailable = fd3_ReadAvailable()) > 0) && (nAvailable <= 11) ) {
							// if valid command return
							nReadRet = fd3_ReadData(szCmdRet, 16);
							if(m_nErr != ERR_OK) {
								if(getWifiConnectStatus() == false) {
									fd3_Disconnect();
									fd3_MsgrBundleError(intent, ERR_SOCKET_CONNECT_FAILED, FD3_SCAN_MESSENGER);
									return;
								}
							}
							if(nReadRet > 0) {
								// in case that one of following success res ctrl returns exist
								if( ((nResSelect == 0) && (szCmdRet[0] == 'd') && (szCmdRet[1] == 'p') && (szCmdRet[2] == 'i') && 
									 ((szCmdRet[3] == 's') && (szCmdRet[4] == 't') && (szCmdRet[5] == 'd'))) || 
								    ((nResSelect == 1) && (szCmdRet[0] == 'd') && (szCmdRet[1] == 'p') && (szCmdRet[2] == 'i') && 
								     (szCmdRet[3] == 'f') && (szCmdRet[4] == 'i') && (szCmdRet[5] == 'n') && (szCmdRet[6] == 'e')) ) {
									break;
								}
							}
						}
						// wait before next check
						SystemClock.sleep(100);
						nNoResponse++;
						// Leaves the acknowledgement wait without reporting anything; the scan
						// command follows.
						if(nNoResponse == 20) {
							break;
						}					
					}
				}		
				// fd3 start scan
				SystemClock.sleep(200);
				
				// fd3 command scan
				szCmd[0] = 0x00;
				szCmd[1] = 0x20;
				szCmd[2] = 0x00;
				szCmd[3] = 0x10;
				nErr = fd3_WriteData(szCmd, 4);
				if(nErr != ERR_OK) {
					fd3_Disconnect();
					fd3_MsgrBundleError(intent, nErr, FD3_SCAN_MESSENGER);
					return;
				}
				SystemClock.sleep(200);			
				// Waits for the scan reply: battlow, nopaper and devbusy end the scan, scango
				// moves on to the image transfer, and the shared deadline is checked before each
				// poll.
				while(true) {
					// firmware timeout check
					timeoutScanTime.setToNow();
					if(((timeoutScanTime.toMillis(false)-msStartScanTime)) >= msFwTimeout) {
						fd3_Disconnect();
						fd3_MsgrBundleError(intent, ERR_FW_TIMEOUT, FD3_SCAN_MESSENGER);
						return;
					}
					// if available bytes 
					if( ((nAvailable = fd3_ReadAvailable()) > 0) && (nAvailable <= 11) ) {
						// if valid command return
						nReadRet = fd3_ReadData(szCmdRet, 16);
						if(m_nErr != ERR_OK) {
							if(getWifiConnectStatus() == false) {
								fd3_Disconnect();
								fd3_MsgrBundleError(intent, ERR_SOCKET_CONNECT_FAILED, FD3_SCAN_MESSENGER);
								return;
							}
						}
						if(nReadRet > 0) {
							// battery low
							if( (szCmdRet[0] == 'b') && (szCmdRet[1] == 'a') && (szCmdRet[2] == 't') && (szCmdRet[3] == 't') &&
								(szCmdRet[4] == 'l') && (szCmdRet[5] == 'o') && (szCmdRet[6] == 'w')) {
								fd3_Disconnect();
								fd3_MsgrBundleError(intent, CMD_RES_BATTERY_LOW, FD3_SCAN_MESSENGER);
								return;
							}
							//device no paper
							else if( (szCmdRet[0] == 'n') && (szCmdRet[1] == 'o') && (szCmdRet[2] == 'p') && (szCmdRet[3] == 'a') &&
								(szCmdRet[4] == 'p') && (szCmdRet[5] == 'e') && (szCmdRet[6] == 'r')) {
								fd3_Disconnect();
								fd3_MsgrBundleError(intent, CMD_RES_NOPAPER, FD3_SCAN_MESSENGER);
								return;
							}
							// device busy
							else if( (szCmdRet[0] == 'd') && (szCmdRet[1] == 'e') && (szCmdRet[2] == 'v') && (szCmdRet[3] == 'b') &&
								(szCmdRet[4] == 'u') && (szCmdRet[5] == 's') && (szCmdRet[6] == 'y')) {
								fd3_Disconnect();
								fd3_MsgrBundleError(intent, CMD_RES_DEVBUSY, FD3_SCAN_MESSENGER);
								return;
							}
							// scan go?
							else if( (szCmdRet[0] == 's') && (szCmdRet[1] == 'c') && (szCmdRet[2] == 'a') && (szCmdRet[3] == 'n') &&
								(szCmdRet[4] == 'g') && (szCmdRet[5] == 'o') ) {
								// scango was seen; from here on the loops read raw image data, not
								// short replies.
								SystemClock.sleep(200);
								// request preview data
								szCmd[0] = 0x40;
								szCmd[1] = 0x40;
								szCmd[2] = 0x30;
								szCmd[3] = 0x30;
								nErr = fd3_WriteData(szCmd, 4);
								if(nErr != ERR_OK) {
									fd3_Disconnect();
									fd3_MsgrBundleError(intent, nErr, FD3_SCAN_MESSENGER);
									return;
								}
								// One-second pause before the first image read.
								SystemClock.sleep(1000);
								// receive image commands
								while(true) {
									// firmware timeout check
									timeoutScanTime.setToNow();
									if(((timeoutScanTime.toMillis(false)-msStartScanTime)) >= msFwTimeout) {
										fd3_Disconnect();
										fd3_MsgrBundleError(intent, ERR_FW_TIMEOUT, FD3_SCAN_MESSENGER);
										return;
									}
									
									// read each data packet to read buffer
									nReadRet = fd3_ReadData(lpReadBuffer, 1024);
									// A failed read on a live Wi-Fi link is ignored and the loop
									// simply polls again.
									if(m_nErr != ERR_OK) {
										if(getWifiConnectStatus() == false) {
											fd3_Disconnect();
											fd3_MsgrBundleError(intent, ERR_SOCKET_CONNECT_FAILED, FD3_SCAN_MESSENGER);
											return;
										}
									}
									// Packets of 10 bytes or fewer are too short to end with the
									// marker, so they are only copied.
									if( (nReadRet > 0) && (nReadRet <= 10) ) {
										// convert read buffer to preview buffer color format
										int nCopyBytes = Math.min(nReadRet, lpPreviewBuffer.length - nRcvBytes);
										for(i=0;i<nCopyBytes;i++) {
											lpPreviewBuffer[nRcvBytes+i] = lpReadBuffer[i];
										}
										// Copies are clamped to the space left, so once the buffer
										// is full extra bytes are dropped. Lines are counted in
										// whole blocks of 20: with 640-pixel rows one block is 640
										// × 3 × 20 = 38,400 bytes, so 100,000 bytes count as 40
										// lines.
										nRcvBytes += nCopyBytes;
										// received lines, counted in whole blocks of 20
										nRcvLines = nRcvBytes/(nPreviewWidth*3*20)*20;
									} 
									// Longer packets are copied the same way, marker bytes
									// included, and then their tail is checked.
									if(nReadRet > 10) {
										// convert read buffer to preview buffer color format
										int nCopyBytes = Math.min(nReadRet, lpPreviewBuffer.length - nRcvBytes);
										for(i=0;i<nCopyBytes;i++) {
											lpPreviewBuffer[nRcvBytes+i] = lpReadBuffer[i];
										}
										nRcvBytes += nCopyBytes;
										nRcvLines = nRcvBytes/(nPreviewWidth*3*20)*20;
										
										// check for scan end "preview end"
										for(i=0;i<10;i++) {
											// For a 1024-byte packet this reads bytes 1013 to
											// 1022, leaving the last byte out of the comparison.
											szPrevEnd[i] = lpReadBuffer[nReadRet-11+i];
										}
										if( (szPrevEnd[0] == 'p') && (szPrevEnd[1] == 'r') && (szPrevEnd[2] == 'e') && (szPrevEnd[3] == 'v') &&
											(szPrevEnd[4] == 'i') && (szPrevEnd[5] == 'e') && (szPrevEnd[6] == 'w') && (szPrevEnd[7] == 'e') &&
											(szPrevEnd[8] == 'n') && (szPrevEnd[9] == 'd') ) {
											// save preview file
											File fBmpFile = new File(path, "fd3Preview.bmp");
											// fd3_CreateFile stores the stream in m_OutStream, so
											// every error path after this point must close the
											// file before returning.
											nErr = fd3_CreateFile(fBmpFile);
											if(nErr != ERR_OK) {
												fd3_Disconnect();
												fd3_MsgrBundleFileError(intent, nErr, 
														   				path.toString()+"/fd3Preview.bmp", FD3_SCAN_MESSENGER);
												return;
											}
											// Fewer lines than the display height: bitmap rows up
											// to nRcvLines take the received lines and the rows
											// above stay black.
											if(nRcvLines < nDispHeight) {
												for(i=0;i<nDispHeight;i++) {
													for(j=0;j<nDispWidth;j++) {
														// convert RGB to image view buffer color format
														if(i<nRcvLines) {
															// Source row nRcvLines-1-i puts the newest line in
															// bitmap row 0, which a bottom-up bitmap shows at
															// the bottom, so the picture reads in scan order
															// from top to bottom. Bytes 0 and 2 are swapped
															// because bitmap pixels are stored blue first.
															// Source rows are indexed with nDispWidth, which
															// equals the preview width.
															byte temp = lpPreviewBuffer[((nRcvLines-1-i)*nDispWidth*3)+(j*3)+0];
															lpImageViewBuffer[i*nDispWidth*3+j*3+0+54] = lpPreviewBuffer[((nRcvLines-1-i)*nDispWidth*3)+(j*3)+2];
															lpImageViewBuffer[i*nDispWidth*3+j*3+1+54] = lpPreviewBuffer[((nRcvLines-1-i)*nDispWidth*3)+(j*3)+1];
															lpImageViewBuffer[i*nDispWidth*3+j*3+2+54] = temp;
														} else {
															// Rows beyond the received lines are filled black;
															// with nRcvLines at 0 the whole preview is black.
															lpImageViewBuffer[i*nDispWidth*3+j*3+0+54] = 0x00;
															lpImageViewBuffer[i*nDispWidth*3+j*3+1+54] = 0x00;
															lpImageViewBuffer[i*nDispWidth*3+j*3+2+54] = 0x00;														
														}
													}										
												}
											} else {
												for(i=0;i<nDispHeight;i++) {
													for(j=0;j<nDispWidth;j++) {
														// convert RGB to image view buffer color format
														// BGR (nRcvLines-1-i) for bitmap orientation
														byte temp = lpPreviewBuffer[((nRcvLines-1-i)*nDispWidth*3)+(j*3)+0];
														lpImageViewBuffer[i*nDispWidth*3+j*3+0+54] = lpPreviewBuffer[((nRcvLines-1-i)*nDispWidth*3)+(j*3)+2];
														lpImageViewBuffer[i*nDispWidth*3+j*3+1+54] = lpPreviewBuffer[((nRcvLines-1-i)*nDispWidth*3)+(j*3)+1];
														lpImageViewBuffer[i*nDispWidth*3+j*3+2+54] = temp;
													}
												}												
											}
											// write bitmap header for preview
											WriteBitmapHeader(lpImageViewBuffer, nDispWidth, nDispHeight);
											// A 640-pixel row is 1920 bytes, already a multiple of
											// four, so bitmap rows need no padding and the header
											// and pixels go out in one write.
											nErr = fd3_WriteFile(lpImageViewBuffer, nDispWidth*nDispHeight*3+54);
											if(nErr != ERR_OK) {
												// Closes the stream before deleting so the partial
												// file is released.
												fd3_CloseFile();
												fBmpFile.delete();
												fd3_Disconnect();
												fd3_MsgrBundleFileError(intent, nErr, 
														   				path.toString()+"/fd3Preview.bmp", FD3_SCAN_MESSENGER);
												return;
											}
											nErr = fd3_CloseFile();
											if(nErr != ERR_OK) {
												fBmpFile.delete();
												fd3_Disconnect();
												fd3_MsgrBundleFileError(intent, nErr, 
														   				path.toString()+"/fd3Preview.bmp", FD3_SCAN_MESSENGER);
												return;
											}
											// msg to receiver for new view
											fd3_MsgrBundle(intent, FD3_MSGR_TRANS_TYPE_PREV, 
												           path.toString()+"/fd3Preview.bmp", FD3_SCAN_MESSENGER);
											// The final preview has been sent; the JPEG part
											// follows while the socket is still open.
											if(bTransJpeg == true) {
												// Tells the receiver to show progress for the JPEG
												// transfer; PROGRESS_DISABLE is sent after the file
												// is closed.
												fd3_MsgrBundle(intent, FD3_MSGR_TRANS_TYPE_PROGRESS_ENABLE, null, FD3_SCAN_MESSENGER);
												SystemClock.sleep(1000);
	
												// fd3 command request jpeg size
												szCmd[0] = 0x00;
												szCmd[1] = (byte)0xd0;
												szCmd[2] = 0x00;
												szCmd[3] = (byte)0xc0;
												// Asks for the JPEG size; the scan deadline keeps
												// running during this exchange.
												nErr = fd3_WriteData(szCmd, 4);
												if(nErr != ERR_OK) {
													fd3_Disconnect();
													fd3_MsgrBundleError(intent, nErr, FD3_SCAN_MESSENGER);
													return;
												}	
												SystemClock.sleep(200);
												// Waits for the jpegsize reply, accepting 1 to 13
												// waiting bytes: eight name bytes plus a four-byte
												// length.
												while(true) {
													// firmware timeout check
													timeoutScanTime.setToNow();
													if(((timeoutScanTime.toMillis(false)-msStartScanTime)) >= msFwTimeout) {
														fd3_Disconnect();
														fd3_MsgrBundleError(intent, ERR_FW_TIMEOUT, FD3_SCAN_MESSENGER);
														return;
													}
													// if available bytes 
													if( ((nAvailable = fd3_ReadAvailable()) > 0) && (nAvailable <= 13) ) {
														nReadRet = fd3_ReadData(szCmdRet, 16);
														if(m_nErr != ERR_OK) {
															if(getWifiConnectStatus() == false) {
																fd3_Disconnect();
																fd3_MsgrBundleError(intent, ERR_SOCKET_CONNECT_FAILED, FD3_SCAN_MESSENGER);
																return;
															}
														}
														if(nReadRet > 0) {
															// get jpeg size
															if( (szCmdRet[0] == 'j') && (szCmdRet[1] == 'p') && (szCmdRet[2] == 'e') && (szCmdRet[3] == 'g') &&
																(szCmdRet[4] == 's') && (szCmdRet[5] == 'i') && (szCmdRet[6] == 'z') && (szCmdRet[7] == 'e') ) {
																int nReqJpegSize = 0;
																// The length is little-endian in bytes 8 to 11:
																// bytes 0x00, 0x10, 0x02, 0x00 give 0x00021000 =
																// 135,168. Masking each shifted byte keeps sign
																// extension from the signed bytes out of the result.
																nReqJpegSize = ((szCmdRet[11] << 24) & 0xFF000000) | ((szCmdRet[10] << 16) & 0x00FF0000) |
																			   ((szCmdRet[9] << 8) & 0x0000FF00) | ((szCmdRet[8]) & 0x000000FF);
																SystemClock.sleep(100);
	
																// fd3 command start jpeg transfer
																szCmd[0] = 0x00;
																szCmd[1] = (byte)0xf0;
																szCmd[2] = 0x00;
																szCmd[3] = (byte)0xe0;
																// Asks the device to start sending the JPEG data.
																nErr = fd3_WriteData(szCmd, 4);
																if(nErr != ERR_OK) {
																	fd3_Disconnect();
																	fd3_MsgrBundleError(intent, nErr, FD3_SCAN_MESSENGER);
																	return;
																}	
																SystemClock.sleep(500);
																// nRcvBytes is reused as the JPEG byte counter,
																// since the preview count is no longer needed.
																nRcvBytes = 0;
																int nRemainJpegSize = nReqJpegSize;
																time.setToNow();
																// The first 15 characters of Time.toString() are the
																// compact date and time, so each scan gets its own
																// file name, down to the second.
																String strTime = time.toString().substring(0, 15)+".jpg";				
																File fJpegFile = new File(path, strTime);
																nErr = fd3_CreateFile(fJpegFile);
																if(nErr != ERR_OK) {
																	fd3_Disconnect();
																	fd3_MsgrBundleFileError(intent, nErr, 
																			   				path.toString()+"/"+strTime, FD3_SCAN_MESSENGER);
																	return;
																}
																// Reads until at least the announced size has
																// arrived; every chunk is written to the file before
																// the end check runs.
																while(nRemainJpegSize > 0) {		
																	// firmware timeout check
																	timeoutScanTime.setToNow();
																	if(((timeoutScanTime.toMillis(false)-msStartScanTime)) >= msFwTimeout) {
																		fd3_CloseFile();
																		fJpegFile.delete();
																		fd3_Disconnect();
																		fd3_MsgrBundleError(intent, ERR_FW_TIMEOUT, FD3_SCAN_MESSENGER);
																		return;
																	}
																	// read each data packet to read buffer
																	nReadRet = fd3_ReadData(lpReadBuffer, 1024);
																	if(m_nErr != ERR_OK) {
																		if(getWifiConnectStatus() == false) {
																			fd3_CloseFile();
																			fJpegFile.delete();
																			fd3_Disconnect();
																			fd3_MsgrBundleError(intent, ERR_SOCKET_CONNECT_FAILED, FD3_SCAN_MESSENGER);
																			return;
																		}
																	}
																	if(nReadRet > 0) {
																		// save jpeg file
																		nErr = fd3_WriteFile(lpReadBuffer, nReadRet);
																		if(nErr != ERR_OK) {
																			fd3_CloseFile();
																			fJpegFile.delete();
																			fd3_Disconnect();
																			fd3_MsgrBundleFileError(intent, nErr, 
																					   				path.toString()+"/"+strTime, FD3_SCAN_MESSENGER);
																			return;
																		}							
																		nRemainJpegSize -= nReadRet;
																		nRcvBytes += nReadRet;
																		// check for jpeg end
																		if(nRemainJpegSize < 0) {
																			// An overshoot of exactly 8 whose last bytes start
																			// with jpegend counts as the normal end; any other
																			// overshoot also ends the loop, since the remainder
																			// is no longer positive.
																			if( (nRemainJpegSize == -8) && 
																				(lpReadBuffer[nReadRet-8] == 'j') && (lpReadBuffer[nReadRet-8+1] == 'p') && (lpReadBuffer[nReadRet-8+2] == 'e') && (lpReadBuffer[nReadRet-8+3] == 'g') &&
																				(lpReadBuffer[nReadRet-8+4] == 'e') && (lpReadBuffer[nReadRet-8+5] == 'n') && (lpReadBuffer[nReadRet-8+6] == 'd') ) {
																				nRemainJpegSize = 0;
																				nRcvBytes = nReqJpegSize;
																			}
																		}
																	}
																	// The 1 ms pause keeps the loop from spinning while
																	// no data is waiting.
																	SystemClock.sleep(1);
																}			
																nErr = fd3_CloseFile();
																if(nErr != ERR_OK) {
																	fJpegFile.delete();
																	fd3_Disconnect();
																	fd3_MsgrBundleFileError(intent, nErr, 
																			   				path.toString()+"/"+strTime, FD3_SCAN_MESSENGER);
																	return;
																}
																// Closes the progress display before the JPEG path
																// is announced.
																fd3_MsgrBundle(intent, FD3_MSGR_TRANS_TYPE_PROGRESS_DISABLE, null, FD3_SCAN_MESSENGER);
																SystemClock.sleep(200);
																// msg to receiver for new jpeg file
																fd3_MsgrBundle(intent, FD3_MSGR_TRANS_TYPE_JPEG, path.toString()+"/"+strTime, FD3_SCAN_MESSENGER);
																// Leaves the jpegsize wait; the code after it
																// disconnects and returns.
																break;
															}
														}
													}
													SystemClock.sleep(100);
												}
											}
											// fd3 disconnect from socket
											fd3_Disconnect();
											// The scan ends once the preview end marker is seen,
											// whether or not a JPEG was fetched.
											return;
										}
									}
									// scale progress by the number of cpu cores
									nProgress = (int)(((float)nRcvLines/nPreviewHeight)*100);
									// Progress is the percentage of preview lines received,
									// divided by 2, 5 or 10 by core count; each change writes a
									// new intermediate preview. For 640 of 1276 lines, 50% becomes
									// 25 with four or more cores, 10 with two or three, and 5 with
									// one, so fewer cores mean fewer intermediate files.
									if(m_nNumCores >= 4) {
										nProgress /= 2;
									} else if(m_nNumCores >= 2) {
										nProgress /= 5;
									} else {
										nProgress /= 10;
									}
	
									// save preview file
									if(nProgress != nProgressOld) {
										// Each intermediate preview is named after its line count,
										// for example fd3Preview640.bmp, so earlier files are not
										// overwritten.
										nProgressOld = nProgress;
										File fBmpFile = new File(path, "fd3Preview"+String.valueOf(nRcvLines)+".bmp");
										nErr = fd3_CreateFile(fBmpFile);
										if(nErr != ERR_OK) {
											fd3_Disconnect();
											fd3_MsgrBundleFileError(intent, nErr, 
													   				path.toString()+"/fd3Preview"+String.valueOf(nRcvLines)+".bmp", FD3_SCAN_MESSENGER);
											return;
										}
										// Same row order and color conversion as for the final
										// preview.
										if(nRcvLines < nDispHeight) {
											for(i=0;i<nDispHeight;i++) {
												for(j=0;j<nDispWidth;j++) {
													// convert RGB to image view buffer color format
													if(i<nRcvLines) {
														byte temp = lpPreviewBuffer[((nRcvLines-1-i)*nDispWidth*3)+(j*3)+0];
														lpImageViewBuffer[i*nDispWidth*3+j*3+0+54] = lpPreviewBuffer[((nRcvLines-1-i)*nDispWidth*3)+(j*3)+2];
														lpImageViewBuffer[i*nDispWidth*3+j*3+1+54] = lpPreviewBuffer[((nRcvLines-1-i)*nDispWidth*3)+(j*3)+1];
														lpImageViewBuffer[i*nDispWidth*3+j*3+2+54] = temp;
													} else {
														lpImageViewBuffer[i*nDispWidth*3+j*3+0+54] = 0x00;
														lpImageViewBuffer[i*nDispWidth*3+j*3+1+54] = 0x00;
														lpImageViewBuffer[i*nDispWidth*3+j*3+2+54] = 0x00;														
													}
												}										
											}
										} else {
											for(i=0;i<nDispHeight;i++) {
												for(j=0;j<nDispWidth;j++) {
													// convert RGB to image view buffer color format
													// BGR (nRcvLines-1-i) for bitmap orientation
													byte temp = lpPreviewBuffer[((nRcvLines-1-i)*nDispWidth*3)+(j*3)+0];
													lpImageViewBuffer[i*nDispWidth*3+j*3+0+54] = lpPreviewBuffer[((nRcvLines-1-i)*nDispWidth*3)+(j*3)+2];
													lpImageViewBuffer[i*nDispWidth*3+j*3+1+54] = lpPreviewBuffer[((nRcvLines-1-i)*nDispWidth*3)+(j*3)+1];
													lpImageViewBuffer[i*nDispWidth*3+j*3+2+54] = temp;
												}
											}												
										}
										
										// write bitmap header for preview
										WriteBitmapHeader(lpImageViewBuffer, nDispWidth, nDispHeight);
										nErr = fd3_WriteFile(lpImageViewBuffer, nDispWidth*nDispHeight*3+54);
										if(nErr != ERR_OK) {
											fd3_CloseFile();
											fBmpFile.delete();
											fd3_Disconnect();
											fd3_MsgrBundleFileError(intent, nErr, 
													   				path.toString()+"/fd3Preview"+String.valueOf(nRcvLines)+".bmp", FD3_SCAN_MESSENGER);
											return;
										}
										nErr = fd3_CloseFile();
										if(nErr != ERR_OK) {
											fBmpFile.delete();
											fd3_Disconnect();
											fd3_MsgrBundleFileError(intent, nErr, 
													   				path.toString()+"/fd3Preview"+String.valueOf(nRcvLines)+".bmp", FD3_SCAN_MESSENGER);
											return;
										}											
										// msg to receiver for new view
										fd3_MsgrBundle(intent, FD3_MSGR_TRANS_TYPE_PREV, 
												       path.toString()+"/fd3Preview"+String.valueOf(nRcvLines)+".bmp", FD3_SCAN_MESSENGER);
									}
									// A short pause between image reads while the preview is still
									// arriving.
									SystemClock.sleep(1);
								}
							}
						}
					}
					// wait before next check
					SystemClock.sleep(100);			
				}		
	    	}
		}
	}

	/**
	 * Opens file for writing into m_OutStream, truncating any existing file. The field holds one
	 * stream, so the caller must call fd3_CloseFile before the next create. Returns
	 * ERR_FILE_NOT_FOUND when the path cannot be opened, for example when the directory does not
	 * exist.
	 */
	public int fd3_CreateFile(File file) {
		// error code
		int nErr= ERR_UNKNOW;
		
		nErr = ERR_OK;

		try {
			m_OutStream = new BufferedOutputStream(new FileOutputStream(file)); 
		} catch(FileNotFoundException e) {
			nErr = ERR_FILE_NOT_FOUND;
		}
		return nErr;
	}
	
	/**
	 * Buffered write of length bytes from the start of buffer into the stream opened by
	 * fd3_CreateFile; the data may reach disk only when the stream is closed.
	 */
	public int fd3_WriteFile(byte [] buffer, int length) {
		// error code
		int nErr= ERR_UNKNOW;
		
		nErr = ERR_OK;
		try {
			m_OutStream.write(buffer, 0, length);
		} catch(IOException e) {
			e.getMessage();
			Log.d(TAG, e.getMessage());
			nErr = ERR_WRITE_FILE;
		}
		return nErr;
	}

	/**
	 * Closing flushes the buffer, so a failed flush also shows up here as ERR_CLOSE_FILE.
	 */
	public int fd3_CloseFile() {
		// error code
		int nErr= ERR_UNKNOW;
		
		nErr = ERR_OK;
		try {
			m_OutStream.close();
		} catch(IOException e) {
			nErr = ERR_CLOSE_FILE;
		}
		return nErr;
	}
	
	/**
	 * Creates a new socket on each call and stores it and its streams in the fields; the caller
	 * must call fd3_Disconnect on success and on failure alike.
	 */
	public int fd3_Connect(int timeout) {
		
		// error code
		int nErr= ERR_UNKNOW;		
		
		nErr = ERR_OK;

		try {
			m_fd3Socket = new Socket();
			m_fd3ISA = new InetSocketAddress(FD3_ADDRESS, FD3_PORT);
			// The connect timeout is fixed at 3000 ms; the argument only becomes the read timeout
			// on the next line.
			m_fd3Socket.connect(m_fd3ISA, 3000);
			m_fd3Socket.setSoTimeout(timeout);
			m_fd3InputStream = m_fd3Socket.getInputStream();
			m_fd3OutputStream = m_fd3Socket.getOutputStream();
		} catch(IllegalArgumentException e) {
			// Thrown for an out-of-range port or an unusable address.
			nErr = ERR_INVALID_SOCKET_INFO;
		} catch(IOException e) {
			nErr = ERR_SOCKET_CONNECT_FAILED;
		}
		return nErr;
	}
	
	/**
	 * Closes input, output and socket in that order and always returns ERR_OK; close failures from
	 * the helpers are not passed on.
	 */
	public int fd3_Disconnect() {		
		
		// error code
		int nErr= ERR_UNKNOW;		
		
		nErr = ERR_OK;

		// close input stream
		fd3_CloseInputStream();
		
		// close output stream
		fd3_CloseOutputStream();
		
		// close socket
		fd3_CloseSocket();
		
		return nErr;
	}
	
	/**
	 * The field is cleared only after a successful close, so a failed close leaves the socket
	 * reference in place.
	 */
	public int fd3_CloseSocket() {
		// error code
		int nErr= ERR_UNKNOW;
		
		nErr = ERR_OK;

		try {
			if(m_fd3Socket != null)  {
				m_fd3Socket.close();
				m_fd3Socket = null;
			}			
		} catch(IOException e) {
			nErr = ERR_SOCKET_CLOSE_FAILED;
		}		
		return nErr;
	}
	
	public int fd3_CloseInputStream() {
		// error code
		int nErr= ERR_UNKNOW;
		
		nErr = ERR_OK;

		try {
			if(m_fd3InputStream != null) {
				m_fd3InputStream.close();
				m_fd3InputStream = null;
			}
		} catch(IOException e) {
			nErr = ERR_SOCKET_CLOSE_FAILED;
		}
		return nErr;
	}

	public int fd3_CloseOutputStream() {
		// error code
		int nErr= ERR_UNKNOW;
		
		nErr = ERR_OK;

		try {
			if(m_fd3OutputStream != null) {
				m_fd3OutputStream.close();
				m_fd3OutputStream = null;
			}
		} catch(IOException e) {
			nErr = ERR_SOCKET_CLOSE_FAILED;
		}
		return nErr;
	}

	/**
	 * Writes the first length bytes of buffer; every caller here sends a four-byte command.
	 */
	public int fd3_WriteData(byte [] buffer, int length) {
		
		// error code
		int nErr= ERR_UNKNOW;
		
		nErr = ERR_OK;
		
		try {
			m_fd3OutputStream.write(buffer, 0, length);
		} catch(IndexOutOfBoundsException e) {
			nErr = ERR_WRITE_OUT_OF_IDX;
		} catch(IOException e) {
			nErr = ERR_WRITE_FAILED;
		}
		return nErr;
	}
	
	/**
	 * Returns -1 when available() throws; callers test for a value above 0, so -1 counts as
	 * nothing to read.
	 */
	public int fd3_ReadAvailable() {
		int nAvailable = -1;
		
		try {
			nAvailable = m_fd3InputStream.available();
		} catch (IOException e) {
		}

		return nAvailable;
	}

	/**
	 * Checks available() first, so it does not block until the read timeout when nothing has
	 * arrived; it then returns 0 with m_nErr set to ERR_NO_DATA_READ. Each call stores its status
	 * in m_nErr, which callers read straight after, and returns the byte count, or -1 at end of
	 * stream.
	 */
	public int fd3_ReadData(byte [] buffer, int length) {
		
		int nReadRet = 0;
		
		try {
			// for socket time-out
			if(m_fd3InputStream.available() > 0) {
				m_nErr = ERR_OK;
				nReadRet = m_fd3InputStream.read(buffer, 0, length);
			} else {
				m_nErr = ERR_NO_DATA_READ;
			}
		} catch(IndexOutOfBoundsException e) {
			m_nErr = ERR_READ_OUT_OF_IDX;
		} catch(IOException e) {
			m_nErr = ERR_READ_FAILED;
		}
		return nReadRet;
	}
	
	/**
	 * Sends the intent's own extras back with TRANS_TYPE and FILE_NAME added and what set to the
	 * operation code; nothing is sent when the intent has no extras.
	 */
	public void fd3_MsgrBundle(Intent intent, String transType, String file, int nSpicallMsg) {
		
		// msg to UI for file to be trans
		Bundle bundle = intent.getExtras();
		if(bundle != null) {
			Messenger messenger = (Messenger) bundle.get(FD3_MESSENGER);
			Message msg = Message.obtain();
			bundle.putString("TRANS_TYPE", transType);
			bundle.putString("FILE_NAME", file);
			msg.what = nSpicallMsg;			
			msg.setData(bundle);
			try {
				messenger.send(msg);
			} catch(RemoteException e) {
				Log.d(TAG, "fd3_MsgrBundle send error for file!");
			}
		} 			
	}
	
	/**
	 * Like fd3_MsgrBundle, but marks the message as a file error and carries the failing path in
	 * ERROR_FILE and the code in ERROR_CODE.
	 */
	public void fd3_MsgrBundleFileError(Intent intent, int nErr, String strFile, int nSpicallMsg) {
		// msg to UI for error
		Bundle bundle = intent.getExtras();		
		if(bundle != null) {
			Messenger messenger = (Messenger) bundle.get(FD3_MESSENGER);
			Message msg = Message.obtain();
			bundle.putString("TRANS_TYPE", FD3_MSGR_TRANS_TYPE_FILE_ERROR);
			bundle.putString("ERROR_FILE", strFile);
			bundle.putInt("ERROR_CODE", nErr);
			msg.what = nSpicallMsg;			
			msg.setData(bundle);
			try {
				messenger.send(msg);
			} catch(RemoteException e) {
				Log.d(TAG, "fd3_MsgrBundleFileError send error!");
			}
		} 		
	}
	/**
	 * ERROR_CODE carries either an ERR_* failure or a CMD_RES_* device reply, so the receiver
	 * reads both from the same key.
	 */
	public void fd3_MsgrBundleError(Intent intent, int nErr, int nSpicallMsg) {
		// msg to UI for error
		Bundle bundle = intent.getExtras();		
		if(bundle != null) {
			Messenger messenger = (Messenger) bundle.get(FD3_MESSENGER);
			Message msg = Message.obtain();
			bundle.putString("TRANS_TYPE", FD3_MSGR_TRANS_TYPE_ERROR);
			bundle.putInt("ERROR_CODE", nErr);
			// m_FWVersion and m_bFWPlus are read here, so the version and resolution branches set
			// them before calling.
			switch(nSpicallMsg) {
			case FD3_VERSION_MESSENGER:
				bundle.putString("FWVersion", m_FWVersion);
				break;
			case FD3_RESCTRL_MESSENGER:
				bundle.putBoolean("FWPlus", m_bFWPlus);
				break;
			default:
			}
			msg.what = nSpicallMsg;			
			msg.setData(bundle);
			try {
				messenger.send(msg);
			} catch(RemoteException e) {
				Log.d(TAG, "fd3_MsgrBundleError send error!");
			}
		} 		
	}
	/**
	 * Counts the entries named cpu followed by a single digit in the sysfs CPU directory, so at
	 * most ten cores are counted; the result only scales the preview progress.
	 */
	public int getNumCores() {
		//Private Class to display only CPU devices in the directory listing
	    class CPUFilter implements FileFilter {
	        @Override
	        public boolean accept(File pathname) {
	            //Check if filename is "cpu", followed by a single digit number
	            if(Pattern.matches("cpu[0-9]", pathname.getName())) {
	                return true;
	            }
	            return false;
	        }      
	    }

	    // Stays 1 if the directory cannot be listed, since any exception, including one from a
	    // null listing, is swallowed.
	    int nCpuCore = 1;
	    
	    try {
	        //Get directory containing CPU info
	        File dir = new File("/sys/devices/system/cpu/");
	        //Filter to only list the devices we care about
	        File[] files = dir.listFiles(new CPUFilter());
	        //Return the number of cores (virtual CPU devices)
	        nCpuCore = files.length;
	    } catch(Exception e) {
	    }
	    return nCpuCore;
	}
	
	// get current Wifi connection status
	public boolean getWifiConnectStatus() {
		// Reads the SSID of the current Wi-Fi connection; the read-failure handlers use the result
		// to tell a lost link from a slow device.
		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		String ssid = info.getSSID();
		boolean bConnectMain = false, bConnectSub = false;
		
		if(ssid != null) {
			// Both flags end up equal, so the result is simply whether the SSID contains the
			// prefix; a null SSID gives false.
			bConnectMain = ssid.contains(FD3_WIFI_SSID_COMPARE_MAIN);
			bConnectSub = bConnectMain;
		}
		return bConnectSub;
	}
	
	/**
	 * Fills the 54-byte header at the front of buffer. The file size (pixels plus 54), width,
	 * height and pixel-data size go in as little-endian 32-bit values, and the other fields are
	 * fixed. For 640 × 1137 the pixel data is 640 × 1137 × 3 = 2,183,040 bytes and the file size
	 * is 2,183,094.
	 */
	public void WriteBitmapHeader(byte [] buffer, int width, int height) {
		buffer[0] = 0x42;
		buffer[1] = 0x4d;
		// Bytes 2 to 5 hold the total file size, lowest byte first.
		buffer[2] = (byte) ((width*height*3+54)&0x000000ff);
		buffer[3] = (byte) (((width*height*3+54)&0x0000ff00)>>8);
		buffer[4] = (byte) (((width*height*3+54)&0x00ff0000)>>16);
		buffer[5] = (byte) (((width*height*3+54)&0xff000000)>>24);
		buffer[6] = 0;
		buffer[7] = 0;
		buffer[8] = 0;
		buffer[9] = 0;
		buffer[10] = 0x36;
		buffer[11] = 0;
		buffer[12] = 0;
		buffer[13] = 0;
		buffer[14] = 0x28;
		buffer[15] = 0;
		buffer[16] = 0;
		buffer[17] = 0;
		// Bytes 18 to 25 hold width and height; a positive height means the rows are stored
		// bottom-up, which the callers' row reversal depends on.
		buffer[18] = (byte) (width&0x000000ff);
		buffer[19] = (byte) ((width&0x0000ff00)>>8);
		buffer[20] = (byte) ((width&0x00ff0000)>>16);
		buffer[21] = (byte) ((width&0xff000000)>>24);
		buffer[22] = (byte) (height&0x000000ff);
		buffer[23] = (byte) ((height&0x0000ff00)>>8);
		buffer[24] = (byte) ((height&0x00ff0000)>>16);
		buffer[25] = (byte) ((height&0xff000000)>>24);
		buffer[26] = 0x01;
		buffer[27] = 0;
		buffer[28] = 0x18;
		buffer[29] = 0;
		buffer[30] = 0;
		buffer[31] = 0;
		buffer[32] = 0;
		buffer[33] = 0;
		// Bytes 34 to 37 hold the pixel-data size without the header.
		buffer[34] = (byte) ((width*height*3)&0x000000ff);
		buffer[35] = (byte) (((width*height*3)&0x0000ff00)>>8);
		buffer[36] = (byte) (((width*height*3)&0x00ff0000)>>16);
		buffer[37] = (byte) (((width*height*3)&0xff000000)>>24);
		buffer[38] = 0;
		buffer[39] = 0;
		buffer[40] = 0;
		buffer[41] = 0;
		buffer[42] = 0;
		buffer[43] = 0;
		buffer[44] = 0;
		buffer[45] = 0;
		buffer[46] = 0;
		buffer[47] = 0;
		buffer[48] = 0;
		buffer[49] = 0;
		buffer[50] = 0;
		buffer[51] = 0;
		buffer[52] = 0;
		buffer[53] = 0;
	}
}
