/*
 * The Java side of a native SMB client. Loading the class loads three native libraries, the
 * constructor runs nativeInit, and Release runs nativeRelease; every other member is native. The
 * image viewer creates one instance per download and calls nativeSmbInit, SmbOpen, repeated
 * SmbRead, SmbClose and then Release, in that order.
 */
package com.dalvitra.share.smbclient;

public class NativeSambaInterface
{
    static {
        System.loadLibrary("iconv");
        System.loadLibrary("smbclient");
        System.loadLibrary("smbjni");
    }

    public NativeSambaInterface()
    {
        nativeInit();
    }

    public void Release()
    {
        nativeRelease();
    }

    public native void      nativeInit();
    public native void      nativeRelease();

    public native int				nativeSmbInit();
    public native void			nativeSmbOpen(String smbPath);
    // SmbEntry Array
    public native SmbEntry[]			nativeSmbOpenDir(String smbPath, int serialNo,
                                                         String userID, String password, String host);
    public native void			nativeSmbCloseDir();
    public native void			nativeSmbClose();
    public native byte[] 		SmbRead();
    public native int				SmbWrite(byte []buf);
    public native void			SmbClose();
    /**
     * The viewer reads from the share only when this returns zero or more, and treats a negative
     * result as a refused open.
     */
    public native int				SmbOpen(String smb_url, int flags);
    public native long			SmbEntrySize(String filepath);
    public native int				SmbRemoveFile(String smb_url);
    public native int				SmbCreateDir(String smb_url, int mode);
    public native int				SmbRenameFile(String o_smb_url, String n_smb_url);
    public native int				SmbRemoveDir(String smb_url);
    public native int				SmbSeek(int whence, int offset);

}
