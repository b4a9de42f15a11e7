/*
 * Exercises the client home (MainActivity) and the visitor home (MainActivityv): the paged works
 * list, age filters, search, pull-to-refresh, the navigation drawer, the row controls and the
 * picture cache. The static helpers read rows through the list adapter and drive scrolling and
 * refreshing by calling the listeners those widgets hold, and other test classes reuse them.
 * Paging is started by reporting a scroll that shows the last items, after which the next page is
 * appended; a page with no rows leaves the list as it is and shows a toast. Drawer items are
 * triggered by calling onNavigationItemSelected with the menu item, and each result is checked
 * with follow and the screen class it should open.
 */
package poet.com.yrbso.poets;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAbsListView;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import poet.com.yrbso.poets.helper.DbHelper;
import poet.com.yrbso.poets.network.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WorksTest extends JobTestBase {

    static ListView list(Activity activity) {
        // Every screen tested here uses the same listview id.
        return activity.findViewById(R.id.listview);
    }

    static int rows(Activity activity) {
        // Counts the adapter's items, treating a list that has no adapter yet as empty.
        return list(activity).getAdapter() == null ? 0 : list(activity).getAdapter().getCount();
    }

    /** Scrolls to the end of the list, as the user does, and waits for the next page. */
    static void scrollToEnd(Activity activity, int expected) throws Exception {
        ListView list = list(activity);
        int total = list.getAdapter().getCount();
        ((ShadowAbsListView) Shadow.extract(list)).getOnScrollListener().onScroll(list, total - 5, 5, total);
        waitFor(() -> rows(activity) == expected);
    }

    /** Scrolls past the last page: the rows stay, and the empty page's toast alone is shown. */
    static void scrollPastEnd(Activity activity) throws Exception {
        int total = rows(activity);
        // Resetting toasts first means the toast checked below comes from this scroll, not from an
        // earlier one.
        ShadowToast.reset();
        // Passing the current total makes the row wait pass at once; the real wait is for the
        // toast below.
        scrollToEnd(activity, total);
        waitFor(() -> lastToast() != null);
        settle();
        assertEquals("لم يتم العثور على بيانات", lastToast());
        assertEquals(total, rows(activity));
    }

    /** Pulls the list down, as the user does. */
    static void pullToRefresh(Activity activity) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener and offers no
        // getter, so reflection fetches it and onRefresh is called as a pull would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swiperefresh))).onRefresh();
    }

    static View row(Activity activity, int position) {
        ListView list = list(activity);
        // Builds a fresh view with no recycled view, so it reflects only that position's data.
        return list.getAdapter().getView(position, null, list);
    }

    static String title(Activity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.txttitle)).getText().toString();
    }

    private MainActivity clientHome() throws Exception {
        loginClient();
        MainActivity main = start(MainActivity.class);
        // Waits for the first page of 30 works and four age buttons in linages.
        waitFor(() -> rows(main) == 30 && ((ViewGroup) main.findViewById(R.id.linages)).getChildCount() == 4);
        return main;
    }

    private void chooseAge(Activity activity, int index) {
        ((ViewGroup) activity.findViewById(R.id.linages)).getChildAt(index).findViewById(R.id.btnage).performClick();
    }

    private void select(MainActivity main, int id) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Calls the handler directly with the menu item, without opening the drawer.
        main.onNavigationItemSelected(nav.getMenu().findItem(id));
    }

    @Test
    public void clientHomePagesFiltersSearchesAndRefreshes() throws Exception {
        MainActivity main = clientHome();
        assertEquals("أحمد علي الشاعر", ((TextView) main.findViewById(R.id.txtnamevisitor)).getText().toString());
        ImageView picture = main.findViewById(R.id.imgadeeb);
        // The client's picture loads at 64 pixels wide.
        waitFor(() -> ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 64);
        assertEquals("قصيدة بعنوان: قصيدة رقم 30", title(main, 29));

        // Five more works after the first 30 make 35; the following scroll finds none.
        scrollToEnd(main, 35);
        assertEquals("قصيدة بعنوان: قصيدة رقم 35", title(main, 34));
        scrollPastEnd(main);

        pullToRefresh(main);
        // The refresh drops the extra page and reloads the first 30 rows, starting from work 1.
        waitFor(() -> rows(main) == 30);
        assertEquals("قصيدة بعنوان: قصيدة رقم 1", title(main, 0));

        // The third age button sets the age title and filters the list to nine works, the first
        // being work 2.
        chooseAge(main, 2);
        waitFor(() -> rows(main) == 9);
        assertEquals("العصر العباسي", ((TextView) main.findViewById(R.id.titleage)).getText().toString());
        assertEquals("قصيدة بعنوان: قصيدة رقم 2", title(main, 0));

        // Search matches the title text, so "رقم 14" leaves one row.
        RegisterTest.type(main, R.id.txtsearch, "رقم 14");
        main.search(null);
        waitFor(() -> rows(main) == 1);
        assertEquals("قصيدة بعنوان: قصيدة رقم 14", title(main, 0));
    }

    @Test
    public void myWorksAndAllWorksComeFromTheDrawer() throws Exception {
        MainActivity main = clientHome();
        // Copies the first client as id 2 and gives work 1 to it. My works then starts at work 2,
        // while all works still starts at work 1.
        Map<String, String> other = new java.util.HashMap<>(server.rows("clients").get(0));
        other.put("id", "2");
        server.rows("clients").add(other);
        server.rows("works").get(0).put("client_id", "2");
        select(main, R.id.nav_works);
        waitFor(() -> rows(main) == 30 && title(main, 0).endsWith("رقم 2"));
        select(main, R.id.nav_allworks);
        waitFor(() -> rows(main) == 30 && title(main, 0).endsWith("رقم 1"));
        // Once every work belongs to client 2, my works is empty and shows the no-data toast.
        server.rows("works").forEach(work -> work.put("client_id", "2"));
        select(main, R.id.nav_works);
        waitFor(() -> rows(main) == 0);
        assertEquals("لم يتم العثور على بيانات", lastToast());
        main.addWork(null);
        follow(main, AddWorkActivity.class);
    }

    @Test
    public void clientDrawerOpensEachScreenAndShowsTheClientsName() throws Exception {
        // A stored visitor name must not replace the client's name in the drawer header.
        AppUtils.putPref(app, "visitor_name", "زائر آخر");
        MainActivity main = clientHome();
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals("أحمد علي الشاعر", ((TextView) nav.getHeaderView(0).findViewById(R.id.lblclientname)).getText().toString());
        select(main, R.id.nav_profile);
        follow(main, ProfileActivity.class);
        select(main, R.id.nav_notes);
        follow(main, NotesActivity.class);
        select(main, R.id.nav_contact);
        assertEquals("contacts", follow(main, InfoActivity.class).getIntent().getStringExtra("section"));
        select(main, R.id.nav_reqs);
        // nav_reqs opens InfoActivity, which in turn opens ContactActivity.
        follow(follow(main, InfoActivity.class), ContactActivity.class);
        select(main, R.id.nav_share);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text includes the app's package name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(main.getPackageName()));
    }

    @Test
    public void visitorHomePagesFiltersAndSearches() throws Exception {
        login("visitor_id", "1", "v1");
        AppUtils.putPref(app, "visitor_name", "سارة محمد");
        MainActivityv home = start(MainActivityv.class);
        waitFor(() -> rows(home) == 30 && ((ViewGroup) home.findViewById(R.id.linages)).getChildCount() == 4);
        assertEquals("سارة محمد", ((TextView) home.findViewById(R.id.txtnamevisitor)).getText().toString());
        scrollToEnd(home, 35);
        // For the visitor, the first age button leaves eight works.
        chooseAge(home, 0);
        waitFor(() -> rows(home) == 8);
        RegisterTest.type(home, R.id.txtsearch, "رقم 24");
        home.search(null);
        waitFor(() -> rows(home) == 1);
        assertEquals("قصيدة بعنوان: قصيدة رقم 24", title(home, 0));
        // A search with no match empties the list.
        RegisterTest.type(home, R.id.txtsearch, "لا يوجد");
        home.search(null);
        waitFor(() -> rows(home) == 0);
        NavigationView nav = home.findViewById(R.id.nav_viewv);
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_profile));
        follow(home, ProfileVisitorActivity.class);
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_notes));
        follow(home, NotesActivity.class);
    }

    @Test
    public void workRowShowsItsFieldsSharesTogglesAndEdits() throws Exception {
        MainActivity main = clientHome();
        View row = row(main, 0);
        assertEquals("الشاعر/ أحمد الشاعر", ((TextView) row.findViewById(R.id.adeebname)).getText().toString());
        assertEquals("الشعر/ شعر عمودي/ العصر الاموي", ((TextView) row.findViewById(R.id.txtcat)).getText().toString());
        assertEquals("مناسبة العمل: مناسبة 1", ((TextView) row.findViewById(R.id.txtreason)).getText().toString());
        // The work date is fixed, while the added date may be any yyyy-mm-dd value.
        assertTrue(((TextView) row.findViewById(R.id.txtdate)).getText().toString().matches("تأريخ العمل: 2020-01-01 تأريخ الاضافة: \\d{4}-\\d\\d-\\d\\d"));
        ImageView image = row.findViewById(R.id.img);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

        View content = row.findViewById(R.id.txtcontent);
        assertEquals("نص العمل رقم 1", ((TextView) content).getText().toString());
        // The display toggle shows the content on the first click and hides it again on the
        // second.
        row.findViewById(R.id.txtdisplaycontent).performClick();
        assertEquals(View.VISIBLE, content.getVisibility());
        row.findViewById(R.id.txtdisplaycontent).performClick();
        assertEquals(View.GONE, content.getVisibility());

        row.findViewById(R.id.imgshare).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The share starts a chooser whose EXTRA_INTENT holds the actual share: title, occasion
        // line and text joined by newlines.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("قصيدة رقم 1\nمناسبة العمل: مناسبة 1\nنص العمل رقم 1"));

        row.findViewById(R.id.imgedit).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(AddWorkActivity.class.getName(), edit.getComponent().getClassName());
        // Edit passes the work's id as a string extra named id.
        assertEquals("1", edit.getStringExtra("id"));
    }

    /** Back with the drawer open closes the drawer alone. */
    private static void backClosesTheOpenDrawer(Activity home, int drawerId) {
        DrawerLayout drawer = home.findViewById(drawerId);
        // Opens the drawer without animation, so it is fully open before back is pressed.
        drawer.openDrawer(GravityCompat.START, false);
        home.onBackPressed();
        // Twenty frames of 50 ms, one second in all, with computeScroll each frame, let the close
        // animation finish, since the drawer's drag helper moves it only when computeScroll runs.
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(home.isFinishing());
    }

    @Test
    public void backWithTheDrawerOpenStaysOnEitherHome() throws Exception {
        backClosesTheOpenDrawer(clientHome(), R.id.drawer_layout);
        // Replaces the client's login with a visitor's before starting the visitor home.
        login("visitor_id", "1", "v1");
        backClosesTheOpenDrawer(start(MainActivityv.class), R.id.drawer_layoutv);
    }

    @Test
    public void visitorRowsHaveNoEditButton() throws Exception {
        login("visitor_id", "1", "v1");
        MainActivityv home = start(MainActivityv.class);
        waitFor(() -> rows(home) == 30);
        // The visitor's rows hide the edit button.
        assertEquals(View.GONE, row(home, 0).findViewById(R.id.imgedit).getVisibility());
    }

    @Test
    public void pictureIsDownloadedOnceThenServedFromTheTable() throws Exception {
        Map<String, String> work = server.rows("works").get(0);
        // BASE_URL plus the stored relative path gives the picture's full URL.
        String url = AppUtils.BASE_URL + work.get("path_img");
        ImageView first = new ImageView(app);
        new DbHelper(app).displayImage(url, first);
        waitFor(() -> first.getDrawable() != null);
        // With the server stopped, the second display can only come from the copy DbHelper stored.
        server.stop();
        ImageView second = new ImageView(app);
        new DbHelper(app).displayImage(url, second);
        waitFor(() -> second.getDrawable() != null);
        ImageView missing = new ImageView(app);
        // A path the server never had leaves the view without a drawable, even after settle.
        new DbHelper(app).displayImage(AppUtils.BASE_URL + "uploads/none.jpg", missing);
        settle();
        assertNull(missing.getDrawable());
    }

    @Test
    public void refusedListShowsTheServersDesc() throws Exception {
        loginClient();
        // Stores a token the server does not accept, so the my-works request is refused and the
        // server's desc is shown as a toast.
        AppUtils.putPref(app, "token", "stale");
        MainActivity main = start(MainActivity.class);
        select(main, R.id.nav_works);
        waitFor(() -> "يجب تسجيل الدخول".equals(lastToast()));
        // The refresh indicator is turned off after the refusal.
        assertTrue(!((SwipeRefreshLayout) main.findViewById(R.id.swiperefresh)).isRefreshing());
    }
}
