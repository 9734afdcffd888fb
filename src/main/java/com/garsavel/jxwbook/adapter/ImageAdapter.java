/*
 * Feeds cached cover bitmaps to a Gallery as new 240x260 ImageViews, mapping every position back
 * to a cache slot by modulo so that, once three or more covers are cached, they repeat endlessly.
 */
package com.garsavel.jxwbook.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

public class ImageAdapter extends BaseAdapter {
    private Context context;
    private LandBookShelfAdapter.ImageCacheCallback mImageCache;


    public ImageAdapter(Context context, LandBookShelfAdapter.ImageCacheCallback mImageCache) {
        this.context = context;
        this.mImageCache = mImageCache;
    }

    public int getCount() {
    	if(mImageCache==null){
    		return 0;
    	}
    	if(mImageCache.count()>0){
    		// Below three covers the real count is reported; from three up it is
    		// Integer.MAX_VALUE, e.g. with 4 covers position 9 shows cover 9 % 4 = 1.
    		return mImageCache.count()<3?mImageCache.count():Integer.MAX_VALUE ;
    	}else{
    		return 0;
    	}
    }

    public Object getItem(int position) {
        if( mImageCache!=null && mImageCache.count()>0){
			 int index = position % mImageCache.count();
			return mImageCache.get(index);
    	}else{
    		return null;
    	}
    }

    public long getItemId(int position) {
    	if(mImageCache!=null && mImageCache.count()>0){
    		return  position % mImageCache.count() ;
    	}
        return 0;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused; each call builds a fresh view.
        ImageView imageView = new ImageView(context);
        if(mImageCache!=null && mImageCache.count()>0){
            int index = position % mImageCache.count();
        	imageView.setImageBitmap(mImageCache.get(index));
        }
        imageView.setLayoutParams(new Gallery.LayoutParams(240, 260));
        return imageView;
    }
}
