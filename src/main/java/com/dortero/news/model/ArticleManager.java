/*
 * Keeps fetched article details in memory keyed by numeric id, runs background work on a pool of
 * five threads, and toggles bookmarks. updateBookmark takes the cached detail and checks the
 * bookmark store by alias. It then saves or deletes the article and shows the outcome to the user.
 */
package com.dortero.news.model;

import android.app.Activity;

import com.dortero.news.app.AppManager;

import dn.library.utility.DNUtility;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ArticleManager {
	private HashMap<Integer,ArticleDetail> mData = new HashMap<Integer,ArticleDetail>();
	private ExecutorService mExecutorService;
	
	public ArticleManager() {
		mExecutorService = Executors.newFixedThreadPool(5); // at most 5 threads
	}
	
	public boolean contains(int articleId) {
		return mData.containsKey(articleId);
	}
	
	public ArticleDetail get(int articleId) {
		if (this.contains(articleId) == false)return null;
		
		return mData.get(articleId);
	}
	
	public void put(int articleId,ArticleDetail article) {
		mData.put(articleId,article);
	}
	
	public void submit(Runnable runnable) {
		this.mExecutorService.submit(runnable);
	}
	
	/**
	 * Returns true only when a save or delete succeeded. An id missing from the cache gives false
	 * and shows no message.
	 */
	public boolean updateBookmark(Activity activity,int articleId) {
		boolean updated = false;
		ArticleDetail article = this.get(articleId);
		
		if (article == null) {
			
		} else {
			String message = "";
			
			// A hit by alias means the article is already bookmarked, so this call removes it.
			ArticleDetail otherArticle = AppManager.getBookmarkContext().getArticle(article.alias);
			
			if (otherArticle == null) {//save
				if (AppManager.getBookmarkContext().saveArticle(article)) {
					updated = true;
					message = "Đã lưu tin!";
				} else {
					message = "Lỗi không lưu được tin!";
				}
			} else {//delete
				if (AppManager.getBookmarkContext().deleteArticle(article)) {
					updated = true;
					message = "Đã xóa tin!";					
				} else {
					message = "Lỗi không xóa được tin!";
				}
			}
			
			if (message.length() > 0) {
				DNUtility.showMessage(activity,message);
			}
		}
		
		return updated;
	}
}
