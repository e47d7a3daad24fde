/*
 * Supplies ViewPager pages for one help topic; each page is a TouchImageView showing a bitmap
 * decoded from an asset path. The constructor copies three path arrays. getCount and
 * instantiateItem choose the array by the same default-locale test (zh_CN, zh_TW, anything else
 * uses en), so the page count and the paths come from the same array. Each bitmap is first looked
 * up in a MemoryCache by path and is decoded only when the lookup returns null.
 */
package com.dalvitra.share.setting;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalvitra.share.R;
import com.dalvitra.share.fileinfo.MemoryCache;
import com.dalvitra.share.viewerengine.TouchImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class ImageAdapter extends PagerAdapter {
	 private Context mContext;
	 private MemoryCache memoryCache = null;
	 private String[] imageList_en;
	 private String[] imageList_cn;
	 private String[] imageList_tw;
	 
     /**
      * Copies element by element, so later changes to the caller's arrays do not alter the pages.
      * All three arrays must be non-null.
      */
     public ImageAdapter(Context _context, String[] _imageList_en, String[] _imageList_cn, String[] _imageList_tw) {    	 
    	 imageList_en = new String[_imageList_en.length];
    	 for(int i=0; i< imageList_en.length; i++){
    		 imageList_en[i] = _imageList_en[i];
    	 }
    	 
    	 imageList_cn = new String[_imageList_cn.length];
    	 for(int i=0; i< imageList_cn.length; i++){
    		 imageList_cn[i] = _imageList_cn[i];
    	 }
    	 
    	 imageList_tw = new String[_imageList_tw.length];
    	 for(int i=0; i< imageList_tw.length; i++){
    		 imageList_tw[i] = _imageList_tw[i];
    	 }    	 
    	 
    	 mContext = _context;
    	 memoryCache = new MemoryCache();
     }
     
     @Override
     public int getCount() {
    	 // Locale.toString gives language_COUNTRY, such as "zh_CN". So "zh" alone or "zh_HK" falls
    	 // to the en list.
    	 String locale = Locale.getDefault().toString();
    	 if((!locale.equals("zh_CN")) && (!locale.equals("zh_TW"))){
    		 return imageList_en.length;
    	 }
    	 else if(locale.equals("zh_CN")){
    		 return imageList_cn.length;
    	 } else if(locale.equals("zh_TW")){
    		 return imageList_tw.length;
    	 } else {
    		 return 0;
    	 }
     }

     @Override
     public boolean isViewFromObject(View view, Object object) {
             // instantiateItem returns the page view itself as the key object, so an identity
             // comparison is enough.
             return view == object;
     }
     
     @Override
     public Object instantiateItem(ViewGroup container, int position) {
    	 TouchImageView.refitOnLayout = true;
         // Inflated without a parent; the view is added to the pager below and removed in
         // destroyItem.
         RelativeLayout v =(RelativeLayout)( (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.touchimageview, null);
         TouchImageView tm = (TouchImageView)v.findViewById(R.id.image);
         
         String cur_path;
         String locale = Locale.getDefault().toString();
    	 if((!locale.equals("zh_CN")) && (!locale.equals("zh_TW"))){
    		 cur_path = imageList_en[position];
    	 }
    	 else if(locale.equals("zh_CN")){
    		 cur_path = imageList_cn[position];
    	 } else if(locale.equals("zh_TW")){
    		 cur_path = imageList_tw[position];
    	 } else {
    		 cur_path = imageList_cn[position];
    	 }    	 
         // On a cache miss the asset is decoded and stored under its path. A failed open yields
         // null from GetBitmapFromAsset, and that null is passed to put and to setImageBitmap.
         Bitmap tmp = memoryCache.get(cur_path);
         if (tmp == null) {
        	 
        	 tmp =  GetBitmapFromAsset(mContext, cur_path);
        	 memoryCache.put(cur_path, tmp);
         }
         tm.setImageBitmap(tmp);
         ((ViewPager) container).addView(v, 0);
         return v;
     }

     @Override
     public void destroyItem(ViewGroup container, int position, Object object) {
    	View v = (View)object;
         ((ViewPager) container).removeView(v);
         TouchImageView.refitOnLayout = true;
     }   

     /**
      * Opens the asset by path, decodes it and closes the stream. On IOException it prints the
      * trace and returns null; decodeStream also returns null for data it cannot decode.
      */
     private Bitmap GetBitmapFromAsset(Context context, String strName) 
     { 
    	 AssetManager asm = context.getAssets(); 
    	 InputStream is; 
    	 Bitmap bmp = null; 
    	 try { 
	    		 is = asm.open(strName); 
	    		 bmp = BitmapFactory.decodeStream(is); 
	    		 is.close();
    	 } catch (IOException e) 
    	 { 
    		 e.printStackTrace(); 
    	 } 
    	 return bmp; 
     }

}
