/*
 * Exercises the login screen against the test server. It covers client and visitor logins, a wrong
 * password, an unreachable server and the register buttons. Successful logins are checked by the
 * preference keys they store and by the home screen they start. The loader overlay is found among
 * the window manager's views by its "loaderimg" tag.
 */
package poet.com.yrbso.poets;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Map;

import poet.com.yrbso.poets.network.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends JobTestBase {

    /**
     * Fills the form without submitting; the visitor radio button is checked only when asked.
     */
    private LoginActivity typeLogin(String username, String password, boolean visitor) {
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        if (visitor) {
            ((RadioButton) login.findViewById(R.id.idvisitor)).setChecked(true);
        }
        return login;
    }

    /**
     * The loader is added to the window manager rather than to the activity's layout, so it is
     * looked up there.
     */
    private static java.util.List<View> overlays(Context context) {
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void clientLoginStoresTheSessionAndOpensTheHomeWithTheLoaderShownMeanwhile() throws Exception {
        final LoginActivity login = typeLogin("poet0001", "123456", false);
        login.login(null);
        // Checked right after login(), before waitFor runs the main looper, so the loader must
        // already be up while the request is pending.
        boolean loaderShown = false;
        for (View view : overlays(login)) {
            loaderShown |= "loaderimg".equals(view.getTag());
        }
        assertTrue(loaderShown);
        waitFor(() -> login.isFinishing());
        // Once the reply has been handled no loader may remain over the screen.
        for (View view : overlays(login)) {
            assertNotEquals("loaderimg", view.getTag());
        }
        Map<String, String> client = server.rows("clients").get(0);
        // The seeded client has id 1.
        assertEquals("1", AppUtils.getPref(app, "client_id"));
        // The token is compared with the server's row because the server makes it at login.
        assertEquals(client.get("token"), AppUtils.getPref(app, "token"));
        assertEquals("أحمد علي الشاعر", AppUtils.getPref(app, "client_name"));
        assertEquals(client.get("path_img"), AppUtils.getPref(app, "path_img"));
        follow(login, MainActivity.class);
    }

    @Test
    public void wrongPasswordShowsTheServersDesc() throws Exception {
        final LoginActivity login = typeLogin("poet0001", "wrong", false);
        login.login(null);
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        assertTrue(dialogText().contains("اسم الدخول او كلمة السر غير صحيحة"));
        // A refused login must store no client session.
        assertEquals("", AppUtils.getPref(app, "client_id"));
    }

    @Test
    public void visitorLoginStoresTheVisitorKeysAndOpensTheVisitorHome() throws Exception {
        // Adds a visitor row so the visitor credentials below can log in.
        server.rows("visitors").add(new java.util.HashMap<>(Map.of("id", "1", "username", "visitor01",
                "password", "654321", "full_name", "سارة", "last_name", "محمد")));
        final LoginActivity login = typeLogin("visitor01", "654321", true);
        login.login(null);
        waitFor(() -> login.isFinishing());
        assertEquals("1", AppUtils.getPref(app, "visitor_id"));
        assertEquals(server.rows("visitors").get(0).get("token"), AppUtils.getPref(app, "vtoken"));
        assertEquals("سارة محمد", AppUtils.getPref(app, "visitor_name"));
        // A visitor login must not set the client's keys.
        assertEquals("", AppUtils.getPref(app, "client_id"));
        follow(login, MainActivityv.class);
    }

    @Test
    public void withoutTheServerTheScreenShowsItsErrorToast() throws Exception {
        // With the server stopped the request cannot connect. The task returns "", and the screen
        // shows its own error toast and stays open.
        server.stop();
        final LoginActivity login = typeLogin("poet0001", "123456", false);
        login.login(null);
        waitFor(() -> lastToast() != null);
        assertEquals("خطا اثنا معالجة البيانات!", lastToast());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void registerButtonsShowAndOpenBothForms() {
        LoginActivity login = start(LoginActivity.class);
        View buttons = login.findViewById(R.id.linregbtns);
        // The register buttons start hidden and appear only after showregister.
        assertEquals(View.GONE, buttons.getVisibility());
        login.showregister(null);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        login.gotoregister(null);
        follow(login, RegisterActivity.class);
        login.gotoregisterv(null);
        follow(login, RegVisitorActivity.class);
        // Each button started exactly one screen, and nothing else was started.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
