/*
 * Keeps the app's shared media state (playlists, played positions, video and audio file lists,
 * play modes) in one Application object and persists it as a flat sequence of serialized strings
 * in a data file under external storage. saveData writes every count and value in a fixed order,
 * and readData must read them back in exactly that order, since the stream carries no field names.
 * readData first creates the storage folders and replaces the lists with empty ones, so dataExist
 * reports true after any call to readData, even when no file was found.
 */
package com.dalvitra.share.main;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import com.dalvitra.share.fileinfo.MemoryCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;

public class DataApplication extends Application {
	/**
	 * Appended to the external storage root to form the folder that holds the data file and its
	 * download and image subfolders.
	 */
	static private String internal_path = "/ShareBox";

	public ArrayList<String> playListItem = null;
	public ArrayList<Integer> playListType = null;
	/**
	 * Indexed in step with playListItem and playListType; its length of 256 caps how many
	 * playlists readData accepts.
	 */
	public ArrayList<File>[] playListFile = new ArrayList[256];
	public ArrayList<PlayedItem> playedFile = null;
	public ArrayList<File> videoFileList = null;
	public ArrayList<File> audioFileList = null;
	public boolean videoReaded = false;
	public boolean audioReaded = false;
	public int choicedList;
	public static int MediaType = 8;
	public static MemoryCache memorycache = new MemoryCache();
	public int ALL = 0;
	public int AUDIO = 1;
	public int VIDEO = 2;
	public int PLAYLIST = 3;
	public int videoMode = 0;
	public int audioMode = 0;

	/**
	 * The record is, in order: the playlist count, then for each playlist its name, type and file
	 * count followed by its file paths; the played count, then for each item its path, current
	 * time and duration; the video mode and audio mode; then the video and audio counts, each
	 * followed by its paths. Every number is written as a decimal String.
	 */
	public void saveData() {
		String abs_dir = Environment.getExternalStorageDirectory()
				+ internal_path;
		String file_name = "ShareBox.jk2";
		File file = new File(abs_dir, file_name);
		// The record is written to a temporary file that replaces the data file only once it is
		// whole, so a failed save leaves the last record as it was.
		File part = new File(abs_dir, file_name + ".part");
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			if (part.exists() || part.createNewFile()) {
				fos = new FileOutputStream(
						part.getAbsolutePath(), false);
				oos = new ObjectOutputStream(
						new BufferedOutputStream(fos));
				oos.writeObject(Integer.valueOf(playListItem.size()).toString());
				for (int i = 0; i < playListItem.size(); i++) {
					oos.writeObject(playListItem.get(i));
					oos.writeObject(Integer.valueOf(playListType.get(i)).toString());
					// Assumes each playlist index below playListItem.size() has a list in
					// playListFile.
					oos.writeObject(Integer.valueOf(playListFile[i].size()).toString());
					for (int j = 0; j < playListFile[i].size(); j++) {
						oos.writeObject(
								playListFile[i].get(j).getAbsolutePath());
					}
				}
				oos.writeObject(Integer.valueOf(playedFile.size()).toString());
				for (int i = 0; i < playedFile.size(); i++) {
					oos.writeObject(playedFile.get(i).getFile().getAbsolutePath());
					oos.writeObject(Integer.valueOf(playedFile.get(i)
							.getCurtime()).toString());
					oos.writeObject(Integer.valueOf(
							playedFile.get(i).getDuration())
							.toString());
				}
				oos.writeObject(Integer.valueOf(videoMode).toString());
				oos.writeObject(Integer.valueOf(audioMode).toString());
				// A null list is written like an empty one, as a count of "0", so readData always
				// finds a count here.
				if(videoFileList==null || videoFileList.size() ==0)				{					
					oos.writeObject(Integer.valueOf(0).toString());
				}else{
					oos.writeObject(Integer.valueOf(videoFileList.size()).toString());				
					for (int i = 0; i < videoFileList.size(); i++) {
						oos.writeObject(videoFileList.get(i).getAbsolutePath());
					}
				}
			    if(audioFileList==null || audioFileList.size()==0)			    {
					oos.writeObject(Integer.valueOf(0).toString());			    	
			    }else{
					oos.writeObject(Integer.valueOf(audioFileList.size()).toString());				
			    	for (int i = 0; i < audioFileList.size(); i++) {				
			    		oos.writeObject(audioFileList.get(i).getAbsolutePath());
			    	}
			    }
				// The streams are closed before the rename so all buffered bytes reach the
				// temporary file first.
				oos.close();
				fos.close();
				if (!part.renameTo(file)) {
					Log.d("luber_sdk", "File Rename Error");
				}
			} else {
				Log.d("luber_sdk", "File Create Error");
			}
		} catch (Exception e) {
			Log.i("luber_sdk", "Exception: " + e.getMessage());
		} finally {
			// Runs when an exception skipped the explicit closes above, so the file handle is
			// still released.
			close(oos != null ? oos : fos);
		}
	}

	/**
	 * Creates the storage folder, and its download and image subfolders only when the folder had
	 * to be made here; an existing folder is left as it is even if the subfolders are absent.
	 */
	private void initialize() {
		File f = new File(Environment.getExternalStorageDirectory() + internal_path);
		if (!f.exists()) {
			if (f.mkdir()) {
				File f2 = new File(Environment.getExternalStorageDirectory()
						+ internal_path + "/download");
				f2.mkdir();
				File f3 = new File(Environment.getExternalStorageDirectory()
						+ internal_path + "/image");
				f3.mkdir();
			}
		}
	}

	/**
	 * Rebuilds the in-memory state from the data file, parsing each count with Integer.parseInt.
	 * When the file is absent the lists stay empty. On any exception, including a bad number or an
	 * unexpected class, the error is logged and the lists keep the entries read before it.
	 */
	public void readData() {
		playListItem = null;
		playListType = null;
		playedFile = null;
		videoFileList = null;
		audioFileList = null;
		playListItem = new ArrayList<String>();
		playListType = new ArrayList<Integer>();
		playedFile = new ArrayList<PlayedItem>();
		videoFileList = new ArrayList<File>();
		audioFileList = new ArrayList<File>();
		int size,size2;
		initialize();
		Log.d("luber_sdk", "StartActivity , read Application Data");
		String abs_dir = Environment.getExternalStorageDirectory()
				+ internal_path;
		String file_name = "ShareBox.jk2";
		File file = new File(abs_dir, file_name);
		FileInputStream fin = null;
		ObjectInputStream ois = null;
		try {
			if (file.exists()) {
				fin = new FileInputStream(
						file.getAbsolutePath());
				ois = openStringInputStream(
						new BufferedInputStream(fin));
				String ss ;
				size= Integer.parseInt((String) ois.readObject());
				// Rejects a count that would index past playListFile, e.g. 300 playlists with only
				// 256 slots.
				if (size > playListFile.length) {
					throw new IOException("Too many play lists: " + size);
				}
				for (int i = 0; i < size; i++) {
					playListItem.add((String) ois.readObject());
					playListType.add(Integer.parseInt((String) ois.readObject()));
					size2 = Integer.parseInt((String) ois.readObject());
					playListFile[i] = new ArrayList<File>();
					for (int j = 0; j < size2; j++) {
						ss = (String) ois.readObject();
						playListFile[i].add(new File(ss));
					}
				}
				size = Integer.parseInt((String) ois.readObject());
				for (int i = 0; i < size; i++) {
					ss = (String) ois.readObject();
					// Read as current time then duration, matching saveData, and passed to
					// PlayedItem as duration then played, following its constructor order.
					int playedtime = Integer.parseInt((String)ois.readObject());
					int totaltime = Integer.parseInt((String)ois.readObject());
					playedFile.add(new PlayedItem(new File(ss), totaltime, playedtime));
				}
				videoMode = Integer.parseInt((String)ois.readObject());
				audioMode = Integer.parseInt((String)ois.readObject());
				size = Integer.parseInt((String)ois.readObject());
				for(int i=0;i<size;i++)
				{
					ss =  (String) ois.readObject();
					videoFileList.add(new File(ss));
				}
				size = Integer.parseInt((String)ois.readObject());
				for(int i=0;i<size;i++)
				{
					ss =  (String) ois.readObject();
					audioFileList.add(new File(ss));
				}
				ois.close(); 
				fin.close();
			}
		} catch (Exception e) {
			Log.i("luber_sdk", "Exception: " + e.getMessage());
		} finally {
			close(ois != null ? ois : fin);
		}
	}

	/** Closing the outer stream closes the one it wraps; a second close does nothing. */
	private static void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Log.i("luber_sdk", "Exception: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Wraps the stream so only java.lang.String objects may be deserialized; any other class or
	 * proxy class in the file raises InvalidClassException, which readData catches and logs.
	 */
	private static ObjectInputStream openStringInputStream(InputStream in)
			throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				if (!String.class.getName().equals(desc.getName())) {
					throw new InvalidClassException(desc.getName(),
							"Unexpected class in data file");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces)
					throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Unexpected proxy class in data file");
			}
		};
	}

	/**
	 * False only before readData's first run, because readData assigns all three lists before it
	 * touches the file.
	 */
	public boolean dataExist(){
		if(playListItem==null || playListType==null || playedFile==null)
			return false;
		else 
			return true;
	}
}
