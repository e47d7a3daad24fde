/*
 * Holds a media file with its duration and played position; the getCurtime and setCurtime pair
 * reads and writes the played position.
 */
package com.dalvitra.share.main;

import java.io.File;

public class PlayedItem {
	private File file;
	private int duration;
	private int played;
	
	/**
	 * The arguments are the duration, then the played position.
	 */
	public PlayedItem(File f, int d, int p) {
		file = f;
		duration = d;
		played = p;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getCurtime() {
		return played;
	}

	public void setCurtime(int played) {
		this.played = played;
	}
	
}
