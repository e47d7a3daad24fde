/*
 * Lists the files of external storage, or of "/" when it is not mounted, one directory at a time
 * under a media tab, and lets the user open, create, rename, delete and check entries. Checked
 * files can be queued for upload to an SMB share through a bound BackgroundService. The target
 * folder is chosen in a popup that reads the share with NativeSambaInterface. Before each popup
 * read the service's loading is paused; its pause callback posts message 200, which starts the
 * read, and the result comes back as 161 or 162, which also resumes loading. Static fields hold
 * the views, current directory, category lists and flags that the static helpers share.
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
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Views and listing state are static fields, so static helpers such as getLocalDirectory and
 * RefreshFunction work only after onCreate has run setButtonListeners and found the views.
 */
public class ShareBoxLocalActivity extends Activity {

	/**
	 * The back button of the title bar; getLocalDirectory swaps its icon between a back icon below
	 * the root and a settings icon at the root, which matches what its click does.
	 */
	static ImageView back_btn;
	static ImageView popup_btn;
	static TextView title;
	static ListView itemList;
	static EditText searchEdit;

	/**
	 * The five media tabs; SelectFunction addresses them by index 0 to 4 in this order: all,
	 * photo, music, movie, doc.
	 */
	static LinearLayout all_label, music_label, photo_label, movie_label, doc_label;
	static ImageView all_file, music_file, photo_file, movie_file, doc_file;
	private static Context context;

	/**
	 * Entries of mFiles whose names contain the search text, sorted by name; while search_flag is
	 * set, list positions and check states index this list instead of mFiles.
	 */
	private LinkedList<File> mSearchList = new LinkedList<File>();
	/**
	 * Type code of the last clicked entry, read from FileExplorerAdapter.getFileType() at the
	 * clicked position.
	 */
	private static int file_type;
	/**
	 * Type codes read from FileExplorerAdapter.getFileType() right after a search result has been
	 * shown.
	 */
	private static int[] searchFile_type;

	private SharedPreferences mPref;
	/**
	 * Read from saved settings in onCreate; smb_root_path is the share root where popup browsing
	 * starts and where the '..' entry is hidden.
	 */
	private static String smb_username, smb_password, smb_ip_addr, smb_root_path;

	private QuickAction quickEditAction = null;

	private ActionItem act_new_folder_item = null;
	private ActionItem act_selectall_item = null;
	private ActionItem act_rename_item = null;
	private ActionItem act_upload_item = null;
	private ActionItem act_delete_item = null;

	private ProgressBar popupSmbProgressbar = null;

	/**
	 * The current directory's entries split by category, each kept sorted by name through
	 * addFileToList and rebuilt from scratch by every getLocalDirectory call. The image, audio and
	 * video lists are also the playlists handed to the viewer and player, whatever tab or search
	 * is active.
	 */
	public static LinkedList<File> local_video_list = new LinkedList<File>();
	public static LinkedList<File> local_audio_list = new LinkedList<File>();
	public static LinkedList<File> local_dir_list = new LinkedList<File>();
	public static LinkedList<File> local_image_list = new LinkedList<File>();
	public static LinkedList<File> local_doc_list = new LinkedList<File>();
	public static LinkedList<File> local_other_list = new LinkedList<File>();

	/**
	 * Sizes of the category lists, taken after each listing and used to size and fill the merged
	 * array.
	 */
	private static int local_dir_count = 0;
	private static int local_video_count = 0;
	private static int local_audio_count = 0;
	private static int local_image_count = 0;
	private static int local_doc_count = 0;
	private static int local_other_count = 0;
	/**
	 * True when the directory shown is mRoot; passed to the list adapter.
	 */
	private static boolean isRoot = false;
	private static String dirPath = null;

	private static boolean isFolder = false;
	/**
	 * Root of browsing: the external storage path, or "/" when storage is not mounted; recomputed
	 * in onResume.
	 */
	private static String mRoot;
	/**
	 * Entries shown by the non-search adapter in display order, so position i in the list, in the
	 * adapter's check states and in this list all refer to the same file.
	 */
	private static ArrayList<File> mFiles = new ArrayList<File>();
	/**
	 * Index of the clicked file inside its category list; sent as the start position to the image
	 * viewer and the player.
	 */
	private static int cur_pos = 0;
	private NativeSambaInterface mUploadInterface = null;
	private View popupAlertView = null;
	private TextView popupPathTextView = null;
	private ListView popupExplorerList = null;
	/**
	 * Directory last passed to getLocalDirectory; folder creation, rename and delete relist it
	 * when they finish.
	 */
	private static String current_dir_path = null;
	/**
	 * Whether external storage was mounted at the last check; new folder, rename, delete and
	 * upload are offered in the menu only while it is true.
	 */
	private static boolean bSDCardExist = true;
	/**
	 * Directory currently shown; null until the first listing, in which case RefreshFunction lists
	 * mRoot instead.
	 */
	static private File curFile = null;
	/**
	 * Media type code of the selected tab, 8 to 12, kept equal to DataApplication.MediaType by
	 * SelectFunction.
	 */
	private static int item_type;

	private String ext;
	private LinearLayout maskLayout;
	/**
	 * Set before a viewer, the player or the loading list is opened, so the next onResume keeps
	 * the current directory instead of listing the root; onResume then clears it.
	 */
	private static boolean fileView_flag = false;
	/**
	 * True while the list shows search results rather than the directory listing.
	 */
	private static boolean search_flag = false;
	/**
	 * Menu enable states, recomputed from the number of checked entries each time the popup button
	 * is pressed.
	 */
	private static boolean filerenameEnable_flag = false;
	private static boolean filedeleteEnable_flag = false;
	private static boolean fileuploadEnable_flag = false;
	/**
	 * True when every entry was checked as the menu was built, which turns item 102 into
	 * deselect-all.
	 */
	private static boolean fileAllSelected_flag = false;
	/**
	 * Raw result of the last popup SMB directory read; null marks a failed read, and the array is
	 * set back to null once its entries are displayed.
	 */
	public static SmbEntry[] smb_entry_data = null;

	public static LinkedList<File> popup_local_dir_list = new LinkedList<File>();
	public static LinkedList<File> popup_local_file_list = new LinkedList<File>();
	/**
	 * Sorted directories and files of the SMB folder shown in the upload popup; popup item clicks
	 * index them through popup_smb_dir_count.
	 */
	public static LinkedList<SmbEntry> popup_smb_dir_list = new LinkedList<SmbEntry>();
	public static LinkedList<SmbEntry> popup_smb_file_list = new LinkedList<SmbEntry>();

	int popup_local_dir_count = 0;
	int popup_local_file_count = 0;
	int popup_local_backdir = 0;
	int popup_local_cur_pos = 0;
	int popup_smb_dir_count = 0;
	int popup_smb_file_count = 0;
	int popup_smb_cur_pos = 0;

	/**
	 * SMB path the upload popup shows; it is also the destination folder when the upload button is
	 * pressed.
	 */
	String popup_smb_current_path;
	String popup_local_root_path;
	String popup_local_dest_path;
	boolean popup_local_isRoot;
	private ArrayList<SmbEntry> mSmbEntries = new ArrayList<SmbEntry>();
	private ArrayList<File> mPopupListFiles = new ArrayList<File>();

	private SambaExplorerAdapter popup_samba_ListAdapter = null;

	/**
	 * Bound service that queues and runs transfers; null before onServiceConnected and after
	 * onServiceDisconnected. Being static, it is reachable from static helpers such as
	 * pauseLoadingThread.
	 */
	static BackgroundService backgroundService = null;
	/**
	 * Checked before each unbind, because unbinding a connection that is not bound throws
	 * IllegalArgumentException.
	 */
	private volatile boolean backgroundServiceBound = false;

	/**
	 * Created in onCreate on the main thread, so messages posted from service callbacks and
	 * background tasks are handled on the UI thread.
	 */
	private Handler mEventHandler = null;

	private ActionItem act_show_loading_item = null;
	/**
	 * Snapshot of the service's loading items, refreshed by each getLoadingState call.
	 */
	private BackgroundService.LoadingItem[] mLoadingItem = null;
	/**
	 * Snapshot used by listClickFunction to refuse opening a file that shares its display name
	 * with an item the service reports.
	 */
	private BackgroundService.LoadingItem[] downLoadingItem = null;
	/**
	 * Display name of the transfer matched by the last getLoadingState call; loadAlert shows it.
	 */
	private String protect_file_name;

	/**
	 * What follows once the service reports a pause: nothing for NORMAL, a read of the popup's SMB
	 * folder for POPUP.
	 */
	private static final int SMB_PAUSE_NORMAL = 0;
	private static final int SMB_PAUSE_POPUP = 1;

	private static int mPauseType = SMB_PAUSE_NORMAL;
	/**
	 * True from a pause request until the popup read ends; the 200 handler acts only while it is
	 * set.
	 */
	private static boolean bPauseSmbLoading = false;
	static int cnt = 0;
	/*----------------------------------------------------------------------*
	 * Service Connections - for Binding Background Service
	 *---------------------------------------------------------------------*/


	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Keeps the service and registers both listeners, so pause and transfer events reach this
		// activity's handler.
		public void onServiceConnected(ComponentName className, IBinder service) {
			DEBUG("onServiceConnected");
			BackgroundService.LocalBinder binder = (BackgroundService.LocalBinder) service;
			backgroundService = binder.getService();
			backgroundServiceBound = true;

			backgroundService.setPauseListener(mCallback);
			backgroundService.setUPLoadingListener(mUpLoadingCallback);
		}

		// Detaches the pause listener and marks the service unbound, so later code finds the
		// reference null.
		public void onServiceDisconnected(ComponentName name) {
			DEBUG("onServiceDisconnected");
			if (backgroundService != null) {
				backgroundService.setPauseListener(null);
			}
			backgroundService = null;
			backgroundServiceBound = false;
		}
	};

	/**
	 * Runs when the service has paused loading; posting 200 leaves it to the handler to decide
	 * whether the popup folder should be read.
	 */
	private BackgroundService.OnLoadingPauseCallback mCallback = new BackgroundService.OnLoadingPauseCallback() {
		@Override
		public void onPaused() {
			// loading paused
			mEventHandler.sendEmptyMessage(200);
		}
	};

	/**
	 * Forwards transfer events 194, 198 and 199 to the handler so the dialogs and service calls
	 * run on the UI thread; any other code is ignored.
	 */
	private BackgroundService.OnLoadingCallback mUpLoadingCallback = new BackgroundService.OnLoadingCallback() {

		@Override
		public void onFileLoad(int msgType) {

			if (msgType == 194) {
				mEventHandler
						.sendEmptyMessage(194);
			}

			if (msgType == 198) {
				mEventHandler.sendEmptyMessage(198);
			}

			if (msgType == 199) {
				mEventHandler.sendEmptyMessage(199);
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DEBUG("activity create");
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sharebox);
		// Kept statically for the static helpers, the dialogs and the adapters.
		context = this;

		setButtonListeners();
		initEventHandler();

		mPref = getSharedPreferences(
				"setting_info_save",
				Activity.MODE_PRIVATE);

		smb_username = mPref.getString(
				"user_name_info_key",
				"admin");
		smb_password = mPref
				.getString("password_info_key", "admin");
		smb_ip_addr = mPref.getString(
				"ipaddress_info_key",
				"192.168.168.1");
		smb_root_path = String.format("%s%s:%s@%s", "smb://",
				smb_username, smb_password, smb_ip_addr);
	}

	/**
	 * Dispatches codes posted by callbacks and tasks: 161 and 162 end a popup SMB read, 194 asks
	 * whether to overwrite, 198 and 199 pass a transfer outcome to the service, 200 follows a
	 * pause, 201 requests a normal pause and 1000 warns about a file in transfer.
	 */
	private void initEventHandler() {
		mEventHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case 161: // samba directory could not be opened

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.alert);
					builder.setMessage(R.string.connect_msg_content);
					builder.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Marking the connection as down disables upload and the
									// loading list the next time the menu is built.
									AppEnvironment.setSmbConnect(false);
									dialog.dismiss();
								}
							});
					builder.show();
					break;

				case 162: // samba directory listed

					// A successful read marks the connection as up, which enables upload and the
					// loading list in the menu.
					AppEnvironment.setSmbConnect(true);
					displayPopupSmbEntries();

					break;

				case 194: // upload target already exists

					AlertDialog.Builder downbuilder = new AlertDialog.Builder(context);
					downbuilder.setTitle(R.string.alert);
					downbuilder.setMessage(getString(R.string.overwrite));
					// The user's answer goes back to the service: UPLoadingCall on OK,
					// UPLoadingCancel on cancel.
					downbuilder
							.setPositiveButton(
									R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											backgroundService.UPLoadingCall();
											dialog.dismiss();
										}
									});
					downbuilder
							.setNegativeButton(
									R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											backgroundService.UPLoadingCancel();
											dialog.dismiss();
										}
									});

					downbuilder.create().show();
					break;

				case 198:
					backgroundService.DownLoadSuccess();
					break;

				case 199:
					backgroundService.DownLoadFail();
					break;
					
				case 200:
					Log.d("TAG", "Handler , FILE_LOADING_PAUSED !!!");
					// Only a pause this activity requested is acted on; for a popup pause the SMB
					// folder is read now that the service has paused.
					if(bPauseSmbLoading)
					{
						switch (mPauseType)
						{
						case SMB_PAUSE_NORMAL:
							break;
						case SMB_PAUSE_POPUP:
							getPopupSambaDirectory();
							break;
						}
					}
					break;

				case 201:
					pauseLoadingThread(SMB_PAUSE_NORMAL);
					break;

				case 1000: // file is being transferred
					// The name arrives in msg.obj, captured when the message was sent, and is put
					// back into protect_file_name for loadAlert.
					protect_file_name = (String) msg.obj;
					loadAlert();
					break;
				}
			}
		};
	}

	/**
	 * Reads popup_smb_current_path on a background thread through a fresh NativeSambaInterface
	 * while the popup's progress bar is shown. Both ways the task can end close the directory,
	 * release the interface, clear the pause flag and tell the service to resume loading. A cancel
	 * or a null result then posts 161; a result posts 162.
	 */
	private void getPopupSambaDirectory() {

		mUploadInterface = new NativeSambaInterface();
		mUploadInterface.nativeSmbInit();
		popupSmbProgressbar.setVisibility(View.VISIBLE);
		mSmbConnectTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				smb_entry_data = mUploadInterface.nativeSmbOpenDir(null, 0,
						null, null, popup_smb_current_path);
				return null;
			}

			@Override
			protected void onCancelled() {

				popupSmbProgressbar.setVisibility(View.GONE);
				mUploadInterface.nativeSmbCloseDir();
				mUploadInterface.Release();
				mUploadInterface = null;
				
				bPauseSmbLoading = false;

				backgroundService.PauseLoading(bPauseSmbLoading);
				
				mEventHandler
						.sendEmptyMessage(161);
				super.onCancelled();
			}

			@Override
			protected void onPostExecute(Void result) {

				popupSmbProgressbar.setVisibility(View.GONE);
				mUploadInterface.nativeSmbCloseDir();
				mUploadInterface.Release();
				mUploadInterface = null;
				
				bPauseSmbLoading = false;

				backgroundService.PauseLoading(bPauseSmbLoading);
				
				// A null array from the native read counts as a failed connection.
				if (smb_entry_data == null) {
					mEventHandler
							.sendEmptyMessage(161);
				} else {
					mEventHandler
							.sendEmptyMessage(162);
				}

				super.onPostExecute(result);
			}
		};

		mSmbConnectTask.execute();
	}

	/**
	 * Latest popup SMB read task; replaced on every popup listing.
	 */
	AsyncTask<Void, Void, Void> mSmbConnectTask;

	/**
	 * Turns the raw SMB entries into the popup list. '.' and names ending in '$' are skipped, '..'
	 * is kept except at the share root, each kept entry gets a full path, and the popup shows
	 * directories and then files, each group sorted by name. Entries whose type is neither 3 nor 2
	 * are dropped.
	 */
	private void displayPopupSmbEntries() {

		SmbEntry samba_entry;
		String sambapath = popup_smb_current_path;

		popup_smb_dir_list.clear();
		popup_smb_file_list.clear();
		popup_smb_dir_count = 0;
		popup_smb_file_count = 0;

		Log.d("TAG", "Display Popup Samba Entries , " + smb_entry_data.length);
		mSmbEntries.clear();
		for (int i = 0; i < smb_entry_data.length; i++) {
			samba_entry = smb_entry_data[i];
			if (samba_entry.entryName.equals(".")
					|| samba_entry.entryName.endsWith("$")) {
				continue;

			} else if (samba_entry.entryName.equals("..")) {
				
				// At the share root there is no parent to go up to, so '..' is hidden.
				if(sambapath.equals(smb_root_path))
				{
					continue;
				}

				int nPos = sambapath.lastIndexOf("/");
				samba_entry.entryPath = sambapath.substring(0, nPos);

			} else {
				samba_entry.entryPath = sambapath
						+ "/" + samba_entry.entryName;
			}

			// entry type 3: directory, 2: file
			if (samba_entry.entryType == 3) {
				addSmbEntryToList(popup_smb_dir_list, samba_entry);
			} else if (samba_entry.entryType == 2) {
				addSmbEntryToList(popup_smb_file_list, samba_entry);
			}
		}

		// These counts are what the popup click handler uses to tell directory rows from file
		// rows.
		popup_smb_dir_count = popup_smb_dir_list.size();
		popup_smb_file_count = popup_smb_file_list.size();

		int entry_pos = 0;
		int total_length = popup_smb_dir_count + popup_smb_file_count;

		// Directories fill the front of the array and files follow; both copies rely on the counts
		// just taken.
		SmbEntry[] smb_entries = new SmbEntry[total_length];

		System.arraycopy(popup_smb_dir_list.toArray(), 0, smb_entries,
				entry_pos, popup_smb_dir_count);
		entry_pos += popup_smb_dir_count;

		if (popup_smb_file_count != 0) {
			System.arraycopy(popup_smb_file_list.toArray(), 0, smb_entries,
					entry_pos, popup_smb_file_count);
			entry_pos += popup_smb_file_count;
		}

		popup_samba_ListAdapter = new SambaExplorerAdapter(this, smb_entries,
				item_type, false);
		popupExplorerList.setAdapter(popup_samba_ListAdapter);
		// Reset so that the next read starts from null, the failure value.
		smb_entry_data = null;
	}

	/**
	 * Inserts before the first entry whose name compares greater ignoring case, which keeps the
	 * list sorted; entries with equal names stay in arrival order. Each insert scans up to the
	 * whole list.
	 */
	private void addSmbEntryToList(LinkedList<SmbEntry> list, SmbEntry entry) {
		String str = entry.entryName;
		boolean inserted = false;
		int i = 0;
		while (i < list.size()) {
			if (str.compareToIgnoreCase(list.get(i).entryName) < 0) {
				list.add(i, entry);
				inserted = true;
				break;
			}
			i++;
		}
		if (!inserted) {
			list.add(entry);
		}
	}

	/**
	 * Restores the tab from DataApplication.MediaType and binds the service through the
	 * application context; the binding is undone in onStop, or on back at the root.
	 */
	@Override
	protected void onStart() {

		DEBUG("onStart");

		SelectFunction(DataApplication.MediaType - 8);

		getApplicationContext().bindService(
				new Intent(context, BackgroundService.class),
				serviceConnection,
				Context.BIND_AUTO_CREATE);

		super.onStart();
	}

	/**
	 * Finds the title bar, list, search box and tab views and wires their clicks; it must run
	 * before any listing, since getLocalDirectory writes to title, back_btn and itemList.
	 */
	private void setButtonListeners() {

		title = (TextView) findViewById(R.id.title_text);
		title.setText(R.string.local);

		back_btn = (ImageView) findViewById(R.id.title_back);
		back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Below the root the back button goes up one level; at the root it opens the
				// settings screen.
				if (!curFile.getAbsolutePath().equals(mRoot)) {
					getLocalDirectory(curFile.getParentFile()
							.getAbsolutePath());
				} else {
					Intent i = new Intent(ShareBoxLocalActivity.this,
							SettingActivity.class);
					startActivity(i);
				}
			}
		});

		popup_btn = (ImageView) findViewById(R.id.popup_btn);
		popup_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Menu states follow the checked count: none disables rename, delete and upload;
				// exactly one enables all three; more than one enables delete and upload but not
				// rename.
				int[] select_count = FileSelectNumber();
				if (select_count[0] == 0) {

					filerenameEnable_flag = false;
					filedeleteEnable_flag = false;
					fileuploadEnable_flag = false;

				} else {

					filedeleteEnable_flag = true;
					fileuploadEnable_flag = true;
					if (select_count[0] == 1) {
						filerenameEnable_flag = true;
					} else {
						filerenameEnable_flag = false;
					}
				}

				initQuickEditAction();
				popup_btn.setSelected(true);
                quickEditAction.setAnimStyle(4);
                quickEditAction.show(v);
                mLoadingItem = null;
			}
		});

		itemList = (ListView) findViewById(R.id.content_list);
		itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				DEBUG("list item : item_type = " + item_type);
				listClickFunction(position, item_type);
			}
		});

		searchEdit = (EditText) findViewById(R.id.search_label);
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit, including clearing the text, switches to search mode and filters the
				// current listing again.
				search_flag = true;
				SearchFunction(s.toString());
			}
		});

		// Each tab leaves search mode, records its index and relists the current directory under
		// the new filter.
		all_label = (LinearLayout) findViewById(R.id.all_label);
		all_label.setSelected(true);
		all_label.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DEBUG("all files list");
				search_flag = false;
				SelectFunction(0);
				RefreshFunction();
			}
		});

		photo_label = (LinearLayout) findViewById(R.id.photo_label);
		photo_label.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DEBUG("photo files list");
				search_flag = false;
				SelectFunction(1);
				RefreshFunction();
			}
		});

		music_label = (LinearLayout) findViewById(R.id.music_label);
		music_label.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DEBUG("music files list");
				search_flag = false;
				SelectFunction(2);
				RefreshFunction();
			}
		});

		movie_label = (LinearLayout) findViewById(R.id.movie_label);
		movie_label.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DEBUG("movie files list");
				search_flag = false;
				SelectFunction(3);
				RefreshFunction();
			}
		});

		doc_label = (LinearLayout) findViewById(R.id.doc_label);
		doc_label.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DEBUG("doc files list");
				search_flag = false;
				SelectFunction(4);
				RefreshFunction();
			}
		});
	}

	/**
	 * Relists the directory currently shown, or the root if nothing has been listed yet; being
	 * static, it works only once the views have been set up.
	 */
	public static void RefreshFunction() {
		if (curFile == null) {

			getLocalDirectory(mRoot);

		} else {

			dirPath = curFile.getAbsolutePath();
			getLocalDirectory(dirPath);
		}
	}

	/**
	 * Maps a tab index 0 to 4 to media type index + 8, stores it in both DataApplication.MediaType
	 * and item_type, and highlights only that tab. An index outside 0 to 4 throws
	 * ArrayIndexOutOfBoundsException at select_flag[index].
	 */
	private static void SelectFunction(int index) {
		boolean select_flag[] = new boolean[5];

		DataApplication.MediaType = index + 8;
		item_type = DataApplication.MediaType;

		for (int i = 0; i < 5; i++) {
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
	 * Builds a new menu on each press with items 101 new folder, 102 select or deselect all, 103
	 * rename, 105 delete, 106 upload and 108 loading list. Each item is enabled from storage
	 * state, the checked count and the SMB connection state, and the click listener at the end
	 * dispatches on these ids.
	 */
	private void initQuickEditAction() {

		quickEditAction = new QuickAction(this,
				1);

		// add action items into QuickAction(menu layout)
		act_new_folder_item = new ActionItem(101,
				getString(R.string.new_file_create),
				getResources().getDrawable(
						R.drawable.menu_create));

		if (bSDCardExist) {
			quickEditAction.addActionItem(act_new_folder_item, true);
		} else {
			quickEditAction.addActionItem(act_new_folder_item, false);
		}

		int isAllFlag = isAllSelected();

		// isAllSelected gives 0 for an empty list, 1 for a partial selection and 2 for a full one;
		// with an empty list the select-all item is added disabled.
		if (isAllFlag < 2) {
			fileAllSelected_flag = false;
			act_selectall_item = new ActionItem(102,
					getString(R.string.selectall),
					isAllFlag == 0 ? getResources().getDrawable(
							R.drawable.menu_select_disable) : getResources()
							.getDrawable(R.drawable.menu_select));

		} else {
			fileAllSelected_flag = true;
			act_selectall_item = new ActionItem(102,
					getString(R.string.deselectall),
					getResources().getDrawable(
							R.drawable.menu_deselect));
		}

		if (isAllFlag == 0) {
			quickEditAction.addActionItem(act_selectall_item, false);
		} else {
			quickEditAction.addActionItem(act_selectall_item, true);
		}

		if (filerenameEnable_flag && bSDCardExist) {
			act_rename_item = new ActionItem(103,
					getString(R.string.rename),
					getResources().getDrawable(
							R.drawable.menu_rename));

			quickEditAction.addActionItem(act_rename_item, true);

		} else {
			act_rename_item = new ActionItem(103,
					getString(R.string.rename),
					getResources().getDrawable(
							R.drawable.menu_rename_disable));

			quickEditAction.addActionItem(act_rename_item, false);
		}

		if (filedeleteEnable_flag && bSDCardExist) {
			act_delete_item = new ActionItem(105,
					getString(R.string.delete),
					getResources().getDrawable(
							R.drawable.menu_delete));
			quickEditAction.addActionItem(act_delete_item, true);
		} else {
			act_delete_item = new ActionItem(105,
					getString(R.string.delete),
					getResources().getDrawable(
							R.drawable.menu_delete_disable));
			quickEditAction.addActionItem(act_delete_item, false);
		}

		boolean connect_flag = AppEnvironment.getSmbConnect();

		// Upload needs at least one checked entry, a known SMB connection and mounted storage.
		if (fileuploadEnable_flag && connect_flag && bSDCardExist) {
			act_upload_item = new ActionItem(106,
					getString(R.string.file_upload),
					getResources().getDrawable(
							R.drawable.menu_upload));
			quickEditAction.addActionItem(act_upload_item, true);
		} else {
			act_upload_item = new ActionItem(106,
					getString(R.string.file_upload),
					getResources().getDrawable(
							R.drawable.menu_upload_disable));
			quickEditAction.addActionItem(act_upload_item, false);
		}

		if (connect_flag) {
			act_show_loading_item = new ActionItem(
					108,
					getString(R.string.show_loading), getResources()
							.getDrawable(
									R.drawable.menu_loadstatus));

			quickEditAction.addActionItem(act_show_loading_item, true);

		} else {
			act_show_loading_item = new ActionItem(
					108,
					getString(R.string.show_loading), getResources()
							.getDrawable(
									R.drawable.menu_loadstatus_disable));

			quickEditAction.addActionItem(act_show_loading_item, false);

		}

		// setup the action item click listener
		quickEditAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

			@Override
			public void onItemClick(QuickAction source, int pos,
					int actionId) {

				switch (actionId) {
				case 101:
					FolderCreateFunction();
					break;

				case 105:
					FileDeleteFunction();
					break;

				case 106:
					UploadFileFunction();
					break;

				case 103:
					FileRenameFunction();
					break;

				case 102:
					// Selects all unless everything was already checked, in which case it clears
					// all checks; the list is then redrawn to show the new states.
					SetSelectAll(!fileAllSelected_flag);
					localListAdapter.notifyDataSetChanged();
					break;

				case 108:
					viewDownloadingItems();
					break;

				}
			}
		});
	}

	/**
	 * Setting fileView_flag keeps the current directory when the user comes back from the loading
	 * list.
	 */
	private void viewDownloadingItems() {
		fileView_flag = true;
		Intent i = new Intent(context, ViewDownloadActivity.class);
		startActivity(i);
	}

	/**
	 * Opens the upload dialog, whose list browses the SMB share; the first read starts only once
	 * the service confirms the pause requested here. Pressing upload queues each checked regular
	 * file as a type 1 loading item whose destination is the folder shown at that moment. Checked
	 * directories are skipped, and a file already in a transfer raises the 1000 warning instead of
	 * being queued.
	 */
	private void UploadFileFunction() {

		AlertDialog.Builder builderDlg = new AlertDialog.Builder(this);
		builderDlg.create();
		builderDlg.setTitle(getString(R.string.file_upload));

		popupAlertView = View.inflate(this, R.layout.move_layout, null);
		popupSmbProgressbar = (ProgressBar) popupAlertView
				.findViewById(R.id.samba_prepairing);
		popupExplorerList = (ListView) popupAlertView
				.findViewById(R.id.list_explorer);
		popupPathTextView = (TextView) popupAlertView
				.findViewById(R.id.dirpath_name);

		builderDlg.setView(popupAlertView);

		int length;
		if (!search_flag) {
			length = mFiles.size();
		} else {
			length = mSearchList.size();
		}

		boolean checkState_move[] = localListAdapter.getCheckState();
		// Browsing always starts at the share root.
		popup_smb_current_path = smb_root_path;

		// The POPUP type makes the 200 handler read popup_smb_current_path once the service has
		// paused.
		pauseLoadingThread(SMB_PAUSE_POPUP);
		
		// Type codes indexed by list position; each queued item carries the code at its position.
		final int[] file_type = FileExplorerAdapter.getFileType();

		// The list length is taken when the dialog opens, so the loop covers the list as it was
		// at that moment.
		builderDlg.setPositiveButton(R.string.file_upload,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						File f = null;

						for (int i = 0; i < length; i++) {

							if (!search_flag) {
								f = mFiles.get(i);
							} else {
								f = mSearchList.get(i);
							}
							if (checkState_move[i] && f.isFile()) {

								boolean loading_flag = getLoadingState(f);
								if (loading_flag) {
									Message msg = new Message();
									msg.what = 1000;
									msg.obj = protect_file_name;
									mEventHandler.sendMessage(msg);
								} else {
									String dstPath = popup_smb_current_path
											+ "/" + f.getName();
									String srcPath = f.getAbsolutePath();

									// loading type 1: upload
									backgroundService.addLoadingItem(
											f.getName(), srcPath, dstPath,
											1,
											file_type[i], f.length());
								}
							}
						}
						dialog.dismiss();
					}
				});

		builderDlg.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builderDlg.create().show();

		// Positions below popup_smb_dir_count are directories; the rest are files at position
		// minus that count, so with 3 directories position 4 is file 1. Clicking a directory moves
		// there and pauses again, which leads to a new read; clicking a file does nothing.
		popupExplorerList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						SmbEntry entry;

						if (position >= popup_smb_dir_count) {
							popup_smb_cur_pos = position - popup_smb_dir_count;
							entry = popup_smb_file_list.get(popup_smb_cur_pos);
						} else {
							entry = popup_smb_dir_list.get(position);
						}

						if (entry.entryType == 3) {
							popup_smb_current_path = entry.entryPath;
							pauseLoadingThread(SMB_PAUSE_POPUP);
						}
					}
				});
	}

	/**
	 * Records what should follow the pause and asks the service to pause. With no bound service
	 * nothing is requested, so this call cannot lead to a 200 message or a popup read.
	 */
	private static void pauseLoadingThread(int type) {
		if(backgroundService != null)
		{
			Log.d("TAG", "Pause Loading Thread");
			mPauseType = type;
			bPauseSmbLoading = true;
			backgroundService.PauseLoading(bPauseSmbLoading);
		}
	}

	/**
	 * Also refreshes bSDCardExist; returns "/" when external storage is not mounted.
	 */
	public static String getExternalStoragePath() {
		bSDCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);

		return bSDCardExist ? Environment.getExternalStorageDirectory()
				.getAbsolutePath() : "/";
	}

	/**
	 * Opens the clicked entry. Directories are listed, images go to the image viewer, audio and
	 * video go to the player, documents go to an external app chosen by MIME type, and other files
	 * only raise a toast. The whole category list of the current directory becomes the playlist,
	 * starting at the clicked file's index in it.
	 */
	private void listClickFunction(int position, int list_type) {

		bSDCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		// Only warns; the click is still handled.
		if (!bSDCardExist) {
			Log.e("TAG", "sdcard is not exist");
			Toast.makeText(this, R.string.msg_no_sdcard, Toast.LENGTH_SHORT)
					.show();
		}

		final int[] fileType = FileExplorerAdapter.getFileType();

		// file types: 1 audio, 2 video, 3 image, 4 document, 5 other
		file_type = fileType[position];
		File file;

		if (search_flag) {
			DEBUG("search file select : position = " + position);

			// Guards against a position that has no entry in the current search results.
			if (position >= mSearchList.size()) {
				return;
			}
			file = mSearchList.get(position);
		} else {
			DEBUG("general file select : position = " + position);
			file = mFiles.get(position);
		}

		// Looks up the clicked file's index in its category list, which becomes the start position
		// for the viewer or player.
		if (file_type == 3) {

			for (int i = 0; i < local_image_list.size(); i++) {
				if (local_image_list.get(i).equals(file)) {
					cur_pos = i;
					break;
				}
			}
		} else if (file_type == 1) {

			for (int i = 0; i < local_audio_list.size(); i++) {
				if (local_audio_list.get(i).equals(file)) {
					cur_pos = i;
					break;
				}
			}
		} else if (file_type == 2) {

			for (int i = 0; i < local_video_list.size(); i++) {
				if (local_video_list.get(i).equals(file)) {
					cur_pos = i;
					break;
				}
			}
		}

		// Opening a folder always leaves search mode; a folder that cannot be read stays unopened
		// and a toast is shown.
		if (file.isDirectory()) {
			search_flag = false;
			if (file.canRead()) {
				isFolder = true;
				getLocalDirectory(file.getAbsolutePath());
			} else {
				Toast.makeText(this, "Directory Can not Read!",
						Toast.LENGTH_SHORT).show();
			}

		} else {
			// A file whose name matches an item the service reports is not opened, and no message
			// is shown.
			downLoadingItem = backgroundService.getDownloadingItems();

			if (downLoadingItem != null) {
				int count = downLoadingItem.length;
				for (int i = 0; i < count; i++) {
					if (downLoadingItem[i].displayName.equals(file.getName())) {
						downLoadingItem = null;
						return;
					}
				}
				downLoadingItem = null;
			}

			isFolder = false;
			// Marks that a viewer is opening, so onResume on return keeps this directory.
			fileView_flag = true;
			if (file_type == 3) {

				File[] files = local_image_list
						.toArray(new File[local_image_list.size()]);
				String[] files_name = new String[files.length];

				for (int i = 0; i < files.length; i++) {
					files_name[i] = files[i].getAbsolutePath();
				}

				Intent i = new Intent(context, ImageViewerAcitivity.class);
				i.putExtra("storage_type_key", 9);
				i.putExtra("imagefile_path_key", files_name);
				i.putExtra("imagefile_selected_position", cur_pos);

				// Request code 6 here and 7 in startPlayer are the codes onActivityResult checks
				// before it resumes background loading.
				startActivityForResult(i, 6);

			} else if (file_type == 1) {
				String[] filePath = new String[local_audio_list.size()];

				for (int i = 0; i < local_audio_list.size(); i++) {
					filePath[i] = local_audio_list.get(i).getAbsolutePath();
				}
				startPlayer(filePath, 1);

			} else if (file_type == 2) {
				String[] filePath = new String[local_video_list.size()];

				for (int i = 0; i < local_video_list.size(); i++) {
					filePath[i] = local_video_list.get(i).getAbsolutePath();
				}

				startPlayer(filePath, 2);

			} else if (file_type == 4) {
				Intent actionIntent = new Intent();
				actionIntent.setAction(android.content.Intent.ACTION_VIEW);
				String file_name = file.getName();
				if (file_name.endsWith(".doc") || file_name.endsWith(".docx")) {
					
					Log.d("MainTab", "doc view call");
			        actionIntent.setDataAndType(Uri.fromFile(file),
							"application/msword");
				}
				else if (file_name.endsWith(".ppt")
						|| file_name.endsWith(".pptx")) {
					actionIntent.setDataAndType(Uri.fromFile(file),
							"application/vnd.ms-powerpoint");
				}
				else if (file_name.endsWith(".xls")
						|| file_name.endsWith(".xlsx")) {
					actionIntent.setDataAndType(Uri.fromFile(file),
							"application/vnd.ms-excel");
				}
				else if (file_name.endsWith(".pdf")) {
					actionIntent.setDataAndType(Uri.fromFile(file),
							"application/pdf");
				}
				else if (file_name.endsWith(".txt")) {
					actionIntent.setDataAndType(Uri.fromFile(file), "text/plain");
				}
				else {
					actionIntent.setDataAndType(Uri.fromFile(file),
							"application/*");
				}
				// When no app can handle the intent, ActivityNotFoundException is caught and shown
				// as a toast.
				try {
					DEBUG("doc open click");
					startActivity(actionIntent);

				} catch (ActivityNotFoundException e) {
					Toast.makeText(
							context,
							"Sorry, couldn't find anything to open "
									+ file.getName(), Toast.LENGTH_SHORT)
							.show();
				}

			} else if (file_type == 5) {
				Toast.makeText(context, getString(R.string.unsupport),
						Toast.LENGTH_SHORT).show();
			}
		}
		return;
	}

	/**
	 * Lists dirPath into the category lists and then builds the array for the current tab. The all
	 * tab shows directories, images, audio, video, documents and others in that order; each other
	 * tab shows directories and then its own category. The array is copied into mFiles in the same
	 * order and set on the list through a new adapter, and any exception is shown as a toast with
	 * its message.
	 */
	private static void getLocalDirectory(final String dirPath) {
		try {
			int fpos = 0;
			File f = new File(dirPath);
			current_dir_path = dirPath;

			local_video_list.clear();
			local_audio_list.clear();
			local_dir_list.clear();
			local_image_list.clear();
			local_doc_list.clear();
			local_other_list.clear();
			mFiles.clear();

			local_dir_count = 0;
			local_video_count = 0;
			local_audio_count = 0;
			local_image_count = 0;
			local_doc_count = 0;
			local_other_count = 0;

			// The title shows the folder name below the root and the local label at the root, with
			// the matching back or settings icon.
			if (!dirPath.equals(mRoot)) {

				isRoot = false;
				title.setText(f.getName());
				back_btn.setImageResource(R.drawable.back_icon);

			} else {

				isRoot = true;
				title.setText(R.string.local);
				back_btn.setImageResource(R.drawable.setting_icon);
			}

			// listFiles is used only for the side effect of its filter: accept sorts each entry
			// into a category list, and the returned array is discarded. Directories whose names
			// start with '.' are left out; files are not filtered that way.
			f.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					if (file.isDirectory()) {

						if (file.getName().charAt(0) != '.') {
							addFileToList(local_dir_list, file);
						}
						return true;
					} else {
						// Extensions are checked on the lowercased name in the order video, audio,
						// image, document, so a name that matches two groups lands in the first;
						// anything unmatched goes to the other list.
						String name = file.getName().toLowerCase();
						for (String ext : AppEnvironment.VIDEO_EXTENSIONS) {
							if (name.endsWith(ext)) {
								addFileToList(local_video_list, file);
								return true;
							}
						}
						for (String ext : AppEnvironment.AUDIO_EXTENSIONS) {
							if (name.endsWith(ext)) {
								addFileToList(local_audio_list, file);
								return true;
							}
						}

						for (String ext : AppEnvironment.IMAGE_EXTENSIONS) {
							if (name.endsWith(ext)) {
								addFileToList(local_image_list, file);
								return true;
							}
						}

						for (String ext : AppEnvironment.DOC_EXTENSIONS) {
							if (name.endsWith(ext)) {
								addFileToList(local_doc_list, file);
								return true;
							}
						}

						addFileToList(local_other_list, file);
						return true;
					}
				}
			});

			local_dir_count = local_dir_list.size();
			local_video_count = local_video_list.size();
			local_audio_count = local_audio_list.size();
			local_image_count = local_image_list.size();
			local_doc_count = local_doc_list.size();
			local_other_count = local_other_list.size();

			// Set before the array is built, so back navigation and RefreshFunction see this
			// directory even if the tab matches no branch below.
			curFile = f;

			File[] files;

			// media types: 8 all, 9 image, 10 audio, 11 video, 12 document
			if (item_type == 8) {
				// Example: 2 folders, 3 images and 1 audio file give 6 entries in the all tab, but
				// only the 2 folders followed by the 3 images in the image tab.
				int total_length = local_dir_count + local_video_count
						+ local_audio_count + local_image_count
						+ local_doc_count + local_other_count;

				files = new File[total_length];

				System.arraycopy(local_dir_list.toArray(), 0, files, fpos,
						local_dir_count);
				fpos += local_dir_count;

				if (local_image_count != 0) {
					System.arraycopy(local_image_list.toArray(), 0, files,
							fpos, local_image_count);
					fpos += local_image_count;
				}
				if (local_audio_count != 0) {
					System.arraycopy(local_audio_list.toArray(), 0, files,
							fpos, local_audio_count);
					fpos += local_audio_count;
				}
				if (local_video_count != 0) {
					System.arraycopy(local_video_list.toArray(), 0, files,
							fpos, local_video_count);
					fpos += local_video_count;
				}
				if (local_doc_count != 0) {
					System.arraycopy(local_doc_list.toArray(), 0, files, fpos,
							local_doc_count);
					fpos += local_doc_count;
				}

				if (local_other_count != 0) {
					System.arraycopy(local_other_list.toArray(), 0, files,
							fpos, local_other_count);
					fpos += local_other_count;
				}
				// mFiles mirrors the array exactly, so list positions, check states and mFiles
				// indexes line up.
				for (int i = 0; i < total_length; i++) {
					mFiles.add(files[i]);
				}

				localListAdapter = new FileExplorerAdapter(context, files,
						isRoot, item_type, true);

			} else if (item_type == 11) {
				int total_length = local_dir_count + local_video_count;

				files = new File[total_length];

				System.arraycopy(local_dir_list.toArray(), 0, files, fpos,
						local_dir_count);
				fpos += local_dir_count;

				if (local_video_count != 0) {
					System.arraycopy(local_video_list.toArray(), 0, files,
							fpos, local_video_count);
					fpos += local_video_count;
				}
				for (int i = 0; i < total_length; i++) {
					mFiles.add(files[i]);
				}

				localListAdapter = new FileExplorerAdapter(context, files,
						isRoot, item_type, true);

			} else if (item_type == 10) {
				int total_length = local_dir_count + local_audio_count;

				files = new File[total_length];

				System.arraycopy(local_dir_list.toArray(), 0, files, fpos,
						local_dir_count);
				fpos += local_dir_count;

				if (local_audio_count != 0) {
					System.arraycopy(local_audio_list.toArray(), 0, files,
							fpos, local_audio_count);
					fpos += local_audio_count;
				}
				for (int i = 0; i < total_length; i++) {
					mFiles.add(files[i]);
				}

				localListAdapter = new FileExplorerAdapter(context, files,
						isRoot, item_type, true);
			} else if (item_type == 9) {
				int total_length = local_dir_count + local_image_count;

				files = new File[total_length];
				System.arraycopy(local_dir_list.toArray(), 0, files, fpos,
						local_dir_count);
				fpos += local_dir_count;
				if (local_image_count != 0) {
					System.arraycopy(local_image_list.toArray(), 0, files,
							fpos, local_image_count);
					fpos += local_image_count;
				}
				for (int i = 0; i < total_length; i++) {
					mFiles.add(files[i]);
				}
				localListAdapter = new FileExplorerAdapter(context, files,
						isRoot, item_type, true);
			} else if (item_type == 12) {
				int total_length = local_dir_count + local_doc_count;

				files = new File[total_length];
				System.arraycopy(local_dir_list.toArray(), 0, files, fpos,
						local_dir_count);
				fpos += local_dir_count;
				if (local_doc_count != 0) {
					System.arraycopy(local_doc_list.toArray(), 0, files, fpos,
							local_doc_count);
					fpos += local_doc_count;
				}
				for (int i = 0; i < total_length; i++) {
					mFiles.add(files[i]);
				}
				localListAdapter = new FileExplorerAdapter(context, files,
						isRoot, item_type, true);
			}

			itemList.setAdapter(localListAdapter);

		} catch (Exception ex) {
			Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Starts the player on the whole category list at cur_pos, from time 0, with request code 7;
	 * the caller passes 1 for audio and 2 for video.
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
	 * Adapter of the list currently shown; its check states are read by every selection, rename,
	 * delete and upload. Each listing and each search replaces it.
	 */
	private static FileExplorerAdapter localListAdapter;

	/**
	 * Filters mFiles, the current tab's listing, by a case-insensitive substring of the name and
	 * shows the matches sorted by name, folders and files mixed. For example, "ab" keeps "Abc.jpg"
	 * and "lab" but not "x.mp3". The adapter is created with isRoot true.
	 */
	private void SearchFunction(String str) {
		DEBUG("search call");
		mSearchList.clear();
		int length = mFiles.size();

		for (int i = 0; i < length; i++) {
			File f = mFiles.get(i);
			String name = f.getName().toLowerCase();
			if (name.contains(str.toLowerCase())) {
				addFileToList(mSearchList, f);
			}
		}
		int count = mSearchList.size();
		File[] searchFiles = new File[count];
		System.arraycopy(mSearchList.toArray(), 0, searchFiles, 0, count);

		localListAdapter = new FileExplorerAdapter(context, searchFiles, true,
				item_type, true);
		itemList.setAdapter(localListAdapter);
		searchFile_type = FileExplorerAdapter.getFileType();
	}

	/**
	 * The same sorted insertion as addSmbEntryToList, on file names: adding "B" to [a, c] gives
	 * [a, B, c].
	 */
	private static void addFileToList(LinkedList<File> list, File d) {
		String str = d.getName();
		boolean inserted = false;
		int i = 0;
		while (i < list.size()) {
			if (str.compareToIgnoreCase(list.get(i).getName()) < 0) {
				list.add(i, d);
				inserted = true;
				break;
			}
			i++;
		}
		if (!inserted) {
			list.add(d);
		}
	}

	/**
	 * Asks for a name and creates the folder under the directory that was current when the dialog
	 * opened, then lists that directory again. mkdirs creates missing parents, so a name
	 * containing '/' makes nested folders; an empty name only closes the dialog.
	 */
	private void FolderCreateFunction() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.new_file_create));

		View v = View.inflate(this, R.layout.folder_create, null);

		builder.setView(v);

		final EditText folder_name = (EditText) v
				.findViewById(R.id.folder_name_input);

		final String str = current_dir_path;
		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						String value = folder_name.getText().toString();

						if (value.length() > 0) {
							String name = str + "/"
									+ folder_name.getText().toString();
							File newFolder = new File(name);
							newFolder.mkdirs();
							search_flag = false;
							getLocalDirectory(current_dir_path);
						}
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	/**
	 * Returns {checked count, lowest checked index}; scanning downward makes the last assignment
	 * the lowest index. Checks at 2 and 5 give {2, 2}, and no checks give {0, 0}.
	 */
	private int[] FileSelectNumber() {
		boolean checkState[];
		int length, selected_number = 0, count = 0;

		if (!search_flag) {
			length = mFiles.size();
			checkState = localListAdapter.getCheckState();
		} else {
			length = mSearchList.size();
			checkState = localListAdapter.getCheckState();
		}

		for (int i = length - 1; i >= 0; i--) {
			if (checkState[i]) {
				count++;
				selected_number = i;
			}
		}

		int[] res = { count, selected_number };

		return res;
	}

	/**
	 * Returns 0 for an empty list, 2 when every entry is checked, and 1 otherwise, including when
	 * none is checked.
	 */
	private int isAllSelected() {
		boolean checkState[];
		int length, isSelected = 0;

		if (!search_flag) {
			length = mFiles.size();
			checkState = localListAdapter.getCheckState();
		} else {
			length = mSearchList.size();
			checkState = localListAdapter.getCheckState();
		}

		if (length != 0) {

			isSelected = 2;

			for (int i = length - 1; i >= 0; i--) {
				if (!checkState[i]) {
					isSelected = 1;
					break;
				}
			}
		}
		return isSelected;
	}

	private void SetSelectAll(boolean allFlag) {
		localListAdapter.setAllCheckState(allFlag);
	}

	/**
	 * Asks the service for its current loading items and reports whether the file's absolute path
	 * occurs inside any item's source or destination path. Matching is by substring, so a folder
	 * path also matches files beneath it: /sdcard/a matches /sdcard/a/b.mp3. On a match the item's
	 * display name is kept in protect_file_name.
	 */
	private boolean getLoadingState(File file) {

		mLoadingItem = backgroundService.getLoadingItems();

		if (mLoadingItem != null && mLoadingItem.length > 0) {

			int size = mLoadingItem.length;

			for (int i = 0; i < size; i++) {
				if (mLoadingItem[i].srcPath
						.contains(file.getAbsolutePath())
						|| mLoadingItem[i].dstPath.contains(file
								.getAbsolutePath())) {
					protect_file_name = mLoadingItem[i].displayName;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Shows protect_file_name inside the loading_state text, in a dialog with an OK button.
	 */
	private void loadAlert() {

		String alert_msg = String.format(getString(R.string.loading_state),
				protect_file_name);

		DEBUG("alert_msg = " + alert_msg);
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);

		dlg.setTitle(getString(R.string.alert));
		dlg.setMessage(alert_msg);
		dlg.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dlg.create().show();

	}

	/**
	 * Renames the lowest checked entry. A file in transfer is refused with an alert before the
	 * dialog opens, and with an empty list nothing happens.
	 */
	private void FileRenameFunction() {
		int length, selected_number = 0;
		boolean checkState[];
		final File srcfile;

		if (!search_flag) {
			length = mFiles.size();
			checkState = localListAdapter.getCheckState();
		} else {
			length = mSearchList.size();
			checkState = localListAdapter.getCheckState();
		}

		if (length > 0) {

			// ends on the lowest checked position
			for (int i = length - 1; i >= 0; i--) {
				if (checkState[i]) {
					selected_number = i;
				}
			}

			if (!search_flag) {
				srcfile = mFiles.get(selected_number);
			} else {
				srcfile = mSearchList.get(selected_number);
			}

			boolean loading_flag = getLoadingState(srcfile);
			if (loading_flag) {
				loadAlert();
				return;
			}
		} else {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.rename));

		View v = View.inflate(this, R.layout.rename_layout, null);

		builder.setView(v);

		final EditText renameInput = (EditText) v
				.findViewById(R.id.rename_input);

		final String str = srcfile.getName();
		renameInput.setText(str);

		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Surrounding spaces are trimmed, and a blank name leaves the entry
						// unchanged.
						String value = renameInput.getText().toString().trim();

						if (value.length() > 0) {

							String temp;
							String name = null;
							File newFile;
							// A directory takes the typed name as it is, in the same parent
							// folder.
							if (srcfile.isDirectory()) {
								temp = srcfile.getParent();
								name = temp + "/" + value;
								newFile = new File(name);
								srcfile.renameTo(newFile);
							} else {
								// For files, "song.mp3" renamed to "tune" or to "tune.wav" becomes
								// "tune.mp3". A file with no extension drops a typed one: "README"
								// renamed to "notes.txt" becomes "notes".
								int dotPos = str.lastIndexOf(".");
								temp = srcfile.getParent();
								int dot = value.lastIndexOf(".");
								if (dotPos < 0) {
									if (dot < 0) {
										name = temp + "/" + value;
									} else {
										name = temp + "/"
												+ value.substring(0, dot);
									}
								} else {
									// keep the original extension
									ext = str
											.substring(str.lastIndexOf("."),str.length());
									if (dot < 0) {
										name = temp + "/" + value + ext;
									} else if (value.length() > dot) {
										name = temp + "/"
												+ value.substring(0, dot) + ext;
									}
								}
								newFile = new File(name);
								srcfile.renameTo(newFile);
							}
							// Leaves search mode and relists, so the renamed entry appears in its
							// sorted place.
							search_flag = false;
							getLocalDirectory(current_dir_path);
						}
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	/**
	 * Deletes every checked entry on a background thread and then lists the current directory
	 * again on the UI thread, whether the task finished or was cancelled; when started from search
	 * results, the plain listing comes back.
	 */
	private void FileDeleteFunction() {
		boolean checkState[];
		int length;

		AsyncTask<Void, Void, Void> mTask;

		if (!search_flag) {
			length = mFiles.size();
			checkState = localListAdapter.getCheckState().clone();
			final File[] files = mFiles.toArray(new File[length]);

			mTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {

					// Deletion runs off the UI thread, on copies of the list and the check states
					// taken before it started: the UI thread may rebuild both meanwhile.
					for (int i = length - 1; i >= 0; i--) {
						if (checkState[i]) {
							String path = files[i].getAbsolutePath();
							DeleteDir(path);
						}
					}
					return null;
				}

				@Override
				protected void onCancelled() {
					getLocalDirectory(current_dir_path);
					super.onCancelled();
				}

				@Override
				protected void onPostExecute(Void result) {
					getLocalDirectory(current_dir_path);
					super.onPostExecute(result);
				}
			};

			mTask.execute(null, null, null);

		} else {
			length = mSearchList.size();
			checkState = localListAdapter.getCheckState().clone();
			final File[] files = mSearchList.toArray(new File[length]);
			mTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {

					for (int i = length - 1; i >= 0; i--) {
						if (checkState[i]) {
							String path = files[i].getAbsolutePath();
							DeleteDir(path);
						}
					}
					return null;
				}

				@Override
				protected void onCancelled() {
					search_flag = false;
					getLocalDirectory(current_dir_path);
					super.onCancelled();
				}

				@Override
				protected void onPostExecute(Void result) {
					search_flag = false;
					getLocalDirectory(current_dir_path);
					super.onPostExecute(result);
				}
			};

			mTask.execute(null, null, null);

		}
	}

	/**
	 * Deletes a file or a folder tree, skipping each file in transfer and posting the 1000 warning
	 * for it. A folder is deleted after its contents, unless one of its own files was skipped. A
	 * subfolder that keeps a skipped file stays non-empty, and File.delete does not remove a
	 * non-empty directory, so its parent folders stay as well.
	 */
	private void DeleteDir(String path) {
		File file = new File(path);
		if (file.isDirectory()) {

			boolean no_delete = false;
			File[] childrenFiles = file.listFiles();
			// A folder that cannot be listed cannot be emptied, so it is left in place.
			if (childrenFiles == null) {
				return;
			}

			for (File childFile : childrenFiles) {
				if (childFile.isDirectory()) {
					DeleteDir(childFile.getAbsolutePath());
				} else {
					boolean loading_flag = getLoadingState(childFile);
					if (loading_flag) {
						no_delete = true;
						// Posted through the handler because this code runs on the delete task's
						// background thread, and the dialog has to be shown on the UI thread.
						Message msg = new Message();
						msg.what = 1000;
						msg.obj = protect_file_name;
						mEventHandler.sendMessage(msg);
					} else {
						childFile.delete();
					}
				}
			}

			if (no_delete) {
				return;
			}

			file.delete();
		} else {
			boolean loading_flag = getLoadingState(file);
			if (loading_flag) {

				Message msg = new Message();
				msg.what = 1000;
				msg.obj = protect_file_name;
				mEventHandler.sendMessage(msg);
			} else {
				file.delete();
			}

		}
	}

	/**
	 * Unless the user is returning from a viewer, the player or the loading list, this resets
	 * search, applies the tab again, recomputes the root and storage state, attaches the pause
	 * listener again and lists the root. After a viewer it only clears fileView_flag, leaving the
	 * directory and the search as they were.
	 */
	@Override
	protected void onResume() {
		
		DEBUG("onResume call");
		
		if(!fileView_flag)
		{
			search_flag = false;
			SelectFunction(DataApplication.MediaType - 8);
			mRoot = getExternalStoragePath();
			
			if(backgroundServiceBound)
			{
				backgroundService.setPauseListener(mCallback);
			}
			
			if(!bSDCardExist)
			{
				Toast.makeText(this, R.string.msg_no_sdcard,
						Toast.LENGTH_SHORT).show();
				
			}	
			getLocalDirectory(mRoot);
		}
		else
		{
			fileView_flag = false;
		}
		
		super.onResume();
	}
	
	/**
	 * Unbinds only if still bound; onKeyDown may already have unbound and cleared the flag.
	 */
	@Override
	protected void onStop() {

		DEBUG("onStop");
		
		if (backgroundServiceBound) {
			DEBUG("unbindService");
			getApplicationContext().unbindService(serviceConnection);
			backgroundServiceBound = false;
		}

		super.onStop();
	}
	
	@Override
	protected void onDestroy() {

		DEBUG("onDestroy");
		
		fileView_flag = false;
		
		super.onDestroy();
	}

	/**
	 * Returning from the image viewer (6) or the player (7) clears the pause flag and tells the
	 * service to resume loading.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(requestCode ==7 || requestCode == 6)
		{
			
			if(backgroundService != null)
			{
				bPauseSmbLoading = false;
				backgroundService.PauseLoading(bPauseSmbLoading);
			}
		
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Back goes up one level below the root. At the root it unbinds first and clears the flag, so
	 * onStop does not unbind a second time, and then finishes. Other keys get the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean flag;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!curFile.getAbsolutePath().equals(mRoot)) {
				getLocalDirectory(curFile.getParentFile().getAbsolutePath());
			} else {
				if (backgroundServiceBound) {
					getApplicationContext().unbindService(serviceConnection);
					backgroundServiceBound = false;
				}
				finish();
			}
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Clears the popup button's pressed look, which is set when the menu opens.
	 */
	public static void setPopupRelease() {
		popup_btn.setSelected(false);
	}

	public static boolean getSearchStatus() {
		return search_flag;
	}

	/**
	 * Clearing the flag makes the next onResume list the root again.
	 */
	public static void setFileViewStatus() {
		fileView_flag = false;
	}

	/*----------------------------------------------------------------------*
	 * Debugging Function
	 *---------------------------------------------------------------------*/
	private static void DEBUG(String str) {
		Log.d("local activity", str);
	}

}
