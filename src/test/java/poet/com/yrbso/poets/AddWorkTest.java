/*
 * Drives the add-work screen against the test server from JobTestBase: filling the form, attaching
 * a gallery or camera photo, editing an existing work and being refused. Each test then checks the
 * row the server stored. It also downloads the stored picture and checks its size. A 1600 x 800
 * photo is expected back as 1000 x 500 when the app can write its folder, and at 1600 wide when it
 * cannot. PhotoProvider stands in for both the gallery and the media store. It maps every content
 * uri to the one cache file written by takePhoto.
 */
package poet.com.yrbso.poets;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import poet.com.yrbso.poets.network.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static poet.com.yrbso.poets.RegisterTest.choose;
import static poet.com.yrbso.poets.RegisterTest.type;

public class AddWorkTest extends JobTestBase {

    /**
     * Stands in for the gallery and the media store: a new entry is the photo file in the cache,
     * and each entry's row gives its file path.
     */
    public static class PhotoProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The projection and selection are ignored. The single row's DATA column is the uri's
         * "path" parameter, so both the picked uri and the uri from insert resolve to a real file.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{uri.getQueryParameter("path")});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // The camera's output uri is built from the given uri plus "1" and the cache file's
            // path, so a later query on it finds that file.
            return uri.buildUpon().appendPath("1").appendQueryParameter("path", photoFile(getContext()).getPath()).build();
        }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static File photoFile(Context context) {
        return new File(context.getCacheDir(), "photo.jpg");
    }

    /** Takes a 1600 x 800 photo into the file. */
    static File takePhoto(Context context) throws Exception {
        Bitmap photo = Bitmap.createBitmap(1600, 800, Bitmap.Config.ARGB_8888);
        // A solid colour makes a real JPEG that BitmapFactory can decode; the 1600 x 800 size is
        // what the shrink assertions measure against.
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photoFile(context))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return photoFile(context);
    }

    /** Picks a photo in the gallery that the activity opened. */
    static void pickFromGallery(Activity activity) throws Exception {
        // Registers under "poets.gallery", the authority of the result uri built below.
        Robolectric.setupContentProvider(PhotoProvider.class, "poets.gallery");
        File file = takePhoto(activity);
        // Fails unless the activity started a pick for result; the result then carries the photo's
        // absolute path as the "path" parameter.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://poets.gallery/images/1?path=" + file.getAbsolutePath())));
    }

    /** The picture the server stores, as the app downloads it. */
    static Bitmap stored(String path) throws Exception {
        // Reads the picture through the server at BASE_URL plus the stored path, as the app would.
        try (InputStream in = new URL(AppUtils.BASE_URL + path).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void fill(AddWorkActivity add) throws Exception {
        Spinner subcats = add.findViewById(R.id.subcat);
        choose(add, R.id.scope, 2);
        // Choosing a scope reloads the subcategory list from the server. Waiting until it has 3
        // entries, with "قصة قصيرة" at position 1, keeps the next choice from landing on the old
        // list.
        waitFor(() -> subcats.getCount() == 3 && subcats.getItemAtPosition(1).equals("قصة قصيرة"));
        choose(add, R.id.subcat, 2);
        choose(add, R.id.age, 3);
        choose(add, R.id.catwork, 2);
        type(add, R.id.title, "الرحلة");
        type(add, R.id.reason, "سفر");
        type(add, R.id.workcontent, "كان يا ما كان");
        // Month 0 with day 9 is expected back from the server as "2024-01-09".
        RegisterTest.pickDate(add, R.id.datework, 2024, 0, 9);
        ((CheckBox) add.findViewById(R.id.isvisible)).setChecked(false);
    }

    @Test
    public void newWorkIsSentWithAShrunkGalleryPicture() throws Exception {
        loginClient();
        AddWorkActivity add = start(AddWorkActivity.class);
        assertEquals("اضافة عمل ادبي", text(add, R.id.maintitle));
        Spinner subcats = add.findViewById(R.id.subcat);
        // Before any scope is chosen the subcategory spinner holds 5 entries.
        waitFor(() -> subcats.getCount() == 5);
        // Submitting the empty form must show the "all fields required" dialog and send nothing.
        add.add(null);
        assertTrue(dialogText().contains("جميع الحقول مطلوبة"));

        fill(add);
        add.studio(null);
        pickFromGallery(add);
        add.add(null);
        waitFor(() -> text(add, R.id.lblresult).equals("تمت اضافة العمل بنجاح"));

        // The seeded table holds 35 rows, so index 35 is the row this submission adds.
        Map<String, String> work = server.rows("works").get(35);
        assertEquals("الرحلة", work.get("title"));
        assertEquals("2", work.get("scope_id"));
        // Subcategory position 2 in the reloaded list is expected to be stored as id 4.
        assertEquals("4", work.get("subcat_id"));
        assertEquals("3", work.get("age_id"));
        assertEquals("2", work.get("catwork_id"));
        assertEquals("2024-01-09", work.get("date_work"));
        // The unchecked visibility box is stored as "0".
        assertEquals("0", work.get("isvisible"));
        Bitmap picture = stored(work.get("path_img"));
        // 1600 x 800 shrunk to width 1000 keeps the 2:1 ratio, giving 1000 x 500.
        assertEquals(1000, picture.getWidth());
        assertEquals(500, picture.getHeight());
        // A successful add clears the title field.
        assertEquals("", text(add, R.id.title));
    }

    @Test
    public void aPictureThatCannotBeSavedShrunkIsSentAsPicked() throws Exception {
        loginClient();
        // A plain file takes the name of the app's folder in external storage, so the shrunk copy
        // cannot be saved there.
        assertTrue(new File(Environment.getExternalStorageDirectory(), AppUtils.appFolder).createNewFile());
        AddWorkActivity add = start(AddWorkActivity.class);
        fill(add);
        add.studio(null);
        pickFromGallery(add);
        add.add(null);
        waitFor(() -> text(add, R.id.lblresult).equals("تمت اضافة العمل بنجاح"));
        // With nowhere to save the shrunk copy, the picked 1600-wide photo is sent unchanged.
        assertEquals(1600, stored(server.rows("works").get(35).get("path_img")).getWidth());
    }

    @Test
    public void cameraPhotoIsShrunkAndSent() throws Exception {
        loginClient();
        // Registered under the media store's authority, so the activity's insert for the capture
        // output returns PhotoProvider's uri.
        Robolectric.setupContentProvider(PhotoProvider.class, MediaStore.AUTHORITY);
        AddWorkActivity add = start(AddWorkActivity.class);
        fill(add);
        add.camera(null);
        Intent capture = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Gives the content resolver the photo bytes for the output uri, as the camera would have
        // written them.
        shadowOf(add.getContentResolver()).registerInputStream(output, new java.io.FileInputStream(takePhoto(add)));
        // A capture result carries no data intent; the app must read the output uri it chose.
        shadowOf(add).receiveResult(capture, Activity.RESULT_OK, null);
        add.add(null);
        waitFor(() -> text(add, R.id.lblresult).equals("تمت اضافة العمل بنجاح"));
        assertEquals(500, stored(server.rows("works").get(35).get("path_img")).getHeight());
    }

    @Test
    public void editFillsTheFormFromTheServerAndUpdates() throws Exception {
        loginClient();
        // Row index 2 holds work id 3. Giving it subcat_id 2 should make the edit form select
        // position 2 of the reloaded three-entry list.
        server.rows("works").get(2).put("subcat_id", "2");
        Intent intent = new Intent(app, AddWorkActivity.class).putExtra("id", "3");
        AddWorkActivity edit = Robolectric.buildActivity(AddWorkActivity.class, intent).setup().get();
        waitFor(() -> text(edit, R.id.title).equals("قصيدة رقم 3"));
        // Lets the remaining spinner loads come back before the selections are read.
        settle();
        assertEquals("تحديث", ((Button) edit.findViewById(R.id.btnsubmit)).getText().toString());
        assertEquals("تحديث عمل ادبي", text(edit, R.id.maintitle));
        assertEquals("مناسبة 3", text(edit, R.id.reason));
        assertEquals("نص العمل رقم 3", text(edit, R.id.workcontent));
        assertEquals("2020-01-01", text(edit, R.id.datework));
        assertEquals(1, ((Spinner) edit.findViewById(R.id.scope)).getSelectedItemPosition());
        assertEquals(4, ((Spinner) edit.findViewById(R.id.age)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) edit.findViewById(R.id.catwork)).getSelectedItemPosition());

        Spinner subcats = edit.findViewById(R.id.subcat);
        waitFor(() -> subcats.getCount() == 3 && subcats.getSelectedItemPosition() == 2);
        type(edit, R.id.title, "قصيدة منقحة");
        edit.add(null);
        waitFor(() -> text(edit, R.id.lblresult).equals("تم تحديث العمل بنجاح"));
        Map<String, String> work = server.rows("works").get(2);
        assertEquals("قصيدة منقحة", work.get("title"));
        // Fields the test does not retype are sent back with their loaded values.
        assertEquals("نص العمل رقم 3", work.get("work_content"));
        assertEquals("2", work.get("subcat_id"));
        // An update changes row 2 in place; the count stays at the seeded 35.
        assertEquals(35, server.rows("works").size());
        assertEquals("قصيدة منقحة", text(edit, R.id.title));
    }

    @Test
    public void refusedWorkShowsTheServersDesc() throws Exception {
        loginClient();
        AddWorkActivity add = start(AddWorkActivity.class);
        fill(add);
        // A stale token makes the server refuse the request. Its message shows in lblresult, no
        // row is added and the form keeps its input.
        AppUtils.putPref(app, "token", "stale");
        add.add(null);
        waitFor(() -> text(add, R.id.lblresult).equals("يجب تسجيل الدخول"));
        assertEquals(35, server.rows("works").size());
        assertEquals("الرحلة", text(add, R.id.title));
    }
}
