/*
 * Holds the package document for one row, shows its title and reflects whether the row is
 * selected. The spacer row also uses this holder, and its view has no title label.
 */
package app.guide3;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldetec.rutando.tecnogetafe.R;

import content.Document;
import app.ui.ViewUtils;

class PackageViewHolder extends RecyclerView.ViewHolder {

	private Document packageItem;
	private TextView titleView;

	PackageViewHolder(View view) {
		super(view);

		this.titleView = view.findViewById(R.id.titleLabel);
	}

	private void bindTitle(Document doc) {
		if (doc != null) {
			ViewUtils.setText(titleView, doc.getTitle());
		}
	}

	public void releaseItem() {
		if (this.packageItem != null) {
			this.packageItem = null;
		}
	}

	public void bindItem(Document doc) {
		// Rebinding the same document skips the title update.
		if (doc != packageItem) {
			releaseItem();
			packageItem = doc;
			bindTitle(doc);
		}
	}

	void setSelected(boolean selected) {
		ViewUtils.setSelectedState(titleView, selected);
		ViewUtils.setSelectedState(itemView, selected);
		// The selected row is marked not enabled while the other rows stay enabled.
		ViewUtils.setEnabledState(itemView, !selected);
	}
}
