/*
 * Tests MainActivity's handling of a lost WebView renderer, driven through the WebViewClient the
 * bridge installs. It follows the counts kept in the "codeverify_mobile_diagnostics" preferences
 * and the toast shown. It also checks that a changed bundled asset stamp clears the WebView cache
 * and that performance events reach the page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.telvatia.codeverify.mobile.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RendererRecoveryTest {

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("codeverify_mobile_diagnostics", 0);
    }

    @Test
    public void lossesThroughTheClientRecoverTwiceInAWindowThenStop() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        String[] toasts = new String[4];
        for (int loss = 0; loss < 4; loss++) {
            if (loss == 3) {
                prefs().edit().putLong("rendererRecoveryWindowStartedAt", System.currentTimeMillis() - 31_000L).commit();
            }
            MainActivity activity = controller.get();
            WebView webView = activity.getBridge().getWebView();
            // The client must report the loss as handled; a null detail is accepted.
            assertTrue(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null));
            shadowOf(Looper.getMainLooper()).idle();
            toasts[loss] = ShadowToast.getTextOfLatestToast();
            assertEquals(loss == 3 ? 1 : loss + 1, prefs().getInt("rendererRecoveryWindowCount", 0));
            // The lost WebView is detached from its parent every time, and each round ends with a
            // new WebView.
            assertNull(webView.getParent());
            if (loss == 2) {
                assertFalse(activity.isDestroyed());
                controller.recreate();
            } else {
                assertTrue(activity.isDestroyed() || controller.get() != activity);
            }
            assertNotSame(webView, controller.get().getBridge().getWebView());
        }
        assertEquals("游戏画面异常，已自动恢复，请重新进入副本。", toasts[0]);
        assertEquals(toasts[0], toasts[1]);
        assertEquals("游戏画面连续异常，已停止自动重载，请完全退出后重试。", toasts[2]);
        assertEquals(toasts[0], toasts[3]);
        // rendererGoneCount counts every loss and, unlike the window count, never restarts.
        assertEquals(4, prefs().getInt("rendererGoneCount", 0));
    }

    @Test
    public void changedVersionStampClearsTheWebViewCacheAndEventsReachThePage() {
        // A stored stamp that differs from the current "1.0.0:1" must clear the cache, disk files
        // included, and save the new stamp.
        prefs().edit().putString("bundledWebAssetStamp", "0.9:1").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.getBridge().getWebView();
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertTrue(shadowOf(webView).didClearCacheIncludeDiskFiles());
        assertEquals("1.0.0:1", prefs().getString("bundledWebAssetStamp", ""));
        // The page event is dispatched inside try/catch, so a script error in the page does not
        // surface.
        activity.dispatchPerformanceEvent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("(function(){try{window.dispatchEvent(new Event(\"codeverify-native-performance\"));}catch(_){}})();",
            shadowOf(webView).getLastEvaluatedJavascript());
    }
}
