/*
 * Shows a swipeable pager of images, which are either local files or entries on an SMB share,
 * opening at a chosen position. onCreate reads the list and start index from the intent extras,
 * then the inner pager adapter builds one zoomable view per page. Local images are decoded
 * straight from disk. Share images are looked up in the file cache and, if absent, copied there on
 * a background task before decoding. Decoded bitmaps go into a memory cache keyed by file path,
 * and the static storagetype set in onCreate decides how every later page is loaded.
 */
package com.dalvitra.share.viewerengine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalvitra.share.R;
import com.dalvitra.share.fileinfo.FileCache;
import com.dalvitra.share.fileinfo.ImageLoader;
import com.dalvitra.share.fileinfo.MemoryCache;
import com.dalvitra.share.smbclient.NativeSambaInterface;
import com.dalvitra.share.smbclient.SmbEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageViewerAcitivity extends Activity {

	public static ViewPager imagePager;
	private ImagePagerAdapter imageAdapter;
	RelativeLayout v;
	MemoryCache memoryCache = null;
	private Bitmap bmp;
	/**
	 * 9 means local file paths and 8 means share entries; any other value still reads share
	 * entries in onCreate, but instantiateItem then leaves the pages empty.
	 */
	private static int storagetype;
	static int offset;// 어느파일을 출력해 줄지
	private SmbEntry[] mImage_smbEntries; // SMB용
	private static FileCache mFileCache;
	String[] mImages_filePath; // 내부 미디어파일 단말기 메모리 경로
	ImageLoader imageLoader;
	ExecutorService executorService;
	private NativeSambaInterface mSmbInterface = null; 
	int deviceWidth;
	int deviceHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagepager);
		Bundle bundle = getIntent().getExtras();
		executorService = Executors.newFixedThreadPool(5);
		// Image가 Smb인지 아닌지 알려주는 Key값
		storagetype = bundle.getInt("storage_type_key");

		// private, public 미디어리스트일경우
		if (storagetype != 9) {
			// The extra comes back as a Parcelable array, so each element is cast to SmbEntry one
			// by one and copied into a typed array.
			Parcelable par[] = bundle.getParcelableArray("smb_image_entry_key");
			int nSizeOfParcel = par.length;

			LinkedList<SmbEntry> linklist = new LinkedList<SmbEntry>();

			mImage_smbEntries = new SmbEntry[nSizeOfParcel];
			for (Parcelable parcelable : par) {
				linklist.add((SmbEntry) parcelable);
			}
			linklist.toArray(mImage_smbEntries);
			offset = bundle.getInt("image_file_selected_position");
		}
		// 로컬 파일 목록일 경우, 넘어오는 데이터가 다르다..
		else {
			// Local lists use different keys for both the paths and the start position.
			mImages_filePath = bundle.getStringArray("imagefile_path_key");
			offset = bundle.getInt("imagefile_selected_position");
		}
		
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The screen size is the bound that decodeBitmap shrinks images below.
        deviceHeight = displaymetrics.heightPixels;
        deviceWidth = displaymetrics.widthPixels;
        
		memoryCache = new MemoryCache();
		mFileCache = new FileCache(this);
		imageAdapter = new ImagePagerAdapter();
		imagePager = (ViewPager) findViewById(R.id.imagesomepager);
		imagePager.setAdapter(imageAdapter);
		// This must follow setAdapter, because the pager can only move to a page its adapter
		// knows.
		imagePager.setCurrentItem(offset);
	}

	public class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {

			int retval = -1;

			if (storagetype == 9)
				retval = mImages_filePath.length;
			else
				retval = mImage_smbEntries.length;

			return retval;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;

		}

		@Override
		public Object instantiateItem(View container, int position) {
			TouchImageView.refitOnLayout = true;

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = (RelativeLayout) inflater.inflate(R.layout.touchimageview, null);
			TouchImageView tm = (TouchImageView) v.findViewById(R.id.image);

			if (storagetype == 9) {

				String cur_path = mImages_filePath[position];

				bmp = memoryCache.get(cur_path);
				if (bmp == null) {

					bmp = decodeBitmap(cur_path);

					memoryCache.put(cur_path, bmp);
				}
				tm.setImageBitmap(bmp);

			}

			else if (storagetype == 8) {

				SmbEntry cur_entry = mImage_smbEntries[position];

				// The memory cache key is the cache file's path, so bitmaps decoded here and after
				// a download share the same key.
				File f = mFileCache.getImageFile(cur_entry.entryPath);

				bmp = memoryCache.get(f.getAbsolutePath());

				String cur_path = f.getAbsolutePath();

				if (bmp == null) {
					// 파일이 디바이스에 있을경우
					if (f.exists()) {
						bmp = decodeBitmap(cur_path);
						memoryCache.put(cur_path, bmp);
					} else {
						// The share is read off the main thread; the page shows the image once it
						// has arrived.
						new AsyncTask<Void, Void, File>() {
							@Override
							protected File doInBackground(Void... params) {
								return downloadImageFile(cur_entry);
							}

							@Override
							protected void onPostExecute(File bmpFile) {
								// A null result means the download failed, and the page stays
								// empty.
								if (bmpFile != null) {
									bmp = decodeBitmap(bmpFile.getAbsolutePath());
									memoryCache.put(cur_path, bmp);
									tm.setImageBitmap(bmp);
								}
							}
						}.execute();
					}
				}
				// While a download is still running, bmp is null here, so the page starts blank
				// until onPostExecute fills it.
				tm.setImageBitmap(bmp);
			}

			((ViewPager) container).addView(v, 0);
			return v;
		}

		/**
		 * Reads only the image bounds first, then raises the sample size from 2 until both scaled
		 * sides fall below the screen. For example, 4000x3000 on a 1080x1920 screen goes 2000,
		 * then 1333, then 1000 wide, giving 4. BitmapFactory may round the size down to a power of
		 * two.
		 */
		private Bitmap decodeBitmap(String path) {
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, option);

			option.inJustDecodeBounds = false;

			int sampleSize = 2;

			while (option.outWidth / sampleSize >= deviceWidth
					|| option.outHeight / sampleSize >= deviceHeight) {
				sampleSize++;
			}

			Log.i("ShareBox", "Image viewer sample size : " + sampleSize);

			option.inSampleSize = sampleSize;

			return BitmapFactory.decodeFile(path, option);
		}

		/**
		 * Runs on the background task with its own native interface. It copies the entry in chunks
		 * into a part file and returns the cache file only if all entrySize bytes were written;
		 * otherwise it returns null.
		 */
		private File downloadImageFile(SmbEntry entry) {

			int state_flag = 0;

			FileOutputStream fos = null;

			
			mSmbInterface = new NativeSambaInterface();
			mSmbInterface.nativeSmbInit();

			File dstFile = mFileCache.getImageFile(entry.entryPath);
			// Written beside the cache file and renamed to it only when whole, so the cache never
			// holds a part of an image.
			File partFile = new File(dstFile.getPath() + ".part");

			try {
				fos = new FileOutputStream(partFile);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				mSmbInterface.Release();
				mSmbInterface = null;
				return null;
			}

			long total_size = entry.entrySize;

			int ret = mSmbInterface.SmbOpen(entry.entryPath, 0);

			if (ret >= 0) {

				byte[] read_data;
				long read_size, write_size = 0;

				do {
					// 읽기 실패 횟수는 청크마다 새로 센다
					int nCount = 0;
					// An empty read after every byte has arrived counts as success, while five
					// empty reads in one chunk end the download as failed.
					do {

						read_data = mSmbInterface.SmbRead();

						if (read_data == null || read_data.length == 0) {

							if (write_size == total_size) {

								state_flag = 1;
								break;
							} else {
								DEBUG("Download fail " + String.valueOf(nCount));
								if (++nCount >= 5)
									break;
							}

						} else
							break;

					} while (true);

					if (nCount >= 5) {
						DEBUG("Image File Download Failed");
						break;
					}

					if (state_flag == 1) {
						DEBUG("Image File Download Success");
						break;
					}

					// read_data is non-empty here, because the inner loop leaves with an empty
					// read only through success or failure, both handled above.
					read_size = read_data.length;

					try {
						fos.write(read_data);
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}

					write_size += read_size;

					// For example, a 10,000-byte file read in 4096-byte chunks reaches 4096, 8192
					// and then 10,000, and succeeds on the third chunk.
					if (write_size >= total_size) {
						DEBUG("Image File Download Success");
						state_flag = 1;
						break;
					}

				} while (true);

				
				// The stream is closed before the rename below, so the renamed file holds every
				// written byte.
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// File close;
				mSmbInterface.SmbClose();

				// 다운로드 완료
				mSmbInterface.Release();
				mSmbInterface = null;

				// Five empty reads or a failed write leave no image.
				if (state_flag != 1 || !partFile.renameTo(dstFile)) {
					partFile.delete();
					return null;
				}
				return dstFile;

			}
			// The share refused the file: nothing is kept, and the interface is released.
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			partFile.delete();
			mSmbInterface.Release();
			mSmbInterface = null;
			return null;
		}

		@Override
		public void destroyItem(View container, int position, Object view) {
			View v = (View) view;

			((ViewPager) container).removeView(v);

			// Only a bitmap held in the view's drawing cache is recycled; bitmaps held by the
			// memory cache are left alone.
			Bitmap bitmap = v.getDrawingCache();

			if (bitmap != null) {
				bitmap.recycle();
			}

			TouchImageView.refitOnLayout = true;

		}
	}

	private void DEBUG(String str) {
		Log.d("ImageViewerActivity", str);
	}

	@Override
	protected void onDestroy() {

		// bmp holds only the most recently decoded bitmap, so this is the only one recycled here.
		if (bmp != null) {
			bmp.recycle();
		}

		Intent intent = new Intent();
		// Always reports RESULT_OK with an empty intent, whatever happened while viewing.
		setResult(Activity.RESULT_OK, intent);
		super.onDestroy();
	}

}
