/*
 * Runs the profile screen. It loads the login name, the country list, the catadeeb list and the
 * stored profile from the server, fills the form with them, and sends edits of the profile, login
 * name and password back. Every request is an ActionRequestTask tagged with a name that onResult
 * branches on. onResult parses the JSON reply and passes it to a spinner filler, to the form
 * filler or to a message dialog. The country, city and place spinners form a chain: picking a
 * country requests its cities, and picking a city requests its places. storedInfo lets each
 * refilled spinner reselect the saved value, and picked gallery images are collected as paths,
 * shown in a grid and sent with the profile.
 */
package poet.com.yrbso.poets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

import poet.com.yrbso.poets.helper.DbHelper;
import poet.com.yrbso.poets.network.ActionRequestTask;
import poet.com.yrbso.poets.network.AppUtils;
import poet.com.yrbso.poets.network.ResultCallback;

/**
 * Acts as the ResultCallback for each of its own requests, so every server reply of this screen is
 * handled by onResult on this instance.
 */
public class ProfileActivity extends AppCompatActivity implements ResultCallback {

    private EditText aboutField;
    private EditText usernameField;
    private EditText currentPassField;
    private EditText newPassField;
    private EditText confirmPassField;
    /**
     * Each of these four lists holds the rows of one server reply, in the same order as its
     * spinner's entries but shifted by one, because position 0 of every spinner is a prompt; list
     * index equals spinner position minus 1.
     */
    private ArrayList<HashMap<String, String>> countries;
    private ArrayList<HashMap<String, String>> cities;
    private ArrayList<HashMap<String, String>> catadeebs;
    private ArrayList<HashMap<String, String>> places;
    private Spinner catadeebSpinner;
    private Spinner placesSpinner;
    private RadioGroup genderGroup;
    private EditText fullNameField;
    private EditText lastNameField;
    private EditText placeField;
    private EditText mobileField;
    private EditText birthDateField;
    private EditText workStartDateField;
    private Spinner countrySpinner;
    private Spinner citySpinner;
    private Button selectImagesButton;
    /**
     * A constant initializer makes this usable as a switch case label in onActivityResult, where
     * it marks replies from the image picker.
     */
    private final int pickRequestCode = 1;
    private LinearLayout imagesLayout;
    private GridView imagesGrid;

    /**
     * Paths of picked images after compression, in pick order; the grid adapter is given this same
     * list and register turns it into files for upload.
     */
    private ArrayList<String> imagePaths;
    public DbHelper dbHelper;
    /**
     * Starts empty rather than null so fillCitySpinner and fillPlaceSpinner can look up stored ids
     * before the profile reply arrives; populateForm replaces it with the first profile row.
     */
    private HashMap<String, String> storedInfo = new HashMap<>();

    /**
     * Maps a row id to its position in one of the four lists; callers add 1 to get the spinner
     * position.
     */
    public int indexOfId(ArrayList<HashMap<String, String>> list, String id) {
        // No match, like an empty or null list, returns -1.
        return AppUtils.findIndexById(id, list);
    }

    /**
     * Requests the cities of one country; a successful getcity reply replaces cities and refills
     * the city spinner. Called by the country listener for each real country chosen.
     */
    public void loadCities(String countryId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("country_id", countryId);
        String[] urlAndMethod = AppUtils.pairOf("getcity", "POST");
        // The null argument is the file array; only register passes files.
        ActionRequestTask task = new ActionRequestTask(this, params, null, "getcity");
        task.callback = this;
        task.execute(urlAndMethod);
    }

    /**
     * Only a code of "1" counts as success. Any other code shows the reply's desc in a dialog,
     * whatever the tag. A missing code or desc key, or a body that is not JSON, lands in the
     * catch, which shows a toast with the raw reply appended. A success with an unknown tag does
     * nothing.
     */
    @Override
    public void onResult(String result, String tag, String... args) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            String code = jsonObject.getString("code");
            String desc = jsonObject.getString("desc");
            if (code.equals("1")) {
                if (tag.equals("getusername")) {
                    usernameField.setText(jsonObject.get("username").toString());
                } else if (tag.equals("updateusername")) {
                    AppUtils.showMessageDialog(this, "تحديث اسم الدخول", desc);
                } else if (tag.equals("updatepass")) {
                    AppUtils.showMessageDialog(this, "تحديث كلمة السر", desc);
                } else if (tag.equals("getcountry")) {
                    // Each list reply replaces the whole list and rebuilds its spinner, so an
                    // earlier selection index no longer applies.
                    countries = AppUtils.jsonToHashMapList(jsonObject.getJSONArray("data"));
                    fillCountrySpinner();
                } else if (tag.equals("getcity")) {
                    cities = AppUtils.jsonToHashMapList(jsonObject.getJSONArray("data"));
                    fillCitySpinner();
                } else if (tag.equals("getplaces")) {
                    places = AppUtils.jsonToHashMapList(jsonObject.getJSONArray("data"));
                    fillPlaceSpinner();
                } else if (tag.equals("register")) {
                    AppUtils.showMessageDialog(this, getResources().getString(R.string.app_name), desc + "");
                } else if (tag.equals("getcatadeeb")) {
                    catadeebs = AppUtils.jsonToHashMapList(jsonObject.getJSONArray("data"));
                    fillCatadeebSpinner();
                } else if (tag.equals("getadeebinfo")) {
                    // populateForm uses only the first row of the data array.
                    populateForm(AppUtils.jsonToHashMapList(jsonObject.getJSONArray("data")));
                } else if (tag.equals("updateadeebinfo")) {
                    AppUtils.showMessageDialog(this, getResources().getString(R.string.app_name), desc + "");
                }
            } else {
                AppUtils.showMessageDialog(this, getResources().getString(R.string.app_name), desc + "");
            }
        } catch (Exception ex) {
            Toast.makeText(this, "خطا اثنا معالجة البيانات!" + result, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds one File per path, in the same order; an empty list gives an empty array.
     */
    public File[] toFiles(ArrayList<String> imagePathsList) {
        File[] imgs = new File[imagePathsList.size()];
        for (int ctr = 0; ctr < imagePathsList.size(); ctr++) {
            imgs[ctr] = new File(imagePathsList.get(ctr));
        }
        return imgs;
    }

    /**
     * Requests the places of one city; a successful getplaces reply replaces places and refills
     * the place spinner, which reselects the stored place_id.
     */
    public void loadPlaces(String cityId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("city_id", cityId);
        String[] urlAndMethod = AppUtils.pairOf("getplaces", "POST");
        ActionRequestTask task = new ActionRequestTask(this, params, null, "getplaces");
        task.callback = this;
        task.execute(urlAndMethod);
    }

    /**
     * Copies the first profile row into the form and keeps it in storedInfo for the later city and
     * place refills. Spinner selections use index + 1 to skip the prompt: a catadeeb id at list
     * index 2 selects position 3. A null or empty list leaves the form unchanged.
     */
    public void populateForm(ArrayList<HashMap<String, String>> list) {
        if (list != null && list.size() > 0) {
            HashMap<String, String> item = list.get(0);
            storedInfo = item;
            aboutField.setText(item.get("about"));
            // The stored gender is compared with the same string register sends for the male
            // button; any other value checks the female button.
            if (item.get("gender").equals("ذكر")) {
                RadioButton btn = (RadioButton) findViewById(R.id.male);
                btn.setChecked(true);
            } else {
                RadioButton btn = (RadioButton) findViewById(R.id.female);
                btn.setChecked(true);
            }
            workStartDateField.setText(item.get("date_start_work"));
            birthDateField.setText(item.get("date_bd"));
            mobileField.setText(item.get("mobile"));

            int index = indexOfId(catadeebs, item.get("catadeeb_id"));
            // If the list has not arrived yet, the lookup returns -1 and nothing is selected.
            if (index >= 0) {
                catadeebSpinner.setSelection(index + 1);
            }
            placeField.setText(item.get("place"));
            // places only fills after a city is chosen, so when the profile first arrives this
            // lookup usually finds nothing, and the place is selected later by fillPlaceSpinner
            // through storedInfo.
            index = indexOfId(places, item.get("place_id"));
            if (index >= 0) {
                placesSpinner.setSelection(index + 1);
            }

            // Selecting a city or country here fires the spinner listeners, which start a fresh
            // places or cities request. That reply rebuilds the spinner and selects the stored
            // city or place again.
            index = indexOfId(cities, item.get("city_id"));
            if (index >= 0) {
                citySpinner.setSelection(index + 1);
            }

            // A country can be selected here only if the getcountry reply has already filled
            // countries; otherwise the country spinner stays at its prompt.
            index = indexOfId(countries, item.get("country_id"));
            if (index >= 0) {
                countrySpinner.setSelection(index + 1);
            }

            lastNameField.setText(item.get("last_name"));
            fullNameField.setText(item.get("full_name"));


        }
    }

    /**
     * Binds every view field and attaches the listeners. It must run before any request goes out,
     * because the reply handlers write into these views. It also creates imagePaths and the
     * DbHelper.
     */
    public void initViews() {
        imagePaths = new ArrayList<>();
        selectImagesButton = (Button) findViewById(R.id.btnselectimages);
        selectImagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system picker for one image from external media; the choice returns to
                // onActivityResult under pickRequestCode.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(photoPickerIntent, pickRequestCode);
            }
        });
        imagesLayout = (LinearLayout) findViewById(R.id.lnrImages);
        imagesGrid = (GridView)findViewById(R.id.grddisplayimgs);

        dbHelper = new DbHelper(this);
        aboutField = (EditText) findViewById(R.id.about);
        usernameField = (EditText) findViewById(R.id.username);
        currentPassField = (EditText) findViewById(R.id.currpass);
        newPassField = (EditText) findViewById(R.id.newpass);
        confirmPassField = (EditText) findViewById(R.id.cnewpass);
        catadeebSpinner = (Spinner) findViewById(R.id.catadeeb);
        placesSpinner = (Spinner) findViewById(R.id.places);
        genderGroup = (RadioGroup) findViewById(R.id.gender);
        fullNameField = (EditText) findViewById(R.id.fullname);
        lastNameField = (EditText) findViewById(R.id.lastname);
        placeField = (EditText) findViewById(R.id.place);
        mobileField = (EditText) findViewById(R.id.mobile);
        birthDateField = (EditText) findViewById(R.id.bd);
        workStartDateField = (EditText) findViewById(R.id.datesw);
        countrySpinner = (Spinner) findViewById(R.id.county);
        citySpinner = (Spinner) findViewById(R.id.city);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt and starts no request; any other position shifts down
                // by one to index countries, so position 2 reads countries[1].
                if (position > 0) {
                    position--;
                    String countryId = countries.get(position).get("id");
                    loadCities(countryId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Uses the same offset as the country listener; each real city choice sends a
                // places request, whose reply replaces places.
                if (position > 0) {
                    position--;
                    String cityId = cities.get(position).get("id");
                    loadPlaces(cityId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Puts a prompt first and one name per row after it, so names line up with countries at offset
     * 1. A null or empty list leaves the old adapter in place.
     */
    public void fillCountrySpinner() {
        if (countries != null && countries.size() > 0) {
            ArrayList<String> countryNames = new ArrayList<>();
            countryNames.add("اختر الدولة");
            for (int ctr = 0; ctr < countries.size(); ctr++) {
                countryNames.add(countries.get(ctr).get("country_name"));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item, countryNames);
            countrySpinner.setAdapter(adapter);
        }
    }

    public void fillCatadeebSpinner() {
        if (catadeebs != null && catadeebs.size() > 0) {
            ArrayList<String> catadeebNames = new ArrayList<>();
            catadeebNames.add("اختر موهبة الاديب");
            for (int ctr = 0; ctr < catadeebs.size(); ctr++) {
                catadeebNames.add(catadeebs.get(ctr).get("name"));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item, catadeebNames);
            catadeebSpinner.setAdapter(adapter);
        }
    }

    /**
     * Unlike the country and catadeeb fillers, this one also runs on an empty list, leaving only
     * the prompt, so a country with no cities clears the old city names.
     */
    public void fillCitySpinner() {
        if (cities != null) {
            ArrayList<String> cityNames = new ArrayList<>();
            cityNames.add("اختر المدينة");
            for (int ctr = 0; ctr < cities.size(); ctr++) {
                cityNames.add(cities.get(ctr).get("city_name"));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item, cityNames);
            citySpinner.setAdapter(adapter);
            // A stored city_id at list index 4 selects position 5; when the lookup misses, its -1
            // becomes 0, the prompt.
            citySpinner.setSelection(indexOfId(cities, storedInfo.get("city_id")) + 1);
        }
    }

    public void fillPlaceSpinner() {
        if (places != null) {
            ArrayList<String> placeNames = new ArrayList<>();
            placeNames.add("اختر المديرية");
            for (int ctr = 0; ctr < places.size(); ctr++) {
                placeNames.add(places.get(ctr).get("place_name"));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item, placeNames);
            placesSpinner.setAdapter(adapter);
            // Uses the same reselection for the place; no further request follows, since the place
            // spinner has no listener.
            placesSpinner.setSelection(indexOfId(places, storedInfo.get("place_id")) + 1);
        }
    }

    /**
     * Handles the picker reply. It reads the file path column for the chosen content Uri,
     * compresses the image through AppUtils and appends the resulting path. A cancelled pick, an
     * empty cursor or a row without that column adds nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case pickRequestCode:
                if (resultCode == RESULT_OK) {
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor =
                           getContentResolver().query(selectedImage,
                                    filePathColumn, null, null, null);
                    if (cursor != null && cursor.getCount() >= 1) {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        if (columnIndex >= 0) {
                            String picturePath = cursor.getString(columnIndex);
                            picturePath = AppUtils.compressImage(picturePath);
                            imagePaths.add(picturePath);
                            // A new adapter over the whole list is set after each pick, so the
                            // grid redraws every picked image, not only the newest.
                            ImageAdapter adapter = new ImageAdapter(this, imagePaths);
                            imagesGrid.setAdapter(adapter);
                            AppUtils.setGridViewHeight(imagesGrid, 3);
                        }
                    }
                    // Once the cursor exists it is closed on every branch, including when it had
                    // no rows.
                    if (cursor != null) cursor.close();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        initViews();
        loadUsername();
        loadCountries();
        loadCatadeebs();
        loadProfile();
    }

    /**
     * Sends an empty parameter map; a successful getadeebinfo reply is passed to populateForm.
     */
    public void loadProfile() {
        HashMap<String, String> params = new HashMap<>();
        String[] urlAndMethod = AppUtils.pairOf("getadeebinfo", "POST");
        ActionRequestTask task = new ActionRequestTask(this, params, null, "getadeebinfo");
        task.callback = this;
        task.execute(urlAndMethod);
    }

    public void loadCatadeebs() {
        HashMap<String, String> params = new HashMap<>();
        String[] urlAndMethod = AppUtils.pairOf("getcatadeeb", "POST");
        ActionRequestTask task = new ActionRequestTask(this, params, null, "getcatadeeb");
        task.callback = this;
        task.execute(urlAndMethod);
    }

    public void loadCountries() {
        HashMap<String, String> params = new HashMap<>();
        String[] urlAndMethod = AppUtils.pairOf("getcountry", "POST");
        ActionRequestTask task = new ActionRequestTask(this, params, null, "getcountry");
        task.callback = this;
        task.execute(urlAndMethod);
    }

    /**
     * Sends the edited profile under the updateadeebinfo tag. Every text field except about, each
     * spinner past its prompt and one of the two gender buttons are required; if any is missing,
     * one dialog is shown and nothing is sent.
     */
    public void register(View view) {
        String fullname = fullNameField.getText().toString();
        String lastname = lastNameField.getText().toString();
        String place = placeField.getText().toString();
        String mobile = mobileField.getText().toString();
        String birthdate = birthDateField.getText().toString();
        String dateSW = workStartDateField.getText().toString();
        int selectedGenderId = genderGroup.getCheckedRadioButtonId();
        if (fullname.equals("") || lastname.equals("") ||
                place.equals("") || mobile.equals("") || birthdate.equals("") || dateSW.equals("")
                || countrySpinner.getSelectedItemPosition() <= 0 || citySpinner.getSelectedItemPosition() <= 0 ||
                placesSpinner.getSelectedItemPosition() <= 0 || (selectedGenderId != R.id.male && selectedGenderId != R.id.female)
                || catadeebSpinner.getSelectedItemPosition() <= 0) {
            AppUtils.showMessageDialog(this, "", "جميع البيانات مطلوبة");
        } else {
            // Starts with the female value; this branch is reached only when one of the two gender
            // buttons is checked.
            String gender = "انثى";
            if (selectedGenderId == R.id.male) {
                gender = "ذكر";
            }
            // Every spinner position is at least 1 here, so subtracting 1 gives a valid list
            // index: position 1 maps to the first row.
            String countryId = countries.get(countrySpinner.getSelectedItemPosition() - 1).get("id");
            String cityId = cities.get(citySpinner.getSelectedItemPosition() - 1).get("id");
            String placeId = places.get(placesSpinner.getSelectedItemPosition() - 1).get("id");
            String catadeebId = catadeebs.get(catadeebSpinner.getSelectedItemPosition() - 1).get("id");
            HashMap<String, String> params = new HashMap<>();
            params.put("fullname", fullname);
            params.put("lname", lastname);
            params.put("ctryid", countryId);
            params.put("cityid", cityId);
            params.put("place", place);
            params.put("bd", birthdate);
            params.put("gender", gender);
            params.put("dsw", dateSW);
            params.put("mobile", mobile);
            params.put("placeid", placeId);
            params.put("catadeebid", catadeebId);
            params.put("about", aboutField.getText().toString());
            // idget comes from the stored client_id preference, not from the form.
            params.put("idget", AppUtils.getPref(this, "client_id"));
            // Every image picked while this screen is open is attached to the request.
            File[] imgs = toFiles(imagePaths);
            String[] urlAndMethod = AppUtils.pairOf("updateadeebinfo", "POST");
            ActionRequestTask task = new ActionRequestTask(this, params, imgs, "updateadeebinfo");
            task.callback = this;
            task.execute(urlAndMethod);
        }
    }

    public void loadUsername() {
        HashMap<String, String> params = new HashMap<>();
        String[] urlAndMethod = AppUtils.pairOf("getusername", "POST");
        ActionRequestTask task = new ActionRequestTask(this, params, null, "getusername");
        task.callback = this;
        task.execute(urlAndMethod);
    }

    /**
     * Opens a date picker that starts at today and writes the chosen date into the tapped view,
     * which must be an EditText. The picker's months start at 0, so 1 is added, and month and day
     * are padded to two digits: month 2 and day 5 become 03 and 05, giving year-03-05.
     */
    public void selectDate(final View view) {
        Calendar mcurrentDate = Calendar.getInstance();
        int mYear = mcurrentDate.get(Calendar.YEAR);
        int mMonth = mcurrentDate.get(Calendar.MONTH);
        int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);
        final EditText field = (EditText) view;
        DatePickerDialog mDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                String month = (selectedmonth + 1) + "";
                if ((selectedmonth + 1) < 10) {
                    month = "0" + month;
                }
                String day = selectedday + "";
                if (selectedday < 10) {
                    day = "0" + day;
                }
                field.setText(selectedyear + "-" + month + "-" + day);
            }
        }, mYear, mMonth, mDay);
        mDatePicker.show();
    }

    /**
     * Checks the three fields in order and stops at the first problem with its own dialog; all
     * three values are sent only when the new password and its confirmation match.
     */
    public void updatePass(View view) {
        String currpass = currentPassField.getText().toString();
        String newPass = newPassField.getText().toString();
        String conewPass = confirmPassField.getText().toString();
        if (currpass.equals("")) {
            AppUtils.showMessageDialog(this, "تحديث كلمة السر", "يجب كتابة كلمة السر الحالية");
        } else if (newPass.equals("")) {
            AppUtils.showMessageDialog(this, "تحديث كلمة السر", "يجب كتابة كلمة السر الجديدة");
        } else if (conewPass.equals("")) {
            AppUtils.showMessageDialog(this, "تحديث كلمة السر", "يجب كتابة تاكيد كلمة السر الجديدة");
        } else if (!newPass.equals(conewPass)) {
            AppUtils.showMessageDialog(this, "تحديث كلمة السر", "كلمة السر الجديدة غير متطابقة");
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put("currpass", currpass);
            params.put("newpass", newPass);
            params.put("cnewpass", conewPass);
            String[] urlAndMethod = AppUtils.pairOf("updatepass", "POST");
            ActionRequestTask task = new ActionRequestTask(this, params, null, "updatepass");
            task.callback = this;
            task.execute(urlAndMethod);
        }
    }

    public void updateUsername(View view) {
        String username = usernameField.getText().toString();
        // Any name shorter than six characters, the empty one included, is refused before a
        // request is made.
        if (username.equals("") || username.length() < 6) {
            AppUtils.showMessageDialog(this, "", "يجب كتابة اسم الدخول، يجب ان لا يقل طول اسم الدخول عن ستة رموز");
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put("username", username);
            String[] urlAndMethod = AppUtils.pairOf("updateusername", "POST");
            ActionRequestTask task = new ActionRequestTask(this, params, null, "updateusername");
            task.callback = this;
            task.execute(urlAndMethod);
        }
    }

    /**
     * Shows the picked image paths in the grid, one thumbnail per path.
     */
    public class ImageAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<String> images;
        private LayoutInflater inflater;

        public ImageAdapter(Context context, ArrayList<String> images) {
            this.context = context;
            this.images = images;
            // The inflater comes from the enclosing activity, not from the context argument.
            this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Views are reused: a row is inflated only when no recycled view is given, and its
            // holder is stored in the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.img_item_gallery, null);
                holder.imageView = (ImageView) convertView.findViewById(R.id.imgItem);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each ImageView's id is set to its position in the list.
            holder.imageView.setId(position);
            try {
                // The whole file is decoded before scaling. A decode failure throws a null pointer
                // error, and the catch clears the view so a recycled one shows no old image.
                Bitmap bm = BitmapFactory.decodeFile(images.get(position));
                // thumbnails are always drawn as 300x300
                bm = Bitmap.createScaledBitmap(bm, 300, 300, true);
                holder.imageView.setImageBitmap(bm);
                holder.imageView.setAdjustViewBounds(true);
            } catch (Throwable e) {
                holder.imageView.setImageDrawable(null);
            }
            // The holder records which position it now shows.
            holder.position = position;
            return convertView;
        }

        /**
         * Caches the row's ImageView so a recycled row skips findViewById.
         */
        class ViewHolder {
            ImageView imageView;
            int position;
        }
    }
}
