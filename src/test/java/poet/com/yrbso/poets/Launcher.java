/*
 * Starts the app's launcher activity in Robolectric against a real server instead of testing
 * anything. It prints the server url and every visible text on the first screen. Then it renders
 * that screen at 720 x 1280 into target/home.png.
 */
package poet.com.yrbso.poets;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import poet.com.yrbso.poets.network.AppUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, as the launcher does: not a test, run by
 * mvn test -Dtest=Launcher -Dpoets.server=http://127.0.0.1:8080/
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        // Without the poets.server property it uses a server on port 8080 of this machine.
        AppUtils.BASE_URL = System.getProperty("poets.server", "http://127.0.0.1:8080/");
        Application app = RuntimeEnvironment.getApplication();
        // what the user grants at the permission prompt
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CAMERA);
        // The activity class is read from the manifest's launch intent, so this follows whatever
        // screen the app declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // visible() attaches the window, so the decor view has the content to measure and draw.
        Activity activity = Robolectric.buildActivity(type, launch).setup().visible().get();

        View screen = activity.getWindow().getDecorView();
        System.out.println("Server: " + AppUtils.BASE_URL);
        System.out.println("Screen " + type.getSimpleName() + " shows:\n" + JobTestBase.texts(screen));
        // Exact 720 x 1280 specs give the picture a fixed phone size whatever the host's default
        // screen is.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // Under the NATIVE graphics mode the canvas draws real pixels into the bitmap.
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, normally the project root when run
        // through mvn.
        File png = new File("target/home.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + png);
    }
}
