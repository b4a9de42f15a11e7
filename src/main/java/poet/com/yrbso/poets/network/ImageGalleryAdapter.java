/*
 * Shows a grid or list of images from the given file paths. On every bind getView decodes the
 * whole file and scales it to a 300 x 300 bitmap; a failed decode leaves the image empty. Row
 * views are reused through an ImageViewHolder kept as the view's tag.
 */
package poet.com.yrbso.poets.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import poet.com.yrbso.poets.R;

public class ImageGalleryAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<String> imagePaths;

    public ImageGalleryAdapter(Context context, ArrayList<String> imagePaths) {
        this.context = context;
        this.imagePaths = imagePaths;
        // The inflater is fetched once here and reused for every new row in getView.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public Object getItem(int position) {
        return imagePaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so item ids cannot tell the images apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ImageViewHolder holder;
        if (convertView == null) {

            holder = new ImageViewHolder();
            // The row is inflated with no parent, so the root layout parameters from the layout
            // file are not applied.
            convertView = inflater.inflate(R.layout.img_item_gallery, null);
            holder.imageView = convertView.findViewById(R.id.imgItem);

            convertView.setTag(holder);
        } else {
            holder = (ImageViewHolder) convertView.getTag();
        }

        // The image view's id is set to its position, so it changes whenever a recycled row is
        // bound to another item.
        holder.imageView.setId(position);

        try {
            // Decodes the full file on every bind; Throwable is caught so decode failures,
            // including running out of memory, clear the view instead of showing an old image.
            Bitmap imageBitmap = BitmapFactory.decodeFile(imagePaths.get(position));
            // Thumbnails are always 300 x 300, so a picture that is not square is stretched.
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, 300, 300, true);
            holder.imageView.setImageBitmap(resizedBitmap);
            holder.imageView.setAdjustViewBounds(true);
        } catch (Throwable e) {
            holder.imageView.setImageDrawable(null);
        }

        // The holder records the position it was last bound to.
        holder.position = position;

        return convertView;
    }

    class ImageViewHolder {
        int position;
        ImageView imageView;
    }
}
