/*
 * Turns an array of SmbEntry records into list rows, each showing a folder or file with an icon,
 * size text, extension and check box. Row state lives in two arrays indexed by list position.
 * fileCheckState is written by the shared check-box listener and handed out by getCheckState. The
 * static fileType is filled by setRow as each row is drawn and read through getFileType. Because
 * fileType is static and replaced by each constructor, it describes only the adapter built last,
 * and a slot holds a value only once its row has been shown.
 */
package com.dalvitra.share.smbclient;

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

public class SambaExplorerAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Slots may be null; setRow returns early for them and leaves that row as the layout inflates
	 * it.
	 */
	private SmbEntry[] mEntries;

	private Context mContext;

	/**
	 * Chooses how setRow classifies files: 8 sorts them by extension, 9 to 12 give every file one
	 * fixed kind, and any other value leaves the file icon empty.
	 */
	private int list_type;
	private int entry_count;
	private int length;

	private boolean isRoot;
	private boolean search_flag;
	private boolean bShowCheckBox = true;

	private boolean[] fileCheckState;
	/**
	 * Codes per position: 0 folder, 1 music, 2 movie, 3 photo, 4 document, 5 any other file,
	 * matching the icon setRow picks; rows of other entry types keep 0.
	 */
	private static int[] fileType;
	/**
	 * Reset to true at the start of each setRow, so a match in one row never carries over to the
	 * next.
	 */
	private boolean unknownFile_flag = true;

	public SambaExplorerAdapter(Context context, SmbEntry[] Entries, int type, boolean bCheck) {
		mContext = context;
		mEntries = Entries;
		list_type = type;
		// Entries must not be null; its length fixes the row count and the size of both state
		// arrays.
		entry_count = mEntries.length;
		bShowCheckBox = bCheck;
		mInflater = LayoutInflater.from(mContext);

		// 사용자 File State 초기화..
		fileCheckState = new boolean[entry_count];
		for (int fileStateInitCount = 0; fileStateInitCount < entry_count; fileStateInitCount++) {
			fileCheckState[fileStateInitCount] = false;
		}
		DEBUG("entry_count = " + String.valueOf(entry_count));

		// 파일형식 판별을 위한 배열 초기화
		fileType = new int[entry_count];

		
	}

	/**
	 * Returns the adapter's own array, so the caller sees later clicks and any change it makes
	 * reaches the next drawn rows.
	 */
	public boolean[] getCheckState() {
		return fileCheckState;
	}

	/**
	 * Only the array changes here; visible boxes show the new state once rows are drawn again,
	 * because getView reads it.
	 */
	public void setAllCheckState(boolean isSelectFlag) {
        for (int i = 0; i < fileCheckState.length; i++) {
        	fileCheckState[i] = isSelectFlag;
		}
	}

	@Override
	public int getCount() {
		return entry_count;
	}

	@Override
	public Object getItem(int position) {
		return mEntries[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call and convertView is never reused, so each row starts
		// from the layout defaults.
		View v = mInflater.inflate(R.layout.file_item, null);
		ViewItem item = new ViewItem();
		item.name = (TextView) v.findViewById(R.id.item_name);
		item.icon = (ImageView) v.findViewById(R.id.item_picture);
		item.size = (TextView) v.findViewById(R.id.item_size);
		item.ext = (TextView) v.findViewById(R.id.item_ext);
		item.progressBar = (ProgressBar) v.findViewById(R.id.loading_progress);
		item.check = (CheckBox) v.findViewById(R.id.item_check);
		// The position doubles as the check box id, which is how the shared listener finds the
		// fileCheckState slot to update.
		item.check.setId(position);
		item.check.setChecked(fileCheckState[position]);
		item.check.setOnClickListener(listener);
		setRow(item, position);
		
		return v;
	}
	
	private static class ViewItem {
		TextView name;
		ImageView icon;
		TextView size;
		TextView ext;
		ProgressBar progressBar;
		CheckBox check;
	}

	/**
	 * Type 3 is drawn as a folder and type 2 as a file; entries of any other type keep the
	 * inflated defaults.
	 */
	public void setRow(ViewItem item, int position) {
		unknownFile_flag = true;

		SmbEntry entry = mEntries[position];
		if (entry == null)
			return;

		// 패스 파라미터가 false일 경우 체크박스 보여주지 않음..
		if (!bShowCheckBox) {
			item.check.setVisibility(View.INVISIBLE);
		} else {
			item.check.setVisibility(View.VISIBLE);
		}

		// 디렉토리일경우
		if (entry.entryType == 3) {
			fileType[position] = 0;

			// The parent entry ".." never gets a visible check box, so it cannot be selected.
			if (entry.entryName.equals("..")) {
				item.check.setVisibility(View.INVISIBLE);
			}
			
			item.name.setText(entry.entryName);
			item.icon.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.folder));
			item.size.setText("");
			item.ext.setText("");
			item.progressBar.setVisibility(View.INVISIBLE);

		// 파일의 경우
		} else if (entry.entryType == 2) {
			Drawable d = null;
			int step = 0;
			String file_name = entry.entryName.toLowerCase();

			switch (list_type) {

			// 비디오, 오디오, 이미지, 문서 파일등 모든파일이 보여질때
			case 8:
				// The four loops run one after another, and break leaves only the inner loop. A
				// name that matches more than one list therefore takes the kind of the last
				// matching loop, in the order video, audio, image, document.
				for (String videoExt : AppEnvironment.VIDEO_EXTENSIONS) {
					if (file_name.endsWith(videoExt)) {
						fileType[position] = 2;
						d = mContext.getResources().getDrawable(R.drawable.movie_icon_item);
						unknownFile_flag = false;
						break;
					}
				}

				for (String audioExt : AppEnvironment.AUDIO_EXTENSIONS) {
					if (file_name.endsWith(audioExt)) {
						fileType[position] = 1;
						d = mContext.getResources().getDrawable(R.drawable.music_icon_item);
						unknownFile_flag = false;
						break;
					}
				}

				for (String imgExt : AppEnvironment.IMAGE_EXTENSIONS) {
					if (file_name.endsWith(imgExt)) {
						fileType[position] = 3;
						d = mContext.getResources().getDrawable(R.drawable.photo_icon_item);
						unknownFile_flag = false;
						break;
					}
				}

				for (String docExt : AppEnvironment.DOC_EXTENSIONS) {
					if (file_name.endsWith(docExt)) {
						fileType[position] = 4;
						d = mContext.getResources().getDrawable(R.drawable.doc_icon_item);
						unknownFile_flag = false;
						break;
					}
				}
				// Reached only when none of the four lists matched this name.
				if(unknownFile_flag){
					fileType[position] = 5;
					d = mContext.getResources().getDrawable(R.drawable.all_icon_item);
				}

				break;

			case 9: // 사진 관련 목록이 보여질때
				fileType[position] = 3; // photo
				d = mContext.getResources().getDrawable(R.drawable.photo_icon_item);
				break;
			case 10: // 음악 관련 목록이 보여질때
				fileType[position] = 1;
				d = mContext.getResources().getDrawable(R.drawable.music_icon_item);
				break;
			case 11: // 비디오 관련 목록이 보여질때
				fileType[position] = 2;
				d = mContext.getResources().getDrawable(R.drawable.movie_icon_item);
				break;
			case 12: // 문서 관련 목록이 보여질때
				fileType[position] = 4;
				d = mContext.getResources().getDrawable(R.drawable.doc_icon_item);
				break;
			}
			
			item.icon.setImageDrawable(d);

			/*
			 * 파일의 크기를 파악한다. 1024로 나누어 가며 표시할 단위(Byte, KB, MB, GB)를 정한다.
			 */

			double x = entry.entrySize;
			
			// For example, 5,000,000 bytes become 4882.8 and then 4.77 at step 2, shown as "4.8 MB
			// | ". At 1024 GB or more, step reaches 4, no case matches, and the size text keeps
			// its layout default.
			while (x >= 1024f) {
				++step;
				x = x / 1024.f;
			}

			switch(step){
			case 0:
				// The int cast truncates, so 1536 bytes become 1.5 at step 1 and show as "1 KB |
				// ".
				item.size.setText(String.format("%d Byte | ", (int)x));
				break;
			case 1:
				item.size.setText(String.format("%d KB | ", (int)x));
				break;
			case 2:
				item.size.setText(String.format("%.1f MB | ", x));
				break;
			case 3:
				item.size.setText(String.format("%.2f GB | ", x));
				break;
			}
			
			/*
			 * 파일의 형식을 파악한다. 파일 이름에서 확장자를 분리하여 하단에 표시될수있도록한다. '.'이 없는
			 * 경우도 고려하여 준다.
			 */

			int dotPos = file_name.lastIndexOf(".");
			// The lowercased name is shown, not the entry's original spelling.
			item.name.setText(file_name);

			if (dotPos < 0) {
				item.ext.setText("no");
			} else {
				StringBuffer sb = new StringBuffer(file_name);

				item.ext.setText(sb.substring(dotPos + 1, file_name.length()));
			}

			item.progressBar.setVisibility(View.INVISIBLE);
		}
	}
		
	// Attach 된 체크 박스의 listener 
	private final View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// check 일 경우...
			if (v instanceof CheckBox) {
				CheckBox cb = (CheckBox)v; 
				// The id set in getView maps this click to its row's slot.
				fileCheckState[cb.getId()] = cb.isChecked(); 
			}	
		}
	};
	
	/**
	 * Returns the static array itself, filled only for rows drawn by the adapter constructed last.
	 */
	public static int[] getFileType(){
		return fileType;
	}
	
    /**
     * DEBUG 메시지 출력용
     */
    private void DEBUG(String str) {
		Log.d("SambaExplorerAdapter", str);
    }

}
