/*
 * Runs a queue of file transfers between local files and SMB paths. The first onStartCommand
 * creates a timer that every 100 ms takes the head of loadingItem and hands it to InitLoadingItem.
 * InitLoadingItem either reports that the destination already holds a full copy, or opens the
 * streams and starts one worker thread (SmbUploadTask or SmbDownloadTask). The worker copies
 * chunks, adds to the head's write_size, and ends through smbCloseUpload or smbCloseDownload,
 * which drop the head unless paused. Status codes go to the registered OnLoadingCallback with
 * initTask_stop_flag set, so the timer waits until an answer method such as DownLoadFail or
 * UPLoadingCall clears it.
 */
package com.dalvitra.share.main;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.dalvitra.share.R;
import com.dalvitra.share.smbclient.NativeSambaInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class BackgroundService extends Service {

	/**
	 * Tag for the Log.d calls made directly; DEBUG logs under its own fixed tag.
	 */
	private static final String LOGTAG = "BackService";
	private final IBinder binder = new LocalBinder();

	private Thread 	mTaskThread = null;
	/**
	 * Kind of transfer in progress: 1 upload, 2 download, reset to 0 when a finished item leaves
	 * the queue.
	 */
	private int 	thread_loadType = 0;
	/**
	 * Set before an SMB open and cleared when smbCloseUpload or smbCloseDownload returns. The
	 * timer starts nothing while it is set, and clearing it from smbCancelLoad makes the worker
	 * loop exit.
	 */
	private volatile boolean thread_running = false;
	private volatile boolean thread_loading = false;
	/**
	 * Set by PauseLoading; workers check it before each chunk and stop with the head still queued,
	 * so its write_size serves as the resume offset.
	 */
	private volatile boolean thread_pause = false;
	private volatile boolean load_cancel = false;
	/**
	 * A closing transfer removes the head only while this is false; both init methods reset it to
	 * false.
	 */
	private volatile boolean loading_fail_flag = false;

	private Timer		mTaskTimer = null;
	private TimerTask	mLoadingTask = null;
	/**
	 * Static, so one flag for the whole process; while true, every timer tick does nothing.
	 */
	private static volatile boolean initTask_stop_flag = false;
	/**
	 * Item most recently passed to InitLoadingItem; the answer methods read its name and paths.
	 */
	private static LoadingItem initItem;
	
	LinkedList<LoadingItem> loadingItem = new LinkedList<LoadingItem>();
	/**
	 * One SMB client slot, used by the upload size probe and by the running transfer; both close
	 * methods release it and set it to null.
	 */
	NativeSambaInterface mSmbClient = null;
	/**
	 * Local destination of a download, opened in append mode and closed in smbCloseDownload.
	 */
	private FileOutputStream fos= null;
	/**
	 * Local source of an upload, positioned past write_size on resume and closed in
	 * smbCloseUpload.
	 */
	private FileInputStream  fis= null;
	/**
	 * Keeps repeated start commands from creating a second timer.
	 */
	private boolean  bInitTimer = false;

	
	private OnLoadingPauseCallback mPauseCallback = null;
	private OnLoadingCallback mUPLoadingCallback = null;
	private OnLoadingCallback mDownLoadingCallback = null;


	
	/**
	 * One queued transfer: type 1 uploads local srcPath to SMB dstPath, type 2 downloads SMB
	 * srcPath to local dstPath. write_size counts bytes copied so far and is compared with
	 * total_size to detect a finished or already present file.
	 */
	public class LoadingItem {
    	public int loadingType;
    	public int fileType;
    	public String  srcPath;
    	public String  dstPath;
    	public String  displayName;
    	public long total_size;
    	public long write_size;
    }

    /**
     * Told when a pause has taken effect: at once if nothing runs or the queue was already paused,
     * otherwise from the close method after the worker stopped.
     */
    public interface OnLoadingPauseCallback {
        void onPaused();  
    }
    
    /**
     * Receives 194 or 195 when a full-size upload or download destination already exists, 196 or
     * 198 when a download or upload finished, and 197 or 199 when one failed.
     */
    public interface OnLoadingCallback {
        void onFileLoad(int status);  
    }
    
    public class LocalBinder extends Binder {
        public BackgroundService getService() {
            return BackgroundService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
	
    public void setPauseListener(OnLoadingPauseCallback listener ){
        mPauseCallback = listener;
    }
    
    public void setUPLoadingListener(OnLoadingCallback listener ){
        mUPLoadingCallback = listener;
    }
    
    public void setDownLoadingListener(OnLoadingCallback listener ){
    	mDownLoadingCallback = listener;
    }
	
	
	/**
	 * Only starting the service creates the timer; a client that just binds gets no queue
	 * processing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if(bInitTimer == false){
			initTask();
		}

		return super.onStartCommand(intent, flags, startId);
	}
	

	@Override
	public void onDestroy() {
		if(mTaskTimer != null){
			mTaskTimer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Builds and schedules the polling task that drives the queue.
	 */
	private void initTask(){
		mLoadingTask = new TimerTask() {
			
			@Override
			public void run() {
				
				// While a status callback waits for an answer, initTask_stop_flag is true and the
				// timer starts nothing. The answer methods (DownLoadFail, UPLoadingCall,
				// DownLoadCancel and the like) clear it again.
				// The queue and the flags change on the UI and worker threads too; every method
				// that touches the queue holds the same lock.
				synchronized (BackgroundService.this) {
					if(initTask_stop_flag == false){

						if(loadingItem.size() <= 0){
						
							thread_loading = false;
						
						}else{
						
							if(thread_pause){
								DEBUG(" ++++++++++++++ loading pause +++++++++++++ ");
							}
						
							// InitLoadingItem sets thread_running or initTask_stop_flag, so the
							// next tick will not start the same head twice.
							if(thread_running == false && thread_pause == false && load_cancel==false){

								thread_loading = true;
							
								DEBUG("init Task");
							
								LoadingItem item = loadingItem.getFirst();
							
								InitLoadingItem(item);

							}
						
						}
					
					
					}
				}
			}
		};
		
		mTaskTimer = new Timer();
		// First tick after 10 ms, then every 100 ms on the timer's own thread.
		mTaskTimer.schedule(mLoadingTask, 10, 100);

		bInitTimer = true;
		
	}
	
	
	
	/**
	 * Appends a transfer with write_size 0. When it becomes the only item, a leftover pause is
	 * cleared so the next tick starts it.
	 */
	public synchronized void addLoadingItem(String displayName, String srcPath, String dstPath, int loading_type, int file_type, long size){
		
		LoadingItem item = new LoadingItem();
		
		item.loadingType = loading_type;
		item.fileType = file_type;
		item.srcPath = srcPath;
		item.dstPath = dstPath;
		item.total_size = size;
		item.write_size = 0;
		item.displayName = displayName;
		
		loadingItem.add(item);
		
		if(loadingItem.size()==1){
			thread_pause = false;
		}
	}
	
	
	/**
	 * Returns the queued items head first, or null when the queue is empty. The array holds the
	 * same objects, so their write_size keeps moving while a worker runs.
	 */
	public synchronized LoadingItem[] getLoadingItems(){
		
		LoadingItem[] pAllItems = null;
		
		int item_count = loadingItem.size();
		
		if(item_count>=1){
			
			pAllItems = new LoadingItem[item_count];
			
			System.arraycopy(loadingItem.toArray(), 0, pAllItems,0, item_count);
			
			return pAllItems;
			
		}
		
		return pAllItems;
	}

    /**
     * Like getLoadingItems but only downloads (type 2), in queue order; null when there are none.
     */
    public synchronized LoadingItem[] getDownloadingItems(){
		
    	LoadingItem[] pDownloadItems = null;
		
		ArrayList<LoadingItem>  dwldItems = new ArrayList<LoadingItem>();
		LoadingItem mItem;
		
		dwldItems.clear();
		
		int item_count = loadingItem.size();
		
		for( int i=0; i<item_count; i++){
			
			mItem = loadingItem.get(i);
			
			// loading type 2 = download
			if(mItem.loadingType == 2){
				
				dwldItems.add(mItem);
				
			}
		}
		
		int dwld_count = dwldItems.size();
		
		if(dwld_count>0){
			
			pDownloadItems = new LoadingItem[dwld_count];
			
			System.arraycopy(dwldItems.toArray(), 0, pDownloadItems,0, dwld_count);
			
			return pDownloadItems;
			
		}
		
		return pDownloadItems;
	}

    /**
     * Upload (type 1) counterpart of getDownloadingItems.
     */
    public synchronized LoadingItem[] getUploadingItems(){
		
    	LoadingItem[] pUploadItems = null;
		
		ArrayList<LoadingItem>  upldItems = new ArrayList<LoadingItem>();
		LoadingItem mItem;
		
		upldItems.clear();

		int item_count = loadingItem.size();
		
		for( int i=0; i<item_count; i++){
			
			mItem = loadingItem.get(i);
			
			// loading type 1 = upload
			if(mItem.loadingType == 1){
				
				upldItems.add(mItem);
				
			}
		}
		
		int upld_count = upldItems.size();
		
		if(upld_count>0){
			
			pUploadItems = new LoadingItem[upld_count];
			
			System.arraycopy(upldItems.toArray(), 0, pUploadItems,0, upld_count);
			
			return pUploadItems;
			
		}
		
		return pUploadItems;
	}

    
    
    
    /**
     * Sets or clears the pause flag. Pausing while a worker runs gets its onPaused later from the
     * close method; pausing while idle or already paused calls onPaused here. Clearing the flag
     * lets the timer restart the head from its write_size.
     */
    public void PauseLoading(boolean bPaused){
		DEBUG("PauseLoading call start");
		DEBUG(String.valueOf(bPaused)+" : "+String.valueOf(thread_pause));
		DEBUG(String.valueOf(thread_loading));
		
		if(bPaused && thread_pause){

			if(mPauseCallback != null){
				DEBUG("mPauseCallback.onPaused call +++++++++++++++++++++++++++++++++++++++");
				mPauseCallback.onPaused();
			}
			
		}else if(thread_running == false && thread_pause == false && bPaused==true){
			
			if(mPauseCallback != null){
				DEBUG("mPauseCallback.onPaused call +++++++++++++++++++++++++++++++++++++++");
				mPauseCallback.onPaused();
			}

			thread_pause = bPaused;
			
		}else{

			thread_pause = bPaused;
			
		}
    }
    

    /**
     * Fresh items (write_size 0) are checked first. A download whose local file is exactly
     * total_size reports 195; any other length is deleted. An upload opens the SMB path only to
     * read its size; a match reports 194. Example: total_size 1000 and a 1000-byte local file give
     * 195, while a 400-byte file is deleted and fetched anew. Resumed items skip the check.
     * Returns 0.
     */
    private int InitLoadingItem( LoadingItem item){
    	
    	initItem = item;
    	
    	int smb_state=0;
    	
		if(item.loadingType==2){
			
			File file = new File(initItem.dstPath);
			
			if(item.write_size == 0){
				
				if(file.exists()){
					long size = file.length();
					if(size == item.total_size){
						
						initTask_stop_flag = true;
						
						mDownLoadingCallback.onFileLoad(195);
						
						return smb_state;
					}else{
						file.delete();
					}
				}
			}

			InitDownloadItem(item);

    	}else if(item.loadingType==1){

			if(item.write_size==0){
				
				if(mSmbClient == null){
					mSmbClient = new NativeSambaInterface();
		        	mSmbClient.nativeInit();
				}

				int ret_value = mSmbClient.SmbOpen(item.dstPath, 0);
				// -1 stands for a destination that could not be opened.
				long filesize = ret_value>=0 ? mSmbClient.SmbEntrySize(item.dstPath) : -1;

				// The probe is closed here; the upload opens its own client.
				mSmbClient.SmbClose();
				mSmbClient.Release();
				mSmbClient = null;
				
				if(ret_value>=0){
					
					if(filesize == item.total_size){

						initTask_stop_flag = true;

						mUPLoadingCallback.onFileLoad(194);
						
						return smb_state;
					}
				}

				// Fresh upload in mode 1.
				InitUploadItem(item, 1);
				
			}else{
				
				DEBUG("SMB_APPEND_MODE");
				// Resume in mode 2, while InitUploadItem skips write_size bytes of the local
				// source.
				InitUploadItem(item, 2);
			}		
	
    	}
    	
    	return smb_state;
    }
    

    /**
     * Answer to a download status: lets the timer continue and shows a toast with the item's name.
     */
    public void DownLoadFail(){

    	initTask_stop_flag = false;
    	
    	String msg = initItem.displayName + " " +getString(R.string.upload_fail);
    	Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
    
    public void DownLoadSuccess(){

    	initTask_stop_flag = false;
    	
    	String msg = initItem.displayName + " " +getString(R.string.upload_success);
    	Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Answer to 195 meaning redo: deletes the local file and downloads again from write_size,
     * which is 0 in that case. Ignored unless a status is pending.
     */
    public void DownLoadingCall(){

    	DEBUG("DownLoadingCall");
    	if(initTask_stop_flag == false){
    		return;
    	}

    	initTask_stop_flag = false;
    	
		File file = new File(initItem.dstPath);
		
		file.delete();
		
		InitDownloadItem(initItem);
    }
    
    /**
     * Answer meaning skip: drops the head untransferred. Ignored unless a status is pending, so a
     * repeated call removes nothing more.
     */
    public synchronized void DownLoadCancel(){
    	
    	DEBUG("DownLoadCancel");
    	if(initTask_stop_flag == false){
    		return;
    	}
    	initTask_stop_flag = false;

    	loadingItem.removeFirst();
    }
    

    
    /**
     * Opens the local file in append mode, so a resumed item keeps its earlier bytes, then opens
     * the SMB source at write_size. Either failure reports 197 and calls smbCloseDownload, which
     * also drops the head unless paused.
     */
    private int InitDownloadItem(LoadingItem item){

    	DEBUG("Init Downloading Item");
    	
    	loading_fail_flag = false;
    	
    	thread_loadType = 2;
    	
    	try {
    		
    		fos= new FileOutputStream(item.dstPath,true );
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			initTask_stop_flag = true;
			mDownLoadingCallback.onFileLoad(197);
			smbCloseDownload();
			return -1;
		}
    	
    	int ret = smbOpenDownloadFile(item.srcPath, item.write_size);
    	
    	if(ret<0){
    		
    		DEBUG("SmbOpenDownload File failed, Smb Read File Failed !!!");
    		
			initTask_stop_flag = true;
			
			mDownLoadingCallback.onFileLoad(197);
			
			smbCloseDownload();
			
    	}
    	
    	return ret;
    	
    }
    
    public void UPLoadFail(){
    	
    	initTask_stop_flag = false;

    	String msg = initItem.displayName + " " +getString(R.string.download_fail);
    	Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
    
    public void UPLoadSuccess(){

    	initTask_stop_flag = false;
    	
    	String msg = initItem.displayName + " " +getString(R.string.download_success);
    	Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Answer to 194 meaning redo: uploads again from the start in mode 1. Ignored unless a status
     * is pending.
     */
    public void UPLoadingCall(){

    	DEBUG("UPLoadingCall");
    	if(initTask_stop_flag == false){
    		return;
    	}

    	initTask_stop_flag = false;

		InitUploadItem(initItem, 1);

    }

    /**
     * Upload counterpart of DownLoadCancel.
     */
    public synchronized void UPLoadingCancel(){

    	DEBUG("UPLoadingCancel");
    	if(initTask_stop_flag == false){
    		return;
    	}
    	initTask_stop_flag = false;

    	loadingItem.removeFirst();

    }


    /**
     * Opens the local source, skipping write_size bytes on resume, then the SMB destination in the
     * given mode. Failures report 199 and go through smbCloseUpload, which drops the head unless
     * paused.
     */
    private int InitUploadItem(LoadingItem item, int mode){
    	
    	DEBUG("Init uploading Item");
    	
    	loading_fail_flag = false;
        
		thread_loadType = 1;

		try {
			
			fis = new FileInputStream(item.srcPath);

			// resume: skip the part that was already uploaded
			if(item.write_size>0){
				fis.skip(item.write_size);
			}
			
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
			initTask_stop_flag = true;
			mUPLoadingCallback.onFileLoad(199);
			smbCloseUpload();
			return -1;
			
		} catch (IOException e) {
			
			e.printStackTrace();
			initTask_stop_flag = true;
			mUPLoadingCallback.onFileLoad(199);
			smbCloseUpload();
			return -1;
		}
		
		Log.d(LOGTAG, "item.dstPath = "+item.dstPath);
		int ret = smbOpenUploadFile(item.dstPath, mode);
    	
    	if( ret < 0 ){
    		
    		DEBUG("InitUploadItem ret < 0");

    		smbCloseUpload();
			
			initTask_stop_flag = true;
			
			mUPLoadingCallback.onFileLoad(199);
    	}
    	return ret;
    }

	/**
	 * thread_running is set before the open, so the timer stays idle even if the open fails; the
	 * caller's smbCloseUpload clears it. On success the worker starts and 0 is returned.
	 */
	private int smbOpenUploadFile(String strPath,int mode){

		DEBUG("smbOpenUploadFile call");

		thread_running = true;

		mSmbClient = new NativeSambaInterface();
		mSmbClient.nativeInit();
		
		int ret = mSmbClient.SmbOpen(strPath, mode);
		
		if( ret >= 0 ){
			// The earlier worker reference is replaced, not joined.
			if( mTaskThread != null){
				 mTaskThread = null;
			}
			
			SmbUploadTask uploadTask = new SmbUploadTask();
			mTaskThread = new Thread(uploadTask);
			mTaskThread.start();
			ret = 0;
		}

		return ret;
	}
	
	
	/**
	 * Closes both ends, then either removes the head or, when paused, keeps it and reports
	 * onPaused. thread_running is cleared last, so the timer can start the next head.
	 */
	private synchronized int smbCloseUpload(){
		
		Log.d(LOGTAG, "Close Upload");

		if(fis != null) {
        	try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			fis=null;
		}
        
		if( mSmbClient != null)
		{
			mSmbClient.SmbClose();
			mSmbClient.Release();
		}
        mSmbClient = null;
        
        if(thread_pause == false && loading_fail_flag==false){

    		Log.d(LOGTAG, "Remove Item From List");

        	// update loading queue
    		loadingItem.removeFirst();
    		
        	// update status
    		thread_loadType = 0;

        }else{
			
       	 	if(mPauseCallback != null){
       	 		DEBUG("smbCloseUpload : mPauseCallback.onPaused call +++++++++++++++++++++++++++++++++++++++");
       	 		mPauseCallback.onPaused();
       	 	}
        }

        thread_running = false;
		return 0;
	}
	

	/**
	 * Opens the SMB source in mode 0 and, on resume, seeks to seekPos before starting the worker.
	 * A negative result leaves cleanup to the caller.
	 */
	private int smbOpenDownloadFile(String strPath, long seekPos){
		
		thread_running = true;

		mSmbClient = new NativeSambaInterface();
		mSmbClient.nativeInit();
		
		int ret = mSmbClient.SmbOpen(strPath, 0);
		
		if( ret < 0 ){
			return ret;
		}else{
			
			if(seekPos>0){
				
				ret = mSmbClient.SmbSeek(0, (int)seekPos);
				
				if(ret < 0){
					return -1;
				}
				
			}
			
			if( mTaskThread != null){
				 mTaskThread = null;
			}
			
			SmbDownloadTask downloadTask = new SmbDownloadTask();

			mTaskThread = new Thread(downloadTask);
			mTaskThread.start();
			return 0;
		}
	}

	/**
	 * Download counterpart of smbCloseUpload, with the same rule for removing the head or
	 * reporting the pause.
	 */
	private synchronized int smbCloseDownload(){
		
		Log.d(LOGTAG, "Close Download");

        if(fos != null) {
        	try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			fos=null;
		}
        
		if( mSmbClient != null)
		{
			mSmbClient.SmbClose();
			mSmbClient.Release();
		}
        mSmbClient = null;
        
        if(thread_pause == false && loading_fail_flag==false){
        	
    		Log.d(LOGTAG, "Remove Item From List");

        	// update loading queue
    		loadingItem.removeFirst();
    		
    		
        	// update status
    		thread_loadType = 0;
    		
        }else{

        	 if(mPauseCallback != null){
        		 DEBUG("smbCloseDownload : mPauseCallback.onPaused call +++++++++++++++++++++++++++++++++++++++");
        		 mPauseCallback.onPaused();
        	 }
        	 
        }
        
        thread_running = false;
		return 0;
	}
	
	
	public synchronized void smbCancelLoad(int position){
		
		// Cancelling the head stops its worker by clearing thread_running. The worker then deletes
		// the partial copy and clears load_cancel. Until then, load_cancel keeps the timer from
		// starting anything. With no worker (the queue paused or waiting for a 194/195 answer) the
		// head is dropped here, and a late answer finds nothing to act on. Any other position is
		// simply removed from the queue.
		if(position == 0){

			if(thread_running == false){
				loadingItem.removeFirst();
				initTask_stop_flag = false;
				return;
			}
			
			load_cancel = true;
			
			DEBUG("first file load cancel");
			
			LoadingItem item = loadingItem.get(0);
			
			if(item.loadingType == 2){
				
				DEBUG("download cancel");
				
				thread_running = false;
				
				// A 10 ms sleep gives the worker a chance to see the cleared flag; it is not
				// waited on to finish.
				if(mTaskThread!=null && mTaskThread.isAlive()){
					
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
			}else if(item.loadingType == 1){
				
				DEBUG("upload cancel");
				
				thread_running = false;
				
				if(mTaskThread!=null && mTaskThread.isAlive()){
					
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
			}

			
		}else{
			
			DEBUG("next file load cancel");
			
			// LinkedList.remove throws if position is past the end.
			loadingItem.remove(position);
			
		}
	}
	

	// Upload Thread
	// state_flag: 0 = cancelled, 1 = paused, 2 = finished, 3 = read or write failed
	private class SmbUploadTask  implements Runnable{

		/**
		 * Copies the local file in 16 KiB chunks until end of file, pause, cancel or a failed
		 * write, then reports and closes. curItem is the head taken once at start.
		 */
		public void run() {

	        int nCount=0;
	        int nData_write=0;
	        byte[] nData = null;
	        byte[] readData = new byte[16*1024];
	        int readLen;
	        int state_flag = 0;

	        if(loadingItem.size()>=1){

	        	LoadingItem curItem = loadingItem.get(0);

	        	DEBUG("Upload Start");

				while(thread_running){

		        	if(thread_pause){
		        		state_flag = 1;
		        		break;
		        	}

		        	
		        	try {
						readLen = fis.read(readData);
					} catch (IOException e) {
						e.printStackTrace();
						state_flag = 3;
						break;
					}

			        if(readLen>0){

			        	// SmbWrite is given only an array, so the chunk is copied to one of
			        	// exactly readLen bytes.
			        	nData = new byte[readLen];
			        	System.arraycopy(readData, 0, nData, 0, readLen);

			        	nData_write = 0;
			        	int write_ret = 0;
			        	
			        	do{
			        		nCount = 0;

			        		// retry the write up to 10 times
				        	do{	
				        		
				        		// Each failed try waits one second, so a dead connection fails the
				        		// item with 199 after about 10 seconds.
				        		write_ret = mSmbClient.SmbWrite(nData);
				        		
					    		if(write_ret >= 0)
					    		{
					    			break;
					    		}
					    		else{
				           			try {
				           				Thread.sleep(1000);
				           			} catch (InterruptedException e) {
				           				e.printStackTrace();
				           			}
				           			DEBUG("MSG_UPLOAD_FAIL "+nCount);
				           			nCount++;
					    		}
				        	}while(nCount < 10);
				        	
				        	if(nCount >= 10){
				        		DEBUG("MSG_UPLOAD_FAIL ,  Finish this Task");
				        		state_flag = 3;
				        		break;
				        	}
			        		
					    	// The inner loop repeats until SmbWrite has reported readLen bytes for
					    	// this chunk.
					    	nData_write += write_ret;

					    	curItem.write_size += write_ret;

							// update write size to loading queue
							loadingItem.set(0, curItem);

			        	}while(nData_write != readLen);


			        }else{
			        	// A read of -1 (end of file) counts as finished.
			        	state_flag = 2;
			        	DEBUG("MSG_UPLOAD_SUCCESS");
			        	break;
			        }

					if(state_flag != 0){
						break;
					}

				}
				

				// State 0 means smbCancelLoad cleared thread_running; the partial SMB copy is
				// deleted.
				if(state_flag == 0){
					
					DEBUG("upload task cancel!!!");
					mSmbClient.SmbClose();

		        	DEBUG("samba copy data remove ????");

					mSmbClient.SmbRemoveFile(curItem.dstPath);

				}else if(state_flag == 2){
					 
					initTask_stop_flag = true;
					
					// Sent before smbCloseUpload, so the head is still queued during the callback.
					mUPLoadingCallback.onFileLoad(198);
		        
				}else if(state_flag == 3){
					
					initTask_stop_flag = true;
					
					mUPLoadingCallback.onFileLoad(199);
				}
				
				// For a pause (state 1) no status is sent; smbCloseUpload keeps the head and calls
				// onPaused.
				smbCloseUpload();

				// Cleared however the upload ended: a cancel that came as it finished is spent too.
				load_cancel = false;	// upload loading cancel

		    } // if

		} 
	}
	
	// Download Thread
	// state_flag: 0 = cancelled, 1 = paused, 2 = finished, 3 = read or write failed
	private class SmbDownloadTask implements Runnable
	{
		/**
		 * Reads SMB chunks and appends them to the local file until total_size is reached, with
		 * the same pause, cancel and failure handling as the upload worker.
		 */
		public void run(){
			

	        int nCount=0;
	        byte[] nData = null;
	        int state_flag = 0;

	        if(loadingItem.size()>=1){

	        	LoadingItem curItem = loadingItem.get(0);
	        	
	        	DEBUG("Download Start");

				while(thread_running){
					
		        	if(thread_pause){
		        		state_flag = 1;
		        		break;
		        	}
		        	
		        	nCount = 0;

			        do{	
		        		
		        		nData = mSmbClient.SmbRead();
		        		
		        		if( (nData!=null && nData.length != 0 ))
							break;

						// An empty read with write_size equal to total_size is the normal end:
						// with 1000 of 1000 bytes written, the next empty read ends with 196 at
						// once.
						if(curItem.write_size == curItem.total_size){
			        		state_flag = 2;
							break;
		        		}
	        			
	           			try {
	           				Thread.sleep(1000);
	           			} catch (InterruptedException e) {
	           				e.printStackTrace();
	           			}
	           			// Otherwise empty reads are retried a second apart; at 600 of 1000 bytes
	           			// with no data coming, the item fails with 197 after about 5 seconds.
	           			nCount++;

			        }while(nCount < 5);
			        
			        if(state_flag == 2)
		        		break;
			        
			        if(nCount >= 5){
			        	
			        	DEBUG("MSG_UPLOAD_FAIL ,  Finish this Task");
			        	state_flag = 3;

			        	break;
			        	
			        }else{
			        	
			        	int readLen = nData.length;
			        	
						try {
							fos.write(nData);
				        	
						} catch (IOException e) {
							e.printStackTrace();
							state_flag = 3;
							break;
						}
			        	
			        	curItem.write_size += readLen;

						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

				    	// update write size to loading queue
						loadingItem.set(0, curItem);
						
			        }
					
					if(state_flag != 0){
						break;
					}
					
				}

				// Closed before the status is sent, so unless paused the head has left the queue
				// when 196 or 197 arrives.
				smbCloseDownload();

				if(state_flag == 0){
					
					DEBUG("download task cancel!!!");
					
					// A cancelled download deletes its partial local file.
					File file = new File(curItem.dstPath);
					
					if(file.exists()){

						DEBUG("local copy data remove ????");
						
						file.delete();
					}
					
				}else if(state_flag == 2){

					initTask_stop_flag = true;
					
					mDownLoadingCallback.onFileLoad(196);

				}else if(state_flag == 3){
					
					initTask_stop_flag = true;
					
					mDownLoadingCallback.onFileLoad(197);
		        
				}

				// Cleared however the download ended: a cancel that came as it finished is spent
				// too.
				load_cancel = false;	// download loading cancel
	        	

		    } // if
		}
	}
	
	/**
	 * Logs under a fixed tag that differs from LOGTAG.
	 */
	private void DEBUG(String message){
		Log.d("BackgroundService", message);

	}

}
