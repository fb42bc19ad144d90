/*
 * Drives the connection guide from the launcher's guide button and checks its web view under
 * Robolectric. The start page and a linked page are read from the app's assets. After each step,
 * loaded() replays what a real WebView does on a load: it pushes a history entry and calls the
 * activity's client. The back and next buttons are then checked against the history, and exit must
 * finish the screen.
 */
package jp.co.evrinor.ic.deos.eospho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Job 2, the connection guide: the bundled pages load, back/next follow the history, exit closes. */
@RunWith(RobolectricTestRunner.class)
public class CameraConnectGuideActivityTest {
	private static final String ASSETS = "file:///android_asset/";

	@Before
	public void setUp() {
		TestSupport.resetCamera();
	}

	@After
	public void tearDown() {
		TestSupport.tearDown();
	}

	private static String asset(CameraConnectGuideActivity guide, String url) throws Exception {
		try (InputStream in = guide.getAssets().open(url.substring(ASSETS.length()))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** What the WebView does when a page loads: a new page enters the history; the client is called. */
	private static void loaded(WebView wv, String url, boolean newPage) {
		ShadowWebView shadow = shadowOf(wv);
		// Back and next move between entries already in the history, so they pass false; pushing
		// again would add a second entry for the same page.
		if (newPage) {
			shadow.pushEntryToHistory(url);
		}
		shadow.getWebViewClient().onPageStarted(wv, url, null);
		shadow.getWebViewClient().onPageFinished(wv, url);
	}

	@Test
	public void pagesLoadBackAndNextFollowTheHistoryAndExitCloses() throws Exception {
		MainActivity main = TestSupport.startMain().get();
		main.findViewById(R.id.main_guide_button).performClick();
		CameraConnectGuideActivity guide = TestSupport.follow(main, CameraConnectGuideActivity.class).get();
		WebView wv = guide.findViewById(R.id.webView);
		View back = guide.findViewById(R.id.button_back);
		View next = guide.findViewById(R.id.button_next);

		String index = shadowOf(wv).getLastLoadedUrl();
		assertEquals(ASSETS + "guide/index.html", index);
		assertTrue(asset(guide, index).contains("href=\"connect.html\""));
		assertTrue(shadowOf(wv).getJavascriptInterface("JsToJava") != null);
		// The buttons reflect a page only after the client has seen it finish; on the first page
		// there is nothing behind or ahead, so both stay invisible.
		loaded(wv, index, true);
		assertEquals(View.INVISIBLE, back.getVisibility());
		assertEquals(View.INVISIBLE, next.getVisibility());

		// the link on the first page
		String second = ASSETS + "guide/connect.html";
		WebViewClient client = shadowOf(wv).getWebViewClient();
		// The client must load the link itself, which the last loaded URL proves.
		client.shouldOverrideUrlLoading(wv, second);
		assertEquals(second, shadowOf(wv).getLastLoadedUrl());
		assertTrue(asset(guide, second).contains("<h1>"));
		loaded(wv, second, true);
		assertEquals(View.VISIBLE, back.getVisibility());
		assertEquals(View.INVISIBLE, next.getVisibility());

		back.performClick();
		// After the back click the current history entry is the first page, and its URL is
		// replayed through the client without a new entry; next becomes visible because an entry
		// now lies ahead.
		loaded(wv, wv.getOriginalUrl(), false);
		assertEquals(index, wv.getOriginalUrl());
		assertEquals(View.INVISIBLE, back.getVisibility());
		assertEquals(View.VISIBLE, next.getVisibility());

		next.performClick();
		loaded(wv, wv.getOriginalUrl(), false);
		assertEquals(second, wv.getOriginalUrl());
		assertEquals(View.VISIBLE, back.getVisibility());

		guide.findViewById(R.id.button_exit).performClick();
		assertTrue(guide.isFinishing());
	}
}
