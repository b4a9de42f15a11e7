/*
 * Shows a paged list of notes fetched from the server, with pull-to-refresh and more rows loaded
 * on scroll. onCreate builds the views and calls loadNotes, which posts the current lastId cursor
 * and hands the reply to onResult through the ResultCallback interface. A successful reply's data
 * array is turned into a list of string maps and passed to showNotes. showNotes either starts a
 * new backing list and adapter or appends to the shared notes list, then stores the last row's id
 * for the next request.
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

import org.json.JSONArray;
import org.json.JSONObject;

import poet.com.yrbso.poets.network.ActionRequestTask;
import poet.com.yrbso.poets.network.AppUtils;
import poet.com.yrbso.poets.network.EndlessScrollListener;
import poet.com.yrbso.poets.network.NoteListAdapter;
import poet.com.yrbso.poets.network.ResultCallback;

public class NotesActivity extends AppCompatActivity implements ResultCallback
{
	private ArrayList<LinkedHashMap<String,String>> notes;
	private ListView listView;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Cursor sent as "lastid": it starts at "0" and, after each non-empty page, holds the id of
	 * that page's last row.
	 */
	private String lastId ="0";
	private NoteListAdapter adapter;

	@Override
	public void onResult(String response, String tag, String... args)
	{
		JSONObject result;
		try
		{
			result = new JSONObject(response);
			String code = result.getString("code");
			String desc = result.getString("desc");
			if (code.equals("1"))
			{
				// loadNotes tags every request "getmynotes", for visitors and clients alike, so
				// this branch handles both actions.
				if (tag.equals("getmynotes"))
				{
					JSONArray jarray = result.getJSONArray("data");
					ArrayList<LinkedHashMap<String, String>> values = AppUtils.jsonToLinkedHashMapList(jarray);
					this.showNotes(values);
				}
			}
			else
			{
				if (tag.equals("getmynotes"))
				{
					Toast.makeText(this,""+desc,Toast.LENGTH_SHORT).show();
					// The spinner is stopped on failure paths too, or it would keep showing after
					// an error.
					this.swipeRefresh.setRefreshing(false);
				}
			}
		}
		catch (Exception ex)
		{
			Toast.makeText(this,"خطا اثنا معالجة البيانات!"+response,Toast.LENGTH_SHORT).show();
			this.swipeRefresh.setRefreshing(false);
		}
	}

	public void showNotes(ArrayList<LinkedHashMap<String, String>> notesParam)
	{
		this.swipeRefresh.setRefreshing(false);
		if (notesParam != null && notesParam.size() > 0)
		{
			this.lastId = notesParam.get(notesParam.size()-1).get("id").toString();
			// A null adapter means this is the first page or the first page after a refresh, so
			// the incoming list becomes the backing list; otherwise rows are appended and the view
			// is notified.
			if (adapter == null)
			{
				this.notes = notesParam;
				adapter = new NoteListAdapter(this, R.layout.item_note, notes);
				this.listView.setAdapter(adapter);
			}
			else
			{
				this.notes.addAll(notesParam);
				adapter.notifyDataSetChanged();
			}
			
			// Each non-empty page installs a fresh scroll listener, and its onLoadMore asks for
			// the rows after the newly stored lastId.
			this.listView.setOnScrollListener(new EndlessScrollListener()
			{
				@Override
				public void onLoadMore(int page, int totalItemsCount)
				{
					loadNotes();
				}
			});
		}
		else
		{
			Toast.makeText(this,"لم يتم العثور على بيانات",Toast.LENGTH_SHORT).show();
			// An empty page keeps any rows already shown and only clears the list when nothing has
			// been loaded yet.
			if (adapter == null)
			{
				this.listView.setAdapter(null);
			}
		}
	}

	public void initViews()
	{
		this.listView = (ListView) this.findViewById(R.id.listview);
		this.swipeRefresh = (SwipeRefreshLayout) this.findViewById(R.id.swiperefresh);
		this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				lastId ="";
				// Dropping the adapter makes showNotes build a new list from the next page instead
				// of appending to the old rows.
				adapter =null;
				loadNotes();
			}
		});
	}

	public void loadNotes()
	{
		HashMap<String,String> args = new HashMap<String, String>();
		args.put("lastid",this.lastId);
		String clientId = AppUtils.getPref(this,"client_id");
		// An empty stored client_id selects the visitor action, otherwise the client's own notes
		// are requested.
		String action = clientId.equals("")?"getvisitornotes":"getmynotes";
		String[] urlAndMethod = AppUtils.pairOf(action,"POST");
		ActionRequestTask backgroundTask = new ActionRequestTask(this,args,null,"getmynotes");
		backgroundTask.callback = this;
		backgroundTask.execute(urlAndMethod);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notes);
		// Someone who is neither visitor nor client is sent to login, but this activity still goes
		// on to build its views and load notes.
		if (!AppUtils.hasVisitorId(this) && !AppUtils.isClientLoggedIn(this))
		{
			Intent i = new Intent();
			i.setClass(this,LoginActivity.class);
			startActivity(i);
		}
		initViews();
		loadNotes();
	}
}
