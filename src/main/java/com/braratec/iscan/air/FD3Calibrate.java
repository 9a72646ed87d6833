/*
 * Runs a calibration through the FD3Spicall service and shows its outcome. The Calibrate click
 * sends the service a request string and a Messenger that wraps m_hHandler. The service answers
 * with messages whose what is 14, carrying TRANS_TYPE and ERROR_CODE. The handler updates the
 * prompt, shows a toast and re-enables the buttons, and for some codes it returns to FD3Scan.
 * m_bCalibrating blocks Back while a run is open, and each way out of the screen finishes it and
 * clears the handler's queue.
 */
package com.braratec.iscan.air;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class FD3Calibrate extends Activity
{
    private static final String TAG = "FD3Calibrate";

    //  Message from service
    private static final String  FD3_MESSENGER          = "fd3_messenger";
    /**
     * TRANS_TYPE value that marks a reply as a status report. Replies carrying any other
     * TRANS_TYPE are ignored by the handler.
     */
    private static final String  FD3_MSGR_TRANS_TYPE_ERROR = "fd3_msgr_trans_type_error";

    //  Request to service
    private static final String  FD3_SPICALL_MSG                = "fd3_spicall_msg";
    /**
     * Value put under FD3_SPICALL_MSG to tell the service that a calibration is requested.
     */
    private static final String  FD3_SPICALL_CALIBRATE_MSG      = "fd3_spicall_calibrate_msg";

    /**
     * Built on the UI thread in onCreate, so service replies run on that thread and can touch
     * views directly. It is set to null whenever the screen is left.
     */
    Handler m_hHandler = null;

    Bundle  m_BundleFromScan;
    int     m_nScreenWidth  = 0;
    int     m_nScreenHeight = 0;
    /**
     * True from the Calibrate click until a reply other than 108 arrives. While it is true, Back
     * does nothing.
     */
    boolean m_bCalibrating = false;
    /**
     * Never changed from true in this class, so each reply that ends a run shows a toast.
     */
    boolean m_bUseToast    = true;
    Toast   m_toast;

    Button      m_ctrlCancelBtn = null;
    Button      m_ctrlCalibrateBtn = null;
    TextView    m_ctrlTextViewCalibrateMsg = null;
    TextView    m_ctrlTextViewCalibrateDescription = null;
    ProgressBar m_ctrlProgressBarCalibrate = null;

    @Override
    public void onCreate( Bundle calibrateInstanceState )
    {
        super.onCreate(calibrateInstanceState);
        setContentView( R.layout.activity_fd3_calibrate );

        // The scan screen must pass extras. SCREEN_WIDTH sets the button widths to half the screen
        // and the description to three fifths; for example, 1080 gives 540 and 648.
        m_BundleFromScan = getIntent().getExtras();

        m_nScreenWidth  = m_BundleFromScan.getInt("SCREEN_WIDTH");
        m_nScreenHeight = m_BundleFromScan.getInt("SCREEN_HEIGHT");

        m_ctrlCancelBtn = (Button)findViewById(R.id.button_calibrate_cancel);
        m_ctrlCancelBtn.setEnabled(true);
        // Cancel starts out not focusable and Calibrate focusable, so key focus lands on
        // Calibrate. The handler restores this same pattern after each run.
        m_ctrlCancelBtn.setFocusable(false);
        m_ctrlCancelBtn.setFocusableInTouchMode(false);
        m_ctrlCancelBtn.setWidth(m_nScreenWidth/2);
        m_ctrlCancelBtn.setTextSize(18.0f);

        m_ctrlCalibrateBtn = (Button)findViewById(R.id.button_calibrate);
        m_ctrlCalibrateBtn.setEnabled(true);
        m_ctrlCalibrateBtn.setFocusable(true);
        m_ctrlCalibrateBtn.setFocusableInTouchMode(true);
        m_ctrlCalibrateBtn.setWidth(m_nScreenWidth/2);
        m_ctrlCalibrateBtn.setTextSize(18.0f);

        m_ctrlTextViewCalibrateMsg = (TextView) findViewById(R.id.textView_calibrate_msg);
        m_ctrlTextViewCalibrateMsg.setText(getString(R.string.STR_Calibrate_Msg));

        m_ctrlProgressBarCalibrate = (ProgressBar)findViewById(R.id.progressBar_Calibrate);
        // The bar is hidden until a run starts. It is only shown and hidden, never given a
        // progress value.
        m_ctrlProgressBarCalibrate.setMax(100);
        m_ctrlProgressBarCalibrate.setVisibility(View.INVISIBLE);

        m_ctrlTextViewCalibrateDescription = (TextView) findViewById(R.id.textView_Calibrate_Description);
        m_ctrlTextViewCalibrateDescription.setWidth(m_nScreenWidth*3/5);
        m_ctrlTextViewCalibrateDescription.setText(getString( R.string.STR_Calibrate_Description));

        //  Create Handler
        m_hHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Only messages whose what is 14 are acted on; any other message is dropped.
                switch (msg.what)
                {
                    case 14 :
                    {
                        int     nErrCode   = 0;
                        String  strErrMsg  = null;
                        Bundle data = msg.getData();

                        // compareTo returning 0 means an exact string match. Replies with another
                        // type leave the screen unchanged.
                        if ( (data.getString("TRANS_TYPE")).compareTo(FD3_MSGR_TRANS_TYPE_ERROR) == 0 )
                        {
                            nErrCode = data.getInt("ERROR_CODE");

                            // Codes -9 to -5 and -4 to -2 give the same toast and reset the
                            // prompt. They differ only further down, where -4 to -2 also leave the
                            // screen.
                            switch (nErrCode)
                            {
                                case -9:
                                case -8:
                                case -7:
                                case -6:
                                case -5:
                                    strErrMsg = getString(R.string.STR_Connect_Failed);
                                    m_ctrlTextViewCalibrateMsg.setText(R.string.STR_Calibrate_Msg);
                                    break;
                                case -4:
                                case -3:
                                case -2:
                                    strErrMsg = getString(R.string.STR_Connect_Failed);
                                    m_ctrlTextViewCalibrateMsg.setText(R.string.STR_Calibrate_Msg);
                                    break;
                                // 102 shows the connect-failed toast but keeps whatever prompt
                                // text is currently shown.
                                case 102:
                                    strErrMsg = getString(R.string.STR_Connect_Failed);
                                    break;
                                case 104:
                                    strErrMsg = getString(R.string.STR_Battery_Low);
                                    break;
                                case 106:
                                    // The completion text is wrapped in CRLF pairs inside the
                                    // toast.
                                    strErrMsg = "\r\n" + getString(R.string.STR_Calibrate_Complete) + "\r\n";
                                    break;
                                case 101:
                                    strErrMsg = getString(R.string.STR_Calibrate_Msg);
                                    m_ctrlTextViewCalibrateMsg.setText(strErrMsg);
                                    break;
                                case 108:
                                    // 108 is a progress notice. It returns early, so there is no
                                    // toast, the buttons stay disabled, the bar stays visible and
                                    // m_bCalibrating stays true.
                                    m_ctrlTextViewCalibrateMsg.setText(getString(R.string.STR_Calibrate_Progress));
                                    return;
                                default:
                                    break;
                            }

                            if ( m_bUseToast )
                            {
                                m_toast = Toast.makeText(getApplicationContext(), strErrMsg, Toast.LENGTH_LONG);
                                m_toast.setGravity(Gravity.CENTER, 0, 0);
                                m_toast.show();
                            }

                            // On 106 the screen is about to close, so button visibility is left as
                            // it is. Every other code makes both buttons visible.
                            if (nErrCode != 106)
                            {
                                m_ctrlCancelBtn.setVisibility(View.VISIBLE);
                                m_ctrlCalibrateBtn.setVisibility(View.VISIBLE);
                            }

                            // Every code that reaches this point ends the run, including codes not
                            // listed above. Back works again, both buttons are re-enabled and the
                            // bar is hidden.
                            m_bCalibrating = false;

                            m_ctrlCancelBtn.setEnabled(true);
                            m_ctrlCancelBtn.setFocusable(false);
                            m_ctrlCancelBtn.setFocusableInTouchMode(false);

                            m_ctrlCalibrateBtn.setEnabled(true);
                            m_ctrlCalibrateBtn.setFocusable(true);
                            m_ctrlCalibrateBtn.setFocusableInTouchMode(true);

                            m_ctrlProgressBarCalibrate.setVisibility(View.INVISIBLE);

                            // Only 106 and -2 to -4 go back to the scan screen. For example, 104
                            // keeps the user here so calibration can be retried.
                            if ( (nErrCode == 106) || (nErrCode == -2) || (nErrCode == -3) || (nErrCode == -4))
                            {
                                // back to Scan page
                                Intent intentScan = new Intent();
                                intentScan.setClass(FD3Calibrate.this, FD3Scan.class);
                                Bundle bundleScan = new Bundle();
                                intentScan.putExtras(bundleScan);
                                startActivity(intentScan);
                                FD3Calibrate.this.finish();

                                //  Remove Handler
                                if ( m_hHandler != null )
                                {
                                    // Drops any replies still queued for this handler before the
                                    // reference is released.
                                    m_hHandler.removeCallbacksAndMessages(null);
                                    m_hHandler = null;
                                }
                            }
                        }
                    }
                    break;
                }
            }
        };
    }

    @Override
    public void onBackPressed()
    {
        // While a run is open, Back is swallowed; only a reply can end the run.
        if ( m_bCalibrating == false )
        {
            // back to Scan page
            Intent intentScan = new Intent();
            intentScan.setClass(FD3Calibrate.this, FD3Scan.class);
            Bundle bundleScan = new Bundle();
            intentScan.putExtras(bundleScan);
            startActivity(intentScan);
            FD3Calibrate.this.finish();

            //  Remove Handler
            if (m_hHandler != null) {
                m_hHandler.removeCallbacksAndMessages(null);
                m_hHandler = null;
            }
        }
    }

    @Override
    protected void onStop()
    {
        Log.d(TAG, "home, home, home");

        // Any stop, for example pressing Home, ends this activity instead of keeping it for later.
        // Queued replies are dropped before super.onStop() runs last.
        finish();

        //  Remove Handler
        if ( m_hHandler != null )
        {
            m_hHandler.removeCallbacksAndMessages(null);
            m_hHandler = null;
        }

        super.onStop();
    }

    public void OnCalibrateBtnClick( View view )
    {
        // Set before the service is started, so Back is already blocked when the first reply can
        // arrive.
        m_bCalibrating = true;

        m_ctrlCancelBtn.setEnabled(false);
        m_ctrlCalibrateBtn.setEnabled(false);

        m_ctrlProgressBarCalibrate.setVisibility(View.VISIBLE);
        // The prompt is blanked; a 108 reply later fills it with progress text.
        m_ctrlTextViewCalibrateMsg.setText(getString(R.string.STR_Empty) );

        Intent  fd3SpicallIntent = new Intent(this, FD3Spicall.class);
        fd3SpicallIntent.putExtra(FD3_MESSENGER, new Messenger(m_hHandler));
        fd3SpicallIntent.putExtra(FD3_SPICALL_MSG, FD3_SPICALL_CALIBRATE_MSG);
        // The request does not wait for an answer. Its result comes back only as messages to
        // m_hHandler through the Messenger.
        startService(fd3SpicallIntent);
    }

    public void OnCalibrateCancelBtnClick( View view )
    {
        m_ctrlCancelBtn.setFocusable(true);
        m_ctrlCancelBtn.setFocusableInTouchMode(true);

        m_ctrlCalibrateBtn.setFocusable(false);
        m_ctrlCalibrateBtn.setFocusableInTouchMode(false);

        // back to Scan page
        Intent intentScan = new Intent();
        intentScan.setClass(this, FD3Scan.class);
        Bundle bundleScan = new Bundle();
        intentScan.putExtras(bundleScan);
        // Cancel is disabled during a run, so this exit is only reachable between runs.
        startActivity(intentScan);
        finish();

        //  Remove Handler
        if ( m_hHandler != null )
        {
            m_hHandler.removeCallbacksAndMessages(null);
            m_hHandler = null;
        }
    }
}
