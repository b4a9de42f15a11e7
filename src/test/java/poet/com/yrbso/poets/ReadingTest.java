/*
 * Covers the read-only screens: the notes list, the paged ads, the info sections and the contact
 * form, each backed by rows in the test server's tables. Lists are read through WorksTest's row
 * and rows helpers, which build item views from the list adapter, so text can be checked without
 * scrolling. Notes are filtered by who is logged in, and with nobody logged in the notes screen
 * moves to login. The ads test clicks rows to check that only an ad with a link opens the browser,
 * then pages through the whole list.
 */
package poet.com.yrbso.poets;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

import poet.com.yrbso.poets.network.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static poet.com.yrbso.poets.WorksTest.row;
import static poet.com.yrbso.poets.WorksTest.rows;

/** Notes, ads, info and contact. */
public class ReadingTest extends JobTestBase {

    /**
     * Reads the text of a TextView inside a row view, looked up by id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Gives the new note the next id (table size plus one); for example, with three notes the new
     * one is id 4. The for value names whose notes it belongs to.
     */
    private void addNote(String who) {
        server.rows("notes").add(new HashMap<>(Map.of("id", String.valueOf(server.rows("notes").size() + 1),
                "for", who, "note_text", "اشعار جديد", "note_date", "2026-01-01 10:00:00")));
    }

    @Test
    public void clientSeesTheClientsNotesAndPullsNewOnes() throws Exception {
        loginClient();
        NotesActivity notes = start(NotesActivity.class);
        // A logged-in client is not sent to another screen, in contrast with nobodyIsSentToLogin.
        assertNull(shadowOf(notes).getNextStartedActivity());
        // The seeded table gives the client three notes, so a fourth appears only after the
        // refresh.
        waitFor(() -> rows(notes) == 3);
        assertEquals("اشعار", text(row(notes, 0), R.id.txttitle));
        assertEquals("اشعار رقم 1", text(row(notes, 0), R.id.txtnote));
        // The date is shown exactly as stored.
        assertEquals(server.rows("notes").get(0).get("note_date"), text(row(notes, 0), R.id.txtdate));
        addNote("clients");
        // Fires the refresh listener directly; the added note arrives last, at index 3.
        WorksTest.pullToRefresh(notes);
        waitFor(() -> rows(notes) == 4);
        assertEquals("اشعار جديد", text(row(notes, 3), R.id.txtnote));
    }

    @Test
    public void visitorSeesTheVisitorsNotes() throws Exception {
        login("visitor_id", "1", "v1");
        // The visitor row holds only id and token, which is enough for the notes request.
        server.rows("visitors").add(new HashMap<>(Map.of("id", "1", "token", "v1")));
        addNote("visitors");
        NotesActivity notes = start(NotesActivity.class);
        // The note added for visitors comes last, at index 3.
        waitFor(() -> rows(notes) == 4);
        assertEquals("اشعار جديد", text(row(notes, 3), R.id.txtnote));
    }

    @Test
    public void aCallerWithNoNotesSeesNoRowsAndNoError() throws Exception {
        loginClient();
        // With the table empty the screen shows the no-data toast and keeps an empty list.
        server.rows("notes").clear();
        NotesActivity notes = start(NotesActivity.class);
        waitFor(() -> lastToast() != null);
        settle();
        assertEquals("لم يتم العثور على بيانات", lastToast());
        assertEquals(0, rows(notes));
    }

    @Test
    public void nobodyIsSentToLogin() {
        // With no login stored, the screen starts LoginActivity instead of loading.
        NotesActivity notes = start(NotesActivity.class);
        assertEquals(LoginActivity.class.getName(), shadowOf(notes).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adsArePagedWithTheirPictureAndALinkOpensTheBrowser() throws Exception {
        loginClient();
        // Adds thirty ads, ids 4 to 33, to the three seeded ones. That makes 33 in all: 30 on the
        // first page and 3 on the next.
        for (int i = 4; i <= 33; i++) {
            server.rows("ads").add(new HashMap<>(Map.of("id", String.valueOf(i), "title", "اعلان " + i,
                    "date_created", "2026-01-01 10:00:00", "path_img", "", "ad_link", "")));
        }
        AdsActivity ads = start(AdsActivity.class);
        waitFor(() -> rows(ads) == 30);
        View first = row(ads, 0);
        assertEquals("مسابقة الشعر السنوية", text(first, R.id.txtnote));
        ImageView picture = first.findViewById(R.id.img);
        waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
        // Row 2's image view is hidden, and clicking that row below opens nothing.
        assertEquals(View.GONE, row(ads, 2).findViewById(R.id.img).getVisibility());
        row(ads, 1).performClick();
        Intent browser = shadowOf(ads).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://poets.example/"), browser.getData());
        row(ads, 2).performClick();
        assertNull(shadowOf(ads).getNextStartedActivity());
        // Rebinds row 1's view to position 2 and clicks it. The recycled view must take on
        // position 2's missing link rather than keep row 1's, so no browser opens.
        WorksTest.list(ads).getAdapter().getView(2, row(ads, 1), WorksTest.list(ads)).performClick();
        assertNull(shadowOf(ads).getNextStartedActivity());
        // The next page brings the list to 33 rows; then scrollPastEnd checks that the empty page
        // leaves all 33 rows and shows only the toast.
        WorksTest.scrollToEnd(ads, 33);
        assertEquals("اعلان 33", text(row(ads, 32), R.id.txtnote));
        WorksTest.scrollPastEnd(ads);
    }

    /**
     * Runs InfoActivity through its full lifecycle with the section extra, which the screen reads
     * from its intent.
     */
    private InfoActivity info(String section) {
        return Robolectric.buildActivity(InfoActivity.class,
                new Intent(app, InfoActivity.class).putExtra("section", section)).setup().get();
    }

    @Test
    public void infoShowsEachSectionWithItsButtonMarked() throws Exception {
        // Each pair is a section key and the title expected for it; the content must equal that
        // key's column in the first info row.
        String[][] sections = {{"info", "التعليمات"}, {"terms", "الشروط"}, {"ahdaf", "أهداف المؤسسة"}, {"contacts", "بيانات التواصل"}};
        for (String[] section : sections) {
            final InfoActivity info = info(section[0]);
            assertEquals(section[1], ((TextView) info.findViewById(R.id.maintitle)).getText().toString());
            waitFor(() -> ((TextView) info.findViewById(R.id.txtcontent)).getText().length() > 0);
            assertEquals(server.rows("info").get(0).get(section[0]), ((TextView) info.findViewById(R.id.txtcontent)).getText().toString());
            ViewGroup root = (ViewGroup) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
            // Every button tagged with the section key must have the marking colour 0xffffc000.
            for (View button : AppUtils.findViewsByTag(root, section[0])) {
                assertEquals(0xffffc000, ((ColorDrawable) button.getBackground()).getColor());
            }
        }
        InfoActivity info = info("info");
        Button terms = (Button) AppUtils.findViewsByTag((ViewGroup) info.findViewById(android.R.id.content), "terms").get(0);
        // Choosing another section finishes this screen and starts a new InfoActivity carrying the
        // terms section.
        info.more(terms);
        assertTrue(info.isFinishing());
        assertEquals("terms", follow(info, InfoActivity.class).getIntent().getStringExtra("section"));
        // The reqs section goes straight on to ContactActivity.
        follow(info("reqs"), ContactActivity.class);
    }

    @Test
    public void contactSendsALongEnoughMessage() throws Exception {
        ContactActivity contact = start(ContactActivity.class);
        EditText note = contact.findViewById(R.id.note);
        // This short text is refused with a message, and nothing is stored in ideas.
        note.setText("قصيرة");
        contact.send(null);
        assertTrue(dialogText().contains("الرسالة قصيرة جداً"));
        assertEquals(0, server.rows("ideas").size());
        note.setText("اقترح اضافة قسم للشعر الشعبي");
        contact.send(null);
        waitFor(() -> server.rows("ideas").size() == 1);
        settle();
        assertEquals("اقترح اضافة قسم للشعر الشعبي", server.rows("ideas").get(0).get("note"));
        assertTrue(dialogText().contains("تم ارسال رسالتك بنجاح"));
        // After a successful send the note field is emptied.
        assertEquals("", note.getText().toString());
    }
}
