/*
 * Feeds Firebase broadcasts through the app the way the library delivers them under Robolectric.
 * The broadcast goes to the library's receiver, which queues a start of the app's messaging
 * service, and the test then builds and starts that service itself. One test checks the
 * notification built from a data message, including its text, its tap target and its channel
 * sound. The other checks that a new device token is saved to preferences and posted to the server
 * for the logged-in client.
 */
package poet.com.yrbso.poets;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.iid.FirebaseInstanceIdReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;

import poet.com.yrbso.poets.network.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Push messages and device tokens, delivered the way the Firebase library delivers them. */
public class PushTest extends JobTestBase {

    /** Hands the broadcast to the library's receiver, then starts the service it queued. */
    private void deliver(Intent broadcast) {
        app.sendBroadcast(broadcast.addFlags(Intent.FLAG_RECEIVER_FOREGROUND));
        // Running the main looper lets the receiver handle the broadcast and queue its service
        // start before that start is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent queued = shadowOf(app).getNextStartedService();
        // Fails if the receiver queued anything other than the app's messaging service.
        assertEquals(MyFirebaseMessagingService.class.getName(), queued.getComponent().getClassName());
        // startCommand with flags 0 and start id 1 hands the queued intent to the service, as a
        // real start would.
        Robolectric.buildService(MyFirebaseMessagingService.class, queued).create().startCommand(0, 1);
    }

    @Test
    public void pushMessageShowsANotificationWithTheAppsSoundThatOpensNotes() throws Exception {
        // The RECEIVE action, limited to the app's package, carries a data message with title and
        // message extras.
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("title", "اشعار جديد").putExtra("message", "تمت الموافقة على عملك"));
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("اشعار جديد", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("تمت الموافقة على عملك", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotesActivity.class.getName(), opens.getComponent().getClassName());
        // The expected sound is the app's raw notify resource, addressed by package name and
        // resource id.
        Uri sound = Uri.parse("android.resource://poet.com.yrbso.poets/" + R.raw.notify);
        assertEquals(sound, manager.getNotificationChannel(notification.getChannelId()).getSound());
    }

    @Test
    public void newTokenIsStoredAndSent() throws Exception {
        // Logging in first gives the token an owner, so the device row is expected with client_id
        // 1.
        loginClient();
        // The NEW_TOKEN intent travels inside a MESSAGING_EVENT intent under the wrapped_intent
        // extra, addressed to the library receiver by class.
        deliver(new Intent(app, FirebaseInstanceIdReceiver.class).setAction("com.google.firebase.MESSAGING_EVENT")
                .putExtra("wrapped_intent", new Intent("com.google.firebase.messaging.NEW_TOKEN")
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("token", "device-token-1")));
        waitFor(() -> server.rows("devices").size() == 1);
        assertEquals("device-token-1", AppUtils.getPref(app, "device_token"));
        assertEquals("device-token-1", server.rows("devices").get(0).get("device_token"));
        assertEquals("1", server.rows("devices").get(0).get("client_id"));
    }
}
