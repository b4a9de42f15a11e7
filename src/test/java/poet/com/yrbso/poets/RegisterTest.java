/*
 * Walks the client and visitor sign-up screens as a user would: typing fields, choosing spinner
 * entries once their lists have loaded and picking dates through the real picker dialog. The
 * country, city and places spinners form a chain in which each choice reloads the next list, so
 * each step waits for the next list's count before choosing. A completed client sign-up is
 * followed into the login screen with the credentials read from the success dialog, and the
 * profile screen must then show the same choices. The type and choose helpers are shared with
 * other test classes.
 */
package poet.com.yrbso.poets;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterTest extends JobTestBase {

    /**
     * Replaces the field's text outright, without key events.
     */
    static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Chooses the entry at the position, once the spinner has that many. */
    static void choose(android.app.Activity activity, int id, final int position) throws Exception {
        final Spinner spinner = activity.findViewById(id);
        // Lists fill later, so the wait ensures the position exists; for example, position 2 needs
        // at least three entries. settle then lets whatever the selection triggers run.
        waitFor(() -> spinner.getCount() > position);
        spinner.setSelection(position);
        settle();
    }

    /** Picks a date in the date field's picker, as the user does. */
    static void pickDate(android.app.Activity activity, int id, int year, int month, int day) {
        // Clicking the field opens the DatePickerDialog, which is then found as the latest dialog.
        activity.findViewById(id).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based as in DatePicker, so month 2 becomes March and the field shows
        // 1995-03-07.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the date listener write into the field.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void clientRegistersWithListsThatFollowTheChoicesAndThenLogsIn() throws Exception {
        RegisterActivity register = start(RegisterActivity.class);
        // With every field empty the form is refused, and clients keeps its single seeded row.
        register.register(null);
        assertTrue(dialogText().contains("جميع البيانات مطلوبة"));
        assertEquals(1, server.rows("clients").size());

        type(register, R.id.fullname, "خالد");
        type(register, R.id.lastname, "سعيد");
        type(register, R.id.place, "شارع");
        type(register, R.id.mobile, "777123456");
        choose(register, R.id.county, 1);
        Spinner cities = register.findViewById(R.id.city);
        // Country 1 has two cities, so the list counts three with its first entry; position 2 is
        // the second city.
        waitFor(() -> cities.getCount() == 3);
        assertEquals("عدن", cities.getItemAtPosition(2));
        choose(register, R.id.city, 2);
        Spinner places = register.findViewById(R.id.places);
        waitFor(() -> places.getCount() == 2);
        assertEquals("كريتر", places.getItemAtPosition(1));
        choose(register, R.id.places, 1);
        // catadeeb position 3 is stored as catadeeb_id 3.
        choose(register, R.id.catadeeb, 3);
        pickDate(register, R.id.bd, 1995, 2, 7);
        assertEquals("1995-03-07", ((EditText) register.findViewById(R.id.bd)).getText().toString());
        // Month 10 is November, so the stored date_start_work is 2015-11-20.
        pickDate(register, R.id.datesw, 2015, 10, 20);
        ((RadioButton) register.findViewById(R.id.female)).setChecked(true);
        register.register(null);
        waitFor(() -> server.rows("clients").size() == 2);
        settle();

        // The new client is the second row, at index 1.
        Map<String, String> client = server.rows("clients").get(1);
        assertEquals("1", client.get("country_id"));
        assertEquals("2", client.get("city_id"));
        assertEquals("3", client.get("place_id"));
        assertEquals("3", client.get("catadeeb_id"));
        assertEquals("انثى", client.get("gender"));
        assertEquals("2015-11-20", client.get("date_start_work"));
        String told = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtsuccess)).getText().toString();
        // The success text holds the generated login name and password after fixed labels. Each
        // group captures a run of non-space characters, and both are used to log in below.
        Matcher login = Pattern.compile("اسم الدخول: (\\S+) كلمة السر: (\\S+)").matcher(told);
        assertTrue(told, login.find());
        // The form is cleared after a successful sign-up.
        assertEquals("", ((EditText) register.findViewById(R.id.fullname)).getText().toString());

        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btngotologin)).performClick();
        final LoginActivity loginScreen = follow(register, LoginActivity.class);
        type(loginScreen, R.id.username, login.group(1));
        type(loginScreen, R.id.password, login.group(2));
        loginScreen.login(null);
        // The login screen finishing marks success, and the stored client_id 2 is the new row.
        waitFor(() -> loginScreen.isFinishing());
        assertEquals("2", poet.com.yrbso.poets.network.AppUtils.getPref(app, "client_id"));
        ProfileActivity profile = start(ProfileActivity.class);
        // The profile loads the saved choices back as positions: country 1, city 2, place 1,
        // catadeeb 3.
        waitFor(() -> ProfileTest.selected(profile, R.id.places) == 1);
        assertEquals(1, ProfileTest.selected(profile, R.id.county));
        assertEquals(2, ProfileTest.selected(profile, R.id.city));
        assertEquals(3, ProfileTest.selected(profile, R.id.catadeeb));
    }

    @Test
    public void aCountryOrCityWithNoEntriesLeavesItsListOnTheHint() throws Exception {
        // Adds a country with no cities and a second city for country 2 that has no places, which
        // gives the two empty cases.
        server.rows("countries").add(new java.util.HashMap<>(Map.of("id", "3", "country_name", "عمان")));
        server.rows("cities").add(new java.util.HashMap<>(Map.of("id", "4", "country_id", "2", "city_name", "الاسكندرية")));
        RegisterActivity register = start(RegisterActivity.class);
        // Every text field gets "1" so that only the list choices can cause a refusal.
        for (int id : new int[]{R.id.fullname, R.id.lastname, R.id.place, R.id.mobile, R.id.bd, R.id.datesw}) {
            type(register, id, "1");
        }
        ((RadioButton) register.findViewById(R.id.male)).setChecked(true);
        choose(register, R.id.catadeeb, 1);
        // Fills all the lists with valid choices first, then changes country, so the later choices
        // must be cleared.
        choose(register, R.id.county, 1);
        choose(register, R.id.city, 1);
        choose(register, R.id.places, 1);
        choose(register, R.id.county, 2);
        Spinner cities = register.findViewById(R.id.city);
        // Country 2 now has two cities plus the first entry; position 2 is the added city, which
        // has no places.
        waitFor(() -> cities.getCount() == 3);
        choose(register, R.id.city, 2);
        Spinner places = register.findViewById(R.id.places);
        // The places list holds only its first entry, so the save is refused.
        waitFor(() -> places.getCount() == 1);
        register.register(null);
        assertTrue(dialogText().contains("جميع البيانات مطلوبة"));
        // Country 3 has no cities, so the save is refused again and no row is added.
        choose(register, R.id.county, 3);
        waitFor(() -> cities.getCount() == 1);
        register.register(null);
        assertTrue(dialogText().contains("جميع البيانات مطلوبة"));
        assertEquals(1, server.rows("clients").size());
    }

    @Test
    public void visitorRegistersAndIsToldTheLogin() throws Exception {
        RegVisitorActivity register = start(RegVisitorActivity.class);
        type(register, R.id.fullname, "سارة");
        type(register, R.id.lastname, "محمد");
        register.register(null);
        // Names alone are refused.
        assertTrue(dialogText().contains("جميع البيانات مطلوبة"));

        type(register, R.id.mobile, "777000111");
        // A visitor needs only a country, a gender and a mobile besides the names.
        choose(register, R.id.county, 2);
        ((RadioButton) register.findViewById(R.id.male)).setChecked(true);
        register.register(null);
        waitFor(() -> server.rows("visitors").size() == 1);
        settle();
        Map<String, String> visitor = server.rows("visitors").get(0);
        assertEquals("2", visitor.get("country_id"));
        assertEquals("ذكر", visitor.get("gender"));
        String told = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtsuccess)).getText().toString();
        // The shown text must contain both generated values stored in the visitor row.
        assertTrue(told, told.contains(visitor.get("username")) && told.contains(visitor.get("password")));
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btngotologin)).performClick();
        follow(register, LoginActivity.class);
    }
}
