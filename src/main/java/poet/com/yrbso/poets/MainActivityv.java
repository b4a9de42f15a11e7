/*
 * Runs the visitor's home screen: a paged, searchable list of works, an age filter bar and a
 * navigation drawer. loadWorks sends the shared fields lastId, ageId and searchText in an
 * ActionRequestTask. onResult routes each reply by its tag to showWorks, showAges or the logout
 * steps. Setting lastId to "" and adapter to null before loadWorks starts a new query, so
 * showWorks replaces the list instead of appending to it. Names come from the "visitor_name"
 * preference, and the drawer, toolbar and layout ids end in "v".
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import poet.com.yrbso.poets.network.ActionRequestTask;
import poet.com.yrbso.poets.network.AppUtils;
import poet.com.yrbso.poets.network.EndlessScrollListener;
import poet.com.yrbso.poets.network.ResultCallback;
import poet.com.yrbso.poets.network.WorkListAdapter;

/**
 * Visitor version of the home screen. It uses the same paging, age filtering and search, but always
 * the "getworks" action.
 */
public class MainActivityv extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener,ResultCallback{

    /**
     * Paging cursor sent as "lastid". It is "0" for the first load and "" after any reset. Once a
     * page arrives, it holds the id of that page's last row.
     */
    private String lastId="0";
    private boolean loading = false;
    private boolean refreshing=false;
    private boolean hasMore=false;
    /**
     * Null means the next reply starts a new list instead of appending.
     */
    private WorkListAdapter adapter;
    /**
     * Same list object the adapter was built with; later pages are appended to it.
     */
    private ArrayList<LinkedHashMap<String, String>> works;
    /**
     * Empty means no age filter, so "ageid" is left out of the request.
     */
    private String ageId="";
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private TextView ageTitle,clientName,visitorName;
    private ArrayList<HashMap<String, String>> ages;
    private LinearLayout agesLayout;
    private EditText searchBox;
    private String searchText="";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainv);

        // Without a stored visitor id, the login screen is opened and this one is finished.
        if(!AppUtils.hasVisitorId(MainActivityv.this)) {
            Intent intent=new Intent();
            intent.setClass(MainActivityv.this,LoginActivity.class);
            startActivity(intent);
            finish();
        }


        // Views are bound first because the rest of onCreate and the replies use visitorName,
        // refreshLayout and listView.
        bindViews();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarv);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layoutv);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // registers the toggle as a drawer listener
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_viewv);
        // header view at index 0
        setInfoClient(navigationView.getHeaderView(0));
        navigationView.setNavigationItemSelectedListener(this);
        // Works and ages are requested one after the other, and onResult handles each reply on its
        // own as it arrives.
        loadWorks();
        visitorName.setText(AppUtils.getPref(this,"visitor_name"));
        loadAges();

    }

    public void bindViews() {
        ageTitle=(TextView)findViewById(R.id.titleage);
        searchBox=(EditText)findViewById(R.id.txtsearch);
        visitorName=(TextView) findViewById(R.id.txtnamevisitor);
        agesLayout=(LinearLayout)findViewById(R.id.linages);
        listView=(ListView)findViewById(R.id.listview);
        refreshLayout=(SwipeRefreshLayout)findViewById(R.id.swiperefresh);
        // Pull-to-refresh reloads from the first page and keeps the age and search. showWorks or
        // the error paths stop the spinner.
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
        // The same drawer as in onCreate. The null check means that, when no drawer is found, Back
        // falls through to super.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layoutv);
        // close the start drawer if it is open
        if (drawer!=null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Runs the default Back handling, then finishes the activity explicitly.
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

        // Reloads the first page with the current age and search; this screen has no own-works
        // filter.
        if (id == R.id.nav_works) {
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
            // Visitors get ProfileVisitorActivity instead of the client profile screen.
            Intent intent =new Intent();
            intent.setClass(MainActivityv.this,ProfileVisitorActivity.class);
            startActivity(intent);
        }else if(id==R.id.nav_notes) {
            Intent intent =new Intent();
            intent.setClass(MainActivityv.this,NotesActivity.class);
            startActivity(intent);
        }
        else if(id==R.id.nav_contact) {
            // Both info items open InfoActivity, and the "section" extra chooses what it shows.
            Intent intent =new Intent();
            intent.setClass(MainActivityv.this,InfoActivity.class);
            intent.putExtra("section","contacts");
            startActivity(intent);
        }
        else if(id==R.id.nav_reqs) {
            Intent intent =new Intent();
            intent.setClass(MainActivityv.this,InfoActivity.class);
            intent.putExtra("section","reqs");
            startActivity(intent);
        }
        // Returning true marks the item as selected. The drawer is not closed in this method.
        return true;
    }

    /**
     * The new search text applies to this and every later page until it is changed again.
     */
    public void search(View v){
        searchText=searchBox.getText().toString();
        lastId="";
        adapter=null;
        loadWorks();
    }

    public void addWork(View v){
    }
    public void setInfoClient(View nav_headerView){
        clientName=(TextView)nav_headerView.findViewById(R.id.lblclientname);
        // The header shows the stored visitor name, the same value onCreate puts in visitorName.
        clientName.setText(AppUtils.getPref(this,"visitor_name"));
    }

    public void logout(){
        HashMap<String, String> params = new HashMap<>();
        // Uses the "logoutv" action; onResult matches the "logout" tag.
        String[] urlAndMethod = AppUtils.pairOf("logoutv", "POST");
        ActionRequestTask logoutTask = new ActionRequestTask(MainActivityv.this, params, null,"logout");
        logoutTask.callback = MainActivityv.this;
        logoutTask.execute(urlAndMethod);
    }

    /**
     * Requests the page after lastId, filtered by age when one is chosen and by the search text.
     */
    public void loadWorks(){

        HashMap<String, String> params = new HashMap<>();
        // For example, after a page ending in id 17 with no age chosen and search "x", the request
        // carries only lastid=17 and txtsearch=x.
        params.put("lastid",lastId);

        if(!ageId.equals(""))
            params.put("ageid",ageId);

        params.put("txtsearch",searchText);

        String[] urlAndMethod = AppUtils.pairOf("getworks","POST");
        ActionRequestTask worksTask = new ActionRequestTask(MainActivityv.this, params, null,"getworks");
        worksTask.callback = MainActivityv.this;
        worksTask.execute(urlAndMethod);
    }

    public void loadAges(){

        HashMap<String, String> params = new HashMap<>();
        String[] urlAndMethod = AppUtils.pairOf("getage","POST");
        // Sends no parameters; the reply fills ages and builds the age bar.
        ActionRequestTask agesTask = new ActionRequestTask(MainActivityv.this, params, null,"getage");
        agesTask.callback = MainActivityv.this;
        agesTask.execute(urlAndMethod);
    }

    @Override
    public void onResult(String results, final String tag, String... args) {
        try {

            // A reply that is not JSON, or lacks "code" or "desc", throws here and ends in the
            // catch.
            JSONObject jsonObject=new JSONObject(results);

            String code=jsonObject.getString("code");
            String desc=jsonObject.getString("desc");

            // "1" is success; any other code is treated as failure.
            if (code.equals("1")) {

                // Visitor logout clears only the visitor session, leaving the client preferences
                // untouched, and returns to the login screen.
                if(tag.equals("logout")){
                    Toast.makeText(MainActivityv.this,""+desc,Toast.LENGTH_SHORT).show();
                    AppUtils.clearVisitorSession(MainActivityv.this);
                    Intent intent=new Intent();
                    intent.setClass(MainActivityv.this,LoginActivity.class);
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

                // A failed logout does the same local cleanup, so the visitor is logged out either
                // way.
                if(tag.equals("logout")){
                    Toast.makeText(MainActivityv.this,""+desc,Toast.LENGTH_SHORT).show();
                    AppUtils.clearVisitorSession(MainActivityv.this);
                    Intent intent=new Intent();
                    intent.setClass(MainActivityv.this,LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
                else if(tag.equals("getworks")){
                    Toast.makeText(MainActivityv.this,""+desc,Toast.LENGTH_SHORT).show();
                    refreshLayout.setRefreshing(false);
                }


            }
        } catch (Exception e) {
            // Any exception, such as a missing "data" array, shows a fixed error and stops the
            // spinner.
            Toast.makeText(MainActivityv.this,"خطا اثنا معالجة البيانات!",Toast.LENGTH_SHORT).show();
            refreshLayout.setRefreshing(false);
            e.printStackTrace();
        }
    }

    public void showWorks(ArrayList<LinkedHashMap<String, String>> results){
        refreshLayout.setRefreshing(false);
        if(results!=null && results.size()>0) {
            // The last row's id becomes the next cursor. For example, ids 12, 11, 10 leave lastId
            // at "10".
            lastId=results.get(results.size() - 1).get("id").toString();
            // A null adapter means a new query, so this page replaces the list.
            if (adapter == null) {
                works = results;
                adapter = new WorkListAdapter(MainActivityv.this, R.layout.item_gallary_table_data, results);
                listView.setAdapter(adapter);
            } else {
                works.addAll(results);
                adapter.notifyDataSetChanged();
            }

            // The scroll listener is replaced after each non-empty page. It asks loadWorks for the
            // page after the current lastId.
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
            Toast.makeText(MainActivityv.this,"لم يتم العثور على بيانات",Toast.LENGTH_SHORT).show();
            if(adapter==null){
                listView.setAdapter(null);
            }
        }
    }

    public void showAges(){
        if(ages!=null && ages.size()>0) {
            LayoutInflater inflater = this.getLayoutInflater();
            for (int i = 0; i < ages.size(); i++) {
                View v = inflater.inflate(R.layout.item_age, null);
                Button btnAge=(Button) v.findViewById(R.id.btnage);
                btnAge.setText(ages.get(i).get("name"));
                // The id and name are copied into finals so each button's handler keeps its own
                // age.
                final String ageIdValue=ages.get(i).get("id");
                final String ageName=ages.get(i).get("name");
                btnAge.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Selecting an age shows its name as the title and restarts paging with
                        // that ageid.
                        ageTitle.setText(ageName);
                        ageId = ageIdValue;
                        lastId = "";
                        adapter = null;
                        loadWorks();
                    }
                });
                // Buttons are appended without clearing agesLayout; loadAges runs only once, from
                // onCreate.
                agesLayout.addView(v);
            }
        }
    }

}
