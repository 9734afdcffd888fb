/*
 * Shows a book's table of contents and opens the reader on the chosen chapter. initData opens the
 * search engine for the path passed in the launch intent and builds the BookMenu.
 * getBookCatalogText then turns its entries into sorted BookInfo rows and reorders the menu to
 * match, so row n and sub-entry n refer to the same chapter. A tap or "continue" loads that
 * entry's text into the static builder and starts ReadActivity, and the last tapped row is kept in
 * SharedPreferences for the next "continue". The engine is released in onDestroy.
 */
package com.garsavel.jxwbook.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.promeg.pinyinhelper.Pinyin;
import com.welsara.engine.jhtsearch.BookMenu;
import com.welsara.engine.jhtsearch.SearchEngine;
import com.garsavel.jxwbook.R;
import com.garsavel.jxwbook.adapter.CatalogAdapter;
import com.garsavel.jxwbook.bean.BookFileInfo;
import com.garsavel.jxwbook.bean.BookInfo;
import com.garsavel.jxwbook.util.HanziComparator;
import com.garsavel.jxwbook.util.Params;
import com.garsavel.jxwbook.util.SortUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CatalogActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{

	private static final String TAG = "CatalogActivity";

	private static final String DEFAULT_GROUP_NAME = "#";

	private Button mContinueBtn;
	private TextView mBookNameTv;
	private Button mBookMark;
	private Button mBookShelfBtn;
	private Button mCatalogBtn;
	private ListView mCatalogListView;
	private int mPosition;
	private BookMenu mBookMenu;

	/**
	 * Static and replaced on every chapter open, so the latest chapter text stays reachable
	 * without an instance of this activity.
	 */
	public static  StringBuilder builder=new StringBuilder();
	private String mPackName;
	private CatalogAdapter mCatalogAdapter;

	private List<BookInfo> mBookInfos;

	private boolean isLeft;
	private Intent mIntent;
	/**
	 * Static title of the chapter last opened, set just before the reader starts.
	 */
	public static String mTitleName;
	private SharedPreferences sharedPreferences;

	private BookFileInfo mBookFileInfo;

    private SearchEngine eng;

    private String path;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// 去掉信息栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 全屏显示
		Window myWindow = this.getWindow();
		myWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_catalog);
		// initData runs before init because initViews and setDataToViews read mPackName and
		// mCatalogAdapter, which it sets.
		initData();
		init();
		if (Params.isScreenChange(this)){
            setCoverImage();
        }
	}

	private void setCoverImage() {
        mImageView = (ImageView) findViewById(R.id.catalog_cover_image);
        if (eng != null){
            // getPackIcon bytes go through setCover, so a missing or undecodable icon leaves the
            // view with a null bitmap.
            mImageView.setImageBitmap(setCover(eng.getPackIcon()));
        }
    }

	private void init()
	{
		initViews();
		setDataToViews();
		setListener();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Inflates the layout again and rebinds it to the same adapter and data; the cover is set
		// only for landscape.
		setContentView(R.layout.activity_catalog);
		init();
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setCoverImage();
		}
	}

	private void initData(){
        builder = new StringBuilder();
        mBookInfos = new ArrayList<>();
        mIntent = getIntent();
        mBookFileInfo = (BookFileInfo) mIntent.getSerializableExtra("BookFileInfo");
        path = mBookFileInfo.bookPath;
        // One preferences file per book name, so each book keeps its own continue position.
        sharedPreferences = getSharedPreferences("continue"+mBookFileInfo.name, MODE_PRIVATE);

        // Made before the engine is opened, so the 书签 and 目录 tabs work on an empty list when the
        // book's file is missing.
        mCatalogAdapter = new CatalogAdapter(this, mBookInfos, true);

        int retries = 0;
        Log.i(TAG, path);
        eng = SearchEngine.getInstance(path);
        // 引擎获取失败时最多重试5次
        while (null == eng && retries < 5){
            eng = SearchEngine.getInstance(path);
            retries++;
        }
        if(null == eng){
            Log.i(TAG, "temp(): null == eng");
            Toast.makeText(this, "缺少文件："+path, Toast.LENGTH_LONG).show();
        // Returning here leaves mPackName and mBookMenu null and mIntent still the launch intent;
        // the title shows null text and taps open nothing because getBookContentByIndex returns
        // null for a null menu.
        return;
        }
        mPackName = eng.getPackName();
        mBookMenu = BookMenu.build(eng);
        //目录的总的数据
        getBookCatalogText(mBookMenu);

        // Replaces the launch intent; the same Intent object is reused and its isCatalog extra
        // overwritten for every chapter opened.
        mIntent = new Intent(this,ReadActivity.class);
    }

	private void initViews()
	{
		mContinueBtn = (Button) findViewById(R.id.catalog_xudu_btn);
		mBookNameTv = (TextView) findViewById(R.id.catalog_book_name);
		mBookMark = (Button) findViewById(R.id.catalog_book_mark_book);
		mBookShelfBtn = (Button) findViewById(R.id.catalog_shuyuan_btn);
		mCatalogBtn = (Button) findViewById(R.id.catalog_book_catalog_btn);
		mCatalogListView = (ListView) findViewById(R.id.catalog_list_view);
		findViewById(R.id.catalog_back_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				CatalogActivity.this.finish();
			}
		});
		// The contents tab starts selected; changeBtnBg reads this flag.
		isLeft = true;
		changeBtnBg(mCatalogBtn,mBookMark);
	}

	private void setDataToViews()
	{
		mBookNameTv.setText(mPackName);
		mCatalogListView.setAdapter(mCatalogAdapter);
	}

	private void setListener()
	{
		mBookMark.setOnClickListener(this);
		mCatalogBtn.setOnClickListener(this);
		mContinueBtn.setOnClickListener(this);
		mBookShelfBtn.setOnClickListener(this);
		mCatalogListView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// 继续阅读
			case R.id.catalog_xudu_btn:
				continueReading();
				break;
			// 返回书架
			case R.id.catalog_shuyuan_btn:
				this.finish();
				break;
			// 查看书签
			case R.id.catalog_book_mark_book:
				// Same adapter and row list in bookmark mode; setting the adapter again makes the
				// list redraw in that mode.
				mCatalogAdapter.setCatalog(false);
				mCatalogListView.setAdapter(mCatalogAdapter);
				isLeft = false;
				changeBtnBg(mCatalogBtn,mBookMark);
				break;
			//查看目录
			case R.id.catalog_book_catalog_btn:
				mCatalogAdapter.setCatalog(true);
				mCatalogListView.setAdapter(mCatalogAdapter);
				isLeft = true;
				changeBtnBg(mCatalogBtn,mBookMark);
				break;
			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if(mCatalogAdapter.isCatalog()){
			// Tells the reader whether the row came from the contents view (1) or the bookmark
			// view (0).
			mIntent.putExtra("isCatalog",1);
		}else{
			mIntent.putExtra("isCatalog",0);
		}

		if (mBookInfos.size() > mPosition) {
			mTitleName = mBookInfos.get(position).bookName;
		}

		if(builder!=null&&builder.length()>0){
			// Empties the old chapter text before the builder is replaced.
			builder.delete(0, builder.length());
		}
		mPosition = position;
		builder = getBookContentByIndex(eng,mBookMenu,position);
		
		Log.e(TAG, "内容buidler:"+builder+",eng="+eng+",mBookMenu="+mBookMenu);
		if(builder != null){
		    // Disabled so a second tap cannot start another reader; onPause turns the list back
		    // on.
		    mCatalogListView.setEnabled(false);
		    // Only taps save the position; continueReading reads it and does not write it.
		    saveContinueNum();
		    startActivityForResult(mIntent, 0);
        }
    }

    private void continueReading() {

        // -1 means nothing was saved and becomes the first row; a saved value of 3 opens row 3.
        int continueNum = sharedPreferences.getInt("position", -1);
        Log.i(TAG, "续读的值：" + continueNum);

        mIntent.putExtra("isCatalog",1);
        if (-1 == continueNum){
            continueNum = 0;
        }
        mPosition = continueNum;
        if (mBookInfos.size() > mPosition) {
            mTitleName = mBookInfos.get(mPosition).bookName;
        }
        if (null != builder && builder.length() > 0){
            builder.delete(0, builder.length());
        }
        builder = getBookContentByIndex(eng, mBookMenu, mPosition);
        if (null != builder){
            mCatalogListView.setEnabled(false);
            // Request code 6, against 0 for a tap; onActivityResult handles both the same way.
            startActivityForResult(mIntent, 6);
        }

    }

    private void saveContinueNum(){
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("position", mPosition);
        edit.commit();
        Log.i(TAG, "续读保存的值：" + mPosition);
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Closes any child activity started with a request code equal to the result code, so
        // result 0 or 6 also closes that reader; result 5 then also closes this catalog.
        finishActivity(resultCode);
        if (5 == resultCode){
            finish();
        }
    }

    private String getSearchIndex(SearchEngine eng , String searchStr) {
        int[] ids = eng.search(searchStr);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            builder.append(", " + ids[i]);
        }
        if (0 < ids.length) {
            builder.append("==========搜索出的第一个摘要=============\n");
            builder.append(eng.getSummary(searchStr, ids[0]));
        }
        return builder.toString();
    }

    /**
     * Returns null only when the menu is null or has no entries, and the caller then does not open
     * the reader. index must be within the sub-entry list. If the chosen entry has its own
     * sub-entries not shown yet, they are added to mBookInfos and the list is re-sorted.
     */
    private StringBuilder getBookContentByIndex(SearchEngine eng, BookMenu menu, int index) {
		StringBuilder content = new StringBuilder();
		BookMenu entry = null;
		// The null check on the menu comes first; null means there is no content, and callers skip
		// starting the reader.
		if (menu == null || menu.getSubMenuData() == null) {
			return null;
		}
		List<BookMenu> subMenuList = menu.getSubMenuData();
		if (subMenuList != null) {
			entry = subMenuList.get(index);
			Log.i(TAG, "subMenuList：" + subMenuList);

			// 针对树形结构的文件
			if (entry.getSubMenuData() != null && !subMenuList.containsAll(entry.getSubMenuData())) {
				getBookCatalogText(entry);
				// getBookCatalogText has already appended and re-sorted mBookInfos, which the
				// adapter displays.
				mCatalogAdapter.notifyDataSetChanged();
			}
		}

		content.append(eng.getFileContentByIndex(entry.getData().mFileNodeRecord));

		return content;
	}

	private void splitBook(StringBuilder text,String num)
	{
		String filePath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.file_name);
		FileOutputStream fos = null;
		int temp = 0;
		while (!(text.toString().length() < 0))
		{
			try
			{
				fos = new FileOutputStream(new File(filePath + (num+temp)));
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			String content;
			if (text.toString().length() >= 10240)
			{
				content = text.substring(0, 10240);
				text = new StringBuilder(text.subSequence(10240, -1));
			}
			else
			{
				content = text.toString();
			}
			try
			{
				fos.write(content.getBytes());
				fos.flush();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally{
				if (fos != null)
				{
					try
					{
						fos.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
			temp += 1;
		}
	}

	// 获取Book目录的数据
	private void getBookCatalogText(BookMenu menu)
	{
		// Accepts a menu whose entries are shown as rows; mBookMenu must already be set, since its
		// sub-entries are rebuilt at the end.
		if (mBookInfos == null)
		{
			mBookInfos = new ArrayList<BookInfo>();
		}

		if (menu == null)
		{
			return;
		}

		List<BookMenu> subMenuList = menu.getSubMenuData();
		if (subMenuList != null)
		{
			// Rows are appended to those already listed, so expanding a tree entry adds its
			// children next to the top-level chapters.
			for (BookMenu bookMenu : subMenuList)
			{
				BookInfo bookinfo = new BookInfo();
				bookinfo.bookName = bookMenu.getData().mFileNodeName;
				bookinfo.tempbookName = bookinfo.bookName;
				// Chinese numerals one to nine become two-digit strings in the sort key only; the
				// shown name stays bookName. For example, "第三章" becomes "第33章" before the length
				// step.
				bookinfo.tempbookName=bookinfo.tempbookName.replaceAll("一","11");
				bookinfo.tempbookName=bookinfo.tempbookName.replaceAll("二","22");
				bookinfo.tempbookName=bookinfo.tempbookName.replaceAll("三","33");
				bookinfo.tempbookName=bookinfo.tempbookName.replaceAll("四","44");
				bookinfo.tempbookName=bookinfo.tempbookName.replaceAll("五","55");
				bookinfo.tempbookName=bookinfo.tempbookName.replaceAll("六","66");
				bookinfo.tempbookName=bookinfo.tempbookName.replaceAll("七","77");
				bookinfo.tempbookName=bookinfo.tempbookName.replaceAll("八","88");
				bookinfo.tempbookName=bookinfo.tempbookName.replaceAll("九","99");
				bookinfo.tempbookName = SortUtil.changeIntToSpecifyLength(bookinfo.tempbookName);
				mBookInfos.add(bookinfo);
			}
			// Sorts every row, old and new, so the new rows are ordered among the earlier ones.
			Collections.sort(mBookInfos,new HanziComparator());
			List<BookMenu> chapterList = new ArrayList<>();
			// The rows also hold the entries shown before, so a sub-entry call matches them too.
			List<BookMenu> menus = new ArrayList<>(mBookMenu.getSubMenuData());
			for (BookMenu bk : subMenuList)
				if (!menus.contains(bk))
					menus.add(bk);
			for (BookInfo bookinfo : mBookInfos)
			{
				Log.e("zzj","bookName  "+bookinfo.bookName);
				for (int i = 0; i < menus.size(); i++) {
					BookMenu bk = menus.get(i);
					// Entries are matched back to the sorted titles by exact name, each entry to
					// one title, so entries that share a title keep one row each.
					if (bk.getData().mFileNodeName.equals(bookinfo.bookName) && !chapterList.contains(bk))
					{
						chapterList.add(bk);
						break;
					}
				}
			}
			// The menu's entry list now follows the sorted rows, so the index of a tapped row
			// selects the same entry in getBookContentByIndex.
			mBookMenu.setSubMenuData(chapterList);
		}
	}

	/**
	 * Orders rows by the key from getPinyin, comparing plain strings.
	 */
	class MyComparator implements Comparator<BookInfo>{
	    @Override
	    public int compare(BookInfo a, BookInfo b) {
	    	return getPinyin(a.bookName).compareTo(getPinyin(b.bookName));
	    }
	}


	// 是否是汉字
	private boolean isChinese(String str) {
		if (TextUtils.isEmpty(str))
			return false;
		// True only when every character is in the CJK range U+4E00 to U+9FA5, so a one-character
		// string tests one character.
		return str.matches("^[\u4E00-\u9FA5]+$");
	}

	// 获取拼音
	private String getPinyin(String str) {
		// Builds an upper-case key: Chinese characters become their pinyin, letters and digits are
		// upper-cased, other characters stay as they are.
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(str)) {
			char[] array = str.trim().toCharArray();
			for (int i = 0; i < array.length; i++) {
				String temp=Character.toString(array[i]);
				if(isChinese(temp)){
					sb.append(Pinyin.toPinyin(array[i]).toUpperCase());
				}else if(isLetter(temp)){
					sb.append(Character.toString(array[i]).toUpperCase());
				}else {
					sb.append(Character.toString(array[i]));
				}
			}
		}
		if(DEFAULT_GROUP_NAME.equals(getLetter(str))){
			// A title whose first character is neither a letter, digit nor Chinese gets a leading
			// "~", which sorts after digits and letters; "-x" gives "~-X", while "abc" gives
			// "ABC".
			sb.insert(0,"~");
		}
		return sb.toString();
	}

	// 获取首字母
	private String getLetter(String str) {
		// Returns the upper-cased first letter or digit, the first letter of a Chinese character's
		// pinyin, or "#" for anything else or an empty string.
		String firstStr = DEFAULT_GROUP_NAME;
		if (!TextUtils.isEmpty(str)) {
			String first=String.valueOf(str.charAt(0));
			if(isLetter(first)){
				firstStr= first.toUpperCase();
			}else if(isChinese(first)){
				firstStr=String.valueOf(Pinyin.toPinyin(first.charAt(0)).charAt(0)).toUpperCase();
			}
		}
		return firstStr;
	}

	// 是否是字母
	private boolean isLetter(String str) {
		if (TextUtils.isEmpty(str))
			return false;
		// Despite the name, digits also match.
		return str.matches("^[a-zA-Z0-9]+$");
	}

    private ImageView mImageView;

    private Bitmap setCover(byte[] bytes){
		Bitmap bitmap;
		// A null array gives a null bitmap; decodeByteArray also returns null for bytes it cannot
		// decode.
		if (null == bytes){
		    return null;
        }
		bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		return bitmap;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Re-enables the list disabled when the reader was opened, since starting the reader
		// pauses this activity.
		mCatalogListView.setEnabled(true);
	}

	/**
	 * 改变控件的状态
	 * @param btn1
	 * @param btn2
     */
	private void changeBtnBg(Button btn1,Button btn2){
		// isLeft true marks the contents button (btn1) as pressed and bookmarks (btn2) as normal;
		// false is the reverse.
		if(isLeft){
			btn1.setBackgroundResource(R.drawable.b2_press);
			btn2.setBackgroundResource(R.drawable.b3_normal);
		}else{
			btn1.setBackgroundResource(R.drawable.b2_normal);
			btn2.setBackgroundResource(R.drawable.b3_press);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The engine may be null if every open attempt in initData failed.
		if(eng!=null){
			eng.release();
		}
	}
}
