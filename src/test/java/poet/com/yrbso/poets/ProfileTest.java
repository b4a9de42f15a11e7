/*
 * Drives the client and visitor profile screens against the test server's in-memory tables and
 * checks both what each screen loads and what each save writes back. A shared helper logs the
 * client in, starts ProfileActivity and waits until the name and login fields are filled, so every
 * client test starts from loaded data. Saves are started by calling the activity's click handlers
 * directly with a null view. The tests then wait on a table row changing before reading the dialog
 * text, because the write completes later. Validation failures are checked through the dialog,
 * with the stored row left as it was.
 */
package poet.com.yrbso.poets;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static poet.com.yrbso.poets.RegisterTest.choose;
import static poet.com.yrbso.poets.RegisterTest.type;

public class ProfileTest extends JobTestBase {

    /**
     * Reads an EditText's current text by id; a view with that id that is not an EditText fails
     * with ClassCastException.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * Package-visible so RegisterTest can reuse it. Position 0 is the entry a list keeps when it
     * has no real items, as the empty-country tests show.
     */
    static int selected(android.app.Activity activity, int id) {
        return ((Spinner) activity.findViewById(id)).getSelectedItemPosition();
    }

    /**
     * Waiting on both fields means the profile request has answered, so later assertions read
     * loaded values rather than the empty layout.
     */
    private ProfileActivity profile() throws Exception {
        loginClient();
        ProfileActivity profile = start(ProfileActivity.class);
        waitFor(() -> text(profile, R.id.fullname).equals("أحمد علي") && text(profile, R.id.username).equals("poet0001"));
        return profile;
    }

    @Test
    public void clientProfileLoadsAndSavesWithAPickedPicture() throws Exception {
        ProfileActivity profile = profile();
        assertEquals("الشاعر", text(profile, R.id.lastname));
        assertEquals("1990-05-05", text(profile, R.id.bd));
        assertEquals("2010-01-01", text(profile, R.id.datesw));
        assertEquals("777000000", text(profile, R.id.mobile));
        assertTrue(((RadioButton) profile.findViewById(R.id.male)).isChecked());
        // poet0001 has the first entry of each list.
        waitFor(() -> selected(profile, R.id.places) == 1);
        // places is the last list in the chain country, city, places. Once it shows position 1,
        // the earlier spinners can be read at once.
        assertEquals(1, selected(profile, R.id.county));
        assertEquals(1, selected(profile, R.id.city));
        assertEquals(1, selected(profile, R.id.catadeeb));
        type(profile, R.id.about, "نبذة جديدة");
        // Calls the save handler directly, as a button click would, with no view.
        profile.register(null);
        // The first save changes only about. place_id stays 1, which shows the loaded selection is
        // sent back unchanged.
        waitFor(() -> server.rows("clients").get(0).get("about").equals("نبذة جديدة"));
        assertEquals("1", server.rows("clients").get(0).get("place_id"));

        // Choosing country 2 reloads the city list. Waiting for two entries (the first entry plus
        // one city) and finding position 0 selected shows that the old city choice is dropped.
        choose(profile, R.id.county, 2);
        Spinner cities = profile.findViewById(R.id.city);
        waitFor(() -> cities.getCount() == 2);
        assertEquals(0, cities.getSelectedItemPosition());
        choose(profile, R.id.city, 1);
        Spinner places = profile.findViewById(R.id.places);
        // The entry text is checked as well as the count, since the earlier city's places list
        // could also hold two entries.
        waitFor(() -> places.getCount() == 2 && places.getItemAtPosition(1).equals("المعادي"));
        choose(profile, R.id.places, 1);
        choose(profile, R.id.catadeeb, 2);
        type(profile, R.id.about, "شاعر من صنعاء");
        // Keeps the old picture path so the wait below can detect the upload by the path changing.
        String oldPicture = server.rows("clients").get(0).get("path_img");
        profile.findViewById(R.id.btnselectimages).performClick();
        // Answers the gallery pick that the button click started.
        AddWorkTest.pickFromGallery(profile);
        profile.register(null);
        waitFor(() -> !server.rows("clients").get(0).get("path_img").equals(oldPicture));
        // settle after the row changes lets the success dialog appear before dialogText reads it.
        settle();
        assertTrue(dialogText().contains("تم تحديث البيانات بنجاح"));
        Map<String, String> client = server.rows("clients").get(0);
        // Spinner positions map to ids here: country position 2 is id 2, city position 1 in that
        // country's list is id 3, and places position 1 is id 4.
        assertEquals("2", client.get("country_id"));
        assertEquals("3", client.get("city_id"));
        assertEquals("4", client.get("place_id"));
        assertEquals("2", client.get("catadeeb_id"));
        assertEquals("شاعر من صنعاء", client.get("about"));
        // The stored picture must be 1000 pixels wide after the upload.
        assertEquals(1000, AddWorkTest.stored(client.get("path_img")).getWidth());
    }

    @Test
    public void aCountryWithNoCitiesLeavesTheCityOnItsHint() throws Exception {
        // Adds a third country with no cities, so choosing it leaves the city list with only its
        // first entry.
        server.rows("countries").add(new HashMap<>(Map.of("id", "3", "country_name", "عمان")));
        ProfileActivity profile = profile();
        waitFor(() -> selected(profile, R.id.places) == 1);
        choose(profile, R.id.county, 3);
        waitFor(() -> ((Spinner) profile.findViewById(R.id.city)).getCount() == 1);
        // With no city chosen, the save is refused with the all-fields-required message.
        profile.register(null);
        assertTrue(dialogText().contains("جميع البيانات مطلوبة"));
    }

    @Test
    public void loginNameNeedsSixCharacters() throws Exception {
        ProfileActivity profile = profile();
        // "poet1" has five characters, one short of the six required; "poet123" has seven and is
        // accepted.
        type(profile, R.id.username, "poet1");
        profile.updateUsername(null);
        assertTrue(dialogText().contains("يجب ان لا يقل طول اسم الدخول عن ستة رموز"));
        type(profile, R.id.username, "poet123");
        profile.updateUsername(null);
        waitFor(() -> server.rows("clients").get(0).get("username").equals("poet123"));
        settle();
        assertTrue(dialogText().contains("تم تحديث اسم الدخول بنجاح"));
    }

    @Test
    public void passwordChangeChecksEachFieldThenTheServerChecksTheCurrentOne() throws Exception {
        ProfileActivity profile = profile();
        // Each row holds the current, new and confirmation passwords, then the expected message.
        // The first four rows are refused by field checks; the last is refused by the server
        // because 654321 is not the stored 123456.
        String[][] cases = {
                {"", "abcdef", "abcdef", "يجب كتابة كلمة السر الحالية"},
                {"123456", "", "abcdef", "يجب كتابة كلمة السر الجديدة"},
                {"123456", "abcdef", "", "يجب كتابة تاكيد كلمة السر الجديدة"},
                {"123456", "abcdef", "abcdeg", "كلمة السر الجديدة غير متطابقة"},
                {"654321", "abcdef", "abcdef", "كلمة السر الحالية غير صحيحة"},
        };
        for (String[] c : cases) {
            type(profile, R.id.currpass, c[0]);
            type(profile, R.id.newpass, c[1]);
            type(profile, R.id.cnewpass, c[2]);
            profile.updatePass(null);
            settle();
            assertTrue(c[3], dialogText().contains(c[3]));
            // The stored password stays 123456 after every refused attempt.
            assertEquals("123456", server.rows("clients").get(0).get("password"));
        }
        // The new and confirmation fields still hold abcdef from the last case, so only the
        // current password needs retyping.
        type(profile, R.id.currpass, "123456");
        profile.updatePass(null);
        waitFor(() -> server.rows("clients").get(0).get("password").equals("abcdef"));
        settle();
        assertTrue(dialogText().contains("تم تحديث كلمة السر بنجاح"));
    }

    @Test
    public void visitorProfileLoadsAndSaves() throws Exception {
        // Seeds a visitor row whose id and token match the values passed to login below.
        server.rows("visitors").add(new HashMap<>(Map.of("id", "1", "username", "visitor01", "password", "654321",
                "full_name", "سارة", "last_name", "محمد", "country_id", "2", "gender", "انثى", "mobile", "777111222", "token", "v1")));
        login("visitor_id", "1", "v1");
        ProfileVisitorActivity profile = start(ProfileVisitorActivity.class);
        // mobile is waited on as the sign that the load has finished.
        waitFor(() -> text(profile, R.id.mobile).equals("777111222"));
        assertEquals("سارة", text(profile, R.id.fullname));
        assertEquals("محمد", text(profile, R.id.lastname));
        // Country id 2 sits at spinner position 2, after the first entry and country 1.
        assertEquals(2, ((Spinner) profile.findViewById(R.id.county)).getSelectedItemPosition());
        assertTrue(((RadioButton) profile.findViewById(R.id.female)).isChecked());

        // Clearing mobile alone is enough for the update to be refused.
        type(profile, R.id.mobile, "");
        profile.update(null);
        assertTrue(dialogText().contains("جميع البيانات مطلوبة"));
        type(profile, R.id.mobile, "777999888");
        choose(profile, R.id.county, 1);
        profile.update(null);
        waitFor(() -> server.rows("visitors").get(0).get("mobile").equals("777999888"));
        settle();
        assertTrue(dialogText().contains("تم تحديث البيانات بنجاح"));
        assertEquals("1", server.rows("visitors").get(0).get("country_id"));
        // After close the activity is finishing, yet its fields keep their loaded values.
        profile.close(null);
        assertTrue(profile.isFinishing());
        assertNotEquals("", text(profile, R.id.fullname));
    }
}
