package gallery;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.meldetec.rutando.tecnogetafe.JGGallery.ImageItem;
import com.meldetec.rutando.tecnogetafe.JGView_05.CardImageInfo;

import services.Device;

/**
 * One page of the full-screen gallery: the image, fitted to the page, with its caption on a dark
 * band over the bottom edge.
 */
public class ImageItemView extends FrameLayout {
    private final ImageView imageView;
    private final CardImageInfo imageInfo;
    private Device.CachedImage image;

    public ImageItemView(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The image fills the page; FIT_CENTER keeps its aspect ratio and leaves bars where the
        // shapes differ.
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        imageInfo = new CardImageInfo(context, null);
        // Black at alpha 0x99 (153 of 255, about 60%), so the image still shows through the band.
        imageInfo.setBackgroundColor(0x99000000);
        // Added second, so it draws on top of the image, at the bottom edge.
        addView(imageInfo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
    }

    public Device.CachedImage getImageDrawable() {
        return image;
    }

    /**
     * A null image clears the page.
     */
    public void setImageDrawable(Device.CachedImage image) {
        this.image = image;
        imageView.setImageDrawable(image);
    }

    /**
     * The caption shows the item's texts; a null item hides it.
     */
    public void setImageInfo(ImageItem item) {
        if (item != null) {
            imageInfo.setImageInfo(item);
        } else {
            imageInfo.setVisibility(GONE);
        }
    }
}
