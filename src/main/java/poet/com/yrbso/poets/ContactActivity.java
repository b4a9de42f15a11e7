/*
 * Sends a free-text message from one field to the server and reports the reply in a dialog. send
 * forwards to sendNote, which checks the length and posts the text. onResult clears the field only
 * when the reply's code is "1".
 */
package poet.com.yrbso.poets;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;

import poet.com.yrbso.poets.network.ActionRequestTask;
import poet.com.yrbso.poets.network.ResultCallback;

import static poet.com.yrbso.poets.network.AppUtils.pairOf;
import static poet.com.yrbso.poets.network.AppUtils.showMessageDialog;

public class ContactActivity extends AppCompatActivity implements ResultCallback {
    private EditText messageField;

    @Override
    public void onResult(String responseString, String tag, String... args) {
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            String code = jsonObject.getString("code");
            String desc = jsonObject.getString("desc");
            if (code.equals("1")) {
                if (tag.equals("sendnote")) {
                    showMessageDialog(ContactActivity.this, getResources().getString(R.string.app_name) , desc + "");
                    // The field is emptied only after a successful send, so a failed message can
                    // be retried as typed.
                    messageField.setText("");
                }

            } else {
                // On failure the server's desc shows in the same dialog and the text stays in the
                // field.
                showMessageDialog(ContactActivity.this,  getResources().getString(R.string.app_name) , desc + "");
            }
        } catch (Exception e) {
            // Replies that are not JSON, or lack code or desc, end here with the raw response in a
            // toast.
            Toast.makeText(ContactActivity.this, "خطا اثنا معالجة البيانات!" + responseString, Toast.LENGTH_SHORT).show();
        }
    }


    public void sendNote() {
        String message = messageField.getText().toString();
        // A message shorter than 10 characters shows a dialog and sends nothing.
        if (message.equals("") || message.length() < 10) {
            showMessageDialog(ContactActivity.this,  getResources().getString(R.string.app_name),  "الرسالة قصيرة جداً");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("note", message);
        String[] urlAndMethod = pairOf("addidea", "POST");

        ActionRequestTask ar = new ActionRequestTask(ContactActivity.this, params, null, "sendnote");
        ar.callback = ContactActivity.this;
        ar.execute(urlAndMethod);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        messageField = (EditText) findViewById(R.id.note);
    }

    /**
     * Takes a View so it can serve as a click handler.
     */
    public void send(View view) {
        sendNote();
    }
}
