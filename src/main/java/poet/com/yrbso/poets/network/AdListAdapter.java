/*
 * Shows a list of announcement records, each a map of string fields, in rows inflated from the
 * layout given to the constructor. On the first use of a row, getView finds its views and keeps
 * them in an AdViewHolder stored as the row's tag; recycled rows read the holder back. Each bind
 * fills in the texts. It shows or hides the image, which is loaded through DbHelper from BASE_URL
 * plus the record's relative path. It also sets or clears a click handler that opens the record's
 * link in a browser.
 */
package poet.com.yrbso.poets.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import poet.com.yrbso.poets.R;
import poet.com.yrbso.poets.helper.DbHelper;

public class AdListAdapter extends ArrayAdapter<LinkedHashMap<String, String>> {
    private ArrayList<LinkedHashMap<String, String>> items;
    private DbHelper imageLoader;

    private Context context;
    private int layoutResourceId;

    public AdListAdapter(Context context, int layoutResourceId,
                              ArrayList<LinkedHashMap<String, String>> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.items = data;
        // Used only by getView, to load each row's image from a URL into its ImageView.
        imageLoader = new DbHelper(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AdViewHolder holder;

        if (convertView == null) {
            // Casting the context to Activity means the adapter must be built with an Activity;
            // any other Context throws ClassCastException here.
            LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
            convertView = layoutInflater.inflate(layoutResourceId, parent, false);
            holder = new AdViewHolder();
            holder.titleView = convertView.findViewById(R.id.txttitle);
            holder.noteView = convertView.findViewById(R.id.txtnote);
            holder.dateView = convertView.findViewById(R.id.txtdate);
            holder.imageView = convertView.findViewById(R.id.img);
            // Storing the holder as the tag lets later binds of this recycled row skip every
            // findViewById call.
            convertView.setTag(holder);
        } else {
            holder = (AdViewHolder) convertView.getTag();
        }

        final LinkedHashMap<String, String> item = items.get(position);
        // Every row gets the same fixed header text; only the note and date vary with the record.
        holder.titleView.setText("اعلان");
        holder.noteView.setText(item.get("title"));
        holder.dateView.setText(item.get("date_created"));

        // An empty "path_img" means the record has no image. The view is set to GONE so that a
        // recycled row does not keep showing an earlier record's picture. The key must be present,
        // because equals is called on its value.
        if (!item.get("path_img").equals("")) {
            // The stored path is relative and is appended with no separator, so "uploads/a.jpg"
            // becomes BASE_URL followed by "uploads/a.jpg".
            String image_url = AppUtils.BASE_URL + item.get("path_img");
            imageLoader.displayImage(image_url, holder.imageView);
            holder.imageView.setVisibility(View.VISIBLE);
        } else {
            holder.imageView.setVisibility(View.GONE);
        }

        // Only links containing "http" get a click handler; other rows have theirs cleared, so a
        // recycled row does not keep the listener set for an earlier item.
        if ((!item.get("ad_link").equals("") && (item.get("ad_link").contains("http")))) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener captures this bind's item, so a tap opens the link of the
                    // record shown now; the next bind of the row replaces or clears it.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.get("ad_link")));
                    context.startActivity(browserIntent);
                }
            });
        } else {
            convertView.setOnClickListener(null);
        }

        return convertView;
    }

    private class AdViewHolder {
        private TextView noteView;
        private TextView dateView;
        private ImageView imageView;
        private TextView titleView;
    }
}
