/*
 * Shows one text section (instructions, terms, goals or contacts), chosen by the "section" intent
 * extra. onCreate maps the section to an Arabic title, colours the menu button whose tag equals
 * the section, and then calls loadInfo. loadInfo posts a "getinfo" request through
 * ActionRequestTask, with this activity as the callback. onResult parses the JSON reply and shows
 * the column named after the section from the first data row. The "reqs" section instead starts
 * ContactActivity and finishes.
 */
package poet.com.yrbso.poets;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import poet.com.yrbso.poets.network.ActionRequestTask;
import poet.com.yrbso.poets.network.AppUtils;
import poet.com.yrbso.poets.network.ResultCallback;

public class InfoActivity extends AppCompatActivity implements ResultCallback {

    /**
     * Starts empty so the equals checks never run on null when the extra is absent. An empty
     * section matches no branch and leaves the title blank.
     */
    private String section = "";
    private String sectionTitle = "";
    private TextView contentView;
    private TextView titleView;

    @Override
    public void onResult(String result, String tag, String... extraFields) {
        try {
            JSONObject json = new JSONObject(result);
            String code = json.getString("code");
            String desc = json.getString("desc");
            if (code.equals("1")) {
                JSONArray jarray = json.getJSONArray("data");
                ArrayList<LinkedHashMap<String, String>> data = AppUtils.jsonToLinkedHashMapList(jarray);
                if (data != null) {
                    if (data.size() > 0) {
                        if (this.section.equals("info")) {
                            this.contentView.setText(data.get(0).get("info"));
                        } else {
                            if (this.section.equals("terms")) {
                                this.contentView.setText(data.get(0).get("terms"));
                            } else {
                                if (this.section.equals("ahdaf")) {
                                    this.contentView.setText(data.get(0).get("ahdaf"));
                                } else {
                                    if (this.section.equals("contacts")) {
                                        this.contentView.setText(data.get(0).get("contacts"));
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                Toast.makeText(this, "" + desc, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Toast.makeText(this, "خطا اثنا معالجة البيانات!" + result, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The post body is empty: the whole info row is fetched, and onResult picks the column for the
     * current section.
     */
    public void loadInfo() {
        HashMap<String, String> postdata = new HashMap<>();
        String[] urlAndMethod = AppUtils.pairOf("getinfo", "POST");
        ActionRequestTask art = new ActionRequestTask(this, postdata, null, "getinfo");
        art.callback = this;
        art.execute(urlAndMethod);
    }

    /**
     * Changes section by starting this activity again with the tapped view's tag and finishing the
     * current one, so only one info screen stays on the back stack.
     */
    public void more(View v) {
        String section = v.getTag().toString();
        Intent intent = new Intent();
        intent.setClass(this, InfoActivity.class);
        intent.putExtra("section", section);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        this.contentView = (TextView) this.findViewById(R.id.txtcontent);
        this.titleView = (TextView) this.findViewById(R.id.maintitle);
        Intent intent = getIntent();
        if (intent.getStringExtra("section") != null)
            this.section = intent.getStringExtra("section");
        if (this.section.equals("info")) {
            this.sectionTitle = "التعليمات";
        } else if (this.section.equals("terms")) {
            this.sectionTitle = "الشروط";
        } else if (this.section.equals("ahdaf")) {
            this.sectionTitle = "أهداف المؤسسة";
        } else if (this.section.equals("contacts")) {
            this.sectionTitle = "بيانات التواصل";
        } else if (this.section.equals("reqs")) {
            Intent intent2 = new Intent();
            intent2.setClass(this, ContactActivity.class);
            startActivity(intent2);
            finish();
        }

        // The first child of the content frame is the layout root. Views under it are searched for
        // a tag equal to the section. The first match is cast to Button and recoloured yellow with
        // black text to mark the current section.
        ViewGroup content = findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        ArrayList<View> matchedViews = AppUtils.findViewsByTag(root, this.section);
        Button menuButton = (Button) matchedViews.get(0);
        if (menuButton != null) {
            menuButton.setBackgroundColor(Color.parseColor("#ffc000"));
            menuButton.setTextColor(Color.parseColor("#000000"));
        }
        this.titleView.setText(this.sectionTitle);
        this.loadInfo();
    }

}
