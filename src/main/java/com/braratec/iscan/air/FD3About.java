package com.braratec.iscan.air;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class FD3About extends Activity {
    TextView  m_ctrlTextViewVersion    = null;
    TextView  m_ctrlTextViewCopyright  = null;

	@Override
	public void onCreate( Bundle aboutInstanceState )
	{
		super.onCreate(aboutInstanceState);
		setContentView( R.layout.activity_fd3_about );

        m_ctrlTextViewVersion = (TextView) findViewById(R.id.textView_version);
        m_ctrlTextViewVersion.setText( R.string.STR_Empty );

        m_ctrlTextViewCopyright = (TextView) findViewById(R.id.textView_copyright);
        m_ctrlTextViewCopyright.setText("");

        // The launching intent must carry an extras bundle, because the result of getExtras() is
        // used here without a check.
        String strVersion = getIntent().getExtras().getString("VERSION");
        m_ctrlTextViewVersion.setText(strVersion);    
	}

	@Override
	public void onBackPressed()
	{
        // back to Scan page 
        Intent  intentScan = new Intent();
        intentScan.setClass(this, FD3Scan.class);
        Bundle  bundleScan = new Bundle();
        // An empty bundle is attached, so the scan screen receives no extras from this screen.
        intentScan.putExtras(bundleScan);
        startActivity(intentScan);
        finish();
	}    
}
