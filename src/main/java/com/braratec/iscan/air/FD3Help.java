/*
 * Shows a help image from the app assets in a zoomable WebView, picking the file from the device's
 * default locale. Back returns to the scan screen, and any stop finishes the screen.
 */
package com.braratec.iscan.air;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Locale;

public class FD3Help extends Activity {
	private WebView     m_ctrlWebView = null;
	private WebSettings m_WebSettings;
	private String      m_Lang;

    @Override
    public void onCreate(Bundle helpInstanceState) {
        super.onCreate(helpInstanceState);
        setContentView(R.layout.activity_fd3_help);

        m_ctrlWebView = (WebView) findViewById(R.id.webView_Help);
        m_WebSettings = m_ctrlWebView.getSettings();
        m_WebSettings.setBuiltInZoomControls(true);
        m_WebSettings.setSupportZoom(true);
        // A wide viewport with overview mode loads the image zoomed out to fit the width, and the
        // built-in zoom controls let the user magnify it.
        m_WebSettings.setUseWideViewPort(true);
        m_WebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        m_WebSettings.setLoadWithOverviewMode(true);

        //  Get Default Language
        m_Lang = Locale.getDefault().toString();

        // The tests are case-sensitive substring checks made in order, and the first match wins.
        // The lowercase codes test the language, while the zh entries also need the country. For
        // example, "zh_TW" fails every earlier test and loads the tc image, but plain "zh" matches
        // nothing and gets English.
        if ( m_Lang.contains("de") ) {
            //  German
            m_ctrlWebView.loadUrl("file:///android_asset/s400w_help_de.jpg");
        }
        else if ( m_Lang.contains("fr") ) {
            //  French
            m_ctrlWebView.loadUrl("file:///android_asset/s400w_help_fr.jpg");
        }
        else if ( m_Lang.contains("it") ) {
            //  Italian
            m_ctrlWebView.loadUrl("file:///android_asset/s400w_help_it.jpg");
        }
        else if ( m_Lang.contains("es") ) {
            //  Spanish
            m_ctrlWebView.loadUrl("file:///android_asset/s400w_help_es.jpg");
        }
        else if ( m_Lang.contains("ru") ) {
            //  Russian
            m_ctrlWebView.loadUrl("file:///android_asset/s400w_help_ru.jpg");
        }
        else if ( m_Lang.contains("ja") ) {
            //  Japanese
            m_ctrlWebView.loadUrl("file:///android_asset/s400w_help_jp.jpg");
        }
        else if ( m_Lang.contains("ko") ) {
            //  Korean
            m_ctrlWebView.loadUrl("file:///android_asset/s400w_help_kr.jpg");
        }
        else if ( m_Lang.contains("zh_CN") ) {
            //  Simplified Chinese
            m_ctrlWebView.loadUrl("file:///android_asset/s400w_help_sc.jpg");
        }
        else if ( m_Lang.contains("zh_HK") ) {
            //  Traditional Chinese
            m_ctrlWebView.loadUrl("file:///android_asset/s400w_help_tc.jpg");
        }
        else if ( m_Lang.contains("zh_TW") ) {
            //  Traditional Chinese
            m_ctrlWebView.loadUrl("file:///android_asset/s400w_help_tc.jpg");
        }
        else if ( m_Lang.contains("pt") ) {
            //  Portuguese
            m_ctrlWebView.loadUrl("file:///android_asset/s400w_help_pt.jpg");
        }
        else {
            // Fallback for every locale not matched above, English included.
            m_ctrlWebView.loadUrl("file:///android_asset/s400w_help_en.jpg");
        }
    }

	@Override
	public void onBackPressed()
	{
        // Releases the WebView's memory before moving to the scan screen, which is started without
        // extras.
        m_ctrlWebView.freeMemory();

        Intent intentScan = new Intent();
        intentScan.setClass(FD3Help.this, FD3Scan.class);
        startActivity(intentScan);
        finish();
	}

    @Override
    protected void onStop()
    {
        m_ctrlWebView.freeMemory();
        // Finishing on stop means the screen is not resumed later, for example after Home.
        finish();
        super.onStop();
    }
}
