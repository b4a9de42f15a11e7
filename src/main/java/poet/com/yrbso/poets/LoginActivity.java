/*
 * Login screen for two kinds of account, clients and visitors, picked with a radio group. login
 * calls submitLogin or submitVisitorLogin, and each posts the typed username and password through
 * ActionRequestTask, tagged "login" or "loginv". onResult routes the reply by that tag to
 * handleLogin or handleVisitorLogin, which store the first data row in preferences and open
 * MainActivity or MainActivityv. onCreate looks up the views only when checkAndRequestPermissions
 * reports every permission granted. After that lookup it skips ahead when a stored visitor id or
 * client login already exists.
 */
package poet.com.yrbso.poets;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import poet.com.yrbso.poets.network.ActionRequestTask;
import poet.com.yrbso.poets.network.AppUtils;
import poet.com.yrbso.poets.network.ResultCallback;

public class LoginActivity extends AppCompatActivity implements ResultCallback {

    /**
     * These view fields are assigned only in onCreate's granted branch. login, the submit methods
     * and showregister all read them.
     */
    private EditText usernameField;
    private EditText passwordField;
    private LinearLayout regButtons;
    private RadioGroup typeGroup;

    /**
     * Identical to the home screen's check. It returns true only when all five permissions are
     * already granted. Otherwise it requests the missing ones with code 1000 and returns false
     * without waiting for the answer.
     */
    private boolean checkAndRequestPermissions() {
        int permissionWRITE_EXTERNAL_STORAGE = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionReadPhoneState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);
        int permissionInternet = ContextCompat.checkSelfPermission(this,
                Manifest.permission.INTERNET);
        int permissionAccessWifiState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_WIFI_STATE);
        int permissionAccessNetworkState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_NETWORK_STATE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (permissionWRITE_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionInternet != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.INTERNET);
        }
        if (permissionReadPhoneState != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (permissionAccessWifiState != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_WIFI_STATE);
        }
        if (permissionAccessNetworkState != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1000);
            return false;
        }

        return true;
    }

    @Override
    public void onResult(String result, String tag, String... extraFields) {
        try {
            JSONObject json = new JSONObject(result);
            String code = json.getString("code");
            String desc = json.getString("desc");
            if (code.equals("1")) {
                if (tag.equals("login")) {
                    JSONArray jarray = json.getJSONArray("data");
                    ArrayList<HashMap<String, String>> data = AppUtils.jsonToHashMapList(jarray);
                    this.handleLogin(data);
                } else if (tag.equals("loginv")) {
                    JSONArray jarray = json.getJSONArray("data");
                    ArrayList<HashMap<String, String>> data = AppUtils.jsonToHashMapList(jarray);
                    this.handleVisitorLogin(data);
                }
            } else {
                if (tag.equals("loginv"))
                    AppUtils.showMessageDialog(LoginActivity.this, "", desc);
                else if (tag.equals("login"))
                    AppUtils.showMessageDialog(LoginActivity.this, "", desc);
            }
        } catch (Exception ex) {
            Toast.makeText(this, "خطا اثنا معالجة البيانات!", Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }

    }

    /**
     * Copies the first row's id, token, full_name plus last_name, and path_img into the
     * preferences client_id, token, client_name and path_img. It then opens MainActivity and
     * finishes, so back does not return to the form. The two name parts are joined with a space,
     * and a missing key adds the text "null". A null or empty list shows a generic error dialog.
     */
    public void handleLogin(ArrayList<HashMap<String, String>> data) {
        if (data != null) {
            if (data.size() > 0) {
                HashMap<String, String> account_data = data.get(0);
                AppUtils.putPref(LoginActivity.this, "client_id", account_data.get("id"));
                AppUtils.putPref(LoginActivity.this, "token", account_data.get("token"));
                AppUtils.putPref(LoginActivity.this, "client_name", account_data.get("full_name") + " " + account_data.get("last_name"));
                AppUtils.putPref(LoginActivity.this, "path_img", account_data.get("path_img"));
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                AppUtils.showMessageDialog(LoginActivity.this, "", "خطا");
            }
        } else {
            AppUtils.showMessageDialog(LoginActivity.this, "", "خطا");
        }
    }

    /**
     * Visitor counterpart of handleLogin. It writes visitor_id, vtoken and visitor_name, stores no
     * image path, and opens MainActivityv. Because its keys differ from the client keys, both
     * sessions can be stored at the same time.
     */
    public void handleVisitorLogin(ArrayList<HashMap<String, String>> data) {
        if (data != null) {
            if (data.size() > 0) {
                HashMap<String, String> account_data = data.get(0);
                AppUtils.putPref(LoginActivity.this, "visitor_id", account_data.get("id"));
                AppUtils.putPref(LoginActivity.this, "vtoken", account_data.get("token"));
                AppUtils.putPref(LoginActivity.this, "visitor_name", account_data.get("full_name") + " " + account_data.get("last_name"));
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, MainActivityv.class);
                startActivity(intent);
                finish();
            } else {
                AppUtils.showMessageDialog(LoginActivity.this, "", "خطا");
            }
        } else {
            AppUtils.showMessageDialog(LoginActivity.this, "", "خطا");
        }
    }

    public void gotoregister(View v) {
        Intent intent = new Intent();
        intent.setClass(this, RegisterActivity.class);
        startActivity(intent);
    }

    public void gotoregisterv(View v) {
        Intent intent = new Intent();
        intent.setClass(this, RegVisitorActivity.class);
        startActivity(intent);
    }

    /**
     * Sends the fields exactly as typed, with no trimming or empty check. A failed login is
     * reported only through the reply's desc, shown by onResult.
     */
    public void submitLogin() {
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        HashMap<String, String> postdata = new HashMap<>();
        postdata.put("username", username);
        postdata.put("password", password);
        String[] urlAndMethod = AppUtils.pairOf("login", "POST");
        ActionRequestTask art = new ActionRequestTask(this, postdata, null, "login");
        art.callback = this;
        art.execute(urlAndMethod);
    }

    /**
     * Same body as submitLogin, but with action "loginvisitor" and tag "loginv"; onResult uses the
     * tag to choose handleVisitorLogin.
     */
    public void submitVisitorLogin() {
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        HashMap<String, String> postdata = new HashMap<>();
        postdata.put("username", username);
        postdata.put("password", password);
        String[] urlAndMethod = AppUtils.pairOf("loginvisitor", "POST");
        ActionRequestTask art = new ActionRequestTask(this, postdata, null, "loginv");
        art.callback = this;
        art.execute(urlAndMethod);
    }

    /**
     * Any selection other than the visitor button, including no selection, is treated as a client
     * login.
     */
    public void login(View v) {
        if (typeGroup.getCheckedRadioButtonId() == R.id.idvisitor) {
            this.submitVisitorLogin();
        } else {
            this.submitLogin();
        }
    }

    /**
     * Unlike InfoActivity.more, this does not finish, so the login screen stays beneath the info
     * screen.
     */
    public void more(View v) {
        String section = v.getTag().toString();
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this, InfoActivity.class);
        intent.putExtra("section", section);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The fields are looked up only when all permissions are granted; otherwise the activity
        // finishes once the message is dismissed and the login handlers are never reached.
        if (!checkAndRequestPermissions()) {
            AppUtils.showMessageDialog(LoginActivity.this, "يجب اتاحة الصلاحيات للتطبيق!", "من فضلك قم باتاحة الصلاحيات المطلوبة للتطبيق، من ثم قم باعادة فتح التطبيق مجدداً بعد اتاحة الصلاحيات!")
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
        } else {
            this.usernameField = (EditText) findViewById(R.id.username);
            this.passwordField = (EditText) findViewById(R.id.password);
            this.regButtons = (LinearLayout) findViewById(R.id.linregbtns);
            this.typeGroup = (RadioGroup) findViewById(R.id.gtype);

            // Neither redirect finishes this activity, so pressing back from the main screen
            // returns to the form. When both a visitor id and a client login are stored, both
            // activities start in turn. The client screen starts last and is the one shown.
            if (AppUtils.hasVisitorId(this)) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, MainActivityv.class);
                startActivity(intent);
            }
            if (AppUtils.isClientLoggedIn(this)) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, MainActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Reveals the registration choices. Nothing in this class hides them again.
     */
    public void showregister(View v) {
        this.regButtons.setVisibility(View.VISIBLE);
    }
}
