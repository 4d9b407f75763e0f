/*
 * Follows the launch path. LaunchActivity must start MainActivity and finish. MainActivity, built
 * from that intent, must then load start_url in a WebView with JavaScript on and the user agent
 * suffix appended, and bind itself as the page's JavaScript interface.
 */
package io.cysator.androidwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void launcherOpensTheWebAppInMainActivity() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent started = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(launch.isFinishing());

        // Building MainActivity from the captured intent passes on whatever the launcher put in
        // it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        WebView webView = (WebView) ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(main.getString(R.string.start_url), shadow.getLastLoadedUrl());
        // The suffix and /1.0 are expected after a space at the very end of the agent string.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" " + main.getString(R.string.user_agent_suffixe) + "/1.0"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(main, shadow.getJavascriptInterface(com.solvimex.devwrapper.utils.WebView.JAVASCRIPT_INTERFACE_NAME));
    }
}
