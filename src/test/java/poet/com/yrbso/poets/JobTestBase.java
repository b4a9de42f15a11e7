package poet.com.yrbso.poets;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import poet.com.yrbso.poets.network.AppUtils;
import server.PoetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each job against the server stand-in on 127.0.0.1, with the app's permissions granted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    protected PoetServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = PoetServer.start(0);
        AppUtils.BASE_URL = "http://127.0.0.1:" + server.port() + "/";
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CAMERA);
    }

    @After
    public void stopServer() throws Exception {
        // Requests and image loads still running come back in this test, not in the next one's setup.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
        server.stop();
    }

    /** Runs the main looper until the condition holds, while requests run on their own threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Lets every request that is running come back, then handles its reply. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Starts the activity that the given one asked for, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected void login(String key, String id, String token) {
        AppUtils.putPref(app, key, id);
        AppUtils.putPref(app, key.equals("client_id") ? "token" : "vtoken", token);
    }

    /** Logs the seeded client in through the server, as the login screen stores it. */
    protected void loginClient() {
        java.util.Map<String, String> client = server.rows("clients").get(0);
        client.put("token", "t1");
        login("client_id", client.get("id"), "t1");
        AppUtils.putPref(app, "client_name", client.get("full_name") + " " + client.get("last_name"));
        AppUtils.putPref(app, "path_img", client.get("path_img"));
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The message of the latest dialog made by AppUtils.showMessageDialog. */
    protected static String dialogText() {
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return texts(dialog.getWindow().getDecorView());
    }

    /** Every visible text under the view, one per line. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
