/*
 * Shows a camera-connection guide as local HTML pages in a WebView, with exit, back and forward
 * image buttons. The WebView client shows or hides the back and forward buttons on each page start
 * and finish, so they follow the WebView's history. Script in the pages can call into the activity
 * through an object registered as "JsToJava" to write log lines and read the device language. On
 * resume the activity notifies the application object and then initialises the camera SDK; on
 * pause it releases the SDK first and then notifies, the reverse order.
 */
package jp.co.evrinor.ic.deos.eospho;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.fenrovex.eos.EOSEvent;
import com.fenrovex.eos.EOSEventListener;

import java.util.Locale;

public class CameraConnectGuideActivity extends Activity implements EOSEventListener {
	class MyWebViewClient extends WebViewClient
	{
		/**
		 * Shows back only when the WebView has history behind it and next only when it can go
		 * forward; INVISIBLE keeps each button's layout space while hidden.
		 */
		void updateButton()
		{
			WebView wv = (WebView) findViewById(R.id.webView);
			findViewById(R.id.button_back).setVisibility(wv.canGoBack()?View.VISIBLE:View.INVISIBLE);
			findViewById(R.id.button_next).setVisibility(wv.canGoForward()?View.VISIBLE:View.INVISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			updateButton();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
			// Runs at both start and finish of a load, so the buttons change as soon as navigation
			// begins and again once the history entry is final.
			updateButton();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads followed links in this same WebView, so the guide pages stay inside the
            // activity; true tells the WebView the link is handled, so it is not loaded twice.
            view.loadUrl(url);
            return true;
		}
	};
	
	/**
	 * Its methods are exposed to the guide pages' JavaScript under the name given in
	 * addJavascriptInterface.
	 */
	final class JStoJavaIf
	{
		public void debugLog(String log)
		{
			Log.i("CameraConnectGuideActivity",log);
		}
		public String getLocaleLanguage()
		{
			// Gives the page the default locale's language code, such as "en", so it can choose
			// which text to show.
			return new String(Locale.getDefault().getLanguage());
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_connect_guide);
		
        //// 「exit」ボタンをおした時の処理 ////
        ((ImageButton) findViewById(R.id.button_exit)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				finish();
			}
        });

        WebView wv = (WebView) findViewById(R.id.webView);
        wv.setWebViewClient(new MyWebViewClient());
        // Script must be on before the first page loads, or the page could not reach the bridge
        // registered on the next line.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.addJavascriptInterface(new JStoJavaIf(), "JsToJava");
        // The guide pages are packaged in the app's assets under guide/.
        wv.loadUrl("file:///android_asset/guide/index.html");
        
        ((ImageButton) findViewById(R.id.button_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				WebView wv2 = (WebView) findViewById(R.id.webView);
				if (wv2.canGoBack())
					wv2.goBack();
			}
        });
        ((ImageButton) findViewById(R.id.button_next)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				WebView wv2 = (WebView) findViewById(R.id.webView);
				if (wv2.canGoForward())
					wv2.goForward();
			}
        });
        // Both start hidden; the client's page callbacks show them once there is history to move
        // through.
        findViewById(R.id.button_back).setVisibility(View.INVISIBLE);
        findViewById(R.id.button_next).setVisibility(View.INVISIBLE);
	}
	
    //--------------------------------------------------------------------------
    //  EOSEventListener method
    //--------------------------------------------------------------------------
	
	/** カメライベント受信 */
    @Override
    public void handleEvent(EOSEvent.EventType eventType, Object eventData,
			EOSEvent event) {
    }
	
	/** アクティビティ復帰 */
    @Override
    protected void onResume() {
        super.onResume();

        ((TheApp) getApplication()).notifyActivityResumed();
        
    	// EDSDK Initialization 
    	((TheApp) getApplication()).InitEDSDK(this);
    }
	
	/** アクティビティ一時停止 */
    @Override
    protected void onPause() {
    	
    	// EDSDK Release
    	((TheApp) getApplication()).ExitEDSDK(this);
    	
        ((TheApp) getApplication()).notifyActivityPaused();

    	// The SDK is released before the base onPause runs, the mirror of onResume.
    	super.onPause();
    }
	
}
