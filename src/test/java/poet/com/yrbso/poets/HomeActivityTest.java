/*
 * Checks the home screen's navigation and its handling of a missing permission. Buttons are found
 * by their visible text. Each opened screen is built from the intent the home screen started.
 */
package poet.com.yrbso.poets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeActivityTest extends JobTestBase {

    /**
     * Only touchable Buttons under the content view are searched, with an exact text match. A
     * missing label throws an AssertionError carrying that text.
     */
    private void click(HomeActivity home, String text) {
        for (View button : home.findViewById(android.R.id.content).getTouchables()) {
            if (button instanceof Button && ((Button) button).getText().toString().equals(text)) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError(text);
    }

    @Test
    public void buttonsOpenEachScreen() throws Exception {
        HomeActivity home = start(HomeActivity.class);
        click(home, "الاعلانات");
        follow(home, AdsActivity.class);
        click(home, "الشروط");
        InfoActivity info = follow(home, InfoActivity.class);
        assertEquals("الشروط", ((android.widget.TextView) info.findViewById(R.id.maintitle)).getText().toString());
        click(home, "الأعمال الأدبية");
        follow(home, MainActivityv.class);
        click(home, "تسجيل الدخول");
        MainActivity main = follow(home, MainActivity.class);
        // The login button goes through MainActivity, which finishes itself and starts
        // LoginActivity.
        assertTrue(main.isFinishing());
        follow(main, LoginActivity.class);
    }

    /** The permission message stays up, and the screen closes once it is read. */
    private static void asksAndClosesAfterTheMessage(android.app.Activity screen) {
        // The permission request must use request code 1000.
        assertEquals(1000, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertFalse(screen.isFinishing());
        assertTrue(dialogText().contains("من فضلك قم باتاحة الصلاحيات المطلوبة للتطبيق"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button click, so the finish has happened before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutPermissionsHomeAndLoginAskAndCloseOnceTheMessageIsRead() {
        // Revokes one of the permissions JobTestBase granted, so both screens take their
        // permission path.
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_PHONE_STATE);
        asksAndClosesAfterTheMessage(start(HomeActivity.class));
        asksAndClosesAfterTheMessage(start(LoginActivity.class));
    }
}
