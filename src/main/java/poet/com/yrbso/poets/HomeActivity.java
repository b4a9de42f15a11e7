/*
 * Landing screen that sends button taps to other screens and checks five runtime permissions when
 * it is created. checkAndRequestPermissions gathers each permission not yet granted and asks the
 * system for all of them in one request. When anything is missing, onCreate shows a message
 * dialog, and dismissing that dialog closes the screen. The goto methods take the clicked View, so
 * they work as click handlers. gotoinfo passes the clicked view's tag as the "section" extra that
 * InfoActivity reads.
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

import java.util.ArrayList;
import java.util.List;

import poet.com.yrbso.poets.network.AppUtils;

public class HomeActivity extends AppCompatActivity {

    /**
     * Returns true only when all five permissions are already granted. Otherwise it requests just
     * the missing ones under request code 1000 and returns false at once, before the user answers,
     * because requestPermissions does not wait for the user. Example: if only storage and phone
     * state are denied, the array holds those two and the result is false.
     */
    private  boolean checkAndRequestPermissions() {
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


    public void gotoads(View v) {
        Intent intent = new Intent();
        intent.setClass(this, AdsActivity.class);
        startActivity(intent);
    }

    /**
     * The clicked view must carry a tag. Its string becomes the section key, for example "terms",
     * which InfoActivity uses to pick both a title and a field of the server reply. A view without
     * a tag makes getTag() return null, and toString() then throws.
     */
    public void gotoinfo(View v) {
        String section = v.getTag().toString();
        Intent intent = new Intent();
        intent.setClass(this, InfoActivity.class);
        intent.putExtra("section", section);
        startActivity(intent);
    }

    public void gotologin(View v) {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * Opens MainActivityv, the screen that LoginActivity also opens after a visitor login.
     */
    public void gotoworks(View v) {
        Intent intent = new Intent();
        intent.setClass(this, MainActivityv.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The activity finishes once the dialog is dismissed, so the user must grant the
        // permissions and reopen the app, as the message says.
        if(!checkAndRequestPermissions()){
            // The dismiss listener is attached to the dialog that showMessageDialog returns. The
            // message asks the user to grant the permissions and then reopen the app.
            AppUtils.showMessageDialog(HomeActivity.this, "يجب اتاحة الصلاحيات للتطبيق!", "من فضلك قم باتاحة الصلاحيات المطلوبة للتطبيق، من ثم قم باعادة فتح التطبيق مجدداً بعد اتاحة الصلاحيات!")
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
        }

    }
}
