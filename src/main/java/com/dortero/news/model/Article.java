/*
 * Carries one article list entry, filled from JSON through the Gson field names and passed between
 * Android components as a Parcelable. writeToParcel flattens the nine fields into one string
 * array, and the Parcel constructor reads them back by position, so both must list the fields in
 * the same order.
 */
package com.dortero.news.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Article implements Parcelable {

	@SerializedName("ArticleID")
	public String 	articleId;
	@SerializedName("CatID")
	public String 	categoryId;
	@SerializedName("ArticleThumbList")
	public String 	articleThumbnail;
	@SerializedName("ArticleTitle")
	public String 	articleTitle;
	@SerializedName("ArticleAlias")
	public String 	articleAlias;
	@SerializedName("ArticleSummary")
	public String 	articleSummary;
	@SerializedName("PublishedDate")
	public String 	publishedDate;
	@SerializedName("CatName")
	public String 	categoryName;
	@SerializedName("CatNameAlias") 
	public String 	categoryAlias;
	
	public Article() {
		
	}
	
	public Article(Parcel in) {
        // The length must equal the nine strings writeToParcel writes, because readStringArray
        // into a given array rejects a different count.
        String[] data = new String[9];

        in.readStringArray(data);
        
        articleId = data[0];
        categoryId = data[1];
        articleThumbnail = data[2];
        articleTitle = data[3];
        articleAlias = data[4];
        articleSummary = data[5];
        publishedDate = data[6];
        categoryName = data[7];
        categoryAlias = data[8];
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here defines the indexes the Parcel constructor reads back.
		dest.writeStringArray(new String[] {
			this.articleId,
			this.categoryId,
			this.articleThumbnail,
			this.articleTitle,
			this.articleAlias,
			this.articleSummary,
			this.publishedDate,
			this.categoryName,
			this.categoryAlias
		});
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        public Article[] newArray(int size) {
            return new Article[size];
        }
    };
}
