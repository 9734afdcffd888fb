package com.garsavel.jxwbook.bean;

import java.io.Serializable;

/**
 * 书店列表中的一本书；id、name、size、preview、path 由 Gson 从书店列表读出。
 */
public class BookFileInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id;
	public String name;
	// 文件大小，字节数的文本
	public String size;
	public String preview;
	public String path;
	// 本地文件路径
	public String bookPath;
	// 下载进度，"100" 为下载完成
	public String downProgress;

	/**
	 * Two infos are the same book when they carry the same name, whatever their local path.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof BookFileInfo))
			return false;
		String other = ((BookFileInfo) o).name;
		return name == null ? other == null : name.equals(other);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}
}
