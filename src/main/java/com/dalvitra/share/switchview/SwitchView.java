/*
 * A TextView drawn as ON on green or OFF on grey, which listens for its own clicks.
 */
package com.dalvitra.share.switchview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * An on/off switch: a tap toggles it and reports the new state to the listener; setSwitchOn sets
 * it without a report.
 */
public class SwitchView extends TextView implements View.OnClickListener {

	public interface OnSwitchChangeListener {
		public void onSwitchChanged(View view, boolean isOn);
	}

	private boolean isOn = false;
	private OnSwitchChangeListener listener;

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setMinWidth((int) (64 * getResources().getDisplayMetrics().density));
		setPadding(8, 8, 8, 8);
		setTextColor(0xffffffff);
		setOnClickListener(this);
		// Draws the OFF state right away, since isOn starts false but nothing else sets the text
		// and background.
		setSwitchOn(false);
	}

	public void setSwitchOn(boolean on) {
		isOn = on;
		setText(on ? "ON" : "OFF");
		setBackgroundColor(on ? 0xff2e9e4f : 0xff707070);
	}

	public void setOnSwitchChangeListener(OnSwitchChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// The listener gets the state after the toggle: a tap on OFF reports true.
		setSwitchOn(!isOn);
		if (listener != null) {
			listener.onSwitchChanged(this, isOn);
		}
	}
}
