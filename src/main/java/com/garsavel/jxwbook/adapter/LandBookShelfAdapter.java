/*
 * Lays out a bookshelf list where each row holds up to five books, taking titles and covers from a
 * static book list and an optional cover cache. getView fills or clears each slot and attaches
 * listeners that recompute the book index as row * 5 + slot - 1. Tapping a cover copies its image
 * onto a full-screen overlay, plays a scale animation and then opens CatalogActivity. Ticking a
 * box records name and path in the static map, which deleteBook reads to remove those books.
 * Static fields are shared by every instance and by the nested listeners, so the last adapter
 * built with the three-argument constructor sets the context, map and overlay they use.
 */
package com.garsavel.jxwbook.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsara.engine.jhtsearch.SearchEngine;
import com.garsavel.jxwbook.R;
import com.garsavel.jxwbook.activity.CatalogActivity;
import com.garsavel.jxwbook.bean.BookFileInfo;
import com.garsavel.jxwbook.util.SqliteUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LandBookShelfAdapter extends BaseAdapter {

	private static final String TAG = LandBookShelfAdapter.class
			.getCanonicalName();

	/**
	 * Static so the static listener classes can resolve a row and slot into a book without holding
	 * the adapter.
	 */
	private static List<BookFileInfo> mBookFileInfos;
	private ImageCacheCallback mImageCb;
	/**
	 * Must be an Activity, since the constructor casts it to add the overlay view.
	 */
	private static Context mContext;
	private SearchEngine eng;
	private SQLiteDatabase db;
	/**
	 * Maps a book name to its path while checked, and to "" once unchecked; books sharing a name
	 * share one entry.
	 */
	public static Map<String, String> map = null;
	/**
	 * Full-screen overlay that shows the tapped cover during the opening animation; it stays GONE
	 * otherwise.
	 */
	private static ImageView mImageView = null;
	private static View mOldImageView = null;

	public LandBookShelfAdapter() {
	}

	public static void setmBookFileInfos(List<BookFileInfo> bookFileInfos) {
		mBookFileInfos = bookFileInfos;
	}

	public static List<BookFileInfo> getmBookFileInfos() {
		return mBookFileInfos;
	}

	/**
	 * Adds the overlay to the Activity's content at full size but hidden, so it covers the shelf
	 * only while a tap animates.
	 */
	public LandBookShelfAdapter(List<BookFileInfo> bookFileInfos,
			Context context, ImageCacheCallback imageCacheCallback) {
		mBookFileInfos = bookFileInfos;
		mContext = context;
		mImageCb = imageCacheCallback;
		// A fresh map discards any checkbox selections left by an earlier adapter.
		map = new HashMap<String, String>();
		mImageView = new ImageView(mContext);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		((Activity) mContext).addContentView(mImageView, params);
		mImageView.setVisibility(View.GONE);
	}

	@Override
	public int getCount() {
		int i = 0;
		if (mBookFileInfos != null) {
			i = (int) Math.ceil((double) mBookFileInfos.size() / 5.0);
			// The shelf always has at least three rows, even with no books, so the shelf is never
			// drawn empty. For example, 20 books give ceil(20 / 5.0) = 4 rows.
			i = i < 3 ? 3 : i;
		} else {
			i = 3;
		}
		return i;
	}

	@Override
	public Object getItem(int position) {
		return mBookFileInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		View view = null;
		// A new row is inflated once and its fifteen child views are cached in a ViewHolder tag; a
		// recycled row reuses them without further lookups.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(
					R.layout.bookshelf_item_3_land, null);
			viewHolder.imageView_1 = (ImageView) view
					.findViewById(R.id.bookshelf_item_book_image_1);
			viewHolder.imageView_2 = (ImageView) view
					.findViewById(R.id.bookshelf_item_book_image_2);
			viewHolder.imageView_3 = (ImageView) view
					.findViewById(R.id.bookshelf_item_book_image_3);
			viewHolder.imageView_4 = (ImageView) view
					.findViewById(R.id.bookshelf_item_book_image_4);
			viewHolder.imageView_5 = (ImageView) view
					.findViewById(R.id.bookshelf_item_book_image_5);
			viewHolder.bookName_1 = (TextView) view
					.findViewById(R.id.bookshelf_item_book_name_1);
			viewHolder.bookName_2 = (TextView) view
					.findViewById(R.id.bookshelf_item_book_name_2);
			viewHolder.bookName_3 = (TextView) view
					.findViewById(R.id.bookshelf_item_book_name_3);
			viewHolder.bookName_4 = (TextView) view
					.findViewById(R.id.bookshelf_item_book_name_4);
			viewHolder.bookName_5 = (TextView) view
					.findViewById(R.id.bookshelf_item_book_name_5);
			viewHolder.bookCheckBox_1 = (CheckBox) view
					.findViewById(R.id.bookshelf_item_book_check_box_1);
			viewHolder.bookCheckBox_2 = (CheckBox) view
					.findViewById(R.id.bookshelf_item_book_check_box_2);
			viewHolder.bookCheckBox_3 = (CheckBox) view
					.findViewById(R.id.bookshelf_item_book_check_box_3);
			viewHolder.bookCheckBox_4 = (CheckBox) view
					.findViewById(R.id.bookshelf_item_book_check_box_4);
			viewHolder.bookCheckBox_5 = (CheckBox) view
					.findViewById(R.id.bookshelf_item_book_check_box_5);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			view = convertView;
		}

		// With a null or empty list no slot is filled or cleared here, so the row keeps what its
		// layout or earlier binding left.
		if (mBookFileInfos != null && mBookFileInfos.size() > 0) {
			// Index of this row's first book. Slot k shows book i + k - 1, e.g. row 2, slot 3 is
			// book 12. A slot is filled only when that index exists in the list, and cleared
			// otherwise, as the row view may have shown books before.
			int i = position * 5;
			if (i <= mBookFileInfos.size() - 1) {
                setImageViewBitmap(i, viewHolder.bookName_1, viewHolder.imageView_1,
                        new ImageViewItemOnClickListener(position, 1));
			} else {
				clearSlot(viewHolder.bookName_1, viewHolder.imageView_1);
			}

			if (i + 1 <= mBookFileInfos.size() - 1) {
                setImageViewBitmap(i + 1, viewHolder.bookName_2, viewHolder.imageView_2,
                        new ImageViewItemOnClickListener(position, 2));
			} else {
				clearSlot(viewHolder.bookName_2, viewHolder.imageView_2);
			}

			if (i + 2 <= mBookFileInfos.size() - 1) {
                setImageViewBitmap(i + 2, viewHolder.bookName_3, viewHolder.imageView_3,
                        new ImageViewItemOnClickListener(position, 3));
			} else {
				clearSlot(viewHolder.bookName_3, viewHolder.imageView_3);
			}

			if (i + 3 <= mBookFileInfos.size() - 1) {
                setImageViewBitmap(i + 3, viewHolder.bookName_4, viewHolder.imageView_4,
                        new ImageViewItemOnClickListener(position, 4));
			} else {
				clearSlot(viewHolder.bookName_4, viewHolder.imageView_4);
			}

			if (i + 4 <= mBookFileInfos.size() - 1) {
                setImageViewBitmap(i + 4, viewHolder.bookName_5, viewHolder.imageView_5,
                        new ImageViewItemOnClickListener(position, 5));
			} else {
				clearSlot(viewHolder.bookName_5, viewHolder.imageView_5);
			}

		}

		// Listeners are replaced on every bind so a recycled row's boxes report this row's
		// position; slots past the end are filtered inside the listener.
		viewHolder.bookCheckBox_1
				.setOnCheckedChangeListener(new CheckBoxOnCheckedChangeListener(
						position, 1));
		viewHolder.bookCheckBox_2
				.setOnCheckedChangeListener(new CheckBoxOnCheckedChangeListener(
						position, 2));
		viewHolder.bookCheckBox_3
				.setOnCheckedChangeListener(new CheckBoxOnCheckedChangeListener(
						position, 3));
		viewHolder.bookCheckBox_4
				.setOnCheckedChangeListener(new CheckBoxOnCheckedChangeListener(
						position, 4));
		viewHolder.bookCheckBox_5
				.setOnCheckedChangeListener(new CheckBoxOnCheckedChangeListener(
						position, 5));
		return view;
	}

	/**
	 * 为每个book封面添加点击监听器
	 */
	private static class ImageViewItemOnClickListener implements
			View.OnClickListener {
		private int listViewItemPosition;
		private int itemPosition;

		public ImageViewItemOnClickListener(int rowPosition, int slotPosition) {
			listViewItemPosition = rowPosition;
			itemPosition = slotPosition;
		}

		@Override
		public void onClick(final View view) {
			// Same index rule as getView, e.g. row 1, slot 2 resolves to book 1 * 5 + 2 - 1 = 6.
			String bookPath = mBookFileInfos.get((listViewItemPosition * 5
					+ itemPosition - 1)).bookPath;
			// A book without a path is not opened; a toast reports the row and slot instead.
			if (bookPath == null || "".equals(bookPath)) {
				Toast.makeText(
						mContext,
						"点击了第" + listViewItemPosition + "的第" + itemPosition
								+ "本书" + bookPath, Toast.LENGTH_SHORT).show();
			} else {
				final Intent intent = new Intent(mContext, CatalogActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("BookFileInfo", mBookFileInfos.get((listViewItemPosition * 5
						+ itemPosition - 1)));
				intent.putExtras(bundle);

				// The tapped cover's drawable is shown on the overlay, so the animation appears to
				// enlarge that cover.
				ImageView iv = (ImageView) view;
				iv.setDrawingCacheEnabled(true);
				mImageView.setImageDrawable(iv.getDrawable());
				iv.setDrawingCacheEnabled(false);

				Animation a = AnimationUtils.loadAnimation(mContext,
						R.anim.scale_in);
				
				if(mOldImageView!=null){
					mOldImageView.setEnabled(true);
				}
				mImageView.setVisibility(View.VISIBLE);
				mImageView.startAnimation(a);

				a.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// The tapped cover is disabled while the animation runs, so further taps
						// on it start no second animation.
						view.setEnabled(false);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						view.setEnabled(true);
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mImageView.setVisibility(View.GONE);
						view.setEnabled(true);
						mContext.startActivity(intent);
					}
				});
			}
		}
	}

	/**
	 * 为checkBox注册事件
	 */

	private static class CheckBoxOnCheckedChangeListener implements
			CompoundButton.OnCheckedChangeListener {
		private int listViewItemPosition;
		private int itemPosition;

		public CheckBoxOnCheckedChangeListener(int i, int j) {
			listViewItemPosition = i;
			itemPosition = j;

		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// A slot past the end of the list holds no book and records nothing.
			if (listViewItemPosition * 5 + itemPosition - 1 >= mBookFileInfos.size()) {
				return;
			}
			String bookName = mBookFileInfos.get(
					(listViewItemPosition * 5 + itemPosition - 1)).name;
			String bookpath = mBookFileInfos.get(
					(listViewItemPosition * 5 + itemPosition - 1)).bookPath;
			// Unchecking stores "" rather than removing the entry; deleteBook skips entries whose
			// path is empty.
			if (isChecked) {
				map.put(bookName, bookpath);
			} else {
				map.put(bookName, "");
			}
		}

	}

	/**
	 * One view per slot of a row; the suffix 1 to 5 matches the slot number used by the listeners.
	 */
	private static class ViewHolder {
		private CheckBox bookCheckBox_1;
		private CheckBox bookCheckBox_2;
		private CheckBox bookCheckBox_3;
		private CheckBox bookCheckBox_4;
		private CheckBox bookCheckBox_5;
		private TextView bookName_1;
		private TextView bookName_2;
		private TextView bookName_3;
		private TextView bookName_4;
		private TextView bookName_5;
		private ImageView imageView_1;
		private ImageView imageView_2;
		private ImageView imageView_3;
		private ImageView imageView_4;
		private ImageView imageView_5;
	}

	/**
	 * For each name in the map with a non-empty path, deletes the first book of that name from the
	 * database by its id and deletes the file at the checked path, then drops all matched books
	 * from the shared list.
	 */
	public void deleteBook() {
		if (map != null && map.size() > 0) {
			List<BookFileInfo> tempInfos = new ArrayList<BookFileInfo>();
			for (String key : map.keySet()) {
				for (BookFileInfo tmpBookFileInfo : mBookFileInfos) {
					if (tmpBookFileInfo.name.equals(key)
							&& !map.get(key).isEmpty()) {
						SqliteUtils.deleteTableByBookId(mContext, db,
								tmpBookFileInfo.id);
						SqliteUtils.deleteFileByFilePath(map.get(key));
						tempInfos.add(tmpBookFileInfo);
						// Only the first book matching a name is handled per map entry.
						break;
					}
				}
			}
			// Removal happens after both loops, as removing from mBookFileInfos while iterating it
			// would throw ConcurrentModificationException.
			mBookFileInfos.removeAll(tempInfos);
			setmBookFileInfos(mBookFileInfos);
		}
	}

	/**
	 * Cover cache shared by both adapters: this one looks covers up by book and stores them after
	 * decoding, while ImageAdapter reads them by position and count.
	 */
	public static interface ImageCacheCallback {

		/**
		 * @function 设置缓存
		 * @param bookFileInfo, pack
		 */
		public Bitmap cache(BookFileInfo bookFileInfo, Bitmap pack);

		/**
		 * @function 清除缓存
		 */
		public void clear();

		/**
		 * @function 获取总共缓存数
		 */
		public int count();

		/**
		 * @function 获取已缓存文件
		 * @param bookFileInfo
		 */
		public Bitmap get(BookFileInfo bookFileInfo);

		/**
		 * @param position
		 * @function 获取已缓存文件
		 */
		public Bitmap get(int position);
	}

	/**
	 * Rows already drawn keep their covers; the new cache is consulted from the next bind.
	 */
	public void setCacheCB(ImageCacheCallback imageCb) {
		this.mImageCb = imageCb;
	}

	/**
	 * Sets the title, then opens a SearchEngine on the book's path. If none is returned the
	 * default cover is shown; otherwise the cache is tried first and, on a miss, the pack icon is
	 * decoded and stored in the cache.
	 */
	private void setImageViewBitmap(int i, TextView bookName, ImageView imageView, android.view.View.OnClickListener onClickListener) {
        BookFileInfo tmpBookFileInfo = mBookFileInfos.get(i);
        bookName.setText(tmpBookFileInfo.name);
        // The engine is kept in a field but released before this method returns in the non-null
        // case.
        eng = SearchEngine.getInstance(tmpBookFileInfo.bookPath);
        if (null == eng) {
            Log.i(TAG, "temp(): null == eng");

            imageView.setImageResource(R.drawable.bookcover2);
            // The overlay also gets the default cover as its background, so a book without an
            // engine still animates a cover image.
            mImageView.setBackgroundResource(R.drawable.bookcover2);
        } else {
            Bitmap bitmap = null;
            if (mImageCb != null) {
                bitmap = mImageCb.get(tmpBookFileInfo);
            }

            if (bitmap == null) {
                // A missing or undecodable icon yields null, which is still cached and set,
                // leaving the slot without a picture.
                bitmap = setCover(eng.getPackIcon());
                if (mImageCb != null) {
                    mImageCb.cache(tmpBookFileInfo, bitmap);
                }
            }

            imageView.setImageBitmap(bitmap);
            // Released whether the cover came from the cache or from the engine.
            eng.release();
        }

        // The click listener is attached in both branches, so a book with the default cover can
        // still be opened.
        imageView.setOnClickListener(onClickListener);
    }

	// 没有书的位置不显示书名和封面，点击也不打开书
	private void clearSlot(TextView bookName, ImageView imageView) {
		bookName.setText("");
		imageView.setImageDrawable(null);
		imageView.setOnClickListener(null);
	}

	/**
	 * Returns null for null input; BitmapFactory also returns null for bytes it cannot decode.
	 */
	private Bitmap setCover(byte[] coverByte) {
		if (null == coverByte) {
			return null;
		}

		return BitmapFactory.decodeByteArray(coverByte, 0, coverByte.length);
	}

	/**
	 * Returns the on-screen child for a visible row and otherwise builds a new, detached row
	 * through the adapter. E.g. with first visible position 4 and 6 children, rows 4 to 9 are
	 * visible and index 7 gives child 7 - 4 = 3.
	 */
	public static View getViewByPosition(int index, ListView listView) {
		int firstListItemPosition = listView.getFirstVisiblePosition();
		int lastListItemPosition = firstListItemPosition
				+ listView.getChildCount() - 1;
		if (index < firstListItemPosition || index > lastListItemPosition) {
			return listView.getAdapter().getView(index, null, listView);
		} else {
			final int childIndex = index - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

}
