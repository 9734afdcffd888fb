/*
 * A mutable holder for a chapter's order, title and text. Only the text has a getter, which
 * BookPage reads when paginating.
 */
package com.garsavel.jxwbook.view.page;

/**
 * 一章：序号、标题和正文
 */
public class Chapter {
	private int mOrder;
	private String mTitle;
	private String mContent;

	public void setOrder(int order) {
		mOrder = order;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}
}
