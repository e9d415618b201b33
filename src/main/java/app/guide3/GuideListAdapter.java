/*
 * Shows guides and then links as one scrolling list, where adapter positions below guideCount are
 * guide rows and the rest are link rows at offset position minus guideCount. Guide rows are
 * swipeable holders that reveal action buttons, and selectedPosition records the one revealed row
 * so a rebind restores it. Each row stores its position in the view tag, and the swipe and click
 * callbacks read it back to find the item and report it to the GuideListListener. Every holder
 * created is kept in a deque so clear() can release their bound items.
 */
package app.guide3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.meldetec.rutando.tecnogetafe.R;

import app.guide2.Trail;
import app.list.ItemViewHolder;
import content.GuideItem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GuideListAdapter extends RecyclerView.Adapter {

	private ArrayList guides;
	private ArrayList links;
	private int guideCount;
	/**
	 * Adapter position of the revealed guide row, or -1 when none is revealed.
	 */
	private int selectedPosition;
	private GuideListListener listener;
	private ArrayDeque holders;

	private SwipeListener guideItemListener = new SwipeListener() {

		@Override
		public void onSwipeStarted(MapItemHolder itemHolder) {
            // Swiping another row while one is revealed reports the old row closed and drops the
            // selection. Swiping the already revealed row changes nothing.
            if (((Integer)itemHolder.itemView.getTag()) != selectedPosition && selectedPosition >= 0) {
            	if (listener != null) {
            		listener.onGuideToggled(GuideListAdapter.this, selectedPosition, false);
            	}
	            selectedPosition = -1;
            }
		}

		@Override
		public void onSwipeSettled(MapItemHolder itemHolder, boolean revealed) {
			int position = (Integer) itemHolder.itemView.getTag();
			// A row that settles closed clears the selection even if it was not the selected one.
			selectedPosition = revealed ? position : -1;
		}

		@Override
		public void onActionClicked(MapItemHolder itemHolder, int action) {
			if (listener != null) {
				int position = (Integer) itemHolder.itemView.getTag();
				listener.onGuideClicked(
						GuideListAdapter.this,
						(Trail) guides.get(position),
						action
				);
			}
		}

	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (listener != null) {
				int position = (Integer)v.getTag();
				listener.onLinkClicked(
					GuideListAdapter.this,
					(GuideItem) links.get(position - guideCount),
					position
				);
			}
		}

	};

	public GuideListAdapter(ArrayList guides, List links) {
		setItems(guides, links);
		this.holders = new ArrayDeque();
	}

	private void releaseHolders() {
		Iterator iterator = this.holders.iterator();
		while (iterator.hasNext()) {
			((ItemViewHolder)iterator.next()).releaseItem();
		}
	}

	void clear() {
		releaseHolders();
		// Items are released before the deque is emptied, because forgetting the holders first
		// would leave their items bound.
		holders.clear();
	}

	List getLinks() {
		return links;
	}

	public int getGuideCount() {
		return  this.guideCount;
	}

	public void bindItem(ItemViewHolder itemHolder, int position) {
		switch (getItemViewType(position)) {

			case 0: {
				MapItemHolder holder = (MapItemHolder)itemHolder;
				holder.itemView.setTag(position);
				holder.bind((Trail) guides.get(position));
				// Restores the revealed state on every bind so a recycled view matches
				// selectedPosition rather than its previous row.
				holder.setRevealed(this.selectedPosition == position, false);
				break;
			}

			case 1: {
				LinkViewHolder holder = (LinkViewHolder)itemHolder;
				holder.itemView.setTag(position);
				holder.bind((GuideItem) links.get(position - guideCount));
				break;
			}

		}
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ItemViewHolder holder = null;

		switch (viewType) {

			case 0: {
				MapItemHolder guideItemHolder = new MapItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.jgview_02_guide_item_view, parent, false));
				guideItemHolder.setSwipeListener(guideItemListener);
				holder = guideItemHolder;
				break;
			}

			default: {
				holder = new LinkViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.jgview_02_link_list_item_view, parent, false));
				holder.itemView.setOnClickListener(clickListener);
				break;
			}

		}

		// Both guide and link holders are tracked for clear().
		holders.add(holder);

		return holder;
	}

	void setItems(ArrayList guides, List links) {
		// The lists are copied (shallow), so the caller adding to or removing from its lists does
		// not shift positions here. A null list becomes empty.
		this.guides = guides != null ? new ArrayList(guides) : new ArrayList(0);
		this.guideCount = this.guides.size();
		this.links = links != null ? new ArrayList(links) : new ArrayList(0);
		// The selection is reset because the old position may now point at a different item.
		this.selectedPosition = -1;
		notifyDataSetChanged();
	}

	public void setListener(GuideListListener listener) {
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		return guideCount + links.size();
	}

	@Override
	public int getItemViewType(int position) {
		// With 3 guides, positions 0 to 2 return type 0 and position 3 onward returns type 1.
		return position >= guideCount ? 1 : 0;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((ItemViewHolder) holder, position);
	}
}
