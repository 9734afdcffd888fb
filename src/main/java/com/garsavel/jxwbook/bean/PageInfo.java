/*
 * A plain serializable record with no methods. The fixed serialVersionUID keeps stored copies
 * readable while the fields stay compatible.
 */
package com.garsavel.jxwbook.bean;

import java.io.Serializable;

/**
 * 一章的书签和续读位置，以及阅读背景。
 */
public class PageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String mBookName;
	public String bookMarkStr;
	public float bookMarkPercent;
	public String bookMarkDate;
	public String continueStr;
	public float continuePercent;
	public int mPageId;
}
