/*
 * Builds a PopupWindow from the quickaction_popup layout and fills its tracks container with one
 * inflated row per added ActionItem, in the order they were added. Positions count every row
 * added, disabled ones too, so a tapped item's position is its place in the menu. The click
 * listener is read at tap time, so it can be set before or after the items are added.
 */
package com.dalvitra.share.quickaction;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalvitra.share.R;
import com.dalvitra.share.main.ShareBoxLocalActivity;
import com.dalvitra.share.main.ShareBoxSambaActivity;
import com.dalvitra.share.main.ShareBoxTabActivity;

/**
 * Popup menu shown under the tab screens' menu button. A disabled item shows but does nothing;
 * an enabled one reports its action id and closes the menu. Closing releases the menu button of
 * the tab in front.
 */
public class QuickAction implements PopupWindow.OnDismissListener {

	public interface OnActionItemClickListener {
		public void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final PopupWindow window;
	private final LayoutInflater inflater;
	private final LinearLayout track;
	private OnActionItemClickListener listener;
	private int itemCount = 0;

	public QuickAction(Context context, int orientation) {
		inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.quickaction_popup, null);
		track = (LinearLayout) root.findViewById(R.id.tracks);
		// Orientation 1 stacks the items vertically; any other value lays them out in a row.
		track.setOrientation(orientation == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// With a background set and outside touches allowed, a tap outside the menu dismisses it,
		// which runs onDismiss.
		window.setBackgroundDrawable(new ColorDrawable(0xff202020));
		window.setOutsideTouchable(true);
		window.setOnDismissListener(this);
	}

	public void addActionItem(final ActionItem item, boolean enabled) {
		View row = inflater.inflate(R.layout.quickaction_item, track, false);
		ImageView icon = (ImageView) row.findViewById(R.id.iv_icon);
		TextView title = (TextView) row.findViewById(R.id.tv_title);
		icon.setImageDrawable(item.getIcon());
		title.setText(item.getTitle());
		row.setEnabled(enabled);
		title.setEnabled(enabled);
		// Taken before the enabled check, so disabled rows also use up a position.
		final int pos = itemCount++;
		if (enabled) {
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onItemClick(QuickAction.this, pos, item.getActionId());
					}
					// The menu closes even when no listener is set.
					window.dismiss();
				}
			});
		}
		track.addView(row);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void setAnimStyle(int animStyle) {
		window.setAnimationStyle(animStyle);
	}

	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}

	@Override
	public void onDismiss() {
		// Tag id 6 goes to the Samba tab's release; every other tag goes to the local tab's.
		if (ShareBoxTabActivity.getCurrentTagId() == 6) {
			ShareBoxSambaActivity.setPopupRelease();
		} else {
			ShareBoxLocalActivity.setPopupRelease();
		}
	}
}
