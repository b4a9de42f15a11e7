/*
 * Runs the logged-in client's home screen: a paged, searchable list of works, an age filter bar
 * and a navigation drawer. Every list request goes through loadWorks, which sends the shared
 * fields lastId, ageId, searchText and workFilter in an ActionRequestTask. Replies arrive in
 * onResult, which routes each one by its tag to showWorks or showAges, or carries out the logout
 * steps. A new query starts by setting lastId to "" and adapter to null before loadWorks, so
 * showWorks builds a fresh adapter instead of appending. Drawer items either change the filter,
 * share the app, log out or open other activities.
 */
package poet.com.yrbso.poets;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import poet.com.yrbso.poets.helper.DbHelper;
import poet.com.yrbso.poets.network.ActionRequestTask;
import poet.com.yrbso.poets.network.AppUtils;
import poet.com.yrbso.poets.network.EndlessScrollListener;
import poet.com.yrbso.poets.network.ResultCallback;
import poet.com.yrbso.poets.network.WorkListAdapter;

public class MainActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener,ResultCallback{

    /**
     * Paging cursor sent as "lastid". It is "0" for the first load in onCreate and "" after any
     * reset. After each non-empty page it holds the id of that page's last row.
     */
    private String lastId="0";
    private boolean loading = false;
    private boolean refreshing=false;
    private boolean hasMore=false;
    /**
     * Null means the next reply starts a new list, so showWorks creates the adapter; otherwise
     * showWorks appends to the existing one.
     */
    private WorkListAdapter adapter;
    /**
     * Same list object that was handed to the adapter when it was created; later pages are
     * appended to it.
     */
    private ArrayList<LinkedHashMap<String, String>> works;
    /**
     * Empty means no age filter, so loadWorks leaves out the "ageid" parameter; the age buttons
     * built in showAges set it.
     */
    private String ageId="";
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private TextView ageTitle,clientName,visitorName;
    private ArrayList<HashMap<String, String>> ages;
    private LinearLayout agesLayout;
    private EditText searchBox;
    private ImageView profileImage;
    /**
     * Either "all" or "my". loadWorks picks "getworks" for "all" and "getmyworks" for any other
     * value.
     */
    private String workFilter="all";
    /**
     * Sent as "txtsearch" on every request, even when empty; only search() changes it.
     */
    private String searchText="";
    private DbHelper imageLoader;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Without a logged-in client, the login screen is started and this one is finished.
        if(!AppUtils.isClientLoggedIn(MainActivity.this)) {
            Intent intent=new Intent();
            intent.setClass(MainActivity.this,LoginActivity.class);
            startActivity(intent);
            finish();
        }

        // bindViews runs before the rest of onCreate because it creates imageLoader and finds
        // visitorName, profileImage and the views the replies use.
        bindViews();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // registers the toggle as a drawer listener
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // header view at index 0
        setInfoClient(navigationView.getHeaderView(0));
        navigationView.setNavigationItemSelectedListener(this);
        // Works are requested before ages, but onResult handles the two replies independently, in
        // whichever order they arrive.
        loadWorks();
        visitorName.setText(AppUtils.getPref(this,"client_name"));
        String imgPath=AppUtils.getPref(this,"path_img");

        // The profile picture is shown only when the stored path is non-empty and contains ".jpg".
        // It is loaded from BASE_URL followed by that path, e.g. a path "img/a.jpg" loads BASE_URL
        // + "img/a.jpg".
        if(!imgPath.equals("") && imgPath.contains(".jpg"))
            imageLoader.displayImage(AppUtils.BASE_URL+imgPath,profileImage);

        loadAges();

    }

    public void bindViews() {
        ageTitle=(TextView)findViewById(R.id.titleage);
        imageLoader=new DbHelper(this);

        profileImage=(ImageView)findViewById(R.id.imgadeeb);
        searchBox=(EditText)findViewById(R.id.txtsearch);
        visitorName=(TextView) findViewById(R.id.txtnamevisitor);
        agesLayout=(LinearLayout)findViewById(R.id.linages);
        listView=(ListView)findViewById(R.id.listview);
        refreshLayout=(SwipeRefreshLayout)findViewById(R.id.swiperefresh);
        // Pull-to-refresh restarts from the first page and keeps the current age, search and
        // filter. showWorks or the error paths in onResult stop the spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                lastId="";
                adapter=null;
                loadWorks();

            }
        });
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // close the start drawer if it is open
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // After the default Back handling, the activity is also finished explicitly.
            super.onBackPressed();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Switches to the client's own works and leaves the age and search filters as they were.
        // Clearing lastId and adapter makes the reply replace the list.
        if(id==R.id.nav_works){
            workFilter="my";
            lastId="";
            adapter=null;
            loadWorks();
        }
        else if (id == R.id.nav_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT,"حمل تطبيق "+getResources().getString(R.string.app_name)+": https://play.google.com/store/apps/details?id="+getPackageName());
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }
        else if (id == R.id.nav_send) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT,"حمل تطبيق "+getResources().getString(R.string.app_name)+": https://play.google.com/store/apps/details?id="+getPackageName());
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }else if (id == R.id.nav_logout) {
            logout();
        }else if (id == R.id.nav_profile) {
            Intent intent =new Intent();
            intent.setClass(MainActivity.this,ProfileActivity.class);
            startActivity(intent);
        }else if(id==R.id.nav_notes) {
            Intent intent =new Intent();
            intent.setClass(MainActivity.this,NotesActivity.class);
            startActivity(intent);
        }
        else if(id==R.id.nav_allworks) {
            lastId="";
            adapter=null;
            workFilter="all";
            loadWorks();
        }
        else if(id==R.id.nav_contact) {
            Intent intent =new Intent();
            intent.setClass(MainActivity.this,InfoActivity.class);
            intent.putExtra("section","contacts");
            startActivity(intent);
        }
        else if(id==R.id.nav_reqs) {
            Intent intent =new Intent();
            intent.setClass(MainActivity.this,InfoActivity.class);
            intent.putExtra("section","reqs");
            startActivity(intent);
        }
        // The drawer is closed after every item, including items that start another activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // close the start drawer
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the chosen item as selected in the drawer.
        return true;
    }

    /**
     * Called from the layout with the clicked view. It takes the current box text and restarts
     * paging, so the results replace the list.
     */
    public void search(View v){
        searchText=searchBox.getText().toString();
        lastId="";
        adapter=null;
        loadWorks();
    }

    public void addWork(View v){
        Intent intent =new Intent();
        intent.setClass(MainActivity.this,AddWorkActivity.class);
        startActivity(intent);
    }

    /**
     * The header label shows the client's name, as the name TextView in onCreate does.
     */
    public void setInfoClient(View nav_headerView){
        clientName=(TextView)nav_headerView.findViewById(R.id.lblclientname);
        clientName.setText(AppUtils.getPref(this,"client_name"));
    }

    public void logout(){
        HashMap<String, String> params = new HashMap<>();
        // Uses the "logoutv" action, the same one the visitor screen sends.
        String[] urlAndMethod = AppUtils.pairOf("logoutv", "POST");
        // onResult matches this "logout" tag to clear the stored session.
        ActionRequestTask logoutTask = new ActionRequestTask(MainActivity.this, params, null,"logout");
        logoutTask.callback = MainActivity.this;
        logoutTask.execute(urlAndMethod);
    }

    /**
     * Builds each request from the shared fields. For example, after a page ending in id 42 with
     * age "3" chosen and no search, it sends lastid=42, ageid=3 and txtsearch="".
     */
    public void loadWorks(){

        HashMap<String, String> params = new HashMap<>();
        params.put("lastid",lastId);

        if(!ageId.equals(""))
            params.put("ageid",ageId);

        String action="getworks";

        // The "my" filter calls "getmyworks", but the tag below stays "getworks", so both kinds of
        // reply reach showWorks through the same branch of onResult.
        if(workFilter.equals("all"))
            action="getworks";
        else
            action="getmyworks";

        params.put("txtsearch",searchText);


        String[] urlAndMethod = AppUtils.pairOf(action,"POST");
        ActionRequestTask worksTask = new ActionRequestTask(MainActivity.this, params, null,"getworks");
        worksTask.callback = MainActivity.this;
        worksTask.execute(urlAndMethod);
    }

    public void loadAges(){

        HashMap<String, String> params = new HashMap<>();
        String[] urlAndMethod = AppUtils.pairOf("getage","POST");
        // Sends no parameters; the reply fills ages and builds the age bar.
        ActionRequestTask agesTask = new ActionRequestTask(MainActivity.this, params, null,"getage");
        agesTask.callback = MainActivity.this;
        agesTask.execute(urlAndMethod);
    }

    @Override
    public void onResult(String results, final String tag, String... args) {
        try {

            // A reply that is not JSON, or lacks "code" or "desc", throws here and ends in the
            // catch below.
            JSONObject jsonObject=new JSONObject(results);

            String code=jsonObject.getString("code");
            String desc=jsonObject.getString("desc");

            // "1" marks success; any other code takes the failure branch.
            if (code.equals("1")) {

                // Logout clears the visitor session and the stored client id and token, then
                // returns to the login screen.
                if(tag.equals("logout")){
                    Toast.makeText(MainActivity.this,""+desc,Toast.LENGTH_SHORT).show();
                    AppUtils.clearVisitorSession(MainActivity.this);
                    AppUtils.putPref(MainActivity.this, "client_id", "");
                    AppUtils.putPref(MainActivity.this, "token", "");
                    Intent intent=new Intent();
                    intent.setClass(MainActivity.this,LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
                else if(tag.equals("getworks")){
                    showWorks(AppUtils.jsonToLinkedHashMapList(jsonObject.getJSONArray("data")));
                }
                else if(tag.equals("getage")){
                    ages=AppUtils.jsonToHashMapList(jsonObject.getJSONArray("data"));
                    showAges();
                }
            }else{

                // A failed logout does the same local cleanup as a successful one, so the user is
                // logged out either way.
                if(tag.equals("logout")){
                    Toast.makeText(MainActivity.this,""+desc,Toast.LENGTH_SHORT).show();
                    AppUtils.clearVisitorSession(MainActivity.this);
                    AppUtils.putPref(MainActivity.this, "client_id", "");
                    AppUtils.putPref(MainActivity.this, "token", "");
                    Intent intent=new Intent();
                    intent.setClass(MainActivity.this,LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
                else if(tag.equals("getworks")){
                    Toast.makeText(MainActivity.this,""+desc,Toast.LENGTH_SHORT).show();
                    refreshLayout.setRefreshing(false);
                }


            }
        } catch (Exception e) {
            // Any exception ends here with a fixed error message, including a missing "data"
            // array. The spinner is stopped so a pull-to-refresh does not keep spinning.
            Toast.makeText(MainActivity.this,"خطا اثنا معالجة البيانات!",Toast.LENGTH_SHORT).show();
            refreshLayout.setRefreshing(false);
            e.printStackTrace();
        }
    }

    public void showWorks(ArrayList<LinkedHashMap<String, String>> results){
            // The spinner stops on every reply that reaches here, empty or not.
            refreshLayout.setRefreshing(false);
            if(results!=null && results.size()>0) {
                // The last row's id becomes the cursor for the next page. For example, a page with
                // ids 30, 29, 28 sets lastId to "28".
                lastId=results.get(results.size() - 1).get("id").toString();
                // A null adapter means a new query: the list is replaced, and works points at the
                // new page.
                if (adapter == null) {
                    works = results;
                    adapter = new WorkListAdapter(MainActivity.this, R.layout.item_gallary_table_data, results);
                    listView.setAdapter(adapter);
                } else {
                    // Later pages are appended to works, and the adapter is notified.
                    works.addAll(results);
                    adapter.notifyDataSetChanged();
                }

                // A new scroll listener is set after every non-empty page and replaces the
                // previous one. When it asks for more, loadWorks uses the lastId set above.
                listView.setOnScrollListener(new EndlessScrollListener() {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount) {
                        // Fetch the next page after lastId
                        loadWorks();
                    }
                });

            }else {
                // An empty page keeps any rows already shown; only a fresh query with no results
                // clears the list.
                Toast.makeText(MainActivity.this,"لم يتم العثور على بيانات",Toast.LENGTH_SHORT).show();
                if(adapter==null){
                    listView.setAdapter(null);
                }
            }
    }

    public void showAges(){
        // Makes one button per age entry. The id and name are copied into finals so each click
        // handler keeps its own values.
        if(ages!=null && ages.size()>0) {
            LayoutInflater inflater = this.getLayoutInflater();
            for (int i = 0; i < ages.size(); i++) {
                View v = inflater.inflate(R.layout.item_age, null);
                Button btnAge=(Button) v.findViewById(R.id.btnage);
                btnAge.setText(ages.get(i).get("name"));
                final String ageIdValue=ages.get(i).get("id");
                final String ageName=ages.get(i).get("name");
                btnAge.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Choosing an age shows its name as the title and restarts paging with
                        // that ageid.
                        ageTitle.setText(ageName);
                        ageId = ageIdValue;
                        lastId = "";
                        adapter = null;
                        loadWorks();
                    }
                });
                // Buttons are appended to agesLayout without clearing it; loadAges is called only
                // once, from onCreate.
                agesLayout.addView(v);
            }
        }
    }

}
