/*
 * Gallery adapter over a list of GuideItem links: getView inflates a page and its LinkViewHolder
 * on first use and reuses it afterwards, binding the item at the requested position. Every holder
 * created is kept so clear() can release their item listeners. A page click reads the position
 * from the view's tag and reports the item to the ItemClickListener.
 */
package app.guide3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.rutando.tecnogetafe.R;

import clicks.ItemClickListener;
import content.GuideItem;
import gallery.GalleryAdapterBase;

import java.util.ArrayDeque;
import java.util.List;

class LinkGalleryAdapter extends GalleryAdapterBase {
    private List items;
    /**
     * Holds every holder ever created, kept until clear() so all item listeners can be released
     * even for pages currently out of view.
     */
    private ArrayDeque<LinkViewHolder> holders;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                // bindViewHolder sets the tag on each bind, so a click reports the item last bound
                // to that page.
                int pos = (Integer) view.getTag();
                listener.onItemClick(LinkGalleryAdapter.this, getItem(pos), pos);
            }
        }
    };

    /**
     * Null until setListener is called; clicks are ignored until then.
     */
    private ItemClickListener listener;

    LinkGalleryAdapter(List items){
        this.holders = new ArrayDeque<>();
        this.items = items;
    }


    private void bindViewHolder(LinkViewHolder vh, int position){
        vh.itemView.setTag(position);
        vh.bind((GuideItem) getItem(position));
    }

    private void releaseHolders(){
        for (LinkViewHolder vh : holders)
            vh.release();
    }

    void clear() {
        releaseHolders();
        holders.clear();
    }

    @Override
    public int getCount(){
        return items.size();
    }

    @Override
    public Object getItem(int position){
        return items.get(position);
    }

    @Override
    public long getItemId(int position){
        // The link's id is cast to Integer and widened to the long id.
        return ((Integer) ((GuideItem) items.get(position)).getId()).intValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        LinkViewHolder vh;

        if (convertView == null) {

            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.jgview_02_link_gallery_item_view, parent, false);
            // The holder goes under a keyed tag because the plain tag of vh.itemView carries the
            // position.
            convertView.setTag(R.id.TAG_VIEW_HOLDER, (vh = new LinkViewHolder(convertView)));
            vh.itemView.setOnClickListener(clickListener);
            // Only new holders are recorded; reused views already have theirs in the deque.
            holders.add(vh);

        } else {

            // A reused view already carries its holder under the keyed tag.
            vh = (LinkViewHolder) convertView.getTag(R.id.TAG_VIEW_HOLDER);
        }

        bindViewHolder(vh, position);
        return convertView;
    }

    public void setListener(ItemClickListener listener){
        this.listener = listener;
    }
}
