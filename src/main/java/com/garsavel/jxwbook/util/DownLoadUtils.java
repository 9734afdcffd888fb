/*
 * Holds a download button, a progress bar and its text label handed in by the caller, and
 * registers as a click listener; the onClick body is empty, so a click currently does nothing.
 */
package com.garsavel.jxwbook.util;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;

public class DownLoadUtils implements View.OnClickListener {

	private Button mDownLoadBtn;
	private TextView mProgressBarText;
	
	private ProgressBar mProgressBar;
	private HttpUtils mHttpUtils;
	
	public DownLoadUtils(Button mDownLoadBtn,ProgressBar mProgressBar,TextView mProgressBarText) {
		this.mDownLoadBtn = mDownLoadBtn;
		this.mProgressBar = mProgressBar;
		this.mProgressBarText = mProgressBarText;
	}

	@Override
	public void onClick(View v) {
		
	}

}
