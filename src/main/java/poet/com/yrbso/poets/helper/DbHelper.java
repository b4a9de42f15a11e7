/*
 * Shows a picture from a url on an ImageView, downloading it only when its bytes are not already
 * stored in the local SQLite table "images". Each call does the lookup, the download and the
 * decoding on AsyncTask's shared thread pool. Only the final setImageBitmap runs on the main
 * thread, through the handler. A failed download or undecodable bytes leave the view unchanged.
 * Because nothing is stored on failure, the next call for that url tries again.
 */
package poet.com.yrbso.poets.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import poet.com.yrbso.poets.network.ActionRequestTask;

/**
 * Image loader: downloads a picture once, off the main thread, keeps its bytes in a SQLite table
 * keyed by the url, and shows it on the view; the next call for the same url reads the table.
 */
public class DbHelper extends SQLiteOpenHelper {

    /**
     * Views may only be changed on the main thread, so the worker thread posts the finished bitmap
     * here.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DbHelper(Context context) {
        // Version 1 of "images.db"; raising the number runs onUpgrade, which drops every stored
        // picture.
        super(context, "images.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE images (url TEXT PRIMARY KEY, data BLOB NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping the table is harmless here because stored pictures are downloaded again on
        // their next request.
        db.execSQL("DROP TABLE IF EXISTS images");
        onCreate(db);
    }

    public void displayImage(final String url, final ImageView view) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Reads the stored bytes first; null means the url has no row yet.
                byte[] data = cached(url);
                if (data == null) {
                    data = download(url);
                    if (data == null) {
                        return;
                    }
                    ContentValues values = new ContentValues();
                    values.put("url", url);
                    values.put("data", data);
                    // CONFLICT_REPLACE lets two calls for the same url both download and write
                    // without hitting the primary key; the later row wins.
                    getWritableDatabase().insertWithOnConflict("images", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Bytes that BitmapFactory cannot decode give null, and the view keeps what it
                // shows.
                if (bitmap == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private byte[] cached(String url) {
        Cursor cursor = getReadableDatabase().query("images", new String[]{"data"}, "url = ?",
                new String[]{url}, null, null, null);
        try {
            // The url is the primary key, so at most one row matches.
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        } finally {
            cursor.close();
        }
    }

    private byte[] download(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 counts as a failure and nothing is stored.
            if (conn.getResponseCode() != 200) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // copy reads to the end and closes the input stream itself.
            ActionRequestTask.copy(conn.getInputStream(), out);
            return out.toByteArray();
        } catch (Exception ex) {
            return null;
        }
    }
}
