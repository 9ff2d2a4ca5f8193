/*
 * Models a news category from JSON with an optional list of children. It also has two factories
 * for synthetic entries that are not real categories.
 */
package com.dortero.news.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Category {
	@SerializedName("CatID")
	public String categoryId;
	@SerializedName("ParentID")
	public String parentId;
	@SerializedName("CatNameAlias")
	public String alias;
	@SerializedName("CatName")
	public String categoryName;
	public ArrayList<Category> children;
	
	/**
	 * Both factories use id "0" and leave parent, alias and children unset.
	 */
	public static Category getHomeCategory() {
		Category category = new Category();
		category.categoryName = "Trang chủ";
		category.categoryId = "0";
		
		return category;
	}
	
	public static Category getOptionAllCategory() {
		Category category = new Category();
		category.categoryName = "Tất cả";
		category.categoryId = "0";
		
		return category;		
	}
}
