/*
 * Lists downloadable books, each with its cover, its size in megabytes and a download button, a
 * progress bar or a finished label. getView picks a row's state from two checks: whether the
 * book's ".vsc" file exists in the download directory, and the entry's downProgress string, which
 * is "100", another percentage or empty. A click starts an xUtils HTTP download to that file. Its
 * callbacks write downProgress back into the entry and call notifyDataSetChanged, so the next
 * getView redraws the row from that state. Handlers go into a static list so release can cancel
 * them. The context, HttpUtils, path and handlers are static, so each constructor call replaces
 * the ones earlier instances used.
 */
package com.garsavel.jxwbook.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavel.jxwbook.R;
import com.garsavel.jxwbook.application.CustomApplication;
import com.garsavel.jxwbook.bean.BookFileInfo;
import com.garsavel.jxwbook.util.Params;
import com.garsavel.jxwbook.util.SqliteUtils;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class DownLoadAdapter extends BaseAdapter {
    private static final String TAG = "DownLoadAdapter";
    /**
     * Static, so each new instance replaces it for all instances.
     */
    private static Context mContext;
    private static HttpUtils httpUtils;
    private static SQLiteDatabase db;
    private static boolean click;
    public static boolean isResume;
    /**
     * Appended to a book name to form its download file name.
     */
    private static final String SUFFIX = ".vsc";
    /**
     * Set by the constructor to the external storage root plus the file_name string and "/".
     */
    private static String path;// 外部存储根目录下的下载目录
    private List<BookFileInfo> mBookFileInfos;
    /**
     * The "#.##" pattern keeps at most two decimals: 1572864 bytes give 1.5, shown as "1.5M".
     */
    private DecimalFormat df;
    /**
     * A field that every getView call reassigns to the holder of the row being bound.
     */
    ViewHolder holder = null;
    private BitmapUtils bitmapUtils;
    private File mFile;
    /**
     * Static, so handlers from every instance collect here until release.
     */
    static List<HttpHandler> handlers = new ArrayList<>();

    public DownLoadAdapter(Context context, List<BookFileInfo> mBookFileInfos) {
        mContext = context;
        this.mBookFileInfos = mBookFileInfos;
        bitmapUtils = new BitmapUtils(context);
        httpUtils = new HttpUtils();
        // The database file and table are set up before any download can insert into them.
        SqliteUtils.initDBFile(context);
        SqliteUtils.initDBTable(context, db);
        path = Environment.getExternalStorageDirectory() + "/"
                + context.getResources().getString(R.string.file_name) + "/";
        Log.e(TAG, "path:" + path);
        // 文件大小格式化
        df = new DecimalFormat("#.##");

    }

    public List<BookFileInfo> getmBookFileInfos() {
        return mBookFileInfos;
    }

    public void setmBookFileInfos(List<BookFileInfo> mBookFileInfos) {
        this.mBookFileInfos = mBookFileInfos;
    }

    @Override
    public int getCount() {
        return mBookFileInfos.size();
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
    public View getView(final int position, View convertView, ViewGroup view) {
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.download_item, null);
            holder.mBookImage = (ImageView) convertView
                    .findViewById(R.id.download_list_item_image);
            holder.mBookName = (TextView) convertView
                    .findViewById(R.id.download_book_name);
            holder.mBookSize = (TextView) convertView
                    .findViewById(R.id.download_book_file_size);
            holder.mDownLoadBtn = (TextView) convertView
                    .findViewById(R.id.download_item_downliad_btn);
            holder.mRelativeLayout = (RelativeLayout) convertView
                    .findViewById(R.id.download_progress_layout);
            holder.mProgressBar = (ProgressBar) convertView
                    .findViewById(R.id.download_progress);
            holder.mProgressBarText = (TextView) convertView
                    .findViewById(R.id.download_progress_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // 书名显示
        holder.mBookName.setText(mBookFileInfos.get(position).name);

        // 图书文件大小，换算成M显示
        double size = Double.parseDouble(mBookFileInfos.get(position).size)
                / 1024 / 1024;
        holder.mBookSize.setText(df.format(size) + "M");

        // 此处需要判断，如果是相同，则不需要加载了
        if (!mBookFileInfos.get(position).preview.equals(holder.mBookImage
                .getTag())) {
            try {
                bitmapUtils.display(holder.mBookImage,
                        Params.getDownLoadBookImage(URLEncoder.encode(mBookFileInfos.get(position).preview, "UTF-8")));
                // The tag is set only when the display call was reached; if encoding throws, it
                // stays unset and the next bind tries again.
                holder.mBookImage.setTag(this.mBookFileInfos.get(position).preview);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // The file name comes from the book name, so a name can point outside the download
        // directory; the check below treats such a file as absent.
        mFile = new File(path + mBookFileInfos.get(position).name + SUFFIX);
        // 看是否包含进度,存在则为暂停的已记录进度的书籍，或者在应用未进行下载，重启后，重新开始
        if (isInDownloadDir(mFile) && mFile.exists()) {
            // 获取下载进度
            String downProgress = mBookFileInfos.get(position).downProgress;
            Log.e(TAG + position + "下载", downProgress + "");
            // The finished state also writes the file path into the entry at the same position in
            // CustomApplication.mBookFileInfos, so that list must line up with this one.
            if ("100".equals(downProgress)) {
                holder.mDownLoadBtn.setText(mContext.getResources()
                        .getString(R.string.finish_download));
                CustomApplication.mBookFileInfos.get(position).bookPath = mFile.getPath();
                holder.mRelativeLayout.setVisibility(View.GONE);
                holder.mDownLoadBtn.setVisibility(View.VISIBLE);
                holder.mDownLoadBtn.setEnabled(false);
            } else if (!TextUtils.isEmpty(downProgress)) {
                // 进度设置
                holder.mProgressBarText.setText("已下载" + downProgress + "%");
                holder.mProgressBar.setProgress(Integer.parseInt(downProgress));
                holder.mDownLoadBtn.setVisibility(View.GONE);
                holder.mRelativeLayout.setVisibility(View.VISIBLE);
                holder.mDownLoadBtn.setEnabled(false);
            } else {
                holder.mDownLoadBtn.setEnabled(true);
                holder.mDownLoadBtn
                        .setText(mContext.getResources().getString(
                                R.string.book_file_download));
                holder.mDownLoadBtn.setVisibility(View.VISIBLE);
                holder.mRelativeLayout.setVisibility(View.GONE);
                holder.mDownLoadBtn.setOnClickListener(new DownLoadOnClickListener(holder.mDownLoadBtn, holder.mProgressBarText,
                        holder.mProgressBar, position, holder.mRelativeLayout));
            }
        } else {
            holder.mDownLoadBtn.setEnabled(true);
            holder.mDownLoadBtn.setText(mContext.getResources().getString(
                    R.string.book_file_download));
            holder.mDownLoadBtn.setVisibility(View.VISIBLE);
            holder.mRelativeLayout.setVisibility(View.GONE);
            holder.mDownLoadBtn.setOnClickListener(new DownLoadOnClickListener(holder.mDownLoadBtn, holder.mProgressBarText,
                    holder.mProgressBar, position, holder.mRelativeLayout));
        }

        Log.e(TAG + "position", position + "");
        return convertView;
    }

    /**
     * The entry is captured when the listener is built, so the callbacks keep updating that entry
     * even after the row view is rebound to another position.
     */
    public class DownLoadOnClickListener implements View.OnClickListener {

        private TextView mDownLoadBtn;
        private TextView mProgressBarText;
        private ProgressBar mProgressBar;
        private BookFileInfo mBookFileInfo;
        private RelativeLayout mLayout;

        public DownLoadOnClickListener(TextView downLoadButton,
                                       TextView progressTextTextView, final ProgressBar progressBar,
                                       final int position, final RelativeLayout layout) {
            mDownLoadBtn = downLoadButton;
            mProgressBarText = progressTextTextView;
            mProgressBar = progressBar;
            mBookFileInfo = mBookFileInfos.get(position);
            this.mLayout = layout;
        }

        @Override
        public void onClick(final View v) {
            // No download starts for a name whose file would resolve outside the download
            // directory.
            if (!isInDownloadDir(new File(path + mBookFileInfo.name + SUFFIX))) {
                Log.e(TAG, "invalid book name:" + mBookFileInfo.name);
                return;
            }
            click = true;
            mDownLoadBtn.setVisibility(View.GONE);
            mLayout.setVisibility(View.VISIBLE);
            // Progress starts at "0", but getView shows it as a bar only once the target file
            // exists.
            mBookFileInfo.downProgress = "0";
            // The two false flags turn off resuming and auto-renaming, so the download writes the
            // file under its fixed name.
            final HttpHandler<File> handler = httpUtils.download(
                    Params.getDownLoadBook(mBookFileInfo.path),
                    path + mBookFileInfo.name + SUFFIX, false, false,
                    new RequestCallBack<File>() {

                        @Override
                        public void onSuccess(ResponseInfo<File> responseInfo) {
                            // The entry's bookPath becomes the path of the saved file.
                            mBookFileInfo.bookPath = responseInfo.result.getPath();
                            Log.i(TAG, "onSuccess...");
                            Log.e(TAG, "mBookFileInfo:"
                                    + mBookFileInfo.bookPath);
                            mBookFileInfo.downProgress = "100";
                            // 已经下载成功，插入数据库表中,包括下载的状态
                            SqliteUtils.insertBookFileInfo(mContext, db,
                                    mBookFileInfo);
                            // The redraw shows the finished label, because downProgress is now
                            // "100" and the file exists.
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onFailure(HttpException e, String error) {
                            Log.i(TAG, "onFailure...");
                            // No progress is kept, so the row offers the download again.
                            mBookFileInfo.downProgress = "";
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onLoading(final long total,
                                              final long current, boolean isUploading) {
                            Log.i(TAG, "onloading..." + total + ",current"
                                    + current + ",isResume=" + isResume);
                            // Posting to the view runs the update on the UI thread, where the
                            // adapter can be notified.
                            mProgressBarText.post(new Runnable() {

                                @Override
                                public void run() {
                                    // The percentage is rounded down to a whole number, so only
                                    // the whole file gives "100". Example: 512 of 2048 bytes gives
                                    // "25", and 2047 of 2048 gives "99".
                                    if (total > current) {
                                        NumberFormat numberFormat = new DecimalFormat("0");
                                        numberFormat.setRoundingMode(RoundingMode.DOWN);
                                        mBookFileInfo.downProgress = numberFormat.format((double) current / total * 100);
                                    } else {
                                        // Once current reaches total, the progress is exactly
                                        // "100".
                                        mBookFileInfo.downProgress = "100";
                                    }
                                    // Each progress step rebinds every visible row.
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    });

            // 将handler存起来，销毁和进行相关的操作的时候需要使用
            handlers.add(handler);

        }
    }

    // 判断文件是否位于下载目录之内
    private static boolean isInDownloadDir(File file) {
        try {
            // The trailing separator keeps a sibling folder with the same prefix from matching:
            // base "/x/books/" does not match "/x/books2/a.vsc". Canonical paths resolve ".." and
            // links first, and an IOException counts as outside.
            String base = new File(path).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    // 释放下载相关的资源
    public void release() {
        // Because the list is static, this cancels downloads started by every instance, and
        // clearing it makes a second call do nothing.
        if (DownLoadAdapter.handlers != null) {
            for (int i = 0; i < handlers.size(); i++) {
                handlers.get(i).cancel();
            }
            handlers.clear();
        }
    }

    /**
     * Caches one row's child views in its tag, so getView looks them up only once per row view.
     */
    private static class ViewHolder {
        ImageView mBookImage;
        TextView mBookName;
        TextView mBookSize;
        TextView mDownLoadBtn;
        RelativeLayout mRelativeLayout;
        ProgressBar mProgressBar;
        TextView mProgressBarText;
    }

}
