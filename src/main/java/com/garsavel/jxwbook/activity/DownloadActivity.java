/*
 * Lists the books from the application-wide CustomApplication.mBookFileInfos list and lets the
 * user filter it by name. The search button fills mSeekResultList with books whose name contains
 * the keyword and points the adapter at that list. Clearing the search box points the adapter back
 * at the full list. The back button and the title's left button both start MainActivity before
 * this screen closes, and onDestroy releases the adapter.
 */
package com.garsavel.jxwbook.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.garsavel.jxwbook.MainActivity;
import com.garsavel.jxwbook.R;
import com.garsavel.jxwbook.adapter.DownLoadAdapter;
import com.garsavel.jxwbook.application.CustomApplication;
import com.garsavel.jxwbook.bean.BookFileInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载界面
 */
public class DownloadActivity extends BaseActivity implements View.OnClickListener, TextWatcher
{

	private static final String TAG = DownloadActivity.class.getCanonicalName();
	private Button mLeftBtn;
	private Button mRightBtn;
	private EditText mEditText;
	private ListView mDownLoadListView;
	private List<BookFileInfo> mBookFileInfos;
	private DownLoadAdapter mDownLoadAdapter;
	/**
	 * Created on the first search that finds a match and emptied before each new search or when
	 * the box is cleared.
	 */
	private List<BookFileInfo> mSeekResultList;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 去掉信息栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 全屏显示
		Window myWindow = this.getWindow();
		myWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
		initData();
		initViews();
		setDataToView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Inflates the layout again and rebinds the new views to the same adapter, which keeps
		// whatever list it held.
		setContentView(R.layout.activity_download);
		initViews();
		setDataToView();
	}

	private void setDataToView(){
		mLeftBtn.setText("返回");
		mRightBtn.setText("搜索");
		mLeftBtn.setOnClickListener(this);
		mRightBtn.setOnClickListener(this);
		mEditText.addTextChangedListener(this);
		mDownLoadListView.setAdapter(mDownLoadAdapter);
	}

	private void initData(){
		// The shared list is used directly, not copied, so the full list always reflects the
		// application's data.
		mBookFileInfos = CustomApplication.mBookFileInfos;
		mDownLoadAdapter = new DownLoadAdapter(this,mBookFileInfos);
	}

	private void initViews(){
		mLeftBtn = (Button) findViewById(R.id.download_title_bar_left_btn);
		mRightBtn = (Button) findViewById(R.id.download_title_bar_right_btn);
		mEditText = (EditText) findViewById(R.id.download_title_edit_text);
		mDownLoadListView = (ListView) findViewById(R.id.download_list);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.download_title_bar_left_btn:
			{
				// Starts MainActivity first and then closes this screen, so the user lands on the
				// main screen rather than on whatever was below.
				thisToMainActivity();
				finish();
				break;
			}
			case R.id.download_title_bar_right_btn:
			{
				String keyword = mEditText.getText().toString().trim();
				// A keyword that is empty after trimming shows the hint toast instead of
				// searching.
				if(!"".equals(keyword) && !TextUtils.isEmpty(keyword) ){
					Log.i(TAG, "正在查询" + keyword + "数据");
					if(mSeekResultList != null && mSeekResultList.size() > 0) {
						// Resets to the full list and empties earlier results, so results from two
						// searches are not combined.
						mDownLoadAdapter.setmBookFileInfos(mBookFileInfos);
						mSeekResultList.removeAll(mSeekResultList);
						mDownLoadAdapter.notifyDataSetChanged();
					}
					for(BookFileInfo bookFileInfo : mBookFileInfos){
						// Plain substring match on the name; with books "三国" and "红楼", the keyword
						// "三" leaves only "三国".
						if(bookFileInfo.name.contains(keyword)){
							if(mSeekResultList == null) {
								mSeekResultList = new ArrayList<>();
							}
							mSeekResultList.add(bookFileInfo);
						}
					}
					if(mSeekResultList != null && mSeekResultList.size() > 0){
						mDownLoadAdapter.setmBookFileInfos(mSeekResultList);
						mDownLoadAdapter.notifyDataSetChanged();
					}else{
						// With no match the adapter keeps the full list set just above, or its
						// previous list if there were no earlier results.
						Toast.makeText(this, "没有搜索到相关内容", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(this, getResources().getString(R.string.toast_hint), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// super finishes the activity; MainActivity is then started over it.
		super.onBackPressed();
		thisToMainActivity();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDownLoadAdapter.release();
	}

	private void thisToMainActivity(){
	    startActivity(new Intent(this, MainActivity.class));
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// 清空搜索框时恢复完整列表
		if (s.length() == 0){
			if(mSeekResultList != null && mSeekResultList.size() > 0) {
				mDownLoadAdapter.setmBookFileInfos(mBookFileInfos);
				mSeekResultList.removeAll(mSeekResultList);
				mDownLoadAdapter.notifyDataSetChanged();
			}
        }
    }

	@Override
	public void afterTextChanged(Editable s) {
	}

}
