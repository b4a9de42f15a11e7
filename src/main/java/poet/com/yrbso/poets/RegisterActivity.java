/*
 * Runs a registration form whose spinners are filled from the server in a cascade. onCreate
 * requests countries and the catadeeb list. Choosing a country requests its cities, and choosing a
 * city requests its places. Each reply returns through onResult, which stores the rows in the
 * matching list field and rebuilds that spinner. Every spinner puts a placeholder at position 0,
 * so position p maps to list row p - 1, which register relies on when it turns selections into
 * ids. register sends the form only when every field except about is filled, and success shows a
 * dialog leading to LoginActivity.
 */
package poet.com.yrbso.poets;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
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

public class RegisterActivity extends AppCompatActivity implements ResultCallback {

    private EditText fullNameField, lastNameField, placeField, mobileField, birthDateField, dateSwField,aboutField;
    private Spinner countrySpinner, citySpinner,placeSpinner,catadeebSpinner;
    private RadioGroup genderGroup;
    /**
     * Rows from the four lookup replies, each null until its reply is handled. cities and places
     * are replaced whenever a new country or city is chosen.
     */
    private ArrayList<HashMap<String, String>> countries, cities,places,catadeebs;

    /**
     * Requests the cities of one country under the getcity tag. The reply replaces cities and
     * rebuilds the city spinner, which resets its selection to the placeholder.
     */
    public void loadCities(String countryId){
        HashMap<String, String> params=new HashMap<>();
        params.put("country_id",countryId);
        String[] urlAndMethod = AppUtils.pairOf("getcity", "POST");
        ActionRequestTask task = new ActionRequestTask(RegisterActivity.this, params, null, "getcity");
        task.callback = RegisterActivity.this;
        task.execute(urlAndMethod);
    }

    @Override
    public void onResult(String result, String tag, String... args) {
        // Only code 1 counts as success, and each successful tag updates one list and its spinner.
        // Failures are reported only for register, so a failed lookup leaves that spinner as it
        // was.
        try {
            JSONObject jo = new JSONObject(result);
            String code = jo.getString("code");
            String desc = jo.getString("desc");
            if (code.equals("1")) {
                if (tag.equals("getcountry")) {
                    countries = AppUtils.jsonToHashMapList(jo.getJSONArray("data"));
                    populateCountries();
                } else if (tag.equals("getcity")) {
                    cities = AppUtils.jsonToHashMapList(jo.getJSONArray("data"));
                    populateCities();
                }else if (tag.equals("getplaces")) {
                    places = AppUtils.jsonToHashMapList(jo.getJSONArray("data"));
                    populatePlaces();
                } else if (tag.equals("register")) {
                    showSuccessDialog(desc);
                    clearFields();
                }else if (tag.equals("getcatadeeb")) {
                    catadeebs = AppUtils.jsonToHashMapList(jo.getJSONArray("data"));
                    populateCatadeebs();
                }

            } else {

                if (tag.equals("register")) {

                    AppUtils.showMessageDialog(RegisterActivity.this, getResources().getString(R.string.app_name), desc + "");
                }

            }
        } catch (Exception e) {
            // Non-JSON bodies, missing keys and errors inside the handlers all end here, with the
            // raw reply appended to the toast.
            Toast.makeText(this, "خطا اثنا معالجة البيانات!" + result, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests the places of one city under the getplaces tag, which onResult answers by
     * rebuilding the place spinner.
     */
    public void loadPlaces(String cityId){
        HashMap<String, String> params=new HashMap<>();
        params.put("city_id",cityId);
        String[] urlAndMethod = AppUtils.pairOf("getplaces", "POST");
        ActionRequestTask task = new ActionRequestTask(RegisterActivity.this, params, null, "getplaces");
        task.callback = RegisterActivity.this;
        task.execute(urlAndMethod);
    }

    /**
     * Puts the server's message in an inflated success dialog. Its button opens the login screen
     * and finishes this activity, so going back does not return to the form.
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
                i.setClass(RegisterActivity.this, LoginActivity.class);
                startActivity(i);
                finish();
            }
        });
        alert.create().show();
    }

    public void initViews() {
        aboutField=(EditText)findViewById(R.id.about);
        catadeebSpinner=(Spinner)findViewById(R.id.catadeeb);
        placeSpinner=(Spinner)findViewById(R.id.places);
        genderGroup = (RadioGroup) findViewById(R.id.gender);
        fullNameField = (EditText) findViewById(R.id.fullname);
        lastNameField = (EditText) findViewById(R.id.lastname);
        placeField = (EditText) findViewById(R.id.place);
        mobileField = (EditText) findViewById(R.id.mobile);
        birthDateField = (EditText) findViewById(R.id.bd);
        dateSwField = (EditText) findViewById(R.id.datesw);
        countrySpinner = (Spinner) findViewById(R.id.county);
        citySpinner = (Spinner) findViewById(R.id.city);
        // Position 0 is the placeholder and is skipped, including the selection the spinner
        // reports when its adapter is set, so cities are requested only for a real country.
        // Position p sends the id of countries row p - 1; position 3, for example, sends row 2.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position>0){
                    String countryId=countries.get(position-1).get("id");
                    loadCities(countryId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Choosing a city loads its places; an empty reply leaves the place spinner with its
        // placeholder alone.
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position>0){
                    String cityId=cities.get(position-1).get("id");
                    loadPlaces(cityId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }

    /**
     * Fetches the catadeeb list with no parameters; the reply fills catadeebSpinner through
     * populateCatadeebs.
     */
    public void loadCatadeebs() {
        HashMap<String, String> params = new HashMap<>();
        String[] urlAndMethod = AppUtils.pairOf("getcatadeeb", "POST");
        ActionRequestTask task = new ActionRequestTask(RegisterActivity.this, params, null, "getcatadeeb");
        task.callback = RegisterActivity.this;
        task.execute(urlAndMethod);
    }

    public void loadCountries() {
        HashMap<String, String> params = new HashMap<>();
        String[] urlAndMethod = AppUtils.pairOf("getcountry", "POST");
        ActionRequestTask task = new ActionRequestTask(RegisterActivity.this, params, null, "getcountry");
        task.callback = RegisterActivity.this;
        task.execute(urlAndMethod);
    }

    /**
     * Placeholder first, then each country_name in list order. A null or empty list leaves the
     * spinner without an adapter, so register's position check fails.
     */
    public void populateCountries() {
        if (countries != null && countries.size() > 0) {
            ArrayList<String> countryNames = new ArrayList<>();
            countryNames.add("اختر الدولة");
            for (int i = 0; i < countries.size(); i++) {
                countryNames.add(countries.get(i).get("country_name"));
            }
            ArrayAdapter adapter = new ArrayAdapter(RegisterActivity.this, android.R.layout.simple_spinner_dropdown_item, countryNames);
            countrySpinner.setAdapter(adapter);

        }

    }

    public void populateCatadeebs() {
        if (catadeebs != null && catadeebs.size() > 0) {
            ArrayList<String> catadeebNames = new ArrayList<>();
            // The placeholder fills position 0 so that index p - 1 lines up with catadeebs.
            catadeebNames.add("اختر موهبة الاديب");
            for (int i = 0; i < catadeebs.size(); i++) {
                catadeebNames.add(catadeebs.get(i).get("name"));
            }
            ArrayAdapter adapter = new ArrayAdapter(RegisterActivity.this, android.R.layout.simple_spinner_dropdown_item, catadeebNames);
            catadeebSpinner.setAdapter(adapter);

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initViews();
        loadCountries();
        loadCatadeebs();
    }

    /**
     * Unlike populateCountries, an empty city list still replaces the adapter with only the
     * placeholder, so cities from an earlier country stop being selectable.
     */
    public void populateCities() {
        if (cities != null) {
            ArrayList<String> cityNames = new ArrayList<>();
            cityNames.add("اختر المدينة");
            for (int i = 0; i < cities.size(); i++) {
                cityNames.add(cities.get(i).get("city_name"));
            }
            ArrayAdapter adapter = new ArrayAdapter(RegisterActivity.this, android.R.layout.simple_spinner_dropdown_item, cityNames);
            citySpinner.setAdapter(adapter);

        }

    }

    /**
     * Same placeholder-first layout as the city spinner, read from the place_name key, and it
     * rebuilds even when the list is empty.
     */
    public void populatePlaces() {
        if (places != null) {
            ArrayList<String> placeNames = new ArrayList<>();
            placeNames.add("اختر المديرية");
            for (int i = 0; i < places.size(); i++) {
                placeNames.add(places.get(i).get("place_name"));
            }
            ArrayAdapter adapter = new ArrayAdapter(RegisterActivity.this, android.R.layout.simple_spinner_dropdown_item, placeNames);
            placeSpinner.setAdapter(adapter);

        }

    }

    /**
     * Clears six text inputs. The about field, the spinners and the gender choice keep their
     * values.
     */
    public void clearFields() {
        fullNameField.setText("");
        lastNameField.setText("");
        mobileField.setText("");
        placeField.setText("");
        birthDateField.setText("");
        dateSwField.setText("");
    }

    public void register(View v) {

        String fullName = fullNameField.getText().toString();
        String lastName = lastNameField.getText().toString();
        String place = placeField.getText().toString();
        String mobile = mobileField.getText().toString();
        String birthDate = birthDateField.getText().toString();
        String dateSw = dateSwField.getText().toString();

        int gend = genderGroup.getCheckedRadioButtonId();

        // All four spinners must be past position 0, which also rejects -1 when a spinner has no
        // adapter yet, and one gender button must be checked. Every text field except about must
        // be non-empty; text is not trimmed, so a lone space passes.
        if (fullName.equals("") || lastName.equals("") || place.equals("") || mobile.equals("") || birthDate.equals("") || dateSw.equals("") || countrySpinner.getSelectedItemPosition() <= 0 || citySpinner.getSelectedItemPosition() <= 0 || placeSpinner.getSelectedItemPosition() <= 0 ||(gend != R.id.male && gend != R.id.female) || catadeebSpinner.getSelectedItemPosition() <=0) {
            AppUtils.showMessageDialog(RegisterActivity.this, "", "جميع البيانات مطلوبة");
        } else {

            String gender = "";
            if (gend == R.id.male)
                gender = "ذكر";
            else
                gender = "انثى";

            // Each spinner position is one past its list row. For example, city position 1 reads
            // cities row 0, and catadeeb position 5 reads catadeebs row 4.
            String country = countries.get(countrySpinner.getSelectedItemPosition() - 1).get("id");
            String city = cities.get(citySpinner.getSelectedItemPosition() - 1).get("id");
            String placeId = places.get(placeSpinner.getSelectedItemPosition() - 1).get("id");
            String catadeeb = catadeebs.get(catadeebSpinner.getSelectedItemPosition() - 1).get("id");


            HashMap<String, String> params = new HashMap<>();
            // The keys differ from the visitor forms: the name goes under fullname and the country
            // under ctryid. place carries the typed text, while placeid carries the chosen place's
            // id.
            params.put("fullname", fullName);
            params.put("lname", lastName);
            params.put("ctryid", country);
            params.put("cityid", city);
            params.put("place", place);
            params.put("bd", birthDate);
            params.put("gender", gender);
            params.put("dsw", dateSw);
            params.put("mobile", mobile);
            params.put("placeid", placeId);
            params.put("catadeebid", catadeeb);
            // about is sent even when empty, since the check above skips it.
            params.put("about", aboutField.getText().toString());

            String[] urlAndMethod = AppUtils.pairOf("register", "POST");
            ActionRequestTask task = new ActionRequestTask(RegisterActivity.this, params, null, "register");
            task.callback = RegisterActivity.this;
            task.execute(urlAndMethod);

        }

    }

    public void selectDate(View dateField) {

        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        final EditText date = (EditText) dateField;
        DatePickerDialog datePickerDialog = new DatePickerDialog(RegisterActivity.this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {

                        // DatePicker months are zero-based, so 1 is added before padding month and
                        // day to two digits. For example, monthOfYear 11 and dayOfMonth 7 give 12
                        // and 07, written as year-12-07.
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
