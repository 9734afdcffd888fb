/*
 * Shows one book as turnable pages and ties a page-curl widget, a paginating page object,
 * text-to-speech, a page-number gallery and a settings popup to shared state. onCreate loads the
 * saved PageInfo and uses the intent to choose between the resume position and the bookmark. It
 * then builds the chapter and calls initBook, whose completion callback reveals the content and
 * jumps to the saved page. Pages turn on real touches or on synthetic swipes that the Handler
 * replays for gallery and bookmark jumps, and speech restarts after each turn. Leaving through
 * back, the source button or the catalog button saves the reading position, releases the page
 * objects and finishes with a result code.
 */
package com.garsavel.jxwbook.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavel.jxwbook.R;
import com.garsavel.jxwbook.adapter.ReadGalleryAdapter;
import com.garsavel.jxwbook.application.CustomApplication;
import com.garsavel.jxwbook.bean.PageInfo;
import com.garsavel.jxwbook.util.Params;
import com.garsavel.jxwbook.util.SqliteUtils;
import com.garsavel.jxwbook.view.PageWidget;
import com.garsavel.jxwbook.view.page.BookPage;
import com.garsavel.jxwbook.view.page.BookPage.BookComplete;
import com.garsavel.jxwbook.view.page.Chapter;
import com.garsavel.jxwbook.view.page.IOHelper;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

@SuppressLint("WrongCall")
public class ReadActivity extends BaseActivity
		implements OnClickListener, OnInitListener, OnItemSelectedListener {

	private static final String TAG = "ReadActivity";

	private BookPage bookpage;// 书页
	private View changeView;// 哪个背景图片被选中

	/**
	 * Index of the chosen background in bgPageIds and in the popup's five images; restored from
	 * PageInfo.mPageId, so it must stay within 0 to 4.
	 */
	private int pageIndex;

	// 获取屏幕的宽和高
	private int width;
	private int height;

	/**
	 * Intent extra: 1 or absent means resume from the last reading position, and any other value
	 * means open at the saved bookmark.
	 */
	private final String INTENT_NAME = "isCatalog";
	/**
	 * Top of the brightness slider; setScreenBrightness divides progress by it, so 255 maps to
	 * full window brightness 1.0.
	 */
	private final int MAX_NUM = 255;
	/**
	 * Last slider value the user set; 0 means never set, which is why onProgressChanged stores a
	 * progress of 0 as 1.
	 */
	private int currentBrightness;// 当前屏幕亮度

	// 亮度拖动条
	private SeekBar mSeekBar;
	// 字体按钮
	private TextView mTextSizeBtn;
	private TextView mAloudBtn;// 语音朗读
	// 背景图片按钮
	private ImageView mBgImage_00;
	private ImageView mBgImage_01;
	private ImageView mBgImage_02;
	private ImageView mBgImage_03;
	private ImageView mBgImage_04;

	private ImageView[] mBgImages;
	// 弹出窗口
	private PopupWindow mPopupWindow;
	// 书源
	private Button mShuYuanBtn;
	private ImageView mCatalogBtn;
	private TextView mAddBookMarkBtn;
	private RelativeLayout rootLayout;// 全局背景View
	private LinearLayout mContentLayout;
	private Chapter chapter;
	private Bitmap mCurPageBitmap;
	private PageWidget mPageWidget;// 书籍
	private Canvas mCurPageCanvas;
	private Canvas mNextPageCanvas;
	ProgressDialog dialog;
	private final static int GONEXTPAGE = 4;

	/**
	 * False from initBook until the page object reports completion; the touch listener ignores
	 * every event while it is false.
	 */
	boolean initDone;

	//底部数据
	private int mPageSum;
	private int mCurrentNum;
	/**
	 * Gallery items: the numbers 1 through mPageSum + 1, filled in by initData.
	 */
	private List<Integer> mData;
	private Gallery mGallery;
	private ReadGalleryAdapter mGalleryAdapter;

	private LinearLayout mPageInfoLayout;
	private TextView mPageNameText;
	private TextView mPageNumText;

	//将书籍的背景及主要信息存储起来
	private PageInfo mPageInfo;
	private Handler mHandler;

	private LayoutInflater inflate;
	private boolean isSpeakIng;
	/**
	 * Fixed pixel points for the synthetic swipes. initXY picks one of two sets, and the points do
	 * not scale with the measured width and height.
	 */
	private float LeftToRightDownX;// 从左到右方向
	private float LeftToRightDownY;
	private float LeftToRightUpX;
	private float LeftToRightUpY;
	private float RightToLeftDownX;// 从右到左方向
	private float RightToLeftDownY;
	private float RightToLeftUpX;
	private float RightToLeftUpY;
	/**
	 * Handler message codes: MARKNUM jumps forward, START_SPEAK speaks the current page, and
	 * MARK_NUM_RIGHT jumps backward.
	 */
	private final int MARKNUM = 2;
	private final int START_SPEAK = 1;
	private final int MARK_NUM_RIGHT = 3;
	private int currentBgPageId;//当前背景Id
	/**
	 * Background drawables in the same order as the popup images pop_image_00 to pop_image_04.
	 */
	private int[] bgPageIds={R.drawable.page_01,R.drawable.page_03,R.drawable.page_05,
		R.drawable.page_07,R.drawable.page_09};
	/**
	 * Time of the last click that isFastClick accepted.
	 */
	private long lastClickTime;
	/**
	 * Text of the last bookmark added in this session; addBookMark compares its MD5 with the
	 * current page's MD5 to report a duplicate.
	 */
	private String mOldMark;//书签
	/**
	 * Start text of the page being read, with mNowPercent as its position in the book;
	 * getPageNumber uses both to find the page to reopen.
	 */
	private String mNowMark;//正在读的内容

	private TextToSpeech mTts;

	private float mNowPercent;
	private ArrayList<Integer> currPageList = new ArrayList<Integer>();//保存文章到当前页码显示的数字
	/**
	 * Set when a gallery selection interrupts speech, so speakDelayed can turn speech back on
	 * after the jump.
	 */
	private boolean resumeSpeaking;
	/**
	 * Pending debounced gallery jump; kept so the exit paths can remove it from the handler.
	 */
	private JumpRunnable jumpRunnable;

	/**
	 * Window features are requested before super.onCreate and setContentView. The order after that
	 * matters: PageInfo must exist before the start position is read, and the chapter and screen
	 * size before initBook builds BookPage. The views must also be found before listeners are set
	 * on them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		// 设置显示的视图
		inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootLayout = (RelativeLayout) inflate.inflate(R.layout.activity_read, null, false);
		setContentView(rootLayout);

		initHandler();

		initTTS();

		//书页信息初始化
		initPageInfo();

		initXY();// x y 坐标

		//查看意图, 最近阅读 1 , 书签阅读 2;
		if (getIntent().getIntExtra(INTENT_NAME, 1) == 1) {
			mNowMark = mPageInfo.continueStr;
			mNowPercent = mPageInfo.continuePercent;
		} else {
			mNowMark = mPageInfo.bookMarkStr;
			mNowPercent = mPageInfo.bookMarkPercent;
		}

		// 章节相关.
		initChapter();

		// 获取屏幕宽和高
		getWidthAndHeight();

		// 初始化控件
		initViews();

		//设置了监听器
		setViewsListeners();

		//初始化数据
		initBook();

	}

	/**
	 * Fills the start and end points of both synthetic swipes with one of two fixed sets, chosen
	 * by Params.isScreenChange; it runs again after a configuration change.
	 */
	private void initXY() {

		if (Params.isScreenChange(this)) {
			LeftToRightDownX = 221;// 从左到右方向
			LeftToRightDownY = 1317;
			LeftToRightUpX = 1129;
			LeftToRightUpY = 1200;

			RightToLeftDownX = 1866;// 从右到左方向
			RightToLeftDownY = 1339;
			RightToLeftUpX = 1239;
			RightToLeftUpY = 1341;
		} else {
			LeftToRightDownX = 113;// 从左到右方向
			LeftToRightDownY = 1758;
			LeftToRightUpX = 1257;
			LeftToRightUpY = 1693;

			RightToLeftDownX = 1425;
			RightToLeftDownY = 1906;
			RightToLeftUpX = 725;
			RightToLeftUpY = 1233;
		}
	}

	/**
	 * The activity is its own init listener, so onInit decides whether mTts stays usable.
	 */
	private void initTTS() {
		mTts = new TextToSpeech(this, this);
	}

	/**
	 * 获取屏幕的宽和高,用来放置PageWiget控件的显示区域.
	 */
	private void getWidthAndHeight() {
		// Full display size in pixels; PageWidget, BookPage and the page bitmap are all sized from
		// it.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;
	}

	// content 注解 用于子线程来操作UI
	@SuppressLint("HandlerLeak")
	private void initHandler() {
		// Created on the main thread, so messages sent from jumpToBookMark's worker threads are
		// handled where the page widget may be touched.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case START_SPEAK:
						speak(bookpage.getmAloudMessage());
						break;

					case MARKNUM://跳转到 已经读过的目录
						// obj carries the target page number, boxed as an Integer by
						// jumpToBookMark.
						int pageSum = (Integer) msg.obj;
						if (bookpage != null) {
							// The counter is set two below the target, and then the right-to-left
							// synthetic swipe passes through the touch listener, which turns and
							// redraws. For a target of 12, the counter is set to 10 first.
							bookpage.setPageCurrentNum(pageSum - 2);
							// 模拟手势
							simulateGesture();
							mPageWidget.postInvalidate();

							// 开启朗读
							speakDelayed();

						}
						break;

					case MARK_NUM_RIGHT://跳转到 还没有读过的目录
						if (bookpage != null) {
							// A backward jump sets the counter to the target itself and then
							// replays the left-to-right swipe.
							bookpage.setPageCurrentNum((Integer) msg.obj);
							// 模拟手势
							simulateGestureFromRight();
							mPageWidget.postInvalidate();

							// 开启朗读
							speakDelayed();
						}
						break;
				}
			}
		};
	}

	private void speakDelayed() {
		// resumeSpeaking is set only when a gallery jump interrupted reading aloud. Restoring
		// isSpeakIng here lets speech resume 800 ms after the jump.
		if(resumeSpeaking){
			isSpeakIng = true;
		}
		// isSpeakIng is read when the runnable fires, so speech starts only if nothing turned it
		// off during the 800 ms. That delay is longer than the roughly 100 ms the synthetic swipe
		// takes.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (isSpeakIng) {
					speak(bookpage.getmAloudMessage());
				}
			}
		}, 800);
	}

	private void initPageInfo() {
		// The stored record is looked up by the title CatalogActivity holds. A missing record, or
		// one with an empty book name, is replaced by a fresh PageInfo that carries only the
		// title.
		mPageInfo = SqliteUtils.getPageInfoByBookNameforShp(this,
				CatalogActivity.mTitleName);

		if (mPageInfo == null || mPageInfo.mBookName.isEmpty()) {
			mPageInfo = new PageInfo();
			mPageInfo.mBookName = CatalogActivity.mTitleName;
		}
		// 恢复上次选的背景
		pageIndex = mPageInfo.mPageId;
		currentBgPageId = mPageInfo.mPageId;
	}

	/**
	 * Rotation rebuilds everything sized by the screen: speech stops, the layout is inflated
	 * again, the size is re-measured and initBook builds a new BookPage behind the progress
	 * dialog. The chapter and PageInfo are kept, and the completion callback jumps back to the
	 * page holding mNowMark.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		stop();
		// The old page, its widget and its bitmap are released before the new ones are built.
		if (bookpage != null)
			bookpage.recycle();
		if (mPageWidget != null)
			mPageWidget.recycle();
		if (mCurPageBitmap != null)
			mCurPageBitmap.recycle();
		rootLayout.removeAllViews();
		rootLayout = (RelativeLayout) inflate.inflate(R.layout.activity_read, null, false);
		setContentView(rootLayout);
		getWidthAndHeight();
		initViews();
		setViewsListeners();

		initXY();// x y 坐标

		initBook();
	}

	/**
	 * Builds the gallery from the finished page object; with mPageSum = 3 the items are 1, 2, 3
	 * and 4. onItemSelected ignores position 0 and uses the other positions as page numbers.
	 */
	private void initData() {
		mData = new ArrayList<>();
		mPageSum = bookpage.getPageSum();
		mCurrentNum = bookpage.getPageCurrentNum();
		for(int i=1;i<=mPageSum+1;i++){
			mData.add(i);
		}
		mGalleryAdapter = new ReadGalleryAdapter(this, mData);
		mGallery.setAdapter(mGalleryAdapter);
	}

	@Override
	public void onInit(int status) {

		// Only a successful start with missing or unsupported Chinese data clears mTts; after
		// that, speak, stop and the read-aloud button skip all speech.
		if (status == TextToSpeech.SUCCESS) {
			int result = mTts.setLanguage(Locale.CHINESE);
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
				mTts = null;
		}
	}

	/**
	 * Halts current speech without touching isSpeakIng; callers that want reading off clear the
	 * flag themselves.
	 */
	public void stop() {
		if (mTts != null)
			mTts.stop();
	}

	/**
	 * 翻到后面一页时，初始化翻页手势
	 */
	@SuppressLint("Recycle")
	private void simulateGesture() {
		// A worker thread paces three events 50 ms apart with sleep, and each event is built and
		// dispatched on the UI thread. Dispatching to the widget runs its touch listener, so the
		// page turns as under a finger: down at the right-hand point, then move and up at the
		// left-hand point.
		new Thread() {
			public void run() {
				final long downTime = SystemClock.currentThreadTimeMillis();

				runOnUiThread(new Runnable() {

					public void run() {
						MotionEvent motionEvent = MotionEvent.obtain(downTime, SystemClock
								.currentThreadTimeMillis(), MotionEvent.ACTION_DOWN, RightToLeftDownX, RightToLeftDownY, 0);
						mPageWidget.dispatchTouchEvent(motionEvent);
					}
				});

				SystemClock.sleep(50);

				runOnUiThread(new Runnable() {

					public void run() {
						MotionEvent motionEvent = MotionEvent.obtain(downTime, SystemClock
								.currentThreadTimeMillis(), MotionEvent.ACTION_MOVE, RightToLeftUpX, RightToLeftUpY, 0);
						mPageWidget.dispatchTouchEvent(motionEvent);
					}
				});

				SystemClock.sleep(50);

				runOnUiThread(new Runnable() {

					public void run() {
						MotionEvent motionEvent = MotionEvent.obtain(
								SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
								MotionEvent.ACTION_UP, RightToLeftUpX, RightToLeftUpY, 0);
						mPageWidget.dispatchTouchEvent(motionEvent);
					}
				});
			};
		}.start();
	}

	/**
	 * 翻到前面一页时，重新初始化翻页手势
	 */
	@SuppressLint("Recycle")
	private void simulateGestureFromRight() {
		// Mirror of simulateGesture that uses the LeftToRight points, so the swipe starts on the
		// left and ends on the right.
		new Thread() {
			public void run() {
				final long downTime = SystemClock
						.currentThreadTimeMillis();

				runOnUiThread(new Runnable() {

					public void run() {
						MotionEvent motionEvent = MotionEvent.obtain(downTime, SystemClock
								.currentThreadTimeMillis(),
								MotionEvent.ACTION_DOWN, LeftToRightDownX, LeftToRightDownY, 0);
						mPageWidget.dispatchTouchEvent(motionEvent);
					}
				});

				SystemClock.sleep(50);

				runOnUiThread(new Runnable() {

					public void run() {
						MotionEvent motionEvent = MotionEvent.obtain(downTime, SystemClock
								.currentThreadTimeMillis(),
								MotionEvent.ACTION_MOVE, LeftToRightUpX, LeftToRightUpY, 0);
						mPageWidget.dispatchTouchEvent(motionEvent);
					}
				});

				SystemClock.sleep(50);

				runOnUiThread(new Runnable() {

					public void run() {
						MotionEvent motionEvent = MotionEvent.obtain(
								SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
								MotionEvent.ACTION_UP, LeftToRightUpX, LeftToRightUpY, 0);
						mPageWidget.dispatchTouchEvent(motionEvent);
					}
				});
			};
		}.start();
	}

	/**
	 * 注册监听器
	 */
	private void setViewsListeners() {
		mTextSizeBtn.setOnClickListener(this);// 字体
		mAddBookMarkBtn.setOnClickListener(this);// 书签
		mShuYuanBtn.setOnClickListener(this);// 书源
		mCatalogBtn.setOnClickListener(this);
		mGallery.setOnItemSelectedListener(this);
		// The gallery shows the same background as the pages; initPageInfo or changViewBg must
		// already have set pageIndex.
		mGallery.setBackgroundResource(bgPageIds[pageIndex]);
	}

	/**
	 * 初始化Views
	 */
	private void initViews() {

		// Views are looked up in the layout just inflated, so this must run again after every
		// setContentView, as onConfigurationChanged does.
		mContentLayout = (LinearLayout) findViewById(R.id.read_activity_content_layout);
		mTextSizeBtn = (TextView) findViewById(R.id.read_activity_book_text_size_btn);// 字体图标
		mShuYuanBtn = (Button) findViewById(R.id.read_activity_catalog_shuyuan_btn);// 跳转书源
		mCatalogBtn = (ImageView) findViewById(R.id.read_activity_catalog_catalog_btn);
		mAddBookMarkBtn = (TextView) findViewById(R.id.read_activity_book_mark_btn);// 书签

		mPageInfoLayout = (LinearLayout) findViewById(R.id.read_activity_page_layout);
		mPageNameText = (TextView) findViewById(R.id.read_activity_page_name);
		mPageNumText = (TextView) findViewById(R.id.read_activity_page_num);

		mGallery = (Gallery) findViewById(R.id.read_activity_gallery);
	}

	@SuppressLint("NewApi")
	private void initBook() {// 初始化数据
		// The widget is added hidden, and the content stays GONE until the book reports
		// completion.
		mPageWidget = new PageWidget(this, width, height);
		mContentLayout.addView(mPageWidget);
		mContentLayout.setVisibility(View.GONE);
		// Build.VERSION.SDK is the API level as a string, parsed here; from API 14 the widget
		// draws on a software layer.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mPageWidget.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		}
		// A dialog left over from an earlier call, as after a rotation, is closed before a new one
		// is shown.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		dialog = ProgressDialog.show(this, null, "正在打开书籍，请稍等...");
		Log.e("zzj", "initBook0");
		try {

			// The placeholder page is scaled to the full screen, compressed and copied as a
			// mutable RGB_565 bitmap so that canvases can draw into it.
			mCurPageBitmap = Bitmap.createScaledBitmap(readBitMap(this, R.drawable.point), width,
					height, true);
			mCurPageBitmap= SqliteUtils.compressImage(mCurPageBitmap);
			mCurPageBitmap=mCurPageBitmap.copy(Bitmap.Config.RGB_565, true);
		} catch (Exception e) {
		}

		Log.e("zzj", "initBook1 " + chapter);
		// Both canvases wrap the same bitmap, and setBitmaps below receives that bitmap for both
		// roles, so current and next pages share one buffer.
		mCurPageCanvas = new Canvas(mCurPageBitmap);
		mNextPageCanvas = new Canvas(mCurPageBitmap);

		initDone = false;
		// The page object paginates the chapter and calls BookComplete when it is done; the page
		// local lets the callback tell whether a rotation has replaced it since.
		bookpage = new BookPage(this, width, height, chapter);
		final BookPage page = bookpage;
		bookpage.setmTitle(CatalogActivity.mTitleName);
		bookpage.setBookComplete(new BookComplete() {

			public void initDone() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// A page that a rotation has replaced leaves the new page and its dialog
						// alone.
						if (bookpage != null && bookpage != page) {
							return;
						}
						if (dialog != null) {
							dialog.dismiss();
							dialog = null;
						}
						if(bookpage==null){
							return;
						}
						mContentLayout.setVisibility(View.VISIBLE);
						initDone = true;
						// The background is applied only now that the page exists, and then the
						// first page is drawn.
						bookpage.setBgBitmap(SqliteUtils.compressImage(readBitMap(ReadActivity.this,
								bgPageIds[pageIndex])));
						bookpage.draw(mCurPageCanvas);

						// An empty stored bookmark shows the add-mark look and a stored one shows
						// the remove-mark look, the same states addBookMark sets.
						if (TextUtils.isEmpty(mPageInfo.bookMarkStr))
							mAddBookMarkBtn.setBackgroundResource(R.drawable.book_mark_btn_selector);
						else
							mAddBookMarkBtn.setBackgroundResource(R.drawable.book_unmark_btn_selector);

						initData();

						Log.i(TAG, "mNowMar=" + mNowMark +",mNowPercent="+mNowPercent);

						// Reopens at the page holding mNowMark; getPageNumber returns 0 for a null
						// or unfound mark, and jumpToBookMark then does nothing.
						jumpToBookMark(getPageNumber(mNowMark,mNowPercent));
					}
				});
			}
		});
		mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);

		// 设置翻页监听
		mPageWidget.setOnTouchListener(new OnTouchListener() {

			
			public boolean onTouch(View v, MotionEvent event) {
				// Events are ignored until initDone, and also when the listener is attached to a
				// different view.
				if (v == mPageWidget && initDone) {

					if (event.getAction() == MotionEvent.ACTION_UP) {
						Log.i("ReadActivity", "ACTION_UP:" + event.getX() + "," + event.getY());
					}

					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						Log.i("ReadActivity", "ACTION_MOVE:" + event.getX() + "," + event.getY());
					}

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						Log.i("ReadActivity", "ACTION_DOWN:" + event.getX() + "," + event.getY());
						// A new press cancels any running curl, sets the drag corner from the
						// touch point and draws the current page before turning. With no previous
						// or next page, false is returned before doTouchEvent, so the widget does
						// not animate this press.
						mPageWidget.abortAnimation();
						mPageWidget.calcCornerXY(event.getX(), event.getY());
						bookpage.draw(mCurPageCanvas);
						if (mPageWidget.DragToRight()) {
							if (!bookpage.prePage()) {
								return false;
							}
							bookpage.draw(mNextPageCanvas);
						}else {
							if (!bookpage.nextPage()) {
								return false;
							}
							bookpage.draw(mNextPageCanvas);
						}
						// Each turn records the new page's mark and percent, so a rotation reopens
						// here.
						mNowMark = bookpage.getBookMark();// 保存当前书签内容
						mNowPercent = bookpage.getPercent();
						mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);
					}

					// Every event, not only the press, feeds the curl animation, and speech is
					// stopped each time.
					boolean bresult = mPageWidget.doTouchEvent(event);

					//停止朗读
					stop();

					// currPageList is rebuilt to hold 0 through mCurrentNum - 1; on page 5 it has
					// five entries.
					mCurrentNum = bookpage.getPageCurrentNum();
					currPageList = new ArrayList<>();
					for(int i=0;i<mCurrentNum;i++){
						currPageList.add(i);
					}

					Message message = new Message();
					message.what = GONEXTPAGE;
					mHandler.sendMessage(message);

					//开启线程，延时朗读
					if (isSpeakIng) {
						isSpeakIng = false;
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								Message m = new Message();
								m.what = START_SPEAK;
								mHandler.sendMessage(m);
								isSpeakIng = true;
							}
						}, 900);
					}

					return bresult;
				}
				return false;
			}
		});
	}

	/**
	 * 读取图片资源
	 * 
	 * @param context
	 * @param resId
	 * @return
	 */
	public static Bitmap readBitMap(Context context, int resId) {
		// Decodes a drawable at reduced cost: RGB_565 uses two bytes per pixel and inSampleSize 6
		// asks for about a sixth of each dimension. decodeStream returns null when decoding fails.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		opt.inSampleSize=6;
		// 获取资源图片
		InputStream is = context.getResources().openRawResource(resId);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	
	/**
	 * One handler serves the toolbar buttons and the popup's buttons, chosen by view id.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.read_activity_book_text_size_btn:// 文字大小
				// getPopWindow toggles: it closes an open popup, or it builds a new one, which is
				// then shown below the button.
				getPopWindow();
				if (mPopupWindow != null) {
					mPopupWindow.showAsDropDown(v);
				}
				break;

			case R.id.pop_aloud_text://语音朗读
				// When mTts is null, as after onInit cleared it, the button only closes the popup.
				if (mTts != null) {
					if (isSpeakIng) {
						// Clearing resumeSpeaking stops a pending speakDelayed from turning reading
						// back on.
						resumeSpeaking = false;
						stop();
						((TextView) v).setText("自动朗读");
						isSpeakIng = false;
					} else {//开启朗读
						// Start goes through the handler's START_SPEAK, whose speak call sets
						// isSpeakIng.
						Message msg = new Message();
						msg.what = START_SPEAK;
						mHandler.sendMessage(msg);
						((TextView) v).setText("停止朗读");
					}
				}
				// While the popup is open, this call closes it.
				getPopWindow();
				break;
			case R.id.pop_large_text://大
				// The font size is applied on the UI thread, which also draws and turns the page, and
				// BookPage redraws the page bitmap; the widget then repaints.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						bookpage
								.setFontSize(getResources().getDimensionPixelOffset(R.dimen.dp_30));
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mPageWidget.postInvalidate();
							}
						});
					}
				});
				break;

			// Same as the large size, with dp_25.
			case R.id.pop_mid_text:// 中
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						bookpage
								.setFontSize(getResources().getDimensionPixelOffset(R.dimen.dp_25));
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mPageWidget.postInvalidate();
							}
						});
					}
				});
				break;

			// Same as the large size, with dp_20.
			case R.id.pop_small_text://小
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						bookpage
								.setFontSize(getResources().getDimensionPixelOffset(R.dimen.dp_20));
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mPageWidget.postInvalidate();
							}
						});
					}
				});
				break;

			case R.id.read_activity_book_mark_btn:// 书签
				addBookMark();
				break;

			// Leaving stops speech, cancels a pending gallery jump and detaches page touch
			// handling. After 800 ms it saves the position, releases resources and finishes with
			// result 5.
			case R.id.read_activity_catalog_shuyuan_btn:// 跳转书源
				stop();
				if(jumpRunnable!=null){
					mHandler.removeCallbacks(jumpRunnable);
				}
				mGallery.setOnItemClickListener(null);
				if(mPageWidget!=null){
					mPageWidget.setOnTouchListener(null);
				}
				mHandler.postDelayed(new Runnable(){
					public void run() {
						setResult(5);
						recycle();
						finish();
					}

				},800);
				break;
			// Same exit as the source button, with result 6.
			case R.id.read_activity_catalog_catalog_btn:// 跳转目录
				stop();
				if(jumpRunnable!=null){
					mHandler.removeCallbacks(jumpRunnable);
				}
				mGallery.setOnItemClickListener(null);
				mPageWidget.setOnTouchListener(null);
				mHandler.postDelayed(new Runnable(){
					public void run() {
						Log.i(TAG,"有滚动");
						setResult(6);
						recycle();
						finish();
					}

				},800);
				break;

		}
	}

	/**
	 * 书签添加和删除
	 * 
	 */
	@SuppressLint("SimpleDateFormat")
	private void addBookMark() {
		// The current page's mark toggles. If it equals the stored bookmark, the bookmark is
		// cleared; otherwise it is stored unless its MD5 matches mOldMark. Changes stay in
		// mPageInfo until recycle saves the whole record.
		String bookMark = bookpage.getBookMark();

		//保存 Md5 加密后的字符串
		String newBookStrNum = Params.MD5(bookMark);
		String oldBookNum = null;

		// An empty mark never matches here, so it falls through to the add path.
		if (!TextUtils.isEmpty(bookMark)&&bookMark.equals(mPageInfo.bookMarkStr)) {
			mPageInfo.bookMarkStr = "";
			mOldMark = "";
			Toast.makeText(ReadActivity.this, "成功删除书签", Toast.LENGTH_SHORT).show();
			mAddBookMarkBtn.setBackgroundResource(R.drawable.book_mark_btn_selector);

			return;
		}

		mAddBookMarkBtn.setBackgroundResource(R.drawable.book_unmark_btn_selector);

		// mOldMark is null until the first add; while it is null, oldBookNum stays null and the
		// duplicate check is skipped.
		if (mOldMark != null) {
			oldBookNum = Params.MD5(mOldMark);
		}

		if (!TextUtils.isEmpty(oldBookNum)) {
			if (oldBookNum.equals(newBookStrNum)) {//看是否已经存在
				Toast.makeText(ReadActivity.this, "书签已存在", Toast.LENGTH_SHORT).show();
				return;
			}
		}

		//获取书签时间
		SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String time = formatDate.format(new Date());

		//获取当前书签进度百分比
		float percent = bookpage.getPercent();

		//保存数据
		mPageInfo.bookMarkStr = bookMark;
		mPageInfo.bookMarkDate = time;
		mPageInfo.bookMarkPercent = percent;

		mOldMark = bookMark;
		Toast.makeText(ReadActivity.this, "成功添加书签", Toast.LENGTH_SHORT).show();

	}

	/**
	 * A null PageInfo is not saved, and storage is keyed by the current catalog title.
	 */
	private void savePageInfo(PageInfo pageInfo) {
		if (pageInfo != null)
			SqliteUtils.savePageInfoByBookNameToShp(CustomApplication.getInstance(),
					CatalogActivity.mTitleName, pageInfo);
	}

	/**
	 * Same shutdown as the catalog button with result 6, but the finish comes after 1000 ms. The
	 * super call is not made, so back leaves only through this delayed finish.
	 */
	public void onBackPressed() {
		stop();

		if(jumpRunnable!=null){
			mHandler.removeCallbacks(jumpRunnable);
		}
		if(mGallery!=null){
			mGallery.setOnItemClickListener(null);
		}
		if(mPageWidget!=null){
			mPageWidget.setOnTouchListener(null);
		}
		mHandler.postDelayed(new Runnable(){
			public void run() {
				setResult(6);
				recycle();
				finish();
			}

		},1000);
	}

	/**
	 * 显示厂家和调整屏幕亮度
	 */
	private void getPopWindow() {
		// mPopupWindow doubles as the open flag; the dismiss listener also nulls it, so a popup
		// closed by an outside touch is rebuilt on the next call.
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		} else {
			initPopWindow();
		}
	}

	/**
	 * 初始化PopWindow
	 */
	private void initPopWindow() {
		// Built fresh on each opening, so the image, slider and read-aloud fields below always
		// refer to views of the latest popup.
		View popView = getLayoutInflater().inflate(R.layout.book_popwindow, null, false);
		mPopupWindow = new PopupWindow(popView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				true);
		mPopupWindow.setFocusable(true);
		popView.setFocusable(true);
		popView.setFocusableInTouchMode(true);//监听返回按钮往往需要视图获得焦点
		// A touch on the popup's own view closes it; returning false leaves the event unconsumed.
		popView.setOnTouchListener(new OnTouchListener() {

			
			public boolean onTouch(View v, MotionEvent event) {
				if (mPopupWindow != null && mPopupWindow.isShowing()) {
					mPopupWindow.dismiss();
					mPopupWindow = null;
				}
				return false;
			}
		});

		// Back closes the popup, and every key is consumed because true is returned for all of
		// them.
		popView.setOnKeyListener(new OnKeyListener() {

			
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && mPopupWindow != null) {
					Log.i("ReadActivity", "返回键");
					mPopupWindow.dismiss();
					mPopupWindow = null;
				}
				return true;
			}
		});

		mPopupWindow.setOnDismissListener(new OnDismissListener() {

			
			public void onDismiss() {
				mPopupWindow = null;
			}
		});

		mBgImage_00 = (ImageView) popView.findViewById(R.id.pop_image_00);// 背景图片
		mBgImage_01 = (ImageView) popView.findViewById(R.id.pop_image_01);// 背景图片
		mBgImage_02 = (ImageView) popView.findViewById(R.id.pop_image_02);// 背景图片
		mBgImage_03 = (ImageView) popView.findViewById(R.id.pop_image_03);// 背景图片
		mBgImage_04 = (ImageView) popView.findViewById(R.id.pop_image_04);// 背景图片

		mBgImages = new ImageView[] { mBgImage_00, mBgImage_01, mBgImage_02, mBgImage_03,
			mBgImage_04 };
		for (ImageView view : mBgImages) {
			view.setOnClickListener(new ButtonBgChangOnClickListener(view, mBgImages));
		}

		// Highlights the saved background, which also redraws the pages. Because the image views
		// are new, changViewBg's identity check does not skip this call.
		changViewBg(mBgImages[currentBgPageId], mBgImages);//显示当前背景最佳并隐藏其他背景

		// 调整亮度
		mSeekBar = (SeekBar) popView.findViewById(R.id.pop_seek_bar);
		mSeekBar.setMax(MAX_NUM);// 设置最大值
		// This writes the system brightness mode, whereas the slider only changes this window's
		// brightness.
		if (getScreenMode() != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
			setScreenMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);// 设置成手动模式
		}

		// The slider starts at the system brightness unless the user chose a different value
		// earlier; with the system at 120 and a stored 200, it starts at 200.
		if (currentBrightness == 0 || currentBrightness == getScreenBrightness()) {
			mSeekBar.setProgress(getScreenBrightness());
		} else {
			mSeekBar.setProgress(currentBrightness);
		}

		mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			
			// The window still receives 0, but the stored value becomes 1 so that
			// currentBrightness 0 keeps meaning never set.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setScreenBrightness(progress);
				currentBrightness = progress;
				if (progress == 0) {
					currentBrightness = 1;
				}
			}
		});

		mAloudBtn=(TextView) popView.findViewById(R.id.pop_aloud_text);
		popView.findViewById(R.id.pop_small_text).setOnClickListener(this);
		popView.findViewById(R.id.pop_mid_text).setOnClickListener(this);
		popView.findViewById(R.id.pop_large_text).setOnClickListener(this);
		mAloudBtn.setOnClickListener(this);
	}

	/**
	 * 设置背景图片的透明度
	 * 
	 * @param changeView
	 *            背景图片被选中
	 * @param views
	 */
	private void changViewBg(View changeView, View[] views) {
		// Selecting a background stores its index in pageIndex, currentBgPageId and
		// mPageInfo.mPageId, highlights it and clears the other images. It also redraws both
		// canvases, the widget and the gallery background. Clicking the image that is already
		// selected does nothing.
		if (this.changeView == changeView)
			return;

		for (int i = 0; i < views.length; i++) {
			if (views[i] == changeView) {
				this.changeView = changeView;
				pageIndex = i;
				views[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.bgcolor_press));
				currentBgPageId = i;
				bookpage.setBgBitmap(SqliteUtils.compressImage(readBitMap(this, bgPageIds[i])));
				mGallery.setBackgroundResource(bgPageIds[pageIndex]);
				bookpage.draw(mCurPageCanvas);
				bookpage.draw(mNextPageCanvas);
				mPageWidget.invalidate();

				mPageInfo.mPageId = i;
			} else {
				views[i].setBackgroundColor(0);
			}
		}
	}

	/**
	 * 背景点击事件
	 * 
	 */
	private class ButtonBgChangOnClickListener implements OnClickListener {
		private View view;
		private View views[];

		public ButtonBgChangOnClickListener(View view, View[] views) {
			this.view = view;
			this.views = views;
		}

		public void onClick(View v) {
			changViewBg(view, views);
		}
	};

	/**
	 * 获取当前屏幕模式，是自动或手动模式。
	 * 
	 * @return
	 */
	private int getScreenMode() {
		// Returns 0 when the setting can't be read.
		int screenMode = 0;
		try {
			screenMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return screenMode;
	}

	/**
	 * 获取当前屏幕亮度值。屏幕亮度为0 - 255
	 * 
	 * @return
	 */
	private int getScreenBrightness() {
		// Returns 0 when the setting can't be read.
		int nowBrightnessValue = 0;
		try {
			nowBrightnessValue = Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("ReadActivity", "当前屏幕亮度：" + nowBrightnessValue);
		return nowBrightnessValue;
	}

	/**
	 * 设置屏幕模式。
	 * 
	 * @param mode
	 *            - Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC ：自动设置。
	 *            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL ：手动设置。
	 */
	private void setScreenMode(int mode) {
		// Any exception from writing the system setting is printed and ignored.
		try {
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
					mode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置当前屏幕亮度值。屏幕亮度值为0 - 255，要注意屏幕原有的模式，要将模式设置为手动模式
	 * 
	 * @param brightness
	 *            - 屏幕亮度值。
	 */
	private void setScreenBrightness(int brightness) {
		Window localWindow = getWindow();
		LayoutParams params = localWindow.getAttributes();
		// Window brightness is a fraction: progress 128 gives 128 / 255, about 0.50.
		params.screenBrightness = brightness / (float) MAX_NUM;
		localWindow.setAttributes(params);
	}

	/**
	 * 初始化章节
	 */
	private void initChapter() {
		// Loads chapter 0 of the current title from CatalogActivity's text buffer, which recycle
		// clears later.
		chapter = IOHelper.getChapter(0, CatalogActivity.mTitleName, CatalogActivity.builder);
	}

	
	protected void onStop() {
		super.onStop();
		// Speech stops whenever the activity stops being visible; isSpeakIng is left unchanged.
		if (mTts != null) {
			stop();
		}
	}

	
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is skipped, so the first gallery entry never triggers a jump.
		if(position==0){
			return;
		}
		stop();
		if(isSpeakIng){
			resumeSpeaking = true;
			isSpeakIng = false;
		}

		mPageInfoLayout.setVisibility(View.VISIBLE);
		mPageNameText.setText(CatalogActivity.mTitleName);

		// Shows the selected number as the page label while the gallery moves.
		mPageNumText.setText("第"+position+"页");
		Log.i(TAG, "底部按钮---------->"+position);

		// Selection is debounced. JumpRunnable jumps only if the gallery still rests on the same
		// position after 1000 ms, so scrolling past many pages causes one jump.
		mHandler.removeCallbacks(jumpRunnable);
		jumpRunnable = new JumpRunnable(position);
		mHandler.postDelayed(jumpRunnable, 1000);
	}

	/**
	 * Compares the target with the page counter: a larger target jumps forward, and any other
	 * target, including the current page, jumps backward.
	 */
	private class JumpRunnable implements Runnable{
		private int position;
		public JumpRunnable(int position){
			this.position = position;
		}
		public void run(){
			if(position==mGallery.getSelectedItemPosition()){
				mPageInfoLayout.setVisibility(View.GONE);
				if(bookpage!=null){
					int caret = bookpage.getPageCurrentNum();
					if(position>caret){
						jumpToBookMark(position);
					}else{
						jumpToBookMarkFromRight(position);
					}
				}
				Log.i(TAG, "底部按钮"+position);
			}
		}
	}
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * 翻到后面页时，模拟手势跳转到指定页面
	 * 
	 * @param num
	 *            large - caret
	 */
	private void jumpToBookMark(final int num) {
		// Page 0 means no target. The worker thread only sends MARKNUM, and the handler does the
		// paging on the main thread.
		Log.i(TAG, "jumpToBookMark-----------" + num);

		if (num == 0) {
			return;
		}
		//开启线程执行
		new Thread(new Runnable() {

			
			public void run() {
				Message mes = new Message();
				mes.obj = num;
				mes.what = MARKNUM;
				mHandler.sendMessage(mes);
				Log.i(TAG, "new thread-----------");
			}
		}).start();
	}

	/**
	 * 翻到前面页时，模拟手势跳转到指定页面
	 * 
	 * @param num
	 *            large - caret
	 */
	private void jumpToBookMarkFromRight(final int num) {
		// Same as jumpToBookMark, but sends MARK_NUM_RIGHT.
		if(num == 0){
			return;
		}

		new Thread(new Runnable() {

			
			public void run() {
				Message mes = new Message();
				mes.obj = num;
				mes.what = MARK_NUM_RIGHT;
				mHandler.sendMessage(mes);
			}
		}).start();
	}

	/**
	 * 获取指定书签内容
	 * @param mark
	 * @param percent
	 * @return
	 */
	private int getPageNumber(String mark, float percent) {
		// Finds the 1-based page whose text contains the trimmed mark, searching a window around
		// the stored percent. Page texts are appended cumulatively, so a mark that spans a page
		// break is found at the page where it ends. Returns 0 when the mark is null or not found.
		int temp=0;
		if(mark==null){
			return temp;
		}
		Log.i(TAG, mark);

		//获取当前阅读位置百分比
		double pe = percent;
		Vector<Vector<String>> pageVeVe =  bookpage.getPagesVeVe();
		//获取总页数
		int pageSum = pageVeVe.size();

		//定位到指定页面，往前或往后5页
		int page = (int) Math.ceil(pe * pageSum);
		int first = page-5;
		if(page<10){
			first = 0;
		}
		int last = page+5;
		// With fewer than five pages, or a window past the end, the scan stops at pageSum; 3 pages
		// scan indexes 0 to 2.
		if(pageSum-5<0 || last>pageSum){
			last = pageSum;
		}

		StringBuilder sb = new StringBuilder();
		for (int i = first; i < last; i++) {
			for(String pageStr : pageVeVe.get(i)){
				sb.append(pageStr);
			}
			if(sb.length()>0){
				if(sb.toString().contains(mark.trim())){
					temp = i+1;
					Log.i(TAG, "书签所在的页码：" + temp);
					sb.delete(0, sb.length()-1);
					break;
				}
			}
		}

		return temp;
	}

	/**
	 * Saves the reading position, releases speech, the page and the bitmaps, then empties and
	 * drops CatalogActivity's shared text buffer. The exit paths call it before finish, and
	 * onDestroy calls it again; by then bookpage is null, so nothing is saved twice and the null
	 * checks skip released objects.
	 */
	private void recycle() {
		getBookMarkInfo();

		releaseResources();

		//初始化章节
		if(CatalogActivity.builder!=null&&CatalogActivity.builder.length()>0){
			CatalogActivity.builder.delete(0, CatalogActivity.builder.length());
			CatalogActivity.builder = null;
		}
	}

	/**
	 * 获取当前DB阅读位置
	 */
	private void getBookMarkInfo(){
		// Without a page object there is no position to record.
		if(bookpage==null){
			return;
		}
		//获取当前DB阅读位置
		String continueStr = bookpage.getBookMark();// 保存当前书签内容
		// The continue fields are what onCreate reads on the next default opening.
		mPageInfo.continueStr = continueStr;
		mPageInfo.continuePercent=bookpage.getPercent();// 保存书签百分比

		Log.i(TAG, "续读内容：" + mPageInfo);

		//保存阅读记录
		if(mPageInfo.mBookName!=null){
			savePageInfo(mPageInfo);
		}
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "--------------->onDestroy");
		// Speech is shut down and the dialog closed before recycle; a dialog still showing when
		// the activity is destroyed would leak its window.
		if(mTts!=null){
			stop();
			mTts.shutdown();
			mTts=null;
		}

		if(dialog!=null){
			dialog.dismiss();
			dialog=null;
		}

		recycle();
		super.onDestroy();
	}

	/**
	 * The completion callback is cleared before the page is recycled, and each object is nulled
	 * after release so a later call skips it.
	 */
	private void releaseResources() {
		if (mTts != null) {
			isSpeakIng=false;
			mTts.stop();
			mTts.shutdown();
			mTts = null;
		}

		if(jumpRunnable!=null){
			jumpRunnable=null;
		}

		if (bookpage != null) {
			bookpage.setBookComplete(null);
			bookpage.recycle();
			bookpage = null;
		}

		if (mCurPageCanvas != null) {
			mCurPageCanvas = null;
		}
		if (mNextPageCanvas != null) {
			mNextPageCanvas = null;
		}

		if (mPageWidget != null) {
			mPageWidget.recycle();
			mPageWidget = null;
		}
		// 重置该位图
		if (mCurPageBitmap != null && !mCurPageBitmap.isRecycled()) {
			mCurPageBitmap.recycle();
			mCurPageBitmap = null;
		}
	}

	@Override
	protected void onPause() {

		// 是在停止朗读
		if (mTts != null && mTts.isSpeaking()) {
			stop();

			isSpeakIng = false;
		}

		super.onPause();
	}

	public void speak(String ReadString){
		if (mTts != null) {
			// QUEUE_FLUSH drops any queued text, so only the current page is read; isSpeakIng is
			// set without waiting for playback.
			mTts.speak(ReadString, TextToSpeech.QUEUE_FLUSH, null, TAG);
			isSpeakIng = true;
		}
	}

	/**
	 * Returns true for a click within 1000 ms of the last accepted one. Only accepted clicks reset
	 * lastClickTime, so repeated rapid clicks stay rejected until a full second has passed since
	 * the last accepted click.
	 */
	public synchronized boolean isFastClick() {
		boolean isClick=true;
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		if (timeD < 1000) {
			isClick=true;
		} else {
			Log.i(TAG,"时间："+time+",old:"+lastClickTime);
			lastClickTime = time;
			isClick=false;
		}
		return isClick;
	}
}
