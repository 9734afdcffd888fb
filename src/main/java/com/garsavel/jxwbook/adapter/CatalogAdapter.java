/*
 * Binds book entries to list rows that show either a catalog name or a saved bookmark. In catalog
 * mode a row shows only the entry's bookName. In bookmark mode getView reads the bookmark text and
 * date from a SharedPreferences file named after that bookName, and hides all three views when no
 * text is saved. setCatalog switches the mode, and every later getView reads the current flag.
 */
package com.garsavel.jxwbook.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garsavel.jxwbook.R;
import com.garsavel.jxwbook.bean.BookInfo;

import java.util.List;

public class CatalogAdapter extends BaseAdapter {
    private List<BookInfo> mData;
    private Context mContext;
    private boolean isCatalog;// 该标志为判断是否为目录
    /**
     * Reassigned on every bookmark-mode bind, so it holds the preferences of the row bound last.
     */
    private SharedPreferences sharedPreferences;

    public CatalogAdapter(Context context, List<BookInfo> data,
                          boolean isCatalog) {
        this.mContext = context;
        this.mData = data;
        this.isCatalog = isCatalog;
    }

    public boolean isCatalog() {
        return isCatalog;
    }

    /**
     * Rows already on screen keep the old mode until they are bound again, for example after
     * notifyDataSetChanged.
     */
    public void setCatalog(boolean isCatalog) {
        this.isCatalog = isCatalog;
    }

    @Override
    public int getCount() {
        // The data list must not be null, since its size is read directly.
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View view = convertView;
        if (convertView == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.catalog_item,
                    null);
            holder.mBookCatalogName = (TextView) view
                    .findViewById(R.id.catalog_item_book_catalog_name);
            holder.mBookMark = (TextView) view
                    .findViewById(R.id.catalog_item_book_mark);
            holder.mDateText = (TextView) view
                    .findViewById(R.id.catalog_item_book_mark_date);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Catalog mode shows only the name, also in a row view that hid it in bookmark mode.
        if (isCatalog) {
            holder.mBookCatalogName.setVisibility(View.VISIBLE);
            holder.mBookMark.setVisibility(View.GONE);
            holder.mDateText.setVisibility(View.GONE);
        } else {
            // Each entry's bookmark lives in a private preferences file named by its bookName,
            // under the keys "bookMarkStr" and "bookMarkDate".
            sharedPreferences = mContext.getSharedPreferences(mData.get(position).bookName,
                    Context.MODE_PRIVATE);
            String bookMarkStr = sharedPreferences.getString("bookMarkStr", "");
            // A missing key gives the empty default, which hides the name as well, so the row
            // shows nothing.
            if (bookMarkStr.isEmpty()) {
                holder.mBookCatalogName.setVisibility(View.GONE);
                holder.mBookMark.setVisibility(View.GONE);
                holder.mDateText.setVisibility(View.GONE);
            } else {
                // A missing date shows as blank text beside the bookmark.
                String bookMarkDate = sharedPreferences.getString("bookMarkDate", "");
                holder.mBookCatalogName.setVisibility(View.VISIBLE);
                holder.mBookMark.setVisibility(View.VISIBLE);
                holder.mDateText.setVisibility(View.VISIBLE);
                holder.mBookMark.setText(bookMarkStr);
                holder.mDateText.setText(bookMarkDate);

            }
        }
        // The name is set in every mode, even while it is hidden.
        holder.mBookCatalogName.setText(mData.get(position).bookName);

        return view;
    }

    private static class ViewHolder {
        TextView mBookCatalogName;
        TextView mBookMark;
        TextView mDateText;
    }
}
