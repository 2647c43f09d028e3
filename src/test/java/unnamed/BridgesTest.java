/*
 * Robolectric tests of the three JavaScript bridges that MainActivity installs. The diagnostics
 * bridge exports a report through a test media provider, the gateway bridge reports readiness and
 * the base URL, and the keyboard bridge toggles the soft input. Each bridge is fetched from the
 * shadow WebView by interface name and cast to its class.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.inputmethod.InputMethodManager;

import com.telvatia.codeverify.mobile.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgesTest {

    /** Plays the host's media provider: keeps each inserted entry as a file; refuses inserts when asked. */
    public static final class MediaProvider extends ContentProvider {
        /**
         * When true, insert returns null. The export then reports "downloads insert failed".
         */
        static boolean refuse;
        static File written;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return refuse ? null : Uri.withAppendedPath(uri, "1");
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                // Each openFile creates a new temp file, and written keeps the last one so the
                // test can read back the exported report.
                written = File.createTempFile("download", ".txt");
            } catch (java.io.IOException error) {
                throw new FileNotFoundException(error.getMessage());
            }
            // The caller's mode string, such as "w", becomes ParcelFileDescriptor flags, so the
            // writer gets the access it asked for.
            return ParcelFileDescriptor.open(written, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }
    }

    static Object bridge(MainActivity activity, String name) {
        return shadowOf(activity.getBridge().getWebView()).getJavascriptInterface(name);
    }

    @Test
    public void exportWritesTheRedactedReportOrSaysWhyNot() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DiagnosticsBridge diagnostics = (DiagnosticsBridge) bridge(activity, "MobileShellDiagnostics");
        // The app-shell JSON carries a screen name that must appear in the report and a password
        // value that must be left out of it.
        JSONObject result = new JSONObject(diagnostics.exportStartupLog("{\"screen\":\"login\",\"password\":\"hunter2\"}"));
        assertTrue(result.toString(), result.getBoolean("ok"));
        assertTrue(result.getString("path").startsWith("Download/ddt-android-startup-"));
        String report = new String(Files.readAllBytes(MediaProvider.written.toPath()), StandardCharsets.UTF_8);
        for (String section : new String[]{"[Native lifecycle]", "activity_create_enter", "[Native gateway]", "[App shell]", "login"}) {
            assertTrue(section, report.contains(section));
        }
        assertFalse(report.contains("hunter2"));

        // The flag is static, so it is reset right after the call to keep it from affecting later
        // use of the provider.
        MediaProvider.refuse = true;
        result = new JSONObject(diagnostics.exportStartupLog("{}"));
        MediaProvider.refuse = false;
        assertFalse(result.getBoolean("ok"));
        assertEquals("downloads insert failed", result.getString("error"));
    }

    @Test
    public void gatewayStateBeforeAndAfterReady() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GatewayBridge gatewayBridge = (GatewayBridge) bridge(activity, "MobileShellGateway");
        LocalGateway gateway = activity.gateway;
        // Swapping activity.gateway covers three states. Null gives only ready false. A fresh,
        // unstarted LocalGateway adds an empty baseUrl and its adapter list. The started original
        // reports ready.
        activity.gateway = null;
        assertEquals("{\"ready\":false}", gatewayBridge.state());
        activity.gateway = new LocalGateway(activity);
        assertEquals("{\"ready\":false,\"baseUrl\":\"\",\"adapters\":[\"local\"]}", gatewayBridge.state());
        activity.gateway = gateway;
        // Polls for at most 500 × 10 ms = 5 s.
        for (int wait = 0; wait < 500 && !gateway.isReady(); wait++) {
            Thread.sleep(10L);
        }
        JSONObject state = new JSONObject(gatewayBridge.state());
        assertTrue(state.getBoolean("ready"));
        // A raw GET to the local adapter's profile path proves that the reported baseUrl is live.
        String profile = GatewayHarness.http("GET", state.getString("baseUrl") + "/gateway/local/profile", null);
        assertTrue(profile, profile.startsWith("HTTP/1.1 200"));
    }

    @Test
    public void keyboardShowsAndHides() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        KeyboardBridge keyboard = (KeyboardBridge) bridge(activity, "MobileShellKeyboard");
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.show();
        // The soft-input state is checked only after idling the main looper, so any work the
        // bridge posts there has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(input).isSoftInputVisible());
        keyboard.hide();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(input).isSoftInputVisible());
    }
}
