/*
 * Handles push messaging. Each incoming message becomes a local notification, and each new device
 * token is stored and then reported to the server.
 */
package poet.com.yrbso.poets;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

import poet.com.yrbso.poets.network.ActionRequestTask;
import poet.com.yrbso.poets.network.AppUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try{
            // The notification id comes from randomDigits(4), and the title and message come from
            // the data payload. Any exception is swallowed, so a failing message shows nothing.
            AppUtils.showNotification(this,AppUtils.randomDigits(4),remoteMessage.getData().get("title"),remoteMessage.getData().get("message"),"","notes");
        }catch (Exception ex){}
    }

    // stores the new device token and reports it to the server
    @Override
    public void onNewToken(String token) {
        try{
            AppUtils.putPref(this,"device_token",token);
            sendTokenToServer(token);
        }catch(Exception ex){}
    }

    /**
     * Sends the token under the "senddtoken" action. Unlike the activities, it assigns no
     * callback, so no result is routed back here.
     */
    public void sendTokenToServer(String token){
        HashMap<String, String> params = new HashMap<>();
        params.put("device_token",token);
        String[] urlAndMethod = AppUtils.pairOf("senddtoken", "POST");
        ActionRequestTask sendTokenTask = new ActionRequestTask(MyFirebaseMessagingService.this, params, null,"senddtoken");
        sendTokenTask.execute(urlAndMethod);
    }

}
