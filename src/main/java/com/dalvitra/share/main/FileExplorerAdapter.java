/*
 * Binds an array of File objects to list rows, showing an icon, size, extension and checkbox for
 * each. For a regular file the row type comes either from the fixed list_type or, when list_type
 * is 8, from matching the lowercased name against extension lists. The checked state and type code
 * of each row live in static arrays indexed by position. These arrays are shared by every instance
 * and replaced whenever a new adapter is built, and callers read them through getCheckState and
 * getFileType.
 */
package com.dalvitra.share.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvitra.share.R;
import com.dalvitra.share.constant.AppEnvironment;
import com.dalvitra.share.fileinfo.ImageLoader;
import com.dalvitra.share.nativeplayer.MNativeThumbnail;

import java.io.File;

public class FileExplorerAdapter extends BaseAdapter {	
	private int length;
	private static Activity activity;
	private Context mContext;
	private File[] mFiles;
	private boolean isTop;
	private LayoutInflater mInflater;
	/**
	 * The index matches the list position; written by the checkbox listener and by
	 * setAllCheckState.
	 */
	private static boolean fileCheckState[];
	/**
	 * Codes per position: 0 folder, 1 audio, 2 video, 3 image, 4 document, 5 other. A slot is
	 * filled only when its row is bound in getView, so a row never shown keeps the default 0.
	 */
	private static int fileType[];
	public static int width, height;
	private boolean bShowCheckBox = true;
	private MNativeThumbnail mThumbnail = null;
	private int pos;
	ImageLoader imageLoader;
	private int list_type;
	private boolean showThumbnail, search_flag;
	/**
	 * files must be non-null because its length sizes both static arrays; the loop sets false,
	 * which is also the default for a new boolean array.
	 */
	public FileExplorerAdapter(Context context, File[] files, boolean root, int list_type, boolean bShowCheckBox) {
		mFiles = files;
		length = mFiles.length;
		isTop = root;
		fileCheckState = new boolean[length];
		for (int i = 0; i < length; i++) {
			fileCheckState[i] = false;
		}
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		this.list_type = list_type;
		this.bShowCheckBox = bShowCheckBox;
		fileType = new int[length];
	}

	public boolean[] getCheckState() {
		return fileCheckState;
	}

	/**
	 * Does not redraw the list; rows show the new state only when getView binds them again.
	 */
	public void setAllCheckState(boolean isSelectFlag) {
		int length = fileCheckState.length;
		for (int i = 0; i < length; i++) {
			fileCheckState[i] = isSelectFlag;
		}
	}

	public int getCount() {
		return mFiles.length;
	}

	public Object getItem(int position) {
		return mFiles[position];
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Fills the row views from mFiles[position]; a null entry leaves the row as it was.
	 */
	private void setRow(ViewItem item, int position) {
		File file;
		unknownFile_flag = true;			//initial flag
		pos = position;
		if (mFiles[position] != null) {
			file = mFiles[position];
			if (!bShowCheckBox) {
				item.check.setVisibility(View.INVISIBLE);
			} else {
				item.check.setVisibility(View.VISIBLE);
			}
			// regular file item
			if (!file.isDirectory()) {
				Drawable d = null;
				String file_name = file.getName().toLowerCase();
				switch (list_type) {
				// The four extension loops run one after another and each break leaves only its
				// own loop, so a name ending in entries from several lists takes the type and icon
				// of the last list that matched.
				case 8:	// any file type, classified by extension
					String videoFileName[] = AppEnvironment.VIDEO_EXTENSIONS;
					for (String str : videoFileName) {
						if (file_name.endsWith(str)) {
							DEBUG("video file");
							fileType[position] = 2;		//set file type to VIDEO  
							d = mContext.getResources().getDrawable(
									R.drawable.movie_icon_item);
							unknownFile_flag = false;
							break;
						}
					}
					String audioFileName[] = AppEnvironment.AUDIO_EXTENSIONS;
					for (String str : audioFileName) {
						if (file_name.endsWith(str)) {
							DEBUG("audio file");
							fileType[position] = 1;		//set file type to AUDIO 
							d = mContext.getResources().getDrawable(
									R.drawable.music_icon_item);
							unknownFile_flag = false;
							break;
						}
					}
					String imageFileName[] = AppEnvironment.IMAGE_EXTENSIONS;
					for (String str : imageFileName) {
						if (file_name.endsWith(str)) {
							DEBUG("image file");
							fileType[position] = 3;		//set file type to IMAGE model
							d = mContext.getResources().getDrawable(
									R.drawable.photo_icon_item);
							unknownFile_flag = false;
							break;
						}
					}
					String docFileName[] = AppEnvironment.DOC_EXTENSIONS;
					for (String str : docFileName) {
						if (file_name.endsWith(str)) {
							DEBUG("doc file");
							fileType[position] = 4;		//set file type to DOC model
							d = mContext.getResources().getDrawable(
									R.drawable.doc_icon_item);
							unknownFile_flag = false;
							break;
						}
					}
					// Reached when no loop matched, since each match clears the flag that is set
					// at the start of setRow.
					if(unknownFile_flag == true) {
						/* None of the known file types */
						DEBUG("other file name = " + file_name);
						fileType[position] = 5;		//set file type to Others
						d = mContext.getResources().getDrawable(
									R.drawable.all_icon_item);
					}
					break;
				case 9: // photo
					fileType[position] = 3;
					d = mContext.getResources().getDrawable(
							R.drawable.photo_icon_item);
					break;
				case 10: // audio file
					fileType[position] = 1;
					d = mContext.getResources().getDrawable(
							R.drawable.music_icon_item);
					break;
				case 11: // video file
					fileType[position] = 2;
					d = mContext.getResources().getDrawable(
							R.drawable.movie_icon_item);
					break;
				case 12: // document file
					fileType[position] = 4;
					d = mContext.getResources().getDrawable(
							R.drawable.doc_icon_item);
					break;
				// Any other list_type leaves d null, so the icon is cleared and fileType keeps its
				// previous value for this slot.
				default:
					break;
				}

				item.icon.setImageDrawable(d);
				// Divides by 1024 until the value is below 1024, counting the steps: 1,572,864
				// bytes becomes 1536 and then 1.5 with step 2, shown as "1.5 MB | ".
				int step = 0;
				double size = file.length();
				while (size >= 1024) {
					size = size / 1024;
					step++;
				}
				// Sizes of 1024 GB or more give step 4, which no case handles, so the size text is
				// left unchanged.
				switch (step) {
				case 0:
					item.size.setText(String.format("%d Byte | ", (int) size));
					break;
				case 1:
					item.size.setText(String.format("%d KB | ", (int) size));
					break;
				case 2:
					item.size.setText(String.format("%.1f MB | ", size));
					break;
				case 3:
					item.size.setText(String.format("%.2f GB | ", size));
				}

				// The extension is the text after the last dot, e.g. "clip.mp4" gives "mp4"; a
				// name with no dot shows "no".
				int idx = file_name.lastIndexOf(".");
				item.name.setText(file_name);
				if (idx < 0)
					item.ext.setText("no");
				else {
					String ext_str = file_name.substring(idx + 1, file_name.length());
					item.ext.setText(ext_str);
				}

				item.progressBar.setVisibility(View.INVISIBLE);
			// file is folder
			} else {
				// Folder names keep their case, unlike regular file names, which are shown
				// lowercased.
				fileType[position] = 0;          //set file type to Directory
				item.name.setText(file.getName());
				item.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.folder));
				item.size.setText("");
				item.ext.setText("");
				item.progressBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewItem item;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.file_item, null);
			item = new ViewItem();
			item.name = (TextView) convertView.findViewById(R.id.item_name);
			item.icon = (ImageView) convertView.findViewById(R.id.item_picture);
			item.size = (TextView) convertView.findViewById(R.id.item_size);
			item.ext = (TextView) convertView.findViewById(R.id.item_ext);
			item.check = (CheckBox) convertView.findViewById(R.id.item_check);
			// The checkbox id is set to the row position so the shared listener can use it as the
			// index into fileCheckState.
			item.check.setId(position);
			item.check.setChecked(fileCheckState[position]);
			item.check.setOnClickListener(listener);
			item.progressBar = (ProgressBar) convertView.findViewById(R.id.loading_progress);
			convertView.setTag(item);
		} else {
			// A recycled row gets its id and checked state reset; otherwise it would still point
			// at the position it showed before.
			item = (ViewItem) convertView.getTag();
			item.check.setId(position);
			item.check.setChecked(fileCheckState[position]);
			item.check.setOnClickListener(listener);
		}
		setRow(item, position);

		return convertView;
	}

	private static class ViewItem {
		TextView name;
		ImageView icon;
		TextView size;
		TextView ext;
		CheckBox check;
		ProgressBar progressBar;
	}

	private boolean unknownFile_flag = true;
	
	private final View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v instanceof CheckBox) {				
				CheckBox chk = (CheckBox) v;
				fileCheckState[chk.getId()] = chk.isChecked();
			}			
		}
	};
		
	public static int[] getFileType()
	{
		return fileType;
	}
	
	private void DEBUG(String str) {
		Log.d("fileExplorerAdater", str);
	}
	
}
