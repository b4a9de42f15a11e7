/*
 * Registers a new visitor. onCreate binds the form and requests the country list. onResult handles
 * that reply and the reply to register, branching on the request tag. Country rows fill the
 * spinner behind a placeholder, so register maps spinner position p to row p - 1 when it builds
 * the request. A successful registration shows a dialog whose button opens LoginActivity and
 * clears the text fields; a failed one shows the server's desc in a message dialog.
 */
package poet.com.yrbso.poets;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

import poet.com.yrbso.poets.network.ActionRequestTask;
import poet.com.yrbso.poets.network.AppUtils;
import poet.com.yrbso.poets.network.ResultCallback;

public class RegVisitorActivity extends AppCompatActivity implements ResultCallback {

    private EditText fullNameField, lastNameField, mobileField;
    private Spinner countrySpinner;
    private RadioGroup genderGroup;
    /**
     * Country rows from the getcountry reply, read by their id and country_name keys. Until that
     * reply is handled the spinner has no adapter, so its position is -1 and register's check
     * rejects the form.
     */
    private ArrayList<HashMap<String, String>> countries;

    /**
     * Inflates the success layout into an alert dialog and puts the server's message in it. Its
     * button opens the login screen and finishes this activity, so going back does not return to
     * the filled form.
     */
    public void showSuccessDialog(String message) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.item_success_reg, null);
        alert.setView(view);

        TextView text = (TextView) view.findViewById(R.id.txtsuccess);
        text.setText(message);
        Button login = (Button) view.findViewById(R.id.btngotologin);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(RegVisitorActivity.this, LoginActivity.class);
                startActivity(i);
                finish();
            }
        });
        alert.create().show();
    }

    @Override
    public void onResult(String result, String tag, String... args) {
        // Only code 1 counts as success. A failed country lookup is ignored silently, while a
        // failed registration shows the server's desc.
        try {
            JSONObject jo = new JSONObject(result);
            String code = jo.getString("code");
            String desc = jo.getString("desc");
            if (code.equals("1")) {
                if (tag.equals("getcountry")) {
                    countries = AppUtils.jsonToHashMapList(jo.getJSONArray("data"));
                    populateCountrySpinner();
                } else if (tag.equals("register")) {
                    showSuccessDialog(desc);
                    clearFields();
                }

            } else {

                if (tag.equals("register")) {

                    AppUtils.showMessageDialog(RegVisitorActivity.this, getResources().getString(R.string.app_name), desc + "");
                }

            }
        } catch (Exception e) {
            // Malformed JSON, missing code or desc keys, and errors inside the handlers all end
            // here, with the raw reply appended to the toast.
            Toast.makeText(this, "خطا اثنا معالجة البيانات!" + result, Toast.LENGTH_SHORT).show();
        }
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
        ActionRequestTask task = new ActionRequestTask(RegVisitorActivity.this, params, null, "getcountry");
        task.callback = RegVisitorActivity.this;
        task.execute(urlAndMethod);
    }

    /**
     * The placeholder takes position 0 and the names follow in list order, so entry p names
     * countries row p - 1. A null or empty list leaves the spinner as it was.
     */
    public void populateCountrySpinner(){
        if(countries!=null && countries.size()>0) {
            ArrayList<String> countryNames=new ArrayList<>();
            countryNames.add("اختر الدولة");
            for(int i=0;i<countries.size();i++){
                countryNames.add(countries.get(i).get("country_name"));
            }
            ArrayAdapter adapter=new ArrayAdapter(RegVisitorActivity.this,android.R.layout.simple_spinner_dropdown_item,countryNames);
            countrySpinner.setAdapter(adapter);

        }

    }

    /**
     * Resets only the three text fields. The country spinner and the gender choice keep their
     * values for the next entry.
     */
    public void clearFields(){
        fullNameField.setText("");
        lastNameField.setText("");
        mobileField.setText("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_visitor);
        initViews();
        loadCountries();
    }

    public void register(View v){

        String fullName=fullNameField.getText().toString();
        String lastName=lastNameField.getText().toString();
        String mobile=mobileField.getText().toString();

        int gend=genderGroup.getCheckedRadioButtonId();

        // Every field is required. Empty text, no checked gender button, or a spinner position of
        // 0 (the placeholder) or -1 (no adapter) shows one message and sends nothing. Text is not
        // trimmed.
        if(fullName.equals("") || lastName.equals("") || mobile.equals("") || countrySpinner.getSelectedItemPosition()<=0 || (gend!=R.id.male && gend!=R.id.female)){
            AppUtils.showMessageDialog(RegVisitorActivity.this,"","جميع البيانات مطلوبة");
        }else {

            String gender="";
            if(gend==R.id.male)
                gender="ذكر";
            else
                gender="انثى";

            // Position p maps to countries row p - 1; for example, position 2 sends the id of row
            // 1.
            String country=countries.get(countrySpinner.getSelectedItemPosition()-1).get("id");

            HashMap<String,String> params=new HashMap<>();
            params.put("fname",fullName);
            params.put("lname",lastName);
            params.put("country",country);
            params.put("gender",gender);
            params.put("mobile",mobile);

            String[] urlAndMethod = AppUtils.pairOf("registervisitor", "POST");
            // Tagged register, which onResult matches to show the success dialog and clear the
            // fields, or the failure message.
            ActionRequestTask task = new ActionRequestTask(RegVisitorActivity.this, params, null, "register");
            task.callback = RegVisitorActivity.this;
            task.execute(urlAndMethod);

        }

    }

    public void selectDate(View dateField) {

        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        final EditText date=(EditText)dateField;
        DatePickerDialog datePickerDialog = new DatePickerDialog(RegVisitorActivity.this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {

                        // DatePicker months are zero-based, hence the added 1, and both parts are
                        // padded to two digits. For example, monthOfYear 8 and dayOfMonth 3 become
                        // 09 and 03, giving year-09-03.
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
}
