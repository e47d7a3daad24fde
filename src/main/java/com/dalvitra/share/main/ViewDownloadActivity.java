/*
 * Shows the transfers that BackgroundService reports as a list that refreshes every 500 ms.
 * onStart binds the service. Once connected, the connection posts GET_SERVICE_HANDLE to the
 * handler, which starts a MSG_IDLE_STATE message that re-posts itself and calls
 * DisplayLoadingItems on each pass. That method pulls the item array from the service and installs
 * a new adapter when the count changes. Otherwise it redraws the first row in place, using the
 * ViewItem holders that getView records. onStop removes pending messages before unbinding.
 */
package com.dalvitra.share.main;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvitra.share.R;

import java.util.ArrayList;

/**
 * this is activity view for downloading files.
 * 
 **/

public class ViewDownloadActivity extends ListActivity {
	
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null before the
	 * first connection and after a disconnect.
	 */
	BackgroundService backgroundService = null;
	private volatile boolean backgroundServiceBound = false;
	private BackgroundService.LoadingItem[] mLoadingItem = null;
	private DownloadItemAdapter mloadingItemAdapter = null;
	/**
	 * Set when initIdleState schedules its delayed refresh, so a later GET_SERVICE_HANDLE does not
	 * schedule that message again.
	 */
	private boolean bIdleState = false;
	private Handler mEventHandler = null;
	private static final int GET_SERVICE_HANDLE = 0x1001;
	private static final int MSG_IDLE_STATE = 0x2001;
	/**
	 * Row count of the adapter currently installed; DisplayLoadingItems compares it with the
	 * service's array length to choose between rebuilding and refreshing in place.
	 */
	private static int mItemCount = 0 ;
	/**
	 * Written by getView with the last row position it built.
	 */
	private int index ;
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView (R.layout.activity_show_downloading);
		// Reset here because the field is static and would otherwise carry a count from an earlier
		// instance, which would make the first refresh skip building an adapter.
		mItemCount = 0 ;
		initEventHandlers();
	}
	@Override
	protected void onStart() {
		Intent serviceIntent = new Intent(ViewDownloadActivity.this, BackgroundService.class);
		// Bound from here on, even before the connection arrives, so onStop always unbinds.
		backgroundServiceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		super.onStart();
	}
	@Override
	protected void onStop() {
		// Stops the 500 ms refresh loop, and a connection's start of it still pending, before
		// unbinding, because DisplayLoadingItems reads backgroundService without a null check.
		mEventHandler.removeMessages(GET_SERVICE_HANDLE);
		mEventHandler.removeMessages(MSG_IDLE_STATE);
		if (backgroundServiceBound) {
			unbindService(serviceConnection);
			backgroundServiceBound = false;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			BackgroundService.LocalBinder binder = (BackgroundService.LocalBinder) service;
			backgroundService = binder.getService();
			backgroundServiceBound = true;
			// Hands the start of list work to mEventHandler, so it runs through the same message
			// loop as the refresh messages that onStop removes.
			mEventHandler.sendEmptyMessage(GET_SERVICE_HANDLE);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			backgroundService = null;
			backgroundServiceBound = false;
		}
	};
	
	private void initEventHandlers() {

		// Created in onCreate with no Looper argument, so it binds to the main thread's Looper and
		// every message, including the adapter updates, runs on the UI thread.
		mEventHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case GET_SERVICE_HANDLE:
					initIdleState();
                    DisplayLoadingItems();
				// Each MSG_IDLE_STATE pass redraws and re-posts itself 500 ms later; this chain is
				// the refresh loop, and it ends only when onStop removes the message.
				case MSG_IDLE_STATE:
					DisplayLoadingItems();
					mEventHandler.sendEmptyMessageDelayed(MSG_IDLE_STATE, 500);
					break;
				default:
					break;
				}
			}
		};
	}

	private void initIdleState() {
		// Needs a connected service; without one, no delayed refresh is scheduled here.
		if (backgroundService != null && !bIdleState) {
			mEventHandler.sendEmptyMessageDelayed(MSG_IDLE_STATE, 500);
			bIdleState = true;
		}
	}
	private void  DisplayLoadingItems(){
          mLoadingItem = backgroundService.getLoadingItems();
          // With no items, an empty adapter is installed and the count drops to 0, so the next
          // non-empty array of any length triggers a rebuild.
          if (mLoadingItem==null){
        	  	mloadingItemAdapter = new DownloadItemAdapter(null, this);
        		setListAdapter(mloadingItemAdapter);
        		mItemCount = 0 ;
          } else if (mItemCount!=mLoadingItem.length){
        	    mloadingItemAdapter = new DownloadItemAdapter(mLoadingItem, this);
        		setListAdapter(mloadingItemAdapter);
        		mItemCount = mLoadingItem.length ;
          } else if (mItemCount!=0){
        		mloadingItemAdapter.setLoadingInfo(mLoadingItem[0], 0);
          }
	}
	/**
	 * Adapter with one row per LoadingItem. It keeps each row's ViewItem holder in mViewItemList
	 * by position, so setLoadingInfo can update a row without inflating it again.
	 */
	public class DownloadItemAdapter extends BaseAdapter {

		private BackgroundService.LoadingItem[] mLoadingItems = null;
		private Context mContext;
		private LayoutInflater mInflater;
		ArrayList <ViewItem> mViewItemList = new ArrayList<ViewItem>();
		int item_count = 0;

		public DownloadItemAdapter(BackgroundService.LoadingItem[] items, Context context){
			mContext = context;
			mLoadingItems = items;
			if (mLoadingItem!=null) {
				item_count = mLoadingItems.length ;
			} else {
				item_count = 0 ;
			}
			mInflater = LayoutInflater.from(mContext);
		}
		public int getCount(){
			return item_count;
		}
		
		public Object getItem(int position) {
			if (mLoadingItem==null) return null;
			return mLoadingItems[position];
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Inflates a fresh row on every call rather than reusing convertView, stores its holder at
		 * that position and fills it through setRow.
		 */
		public View getView(final int  position, View convertView, ViewGroup parent){
			 View view = null;

			 if  (mLoadingItems==null || item_count==0) return view; 
			 index = position;
			 ViewItem item = new ViewItem();
			 view = mInflater.inflate(R.layout.downloading_item, null);
			 item.file_name = (TextView) view.findViewById(R.id.dwld_item_filename);
			 item.icon_picture = (ImageView) view.findViewById(R.id.dwld_item_picture) ;
			 item.type_picture = (ImageView) view.findViewById(R.id.dwld_item_type);
			 item.state_text = (TextView) view.findViewById(R.id.dwld_item_state);
			 item.size_text = (TextView) view.findViewById(R.id.dwld_item_size);
			 item.info_text = (TextView) view.findViewById(R.id.dwld_item_info);
			 item.progress = (ProgressBar) view.findViewById(R.id.item_loading_progress);
			 item.btn_cancel= (ImageButton) view.findViewById(R.id.dwld_cancel_button);
			 item.btn_cancel.setOnClickListener(new View.OnClickListener(){
	
				@Override
				public void onClick(View v) {
					Log.e("view loading",String.valueOf(position));
					// position is captured as final, so the button cancels the transfer at the
					// index the row had when it was built.
					backgroundService.smbCancelLoad(position);
				}
				 
			 });
			 mViewItemList.add(position, item);
			 this.setRow(item, position);
			 return view ;
		}
		private void setRow(ViewItem viewItem, int position){
			BackgroundService.LoadingItem ldItem = mLoadingItems[position];
			setViewItem(viewItem, ldItem);
		}
		
		/**
		 * Fills one row: fileType and loadingType pick the icons and state text, info text becomes
		 * "total size | extension", size text shows the bytes written, and the progress bar tracks
		 * written against total.
		 */
		public void setViewItem(ViewItem viewItem, BackgroundService.LoadingItem ldItem) {
			Drawable drawFileType = null;
			Drawable drawldtype = null;
			String 	 strCurSize = "";
			String   strInfo = "";
			String   strType = "";
			int   unit = 0;
			String   fileName = ldItem.displayName;
			
			// file type: 0 folder, 1 audio, 2 video, 3 picture, 4 document, 5 all
			switch (ldItem.fileType) {
			  case 0:
				   drawFileType = mContext.getResources().getDrawable(R.drawable.folder);
				   break;
			  case 1:
					drawFileType = mContext.getResources().getDrawable(R.drawable.music_icon_item);
					break;
			  case 2:
					drawFileType = mContext.getResources().getDrawable(R.drawable.movie_icon_item);
					break;
			  case 3:
					drawFileType = mContext.getResources().getDrawable(R.drawable.photo_icon_item);
					break;
			  case 4:
					drawFileType = mContext.getResources().getDrawable(R.drawable.doc_icon_item);
					break;
			  case 5:
					drawFileType = mContext.getResources().getDrawable(R.drawable.all_icon_item);
					break;
			   default:
   			       break;
			}
			// loading type: 1 upload, 2 download
			switch (ldItem.loadingType) {
			  case 1:
				  drawldtype = mContext.getResources().getDrawable(R.drawable.upload_icon);
	              strType = mContext.getResources().getString(R.string.smb_uploading);
				  break;
			  case 2:
	              drawldtype = mContext.getResources().getDrawable(R.drawable.download_icon);
	              strType = mContext.getResources().getString(R.string.smb_downloading);
	              break;
			  default:
			       break;
			}
			
			// Divides by 1024 until the value is under 1024, counting the steps in unit. For
			// example, 5,242,880 bytes becomes 5120 and then 5.0 with unit 2, giving "5.0 MB | ".
			// A unit above 3 matches no case, so only the extension is added.
			double total_size = ldItem.total_size;
			while ( total_size >= 1024){ 
	  				total_size /= 1024;
	  				unit++ ;
	    	}
	    	switch (unit) {
             case 0:
    		      strInfo = String.format("%d Byte | ", (int)total_size);
    		      break;
             case 1:
    		      strInfo = String.format("%d KB | ", (int)total_size);
                  break;
             case 2:
    		      strInfo = String.format("%.1f MB | ", total_size);
                  break;
             case 3:
    		      strInfo = String.format("%.2f GB | ", total_size);
                  break;
	    	 }
			// Takes the text after the last dot, so "clip.mp4" yields "mp4" and strInfo becomes,
			// for example, "5.0 MB | mp4". A name without a dot gets "no".
			int dotPos = fileName.lastIndexOf(".") ;
			if (dotPos<0) {
 				strInfo +="no";
			} else {
				String extStr = fileName.substring(dotPos+1, fileName.length());
				strInfo += extStr;
			}
			
			// Same scaling applied to the bytes written so far; unit is reset so the earlier total
			// does not shift it.
			double cur_size = ldItem.write_size;
			unit = 0;
			while ( cur_size >= 1024){ 
					cur_size /= 1024;
	  				unit++ ;
	    	}
	    	switch (unit) {
            case 0:
		      strCurSize = String.format("%d Byte", (int)cur_size);
		      break;
            case 1:
		      strCurSize = String.format("%d KB", (int)cur_size);
                break;
            case 2:
		      strCurSize = String.format("%.1f MB", cur_size);
                break;
            case 3:
		      strCurSize = String.format("%.2f GB", cur_size);
                break;
	    	}
	    	// Both values are divided by 1000, so the bar keeps the written-to-total ratio. For
	    	// example, 2,500,000 of 10,000,000 bytes gives 2500 of 10000.
	    	int progMax = (int)(ldItem.total_size/1000);
	    	int progCur = (int)(ldItem.write_size/1000);
            viewItem.file_name.setText(fileName);
            viewItem.icon_picture.setImageDrawable(drawFileType);
            viewItem.info_text.setText(strInfo);
            viewItem.type_picture.setImageDrawable(drawldtype);
            viewItem.state_text.setText(strType);
            viewItem.size_text.setText(strCurSize);
            viewItem.btn_cancel.setImageResource(R.drawable.uncheck_btn);
            viewItem.progress.setMax(progMax);
			viewItem.progress.setProgress(progCur);
		}
			
		/**
		 * Redraws the stored holder at index with item; this does nothing until getView has
		 * recorded at least one holder.
		 */
		public void setLoadingInfo(BackgroundService.LoadingItem item, int index) {
			if(mViewItemList.size()>0) {
				ViewItem view_item = mViewItemList.get(index);
				this.setViewItem(view_item, item);
			}
		}
	}
	/**
	 * Holds the views of one inflated row, so setViewItem can update them without calling
	 * findViewById again.
	 */
	public class ViewItem {
		public  TextView  file_name;
		public  ImageView icon_picture;
		public  TextView  info_text;
		// state message
		public  ImageView type_picture;
		public  TextView  state_text;
		// progress bar
		public  ProgressBar progress;
		// size 
		public  TextView size_text;
		// cancel 
		public  ImageButton btn_cancel;	
	}
}
