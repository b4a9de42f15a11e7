/*
 * Shows literary works, each a map of string fields, in rows that are rebuilt on every bind. A row
 * shows the poet's label and name, the title, the category path, an image loaded through DbHelper,
 * the occasion, dates and the collapsible content. Each bind also replaces the share, toggle and
 * edit click handlers. Share sends the work as plain text through a chooser, toggle shows or hides
 * this row's content, and edit opens AddWorkActivity with the work's id. The edit button is hidden
 * when no client is logged in.
 */
package poet.com.yrbso.poets.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import poet.com.yrbso.poets.AddWorkActivity;
import poet.com.yrbso.poets.R;
import poet.com.yrbso.poets.helper.DbHelper;

public class WorkListAdapter extends ArrayAdapter<LinkedHashMap<String, String>> {
    private ArrayList<LinkedHashMap<String, String>> items;
    private DbHelper imageLoader;

    private Context context;
    private int layoutResourceId;

    public WorkListAdapter(Context context, int layoutResourceId,
                          ArrayList<LinkedHashMap<String, String>> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.items = data;
        imageLoader = new DbHelper(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        WorkViewHolder holder;

        if (convertView == null) {
            // The context must be an Activity, because its layout inflater is used; any other
            // Context throws ClassCastException.
            LayoutInflater layoutInflater = ((Activity)context).getLayoutInflater();
            convertView = layoutInflater.inflate(layoutResourceId, parent, false);
            holder = new WorkViewHolder();

            holder.titleView = convertView.findViewById(R.id.txttitle);
            holder.categoryView = convertView.findViewById(R.id.txtcat);
            holder.imageView = convertView.findViewById(R.id.img);
            holder.reasonView = convertView.findViewById(R.id.txtreason);
            holder.dateView = convertView.findViewById(R.id.txtdate);
            holder.contentView = convertView.findViewById(R.id.txtcontent);
            holder.shareButton = convertView.findViewById(R.id.imgshare);
            holder.toggleContentButton = convertView.findViewById(R.id.txtdisplaycontent);
            holder.editButton = convertView.findViewById(R.id.imgedit);
            holder.poetNameView = convertView.findViewById(R.id.adeebname);
            // Caching every child view in the holder lets recycled rows skip the lookups.
            convertView.setTag(holder);
        } else {
            holder = (WorkViewHolder) convertView.getTag();
        }

        final LinkedHashMap<String, String> item = items.get(position);
        String catadeebname = item.get("catadeebname");
        // When the record has no "catadeebname", a fixed default label is used both on screen and
        // in the share text.
        if (catadeebname == null) {
            catadeebname = "الشاعر";
        }

        // Only the first word of "full_name" is shown, followed by "last_name". For example, "Ali
        // Hassan" with last name "Omar" shows "Ali Omar". "full_name" must be present, or split
        // throws.
        String[] parts = item.get("full_name").split(" ");
        holder.poetNameView.setText(catadeebname + "/ " + parts[0] + " " + item.get("last_name"));
        holder.titleView.setText(item.get("catworkname") + " بعنوان: " + item.get("title"));
        // The category line joins scope, sub-category and age with "/ ", and missing keys appear
        // as the text "null".
        holder.categoryView.setText(item.get("scopename") + "/ " + item.get("subcatname") + "/ " + item.get("agename"));

        // A failure while loading the image, such as a missing path, shows the app logo instead
        // of whatever the recycled view showed before.
        try {
            String imagePath = item.get("path_img");
            // Only paths containing ".jpg" are fetched from BASE_URL; any other path, such as a
            // ".png" one, shows the logo.
            if (imagePath.contains(".jpg")) {
                String image_url = AppUtils.BASE_URL + imagePath;
                imageLoader.displayImage(image_url, holder.imageView);
            } else {
                holder.imageView.setImageResource(R.drawable.logo);
            }
        } catch (Exception ex) {
            holder.imageView.setImageResource(R.drawable.logo);
        }


        holder.reasonView.setText("مناسبة العمل: " + item.get("reason"));
        holder.contentView.setText(item.get("work_content"));
        // Only the first 10 characters of "date_created" are shown. That value must be at least 10
        // characters long, because substring throws outside the try above.
        holder.dateView.setText("تأريخ العمل: " + item.get("date_work") + " تأريخ الاضافة: " + item.get("date_created").substring(0, 10));

        // The share text repeats the poet line, then adds the title, occasion and content, each on
        // its own line.
        String shareText = catadeebname + "/ " + parts[0] + " " + item.get("last_name");
        shareText += "\n" + item.get("title");
        shareText += "\n" + "مناسبة العمل: " + item.get("reason");
        shareText += "\n" + item.get("work_content");

        final String finalShareText = shareText;
        // The listener is replaced on every bind, so a recycled row shares the work it shows now.
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, finalShareText);
                sendIntent.setType("text/plain");
                // The chooser is titled with the app's name from resources.
                context.startActivity(Intent.createChooser(sendIntent, context.getResources().getString(R.string.app_name)));
            }
        });

        // Every bind starts with the content collapsed; the listener toggles this holder's own
        // content view.
        holder.contentView.setVisibility(View.GONE);
        // The listener toggles through the holder rather than the captured item, so it always acts
        // on this row's own content view.
        final WorkViewHolder finalHolder = holder;
        holder.toggleContentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finalHolder.contentView.getVisibility() == View.VISIBLE) {
                    finalHolder.contentView.setVisibility(View.GONE);
                } else {
                    finalHolder.contentView.setVisibility(View.VISIBLE);
                }
            }
        });

        // The edit screen receives only the work's "id" and is left to load the rest itself.
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent();
                in.putExtra("id", item.get("id"));
                in.setClass(context, AddWorkActivity.class);
                context.startActivity(in);
            }
        });

        // Edit is hidden for users without a stored "client_id".
        if (!AppUtils.isClientLoggedIn(context)) {
            holder.editButton.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class WorkViewHolder {
        private TextView contentView;
        private TextView dateView;
        private TextView reasonView;
        private ImageView imageView;
        private TextView categoryView;
        private TextView titleView;
        private ImageView shareButton;
        private TextView toggleContentButton;
        private ImageView editButton;
        private TextView poetNameView;
    }
}
