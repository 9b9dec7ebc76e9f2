/*
 * Opens a MessiahWebView through its static API inside a Robolectric game activity, then drives
 * its real WebViewClient by hand. It checks which URLs the client consumes and which page events
 * reach the engine through Engine's record. allowLoading is flipped to steer the engine's answer
 * for the market links and is set back to true, because it is static.
 */
package com.netease.messiah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.game.MessiahNativeActivity;
import com.netease.hyxd.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MessiahWebViewTest {

    @Test
    public void theEngineOpensAPageDecidesItsLinksAndHearsItsEvents() {
        Engine.calls.clear();
        Robolectric.buildActivity(MessiahNativeActivity.class).setup();
        // Every call uses view id 0; the rect of 800 by 450 and setVisible put the view in a
        // dialog that must be showing.
        MessiahWebView.createWebView();
        MessiahWebView.setWebViewRect(0, 0, 0, 800, 450);
        MessiahWebView.setVisible(0, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // mWebView is private and is read by reflection to reach its Robolectric shadow.
        WebView web = ReflectionHelpers.getField(MessiahWebView.instance, "mWebView");

        MessiahWebView.loadUrl(0, "https://game.example/notice", false);
        assertEquals("https://game.example/notice", shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        MessiahWebView.setJavascriptInterfaceScheme(0, "game");
        // A URL with the scheme registered just above is consumed and passed to onJsCallback. The
        // https link is neither consumed nor reported.
        assertTrue(client.shouldOverrideUrlLoading(web, "game://close"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://game.example/next"));
        Engine.allowLoading = false;
        // For market links the engine decides. Here shouldStartLoading answers false, so the
        // client consumes the link and returns true; the answer true below lets it through. Both
        // calls are recorded.
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=a"));
        Engine.allowLoading = true;
        assertFalse(client.shouldOverrideUrlLoading(web, "market://details?id=b"));
        client.onPageFinished(web, "https://game.example/notice");
        // Only the failing URL reaches the engine; the -2 code and the "offline" text are not
        // recorded.
        client.onReceivedError(web, -2, "offline", "https://game.example/next");
        // The click on the dialog's R.id.button is expected to end in didFinishLoading with the
        // text "WebView:canGoBack:false" instead of a URL.
        dialog.findViewById(R.id.button).performClick();

        // subList(1, 7) skips the first entry that the prefix matches and takes exactly six
        // entries, so the order of events is checked strictly.
        assertEquals(Arrays.asList("MessiahWebView.onJsCallback(game://close)",
                "MessiahWebView.shouldStartLoading(market://details?id=a)",
                "MessiahWebView.shouldStartLoading(market://details?id=b)",
                "MessiahWebView.didFinishLoading(https://game.example/notice)",
                "MessiahWebView.didFailLoading(https://game.example/next)",
                "MessiahWebView.didFinishLoading(WebView:canGoBack:false)"), Engine.calls("MessiahWebView.").subList(1, 7));

        // Removing view 0 dismisses its dialog.
        MessiahWebView.removeWebView(0);
        assertFalse(dialog.isShowing());
    }
}
