/*
 * Test helpers that drive the app's file lists and menus through Robolectric, finding rows by
 * their item_name text and menu entries by their tv_title text. Helpers that trigger posted work
 * idle the main looper afterwards, so the effects are visible when they return.
 */
package com.dalvitra.share;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvitra.share.main.FileExplorerAdapter;
import com.dalvitra.share.smbclient.SambaExplorerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What a person does on the file lists, their popup menu and their dialogs. */
public final class ListScreen {

	private ListScreen() {
	}

	/** The names a file list shows, each row drawn as the list draws it. */
	public static List<String> rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Each row is built fresh with no recycled view, so it shows the adapter's current
			// data; with no adapter the result is empty.
			View row = adapter.getView(i, null, list);
			names.add(((TextView) row.findViewById(R.id.item_name)).getText().toString());
		}
		return names;
	}

	public static void tap(ListView list, String name) {
		// A name that is not shown gives position -1, which is passed on unchanged.
		int position = rows(list).indexOf(name);
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Checks exactly these rows. */
	public static void check(ListView list, String... names) {
		List<String> shown = rows(list);
		ListAdapter adapter = list.getAdapter();
		// Writes go straight into the adapter's own check-state array; any adapter that is not a
		// FileExplorerAdapter is cast to SambaExplorerAdapter.
		boolean[] state = adapter instanceof FileExplorerAdapter
				? ((FileExplorerAdapter) adapter).getCheckState()
				: ((SambaExplorerAdapter) adapter).getCheckState();
		// Clearing first leaves exactly the given names checked; a name that is not shown gives
		// index -1 and throws ArrayIndexOutOfBoundsException.
		java.util.Arrays.fill(state, false);
		for (String name : names) {
			state[shown.indexOf(name)] = true;
		}
	}

	/** Opens the popup menu and returns its rows. */
	public static ViewGroup menu(Activity activity) {
		activity.findViewById(R.id.popup_btn).performClick();
		// The latest popup window is the QuickAction just opened, and its tracks container holds
		// one row per menu item.
		return (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.tracks);
	}

	public static View menuItem(ViewGroup menu, String title) {
		for (int i = 0; i < menu.getChildCount(); i++) {
			View row = menu.getChildAt(i);
			// Titles must match exactly, case included.
			if (((TextView) row.findViewById(R.id.tv_title)).getText().toString().equals(title)) {
				return row;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	public static void menuAction(Activity activity, String title) {
		menuItem(menu(activity), title).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the text into the latest dialog's field (none for 0) and presses the button. */
	public static void answerDialog(int inputId, String text, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (inputId != 0) {
			((EditText) dialog.findViewById(inputId)).setText(text);
		}
		// The button is one of DialogInterface's BUTTON_ constants; idling afterwards runs
		// whatever the click posted.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void answerDialog(int inputId, String text) {
		answerDialog(inputId, text, DialogInterface.BUTTON_POSITIVE);
	}
}
