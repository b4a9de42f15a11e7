// Host-side stand-in: a Robolectric shadow of android-gif-drawable's GifImageView, whose native
// decoder can't load on the JVM. setImageResource shows the GIF as an ordinary drawable.
package shadows;

import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

import pl.droidsonroids.gif.GifImageView;

@Implements(GifImageView.class)
public class ShadowGifImageView extends ShadowView {

    @RealObject
    private GifImageView realGifImageView;

    @Implementation
    protected void setImageResource(int resId) {
        ((ImageView) realGifImageView).setImageDrawable(realGifImageView.getContext().getDrawable(resId));
    }
}
