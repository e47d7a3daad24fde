/*
 * Browses an SMB share from an Android activity. It lists the current folder by file type and lets
 * the user open, play, rename, delete, create folders and queue downloads to local storage. Every
 * server operation passes through a pause handshake: pauseLoadingThread records the wanted
 * operation in mPauseType and asks the bound BackgroundService to pause its transfers. The
 * service's onPaused callback then posts message 200, and the Handler runs the recorded operation,
 * which ends by resuming transfers with PauseLoading(false) or by starting another pause for a
 * relisting. A listing fills static per-type lists, which displayList merges into mSmbEntries and
 * shows through a SambaExplorerAdapter. Most state is static, so it is shared with the static
 * methods that other classes call.
 */
package com.dalvitra.share.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvitra.share.R;
import com.dalvitra.share.constant.AppEnvironment;
import com.dalvitra.share.fileinfo.FileCache;
import com.dalvitra.share.quickaction.ActionItem;
import com.dalvitra.share.quickaction.QuickAction;
import com.dalvitra.share.setting.SettingActivity;
import com.dalvitra.share.smbclient.NativeSambaInterface;
import com.dalvitra.share.smbclient.SambaExplorerAdapter;
import com.dalvitra.share.smbclient.SmbEntry;
import com.dalvitra.share.viewerengine.ImageViewerAcitivity;
import com.dalvitra.share.viewerengine.MediaPlayerActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Lifecycle order matters: onCreate reads the saved login and builds the root path, and onStart
 * binds BackgroundService. The first listing is then started by onServiceConnected, or by onResume
 * when the service is already bound.
 */
public class ShareBoxSambaActivity extends Activity {

	/**
	 * Pause types stored in mPauseType. When the service reports that it has paused, the Handler's
	 * message 200 dispatches on these values.
	 */
	private static final int SMB_PAUSE_NORMAL = 0;
	private static final int SMB_PLAY_MEDIA = 2;
	private static final int SMB_CREATE_FOLDER = 3;
	private static final int SMB_RENAME_ENTRY = 4;
	private static final int SMB_DELETE_ENTRY = 5;
	private static final int SMB_IMG_VIEW = 6;
	private static final int SMB_DOC_VIEW = 7;
	private LinearLayout maskLayout;
	static Context context;
	/**
	 * Typed lists of the current folder, each kept in case-insensitive name order by
	 * addSmbEntryToList. displaySmbEntries clears and refills all of them on every listing. They
	 * are public and static, so they outlive the activity instance and can be read from other
	 * classes.
	 */
	public static LinkedList<SmbEntry> smb_video_list = new LinkedList<SmbEntry>();
	public static LinkedList<SmbEntry> smb_audio_list = new LinkedList<SmbEntry>();
	public static LinkedList<SmbEntry> smb_image_list = new LinkedList<SmbEntry>();
	public static LinkedList<SmbEntry> smb_doc_list = new LinkedList<SmbEntry>();
	public static LinkedList<SmbEntry> smb_dir_list = new LinkedList<SmbEntry>();
	public static LinkedList<SmbEntry> smb_other_list = new LinkedList<SmbEntry>();
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected. Every path that asks for a
	 * pause or a resume checks it for null first, so a request made while unbound is dropped.
	 */
	static BackgroundService backgroundService = null;
	/**
	 * bPauseSmbLoading is true from a pause request until the operation ends and transfers resume.
	 * While it is true, message 200 acts on mPauseType and the back key does nothing.
	 */
	private static int mPauseType = SMB_PAUSE_NORMAL;
	private static boolean bPauseSmbLoading = false;
	/**
	 * Native client. Most operations create one, use it and release and null it at their end.
	 * DeleteDir keeps a single one for a whole delete, which releaseDeleteInterface then frees.
	 */
	private static NativeSambaInterface mSmbInterface = null;
	private static int n_smb_init = 0;
	/**
	 * Bytes of the Wi-Fi IPv4 address, captured in onStart. getSambaDirectory compares the first
	 * three with its expected network before it opens the folder.
	 */
	private static byte addrA = 0;
	private static byte addrB = 0;
	private static byte addrC = 0;
	private static byte addrD = 0;
	private static String smb_username = null;
	private static String smb_password = null;
	private static String smb_ip_addr = null;
	/**
	 * Raw result of the last directory open, written on the listing task's worker thread.
	 * displaySmbEntries consumes it on the main thread, and displayList sets it back to null.
	 */
	public static SmbEntry[] smb_entry_data = null;
	/**
	 * smb_current_path always begins with smb_root_path. Going up cuts everything from the last
	 * slash, and an exact match with smb_root_path means the top of the share.
	 */
	private static String smb_current_path = null;
	private static String smb_current_name = null;
	private static String smb_root_path = null;
	private static boolean smb_connecting_state = false;
	private static boolean bSDCardExist = true;
	/**
	 * Hand-off fields. A dialog fills them and calls pauseLoadingThread, and the operation run
	 * from message 200 reads them after the service has paused.
	 */
	private static String smb_new_folder_path = null;
	private static String smb_src_entry_path = null;
	private static String smb_dst_entry_path = null;
	private static SmbEntry curEntry = null;
	/**
	 * Copied from ShareBoxMainActivity in onCreate. When true, onServiceConnected starts the first
	 * listing at once instead of leaving it to onResume.
	 */
	private static boolean first_connect_flag = false;
	/**
	 * Contents of the local folder shown in the download destination popup. getDirectoryMove
	 * refills them each time the popup changes folder.
	 */
	public static LinkedList<File> popup_local_dir_list = new LinkedList<File>();
	public static LinkedList<File> popup_local_file_list = new LinkedList<File>();
	public static LinkedList<SmbEntry> popup_smb_dir_list = new LinkedList<SmbEntry>();
	public static LinkedList<SmbEntry> popup_smb_file_list = new LinkedList<SmbEntry>();
	/**
	 * Index of the tapped entry within its typed list. It is passed to the image viewer and to the
	 * media player as the starting item.
	 */
	private static int cur_pos = 0;
	/**
	 * Set before another activity is started from here. The next onResume then keeps the current
	 * folder instead of returning to the root, and clears the flag.
	 */
	private static boolean fileView_flag = false;
	/**
	 * When true, list positions index mSearchList instead of mSmbEntries. A type label, a folder
	 * change or a refresh clears it.
	 */
	private static boolean search_flag = false;
	/**
	 * Computed from the selection count each time the edit popup is opened. initQuickEditAction
	 * reads them to enable or grey out the rename, delete and download items.
	 */
	private static boolean filerenameEnable_flag = false;
	private static boolean filedeleteEnable_flag = false;
	private static boolean filedownloadEnable_flag = false;
	private static boolean fileAllSelected_flag = false;
	private static FileCache mFileCache = null;

	private SharedPreferences mPref;
	AsyncTask<Void, Void, Void> mSmbConnectTask;

	/**
	 * Set in onStart and cleared once the service connects. While it is set, onResume leaves the
	 * first listing to onServiceConnected, and onStop still unbinds.
	 */
	private static boolean onstartCall = false;
	/**
	 * Sizes of the typed lists, taken at the start of each displayList call.
	 */
	private int smb_dir_count = 0;
	private int smb_video_count = 0;
	private int smb_audio_count = 0;
	private int smb_image_count = 0;
	private int smb_doc_count = 0;
	private int smb_other_count = 0;
	/**
	 * Guards the unbind calls in onStop and onKeyDown, and the listener call in onResume.
	 */
	private volatile boolean backgroundServiceBound = false;
	private Handler mEventHandler = null;
	private static File curFile = null;
	private static SmbEntry smb_download_entry = null;
	private static boolean refresh_flag = false;
	AsyncTask<Void, Void, Void> mSmbImageDownloadTask = null;
	AsyncTask<Void, Void, Void> mSmbDocDownloadTask = null;
	/**
	 * Type of the last tapped row, read from the adapter's per-row table. As listClickFunction
	 * uses it: 1 audio, 2 video, 3 image, 4 document, 5 unsupported.
	 */
	private static int file_type = 0;
	/**
	 * Rows of the unfiltered list in display order. List position n is element n here whenever
	 * search_flag is false.
	 */
	private ArrayList<SmbEntry> mSmbEntries = new ArrayList<SmbEntry>(); 
	/**
	 * Media type from 8 to 12, set by SelectFunction. displayList switches on it to decide which
	 * typed lists to show.
	 */
	private static int item_type = 0;
	/**
	 * Paths of the whole audio or video list, handed to the player together with cur_pos.
	 */
	private String[] cur_play_smb_entry = null;
	private int cur_play_file_type = 0;
	private ProgressBar popupSmbProgressbar = null;
	private ProgressBar mProgressBarPreparing = null;
	private View popupAlertView = null;
	private ListView popupExplorerList = null;
	private TextView popupPathTextView = null;
	/**
	 * State of the download destination popup. popup_local_backdir is 1 when a parent-folder row
	 * sits at position 0 and 0 at the storage root, and the click mapping relies on this offset.
	 */
	String popup_local_root_path;
	String popup_local_dest_path;
	int popup_local_dir_count = 0;
	int popup_local_file_count = 0;
	boolean popup_local_isRoot;
	int popup_local_backdir = 0;
	int popup_local_cur_pos = 0;	
	int popup_smb_dir_count = 0;
	int popup_smb_file_count = 0;
	int popup_smb_cur_pos = 0;	
	String popup_smb_current_path;
	/**
	 * The popup's rows in display order: parent row when present, then directories, then files.
	 */
	ArrayList<File> mPopupListFiles = new ArrayList<File>();
	private FileExplorerAdapter popup_local_ListAdapter = null;
	/**
	 * Entries of mSmbEntries whose names contain the search text, kept in name order.
	 */
	LinkedList<SmbEntry> mSearchList = new LinkedList<SmbEntry>();
	
	private QuickAction quickEditAction = null;
	private ActionItem act_new_folder_item = null;
	private ActionItem act_selectall_item = null;
	private ActionItem act_rename_item = null;
	private ActionItem act_download_item = null;
	private ActionItem act_delete_item = null;
	private ActionItem act_show_loading_item = null;
	
	/**
	 * Snapshots of the service's transfer queues, fetched each time they are checked.
	 */
	private BackgroundService.LoadingItem[] mLoadingItem = null;
	private BackgroundService.LoadingItem[] upLoadingItem = null;
	
	static TextView title;
	static ImageView back_btn;
	static ImageView popup_btn;
	static ListView itemList;
	static EditText searchEdit;
	static LinearLayout all_label;
	static LinearLayout photo_label;
	static LinearLayout music_label;
	static LinearLayout movie_label;
	static LinearLayout doc_label;
	
	/**
	 * Display name of the transfer that blocked an action. loadAlert shows it.
	 */
	private String protect_file_name;
	/**
	 * Its check-state array is indexed by row position. A new adapter is made on every display or
	 * search, which drops all checks.
	 */
	private SambaExplorerAdapter sambaListAdapter;
	
	/**
	 * onCreate sets up views and listeners and reads the login and host from preferences, each
	 * with a fallback when nothing is saved. The root path is built here and reused for the life
	 * of the process.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DEBUG("activity create");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tabactivity_main);
		// Kept static so that dialogs and toasts built from the Handler and from static code have
		// a context.
		context = this;
		first_connect_flag = ShareBoxMainActivity.getConnectState();
		maskLayout = (LinearLayout) findViewById(R.id.mask_layout);
		mProgressBarPreparing = (ProgressBar) findViewById(R.id.player_prepairing);
		mFileCache = new FileCache(this);
		initEventHandler();
		setButtonListeners();
		
		mPref = getSharedPreferences("setting_info_save", MODE_PRIVATE);
		smb_username = mPref.getString("user_name_info_key", "admin");
		smb_password = mPref.getString("password_info_key", "admin");
		smb_ip_addr = mPref.getString("ipaddress_info_key", "192.168.168.1");
		smb_root_path = String.format("%s%s:%s@%s", "smb://", smb_username, smb_password, smb_ip_addr);
		// Each creation starts at the share's root with no folder name.
		smb_current_path = smb_root_path;
		smb_current_name = null;
	}

	/**
	 * Wires the title bar, the list, the search box and the five type labels. It must run after
	 * setContentView, because every view is looked up by id.
	 */
	private void setButtonListeners() 
    {
		/*
		 * Title
		 */
		title = (TextView)findViewById(R.id.title_text);
		title.setText(R.string.remote);
		back_btn = (ImageView) findViewById(R.id.title_back);
		back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// In a subfolder this goes up one level. For example, root + "/share/pics" becomes
				// root + "/share" with name "share", and the new folder is listed once the service
				// pauses. At the root it opens the settings screen.
				if (!smb_current_path.equals(smb_root_path)) {
					int index = smb_current_path.lastIndexOf("/");
					String str_path = smb_current_path.substring(0, index);
					smb_current_path = str_path;
					smb_current_name = str_path.substring(str_path.lastIndexOf("/") + 1);
					pauseLoadingThread(SMB_PAUSE_NORMAL);
				} else {
					Intent i = new Intent(ShareBoxSambaActivity.this, SettingActivity.class);
					startActivity(i);
				}
			}			
		});
		popup_btn = (ImageView) findViewById(R.id.popup_btn);
		popup_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Rename is enabled only when exactly one row is checked, and delete and download
				// when at least one is. initQuickEditAction reads these flags, so they must be set
				// before it runs.
				int[] select_count = FileSelectNumber();
				if(select_count[0] == 0) {
					filerenameEnable_flag = false;
					filedeleteEnable_flag = false;
					filedownloadEnable_flag = false;
				} else {
					filedownloadEnable_flag = true;
					filedeleteEnable_flag = true;
					if(select_count[0] == 1)
						filerenameEnable_flag = true;
					else
						filerenameEnable_flag = false;
				}
				initQuickEditAction();
				popup_btn.setSelected(true);
				quickEditAction.setAnimStyle(4);
				quickEditAction.show(v);
				// Cleared so the next loading check fetches a fresh queue.
				mLoadingItem = null;
			}
		});
		
		/*
		 * ListView 
		 */
		itemList = (ListView) findViewById(R.id.content_list);
		// Taps are ignored unless onResumeCall is set, which is between onResume and onPause.
		itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				DEBUG("list item : item_type = "+item_type); 
				
				if(onResumeCall)
					listClickFunction(position, item_type);
			}
		});
		
		searchEdit = (EditText) findViewById(R.id.search_label);
		// Every edit reruns SearchFunction on the whole text. search_flag is set first so that
		// later taps index mSearchList. An empty text matches every entry.
		searchEdit.addTextChangedListener(new TextWatcher() 
		{
			public void afterTextChanged(Editable s) 
			{
				DEBUG("afterTextChanged");
				search_flag = true;
				SearchFunction(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
				DEBUG("beforeTextChanged");
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				DEBUG("onTextChanged");
			}
		});
		
		
		/*
		 * Media type labels
		 */
		all_label = (LinearLayout) findViewById(R.id.all_label);
		// The all label starts selected. onStart then applies the saved media type through
		// SelectFunction.
		all_label.setSelected(true);
		all_label.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				DEBUG("all files list");
				
				search_flag = false;
				// Each label clears the search, sets the type and rebuilds the list from the typed
				// lists. The server is not contacted.
				SelectFunction(0);
				displayList();
			}
		});	
		
		photo_label = (LinearLayout) findViewById(R.id.photo_label);
		photo_label.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				DEBUG("photo files list");
				
				search_flag = false;
				SelectFunction(1);
				displayList();
			}			
		});	
		
		music_label = (LinearLayout) findViewById(R.id.music_label);
		music_label.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				DEBUG("music files list");
				
				search_flag = false;
				SelectFunction(2);
				displayList();
			}			
		});
		
		movie_label = (LinearLayout) findViewById(R.id.movie_label);
		movie_label.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				DEBUG("movie files list");
				
				search_flag = false;
				SelectFunction(3);
				displayList();
			}			
		});
		
		doc_label = (LinearLayout) findViewById(R.id.doc_label);
		doc_label.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				DEBUG("doc files list");
				
				search_flag = false;
				SelectFunction(4);
				displayList();
			}			
		});
    }
	
	/**
	 * Maps a label index from 0 to 4 onto media types 8 to 12 and stores it both globally and in
	 * item_type. For example, index 1 (photos) gives 9, and displayList then shows directories
	 * followed by images. Only the chosen label stays selected. The index must be in 0..4, or
	 * select_flag[index] throws.
	 */
	private void SelectFunction(int index)
	{
    	boolean select_flag[] = new boolean[5];
		
		DataApplication.MediaType = index+8;
		item_type = DataApplication.MediaType;
    	
		for(int i = 0; i < 5; i++)
		{
			select_flag[i] = false;
		}
	    	
		select_flag[index] = true;
		all_label.setSelected(select_flag[0]);
        photo_label.setSelected(select_flag[1]);
        music_label.setSelected(select_flag[2]);
        movie_label.setSelected(select_flag[3]);
        doc_label.setSelected(select_flag[4]);
	}
	
	/**
	 * Static entry point that relists the current folder through the same pause handshake as any
	 * listing.
	 */
	public static void RefreshFunction()
	{
		// refresh_flag blocks repeated refreshes until the listing ends: displaySmbEntries clears
		// it, and so does a failed listing (message 151).
		if(!refresh_flag)
		{
			refresh_flag = true;
			
			// A null path falls back to the root.
			if(smb_current_path == null)
				smb_current_path = smb_root_path;
			
			search_flag = false;
			pauseLoadingThread(SMB_PAUSE_NORMAL);
			// With no bound service the request is dropped, and no listing will clear the flag.
			if (backgroundService == null) {
				refresh_flag = false;
			}
		}
	}
	
	/**
	 * Builds a new QuickAction each time the popup opens, so every item reflects the current
	 * selection. Ids 101 to 108 link the items to the switch in the click listener.
	 */
	private void initQuickEditAction() {
		quickEditAction = new QuickAction(this, 1);

		act_new_folder_item = new ActionItem(101, getString(R.string.new_file_create), getResources().getDrawable(R.drawable.menu_create));
		quickEditAction.addActionItem(act_new_folder_item, true);

		// isAllFlag 0 shows select-all disabled, 1 offers select all, and 2 offers deselect all.
		// fileAllSelected_flag remembers which one is shown, so action 102 sets the opposite.
		int isAllFlag = isAllSelected();
		
		if(isAllFlag < 2)
		{
			fileAllSelected_flag = false;
			act_selectall_item = new ActionItem(102, getString(R.string.selectall), (isAllFlag == 0 ? getResources().getDrawable(R.drawable.menu_select_disable) : getResources().getDrawable(R.drawable.menu_select)));
		}
		else
		{
			fileAllSelected_flag = true;
			act_selectall_item = new ActionItem(102, getString(R.string.deselectall), getResources().getDrawable(R.drawable.menu_deselect));
		}
		
		if(isAllFlag == 0) {
			quickEditAction.addActionItem(act_selectall_item, false);
		} else {
			quickEditAction.addActionItem(act_selectall_item, true);
		}
		
		if(filerenameEnable_flag) {
			act_rename_item = new ActionItem(103, getString(R.string.rename), getResources().getDrawable(R.drawable.menu_rename));
			quickEditAction.addActionItem(act_rename_item, true);
		}else {
			act_rename_item = new ActionItem(103, getString(R.string.rename), getResources().getDrawable(R.drawable.menu_rename_disable));
			quickEditAction.addActionItem(act_rename_item, false);
		}
		
		if(filedeleteEnable_flag) {
			act_delete_item = new ActionItem(105, getString(R.string.delete), getResources().getDrawable(R.drawable.menu_delete));
			quickEditAction.addActionItem(act_delete_item, true);
		}else {
			act_delete_item = new ActionItem(105, getString(R.string.delete), getResources().getDrawable(R.drawable.menu_delete_disable));
			quickEditAction.addActionItem(act_delete_item, false);
		}
		
		// Download also needs mounted external storage, as checked in onStart.
		if(filedownloadEnable_flag && bSDCardExist) {
			act_download_item = new ActionItem(106, getString(R.string.file_download), getResources().getDrawable(R.drawable.menu_download));
			quickEditAction.addActionItem(act_download_item, true);
		}else {
			act_download_item = new ActionItem(106, getString(R.string.file_download), getResources().getDrawable(R.drawable.menu_download_disable));
			quickEditAction.addActionItem(act_download_item, false);
		}
		
		act_show_loading_item = new ActionItem(108, getString(R.string.show_loading), getResources().getDrawable(R.drawable.menu_loadstatus));
		quickEditAction.addActionItem(act_show_loading_item, true);

		quickEditAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(QuickAction source, int pos, int actionId) 
			{
				switch (actionId) {
				case 101:
					FolderCreateFunction();
					break;
				case 102:
					// Toggles every check in the adapter and redraws the list. No server call is
					// made.
					SetSelectAll(!fileAllSelected_flag);
					sambaListAdapter.notifyDataSetChanged();
					break;				
				case 103:
					SmbFileRenameFunction();
					break;
				case 106:
					DownloadFileFunction();
					break;
				case 105:
					FileDeleteFunction();
					break;
				case 108:
					viewDownloadingItems();
					break;
				default:
					break;
				}

			}
		});
	}
	
	/**
	 * fileView_flag keeps the current folder when the user returns from the transfer list.
	 */
	private void viewDownloadingItems() {
		fileView_flag = true;
		Intent i = new Intent(context, ViewDownloadActivity.class);
		startActivity(i);
	}
	
	/**
	 * position refers to the rows of the current adapter: mSearchList while searching, otherwise
	 * mSmbEntries. The row's file type comes from the adapter's static table, indexed by the same
	 * position.
	 */
	private void listClickFunction(int position, int list_type)
	{
		DEBUG(" listClickFunction ");

		int[] fileType = SambaExplorerAdapter.getFileType();
		file_type = fileType[position];
		SmbEntry entry;		
		if (search_flag) {
			DEBUG("search file select : position = "+position);
			entry = mSearchList.get(position);
		} else {
			entry = mSmbEntries.get(position);
		}
		
		// Finds the tapped entry in its typed list to get the viewer's start index. For example,
		// with images [a.jpg, b.jpg, c.jpg], tapping b.jpg gives cur_pos 1. If no match is found,
		// cur_pos keeps its previous value.
		if (file_type == 3){
			for(int i = 0; i < smb_image_list.size(); i++){
				if(smb_image_list.get(i).equals(entry)){
					cur_pos = i;
					break;
				}
			}
		} else if(file_type == 1){
			for(int i = 0; i < smb_audio_list.size(); i++){
				if(smb_audio_list.get(i).equals(entry)){
					cur_pos = i;
					break;
				}
			}
		} else if(file_type == 2){
			for(int i = 0; i < smb_video_list.size(); i++){
				if(smb_video_list.get(i).equals(entry)){
					cur_pos = i;
					break;
				}
			}
		}
		
		DEBUG("position = "+String.valueOf(position));
		DEBUG("cur_pos = "+String.valueOf(cur_pos));
		
		// Type 3 is a directory: it becomes the current path and is listed after the pause.
		if (entry.entryType == 3) {
			DEBUG("directory select");
			search_flag = false;
			smb_current_path = entry.entryPath;
			smb_current_name = entry.entryName;
			pauseLoadingThread(SMB_PAUSE_NORMAL);			
		} else if (entry.entryType == 2) {
			// A file is refused without a message when a queued upload has the same display name.
			upLoadingItem = backgroundService.getUploadingItems();
			if(upLoadingItem != null)
			{
				int count = upLoadingItem.length;
				for(int i = 0; i < count; i++)
				{
					if(upLoadingItem[i].displayName.equals(entry.entryName))
					{
						DEBUG("file uploading...");
						upLoadingItem = null;
						return;
					}
				}
				upLoadingItem = null;
			}
			DEBUG("file select");
			curEntry = entry;
			fileView_flag = true;
			// Images and media are opened only after the pause, so transfers stay paused while the
			// viewer is open. onActivityResult for request 6 or 7 resumes them.
			if (file_type == 3){
				DEBUG("AppEnvironment.FILE_TYPE_IMAGE");
				pauseLoadingThread(SMB_IMG_VIEW);
			} else if (file_type == 1) {
				// The player receives every audio path in list order and starts at cur_pos.
				cur_play_smb_entry = new String[smb_audio_list.size()];
				for(int i = 0; i < smb_audio_list.size(); i++){
					cur_play_smb_entry[i] = smb_audio_list.get(i).entryPath;
				}
				cur_play_file_type = 1;
				pauseLoadingThread(SMB_PLAY_MEDIA);
			} else if (file_type == 2) {
				
				cur_play_smb_entry = new String[smb_video_list.size()];
				for(int i = 0; i < smb_video_list.size(); i++){
					DEBUG("index i = "+String.valueOf(i));
					DEBUG("smb_video_list.get(i)  = "+hideCredentials(smb_video_list.get(i).entryPath));
					cur_play_smb_entry[i] = smb_video_list.get(i).entryPath;
					DEBUG("cur_play_smb_entry[i]  = "+hideCredentials(cur_play_smb_entry[i]));
				}
				cur_play_file_type = 2;					
				pauseLoadingThread(SMB_PLAY_MEDIA);
			} else if (file_type == 4) {
				// A document that is already cached opens directly. Otherwise it is downloaded
				// through SMB_DOC_VIEW and opened afterwards.
				final File docFile = mFileCache.getDocFile(entry.entryName);
				if (docFile.exists()) {
					String file_name = entry.entryName;
					viewDocumentFile(docFile, file_name);
				} else {
					smb_download_entry = entry;
					pauseLoadingThread(SMB_DOC_VIEW);
				}
			} else if (file_type == 5) {
		  		Toast.makeText(context, getString(R.string.unsupport), Toast.LENGTH_SHORT).show();
			}
		}
	}	
	
	private void viewDocumentFile(final File file, String file_name) {
		Intent actionIntent = new Intent();
		actionIntent.setAction(Intent.ACTION_VIEW);

		if(file_name.endsWith(".doc") || file_name.endsWith(".docx")) {
			Log.d("MainTab", "doc view call");
			actionIntent.setDataAndType(Uri.fromFile(file), "application/msword");
		} else if(file_name.endsWith(".ppt") || file_name.endsWith(".pptx")) {
			actionIntent.setDataAndType(Uri.fromFile(file), "application/vnd.ms-powerpoint");
		} else if(file_name.endsWith(".xls") || file_name.endsWith(".xlsx")) {
			actionIntent.setDataAndType(Uri.fromFile(file), "application/vnd.ms-excel");
		} else if(file_name.endsWith(".pdf")) {
			actionIntent.setDataAndType(Uri.fromFile(file), "application/pdf");
		} else if(file_name.endsWith(".txt")) {
			actionIntent.setDataAndType(Uri.fromFile(file), "text/plain");
		} else {
			actionIntent.setDataAndType(Uri.fromFile(file), "application/*");
		}

		try {
	    	startActivity(actionIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "Sorry, couldn't find anything to open "
				+ file.getName(), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Asks for a folder name and creates that folder in the current folder after a pause.
	 */
	private void FolderCreateFunction()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.new_file_create));
		View v = View.inflate(this, R.layout.folder_create, null);
		builder.setView(v);

		final EditText folder_name = (EditText) v.findViewById(R.id.folder_name_input);
		// Captured when the dialog opens, so the folder is created where the user was at that
		// moment. For example, "new" typed in root/share gives root/share/new.
		final String str_path = smb_current_path;
		
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{	
				String value = folder_name.getText().toString();

				// An empty name only closes the dialog.
				if (value.length() > 0) {
					String name = str_path+"/"+folder_name.getText().toString();
					smb_new_folder_path = name; 
					pauseLoadingThread(SMB_CREATE_FOLDER);	
				}
				
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
			}
		});
		
		
		builder.create().show();
	}
	
	/**
	 * Only asks for confirmation. smbDeleteItem reads the checked rows after the service has
	 * paused.
	 */
	private void FileDeleteFunction()
	{
		AlertDialog.Builder deleteAlert = new AlertDialog.Builder(this);
		deleteAlert.setTitle(R.string.alert);
		deleteAlert.setMessage(R.string.msg_delete_file);
		deleteAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				pauseLoadingThread(SMB_DELETE_ENTRY);
				dialog.dismiss();
			}
		});

		deleteAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});

		deleteAlert.create().show();
	}

	/**
	 * Returns 0 when there is no adapter or the list is empty, 2 when every row is checked, and 1
	 * otherwise. The scan runs from the last row and stops at the first unchecked one. For
	 * example, checks [true, false, true] reach index 1 and return 1.
	 */
	private int isAllSelected() {
		int isAll = 0;
		int length = 0;
		
		if (!search_flag) {
			length = mSmbEntries.size();
		} else {
			length = mSearchList.size();
		}
		
		if (sambaListAdapter == null) {
			return isAll;
		}
		boolean[] checkState = sambaListAdapter.getCheckState();

		if (length != 0) {
			isAll = 2;
			
			for (int i = length - 1; i >= 0; i--) {
				if (checkState[i] == false) {
					isAll = 1;
					break;				
				}
			}				
		}
			
		return isAll;	
	}
	
	private void SetSelectAll(boolean allFlag) {
		sambaListAdapter.setAllCheckState(allFlag);
	}
	
	/**
	 * Fetches the service's transfer queue and returns true when any transfer's source or
	 * destination path contains this entry's path. Because this is a substring match, a folder's
	 * path also matches transfers of the files inside it. On a match, the transfer's display name
	 * is stored for loadAlert.
	 */
	private boolean getLoadingState(SmbEntry file) {
		mLoadingItem = backgroundService.getLoadingItems();
		if(mLoadingItem == null || mLoadingItem.length <= 0) {
			return false;
		}		
		int pos = mLoadingItem.length;
		for(int i = 0; i < pos; i++) {		
			if(mLoadingItem[i].srcPath.contains(file.entryPath) || mLoadingItem[i].dstPath.contains(file.entryPath)) {
				protect_file_name = mLoadingItem[i].displayName;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Formats the loading_state string with protect_file_name, so the caller must set that name
	 * first.
	 */
	private void loadAlert() {
		
		String alert_msg = String.format(this.getString(R.string.loading_state), protect_file_name);
		DEBUG("alert_msg = "+alert_msg);
	
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);	
		dlg.setTitle(getString(R.string.alert));
		dlg.setMessage(alert_msg);	    
		dlg.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        });		
		dlg.create().show();
	}	
	
	/**
	 * Reached only when exactly one row is checked. The downward scan leaves selected_number at
	 * the lowest checked index, which is that row.
	 */
	private void SmbFileRenameFunction()
	{
		int length = 0; 
		
		if (!search_flag) {
			length = mSmbEntries.size();
		} else {
			length = mSearchList.size();
		}
		
		boolean[] checkState = sambaListAdapter.getCheckState();
		int selected_number = 0;
		int count = 0;
		
		for (int i = length - 1; i >= 0; i--) 
		{
			if (checkState[i] == true) {
				selected_number = i;
				count++;
			}
		}
			
		final SmbEntry entry;
		
		if (!search_flag) {
			entry = mSmbEntries.get(selected_number);
		} else {
			entry = mSearchList.get(selected_number);
		}		

		// An entry that is part of a queued transfer is refused with an alert instead of the
		// rename dialog.
		boolean loading_flag = getLoadingState(entry);
		
		if(loading_flag) {
			loadAlert();
		}else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.rename));
			View v = View.inflate(this, R.layout.rename_layout, null);
			builder.setView(v);

			final EditText renameInput =(EditText) v.findViewById(R.id.rename_input);
			final String str = entry.entryName;
			renameInput.setText(str);
				
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The name is trimmed, so input made only of spaces does nothing.
					String value = renameInput.getText().toString().trim();
					Log.d("TAG", "Dst File Name = " + value);
					String srcPath = entry.entryPath;
					if (value.length() > 0) {
						// The destination keeps the source's parent folder and replaces only the
						// last path part.
						int nPos = srcPath.lastIndexOf("/");
						String dstPath = srcPath.substring(0, nPos);
						
						if (entry.entryType == 3) {
							dstPath += ("/"+value);
						}
						else if (entry.entryType == 2) {
							// Files keep their original extension. For example, "clip.mp4" renamed
							// to "movie.avi" or to "movie" becomes "movie.mp4". An original
							// without an extension drops the typed one, so "notes" renamed to
							// "a.b" becomes "a".
							int dotPos = str.lastIndexOf(".");
							int dot = value.lastIndexOf(".");
							
							if (dotPos < 0) {
								if(dot < 0) {
									dstPath += ("/"+value);
								} else {
									dstPath += ("/"+value.substring(0, dot));
								}
							} else {
								String ext = str.substring(str.lastIndexOf("."), str.length());
								
								if(dot < 0) {
									dstPath += ("/"+value+ext);
								} else {
									if (value.length() > dot) {
										dstPath += ("/"+value.substring(0, dot) + ext);
									}
								}
							}
						}
						// smbRenameEntry reads these paths once the service has paused.
						smb_src_entry_path = srcPath;
						smb_dst_entry_path = dstPath;
						pauseLoadingThread(SMB_RENAME_ENTRY);
					}
					dialog.dismiss();
				}
			});
	
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			builder.create().show();
		}
	}
	
	/**
	 * Shows a local folder browser that starts at the external storage root. On confirm, each
	 * checked file row is queued with BackgroundService, and directories are skipped. Each
	 * destination is the folder shown in the popup plus the entry name.
	 */
	private void DownloadFileFunction()
	{
		AlertDialog.Builder builderDlg = new AlertDialog.Builder(this);
		builderDlg.create();
		builderDlg.setTitle(getString(R.string.file_move));
		
		popupAlertView = View.inflate(this, R.layout.move_layout, null);
		popupSmbProgressbar = (ProgressBar) popupAlertView.findViewById(R.id.samba_prepairing);
		popupExplorerList = (ListView) popupAlertView.findViewById(R.id.list_explorer);
		popupPathTextView = (TextView) popupAlertView.findViewById(R.id.dirpath_name);
		builderDlg.setView(popupAlertView);
		
		int length;
		
		if (!search_flag) {
			length = mSmbEntries.size();
		} else {
			length = mSearchList.size();
		}
		
		// The check states, the storage path and the per-row file types are captured when the
		// dialog opens. The download button then uses them with the row count taken at that time.
		final boolean[] checkState_move = sambaListAdapter.getCheckState();
		popup_local_root_path = getExternalStoragePath();
		popup_local_dest_path = popup_local_root_path;
		
		final int[] filetypeList = SambaExplorerAdapter.getFileType();
		
		// Fills the popup list before the dialog is shown.
		getDirectoryMove(popup_local_dest_path, popupExplorerList, popupPathTextView);
		
		builderDlg.setPositiveButton(R.string.file_download, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				for (int i = 0; i < length; i++)
				{
					SmbEntry sEntry;
					if (!search_flag) {
						 sEntry = mSmbEntries.get(i); 
					} else {
						sEntry = mSearchList.get(i);
					} 				
					
					if(checkState_move[i] == true && sEntry.entryType == 2)
					{
						// A row that is already being transferred is not queued again. Its alert
						// is posted to the Handler as message 1000.
						boolean loading_flag = getLoadingState(sEntry);
						if(loading_flag) {
							Message msg = new Message();
							msg.what = 1000;
							msg.obj = protect_file_name;
							mEventHandler.sendMessage(msg);
						}else {
							String srcPath = sEntry.entryPath;
							String dstPath = popup_local_dest_path + "/" + sEntry.entryName;
							// Keeps each destination inside the chosen folder. For example, a name
							// "../x" under "/sdcard" resolves to "/x" and is skipped.
							if (!isInsideFolder(popup_local_dest_path, dstPath)) {
								Log.d("TAG", "Skip Download Item, Dst = " + dstPath);
								continue;
							}
							long size = sEntry.entrySize;
							Log.d("TAG", "Add Download Item, Src = " + hideCredentials(srcPath) + " , Dst = " + dstPath);
							// The type comes from filetypeList, which holds the file type of each
							// row as it was when the dialog opened.
							backgroundService.addLoadingItem(sEntry.entryName, srcPath, dstPath, 2, filetypeList[i], size);
						}
					}
				}				
				dialog.dismiss();
			}
		});
		
		builderDlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
		
		builderDlg.create().show();
		
		popupExplorerList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			// Maps a row to a file. When not at the root and there are 3 directories, row 0 is the
			// parent, rows 1 to 3 are directories, and row 5 is file 5 - (3 + 1) = 1. At the root,
			// row 0 is the first directory, taken from mPopupListFiles.
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				// Unmounted storage replaces the path label with a message, and the tap is still
				// handled.
				boolean exist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
				if (!exist) {
					popupPathTextView.setText(getString(R.string.nomemory));
				}
				
				File file = null;
				
				if (position >= popup_local_dir_count +popup_local_backdir) {
					if (popup_local_isRoot) {
						popup_local_cur_pos = position - (popup_local_dir_count +popup_local_backdir);
					} else {
						popup_local_cur_pos = position - (popup_local_dir_count + 1);
					}
					file = popup_local_file_list.get(popup_local_cur_pos);	
				} else if (position == 0) {
					file = mPopupListFiles.get(0);
					popup_local_dest_path = file.getAbsolutePath();
				} else {
					if (popup_local_isRoot) {
						popup_local_cur_pos = position;						
					}else {
						popup_local_cur_pos = position - 1;		
					}
					file = popup_local_dir_list.get(popup_local_cur_pos);
					popup_local_dest_path = file.getAbsolutePath();
				}
					
				// Only readable directories are entered. A tap on a file only updates
				// popup_local_cur_pos.
				if (file.isDirectory()) {
					if (file.canRead()){
						getDirectoryMove(popup_local_dest_path, popupExplorerList, popupPathTextView);
					}
					else{
						Toast.makeText(ShareBoxSambaActivity.this, "Directory can not Read", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});		
	}
	
	/**
	 * Returns "/" when external storage is not mounted.
	 */
	public static String getExternalStoragePath() {
		boolean exist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		return exist ? Environment.getExternalStorageDirectory().getAbsolutePath() : "/";
	}
	
	/**
	 * Rebuilds the popup rows in this order: the parent entry (away from the root only), then
	 * directories, then files, each in the order listFiles returns them. The filter sorts every
	 * file into one of the two lists and returns true.
	 */
	private void getDirectoryMove(String dirpath, final ListView list_view, TextView text_view) {
		
		text_view.setText("Location : " + dirpath);
		int index = 0;
		
		final File temp_curfile = new File(dirpath);
		
		popup_local_file_list.clear();
		popup_local_dir_list.clear();
		mPopupListFiles.clear();
				
		temp_curfile.listFiles(new FileFilter() 
		{
			public boolean accept(File file) 
			{
				if (file.isDirectory()) {
					popup_local_dir_list.add(file);
				} else {
					popup_local_file_list.add(file);
				}
				return true;
			}
		});
		
		// The root test compares path strings exactly, so the parent row appears in any other
		// folder.
		if (!dirpath.equals(popup_local_root_path)) {
			popup_local_backdir = 1;
			popup_local_isRoot = false;
		} else {
			popup_local_isRoot = true;
			popup_local_backdir = 0;
		}
		
		// For example, a subfolder with 2 directories and 3 files gives 1 + 2 + 3 = 6 rows.
		final File files1[] = new File[popup_local_dir_list.size() + popup_local_file_list.size() +popup_local_backdir];

		if (!popup_local_isRoot) 
		{
			files1[index] = new File(temp_curfile.getParent());
			index++;
		}
		
		popup_local_dir_count = popup_local_dir_list.size();
		System.arraycopy(popup_local_dir_list.toArray(), 0, files1, index, popup_local_dir_count);
		index += popup_local_dir_count;
		popup_local_file_count = popup_local_file_list.size();
		if (popup_local_file_count != 0) 
		{
			System.arraycopy(popup_local_file_list.toArray(), 0, files1, index, popup_local_file_count);
			index += popup_local_file_count;
		}
		for(int i = 0; i < index; i++)
		{		
			mPopupListFiles.add(files1[i]);
		}
		
		popup_local_ListAdapter = new FileExplorerAdapter(this, files1, popup_local_isRoot, item_type, false);
		
		list_view.setAdapter(popup_local_ListAdapter);
	}	
	
	/**
	 * Returns {count, lowest checked index}. The downward scan overwrites the index with each
	 * checked row it finds, so checks at rows 2 and 5 give {2, 2}.
	 */
	private int[] FileSelectNumber()
	{
		// Before the first listing there is no adapter, and nothing is checked.
		if (sambaListAdapter == null) {
			return new int[] {0, 0};
		}
		int length = 0;
		
		if (!search_flag) {
			length = mSmbEntries.size();
		} else {
			length = mSearchList.size();
		}
		
		boolean[] checkState = sambaListAdapter.getCheckState();
		int selected_number = 0;
		int count = 0;
		
		for (int i = length - 1; i >= 0; i--) 
		{
			if (checkState[i] == true) {
				selected_number = i;
				count++;
			}
		}
		
		int res[] = {count, selected_number};
		
		return res;
	}
	
	/**
	 * Case-insensitive substring filter over mSmbEntries, so it searches only the type view
	 * currently shown. The matches are sorted by name, and a new adapter replaces the list, which
	 * drops all checks.
	 */
	private void SearchFunction(String str)
	{
		DEBUG("search call");
		SmbEntry samba_entry;
		String name;
		int length = mSmbEntries.size();
		mSearchList.clear();		
		
		for (int i = 0; i < length; i++) {
			samba_entry = mSmbEntries.get(i);
			name = samba_entry.entryName.toLowerCase();
			
			if (name.contains(str.toLowerCase()))
			{
				addSmbEntryToList(mSearchList, samba_entry);
			}
		}
		
		int count = mSearchList.size();
		SmbEntry[] searchFiles = new SmbEntry[count];
		System.arraycopy(mSearchList.toArray(), 0, searchFiles, 0, count);
		
		sambaListAdapter = new SambaExplorerAdapter(context, searchFiles, item_type, true);
		itemList.setAdapter(sambaListAdapter);
	}
	
	/**
	 * Runs on the main thread. Callbacks from the service and from finished tasks reach the UI
	 * through these message codes.
	 */
	private void initEventHandler() {
		mEventHandler = new Handler() {
		
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Listing failure. It clears refresh_flag so refreshes work again. OK marks the
				// connection as closed and switches to the first tab.
				case 151: 
				{
					refresh_flag = false;
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.alert);
	        		builder.setMessage(R.string.connect_msg_content);
	        		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							AppEnvironment.setSmbConnect(false);
							ShareBoxTabActivity.getTabHostFunction().setCurrentTab(0);
							dialog.dismiss();
						}
					});	        		
	        		builder.create().show();
				}
					break;
				// Listing success: the connection is marked open and the new entries are shown.
				case 152:
					AppEnvironment.setSmbConnect(true);
					displaySmbEntries();
					break;
				case 161:
					{
						AlertDialog.Builder pbuilder = new AlertDialog.Builder(context);
						pbuilder.setTitle(R.string.alert);
						pbuilder.setMessage(R.string.connect_msg_content);
						pbuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								
								ShareBoxTabActivity.getTabHostFunction().setCurrentTab(0);
								dialog.dismiss();
							}
						});
					}
					break;
				// The service asks whether to overwrite. OK continues the download and Cancel
				// cancels it.
				case 195:
				{
					AlertDialog.Builder downbuilder = new AlertDialog.Builder(context);
					downbuilder.setTitle(R.string.alert);
	        		downbuilder.setMessage(getString(R.string.overwrite));
	        		downbuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							backgroundService.DownLoadingCall();
							dialog.dismiss();
						}
					});	
					downbuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							backgroundService.DownLoadCancel();
							dialog.dismiss();
						}
					});	
	        		downbuilder.create().show();	        	
				}
					break;
				// Upload results are passed back to the service.
				case 196:
					backgroundService.UPLoadSuccess();
					break;
				case 197:
					backgroundService.UPLoadFail();
					break;
				// Acts only while this activity has asked for a pause. The stored mPauseType picks
				// the operation, and each operation ends by resuming transfers or by starting a
				// relisting pause.
				case 200:
					DEBUG("Handler , FILE_LOADING_PAUSED !!! mPauseType = " + mPauseType);
					if (bPauseSmbLoading) {
						switch (mPauseType) {
						case SMB_PAUSE_NORMAL:
							DEBUG("getSambaDirectory call");
							getSambaDirectory();
							break;
						case SMB_PLAY_MEDIA:
							startPlayer(cur_play_smb_entry, cur_play_file_type);
							break;
						case SMB_CREATE_FOLDER:
							smbMakeNewFolder();
							break;
						case SMB_RENAME_ENTRY:
							smbRenameEntry();
							break;
						case SMB_DELETE_ENTRY:
							smbDeleteItem();
							break;
						case SMB_IMG_VIEW:
							imagefileView();
							break;
						case SMB_DOC_VIEW:
							downloadDocumentfile();
							break;
						default:
							break;
						}
					}
					break;
					
				// Shows the in-transfer alert for a name that a delete or download sent in
				// msg.obj.
				case 1000:
					protect_file_name = (String) msg.obj;
					loadAlert();
					break;
					
				// Sent by onServiceConnected, so the first listing starts on the main thread.
				case 201:
					pauseLoadingThread(SMB_PAUSE_NORMAL);
					break;
				default:
					break;
				}
			}
					
		};
	}
	
	/**
	 * Sends the whole image list as an array together with cur_pos. The viewer is started with
	 * request code 6, and onActivityResult then resumes transfers.
	 */
	private void imagefileView() {
		SmbEntry[] entries = smb_image_list.toArray(new SmbEntry[smb_image_list.size()]);
		Intent i = new Intent(context, ImageViewerAcitivity.class);
		i.putExtra("storage_type_key", 8);
		i.putExtra("smb_image_entry_key", entries);
		i.putExtra("image_file_selected_position", cur_pos);
		startActivityForResult(i, 6);
	}
	
	/**
	 * Downloads a document into the file cache on a worker thread and opens it when the download
	 * finishes. If the native init returns 0, transfers resume and nothing is shown.
	 */
	private void downloadDocumentfile() {
		mSmbInterface = new NativeSambaInterface();
		n_smb_init = mSmbInterface.nativeSmbInit();
		
		if (n_smb_init == 0) {
			Log.d("TAG", "Smb Initialize Failed");
			if (backgroundService != null) {
				bPauseSmbLoading = false;
				backgroundService.PauseLoading(bPauseSmbLoading);
			}
		} else {
			// The mask covers the screen during the download and is hidden in onPostExecute or
			// onCancelled.
			maskLayout.setVisibility(View.VISIBLE);
			mSmbDocDownloadTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// smb_download_entry was set in listClickFunction before the pause and is read
				// here on the worker thread.
				File dstFile = mFileCache.getDocFile(smb_download_entry.entryName);
				FileOutputStream fos = null;
				long total_size = smb_download_entry.entrySize;

				try {
					fos = new FileOutputStream(dstFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return null;
				}

				// Copies until the server returns an empty chunk or entrySize bytes have been
				// written. A file of 0 bytes stops after the first chunk. A failed open, read or
				// write leaves no file in the cache, so a later tap downloads it again.
				boolean whole = false;
				int n_fd = mSmbInterface.SmbOpen(smb_download_entry.entryPath, 0);
				// A negative descriptor skips the loop. whole stays false, so the empty cache file
				// is deleted.
				if (n_fd >= 0) {
					long write_size = 0;
					while (true) {
						byte[] read_data = mSmbInterface.SmbRead();
						if ((read_data == null) || (read_data.length == 0)) {
							whole = read_data != null;
							break;
						}
						
						long read_size = read_data.length;
						
						try {
							fos.write(read_data);
						} catch (IOException e) {
							e.printStackTrace();
							break;
						}
						
						// With entrySize 10000 and reads of 4096 bytes, the totals are 4096, 8192
						// and 12288, and the third reaches the size.
						write_size += read_size;
						if (write_size >= total_size) {
							whole = true;
							break;
						}
					}
				}
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (!whole) {
					dstFile.delete();
				}
				return null;
			}

			@Override
			protected void onCancelled() {
				maskLayout.setVisibility(View.GONE);
				mSmbInterface.SmbClose();
				mSmbInterface.Release();
				mSmbInterface = null;
				if (backgroundService != null) {
					bPauseSmbLoading = false;
					backgroundService.PauseLoading(bPauseSmbLoading);
				}				
				super.onCancelled();
			}

			@Override
			protected void onPostExecute(Void result) {
				// On the main thread: the native client is closed and released, transfers resume,
				// and the cached file opens if it was kept. Otherwise a toast reports the failure.
				maskLayout.setVisibility(View.GONE);
				mSmbInterface.SmbClose();
				mSmbInterface.Release();
				mSmbInterface = null;
				
				if (backgroundService != null) {
					bPauseSmbLoading = false;
					backgroundService.PauseLoading(bPauseSmbLoading);
				}
				
				File dstFile = mFileCache.getDocFile(smb_download_entry.entryName);
				if (dstFile.exists()) {
					viewDocumentFile(dstFile, smb_download_entry.entryName);
				} else {
					Toast.makeText(context, smb_download_entry.entryName + " " + getString(R.string.download_fail), Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
			
			};
			mSmbDocDownloadTask.execute();
		}
	}
	
	/**
	 * Started with request code 7. onActivityResult then resumes the paused transfers. Playback
	 * starts at cur_pos with no saved time.
	 */
	private void startPlayer(String[] filePath, int filetype) {
		Intent i = new Intent(this, MediaPlayerActivity.class);
		i.putExtra("file_path", filePath);
		i.putExtra("file_type", filetype);
		i.putExtra("file_index", cur_pos);
		i.putExtra("played_time", 0);
		startActivityForResult(i, 7);
	}

	/**
	 * Creates the folder synchronously on the main thread, then releases the client and relists
	 * through a new pause so the folder appears.
	 */
	private void smbMakeNewFolder() {
		String path = smb_new_folder_path;
		mSmbInterface = new NativeSambaInterface();
		n_smb_init = mSmbInterface.nativeSmbInit();
		mSmbInterface.SmbCreateDir(path, 666);
		mSmbInterface.SmbClose();
		mSmbInterface.Release();
		mSmbInterface = null;
		pauseLoadingThread(SMB_PAUSE_NORMAL);		
	}
	
	/**
	 * Deletes every checked row on a worker thread, then releases the shared client and relists.
	 */
	private void smbDeleteItem() {
		maskLayout.setVisibility(View.GONE);
		final boolean[] checkState = sambaListAdapter.getCheckState().clone();
		int length;
		if (!search_flag) {
			length = mSmbEntries.size();
		} else {
			length = mSearchList.size();
		}
		// The worker deletes from a copy taken here: the main thread may rebuild the lists
		// meanwhile.
		final SmbEntry[] entries = (search_flag ? mSearchList : mSmbEntries).toArray(new SmbEntry[length]);
		
		AsyncTask<Void, Void, Void> deleteTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Runs off the main thread, on the copies of the list and check states.
				for ( int i = length- 1; i >= 0; i--) {
					SmbEntry smbEntry;
					if (checkState[i] == true) {
						smbEntry = entries[i];

						DeleteDir(smbEntry);
					}
				}
				return null;
			}
			
			@Override
			protected void onCancelled() {
				DEBUG("Delete Failure");
				maskLayout.setVisibility(View.GONE);
				// The client made by DeleteDir is freed only after every checked row has been
				// handled.
				releaseDeleteInterface();
				pauseLoadingThread(SMB_PAUSE_NORMAL);	
				super.onCancelled();
			}

			@Override
			protected void onPostExecute(Void result) {
				DEBUG("Delete Success");
				maskLayout.setVisibility(View.GONE);
				releaseDeleteInterface();
				pauseLoadingThread(SMB_PAUSE_NORMAL);	
				super.onPostExecute(result);
			}
		};
		
		deleteTask.execute();
	}
	
	/** The interface DeleteDir made is released once the whole delete has ended. */
	private void releaseDeleteInterface() {
		if (mSmbInterface != null) {
			mSmbInterface.Release();
			mSmbInterface = null;
		}
	}

	/**
	 * Deletes a file, or a folder with its contents, using one native client that it creates on
	 * first use. A folder is listed, its files are removed, its subfolders are deleted
	 * recursively, and it is removed itself only if none of its direct files is being transferred.
	 */
	private void DeleteDir(SmbEntry smbEntry) {
		DEBUG("Delete process");
		SmbEntry[] smb_entry;
		
		String delete_filePath = smbEntry.entryPath;
		if(mSmbInterface == null) {
			mSmbInterface = new NativeSambaInterface();
			n_smb_init = mSmbInterface.nativeSmbInit();
		}
		
		if (smbEntry.entryType == 3){
			boolean no_delete = false;
			// The listing is read in full and closed before any removal starts.
			smb_entry = mSmbInterface.nativeSmbOpenDir(null, 0, null, null, delete_filePath);
			mSmbInterface.nativeSmbCloseDir();
			
			if(smb_entry != null && smb_entry.length > 0) {
				
				for(int i = 0; i < smb_entry.length; i++) {
					
					// The "." and ".." entries are skipped so that the recursion never climbs back
					// up.
					if(smb_entry[i].entryName.equals(".") || smb_entry[i].entryName.equals("..")) {
						continue;
					}
					
					DEBUG(String.valueOf(smb_entry[i].entryType)+" : "+hideCredentials(smb_entry[i].entryPath));	
					// The listing's paths refer to the opened folder, so the child's name is
					// appended to reach the child itself.
					smb_entry[i].entryPath += "/"+smb_entry[i].entryName;
					
					if(smb_entry[i].entryType == 3) {
						DeleteDir(smb_entry[i]);
					}
					else{
						boolean loading_flag = getLoadingState(smb_entry[i]);
						
						if(loading_flag) {
							no_delete = true;
							Message msg = new Message();
							msg.what = 1000;
							msg.obj = protect_file_name;
							mEventHandler.sendMessage(msg);
						}else {
							mSmbInterface.SmbRemoveFile(smb_entry[i].entryPath);
						}
					}
				}
			}
			// A folder that still holds a file in transfer is left in place. The alert for that
			// file has already been posted.
			if(!no_delete) {
				mSmbInterface.SmbRemoveDir(delete_filePath);
			}
		}
		else if(smbEntry.entryType == 2) {
			
			boolean loading_flag = getLoadingState(smbEntry);
			if(loading_flag) {
				Message msg = new Message();
				msg.what = 1000;
				msg.obj = protect_file_name;
				mEventHandler.sendMessage(msg);
			}else {
				mSmbInterface.nativeSmbCloseDir();
				mSmbInterface.SmbRemoveFile(delete_filePath);				
			}
		}
	}
	
	/**
	 * Renames synchronously on the main thread with the paths the rename dialog stored, then
	 * relists through a new pause.
	 */
	private void smbRenameEntry() {
		
		String srcPath = smb_src_entry_path;
		String dstPath = smb_dst_entry_path;
		mSmbInterface = new NativeSambaInterface();
		n_smb_init = mSmbInterface.nativeSmbInit();
		mSmbInterface.SmbRenameFile(srcPath, dstPath);
		mSmbInterface.SmbClose();
		mSmbInterface.Release();
		mSmbInterface = null;
		pauseLoadingThread(SMB_PAUSE_NORMAL);		
	}	
	
	/**
	 * Does nothing while no service is bound, so a request made before binding is dropped.
	 * onServiceConnected makes up for the first listing.
	 */
	private static void pauseLoadingThread(int type) {
		if (backgroundService != null) {
			Log.d("TAG","Pause Loading Thread , "+type);
			mPauseType = type;
			bPauseSmbLoading = true;
			backgroundService.PauseLoading(bPauseSmbLoading);
		}
	}
	
	/**
	 * Opens the current folder on a worker thread. The outcome becomes message 151 (failure) or
	 * 152 (success), and both the success and the cancel paths close the directory, release the
	 * client and resume transfers first.
	 */
	private void getSambaDirectory() {
			mSmbInterface = new NativeSambaInterface();
			n_smb_init = mSmbInterface.nativeSmbInit();
			if (n_smb_init == 0) {
				Log.d("TAG", "Smb Initialize Failed");
				// Nothing is listed: transfers resume and the failure is reported as for a
				// listing.
				if (backgroundService != null) {
					bPauseSmbLoading = false;
					backgroundService.PauseLoading(bPauseSmbLoading);
				}
				mEventHandler.sendEmptyMessage(151);
			} else {
				maskLayout.setVisibility(View.VISIBLE);
				mSmbConnectTask = new AsyncTask<Void, Void, Void>() {		
				
				@Override
				protected Void doInBackground(Void... params) {
					
					// Only browse when the device is on the 192.168.168.x network
					if (addrA == (byte) 192 && addrB == (byte) 168 && addrC == (byte) 168) {
						// The result goes to the static smb_entry_data. Null stands for failure
						// and is reported as message 151.
						smb_entry_data = mSmbInterface.nativeSmbOpenDir(null, 0, null, null, smb_current_path);
					} else {
						smb_entry_data = null;
					}
					return null;
				}				
				
				@Override
				protected void onCancelled() {
					
					DEBUG("onCancelled");
					maskLayout.setVisibility(View.GONE);
					if (mSmbInterface != null) {
						mSmbInterface.nativeSmbCloseDir();
						mSmbInterface.Release();
						mSmbInterface = null;
					}
						
					if (backgroundService != null) {
						bPauseSmbLoading = false;
						backgroundService.PauseLoading(bPauseSmbLoading);
					}
					DEBUG("onCancelled :  SMB_CONNECT_FAILED");
					mEventHandler.sendEmptyMessage(151);
					super.onCancelled();
				}

				@Override
				protected void onPostExecute(Void result) {
					
					DEBUG("onPostExecute");
					maskLayout.setVisibility(View.GONE);
					
					// The directory is closed before the client is released, and transfers resume
					// before the result is shown.
					if (mSmbInterface != null) {
						mSmbInterface.nativeSmbCloseDir();
						mSmbInterface.Release();
						mSmbInterface = null;
					}						
					
					if (backgroundService != null) {
						bPauseSmbLoading = false;
						backgroundService.PauseLoading(bPauseSmbLoading);
					}
					
					if (smb_entry_data == null) {
						DEBUG("onPostExecute :  SMB_CONNECT_FAILED");
						mEventHandler.sendEmptyMessage(151);
					} else {
						mEventHandler.sendEmptyMessage(152);
					}
					super.onPostExecute(result);
				}
				};
				mSmbConnectTask.execute();
			}
	}

	/**
	 * Turns the raw listing into the sorted typed lists and shows them. The root gets the remote
	 * title and a settings icon, and a subfolder gets its name and a back icon.
	 */
	private void displaySmbEntries() {
		DEBUG("**************  displaySmbEntries **********************");
		if (smb_entry_data != null) {
			String sambapath = smb_current_path;
			boolean isIgnoreFolder = false;
		
			if (smb_current_path.equals(smb_root_path)) {
				title.setText(R.string.remote);
				back_btn.setImageResource(R.drawable.setting_icon);
			} else {
				title.setText(smb_current_name);
				back_btn.setImageResource(R.drawable.back_icon);
				// For example, with current path root + "/share", the text after root plus its
				// slash is "share". It has no slash, so this is a first-level folder.
				String folder = smb_current_path.substring((smb_root_path.length()+1));
				if (folder != null && !folder.contains("/")) {
					isIgnoreFolder = true;
				}				
			}
	
			smb_video_list.clear();
			smb_audio_list.clear();
			smb_image_list.clear();
			smb_doc_list.clear();
			smb_dir_list.clear();
			smb_other_list.clear();
			curEntry = null;
			
			SmbEntry samba_entry;
			boolean unknownfile_flag;
			
			OUTER: for (int i = 0; i < smb_entry_data.length; i++) {
				samba_entry = smb_entry_data[i];
	
				// Skips ".", ".." and names ending in "$".
				if (samba_entry.entryName.equals(".")||samba_entry.entryName.endsWith("$")|| samba_entry.entryName.equals("..")) {
					continue;
				}
	
				// Each entry's path is rebuilt from the current folder, so later taps and deletes
				// use full smb paths.
				samba_entry.entryPath = sambapath + "/" + samba_entry.entryName;
				
				if (samba_entry.entryType == 3) 
				{
					// In a first-level folder, skip directories whose name is part of another entry's name
					if (isIgnoreFolder) 
					{
						boolean isIgnoreFlag = false;
						for (int j = 0; j < smb_entry_data.length; j++) {
							if (i == j) {
								continue;
							}
							SmbEntry check_samba_entry = smb_entry_data[j];
							if (check_samba_entry.entryName == null || check_samba_entry.entryName.equals(".")||check_samba_entry.entryName.endsWith("$")|| check_samba_entry.entryName.equals("..")) {
								continue;
							}
							// For example, in root/share, a directory "pics" is hidden when
							// another entry is named "pics.zip" or "mypics".
							if (check_samba_entry.entryName.contains(samba_entry.entryName)){
								isIgnoreFlag = true;
								break;
							}
						}
						if (isIgnoreFlag) {
							continue OUTER;
						}
					}
					
					addSmbEntryToList(smb_dir_list, samba_entry);
					
				} else if(samba_entry.entryType == 2) {
					// A file goes to every list whose extensions its lowercase name ends with.
					// Only a name that matches none of them goes to the other list.
					unknownfile_flag = true;
					String name = samba_entry.entryName.toLowerCase();
					
					for(String s : AppEnvironment.VIDEO_EXTENSIONS)
					{
						if (name.endsWith(s)) 
						{
							unknownfile_flag = false;
							addSmbEntryToList(smb_video_list, samba_entry);
						}
					}
					
					for(String s : AppEnvironment.AUDIO_EXTENSIONS)
					{
						if (name.endsWith(s)) 
						{
							unknownfile_flag = false;
							addSmbEntryToList(smb_audio_list, samba_entry);
						}
					}
					
					for(String s : AppEnvironment.IMAGE_EXTENSIONS)
					{
						if (name.endsWith(s)) 
						{
							unknownfile_flag = false;
							addSmbEntryToList(smb_image_list, samba_entry);
						}
					}
					
					for(String s : AppEnvironment.DOC_EXTENSIONS)
					{
						if (name.endsWith(s)) 
						{
							unknownfile_flag = false;
							addSmbEntryToList(smb_doc_list, samba_entry);
						}
					}
					
					if (unknownfile_flag) 
					{
						addSmbEntryToList(smb_other_list, samba_entry);
					}
				}
			}
			
			displayList();
			// Refreshes are allowed again only after the list has been shown.
			refresh_flag = false;				
		}
	}

	/**
	 * Merges the typed lists for item_type into mSmbEntries and a new adapter, with directories
	 * always first. Type 8 adds images, audio, video, documents and others in that order, and
	 * types 9 to 12 add only images, audio, video or documents. Any other value leaves mSmbEntries
	 * empty and keeps the old adapter.
	 */
	private void displayList() 
    {
        mSmbEntries.clear();
    	
    	smb_dir_count = smb_dir_list.size();
    	smb_video_count = smb_video_list.size();
    	smb_audio_count = smb_audio_list.size();
    	smb_image_count = smb_image_list.size();
    	smb_doc_count = smb_doc_list.size();
    	smb_other_count = smb_other_list.size();
    	
		int total_length = 0;
		SmbEntry[] allFiles;
		int index_pos = 0;
    	
    	switch(item_type)
    	{
    	case 8:
    		total_length = smb_dir_count + smb_video_count + smb_audio_count + smb_image_count + smb_doc_count + smb_other_count;
			allFiles = new SmbEntry[total_length];
			index_pos = 0;
			
			System.arraycopy(smb_dir_list.toArray(), 0, allFiles, index_pos, smb_dir_count);
			index_pos += smb_dir_count;
	    		
			if (smb_image_count != 0) {
	    		System.arraycopy(smb_image_list.toArray(), 0, allFiles, index_pos, smb_image_count);
	    		index_pos += smb_image_count;
	    	} 
	    	
	    	if (smb_audio_count != 0) {
	    		System.arraycopy(smb_audio_list.toArray(), 0, allFiles, index_pos, smb_audio_count);
	    		index_pos += smb_audio_count;
	    	} 
	    	
	    	if (smb_video_count != 0) {
	    		System.arraycopy(smb_video_list.toArray(), 0, allFiles, index_pos, smb_video_count);
	    		index_pos += smb_video_count;
	    	} 
	    	
	    	if (smb_doc_count != 0) {
	    		System.arraycopy(smb_doc_list.toArray(), 0, allFiles, index_pos, smb_doc_count);
	    		index_pos += smb_doc_count;
	    	} 
	    	
	    	if (smb_other_count != 0) {
	    		System.arraycopy(smb_other_list.toArray(), 0, allFiles, index_pos, smb_other_count);
	    		index_pos += smb_other_count;
	    	} 
	    	
	    	for (int i = 0; i < allFiles.length; i++){
	    		 mSmbEntries.add(allFiles[i]);
	    	}
		
			sambaListAdapter = new SambaExplorerAdapter(this, allFiles, item_type, true);
			itemList.setAdapter(sambaListAdapter);
			
	    	break;
    	case 9:
    		total_length = smb_dir_count + smb_image_count;
			allFiles = new SmbEntry[total_length];
			index_pos = 0;
			
			System.arraycopy(smb_dir_list.toArray(), 0, allFiles, index_pos, smb_dir_count);
			index_pos += smb_dir_count;
	    		
			if (smb_image_count != 0) {
	    		System.arraycopy(smb_image_list.toArray(), 0, allFiles, index_pos, smb_image_count);
	    		index_pos += smb_image_count;
	    	} 
			
			for (int i = 0; i < allFiles.length; i++){
	    		 mSmbEntries.add(allFiles[i]);
	    	}
			
			sambaListAdapter = new SambaExplorerAdapter(this, allFiles, item_type, true);
			itemList.setAdapter(sambaListAdapter);
			
    		break;
    		
    	case 10:
    		total_length = smb_dir_count + smb_audio_count;
			allFiles = new SmbEntry[total_length];
			index_pos = 0;
			
			System.arraycopy(smb_dir_list.toArray(), 0, allFiles, index_pos, smb_dir_count);
			index_pos += smb_dir_count;
	    		
	    	if (smb_audio_count != 0) {
	    		System.arraycopy(smb_audio_list.toArray(), 0, allFiles, index_pos, smb_audio_count);
	    		index_pos += smb_audio_count;
	    	} 
	    	
	    	for (int i = 0; i < allFiles.length; i++){
	    		 mSmbEntries.add(allFiles[i]);
	    	}
	    	
			sambaListAdapter = new SambaExplorerAdapter(this, allFiles, item_type, true);
			itemList.setAdapter(sambaListAdapter);
			
    		break;
    	case 11:
    		total_length = smb_dir_count + smb_video_count;
			allFiles = new SmbEntry[total_length];
			index_pos = 0;
			
			System.arraycopy(smb_dir_list.toArray(), 0, allFiles, index_pos, smb_dir_count);
			index_pos += smb_dir_count;
	    		
	    	if (smb_video_count != 0) {
	    		System.arraycopy(smb_video_list.toArray(), 0, allFiles, index_pos, smb_video_count);
	    		index_pos += smb_video_count;
	    	} 
	    	
	    	for (int i = 0; i < allFiles.length; i++){
	    		 mSmbEntries.add(allFiles[i]);
	    	}
			
			sambaListAdapter = new SambaExplorerAdapter(this, allFiles, item_type, true);
			itemList.setAdapter(sambaListAdapter);
			
	    	break;		
		case 12:
			total_length = smb_dir_count + smb_doc_count;
			allFiles = new SmbEntry[total_length];
			index_pos = 0;
			
			System.arraycopy(smb_dir_list.toArray(), 0, allFiles, index_pos, smb_dir_count);
			index_pos += smb_dir_count;
	    		
	    	if (smb_doc_count != 0) {
	    		System.arraycopy(smb_doc_list.toArray(), 0, allFiles, index_pos, smb_doc_count);
	    		index_pos += smb_doc_count;
	    	} 
			
			for (int i = 0; i < allFiles.length; i++){
	    		 mSmbEntries.add(allFiles[i]);
	    	}
			
			sambaListAdapter = new SambaExplorerAdapter(this, allFiles, item_type, true);
			itemList.setAdapter(sambaListAdapter);
			
    		break;
    	}
    	
		// Clears the raw listing. A later type switch rebuilds the view from the typed lists
		// alone.
		smb_entry_data = null;				
	}
	
	/**
	 * Insertion sort: the entry is placed before the first name greater than it, ignoring case,
	 * and equal names go after the existing ones. For example, "banana" goes between "apple" and
	 * "Cherry".
	 */
	private void addSmbEntryToList (LinkedList<SmbEntry> list, SmbEntry entry) {
		String str = entry.entryName;
		boolean inserted = false;
		for (int i = 0; i < list.size(); i++) {
			if( str.compareToIgnoreCase(list.get(i).entryName) < 0) {
				list.add(i, entry);
				inserted = true;
				break;
			}
		}
		if (!inserted) {
			list.add(entry);
		}
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
		    // This is called when the connection with the service has been
		    // established, giving us the service object we can use to
		    // interact with the service.  Because we have bound to a explicit
		    // service that we know is running in our own process, we can
		    // cast its IBinder to a concrete class and directly access it.
			DEBUG("serviceConnection : onServiceConnected");
		    // The service registers this activity's pause and transfer callbacks.
		    backgroundService = ((BackgroundService.LocalBinder)service).getService();
		    backgroundServiceBound = true;
		    backgroundService.setPauseListener(mCallback);
		    backgroundService.setDownLoadingListener(mDownLoadingCallback);
		    // When the main activity reported a connection, or onStart is still pending, the first
		    // listing is requested here through message 201.
		    if (first_connect_flag || onstartCall) {
		    	first_connect_flag = false;
		    	onstartCall = false;
		    	mEventHandler.sendEmptyMessage(201);
		    }
		}

		public void onServiceDisconnected(ComponentName name)
		{
			DEBUG("serviceConnection : onServiceDisconnected");
			// The listeners are removed so that the service no longer calls this activity.
			if (backgroundService != null) {
				backgroundService.setPauseListener(null);
				backgroundService.setDownLoadingListener(null);
			}
			backgroundService = null;
			backgroundServiceBound = false;
		}
		
	};
	
	private BackgroundService.OnLoadingPauseCallback mCallback = new 
			BackgroundService.OnLoadingPauseCallback() {
		
		// Message 200 moves the reaction onto the Handler's thread, where the stored pause type is
		// dispatched.
		public void onPaused() {
			DEBUG("ServiceConnection");
			mEventHandler.sendEmptyMessage(200);
		}
		
	};
	
	private BackgroundService.OnLoadingCallback mDownLoadingCallback = new
			BackgroundService.OnLoadingCallback() {
		
		// Only codes 195, 196 and 197 are forwarded. Any other code is ignored.
		public void onFileLoad(int msgType) {
			if(msgType == 195) {
				mEventHandler.sendEmptyMessage(195);
			}else if (msgType == 196) {
				mEventHandler.sendEmptyMessage(196);
			} else if(msgType == 197) {
				mEventHandler.sendEmptyMessage(197);
			}
			 
		}
	};
	
	/**
	 * Captures the Wi-Fi address bytes, low byte first, so addrA holds the first dotted number. It
	 * also checks storage and binds the service through the application context. onstartCall marks
	 * the binding as pending until it connects.
	 */
	@Override
	protected void onStart() {
		DEBUG("on start");
		WifiManager wifi_manager = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo wifi_info = wifi_manager.getConnectionInfo();
     	
     	int  n_ip_addr = wifi_info.getIpAddress();
     	addrA = (byte)( n_ip_addr & 0xFF);
     	addrB = (byte)( n_ip_addr >> 8 & 0xFF);
     	addrC = (byte)( n_ip_addr >> 16 & 0xFF);
     	addrD = (byte)( n_ip_addr >> 24 & 0xFF);
   	
		bSDCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (!bSDCardExist){
			Toast.makeText(this, R.string.msg_no_sdcard, Toast.LENGTH_SHORT).show();			
		}
				
		onstartCall = true;
		getApplicationContext().bindService(new Intent(context, BackgroundService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		// Restores the label and list type saved in DataApplication.
		SelectFunction(DataApplication.MediaType - 8);
		
		super.onStart();
	}
	
	/**
	 * True between onResume and onPause. List taps are handled only while it is set.
	 */
	private boolean onResumeCall = false;
	
	/**
	 * After a viewer or transfer screen, fileView_flag is set, so the folder is kept and the flag
	 * is cleared. Otherwise the search is cleared, the type is reapplied and the view returns to
	 * the root, which is relisted unless onServiceConnected will do it.
	 */
	@Override
	protected void onResume() {
		DEBUG("onResume call");
		onResumeCall = true;
		
		if (!fileView_flag) 
		{
			search_flag = false;
			SelectFunction(DataApplication.MediaType - 8);
			
			if (backgroundServiceBound) {
				backgroundService.setPauseListener(mCallback);
			}
			DEBUG("smb_root_path = "+hideCredentials(smb_root_path));
			smb_current_path = smb_root_path;
			DEBUG("smb_current_path = "+hideCredentials(smb_current_path));
			if (!first_connect_flag && !onstartCall) {
				pauseLoadingThread(SMB_PAUSE_NORMAL);
			}
		}
		else
		{
			fileView_flag = false;
		}
		super.onResume();
	}
	
	/**
	 * Clears onResumeCall so that list taps are ignored while the activity is paused.
	 */
	@Override
	protected void onPause() {
		DEBUG("onPause");
		onResumeCall = false;
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		DEBUG("onStop");
		// Unbinds through the application context, the same context that bound the service in
		// onStart. onstartCall still set means the binding made there has not connected yet.
		if (backgroundServiceBound || onstartCall) {
			onstartCall = false;
			getApplicationContext().unbindService(serviceConnection);
			backgroundServiceBound = false;
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		DEBUG("destroy");
		super.onDestroy();
	}	
	
	/**
	 * Request 6 (image viewer) and request 7 (player) end the pause that opened them, so transfers
	 * resume.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == 7)||(requestCode == 6)) {
			DEBUG("onActivityResult");
			if (backgroundService != null) {
				DEBUG("onActivityResult load resume");
				bPauseSmbLoading = false;
				backgroundService.PauseLoading(bPauseSmbLoading);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Back goes up one folder, or at the root unbinds and finishes. While an operation holds the
	 * pause, back is consumed and does nothing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!bPauseSmbLoading) {
				if (!smb_current_path.equals(smb_root_path)) {
					int index = smb_current_path.lastIndexOf("/");
					String str_path = smb_current_path.substring(0, index);
					smb_current_path = str_path;
					smb_current_name = str_path.substring(str_path.lastIndexOf("/") + 1);
					pauseLoadingThread(SMB_PAUSE_NORMAL);
				} else {
					if (backgroundServiceBound) {
						getApplicationContext().unbindService(serviceConnection);
						backgroundServiceBound = false;
					}
					finish();
				}
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Clears the selected look that the popup button got when the popup opened.
	 */
	public static void setPopupRelease() {
		popup_btn.setSelected(false);
	}
	
	public static boolean getSearchStatus()
	{
		return search_flag;
	}

	public static void setFileViewStatus()
	{
		fileView_flag = false;
	}

	// Tells whether a local path resolves to a location inside the given folder
	private static boolean isInsideFolder(String folder, String path) {
		// Compares canonical paths, with a separator appended so that "/sdcard2/x" does not count
		// as inside "/sdcard". A failure to resolve returns false, so the item is skipped.
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	// Strips the user name and password of the root path from an smb path before it is logged
	private static String hideCredentials(String path) {
		if (path == null || smb_root_path == null || !path.startsWith(smb_root_path)) {
			return path;
		}
		return "smb://" + smb_ip_addr + path.substring(smb_root_path.length());
	}

	/**
	 * All debug logging in this class goes through this method, under one tag.
	 */
	private static void DEBUG(String str) {
		Log.d("samba activity", str);
	}
}
