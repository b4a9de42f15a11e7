/*
 * Static helpers shared by the app's screens, with a few mutable static fields holding app-wide
 * values such as the server's base URL. One private SharedPreferences file is read by getPref and
 * written by putPref, and the login and visitor checks build on these two. Picked images are
 * copied by compressImage, which uses computeScaledSize to fit them within 1000 px and
 * randomAlphanumeric to name the copy in the app folder. Other helpers turn JSON arrays into lists
 * of string maps and build UI pieces such as the toolbar title, a message dialog and
 * notifications. They also manage a floating GIF loader: createLoaderView adds it, and the caller
 * must pass the returned view to removeLoaderView.
 */
package poet.com.yrbso.poets.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import poet.com.yrbso.poets.NotesActivity;
import poet.com.yrbso.poets.R;

public class AppUtils {

    /**
     * Prefix for relative image paths from the server; adapters append paths straight after it, so
     * it has to end with "/".
     */
    public static String BASE_URL = "http://server.example/";
    public static String deviceId = "";
    /**
     * Name of the folder under external storage where compressImage writes its copies.
     */
    public static String appFolder = "poet";
    public static String pendingPath = "";

    /**
     * Scans the list in order and returns the index of the first map whose "id" equals the given
     * id. It returns -1 for a null or empty list or when nothing matches. Every map scanned must
     * hold an "id" entry, because equals is called on its value.
     */
    public static int findIndexById(String id, ArrayList<HashMap<String, String>> list_items) {
        if (list_items == null || list_items.size() <= 0) {
            return -1;
        }

        for (int i = 0; i < list_items.size(); i++) {
            if (list_items.get(i).get("id").equals(id)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Picks characters only from 1 to 9, so the result never contains 0. nextFloat() is in [0, 1),
     * so multiplying by 9 and truncating gives an index from 0 to 8. A count of 0 or less returns
     * an empty string.
     */
    public static String randomDigits(int digits) {
        final String TEXT = "123456789";
        StringBuilder ret = new StringBuilder();
        Random rand = new Random();

        while (ret.length() < digits) {
            ret.append(TEXT.charAt((int) (rand.nextFloat() * TEXT.length())));
        }

        return ret.toString();
    }

    /**
     * Reads the device's ANDROID_ID setting; if the lookup throws, the empty string is returned
     * instead.
     */
    public static String getAndroidId(Context context) {
        String android_id = "";
        try {
            android_id = android.provider.Settings.Secure.getString(context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);

        } catch (Exception ex) {}

        return android_id;
    }

    /**
     * Reads from the same preferences file that putPref writes; a name that was never stored gives
     * the empty string, which the login and visitor checks treat as absent.
     */
    public static String getPref(Context context, String prefName) {
        SharedPreferences pref = context.getSharedPreferences("SHARED_PREFERENCE_APP_CUSTOM", Context.MODE_PRIVATE);

        return pref.getString(prefName, "");
    }

    /**
     * Queries the content resolver for the URI and reads the DATA column of the first row. If
     * anything fails, such as a null cursor or a provider without that column, the exception is
     * swallowed and the empty string is returned.
     */
    public static String getPathFromUri(Uri uri, Context context) {
        String filePath = "";

        try {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

            cursor.moveToFirst();

            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);

            filePath = cursor.getString(idx);
            cursor.close();

        } catch (Exception ex) { }

        return filePath;
    }

    /**
     * Scales an image to at most 1000 px per side, saves it as JPEG quality 70 under the app
     * folder with a random 8-character name, and returns the new path; when that copy cannot be
     * written, the given path is returned.
     */
    public static String compressImage(String filePath) {

        String filename;

        // If this folder cannot be made, opening the output stream below fails and the caller gets
        // the original path back.
        File file = new File(Environment.getExternalStorageDirectory() + "/" + appFolder);
        if (!file.exists()) {
            file.mkdirs();
        }

        //load the bitmap from its path
        Bitmap bmp = BitmapFactory.decodeFile(filePath);

        // Example: a 4000 x 3000 photo gives 1000 x 750, and the sizes are rounded to whole pixels
        // for createScaledBitmap.
        float[] compressedSizes = computeScaledSize(bmp);

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, Math.round(compressedSizes[0]),
                Math.round(compressedSizes[1]), false);

        // Eight characters drawn from 26 letters and 10 digits, plus the ".jpeg" extension, name
        // the new file inside the app folder.
        filename = randomAlphanumeric(8) + ".jpeg";
        File pictname = new File(file, filename);
        try (FileOutputStream out = new FileOutputStream(pictname)) {

            //write the compressed bitmap at the destination specified by filename.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);

            out.flush();
            // Both bitmaps are recycled once the file is written, so neither may be used after
            // this method returns.
            bmp.recycle();
            scaledBitmap.recycle();

        } catch (Exception ex) {
            // The shrunk copy could not be written, so the picked file itself is used.
            return filePath;
        }

        return pictname.getAbsolutePath();
    }

    /**
     * Walks the tree depth first. A nested group's matching descendants are added before the group
     * itself is checked, and tags are compared with equals, so only String tags equal to the given
     * text match.
     */
    public static ArrayList<View> findViewsByTag(ViewGroup root, String tag) {
        ArrayList<View> views = new ArrayList<>();

        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                views.addAll(findViewsByTag((ViewGroup) child, tag));
            }

            final Object tagObj = child.getTag();
            if (tagObj != null && tagObj.equals(tag)) {
                views.add(child);
            }

        }

        return views;
    }

    /**
     * Turns each object of the array into a map from its keys to each value's toString(), so
     * nested objects and arrays become their JSON text. A key whose value cannot be read is
     * skipped. Any other failure, such as an element that is not an object, returns null instead
     * of a partial list.
     */
    public static ArrayList<HashMap<String, String>> jsonToHashMapList(JSONArray jsonArray) {
        try {
            ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                @SuppressWarnings("unchecked")
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    try {
                        map.put(key, jsonObject.get(key).toString());
                    } catch (JSONException e) {
                        // Something went wrong!
                    }
                }
                list.add(map);
            }
            return list;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Replaces the support action bar's title with a custom row holding a bold, white, centred
     * title. Without a support action bar it does nothing. The activity must be an
     * AppCompatActivity, or the cast throws.
     */
    public static void setupToolbar(Activity context, String title, String subtitle) {
        ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();

        if (actionBar == null) {
            return;
        }

        actionBar.setElevation(0.0f);

        // Default action bar title
        TextView actionbar_title = new TextView(context.getApplicationContext());
        // A width of 0 with a weight of 0.5 lets the horizontal row share out the title's width by
        // weight, not by the length of its text.
        actionbar_title.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
        actionbar_title.setTextColor(Color.parseColor("#ffffff"));
        actionbar_title.setGravity(Gravity.CENTER);
        actionbar_title.setText(title);
        // Set the title property
        actionbar_title.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        actionbar_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);

        // Using only DISPLAY_SHOW_CUSTOM turns off the default title and home display, so the
        // custom row is all the bar shows.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // Custom action bar title
        LinearLayout custom_actionbar_title = new LinearLayout(context);
        custom_actionbar_title.setLayoutParams(new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        custom_actionbar_title.setOrientation(LinearLayout.HORIZONTAL);

        // This second text view starts out empty and its click handler does nothing.
        TextView actionbar_right_title = new TextView(context);
        actionbar_right_title.setText("");

        actionbar_right_title.setTextColor(context.getResources().getColor(R.color.white));
        actionbar_right_title.setTextSize(20);

        actionbar_right_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        custom_actionbar_title.addView(actionbar_title);
        custom_actionbar_title.addView(actionbar_right_title);

        actionBar.setCustomView(custom_actionbar_title);
    }

    /**
     * Shows a message in a selectable, centered text view so the user can copy it; the OK button
     * only dismisses. Returns the dialog that is shown.
     */
    public static AlertDialog showMessageDialog(Context context, String title, String message) {
        TextView textview = new TextView(context);

        textview.setText(message);
        textview.setLayoutParams(new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        textview.setPadding(10, 10, 10, 10);
        textview.setTextIsSelectable(true);
        textview.setGravity(Gravity.CENTER);
        textview.setTextSize(18);
        textview.setTextColor(Color.parseColor("#000000"));

        return new AlertDialog.Builder(context)
                .setView(textview)
                .setTitle(title)
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Posts a notification that opens NotesActivity with the item id and title as extras. id must
     * parse as an integer, and so must subid when it is not empty; subid must not be null. On API
     * 26 and above, a high-importance channel is created first for each id.
     */
    public static void showNotification(Context context, String id, String title,
                                        String message, String subid, String image_url) {

        Intent notificationIntent = new Intent();

        notificationIntent.setClass(context, NotesActivity.class);
        notificationIntent.putExtra("opitem_id", id);
        notificationIntent.putExtra("operation_name", title);

        // Using the current time as the request code gives each notification its own
        // PendingIntent, so an earlier one with different extras is not reused.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), notificationIntent, 0);
        Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notify);

        // The channel id includes the item id, so each item gets its own channel and each
        // channel's settings are fixed at first creation.
        String CHANNEL_ID = "my_channel_id_" + id;// The id of the channel.
        CharSequence name = "Notifications";// The user-visible name of the channel.
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            // Configure the notification channel.
            mChannel.setDescription("Channel description");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(true);
            // From API 26 the channel's sound plays, not the builder's.
            mChannel.setSound(alarmSound, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            mNotificationManager.createNotificationChannel(mChannel);
        }

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setTicker("")
                .setSmallIcon(R.drawable.logo)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo))
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_HIGH)
                .setTicker(message)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .build();

        // The notification id is the sum of id and subid, e.g. "12" and "3" give 15. A later
        // notification with the same sum replaces the one shown, and non-numeric text throws
        // NumberFormatException.
        int notify_id;
        if (!subid.equals("")) {
            notify_id = Integer.parseInt(id) + Integer.parseInt(subid);
        } else {
            notify_id = Integer.parseInt(id);
        }
        mNotificationManager.notify(notify_id, notification);
    }

    /**
     * Removes a loader window added by createLoaderView; a null loader does nothing, and errors
     * during removal, such as a view already removed, are swallowed.
     */
    public static void removeLoaderView(Context context, pl.droidsonroids.gif.GifImageView loader) {
        if (loader != null) {
            try {
                WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                wm.removeView(loader);
            } catch (Exception ex) {}
        }
    }

    /**
     * Sets the grid's height from the measured height of item 0 times the number of rows, so that
     * it can sit inside a scrolling parent. This assumes every row is as tall as the first item.
     * It needs an adapter with at least one item; with no adapter the height is left as it is.
     */
    public static void setGridViewHeight(GridView yourGridView, int colnum) {
        ListAdapter gridViewAdapter = yourGridView.getAdapter();
        if (gridViewAdapter != null) {
            int totalHeight = 0;
            int count = gridViewAdapter.getCount();
            View listItem = gridViewAdapter.getView(0, null, yourGridView);
            // measure(0, 0) passes UNSPECIFIED specs, so the item reports its natural height with
            // no constraint from the grid.
            listItem.measure(0, 0);
            totalHeight = listItem.getMeasuredHeight();

            if (count > colnum) {
                // Rounds up, e.g. 7 items in 3 columns give 3 rows and 6 items give 2.
                totalHeight = totalHeight * ((count + colnum - 1) / colnum);
            }

            ViewGroup.LayoutParams params = yourGridView.getLayoutParams();
            params.height = totalHeight;
            yourGridView.setLayoutParams(params);
        }
    }


    /**
     * Keeps the aspect ratio and fits the longer side to 1000 px; images with both sides at most
     * 1000 are returned unchanged. Example: 3000 x 1500 has a ratio of 0.5 and becomes 1000 x 500,
     * while 1200 x 2400 becomes 500 x 1000. A 1500 x 1500 square becomes 1000 x 1000.
     */
    private static float[] computeScaledSize(Bitmap bmp) {
        float cMaxWidth = 1000.0f;
        float cMaxHeight = 1000.0f;
        float calculatedWidth = bmp.getWidth();
        float calculatedHeight = bmp.getHeight();
        if ((calculatedHeight > cMaxHeight) || (calculatedWidth > cMaxWidth)) {
            if (calculatedWidth > calculatedHeight) {
                float ratio = calculatedHeight / calculatedWidth;
                calculatedHeight = ratio * cMaxHeight;

                if (calculatedWidth > cMaxWidth) {
                    calculatedWidth = cMaxWidth;
                }
            } else if (calculatedWidth < calculatedHeight) {
                float ratio = calculatedWidth / calculatedHeight;
                calculatedWidth = ratio * cMaxWidth;

                if (calculatedHeight > cMaxHeight) {
                    calculatedHeight = cMaxHeight;
                }
            } else if (calculatedHeight > cMaxHeight) {
                calculatedHeight = cMaxHeight;
                calculatedWidth = cMaxWidth;
            }
        }

        float[] ret = new float[2];
        ret[0] = calculatedWidth;
        ret[1] = calculatedHeight;
        return ret;
    }

    /**
     * Builds one File per path, in the same order; the files need not exist.
     */
    public static File[] toFiles(ArrayList<String> paths) {
        File[] files = new File[paths.size()];

        for(int i = 0; i < paths.size(); i++) {
            files[i] = new File(paths.get(i));
        }

        return files;
    }

    /**
     * Returns a two-element array, with the action at index 0 and the method at index 1.
     */
    public static String[] pairOf(String action, String method) {
        return new String[]{action, method};
    }

    /**
     * Same sampling as randomDigits, but over upper-case letters and all ten digits; compressImage
     * uses it for file names.
     */
    private static String randomAlphanumeric(int digits) {
        final String TEXT = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuilder ret = new StringBuilder();
        Random rand = new Random();

        while (ret.length() < digits) {
            ret.append(TEXT.charAt((int) (rand.nextFloat() * TEXT.length())));
        }

        return ret.toString();
    }

    /**
     * Works like jsonToHashMapList, but each LinkedHashMap keeps keys in the order the
     * JSONObject's iterator returned them. The list adapters take this type.
     */
    public static ArrayList<LinkedHashMap<String, String>> jsonToLinkedHashMapList(JSONArray jsonArray) {
        try {
            ArrayList<LinkedHashMap<String, String>> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
                @SuppressWarnings("unchecked")
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    try {
                        map.put(key, jsonObject.get(key).toString());
                    } catch (JSONException e) {
                        // Something went wrong!
                    }
                }
                list.add(map);
            }
            return list;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * apply() updates the in-memory copy at once and writes to disk in the background, so a
     * getPref right after this call sees the new value.
     */
    public static void putPref(Context context, String prefName, String value) {
        SharedPreferences pref = context.getSharedPreferences("SHARED_PREFERENCE_APP_CUSTOM", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(prefName, value);
        edit.apply();
    }

    /**
     * A client counts as logged in only when a non-empty "client_id" is stored.
     */
    public static boolean isClientLoggedIn(Context context) {
        String client_id = getPref(context, "client_id");

        return !client_id.equals("");
    }

    public static boolean hasVisitorId(Context context) {
        String visitor_id = getPref(context, "visitor_id");

        return !visitor_id.equals("");
    }

    /**
     * Storing empty strings rather than removing the keys is enough, since getPref and
     * hasVisitorId treat the empty string as absent.
     */
    public static void clearVisitorSession(Context context) {
        putPref(context, "visitor_id", "");
        putPref(context, "vtoken", "");
    }

    /**
     * Adds a 160 x 160 GIF loader on a white background as a sub-window centred over the activity,
     * and returns the view for removeLoaderView. If there is no window manager, or if adding it
     * fails, it returns null. The context must be an Activity, or the cast throws and null is
     * returned.
     */
    public static pl.droidsonroids.gif.GifImageView createLoaderView(Context context) {
        try {
            WindowManager wm = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) {
                return null;
            }

            pl.droidsonroids.gif.GifImageView loadergif = new pl.droidsonroids.gif.GifImageView(context);
            loadergif.setImageResource(R.drawable.loader);
            loadergif.setTag("loaderimg");
            loadergif.setLayoutParams(new ViewGroup.LayoutParams(160, 160));

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.gravity = Gravity.CENTER;
            params.type = WindowManager.LayoutParams.FIRST_SUB_WINDOW;
            // The sub-window is tied to the activity's window token, so the decor view must
            // already be attached; otherwise addView throws and null is returned.
            params.token = ((Activity)context).getWindow().getDecorView().getWindowToken();
            // FLAG_NOT_FOCUSABLE lets key input keep going to the activity while the loader is
            // shown.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.height = 160;
            params.width = 160;
            loadergif.setBackgroundColor(Color.WHITE);

            wm.addView(loadergif, params);

            return loadergif;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
