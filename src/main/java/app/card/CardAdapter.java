/*
 * Turns a list of CardItem objects into reusable CardItemButton views for a gallery. getView
 * reuses a given button or creates one with a click listener, then stores the position in the
 * button's tag and binds the item at that position. On a click, the tag is read back to report
 * that item and position to the registered ItemClickListener. releaseView unbinds a button's item,
 * and a null list acts as an empty one for counting and lookup.
 */
package app.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import clicks.ItemClickListener;
import gallery.GalleryAdapterBase;
import model.CardItem;

import java.util.ArrayList;

public class CardAdapter extends GalleryAdapterBase {
    private Context context;
    /**
     * Elements are cast to CardItem in findPosition, updateRange and getView, so every element
     * must be one.
     */
    private ArrayList items;
    private ItemClickListener clickListener;

    public CardAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public void releaseView(View view, int position) {
        ((CardItemButton)view).setItem(null);
    }

    /**
     * Linear scan that returns the first index whose item matches the id. It returns -1 when
     * nothing matches or the list is null; for example, with three items where only the last
     * matches, the result is 2.
     */
    public int findPosition(String id) {
        if (items != null) {
            final int count = items.size();
            for (int i = 0; i < count; i++)
                if (((CardItem)items.get(i)).matchesId(id))
                    return i;
        }
        return -1;
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Pushes the same width and height to every item and does nothing on a null list.
     */
    public void updateRange(int width, int height) {
        if (items != null)
            for (Object item : items)
                ((CardItem)item).setRange(width, height);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the items
        // themselves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardItemButton view = (CardItemButton)convertView;
        if (view == null) {
            view = new CardItemButton(context);
            // The listener is attached only when the button is created, and reused buttons keep
            // it, so the position is read from the tag at click time instead of being captured
            // here.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // clickListener is read on each click, so calling setClickListener after views
                    // exist still takes effect.
                    if (clickListener != null && view.getTag() != null) {
                        final int pos = (int)view.getTag();
                        clickListener.onItemClick(CardAdapter.this, getItem(pos), pos);
                    }
                }
            });
        }
        // The tag is rewritten on every bind, including for reused buttons, so a click reports the
        // button's current position.
        view.setTag(position);
        view.setItem((CardItem)getItem(position));
        return view;
    }
}
