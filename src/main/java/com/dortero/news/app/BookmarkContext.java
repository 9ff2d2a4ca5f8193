/*
 * Stores bookmarked articles in one SQLite table keyed by alias. getArticle reads a row back into
 * an ArticleDetail, saveArticle inserts one and deleteArticle removes one. Each goes through the
 * helper's lazily opened database, which calls onCreate to build the table the first time it is
 * opened.
 */
package com.dortero.news.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.dortero.news.model.ArticleDetail;

import dn.library.utility.DNUtility;

/**
 * Bookmarked articles in SQLite. The columns follow ArticleDetail.getStatement / getArticleFromCursor.
 */
public class BookmarkContext extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "bookmark.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_CREATE = "CREATE TABLE bookmark (alias TEXT PRIMARY KEY, category_id TEXT, title TEXT, summary TEXT, sapo TEXT, content TEXT, author TEXT, date_created TEXT, published_date TEXT, thumbnail TEXT, article_id TEXT, category_name TEXT)";
    /**
     * These 12 names, the 12 placeholders in saveArticle, and ArticleDetail's bind and read order
     * must all stay in step.
     */
    private static final String COLUMNS = "alias, category_id, title, summary, sapo, content, author, date_created, published_date, thumbnail, article_id, category_name";

    public BookmarkContext(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArticleDetail getArticle(String alias) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT " + COLUMNS + " FROM bookmark WHERE alias = ?", new String[]{alias});
        try {
            // Returns null when no row has this alias or when reading the row throws. The cursor
            // is closed either way.
            return cursor.moveToFirst() ? ArticleDetail.getArticleFromCursor(cursor) : null;
        } catch (Exception e) {
            DNUtility.logError(e.toString());
            return null;
        } finally {
            cursor.close();
        }
    }

    public boolean saveArticle(ArticleDetail article) {
        SQLiteStatement statement = getWritableDatabase().compileStatement("INSERT INTO bookmark (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        try {
            // Saving an alias that is already stored breaks the primary key, so this returns false
            // whether the insert reports -1 or throws.
            return article.getStatement(statement).executeInsert() != -1;
        } catch (Exception e) {
            DNUtility.logError(e.toString());
            return false;
        } finally {
            statement.close();
        }
    }

    public boolean deleteArticle(ArticleDetail article) {
        // True only when a row with the article's alias was removed.
        return getWritableDatabase().delete("bookmark", "alias = ?", new String[]{article.alias}) > 0;
    }
}
