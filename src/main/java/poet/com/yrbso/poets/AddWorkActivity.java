/*
 * Builds a form for creating or updating one work record on the server: four text fields, four
 * lookup spinners, a visibility check box and photos from the gallery or camera. onCreate starts
 * four lookup requests. Every reply, like the final save, comes back through onResult, which picks
 * a handler by tag and refills the matching list and spinner. In update mode the stored record is
 * fetched only after the work-type list arrives, and fillForm then maps its ids to spinner
 * positions. Each spinner has a hint at position 0, so position p stands for list index p-1, and
 * add validates the form and posts every field plus the picked images in one request.
 */
package poet.com.yrbso.poets;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import poet.com.yrbso.poets.helper.DbHelper;
import poet.com.yrbso.poets.network.ActionRequestTask;
import poet.com.yrbso.poets.network.ImageGalleryAdapter;
import poet.com.yrbso.poets.network.ResultCallback;

import static poet.com.yrbso.poets.network.AppUtils.compressImage;
import static poet.com.yrbso.poets.network.AppUtils.findIndexById;
import static poet.com.yrbso.poets.network.AppUtils.getPathFromUri;
import static poet.com.yrbso.poets.network.AppUtils.jsonToHashMapList;
import static poet.com.yrbso.poets.network.AppUtils.pairOf;
import static poet.com.yrbso.poets.network.AppUtils.setGridViewHeight;
import static poet.com.yrbso.poets.network.AppUtils.setupToolbar;
import static poet.com.yrbso.poets.network.AppUtils.showMessageDialog;
import static poet.com.yrbso.poets.network.AppUtils.toFiles;

public class AddWorkActivity extends AppCompatActivity implements ResultCallback {
    private Spinner scopeSpinner,subcatSpinner,ageSpinner,catWorkSpinner;
    /**
     * Each list holds the rows behind the spinner of the same kind, in display order, one position
     * behind the spinner because of the hint row.
     */
    private ArrayList<HashMap<String, String>> scopes,subcats,ages,catWorks;
    private EditText titleField,reasonField,dateField,contentField;
    private CheckBox isVisibleBox;
    private TextView resultLabel,mainTitle;
    private DbHelper dbHelper;
    /**
     * Target row created in camera() for the camera to write into; it is read back when request
     * code 2 returns.
     */
    private Uri imageUri;
    // request code of the gallery picker; the camera uses 2
    private int pickCode = 1;
    /**
     * Paths returned by compressImage for each picked or captured photo; add sends them as files
     * and the grid shows them.
     */
    private ArrayList<String> imagePaths;
    /**
     * Empty in add mode. In update mode it is set from the "id" extra and is sent as idget with
     * each save.
     */
    private String workId = "";
    /**
     * Subcat id of the loaded record, kept so a later subcat reload can reselect it.
     */
    private String storedSubcatId = "";
    private Button submitButton;

    /**
     * Requests the subcat list for a scope id. The reply arrives in onResult under tag getsubcat
     * and replaces subcats. onCreate calls this with an empty id before any scope is chosen.
     */
    public void loadSubcats(String id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("scopeid", id );
        String[] urlAndMethod = pairOf("getsubcat", "POST");
        ActionRequestTask ar = new ActionRequestTask(AddWorkActivity.this, params, null, "getsubcat");
        ar.callback = AddWorkActivity.this;
        ar.execute(urlAndMethod);
    }

    /**
     * Single callback for every request this activity sends, with the tag naming the request. A
     * code of "1" means success. Any other code shows desc, in the result label for saves and as a
     * toast for the rest. A reply that is not JSON, or lacks code, desc or data, throws and ends
     * in the catch.
     */
    @Override
    public void onResult(String responseString, String tag, String... args) {
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            String code = jsonObject.getString("code");
            String desc = jsonObject.getString("desc");
            Log.w("mdata",responseString);
            if (code.equals("1")) {
                if (tag.equals("getscope")) {
                    scopes =jsonToHashMapList(jsonObject.getJSONArray("data") );
                    fillScopesSpinner();
                }
                else  if (tag.equals("getsubcat")) {
                    subcats =jsonToHashMapList(jsonObject.getJSONArray("data"));
                    fillSubcatsSpinner();
                }
                else  if (tag.equals("getage")) {
                    ages =jsonToHashMapList(jsonObject.getJSONArray("data"));
                    fillAgesSpinner();
                }
                else  if (tag.equals("getcatswork")) {
                    catWorks =jsonToHashMapList(jsonObject.getJSONArray("data"));
                    fillCatWorksSpinner();
                    // The record is fetched only now, so the work-type list is in place before
                    // fillForm sets its selection.
                    if (!workId.equals("")) loadWork();
                }
                else  if (tag.equals("addwork")) {
                    resultLabel.setText( desc );
                    // This happens only in add mode, and only title and content are cleared; the
                    // selections, date, reason and picked images stay for the next entry.
                    if (workId.equals("")) clearFields();
                }
                else  if (tag.equals("getwork")) {
                    fillForm( jsonToHashMapList(jsonObject.getJSONArray("data")) );
                }
            }
            else {
                if (tag.equals("addwork")) {
                    resultLabel.setText( desc );
                }
                else  Toast.makeText(AddWorkActivity.this, "" + desc, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(AddWorkActivity.this, "خطا اثنا معالجة البيانات!" + responseString, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }



    /**
     * Fills the form from the first row of a getwork reply; a null or empty list changes nothing.
     */
    public void fillForm(ArrayList<HashMap<String, String>> details ){
        if (details != null && details.size() > 0){
            HashMap<String, String> detailsRow = details.get(0);
            titleField.setText( detailsRow.get("title") );
            dateField.setText(detailsRow.get("date_work"));
            reasonField.setText( detailsRow.get("reason") );
            contentField.setText( detailsRow.get("work_content"));
            // Stored before the scope selection below, because a changed scope fires the listener
            // set in initViews, whose subcat reload reselects this id.
            storedSubcatId = detailsRow.get("subcat_id");
            // spinners start with a hint entry, hence the +1
            try{
                // An exception in any of these selections skips the ones after it, leaving those
                // spinners on what they already showed.
                scopeSpinner.setSelection( findIndexById(detailsRow.get("scope_id"),scopes )+1 );
                subcatSpinner.setSelection( findIndexById(detailsRow.get("subcat_id"),subcats )+1 );
                ageSpinner.setSelection( findIndexById(detailsRow.get("age_id"),ages )+1 );
                catWorkSpinner.setSelection( findIndexById(detailsRow.get("catwork_id"),catWorks )+1 );
            }
            catch(Exception ex){
            }
        }
    }

   /**
    * Click handler that saves the form. All four text fields must be non-empty and every spinner
    * must be past its hint; otherwise a dialog shows and nothing is sent.
    */
   public void add(View view){
       String titleValue = titleField.getText().toString();
       String reasonValue = reasonField.getText().toString();
       String dateValue = dateField.getText().toString();
       String contentValue = contentField.getText().toString();

       if (titleValue.equals("") || reasonValue.equals("") || dateValue.equals("")
               || contentValue.equals("")  ||
               scopeSpinner.getSelectedItemPosition() <=0 || subcatSpinner.getSelectedItemPosition() <=0
               || ageSpinner.getSelectedItemPosition() <=0 || catWorkSpinner.getSelectedItemPosition() <=0){
           showMessageDialog(AddWorkActivity.this,"" ,"جميع الحقول مطلوبة");
           return;
       }

       // Position p maps to list index p-1; for example, position 3 reads scopes.get(2).
       String scopeId = scopes.get (scopeSpinner.getSelectedItemPosition()-1 ).get("id");
       String subcatId = subcats.get(subcatSpinner.getSelectedItemPosition()-1 ).get("id");
       String ageId = ages.get(ageSpinner.getSelectedItemPosition()-1 ).get("id");
       String catWorkId = catWorks.get(catWorkSpinner.getSelectedItemPosition()-1 ).get("id");

       HashMap<String, String> params = new HashMap<>();
       params.put("scopeid", scopeId );
       params.put("subcatid", subcatId );
       params.put("ageid", ageId );
       params.put("title", titleValue );
       params.put("reason", reasonValue );
       params.put("datework", dateValue );
       params.put("workcontent", contentValue );
       // Empty for a new work, or the record id when updating.
       params.put("idget", workId );
       params.put("catworkid",catWorkId);
       // A checked box sends "1" and an unchecked one sends an empty string.
       params.put("isvisible", isVisibleBox.isChecked()?"1":"");
       File[] imgFileArray = toFiles(imagePaths);

       String[] urlAndMethod = pairOf("addwork", "POST");
       // The images travel as files in the same request, and the reply comes back under tag
       // addwork.
       ActionRequestTask ar = new ActionRequestTask(AddWorkActivity.this, params, imgFileArray, "addwork");
       ar.callback = AddWorkActivity.this;
       ar.execute(urlAndMethod);
    }


    /**
     * Opens the camera only once CAMERA is granted. Without it, an explanation dialog shows, the
     * permission is requested, and this call returns without opening the camera; a later tap after
     * the grant goes ahead.
     */
    public void camera(View view) {
        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
            showMessageDialog(AddWorkActivity.this, "اذونات","هذه الميزة تتطلب اذن لاستخدام الكامير\u066b لذالك يجب منح التطبيق صلاحية استخدام الكاميرا لالتقاط الصور التي ترغب برفعها للنظام!");
        }
        if(!permissions.isEmpty()){
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 1);
        }else{
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "صورة جديدة");
            values.put(MediaStore.Images.Media.DESCRIPTION, "من الكاميرا");
            // The new media row gives the camera a target URI for the photo. It is kept in
            // imageUri so onActivityResult can read it back.
            imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            // Request code 2 marks camera results in onActivityResult.
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Must run after setContentView because it looks up the views. It also creates imagePaths and
     * dbHelper, which later calls rely on.
     */
    public  void  initViews(){
        isVisibleBox = (CheckBox) findViewById(R.id.isvisible);
        mainTitle =(TextView)findViewById(R.id.maintitle);
        catWorkSpinner = (Spinner) findViewById(R.id.catwork);
        submitButton = (Button) findViewById(R.id.btnsubmit);
        imagePaths = new ArrayList<>();
        dbHelper = new DbHelper(this);
        resultLabel= (TextView)findViewById(R.id.lblresult);
        scopeSpinner = (Spinner) findViewById(R.id.scope);
        subcatSpinner = (Spinner) findViewById(R.id.subcat);
        ageSpinner = (Spinner) findViewById(R.id.age);
        titleField = (EditText)findViewById(R.id.title);
        reasonField = (EditText)findViewById(R.id.reason);
        dateField = (EditText)findViewById(R.id.datework);
        contentField= (EditText)findViewById(R.id.workcontent);
        scopeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the hint, so selecting it sends no request.
                if (position > 0){
                    String scopeId = scopes.get(position-1).get("id");
                    loadSubcats(scopeId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }



    /**
     * Rebuilds the work-type spinner as the hint followed by each name. A null or empty list
     * leaves the old adapter in place.
     */
    public void fillCatWorksSpinner(  ){
        if (catWorks != null && catWorks.size() > 0){
            List<String> categories = new ArrayList<String>();
            categories.add("اختر نوع العمل الادبي");

            for (int i = 0; i < catWorks.size(); i++) {
                categories.add( catWorks.get(i).get("name") );
            }

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, categories);
            catWorkSpinner.setAdapter(dataAdapter);
        }

    }


    /**
     * Same pattern for scopes: the hint at 0, then the names in list order, so position i+1 shows
     * scopes.get(i).
     */
    public void fillScopesSpinner(  ){
        if (scopes != null && scopes.size() > 0){
            List<String> categories = new ArrayList<String>();
            categories.add("اختر المجال الادبي");

            for (int i = 0; i < scopes.size(); i++) {
                categories.add( scopes.get(i).get("name") );
            }

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, categories);
            scopeSpinner.setAdapter(dataAdapter);
        }

    }

    /**
     * Same pattern for ages; nothing changes when ages is null or empty.
     */
    public void fillAgesSpinner(  ){
        if (ages != null && ages.size() > 0){
            List<String> categories = new ArrayList<String>();
            categories.add("اختر العصر الادبي");

            for (int i = 0; i < ages.size(); i++) {
                categories.add( ages.get(i).get("name") );
            }

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, categories);
            ageSpinner.setAdapter(dataAdapter);
        }
    }





    /**
     * Unlike the other fillers, this one always resets the adapter, even to the hint alone, so
     * subcats from an earlier scope never linger. The stored work's subcat is selected when the
     * list holds it.
     */
    public void fillSubcatsSpinner() {
        List<String> categories = new ArrayList<String>();
        categories.add("اختر التصنيف الادبي");

        if (subcats != null && subcats.size() > 0) {
            for (int i = 0; i < subcats.size(); i++) {
                categories.add(subcats.get(i).get("name"));
            }
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, categories);
            subcatSpinner.setAdapter(dataAdapter);
            // Reapplies storedSubcatId after each reload so an update form keeps its subcat across
            // scope changes.
            subcatSpinner.setSelection( findIndexById(storedSubcatId,subcats )+1 );
        }
        else {
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, categories);
            subcatSpinner.setAdapter(dataAdapter);
            Toast.makeText(AddWorkActivity.this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed pickers return other result codes and are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == pickCode){
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // Looks up the file path of the picked image through the DATA column.
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
               // Each early return below drops the pick without touching imagePaths.
               if (cursor == null) return;
                if (cursor.getCount() < 1) { cursor.close(); return; }

                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (columnIndex < 0) {
                    cursor.close();
                    return;
                }
                String imagePath = cursor.getString(columnIndex);
                cursor.close();
                // The path returned by compressImage replaces the picked one, and that is what is
                // stored and later uploaded.
                imagePath = compressImage(imagePath);
                imagePaths.add(imagePath);
                final GridView imageGrid = ((GridView) findViewById(R.id.imageslayout));
                // The grid gets a new adapter over the full list after each addition, so every
                // picked image stays shown.
                ImageGalleryAdapter imageGalleryAdapter = new ImageGalleryAdapter(AddWorkActivity.this, imagePaths);
                imageGrid.setAdapter(imageGalleryAdapter);
                setGridViewHeight(imageGrid,3);
            }
            // photo taken with the camera
            if (requestCode == 2){
                String imagePath = "";
                try {
                    // The bitmap is loaded only as a check that the image exists. If it fails, the
                    // path stays empty and the photo is not added.
                    MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    imagePath = getPathFromUri(imageUri, AddWorkActivity.this);
                } catch (Throwable th) {

                }
                if (imagePath.equals("")) return;
                imagePath = compressImage(imagePath);
                imagePaths.add(imagePath);
                ImageGalleryAdapter imageGalleryAdapter = new ImageGalleryAdapter(AddWorkActivity.this, imagePaths);
                GridView imageGrid = ((GridView) findViewById(R.id.imageslayout));
                imageGrid.setAdapter(imageGalleryAdapter);
                setGridViewHeight(imageGrid,3);
            }
        }
    }



    /**
     * An "id" extra selects update mode: it sets workId and changes the button and title text. The
     * four lookups then start together, and onResult handles their replies by tag in whatever
     * order it receives them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_work);
        initViews();
        String title = "اضافة عمل ادبي";
        Intent in = getIntent();
        if (in.getStringExtra("id") != null){
            workId = in.getStringExtra("id");
            submitButton.setText("تحديث");
            title = "تحديث عمل ادبي";
        }
        setupToolbar(this,title,"");
        mainTitle.setText(title);
        loadScopes();
        // Requests an initial subcat list with no scope, before the user picks one.
        loadSubcats("");
        loadAges();
        loadCatWorks();
    }

    /**
     * Called only from onResult after the work-type list arrives, and only in update mode. The
     * reply goes to fillForm.
     */
    public void loadWork(){
        HashMap<String, String> params = new HashMap<>();
        params.put("id", workId );
        String[] urlAndMethod = pairOf("getwork", "POST");
        ActionRequestTask ar = new ActionRequestTask(AddWorkActivity.this, params, null, "getwork");
        ar.callback = AddWorkActivity.this;
        ar.execute(urlAndMethod);
    }

    /**
     * The lookup requests carry no parameters, and each reply is routed by its tag.
     */
    public void loadScopes() {
        HashMap<String, String> params = new HashMap<>();
        String[] urlAndMethod = pairOf("getscope", "POST");
        ActionRequestTask ar = new ActionRequestTask(AddWorkActivity.this, params, null, "getscope");
        ar.callback = AddWorkActivity.this;
        ar.execute(urlAndMethod);
    }

    public void loadAges() {
        HashMap<String, String> params = new HashMap<>();
        String[] urlAndMethod = pairOf("getage", "POST");
        ActionRequestTask ar = new ActionRequestTask(AddWorkActivity.this, params, null, "getage");
        ar.callback = AddWorkActivity.this;
        ar.execute(urlAndMethod);
    }

    public void loadCatWorks() {
        HashMap<String, String> params = new HashMap<>();
        String[] urlAndMethod = pairOf("getcatswork", "POST");
        ActionRequestTask ar = new ActionRequestTask(AddWorkActivity.this, params, null, "getcatswork");
        ar.callback = AddWorkActivity.this;
        ar.execute(urlAndMethod);
    }



    /**
     * Opens a date picker set to today and writes the chosen date into the tapped view as
     * year-month-day, with a two-digit month and day. The view must be an EditText, or the cast
     * fails.
     */
    public void selectDate(View view) {
        final EditText dateBox = (EditText) view;
        final Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dateDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months start at 0, hence the +1. For example, month index 8 and day 7
                // become "09" and "07".
                String strMonth=""+(month+1), strDay=""+dayOfMonth;
                if ((month+1) < 10){
                    strMonth = "0"+(month+1);
                }
                if (dayOfMonth < 10){
                    strDay = "0"+dayOfMonth;
                }
                dateBox.setText(year + "-" + strMonth + "-" + strDay);
            }
        }, y, m, d);
        dateDialog.show();
    }

    /**
     * Gallery counterpart of camera(): it asks for storage permission in the same way, then starts
     * the picker with pickCode.
     */
    public void studio(View view) {
        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            showMessageDialog(AddWorkActivity.this, "اذونات","هذه الميزات تتطلب اذن لاستخدام ذاكرة الهاتف للقراءة والكتابة\u066b يتم استخدام ذاكرة الهاتف لقراء الصور التي تتيح للتطبيق التعامل معها");
        }
        if(!permissions.isEmpty()){
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 1);
        }else{
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(photoPickerIntent, pickCode);
        }
    }

    public void clearFields(){
       titleField.setText("");
       contentField.setText("");
    }


}
