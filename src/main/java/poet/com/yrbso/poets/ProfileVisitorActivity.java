/*
 * Shows and edits the signed-in visitor's profile. onCreate sends anyone without a stored visitor
 * id to LoginActivity. It then binds the form and fires two POST requests: one for the country
 * list and one for the visitor's saved data. Those replies, and the reply to a later update, all
 * return through onResult, which branches on the request tag. The shared countries list backs the
 * country spinner behind a placeholder entry, so spinner position p always stands for countries
 * row p - 1.
 */
package poet.com.yrbso.poets;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

import poet.com.yrbso.poets.network.ActionRequestTask;
import poet.com.yrbso.poets.network.AppUtils;
import poet.com.yrbso.poets.network.ResultCallback;

public class ProfileVisitorActivity extends AppCompatActivity implements ResultCallback {

    private EditText fullNameField, lastNameField, mobileField;
    private Spinner countrySpinner;
    private RadioGroup genderGroup;
    /**
     * Rows from the getcountry reply, read by their id and country_name keys. It stays null until
     * that reply is handled, and the spinner, fillVisitorInfo and update all read it.
     */
    private ArrayList<HashMap<String, String>> countries;

    /**
     * Returns the position of the first row whose id equals the given id. A null or empty list, or
     * no match at all, also returns 0, the same as a match on the first row. Every row must have
     * an id value, since equals is called on it.
     */
    public int indexOfId(ArrayList<HashMap<String, String>> list,String id) {
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).get("id").equals(id)) {
                    return i;
                }
            }
        }
        return 0;
    }

    @Override
    public void onResult(String result, String tag, String... args) {
        // A reply counts as successful only when its code is 1, and both code and desc must be
        // present or the catch below runs. Failure replies are shown only for update, so a failed
        // country or visitor lookup changes nothing on screen.
        try {
            JSONObject jo = new JSONObject(result);
            String code = jo.getString("code");
            String desc = jo.getString("desc");
            if (code.equals("1")) {
                if (tag.equals("getcountry")) {
                    countries = AppUtils.jsonToHashMapList(jo.getJSONArray("data"));
                    populateCountrySpinner();
                } else if (tag.equals("update")) {

                    AppUtils.showMessageDialog(ProfileVisitorActivity.this, getResources().getString(R.string.app_name), desc + "");
                }else if (tag.equals("getvisitorinfo")) {
                    ArrayList<HashMap<String, String>> array = AppUtils.jsonToHashMapList(jo.getJSONArray("data"));
                    fillVisitorInfo(array);
                }

            } else {

                if (tag.equals("update")) {
                    AppUtils.showMessageDialog(ProfileVisitorActivity.this, getResources().getString(R.string.app_name), desc + "");
                }

            }
        } catch (Exception e) {
            // Non-JSON bodies, missing keys and exceptions thrown inside the handlers all end
            // here, with the raw reply appended to the toast.
            Toast.makeText(this, "خطا اثنا معالجة البيانات!" + result, Toast.LENGTH_SHORT).show();
        }
    }

    public void fillVisitorInfo(ArrayList<HashMap<String, String>> array) {
        // Only the first row is read, and an empty array leaves the form unchanged. The stored
        // country can be found only if countries already holds the getcountry reply; with no
        // match, index is 0 and the spinner lands on position 1.
        if (array.size() > 0) {
            fullNameField.setText(array.get(0).get("full_name"));
            lastNameField.setText(array.get(0).get("last_name"));
            String countryId=array.get(0).get("country_id");
            int index=indexOfId(countries,countryId);
            // the spinner's first entry is the placeholder
            countrySpinner.setSelection(index+1);
            // Compared with the same male label that update sends. Any other value checks the
            // female button, and a missing gender key throws, which onResult turns into its error
            // toast.
            if(array.get(0).get("gender").equals("ذكر")) {
                RadioButton rb=(RadioButton)findViewById(R.id.male);
                rb.setChecked(true);
            }else {
                RadioButton rb=(RadioButton)findViewById(R.id.female);
                rb.setChecked(true);
            }
            mobileField.setText(array.get(0).get("mobile"));
        }
    }

    public void close(View v) {
        finish();
    }

    public void initViews() {
        genderGroup = (RadioGroup) findViewById(R.id.gender);
        fullNameField = (EditText) findViewById(R.id.fullname);
        lastNameField = (EditText) findViewById(R.id.lastname);
        mobileField = (EditText) findViewById(R.id.mobile);
        countrySpinner=(Spinner)findViewById(R.id.county);
    }

    public void loadCountries(){
        HashMap<String, String> params = new HashMap<>();
        String[] urlAndMethod = AppUtils.pairOf("getcountry", "POST");
        ActionRequestTask task = new ActionRequestTask(ProfileVisitorActivity.this, params, null, "getcountry");
        task.callback = ProfileVisitorActivity.this;
        task.execute(urlAndMethod);
    }

    public void loadVisitorInfo() {
        HashMap<String, String> params = new HashMap<>();
        String[] urlAndMethod = AppUtils.pairOf("getvisitorinfo", "POST");
        ActionRequestTask task = new ActionRequestTask(ProfileVisitorActivity.this, params, null, "getvisitorinfo");
        task.callback = ProfileVisitorActivity.this;
        task.execute(urlAndMethod);
    }

    public void populateCountrySpinner(){
        if(countries!=null && countries.size()>0) {
            ArrayList<String> countryNames=new ArrayList<>();
            countryNames.add("اختر الدولة");
            for(int i=0;i<countries.size();i++){
                countryNames.add(countries.get(i).get("country_name"));
            }
            ArrayAdapter adapter=new ArrayAdapter(ProfileVisitorActivity.this,android.R.layout.simple_spinner_dropdown_item,countryNames);
            countrySpinner.setAdapter(adapter);

        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_visitor);
        // Without a stored visitor id, the login screen is opened and this activity is finished,
        // so it is removed from the back stack.
        if (!AppUtils.hasVisitorId(ProfileVisitorActivity.this)) {
            Intent i = new Intent();
            i.setClass(ProfileVisitorActivity.this, LoginActivity.class);
            startActivity(i);
            finish();
        }

        initViews();
        // The two replies may arrive in either order. The saved country is selected correctly only
        // when the country reply is handled first.
        loadCountries();
        loadVisitorInfo();
    }

    public void selectDate(View dateField) {

        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        final EditText date=(EditText)dateField;
        DatePickerDialog datePickerDialog = new DatePickerDialog(ProfileVisitorActivity.this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {

                        // DatePicker months are zero-based, so 1 is added, then month and day are
                        // padded to two digits. For example, monthOfYear 2 and dayOfMonth 5 become
                        // 03 and 05, giving the text year-03-05.
                        monthOfYear += 1;
                        String m = monthOfYear + "";
                        if (monthOfYear < 10) {
                            m = "0" + monthOfYear;
                        }
                        String d = dayOfMonth + "";
                        if (dayOfMonth < 10) {
                            d = "0" + dayOfMonth;
                        }
                        date.setText(year + "-" + m + "-" + d);

                    }
                }, year, month, day);
        datePickerDialog.show();
    }

    public void update(View v){
        String fullName=fullNameField.getText().toString();
        String lastName=lastNameField.getText().toString();
        String mobile=mobileField.getText().toString();

        int gend=genderGroup.getCheckedRadioButtonId();

        // Every field is required. Empty text, no checked gender button, or a spinner position of
        // 0 (the placeholder) or -1 (no adapter yet) shows one message and sends nothing. Text is
        // not trimmed, so a lone space passes.
        if(fullName.equals("") || lastName.equals("") || mobile.equals("") || countrySpinner.getSelectedItemPosition()<=0 || (gend!=R.id.male && gend!=R.id.female)){
            AppUtils.showMessageDialog(ProfileVisitorActivity.this,"","جميع البيانات مطلوبة");
        }else {

            String gender="";
            if(gend==R.id.male)
                gender="ذكر";
            else
                gender="انثى";

            // Spinner position p maps to countries row p - 1; for example, position 4 sends the id
            // of row 3.
            String country=countries.get(countrySpinner.getSelectedItemPosition()-1).get("id");

            HashMap<String,String> params=new HashMap<>();
            params.put("fname",fullName);
            params.put("lname",lastName);
            params.put("country",country);
            params.put("gender",gender);
            params.put("mobile",mobile);

            String[] urlAndMethod = AppUtils.pairOf("updatevisitor", "POST");
            // The update tag makes onResult show the server's desc in a dialog on both success and
            // failure.
            ActionRequestTask task = new ActionRequestTask(this, params, null, "update");
            task.callback = this;
            task.execute(urlAndMethod);

        }

    }
}
