package com.dalvitra.share.fileinfo;

/**
 * Image loader held by the file list and the image viewer; neither calls it yet.
 */
public class ImageLoader {
}
