/*
 * Shows notes, each a map of string fields, in rows inflated from the given layout. Each row shows
 * a fixed header with the note's text and date. Row views are found once and kept in a
 * NoteViewHolder stored as the row's tag, and later binds reuse it.
 */
package poet.com.yrbso.poets.network;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import poet.com.yrbso.poets.R;
import poet.com.yrbso.poets.helper.DbHelper;

public class NoteListAdapter extends ArrayAdapter<LinkedHashMap<String, String>> {
    private ArrayList<LinkedHashMap<String, String>> items;
    private DbHelper imageLoader;

    private Context context;
    private int layoutResourceId;

    public NoteListAdapter(Context context, int layoutResourceId,
                          ArrayList<LinkedHashMap<String, String>> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.items = data;
        imageLoader = new DbHelper(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        NoteViewHolder holder;

        if (convertView == null) {
            // The context must be an Activity, because its layout inflater is used; any other
            // Context throws ClassCastException.
            LayoutInflater layoutInflater = ((Activity)context).getLayoutInflater();
            convertView = layoutInflater.inflate(layoutResourceId, parent, false);
            holder = new NoteViewHolder();
            holder.titleView = convertView.findViewById(R.id.txttitle);
            holder.noteView = convertView.findViewById(R.id.txtnote);
            holder.dateView = convertView.findViewById(R.id.txtdate);
            convertView.setTag(holder);
        } else {
            holder = (NoteViewHolder) convertView.getTag();
        }

        final LinkedHashMap<String, String> item = items.get(position);

        // The header text is the same on every row.
        holder.titleView.setText("اشعار");

        // A missing "note_text" or "note_date" key gives null, which TextView shows as empty text.
        holder.noteView.setText(item.get("note_text"));
        holder.dateView.setText(item.get("note_date"));

        return convertView;
    }

    private class NoteViewHolder {
        private TextView noteView;
        private TextView dateView;
        private TextView titleView;
    }
}
