/*
 * Shows the user's book shelf. It loads book records from SQLite and lays them out in a list,
 * three per row in portrait and five per row in landscape, plus a cover-flow strip. An edit mode
 * lets the user tick books and delete them. The inner cover cache decodes each book's cover on
 * demand and is shared with the list adapters. The short threads in onClick and initData only post
 * message codes to mHandler, which then changes the dialog and checkboxes on the main thread. The
 * shop button fetches the remote book list and hands it to the download screen through static
 * fields on the application.
 */
package com.garsavel.jxwbook;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.google.gson.Gson;
import com.welsara.engine.jhtsearch.SearchEngine;
import com.garsavel.jxwbook.activity.BaseActivity;
import com.garsavel.jxwbook.activity.CatalogActivity;
import com.garsavel.jxwbook.activity.DownloadActivity;
import com.garsavel.jxwbook.adapter.BookShelfAdapter;
import com.garsavel.jxwbook.adapter.ImageAdapter;
import com.garsavel.jxwbook.adapter.LandBookShelfAdapter;
import com.garsavel.jxwbook.application.CustomApplication;
import com.garsavel.jxwbook.bean.BookFileInfo;
import com.garsavel.jxwbook.util.NetUtil;
import com.garsavel.jxwbook.util.Params;
import com.garsavel.jxwbook.util.SqliteUtils;
import com.garsavel.jxwbook.view.BookShelfListView;
import com.garsavel.jxwbook.view.CoverFlow;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书架界面
 * 
 */
@SuppressWarnings("deprecation")
public class MainActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Appended to each remote book name to build the local file path for that book.
	 */
	private static final String SUFFIX = ".vsy";
	/**
	 * Set in setBookListInfo before the request is sent and read later in onSuccess to build each
	 * book's file path.
	 */
	private static String path;
	private static final String TAG = MainActivity.class.getCanonicalName();
	private Button mCompileBtn, mDeleteBtn, mBookShopBtn;
	private CoverFlow mCoverFlow;
	private BookShelfListView mListView;
	private BookShelfAdapter mBookShelfAdapter;
	private LandBookShelfAdapter mLandBookShelfAdapter;
	private List<BookFileInfo> mBookFileInfos;
	private File mFile;
	/**
	 * Replaced by a new list on every shop request, then handed to
	 * CustomApplication.mBookFileInfos.
	 */
	public static List<BookFileInfo> mList;
	public static HttpUtils mUtils;
	public static HttpHandler<String> handler;
	private Handler mHandler;
	/**
	 * Message codes for mHandler: NOT_FILE_MSG_CODE opens the empty-shelf dialog, SHOW_VIEW leaves
	 * edit mode, GONE_VIEW shows the check layouts and disables the covers, and OTHER_VIEW leaves
	 * edit mode and rebuilds the cover flow after a delete.
	 */
	private static final int NOT_FILE_MSG_CODE = 1;
	private final int SHOW_VIEW = 2;
	private final int GONE_VIEW = 3;
	private final int OTHER_VIEW = 4;
	/**
	 * True while edit mode is on; set in onClick, cleared in GoneCheckBox, and read on rotation to
	 * restore the edit controls.
	 */
	private boolean mCompileFlag;
	public static int BookCount;
	private BookCoverImageCache mImageCache;
	private ImageAdapter mAdapter;

	private int[] mImageViewIds = new int[] { R.drawable.bookcover,

	};
	/**
	 * Three groups of five ids (check layouts, images, check boxes), one id per column slot;
	 * getListInstances and setViewstate split the views by position, so the group order must stay
	 * as it is.
	 */
	private int viewIds[] = new int[] { R.id.bookshelf_item_book_check_layout_1,
			R.id.bookshelf_item_book_check_layout_2, R.id.bookshelf_item_book_check_layout_3,
			R.id.bookshelf_item_book_check_layout_4, R.id.bookshelf_item_book_check_layout_5,
			R.id.bookshelf_item_book_image_1, R.id.bookshelf_item_book_image_2, R.id.bookshelf_item_book_image_3,
			R.id.bookshelf_item_book_image_4, R.id.bookshelf_item_book_image_5, R.id.bookshelf_item_book_check_box_1,
			R.id.bookshelf_item_book_check_box_2, R.id.bookshelf_item_book_check_box_3,
			R.id.bookshelf_item_book_check_box_4, R.id.bookshelf_item_book_check_box_5, };

	private SQLiteDatabase db;
	private SearchEngine eng;

	@SuppressWarnings("unused")
	@SuppressLint({ "HandlerLeak", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before setContentView adds content, so these calls
		// come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The database file and table are prepared before initData reads the book list from them.
		SqliteUtils.initDBFile(this);
		SqliteUtils.initDBTable(this, db);
		// Created before initData, whose thread may post NOT_FILE_MSG_CODE right away.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case NOT_FILE_MSG_CODE:
					// The dialog cannot be cancelled, so the user must either open the shop or
					// close the shelf.
					AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
					dialog.setTitle("提示");
					dialog.setMessage("书架暂时没有书籍，是否进去书店进行下载？");
					dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							setBookListInfo();
						}
					});
					dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							CustomApplication.getInstance().removeActivity("DownloadActivity");
							finish();
						}
					});
					dialog.setCancelable(false);
					dialog.create().show();
					break;
				case SHOW_VIEW:
					// isScreenChange being true selects the five-column landscape layout, as in
					// setDataToViews.
					GoneCheckBox(Params.isScreenChange(MainActivity.this));
					break;
				case GONE_VIEW:
					GoneOrShowCheckBox(View.VISIBLE, false, Params.isScreenChange(MainActivity.this));
					break;
				case OTHER_VIEW:
					GoneCheckBox(Params.isScreenChange(MainActivity.this));
					// After a delete, resetImageCache has built a new cache, so the cover flow
					// needs a new adapter that reads from it.
					mAdapter = new ImageAdapter(MainActivity.this, mImageCache);
					mCoverFlow.setAdapter(mAdapter);
					break;
				}
			};
		};
		initViews();
		initData();
		setDataToViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// 代表设置为横屏模式
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Each orientation's adapter is built once and reused on later rotations, with the
			// current cover cache, which a delete replaces.
			if (mLandBookShelfAdapter == null)
				mLandBookShelfAdapter = new LandBookShelfAdapter(mBookFileInfos, MainActivity.this, mImageCache);
			mLandBookShelfAdapter.setCacheCB(mImageCache);
			mListView.setAdapter(mLandBookShelfAdapter);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (mBookShelfAdapter == null)
				mBookShelfAdapter = new BookShelfAdapter(mBookFileInfos, MainActivity.this, mImageCache);
			mBookShelfAdapter.setCacheCB(mImageCache);
			mListView.setAdapter(mBookShelfAdapter);
		}
		// Setting a new adapter rebuilds the rows, so the edit-mode state is applied again; post
		// runs it on a later pass of the main loop rather than inside this callback.
		if (mCompileFlag) {
			mCompileBtn.setText(getResources().getString(R.string.text_finish));
			mDeleteBtn.setVisibility(View.VISIBLE);
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					GoneOrShowCheckBox(View.VISIBLE, false, Params.isScreenChange(MainActivity.this));
				}
			});
		}
	}

	private Bitmap setCover(byte[] buffer) {
		if (buffer == null)
			return null;
		// decodeByteArray returns null when the bytes cannot be decoded, so callers get null for
		// both a missing and a bad cover.
		return BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
	}

	/**
	 * 设置数据填充
	 */
	private void setDataToViews() {
		// The adapter for the current orientation is rebuilt on every call; onConfigurationChanged
		// builds the other one when it is first needed.
		if (Params.isScreenChange(this)) {
			mLandBookShelfAdapter = new LandBookShelfAdapter(mBookFileInfos, MainActivity.this, mImageCache);
			mListView.setAdapter(mLandBookShelfAdapter);
		} else {
			mBookShelfAdapter = new BookShelfAdapter(mBookFileInfos, MainActivity.this, mImageCache);
			mListView.setAdapter(mBookShelfAdapter);
		}
		mBookShopBtn.setText(getResources().getString(R.string.book_shop));
		mCompileBtn.setText(getResources().getString(R.string.compile));
		mDeleteBtn.setText(getResources().getString(R.string.text_delete));
		mBookShopBtn.setOnClickListener(this);
		mCompileBtn.setOnClickListener(this);
		mDeleteBtn.setOnClickListener(this);
		mAdapter = new ImageAdapter(this, mImageCache);
		// An empty shelf returns here, so the cover flow gets no adapter and no click listener.
		if (mBookFileInfos.size() == 0)
			return;
		mCoverFlow.setAdapter(mAdapter);
		mCoverFlow.setFocusable(true);
		mCoverFlow.setFocusableInTouchMode(true);
		mCoverFlow.requestFocus();
		mCoverFlow.setAnimationDuration(1500);
		// Starts in the middle of the strip; for example, 7 covers gives selection 7 / 2 = 3.
		mCoverFlow.setSelection(mAdapter.getCount() / 2);
		mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.e("bkshelf", "position=" + position + ",id=" + id);
				Bundle bundle = new Bundle();
				// The item id is used as the index into mBookFileInfos, so the ImageAdapter ids
				// must match list positions.
				bundle.putSerializable("BookFileInfo", mBookFileInfos.get((int) id));
				Intent intent = new Intent(MainActivity.this, CatalogActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		mCoverFlow = (CoverFlow) findViewById(R.id.coverflow_layout_coverflow);
		mListView = (BookShelfListView) findViewById(R.id.bookshelf_layout_listview);
		mBookShopBtn = (Button) findViewById(R.id.title_bar_left_btn);
		mCompileBtn = (Button) findViewById(R.id.title_bar_right_btn);
		mDeleteBtn = (Button) findViewById(R.id.title_bar_delete_btn);
		findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Removes the download screen from the application's activity registry before
				// closing the shelf.
				CustomApplication.getInstance().removeActivity("DownloadActivity");
				finish();
			}
		});
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		mBookFileInfos = SqliteUtils.getBookFileInfoList(this, db);
		// A null or empty list opens the shop prompt; otherwise a cover cache is built and starts
		// preloading.
		if (mBookFileInfos == null || mBookFileInfos.size() < 1) {
			// 说明书架中没有书籍以及数据库中也没有记录
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = NOT_FILE_MSG_CODE;
					mHandler.sendMessage(msg);
				}
			}).start();
		} else {
			resetImageCache();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 书店
		case R.id.title_bar_left_btn:
			setBookListInfo();
			break;
		// 编辑
		case R.id.title_bar_right_btn:
			// Entering edit mode sets the buttons here and switches the checkboxes through
			// GONE_VIEW; leaving it goes through SHOW_VIEW, whose GoneCheckBox clears
			// mCompileFlag.
			if (!mCompileFlag) {
				mCompileBtn.setText(getResources().getString(R.string.text_finish));
				mDeleteBtn.setVisibility(View.VISIBLE);
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();
						msg.what = GONE_VIEW;
						mHandler.sendMessage(msg);
					}
				}).start();
				mCompileFlag = true;
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();
						msg.what = SHOW_VIEW;
						mHandler.sendMessage(msg);
					}
				}).start();
			}
			break;
		// 删除
		case R.id.title_bar_delete_btn:
			// The adapter removes the ticked books, and its static list becomes the shelf list. A
			// new cover cache is built for that list and given to the adapter, and OTHER_VIEW then
			// leaves edit mode and refreshes the cover flow.
			if (Params.isScreenChange(this)) {
				mLandBookShelfAdapter.deleteBook();
				mListView.setAdapter(mLandBookShelfAdapter);
				mBookFileInfos = LandBookShelfAdapter.getmBookFileInfos();
				resetImageCache();
				mLandBookShelfAdapter.setCacheCB(mImageCache);
			} else {
				mBookShelfAdapter.deleteBook();
				mListView.setAdapter(mBookShelfAdapter);
				mBookFileInfos = BookShelfAdapter.getmBookFileInfos();
				resetImageCache();
				mBookShelfAdapter.setCacheCB(mImageCache);
			}
			new Thread(new Runnable() {

				@Override
				public void run() {
					Message msg = new Message();
					msg.what = OTHER_VIEW;
					mHandler.sendMessage(msg);
				}
			}).start();
			break;
		default:
			break;
		}
	}

	private void resetImageCache() {
		// Each reset discards the old cache; a span of 10 loaded covers is the most it keeps
		// before trimming.
		mImageCache = new BookCoverImageCache(mBookFileInfos, 10);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Preloads the first five covers off the main thread; get returns null for
				// positions past the end, so shelves with fewer books are fine.
				for (int i = 0; i < 5; i++)
					mImageCache.get(i);
			}

		}).start();
	}

	/**
	 * 使item里面的CheckBox隐藏
	 * 
	 * @param flag
	 *            是否横屏
	 */
	private void GoneCheckBox(boolean flag) {
		// Leaving edit mode hides the check layouts, enables the covers again and unticks every
		// box.
		mCompileBtn.setText(getResources().getString(R.string.compile));
		mDeleteBtn.setVisibility(View.GONE);
		GoneOrShowCheckBox(View.GONE, true, flag);
		mCompileFlag = false;
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T getInstances(View v, int id) {
		return (T) v.findViewById(id);
	}

	/**
	 * Collects the views of one row. For 5 it returns all 15 views in order. For 3 the counter j
	 * skips positions 3 and 4 of each group: i=0,1,2 are added, i=3 only moves j to 4, and i=4
	 * resets j. This keeps indices 0,1,2,5,6,7,10,11,12, which is nine views in three groups of
	 * three.
	 */
	private List<View> getListInstances(View convertView, int[] viewIds, int x) {
		List<View> mList = new ArrayList<View>();
		switch (x) {
		case 3:
			// 每组 5 个 id 中只取前 3 个
			for (int i = 0, j = 0; i < viewIds.length; i++) {
				if (j < x) {
					mList.add(getInstances(convertView, viewIds[i]));
				} else if (j == x + 1) {
					j = 0;
					continue;
				}
				j++;
			}
			break;
		case 5:
			for (int i = 0; i < viewIds.length; i++)
				mList.add(getInstances(convertView, viewIds[i]));
			break;
		}
		return mList;
	}

	/**
	 * 
	 * @param mList
	 *            列表
	 * @param x
	 *            listview 列数
	 * @param visiblity
	 *            要设置的可见性
	 * @param flag
	 *            图片是否可以被点击
	 */
	private void setViewstate(List<View> mList, int x, int visiblity, boolean flag) {

		// The list holds x layouts, then x images, then x check boxes: the layouts take the
		// visibility, the images take the enabled flag, and the boxes are unticked only when
		// hiding.
		for (int i = 0; i < mList.size(); i++) {
			if (i < x)
				mList.get(i).setVisibility(visiblity);
			else if (i >= x && i < x * 2) {
				mList.get(i).setEnabled(flag);
			} else if (i >= x * 2 && visiblity == View.GONE) {
				((CheckBox) mList.get(i)).setChecked(false);
			}
		}
	}

	// 最后一行只处理前 y 列
	private void setViewstate(List<View> mList, int x, int visiblity, boolean flag, int y) {
		// For a partial last row, keeps only the first y of each x-sized group. For example, x=3
		// and y=2 keep indices 0,1,3,4,6,7 out of 9, then apply the same split using y.
		List<View> list = new ArrayList<View>();
		for (int i = 0; i < mList.size(); i++) {
			if (i % x < y) {
				list.add(mList.get(i));
			}
		}
		for (int i = 0; i < list.size(); i++) {
			if (i < y)
				list.get(i).setVisibility(visiblity);
			else if (i >= y && i < y * 2) {
				list.get(i).setEnabled(flag);
			} else if (i >= y * 2 && visiblity == View.GONE) {
				((CheckBox) list.get(i)).setChecked(false);
			}
		}
	}

	@SuppressLint("NewApi")
	private void GoneOrShowCheckBox(int visiblity, boolean flag, boolean isScreenchange) {
		// Walks rows as ceil(books / columns). With 7 books in landscape there are 2 rows: row 0
		// is full (5 <= 7) and row 1 is partial with y = 7 % 5 = 2. In portrait, 7 books give rows
		// 0 and 1 full and row 2 with y = 1. When the count divides evenly, the last row takes the
		// full-row branch, so y = 0 is never used.
		if (isScreenchange) {
			for (int i = 0; i < Math.ceil((double) mBookFileInfos.size() / 5); i++) {
				View view = BookShelfAdapter.getViewByPosition(i, mListView);
				List<View> mList = getListInstances(view, viewIds, 5);
				int y = mBookFileInfos.size() % 5;
				if ((i + 1) * 5 <= mBookFileInfos.size())
					setViewstate(mList, 5, visiblity, flag);
				else
					setViewstate(mList, 5, visiblity, flag, y);
			}
		} else {
			for (int i = 0; i < Math.ceil((double) mBookFileInfos.size() / 3); i++) {
				View view = BookShelfAdapter.getViewByPosition(i, mListView);
				List<View> mList = getListInstances(view, viewIds, 3);
				int y = mBookFileInfos.size() % 3;
				if ((i + 1) * 3 <= mBookFileInfos.size())
					setViewstate(mList, 3, visiblity, flag);
				else
					setViewstate(mList, 3, visiblity, flag, y);
			}
		}
	}

	private void setBookListInfo() {
		// Without a network only a toast is shown and no request is made.
		if (!NetUtil.isNetworkConnected(this)) {
			Toast.makeText(this, getResources().getString(R.string.not_net_hint), Toast.LENGTH_SHORT).show();
		} else {
			path = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.file_name) + "/";
			mList = new ArrayList<BookFileInfo>();
			mUtils = new HttpUtils();
			mUtils.send(HttpRequest.HttpMethod.GET, Params.getBookListURL(), new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException error, String msg) {
					Toast.makeText(MainActivity.this, getResources().getString(R.string.book_list_fail_hint), Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					Gson gson = new Gson();
					JSONObject jObj;
					try {
						// The body is unicode-decoded before parsing; "url" is stored on the
						// application, and each "list" entry is mapped to a BookFileInfo by Gson.
						jObj = new JSONObject(Params.decodeUnicode(responseInfo.result));
						CustomApplication.url = jObj.optString("url");
						JSONArray jsonArr = jObj.getJSONArray("list");
						for (int i = 0; i < jsonArr.length(); i++) {
							BookFileInfo info = gson.fromJson(jsonArr.get(i).toString(), BookFileInfo.class);
							mFile = new File(path + info.name + SUFFIX);
							// Entries whose canonical path leaves the storage folder, for example
							// a name containing "../", are skipped.
							if (!isInFolder(mFile, path)) {
								continue;
							}
							info.bookPath = mFile.getPath();
							// contains depends on BookFileInfo.equals; books already on the shelf
							// are marked fully downloaded.
							if (mBookFileInfos.contains(info)) {
								info.downProgress = "100";
							}
							mList.add(info);
						}
						// The count and list are handed to the download screen through application
						// statics, and then the shelf closes.
						CustomApplication.BookCount = mList.size();
						CustomApplication.mBookFileInfos = mList;
						Intent intent = new Intent(MainActivity.this, DownloadActivity.class);
						startActivity(intent);
						finish();
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(MainActivity.this, getResources().getString(R.string.book_list_fail_hint), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	private static boolean isInFolder(File file, String folder) {
		try {
			// The trailing separator stops a sibling folder with the same prefix, such as
			// "/books2/" against "/books/", from matching; any IOException counts as outside the
			// folder.
			String base = new File(folder).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Keeps mImages parallel to mBookList by position, with null meaning not loaded; its methods
	 * are synchronized because the preload thread and the adapters both use it.
	 */
	private class BookCoverImageCache implements LandBookShelfAdapter.ImageCacheCallback {
		private ArrayList<Bitmap> mImages;
		private List<BookFileInfo> mBookList;
		private HashMap<String, Integer> mHashedImages;
		private int mMaxCache = 10;

		public BookCoverImageCache(List<BookFileInfo> book_list, int max_cache) {
			// Keeps the caller's list itself, which resetImageCache passes as mBookFileInfos, and
			// starts with one empty slot per book.
			mBookList = book_list;
			mImages = new ArrayList<Bitmap>();
			mHashedImages = new HashMap<String, Integer>();
			mMaxCache = max_cache;
			if (mBookList == null)
				mBookList = new ArrayList<BookFileInfo>();
			for (int i = 0; i < mBookList.size(); i++)
				mImages.add(null);
		}

		@Override
		public synchronized Bitmap get(int position) {
			// Out-of-range positions give null; a miss reads the cover from the book file, stores
			// it, and then trims the loaded span.
			if (position < 0 || position >= mBookList.size())
				return null;
			Bitmap bm = null;
			if (position < mImages.size())
				bm = mImages.get(position);
			if (bm == null) {
				BookFileInfo book = mBookList.get(position);
				bm = readCover(book);
				mImages.set(position, bm);
				mHashedImages.put(book.bookPath, position);
				removeIfExceed(position);
			}
			return bm;

		}

		@Override
		public synchronized Bitmap get(BookFileInfo book) {
			if (book == null)
				return null;
			int idx = getIdx(book);
			if (idx == -1)
				return null;
			if (idx >= mImages.size())
				return null;
			return mImages.get(idx);
		}

		@Override
		public synchronized Bitmap cache(BookFileInfo book, Bitmap bm) {

			// A book not in the list is returned unchanged and is not stored.
			int idx = getIdx(book);
			if (idx == -1)
				return bm;

			mImages.set(idx, bm);
			mHashedImages.put(book.bookPath, idx);
			removeIfExceed(idx);
			return bm;
		}

		@Override
		public synchronized void clear() {
			// Clears the list given to the constructor, so the shelf list it came from is emptied
			// too.
			if (mBookList != null)
				mBookList.clear();
			if (mImages != null)
				mImages.clear();
		}

		@Override
		public synchronized int count() {
			if (mBookList != null)
				return mBookList.size();
			else
				return 0;
		}

		/**
		 * Linear search by bookPath that returns the first match, or -1 when there is none or when
		 * book is null.
		 */
		private int getIdx(BookFileInfo book) {
			int idx = -1;
			if (book == null)
				return idx;

			idx = 0;
			for (BookFileInfo temp : mBookList) {
				if (temp != null && temp.bookPath.compareTo(book.bookPath) == 0)
					return idx;
				idx++;
			}
			return -1;
		}

		private Bitmap readCover(BookFileInfo book) {
			if (book == null)
				return null;

			Bitmap bmp = null;
			SearchEngine eng = null;
			// Opens the book file with the search engine, decodes its pack icon, and releases the
			// engine afterwards.
			eng = SearchEngine.getInstance(book.bookPath);
			if (eng != null) {
				bmp = setCover(eng.getPackIcon());
				eng.release();
			}

			return bmp;
		}

		/**
		 * valid_first and valid_end are the indexes of the first and the last loaded cover; when
		 * that span reaches mMaxCache (10 here), the end farther from idx is cleared: the last if
		 * idx < valid_first + mMaxCache / 2, else the first.
		 */
		private void removeIfExceed(int idx) {
			int valid_first = -1;
			int valid_end = 0;
			for (int i = 0; i < mImages.size(); i++) {
				Bitmap bm = mImages.get(i);
				if (bm != null) {
					if (valid_first < 0)
						valid_first = i;
					valid_end = i;
				}
			}
			// The span counts any gaps. Example: covers 0 to 9 are loaded, so total is 10; with
			// idx 9, 5 + 0 > 9 fails and slot 0 is cleared, and with idx 2, 5 > 2 clears slot 9.
			// Each call clears at most one slot.
			int total = valid_end - valid_first + 1;
			if (total < mMaxCache)
				return;

			if (mMaxCache / 2 + valid_first > idx)
				mImages.set(valid_end, null);
			else
				mImages.set(valid_first, null);
		}
	}
}
