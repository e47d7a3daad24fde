/*
 * A plain record for one SMB directory entry with public fields; the adapter treats entryType 3 as
 * a folder and 2 as a file. It is Parcelable so arrays of entries can travel in a Bundle, which is
 * how the image viewer receives them. writeToParcel and readFromParcel must handle the six fields
 * in the same order and types. Otherwise, entries rebuilt through CREATOR get shifted values.
 */
package com.dalvitra.share.smbclient;

import android.os.Parcel;
import android.os.Parcelable;

public class SmbEntry implements Parcelable {

	/*****************************************************************
	 * Entry structure define
	 * 
	 * @param entryType
	 * @param entryName
	 * @param entryExt
	 * @param entrySize
	 * @param entryDate
	 * @param entryPath
	 ****************************************/

	
	public int entryType;
	public String entryName;
	public String entryExt;
	/**
	 * A size in bytes; the adapter scales it for display, and the viewer compares the bytes
	 * written against it to decide when a download is complete.
	 */
	public long entrySize;
	public long entryDate;
	public String entryPath;
	
	public SmbEntry(){}
	
	public SmbEntry(Parcel parcel){
		readFromParcel(parcel);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(entryType);
		dest.writeString(entryName);
		dest.writeString(entryExt);
		dest.writeLong(entrySize);
		dest.writeLong(entryDate);
		dest.writeString(entryPath);
	}
	
	
	private void readFromParcel(Parcel in){
		entryType = in.readInt();
		entryName = in.readString();
		entryExt = in.readString();
		entrySize = in.readLong();
		entryDate = in.readLong();
		entryPath = in.readString();
	}
	
	public static final Parcelable.Creator<SmbEntry> CREATOR = new Parcelable.Creator<SmbEntry>() {

		@Override
		public SmbEntry createFromParcel(Parcel source) {
			return new SmbEntry(source);
		}

		@Override
		public SmbEntry[] newArray(int size) {
			return new SmbEntry[size];
		}  
		
	};
}
