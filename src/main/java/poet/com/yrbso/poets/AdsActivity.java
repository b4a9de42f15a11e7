/*
 * Shows a paged list of ads that grows as the user scrolls. Each request sends the id of the last
 * row received as lastid. The reply is handled under the tag getmynotes, appended to the list, and
 * moves lastId on to its final row. A swipe refresh clears lastId and drops the adapter, so the
 * next reply starts a fresh list.
 */
package poet.com.yrbso.poets;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import poet.com.yrbso.poets.network.AdListAdapter;
import poet.com.yrbso.poets.network.ActionRequestTask;
import poet.com.yrbso.poets.network.EndlessScrollListener;
import poet.com.yrbso.poets.network.ResultCallback;

import static poet.com.yrbso.poets.network.AppUtils.isClientLoggedIn;
import static poet.com.yrbso.poets.network.AppUtils.jsonToLinkedHashMapList;
import static poet.com.yrbso.poets.network.AppUtils.pairOf;

public class AdsActivity extends AppCompatActivity implements ResultCallback {
    private ArrayList<LinkedHashMap<String, String>> ads;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Paging cursor: "0" on the first load, "" after a refresh, then the id of the last row shown.
     */
    private String lastId = "0";
    private AdListAdapter adapter;

    @Override
    public void onResult(String responseString, String tag, String... args) {
        try {
        JSONObject jsonObject = new JSONObject(responseString);
        String code = jsonObject.getString("code");
        String desc = jsonObject.getString("desc");
            if (code.equals("1")) {
              if (tag.equals("getmynotes")) {
                  showAds(jsonToLinkedHashMapList( jsonObject.getJSONArray("data") ) );
              }
            } else {
              if (tag.equals("getmynotes")) {
                  Toast.makeText(this, ""+desc   , Toast.LENGTH_SHORT).show();
                  refreshLayout.setRefreshing(false);
              }
            }
        } catch (Exception e) {
            Toast.makeText(this, "خطا اثنا معالجة البيانات!" + responseString, Toast.LENGTH_SHORT).show();
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Stops the refresh indicator, then either builds the adapter from the first page or appends a
     * later page to ads and notifies the adapter.
     */
    public void showAds( ArrayList<LinkedHashMap<String, String>> adsParam ){
        refreshLayout.setRefreshing(false);
        if (adsParam != null && adsParam.size() > 0){
            // Taken from the last row, so the next request continues after it.
            lastId = adsParam.get(adsParam.size()-1).get("id").toString();
            if (adapter == null){
                ads = adsParam;
                adapter = new AdListAdapter(this,R.layout.item_ads,adsParam);
                listView.setAdapter(adapter);
            }else{
                this.ads.addAll(adsParam);
                adapter.notifyDataSetChanged();
            }
            // A new scroll listener is set with every non-empty page, and reaching the end calls
            // loadAds for the next page.
            listView.setOnScrollListener(new EndlessScrollListener() {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    loadAds();
                }
            });
        }else{
            // An empty page keeps the rows already shown. The list is cleared only when there is
            // no adapter, as after a refresh.
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
            if (adapter == null){
                listView.setAdapter(null);
            }
        }
    }

    public  void  initViews(){
        listView = (ListView) findViewById(R.id.listview);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the cursor and the adapter makes the next reply rebuild the list from
                // its first page.
                lastId = "";
                adapter = null;
                loadAds();
            }
        });
    }

    public void loadAds() {
        HashMap<String, String> params = new HashMap<>();
        params.put("lastid", lastId );
        String[] urlAndMethod = pairOf("getads", "POST");
        ActionRequestTask ar = new ActionRequestTask(AdsActivity.this, params,null, "getmynotes");
        ar.callback = AdsActivity.this;
        ar.execute(urlAndMethod);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);
        // Without a login, LoginActivity is started, but this activity still goes on to set up its
        // views and load.
        if (!isClientLoggedIn(this)){
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
        }
        initViews();
        loadAds();
    }
}
