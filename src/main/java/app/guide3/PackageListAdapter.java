/*
 * Lists package documents followed by one extra spacer item and keeps a single selected package.
 * Tapping a package sets the selection, rebinds the previous and new rows, and reports the package
 * to the PackageClickListener. The spacer's width comes from the parent width minus the package
 * item width and padding.
 */
package app.guide3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.meldetec.rutando.tecnogetafe.R;

import clicks.PackageClickListener;
import content.Document;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;

class PackageListAdapter extends RecyclerView.Adapter {

	private int selectedPosition;
	private ArrayList packages;
	private ArrayDeque holders;

	private PackageClickListener packageSelectionListener;

	private View.OnClickListener packageClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			setSelectedPosition((Integer)v.getTag());
		}
	};

	PackageListAdapter(ArrayList packages) {
		// The caller's list is kept by reference, not copied. A null list becomes empty.
		this.packages = packages != null ? packages : new ArrayList(0);
		this.selectedPosition = -1;
		this.holders = new ArrayDeque();
	}

	private void refreshItem(int position) {
		// Skips -1 (no selection) and the spacer position, which has no package.
		if (position >= 0 && position < packages.size()) {
			notifyItemChanged(position);
		}
	}

	private void releaseHolders() {
		Iterator iterator = this.holders.iterator();
		while (iterator.hasNext()) {
			PackageViewHolder holder = ((PackageViewHolder)iterator.next());
			holder.releaseItem();
		}
	}

	void setSelectedPosition(int position) {
		if (selectedPosition != position) {
			// Both the old and the new row are refreshed so each rebinds with the updated
			// selection state.
			refreshItem(selectedPosition);
			selectedPosition = position;
			refreshItem(position);
		}

		// The listener fires even when the position is unchanged, so tapping the selected package
		// again reports it again. The range check excludes -1 and the spacer.
		if (packageSelectionListener != null && selectedPosition >= 0 && selectedPosition < packages.size()) {
			packageSelectionListener.onPackageClicked(
					this,
					packages.get(selectedPosition),
					selectedPosition
			);
		}
	}

	@Override
	public int getItemCount() {
		// One extra item for the trailing spacer.
		return this.packages.size() + 1;
	}

	@Override
	public long getItemId(int position) {
		// The spacer gets id 0.
		return position < packages.size() ? ((Integer) ((Document)packages.get(position)).getId()) : 0;
	}

	@Override
	public int getItemViewType(int position) {
		return position < packages.size() ? 0 : 1;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindPackage((PackageViewHolder)holder, position);
	}

	void clear() {
		releaseHolders();
		holders.clear();
	}

	/**
	 * Linear search by document id, returning -1 when no package matches.
	 */
	public int findPositionByPackageId(int id) {
		int position = 0;
		while (position < packages.size()) {
			if (((Integer) ((Document)packages.get(position)).getId()) == id) {
				return position;
			}
			position++;
		}
		return -1;
	}

	public void bindPackage(PackageViewHolder holder, int position) {
		// The spacer position is not bound.
		if (position < packages.size()) {
			holder.itemView.setTag(position);
			holder.bindItem((Document)packages.get(position));
			holder.setSelected(selectedPosition == position);
		}
	}

	@Override
	public PackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		PackageViewHolder holder = null;

		switch (viewType) {

			case 0: {
				holder = new PackageViewHolder(
						LayoutInflater.from(parent.getContext()).inflate(R.layout.jgview_02_guide_package_item_view, parent, false)
				);
				// Only package holders are tracked for release. The spacer holds no document.
				holders.add(holder);
				holder.itemView.setOnClickListener(packageClickListener);
				break;
			}

			default: {
				// Trailing spacer item after the last package
				Context context = parent.getContext();
				View view = new View(parent.getContext());
				// For example, a 1080 px parent with a 300 px package width and 12 px padding
				// gives a spacer 768 px wide and 1 px tall.
				view.setLayoutParams(new RelativeLayout.LayoutParams(
						Math.round(
								parent.getWidth() -
								context.getResources().getDimension(R.dimen.view_02_package_view_width) -
								context.getResources().getDimension(R.dimen.view_padding_12)
						),
						1
				));
				holder = new PackageViewHolder(view);
				break;
			}

		}

		return holder;
	}

	public void setSelectionListener(PackageClickListener listener) {
		this.packageSelectionListener = listener;
	}

}
