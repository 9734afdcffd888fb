/*
 * Shows books from a shared list on shelf rows of three, with a cover, a name and a check box in
 * each slot. getView maps a row to list indices row*3, row*3+1 and row*3+2, and fills or clears
 * each slot. It attaches click and check listeners that work out the same index again. Check
 * listeners record the chosen books in the static map by name, and deleteBook later removes those
 * books from the database, from storage and from the list. Clicking a cover plays a scale
 * animation on a full-window image view added by the constructor, then opens CatalogActivity for
 * that book.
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
import com.garsavel.jxwbook.bean.BookInfo;
import com.garsavel.jxwbook.util.SqliteUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookShelfAdapter extends BaseAdapter {

    /**
     * Canonical class name, used as the log tag.
     */
    private final static String TAG = BookShelfAdapter.class
            .getCanonicalName();
    /**
     * Static, so every instance and the static setter and getter share one list; each constructor
     * call replaces it.
     */
    private static List<BookFileInfo> mBookFileInfos;// 电子书文件列表信息
    private Context mContext;// 上下文对象
    /**
     * Only ever null in this code; getView passes it on, but setImageViewBitmap opens its own
     * engine from each book's path.
     */
    private SearchEngine eng = null;
    private List<BookInfo> mBookInfos;
    /**
     * Handed to SqliteUtils.deleteTableByBookId when deleteBook removes a book's rows.
     */
    private SQLiteDatabase db;
    /**
     * Optional cover cache keyed by book entry; while it is null, covers are decoded on every
     * bind.
     */
    private LandBookShelfAdapter.ImageCacheCallback mImageCache;
    /**
     * Full-window image view, hidden except while a clicked cover's scale animation plays.
     */
    private ImageView mImageView;
    // 用来保存图书名如果选择删除，会把该图书的文件删除
    public static Map<String, String> map;
    /**
     * Cover clicked last; the next click re-enables it before starting its own animation.
     */
    private View mOldImageView;

    /**
     * Sets no context, cache or overlay view, while getView and the listeners use them, so those
     * work only after the three-argument constructor.
     */
    public BookShelfAdapter() {
        super();
    }

    /**
     * Static, so it replaces the list for every instance at once.
     */
    public static void setmBookFileInfos(List<BookFileInfo> mBookFileInfos) {
        BookShelfAdapter.mBookFileInfos = mBookFileInfos;
    }

    public static List<BookFileInfo> getmBookFileInfos() {
        return mBookFileInfos;
    }

    /**
     * The context must be an Activity, because it is cast to one to add the overlay view to the
     * window content.
     */
    public BookShelfAdapter(List<BookFileInfo> bookFileInfos, Context context,
                            LandBookShelfAdapter.ImageCacheCallback callback) {
        mBookFileInfos = bookFileInfos;
        this.mContext = context;
        this.mImageCache = callback;
        eng = null;
        // A new map drops any selections recorded through an earlier instance, since the map is
        // static.
        map = new HashMap<String, String>();
        mImageView = new ImageView(mContext);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // add mImageView to window
        ((Activity) mContext).addContentView(mImageView, layoutParams);
        // Hidden until a cover click shows it.
        mImageView.setVisibility(View.GONE);
    }

    @Override
    public int getCount() {
        if (mBookFileInfos != null) {
            // Three books per row, rounded up: 7 books give ceil(7/3.0) = 3 rows, and 10 books
            // give 4.
            int count = (int) Math.ceil(mBookFileInfos.size() / 3.0);
            // Fewer than three rows are never reported, so a shelf with 0 to 6 books still shows
            // three rows.
            if (count < 3) {
                return 3;
            }
            return count;
        }

        // With no list set, three empty rows.
        return 3;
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        View view = convertView;

        // A new row view is inflated once and its nine child views are kept in a ViewHolder tag;
        // recycled views reuse that tag.
        if (convertView == null) {

            holder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(
                    R.layout.bookshelf_item_3, null);

            holder.imageView_1 = (ImageView) view
                    .findViewById(R.id.bookshelf_item_book_image_1);
            holder.imageView_2 = (ImageView) view
                    .findViewById(R.id.bookshelf_item_book_image_2);
            holder.imageView_3 = (ImageView) view
                    .findViewById(R.id.bookshelf_item_book_image_3);

            holder.bookName_1 = (TextView) view
                    .findViewById(R.id.bookshelf_item_book_name_1);
            holder.bookName_2 = (TextView) view
                    .findViewById(R.id.bookshelf_item_book_name_2);
            holder.bookName_3 = (TextView) view
                    .findViewById(R.id.bookshelf_item_book_name_3);

            holder.bookCheckBox_1 = (CheckBox) view
                    .findViewById(R.id.bookshelf_item_book_check_box_1);
            holder.bookCheckBox_2 = (CheckBox) view
                    .findViewById(R.id.bookshelf_item_book_check_box_2);
            holder.bookCheckBox_3 = (CheckBox) view
                    .findViewById(R.id.bookshelf_item_book_check_box_3);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // 每行三本书，count为该行第一本书的下标
        int count = position * 3;
        // Example: with 7 books, row 2 gives count 6; only index 6 exists, so slot 1 is filled and
        // slots 2 and 3 are cleared.
        if (mBookFileInfos != null && mBookFileInfos.size() > 0) {
            // A slot is filled only when its index is inside the list, because the last row may
            // hold just one or two books; the others are cleared, as the row view may have shown
            // books before.
            if (count <= mBookFileInfos.size() - 1) {
                setImageViewBitmap(mBookFileInfos.get(count), eng,
                        holder.bookName_1, holder.imageView_1,
                        new ImageViewItemOnClickListener(position, 1));
            } else {
                clearSlot(holder.bookName_1, holder.imageView_1);
            }
            if (count + 1 <= mBookFileInfos.size() - 1) {
                setImageViewBitmap(mBookFileInfos.get(count + 1), eng,
                        holder.bookName_2, holder.imageView_2,
                        new ImageViewItemOnClickListener(position, 2));
            } else {
                clearSlot(holder.bookName_2, holder.imageView_2);
            }
            if (count + 2 <= mBookFileInfos.size() - 1) {
                setImageViewBitmap(mBookFileInfos.get(count + 2), eng,
                        holder.bookName_3, holder.imageView_3,
                        new ImageViewItemOnClickListener(position, 3));
            } else {
                clearSlot(holder.bookName_3, holder.imageView_3);
            }
        }
        // Listeners are set on every bind, even for empty slots; the check listener itself ignores
        // slots past the end of the list.
        holder.bookCheckBox_1
                .setOnCheckedChangeListener(new CheckBoxOnCheckedChangeListener(
                        position, 1));
        holder.bookCheckBox_2
                .setOnCheckedChangeListener(new CheckBoxOnCheckedChangeListener(
                        position, 2));
        holder.bookCheckBox_3
                .setOnCheckedChangeListener(new CheckBoxOnCheckedChangeListener(
                        position, 3));

        return view;
    }

    /**
     * 设置图书名和图书封面图标
     */
    private void setImageViewBitmap(BookFileInfo bookFileInfo,
                                    SearchEngine eng, TextView textView, ImageView imageView,
                                    View.OnClickListener onClickListener) {
        String bookName = bookFileInfo.name;
        textView.setText(bookName);
        // Opens an engine on the book file only to read its cover, and releases it once the cover
        // is read.
        SearchEngine bookEng = SearchEngine.getInstance(bookFileInfo.bookPath);
        // Without an engine, the slot and the overlay view both get the default cover image.
        if (null == bookEng) {
            Log.i(TAG, "temp(): null == eng");
            imageView.setImageResource(R.drawable.bookcover2);
            mImageView.setBackgroundResource(R.drawable.bookcover2);
        } else {
            Bitmap bitmap = null;
            // The cache is tried first; on a miss the cover bytes are decoded and the result is
            // cached, even when decoding gives null.
            if (mImageCache != null) {
                bitmap = mImageCache.get(bookFileInfo);
            }
            if (bitmap == null) {
                bitmap = setCover(bookEng.getPackIcon());
                if (mImageCache != null) {
                    mImageCache.cache(bookFileInfo, bitmap);
                }
            }
            imageView.setImageBitmap(bitmap);
            bookEng.release();
        }
        // The click listener is set in both branches, so a slot with the default cover still opens
        // its book.
        imageView.setOnClickListener(onClickListener);
    }

    // 没有书的位置不显示书名和封面，点击也不打开书
    private void clearSlot(TextView textView, ImageView imageView) {
        textView.setText("");
        imageView.setImageDrawable(null);
        // Removing the listener stops a recycled view from still opening the book it showed
        // before.
        imageView.setOnClickListener(null);
    }

    /**
     * Records the check state per book name for deleteBook; a slot past the end of the list holds
     * no book and records nothing.
     */
    private class CheckBoxOnCheckedChangeListener implements
            CompoundButton.OnCheckedChangeListener {
        private int listViewItemPosition;
        private int itemPosition;

        public CheckBoxOnCheckedChangeListener(int position, int item) {
            listViewItemPosition = position;
            itemPosition = item;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // The slot number is 1-based, so row 2, slot 3 gives 2*3 + 3 - 1 = 8; a slot at index
            // 8 or above in an 8-book list returns here.
            if (listViewItemPosition * 3 + itemPosition - 1 >= mBookFileInfos.size()) {
                return;
            }
            // 文件名
            String name = mBookFileInfos.get(
                    listViewItemPosition * 3 + itemPosition - 1).name;
            // 电子书所在路径
            String bookPath = mBookFileInfos.get(
                    listViewItemPosition * 3 + itemPosition - 1).bookPath;

            // Unchecking stores an empty path instead of removing the name; deleteBook skips names
            // whose path is empty.
            if (isChecked) {
                map.put(name, bookPath);
            } else {
                map.put(name, "");
            }
        }
    }

    // byte数组转成Bitmap
    private Bitmap setCover(byte[] cover_bytes) {

        // Null is returned when the engine gave no cover bytes; BitmapFactory.decodeByteArray also
        // returns null for bytes it cannot decode.
        if (cover_bytes == null) {
            return null;
        }

        return BitmapFactory.decodeByteArray(cover_bytes, 0,
                cover_bytes.length);
    }

    // 删除书籍
    public void deleteBook() {
        // For each name with a non-empty path, only the first book of that name is handled,
        // because of the break; books that share a name also share one map entry.
        if (map != null && map.size() > 0) {
            List<BookFileInfo> tempInfos = new ArrayList<BookFileInfo>();
            for (String key : map.keySet()) {
                for (BookFileInfo item : mBookFileInfos) {
                    if (item.name.equals(key)) {
                        // An empty path means the box was unchecked again.
                        if (!map.get(key).isEmpty()) {

                            // 删除book表中的相关信息
                            SqliteUtils.deleteTableByBookId(mContext, db,
                                    item.id);
                            // 删除手机中的该文件夹
                            SqliteUtils.deleteFileByFilePath(map.get(key));
                            // Books are collected here and removed after the loops, because
                            // removing inside the for-each over the same list would throw
                            // ConcurrentModificationException.
                            tempInfos.add(item);
                            break;
                        }
                    }

                }
            }
            // The list is changed in place, and deleteBook does not call notifyDataSetChanged, so
            // the shelf redraws only when that is called elsewhere.
            mBookFileInfos.removeAll(tempInfos);
            setmBookFileInfos(mBookFileInfos);
        }

    }

    /**
     * Later binds read covers from and store covers in this cache.
     */
    public void setCacheCB(LandBookShelfAdapter.ImageCacheCallback callback) {
        this.mImageCache = callback;
    }

    /**
     * Opens the book at index row*3 + slot - 1, the same index that getView filled into the slot.
     */
    private class ImageViewItemOnClickListener implements View.OnClickListener {

        private int listViewItemPosition;
        private int itemPosition;

        public ImageViewItemOnClickListener(int position, int item) {
            listViewItemPosition = position;
            itemPosition = item;
        }

        @Override
        public void onClick(final View v) {
            String bookPath = mBookFileInfos.get(
                    listViewItemPosition * 3 + itemPosition - 1).bookPath;
            // A null or empty path shows a toast with the row, the slot and the path instead of
            // opening the book.
            if (bookPath != null && !"".equals(bookPath)) {
                final Intent intent = new Intent(mContext, CatalogActivity.class);
                Bundle bundle = new Bundle();
                // The whole BookFileInfo goes to CatalogActivity under the "BookFileInfo" key, so
                // it must be Serializable.
                bundle.putSerializable("BookFileInfo", mBookFileInfos.get(
                        listViewItemPosition * 3 + itemPosition - 1));
                intent.putExtras(bundle);
                ImageView iv = (ImageView) v;
                iv.setDrawingCacheEnabled(true);
                // The overlay shows the same drawable as the clicked cover while it scales.
                mImageView.setImageDrawable(iv.getDrawable());
                iv.setDrawingCacheEnabled(false);
                Animation scaleIn = AnimationUtils.loadAnimation(mContext,
                        R.anim.scale_in);
                // Re-enables the cover from the previous click, which that click's animation had
                // disabled.
                if (mOldImageView != null) {
                    mOldImageView.setEnabled(true);
                }
                mImageView.setVisibility(View.VISIBLE);
                mImageView.startAnimation(scaleIn);
                scaleIn.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The clicked cover is disabled while the animation runs, so further taps
                        // on it do nothing.
                        v.setEnabled(false);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        v.setEnabled(true);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // CatalogActivity starts only when the animation ends, after the overlay
                        // is hidden again.
                        mImageView.setVisibility(View.GONE);
                        v.setEnabled(true);
                        mContext.startActivity(intent);
                    }
                });

            } else {
                Toast.makeText(mContext,
                        "点击了第" + listViewItemPosition + "的第" + itemPosition + "本书"
                                + bookPath, Toast.LENGTH_SHORT).show();
            }

            // Recorded in both branches, so the next click re-enables this view.
            mOldImageView = v;
        }

    }

    /**
     * Visible rows come from the ListView's children, while a row off screen is built anew by the
     * adapter with no recycled view. Example: first visible row 4 with 5 children covers rows 4 to
     * 8, and pos 6 returns child 2.
     */
    public static View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition
                + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * 保存用以标志ListView子项
     */
    private static class ViewHolder {
        /**
         * The suffixes 1 to 3 are the same slot numbers that the listeners receive.
         */
        ImageView imageView_1;
        ImageView imageView_2;
        ImageView imageView_3;

        CheckBox bookCheckBox_1;
        CheckBox bookCheckBox_2;
        CheckBox bookCheckBox_3;

        TextView bookName_1;
        TextView bookName_2;
        TextView bookName_3;
    }

}
