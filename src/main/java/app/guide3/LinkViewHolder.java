/*
 * Binds one GuideItem to a gallery page: the title goes to one or two labels, and the image is set
 * only from the load callback the holder registers on the item under key 2. bind swaps items
 * through release, so at most one item holds this holder's callback at a time.
 */
package app.guide3;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldetec.rutando.tecnogetafe.R;

import content.GuideItem;
import app.list.ItemViewHolder;
import loader.LoadCallback;
import com.meldetec.library.extensions.JGTextManager;
import app.ui.ViewUtils;

class LinkViewHolder extends ItemViewHolder {

    private GuideItem item;
    private TextView titleLabel;
    private TextView subtitleLabel;
    private ImageView imageView;
    /**
     * Created only when the layout has an image view.
     */
    private LoadCallback imageListener;

    LinkViewHolder(View view) {
        super(view);
        imageView =        view.findViewById(R.id.image);
        subtitleLabel =    view.findViewById(R.id.subtitleLabel);
        titleLabel =       view.findViewById(R.id.titleLabel);

        if (imageView != null){
            imageListener = (new LoadCallback(){

                @Override
                public void onLoaded(Object caller, int what){
                    // After release the item is null, so a late callback does not touch the image.
                    if (item != null)
                        imageView.setImageDrawable(item.getDrawable());
                }
            });
        }
    }

    /**
     * Uses key 2, the same key release removes with.
     */
    private void registerListener(){
        item.addListener(2, imageListener);
    }

    private void bindTexts(GuideItem item){
        if (item != null) {
            setTitleText(item.getTitle());
            registerListener();
        }
    }

    /**
     * With a subtitle label the title is split on newlines. Example: "Castle\nGuided tour" gives
     * title "Castle" and subtitle "Guided tour", and a title without a newline leaves the subtitle
     * empty; without one, the lines are joined into the title label.
     */
    private void setTitleText(String title){
        if (subtitleLabel != null){
            String[] parts = title.split("\n");
            setLabels(parts);

        } else
            ViewUtils.setText(titleLabel, JGTextManager.joinLines(title));
    }

    private void setLabels(String[] parts) {
        if (parts.length > 1) {
            ViewUtils.setText(subtitleLabel, parts[1]);
        } else
            ViewUtils.setText(subtitleLabel, "");

        if (parts.length > 0) {
            ViewUtils.setText(titleLabel, parts[0]);
        } else
            ViewUtils.setText(titleLabel, "");
    }

    @Override
    public void release(){
        if (item != null){
            item.removeListener(2, imageListener);
            item = null;
        }
    }

    void bind(GuideItem item){
        // Rebinding the same item does nothing, which avoids registering the callback twice.
        if (item != this.item) {
            release();
            this.item = item;
            bindTexts(this.item);
        }
    }

}
