/*
 * Caches article details by integer index in a map and runs submitted tasks on a fixed pool of
 * five threads. get returns null for an index that was never put. The size is set separately and
 * does not follow the map, so clear empties the map but leaves the size unchanged.
 */
package dn.library.news;

import dn.library.news.model.IArticleDetail;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ArticleManager {
	private HashMap<Integer, IArticleDetail> mData;
	private int mSize;
	private ExecutorService mExecutorService;

	public ArticleManager() {
		mData = new HashMap<Integer, IArticleDetail>();
		mExecutorService = Executors.newFixedThreadPool(5);
	}

	public void clear() {
		mData.clear();
	}

	public int getSize() {
		return mSize;
	}

	public void setSize(int value) {
		mSize = value;
	}

	public boolean contains(int index) {
		return mData.containsKey(index);
	}

	public IArticleDetail get(int index) {
		return !contains(index) ? null : mData.get(index);
	}

	public void put(int index, IArticleDetail item) {
		mData.put(index, item);
	}

	public void submit(Runnable action) {
		mExecutorService.submit(action);
	}
}
