/*
 * Image button that shows one CardItem's drawable as its background and is enabled only while an
 * item is bound. setItem releases the previous item, binds the new one and registers the shared
 * load callback on it. When the item reports that it has loaded, the callback sets its drawable as
 * the background.
 */
package app.card;

import android.content.Context;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.meldetec.rutando.tecnogetafe.R;

import loader.LoadCallback;
import model.CardItem;
import app.ui.ViewUtils;

public class CardItemButton extends ImageButton {
    private CardItem item;
    private LoadCallback itemListener;

    public CardItemButton(Context context) {
        super(context);
        setupView();
    }

    @Override
    protected void finalize() throws Throwable {
        releaseItem();
        super.finalize();
    }

    public void setItem(CardItem item) {
        // Releasing first means each bound item is released once, when it is replaced, cleared or
        // the button is finalized.
        releaseItem();
        this.item = item;
        if (item != null) {
            item.setLoadCallback(itemListener);
            setEnabled(true);
        } else {
            setEnabled(false);
        }
    }

    private void releaseItem() {
        if (item != null) {
            item.release();
            item = null;
        }
    }

    private void setupView() {
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        setPadding(0, 0, 0, 0);
        ViewUtils.setBackgroundCompat(this, null);
        setEnabled(false);
        // A selection drawable is drawn as the foreground image on top of the item's background.
        setImageDrawable(ViewUtils.getDrawableCompat(getContext(), R.drawable.rectangle_selection));
        itemListener = new LoadCallback() {
            @Override
            public void onLoaded(Object source, int level) {
                if (source != null)
                    ViewUtils.setBackgroundCompat(CardItemButton.this, ((CardItem)source).getDrawable());
            }
        };
    }
}
