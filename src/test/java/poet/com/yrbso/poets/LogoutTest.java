/*
 * Checks that logging out from the client and visitor home screens tells the server, clears the
 * stored session and ends on the login screen. That login screen must not move on by itself.
 */
package poet.com.yrbso.poets;

import android.support.design.widget.NavigationView;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import poet.com.yrbso.poets.network.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LogoutTest extends JobTestBase {

    @Test
    public void clientLogoutTellsTheServerClearsTheSessionAndStaysOnLogin() throws Exception {
        loginClient();
        MainActivity main = start(MainActivity.class);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Calls the drawer handler directly with the logout item, as a tap on it would.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_logout));
        waitFor(() -> "تم تسجيل الخروج بنجاح".equals(lastToast()));
        // The server drops the token from the client's row on logout.
        assertFalse(server.rows("clients").get(0).containsKey("token"));
        assertEquals("", AppUtils.getPref(app, "client_id"));
        assertEquals("", AppUtils.getPref(app, "token"));
        assertTrue(main.isFinishing());
        LoginActivity login = follow(main, LoginActivity.class);
        // With the session cleared, the login screen starts nothing on its own.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void visitorLogoutTellsTheServerClearsTheSessionAndStaysOnLogin() throws Exception {
        // The visitor's row carries token "v1", matching the vtoken stored by login below.
        server.rows("visitors").add(new HashMap<>(Map.of("id", "1", "token", "v1")));
        login("visitor_id", "1", "v1");
        MainActivityv home = start(MainActivityv.class);
        NavigationView nav = home.findViewById(R.id.nav_viewv);
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_logout));
        waitFor(() -> "تم تسجيل الخروج بنجاح".equals(lastToast()));
        // Logout must remove the token from the visitor's server row as well.
        assertFalse(server.rows("visitors").get(0).containsKey("token"));
        assertEquals("", AppUtils.getPref(app, "visitor_id"));
        assertEquals("", AppUtils.getPref(app, "vtoken"));
        assertTrue(home.isFinishing());
        LoginActivity login = follow(home, LoginActivity.class);
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
