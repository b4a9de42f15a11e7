package poet.com.yrbso.poets.network;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends one action to the server as a multipart/form-data POST off the main thread, with the
 * caller's session from the preferences, and hands the reply's body to the callback with the tag.
 * The loader overlay shows over the calling screen while it runs.
 */
public class ActionRequestTask extends AsyncTask<String, Void, String> {

    private static final String BOUNDARY = "----PoetsFormBoundary7MA4YWxk";
    private static final String[] SESSION_KEYS = {"client_id", "token", "visitor_id", "vtoken"};

    public ResultCallback callback;

    private Context context;
    private HashMap<String, String> fields;
    private File[] files;
    private String tag;
    private pl.droidsonroids.gif.GifImageView loader;

    public ActionRequestTask(Context context, HashMap<String, String> fields, File[] files, String tag) {
        this.context = context;
        this.fields = new HashMap<>(fields);
        this.files = files;
        this.tag = tag;
        // The session travels with every request, so actions sent without fields reach the
        // right account; a field the caller set itself is kept.
        for (String key : SESSION_KEYS) {
            String value = AppUtils.getPref(context, key);
            if (!value.equals("") && !this.fields.containsKey(key)) {
                this.fields.put(key, value);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        loader = AppUtils.createLoaderView(context);
    }

    /**
     * params are the action and the method, as made by AppUtils.pairOf. Returns "" when the
     * server can't be reached, so the caller shows its own error.
     */
    @Override
    protected String doInBackground(String... params) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(AppUtils.BASE_URL + params[0]).openConnection();
            conn.setRequestMethod(params[1]);
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            for (Map.Entry<String, String> field : fields.entrySet()) {
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                        + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
                out.write((field.getValue() == null ? "" : field.getValue()).getBytes("UTF-8"));
                out.write("\r\n".getBytes("UTF-8"));
            }
            if (files != null) {
                for (File file : files) {
                    out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"images[]\"; filename=\""
                            + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
                    copy(new FileInputStream(file), out);
                    out.write("\r\n".getBytes("UTF-8"));
                }
            }
            out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            out.close();
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                copy(in, body);
            }
            conn.disconnect();
            return body.toString("UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        AppUtils.removeLoaderView(context, loader);
        if (callback != null) {
            callback.onResult(result, tag);
        }
    }

    /**
     * Copies the stream to the end and closes it.
     */
    public static void copy(InputStream in, java.io.OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
    }
}
