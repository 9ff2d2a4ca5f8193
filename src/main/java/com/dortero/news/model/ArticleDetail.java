/*
 * Holds a full article as received from JSON or read back from SQLite, and turns it into the
 * views, database rows and list entries the app needs. getControls builds the control list for the
 * article screen from the HTML content plus header and footer controls. getStatement and
 * getArticleFromCursor map the same twelve fields to and from a row in one fixed order. getArticle
 * copies the list fields into an Article.
 */
package com.dortero.news.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.Html;

import com.google.gson.annotations.SerializedName;

import dn.library.news.NativeHelper;
import dn.library.news.control.NativeControl;
import dn.library.news.control.NativeFrame;
import dn.library.news.control.NativeText;

import java.util.ArrayList;
import java.util.HashMap;

public class ArticleDetail {
	public String alias;
	
	@SerializedName("CatID")
	public String categoryId;
	@SerializedName("ArticleTitle")
	public String articleTitle;
	@SerializedName("ArticleSummary")
	public String articleSummary;
	@SerializedName("ArticleSapo")
	public String articleSapo;
	@SerializedName("ArticleContent")
	public String articleContent;
	@SerializedName("Author")
	public String author;
	@SerializedName("DateCreated")
	public String dateCreated;
	@SerializedName("PublishedDate")
	public String publishedDate;
	@SerializedName("YoutubeUrl")
	public String youtubeUrl;
	public String articleId;
	
	public String categoryName;
	public String articleThumbnail;
	
	public HashMap<String,YouTubeMedia> mediaMap;
	
	public ArrayList<NativeControl> getControls(Context context) {
		ArrayList<NativeControl> arrayList = NativeHelper.getNativeControls(context,this.articleContent);
		
		// Only a URL containing "youtube" counts as a video here. In that case the header controls
		// go after the first content control instead of at the top.
		boolean hasVideo = true;
		
		if (this.youtubeUrl == null || !(this.youtubeUrl.contains("youtube"))) {
			hasVideo = false;
		};
		
		// The three inserts share one index, so each pushes the earlier one down and the final
		// order is title, time, lead. With no video, the lead goes in at 0, then the time at 0
		// (the lead moves to 1), then the title at 0. categoryName must be set, since it is
		// upper-cased.
		arrayList.add(hasVideo ? 1 : 0, NativeText.getLeadView(context,Html.fromHtml(this.articleSummary).toString()));
		arrayList.add(hasVideo ? 1 : 0, NativeText.getTimeView(context,"-_A_-category:"+this.categoryId + "DDDDD" + this.categoryName.toUpperCase() + " CCCCC / " + this.publishedDate));
		arrayList.add(hasVideo ? 1 : 0, NativeText.getTitleView(context,Html.fromHtml(this.articleTitle).toString()));
		
		//get video
		if (this.youtubeUrl != null && this.youtubeUrl.contains("mecloud")) {
			// This is added after the header inserts, so it lands above everything, including the
			// title. Whitespace is stripped from the URL before it is appended.
			arrayList.add(0, new NativeFrame(context,"http://api2.newsportal.example/app_play_video.php?url=" + this.youtubeUrl.replaceAll("\\s+", "")));
		}
		
		arrayList.add(new NativeText(context,"-_RIGHT_--_B_-" + this.author));
		
		return arrayList;		
	}
	
	/**
	 * Binds the twelve fields to parameters 1 to 12, in the same order getArticleFromCursor reads
	 * columns 0 to 11. bindString throws on null, so every field must be set.
	 */
	public SQLiteStatement getStatement(SQLiteStatement statement) throws Exception {
		int index = 1;
		statement.bindString(index++,this.alias);
		statement.bindString(index++,this.categoryId);
		statement.bindString(index++,this.articleTitle);
		statement.bindString(index++,this.articleSummary);
		statement.bindString(index++,this.articleSapo);
		statement.bindString(index++,this.articleContent);
		statement.bindString(index++,this.author);
		statement.bindString(index++,this.dateCreated);
		statement.bindString(index++,this.publishedDate);
		statement.bindString(index++,this.articleThumbnail);
		statement.bindString(index++,this.articleId);
		statement.bindString(index++,this.categoryName);
		
		return statement;
	}
	
	public static ArticleDetail getArticleFromCursor(Cursor cursor) throws Exception {
		ArticleDetail article = new ArticleDetail();
		int index = 0;
		article.alias = cursor.getString(index++);
		article.categoryId = cursor.getString(index++);
		article.articleTitle = cursor.getString(index++);
		article.articleSummary = cursor.getString(index++);
		article.articleSapo = cursor.getString(index++);
		article.articleContent = cursor.getString(index++);
		article.author = cursor.getString(index++);
		article.dateCreated = cursor.getString(index++);
		article.publishedDate = cursor.getString(index++);
		article.articleThumbnail = cursor.getString(index++);
		article.articleId = cursor.getString(index++);
		article.categoryName = cursor.getString(index++);
		
		return article;
	}
	
	public Article getArticle() {
		Article article = new Article();
		article.articleAlias = this.alias;
		article.articleId = this.articleId;
		article.articleThumbnail = this.articleThumbnail;
		article.categoryId = this.categoryId;
		article.articleTitle = this.articleTitle;
		article.articleSummary = this.articleSummary;
		article.publishedDate = this.publishedDate;
		article.categoryName = this.categoryName;
		article.categoryAlias = "";
		
		return article;
	}
}
