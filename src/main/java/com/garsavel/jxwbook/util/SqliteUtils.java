/*
 * Stores book records and page/bookmark records as Java-serialized objects in two SQLite tables,
 * in a database file under the app's files directory, and keeps per-book reading progress in
 * SharedPreferences as well. initDBFile and initDBTable prepare the file and tables, and the
 * query, insert and update methods expect both to exist. Most methods that take both a Context and
 * a database open and close their own handle when the database is null; the rest need an open
 * handle from the caller. It also deletes files by path and shrinks bitmaps.
 */
package com.garsavel.jxwbook.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.garsavel.jxwbook.R;
import com.garsavel.jxwbook.bean.BookFileInfo;
import com.garsavel.jxwbook.bean.PageInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class SqliteUtils {

	/**
	 * The leading slash is needed because getpath appends this name directly to the files
	 * directory path.
	 */
	public final static String DB_NAME = "/jxw_book_info.db";
	public final static String BOOK_INFO_TABLE = "book_info_tb";
	public final static String PAGE_INFO_TABLE = "page_info_tb";
	/**
	 * Static and overwritten by every deleteFileByFilePath call, so it only ever refers to the
	 * last path passed in.
	 */
	public static File mFile;
	
	private static final String TAG = "SqliteUtils";
	
	/**
	 * 获取db路径
	 */
	public static String getpath(Context context){
		// Example: a files directory of /data/x/files gives /data/x/files/jxw_book_info.db.
		return context.getFilesDir().getAbsolutePath() + DB_NAME;
	}
	
	/**
	 * 初始化db文件
	 */
	public static void initDBFile(Context context){
		
		try {
			File file =new File(getpath(context));
			// An existing file is left untouched; only a missing one is created, empty, after its
			// parent folders.
			if(!file.exists()) {
				if(!file.getParentFile().exists())
					file.getParentFile().mkdirs();
				
				file.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	 
	}
	
	/**
	 * 如果数据表本身不存在，就创建这个表
	 * @param db
	 */
	public static void initDBTable(Context context, SQLiteDatabase db){
		// With a null db, a handle is opened on the file from getpath and closed at the end; other
		// methods taking db use the same fallback.
		boolean opened = db == null;
		if(db == null)
			db = SQLiteDatabase.openOrCreateDatabase(getpath(context),null);
		
		// The table check reuses this same handle, so tableIsExist does not open a second one.
		if(!tableIsExist(context, db, BOOK_INFO_TABLE)) {
			StringBuilder str = new StringBuilder();
			str.append("create table "); 
			str.append(BOOK_INFO_TABLE); 
			str.append(" ("); 
			str.append("_id integer primary key autoincrement, "); 
			str.append("book_id varchar(20) not null, "); 
			str.append("book_info text)"); 
			// book_info is declared text, but under SQLite's dynamic typing the byte array written
			// by the insert methods is kept as a blob.
			db.execSQL(str.toString());
		}
		
		// book_name has no unique constraint, so repeated inserts for one book add more rows.
		if(!tableIsExist(context, db, PAGE_INFO_TABLE)) {
			StringBuilder str1 = new StringBuilder();
			str1.append("create table "); 
			str1.append(PAGE_INFO_TABLE); 
			str1.append(" ("); 
			str1.append("_id integer primary key autoincrement, "); 
			str1.append("book_name varchar(20) not null, "); 
			str1.append("page_info text)"); 
			db.execSQL(str1.toString());
		}
		if (opened)
			db.close();
	}
	
	/**
	 * 读取 book_info_tb 表中的全部书籍信息
	 * @param context
	 * @param db
	 * @return
	 */
	public static List<BookFileInfo> getBookFileInfoList(Context context, SQLiteDatabase db){
		List<BookFileInfo> listbookInfo = new ArrayList<BookFileInfo>();
		List<String> bookName = new ArrayList<String>();
		
		// 读取数据库
		BookFileInfo bookFileInfo = new BookFileInfo();
		boolean opened = db == null;
		if(db == null)
			db = SQLiteDatabase.openOrCreateDatabase(getpath(context),null);
		Cursor cursor = db.query(SqliteUtils.BOOK_INFO_TABLE, null, null, null, null, null, null);
		// A row whose bytes fail to deserialize is printed and skipped, so the list holds only the
		// rows that decoded.
		if (cursor != null && cursor.getCount() > 0) {
	    	while (cursor.moveToNext()) {
				// 利用流将字节数据转化为obj数据
				byte[] data = cursor.getBlob(cursor.getColumnIndex("book_info"));
				ByteArrayInputStream stream = new ByteArrayInputStream(data);
				try {
					ObjectInputStream ois = new ObjectInputStream(stream);
					bookFileInfo = (BookFileInfo) ois.readObject();
					ois.close();
					stream.close();
					listbookInfo.add(bookFileInfo);
					bookName.add(bookFileInfo.name);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		cursor.close();
		if (opened)
			db.close();
		
		// Lists the files in a folder on external storage whose name comes from the string
		// resource file_name; a missing folder gives null and the loop is skipped.
		String filePath = Environment.getExternalStorageDirectory()+"/"+context.getResources().getString(R.string.file_name);
		File file = new File(filePath);
		File [] files = file.listFiles();
		if(files != null && files.length != 0){
			for(File f : files){
				BookFileInfo bookFileInfo1 = new BookFileInfo();
				bookFileInfo1.bookPath = f.getPath();
				String name = f.getName();
				// Drops the last four characters, e.g. "story.txt" becomes "story".
				bookFileInfo1.name = name.substring(0,name.length()-4);
			}
		}
		return listbookInfo;
	}
	
	/**
	 * 根据bookId删除 book_info_tb 表中的数据
	 * @param context
	 * @return
	 */
	public static int deleteTableByBookId(Context context, SQLiteDatabase db, int bookId){
		boolean opened = db == null;
		if(db == null)
			db = SQLiteDatabase.openOrCreateDatabase(getpath(context),null);
		// The int id is turned into a string to match the varchar book_id column; returns the
		// number of rows deleted, 0 when none match.
		int rows = db.delete(SqliteUtils.BOOK_INFO_TABLE, "book_id=?", new String[]{String.valueOf(bookId)});
		if (opened)
			db.close();
		return rows;
	}
	
	/**
	 * 判断表是否存在
	 * @param  tableName
	 * @return true  isexit  false 不exit         
	 */
	public static boolean tableIsExist(Context context, SQLiteDatabase db, String tableName) {
		boolean opened = db == null;
		if(db == null)
			db = SQLiteDatabase.openOrCreateDatabase(getpath(context),null);
		
		if(tableName == null) 
			return false;
		
		Cursor cursor = null;
		boolean result = false;
		// Counts entries in sqlite_master of type table with that name; trim lets " book_info_tb "
		// still match.
		cursor = db.rawQuery("select count(*) as c from sqlite_master where type ='table' and name = ?", new String[]{tableName.trim()});
		
		// The aggregate query yields exactly one row, whose first column is the count.
		if(cursor.moveToNext()) {
			int count = cursor.getInt(0);
			if (count > 0)
				result = true;
		}
		cursor.close();
		if (opened)
			db.close();
		return result;
	}
	
	/**
	 * 根据bookId查询 book_info_tb 表中的数据
	 * @param db
	 * @param bookId
	 * @return
	 */
	public static BookFileInfo getBookFileInfoById(SQLiteDatabase db, String bookId) {
		BookFileInfo bookFileInfo = null;
		byte[] data;
		Cursor cursor;
		// Unlike the Context-taking methods, a null db is not opened here; the method returns
		// null.
		if (db != null) {
			cursor = db.query(SqliteUtils.BOOK_INFO_TABLE, null, "book_id = ?", new String[]{String.valueOf(bookId)}, null, null, null);
			// No matching row gives null; when several rows share the id, only the first is read.
			if (cursor.getCount() == 0) {
				cursor.close();
				return bookFileInfo;
			}			
			cursor.moveToFirst();
			
			// 利用流将字节数据转化为obj数据
			data = cursor.getBlob(cursor.getColumnIndex("book_info"));
			cursor.close();
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			try {
				ObjectInputStream ois = new ObjectInputStream(stream);
				bookFileInfo = (BookFileInfo) ois.readObject();
				ois.close();
				stream.close();
			} catch (Exception e) {
				// On a deserialization failure the result stays null.
				e.printStackTrace();
			}
			return bookFileInfo;
		}
		return bookFileInfo;
	}
	
	/**
	 * 根据bookName 查询数据库
	 * @param db
	 * @param bookName
	 * @return
	 */
	public static PageInfo getPageInfoByBookName(SQLiteDatabase db, String bookName) {
		PageInfo pageinfo = null;
		byte[] data;
		Cursor cursor;
		if (db != null) {
			cursor = db.query(SqliteUtils.PAGE_INFO_TABLE, null, "book_name = ?", new String[]{String.valueOf(bookName)}, null, null, null);
			// The match is on book_name, and only the first matching row is decoded.
			if (null != cursor && cursor.getCount() != 0) {
				cursor.moveToFirst();
				
				// 利用流将字节数据转化为obj数据
				data = cursor.getBlob(cursor.getColumnIndex("page_info"));
				cursor.close();
				ByteArrayInputStream stream = new ByteArrayInputStream(data);
				try {
					ObjectInputStream ois = new ObjectInputStream(stream);
					pageinfo = (PageInfo) ois.readObject();
					ois.close();
					stream.close();
				} catch (StreamCorruptedException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				return pageinfo;
			} else {
				if (cursor != null)
					cursor.close();
				return null;
			}
		}
		return pageinfo;
	}
	
	/**
	 * 从SharedPreferences中获取存储的数据
	 * @param context
	 * @return
	 */
	public static PageInfo getPageInfoByBookNameforShp(Context context, String bookName) {
		PageInfo pageinfo = new PageInfo();
		
		// Each book has its own preferences file named by bookName; missing keys fall back to
		// empty strings and 0, so a PageInfo is always returned. mPageId is the reading background.
		SharedPreferences readBookMark = context.getSharedPreferences(bookName, Context.MODE_PRIVATE);
		pageinfo.mBookName = readBookMark.getString("mBookName", "");
		pageinfo.bookMarkStr = readBookMark.getString("bookMarkStr", "");
		pageinfo.bookMarkPercent = readBookMark.getFloat("bookMarkPercent", 0);
		pageinfo.bookMarkDate = readBookMark.getString("bookMarkDate", "");
		pageinfo.continueStr = readBookMark.getString("continueStr", "");
		pageinfo.continuePercent = readBookMark.getFloat("continuePercent", 0);
		pageinfo.mPageId = readBookMark.getInt("mPageId", 0);
		return pageinfo;
	}
	
	/**
	 * 用SharedPreferences来存储
	 * @param context
	 * @param bookName
	 * @param pageinfo
	 */
	public static void savePageInfoByBookNameToShp(Context context, String bookName, PageInfo pageinfo) {
		 // Writes the same seven keys that getPageInfoByBookNameforShp reads; apply returns at
		 // once and writes to disk in the background.
		 SharedPreferences.Editor editor = context.getSharedPreferences(bookName, Context.MODE_PRIVATE).edit();
		 editor.putString("mBookName", pageinfo.mBookName);
		 editor.putString("bookMarkStr", pageinfo.bookMarkStr);
		 editor.putFloat("bookMarkPercent", pageinfo.bookMarkPercent);
		 editor.putString("bookMarkDate", pageinfo.bookMarkDate);
		 editor.putString("continueStr", pageinfo.continueStr);
		 editor.putFloat("continuePercent", pageinfo.continuePercent);
		 editor.putInt("mPageId", pageinfo.mPageId);
		 editor.apply();//提交
	}
	
	/**
	 * 删除当前文件对应的记录
	 */
	public static void deletePageInfoByBookNameToShp(Context context, String bookName) {
		 SharedPreferences.Editor editor = context.getSharedPreferences(bookName, Context.MODE_PRIVATE).edit();
		 editor.clear();
		 // commit, unlike apply above, blocks until the cleared file is written; its boolean
		 // result is ignored.
		 editor.commit();
	}
	
	/**
	 * 数据插入book_info_tb
	 * @param db
	 * @param bookFileInfo
	 */
	public static void insertBookFileInfo(Context context, SQLiteDatabase db, BookFileInfo bookFileInfo) {
		// Always adds a new row without checking for an existing book_id; use updateBookFileInfo
		// to replace the stored data.
		boolean opened = db == null;
		if(db == null)
			db = SQLiteDatabase.openOrCreateDatabase(getpath(context),null);
		
		// 1.声明一个字节输出流对象
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		//2.定义一个将对象写入到字节输出流中的对象流
		try {
			ObjectOutputStream oo = new ObjectOutputStream(bo);
			// BookFileInfo must be Serializable, otherwise the exception is caught below and
			// nothing is inserted.
			oo.writeObject(bookFileInfo);
			oo.flush();
			// 生成二进制数组
			byte[] byteArray = bo.toByteArray();
			oo.close();
			bo.close();
			// 存入数据库
			ContentValues cv = new ContentValues();
			cv.put("book_id", bookFileInfo.id);
			cv.put("book_info", byteArray);
			db.insert(BOOK_INFO_TABLE, null, cv);
			Log.i(TAG, "保存数据完成");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (opened)
			db.close();
	}
	

	/**
	 * 数据插入page_info_tb
	 * @param db
	 * @param pageInfo
	 */
	public static void insertPageInfo(Context context, SQLiteDatabase db, PageInfo pageInfo) {
		boolean opened = db == null;
		if(db == null)
			db = SQLiteDatabase.openOrCreateDatabase(getpath(context),null);
		
		// 1.声明一个字节输出流对象
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		//2.定义一个将对象写入到字节输出流中的对象流
		try {
			ObjectOutputStream oo = new ObjectOutputStream(bo);
			oo.writeObject(pageInfo);
			oo.flush();
			// 生成二进制数组
			byte[] byteArray = bo.toByteArray();
			oo.close();
			bo.close();
			// 存入数据库
			ContentValues cv = new ContentValues();
			// The row is keyed by the object's own mBookName, which getPageInfoByBookName and
			// updatePageInfo then match on.
			cv.put("book_name", pageInfo.mBookName);
			cv.put("page_info", byteArray);
			db.insert(PAGE_INFO_TABLE, null, cv);
		} catch (IOException e) {
			Log.i(TAG, e.getMessage());
		}
		if (opened)
			db.close();
	}
	
	/**
	 * 修改page_info_tb的信息
	 * @param db
	 * @param pageInfo
	 */
	public static void updatePageInfo(Context context,SQLiteDatabase db, PageInfo pageInfo){
		
		// 1.声明一个字节输出流对象
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		//2.定义一个将对象写入到字节输出流中的对象流
		try {
			ObjectOutputStream oo = new ObjectOutputStream(bo);
			oo.writeObject(pageInfo);
			oo.flush();
			// 生成二进制数组
			byte[] byteArray = bo.toByteArray();
			oo.close();
			bo.close();
			// 更新数据库
			ContentValues cv = new ContentValues();
			cv.put("page_info", byteArray);
			// Replaces page_info on every row with this book name; if none exists no row is
			// changed and nothing is inserted, so insertPageInfo must run first. The context
			// parameter is not used and db must already be open.
			db.update(PAGE_INFO_TABLE, cv, " book_name = ?", new String[]{String.valueOf(pageInfo.mBookName)});
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * 修改book_info_tb的信息
	 * @param db   
	 * @param bookFileInfo
	 */ 
	public static void updateBookFileInfo(SQLiteDatabase db, BookFileInfo bookFileInfo){
		
		// 1.声明一个字节输出流对象
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		//2.定义一个将对象写入到字节输出流中的对象流
		try {
			ObjectOutputStream oo = new ObjectOutputStream(bo);
			oo.writeObject(bookFileInfo);
			oo.flush();
			// 生成二进制数组
			byte[] byteArray = bo.toByteArray();
			oo.close();
			bo.close();
			// 更新数据库
			ContentValues cv = new ContentValues();
			cv.put("book_info", byteArray);
			// Matches rows on the object's id; with no matching row nothing changes. db must be
			// non-null and open.
			db.update(BOOK_INFO_TABLE, cv, " book_id = ?", new String[]{String.valueOf(bookFileInfo.id)});
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * 修改page_info_tb的信息
	 * @param db
	 * @param pageInfo
	 */
	public static void updatePageInfo(SQLiteDatabase db, PageInfo pageInfo){
		
		// 1.声明一个字节输出流对象
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		//2.定义一个将对象写入到字节输出流中的对象流
		try {
			ObjectOutputStream oo = new ObjectOutputStream(bo);
			oo.writeObject(pageInfo);
			oo.flush();
			// 生成二进制数组
			byte[] byteArray = bo.toByteArray();
			oo.close();
			bo.close();
			// 更新数据库
			ContentValues cv = new ContentValues();
			cv.put("page_info", byteArray);
			// Same as the Context overload, but only IOException is caught here.
			db.update(PAGE_INFO_TABLE, cv, " book_name = ?", new String[]{String.valueOf(pageInfo.mBookName)});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 关闭db
	 * @param db
	 */
	public static void closeDB(SQLiteDatabase db) {
		// Null-safe, so it can be called on a handle that was never opened.
		if(db != null)
			db.close();
	}

	/**
	 * 1.通过路径删除文件
	 */
	public static void deleteFileByFilePath(String filePath) {
		
		mFile = new File(filePath);
		// 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
		if (!mFile.exists()) {
			return;
		}
		// A directory at that path is left in place, and the result of delete is not checked.
		if (mFile.isFile()) {
			mFile.delete();
		}
	}
	
	
	/*
	 * 图片进行压缩
	 */
	public static Bitmap compressImage(Bitmap image) {

	    ByteArrayOutputStream baos = new ByteArrayOutputStream();  
	    // PNG is lossless, so the quality of 60 is ignored here; JPEG is tried only if this output
	    // is too large.
	    image.compress(Bitmap.CompressFormat.PNG, 60, baos);
	    int options = 60;
	    // 质量不能小于0
	    while ( baos.toByteArray().length / 1024>60 && options >= 0) {  
	    	//清空baos  
	        baos.reset();
	        image.compress(Bitmap.CompressFormat.JPEG, options, baos);  
	        //每次都减少20  
	        options -= 20;  
	    }  
	    ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());  
	    // The result keeps the original dimensions, but after any JPEG pass it has lost quality
	    // and any alpha channel.
	    Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);  
	    return bitmap;  
	}
	
}
