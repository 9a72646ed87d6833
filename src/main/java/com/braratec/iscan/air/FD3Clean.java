/*
 * Runs a cleaning cycle through the FD3Spicall service and reports the result. The Clean click
 * starts the service with a request string and a Messenger that wraps m_hHandler. Replies with
 * what 15 carry TRANS_TYPE and ERROR_CODE, which decide the prompt text and the toast, and whether
 * to return to FD3Scan. m_bCleaning keeps Back inactive until a reply closes the run. Each exit
 * finishes the activity and empties the handler's queue.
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

public class FD3Clean extends Activity
{
    private static final String TAG = "FD3Clean";

    //  Message from service
    private static final String  FD3_MESSENGER          = "fd3_messenger";
    /**
     * Only replies whose TRANS_TYPE equals this value are processed; all others are ignored.
     */
    private static final String  FD3_MSGR_TRANS_TYPE_ERROR = "fd3_msgr_trans_type_error";

    //  Request to service
    private static final String  FD3_SPICALL_MSG                = "fd3_spicall_msg";
    /**
     * Sent under FD3_SPICALL_MSG to request a cleaning cycle instead of a calibration.
     */
    private static final String  FD3_SPICALL_CLEAN_MSG          = "fd3_spicall_clean_msg";

    /**
     * Created on the UI thread, so replies from the service may update views. It is cleared on
     * every path that leaves the screen.
     */
    Handler m_hHandler = null;

    Bundle  m_BundleFromScan;
    int     m_nScreenWidth  = 0;
    int     m_nScreenHeight = 0;
    /**
     * Raised by the Clean click and lowered by any reply except 109; onBackPressed checks it.
     */
    boolean m_bCleaning = false;
    /**
     * Only ever true here, so each reply that closes a run shows a toast.
     */
    boolean m_bUseToast    = true;
    Toast   m_toast;

    Button      m_ctrlCancelBtn = null;
    Button      m_ctrlCleanBtn = null;
    TextView    m_ctrlTextViewCleanMsg = null;
    TextView    m_ctrlTextViewCleanDescription = null;
    ProgressBar m_ctrlProgressBarClean = null;

    @Override
    public void onCreate( Bundle cleanInstanceState )
    {
        super.onCreate(cleanInstanceState);
        setContentView( R.layout.activity_fd3_clean );

        // Extras from the scan screen are required. The screen width sizes the buttons at one half
        // and the description at three fifths; for example, 720 gives 360 and 432.
        m_BundleFromScan = getIntent().getExtras();

        m_nScreenWidth  = m_BundleFromScan.getInt("SCREEN_WIDTH");
        m_nScreenHeight = m_BundleFromScan.getInt("SCREEN_HEIGHT");

        m_ctrlCancelBtn = (Button)findViewById(R.id.button_clean_cancel);
        m_ctrlCancelBtn.setEnabled(true);
        // Focus starts on Clean rather than Cancel, and the handler puts it back this way after
        // each run.
        m_ctrlCancelBtn.setFocusable(false);
        m_ctrlCancelBtn.setFocusableInTouchMode(false);
        m_ctrlCancelBtn.setWidth(m_nScreenWidth/2);
        m_ctrlCancelBtn.setTextSize(18.0f);

        m_ctrlCleanBtn = (Button)findViewById(R.id.button_clean);
        m_ctrlCleanBtn.setEnabled(true);
        m_ctrlCleanBtn.setFocusable(true);
        m_ctrlCleanBtn.setFocusableInTouchMode(true);
        m_ctrlCleanBtn.setWidth(m_nScreenWidth/2);
        m_ctrlCleanBtn.setTextSize(18.0f);

        m_ctrlTextViewCleanMsg = (TextView) findViewById(R.id.textView_clean_msg);
        m_ctrlTextViewCleanMsg.setText(getString(R.string.STR_Clean_Msg));

        m_ctrlProgressBarClean = (ProgressBar)findViewById(R.id.progressBar_Clean);
        m_ctrlProgressBarClean.setMax(100);
        // Kept invisible until a cleaning run starts. No progress value is ever set, only its
        // visibility.
        m_ctrlProgressBarClean.setVisibility(View.INVISIBLE);

        m_ctrlTextViewCleanDescription = (TextView) findViewById(R.id.textView_Clean_Description);
        m_ctrlTextViewCleanDescription.setWidth(m_nScreenWidth*3/5);
        m_ctrlTextViewCleanDescription.setText(getString( R.string.STR_Clean_Description));

        //  Create Handler
        m_hHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Messages with a what other than 15 are not handled.
                switch (msg.what)
                {
                    case 15:
                    {
                        int     nErrCode    = 0;
                        String  strErrMsg   = null;
                        Bundle data = msg.getData();

                        // Exact string match via compareTo; any other transaction type is ignored.
                        if ( (data.getString("TRANS_TYPE")).compareTo(FD3_MSGR_TRANS_TYPE_ERROR) == 0 )
                        {
                            nErrCode = data.getInt("ERROR_CODE");

                            // -9 to -5 and -4 to -2 share the same toast and prompt reset. Only -4
                            // to -2 also navigate back, further below.
                            switch (nErrCode)
                            {
                                case -9:
                                case -8:
                                case -7:
                                case -6:
                                case -5:
                                    strErrMsg = getString(R.string.STR_Connect_Failed);
                                    m_ctrlTextViewCleanMsg.setText(R.string.STR_Clean_Msg);
                                    break;
                                case -4:
                                case -3:
                                case -2:
                                    strErrMsg = getString(R.string.STR_Connect_Failed);
                                    m_ctrlTextViewCleanMsg.setText(R.string.STR_Clean_Msg);
                                    break;
                                // 102 reuses the connect-failed text without resetting the prompt.
                                case 102:
                                    strErrMsg = getString(R.string.STR_Connect_Failed);
                                    break;
                                case 104:
                                    strErrMsg = getString(R.string.STR_Battery_Low);
                                    break;
                                case 107:
                                    // The completion toast is padded with CRLF on both sides.
                                    strErrMsg = "\r\n" + getString(R.string.STR_Clean_Complete) + "\r\n";
                                    break;
                                case 101:
                                    strErrMsg = getString(R.string.STR_Clean_Msg);
                                    m_ctrlTextViewCleanMsg.setText(strErrMsg);
                                    break;
                                case 109:
                                    // 109 reports progress and returns before the run is closed:
                                    // no toast, the buttons stay disabled, the bar stays shown and
                                    // m_bCleaning remains true.
                                    m_ctrlTextViewCleanMsg.setText(getString(R.string.STR_Clean_Progress));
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

                            // Skipped on 107 because the screen navigates away just below.
                            if (nErrCode != 107)
                            {
                                m_ctrlCancelBtn.setVisibility(View.VISIBLE);
                                m_ctrlCleanBtn.setVisibility(View.VISIBLE);
                            }

                            // Reached by every code except 109, including unlisted ones, so the
                            // run always closes here.
                            m_bCleaning = false;

                            m_ctrlCancelBtn.setEnabled(true);
                            m_ctrlCancelBtn.setFocusable(false);
                            m_ctrlCancelBtn.setFocusableInTouchMode(false);

                            m_ctrlCleanBtn.setEnabled(true);
                            m_ctrlCleanBtn.setFocusable(true);
                            m_ctrlCleanBtn.setFocusableInTouchMode(true);

                            m_ctrlProgressBarClean.setVisibility(View.INVISIBLE);

                            // Only completion (107) and codes -2 to -4 return to the scan screen;
                            // for example, 104 or 102 stay here for a retry.
                            if ((nErrCode == 107) || (nErrCode == -2) || (nErrCode == -3) || (nErrCode == -4))
                            {
                                // back to Scan page
                                Intent intentScan = new Intent();
                                intentScan.setClass(FD3Clean.this, FD3Scan.class);
                                Bundle bundleScan = new Bundle();
                                intentScan.putExtras(bundleScan);
                                startActivity(intentScan);
                                FD3Clean.this.finish();

                                //  Remove Handler
                                if ( m_hHandler != null )
                                {
                                    // Removes replies still waiting in this handler's queue before
                                    // the field is cleared.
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
        // Back only works when no cleaning run is open.
        if ( m_bCleaning == false )
        {
            // back to Scan page
            Intent intentScan = new Intent();
            intentScan.setClass(FD3Clean.this, FD3Scan.class);
            Bundle bundleScan = new Bundle();
            intentScan.putExtras(bundleScan);
            startActivity(intentScan);
            FD3Clean.this.finish();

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

        // A stop, for example pressing Home, finishes the screen. Pending replies are then
        // removed, and super.onStop() is called last.
        finish();

        //  Remove Handler
        if ( m_hHandler != null )
        {
            m_hHandler.removeCallbacksAndMessages(null);
            m_hHandler = null;
        }

        super.onStop();
    }

    public void OnCleanBtnClick( View view )
    {
        // Set before the service starts so Back is blocked for the whole run.
        m_bCleaning = true;

        m_ctrlCancelBtn.setEnabled(false);
        m_ctrlCleanBtn.setEnabled(false);

        m_ctrlProgressBarClean.setVisibility(View.VISIBLE);
        // The prompt is emptied; a 109 reply later shows progress text.
        m_ctrlTextViewCleanMsg.setText(getString(R.string.STR_Empty) );

        Intent  fd3SpicallIntent = new Intent(this, FD3Spicall.class);
        fd3SpicallIntent.putExtra(FD3_MESSENGER, new Messenger(m_hHandler));
        fd3SpicallIntent.putExtra(FD3_SPICALL_MSG, FD3_SPICALL_CLEAN_MSG);
        // Fire-and-forget start; the outcome arrives only through the Messenger.
        startService(fd3SpicallIntent);
    }

    public void OnCleanCancelBtnClick( View view )
    {
        m_ctrlCancelBtn.setFocusable(true);
        m_ctrlCancelBtn.setFocusableInTouchMode(true);

        m_ctrlCleanBtn.setFocusable(false);
        m_ctrlCleanBtn.setFocusableInTouchMode(false);

        // back to Scan page
        Intent intentScan = new Intent();
        intentScan.setClass(this, FD3Scan.class);
        Bundle bundleScan = new Bundle();
        intentScan.putExtras(bundleScan);
        // Cancel cannot be pressed during a run, so leaving here never interrupts an open cleaning
        // cycle.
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
