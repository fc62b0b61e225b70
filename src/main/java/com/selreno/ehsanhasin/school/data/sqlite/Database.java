/*
 * Gives the app access to a SQLite database that SQLiteAssetHelper ships inside the app's assets,
 * and maps its book, section and favorite-page rows to model objects. Each read method opens the
 * database, runs one SQLiteQueryBuilder query and copies every cursor row into a new model before
 * returning a plain list. Write methods use ContentValues for inserts and updates. Every method
 * ends by calling close() on the helper, so no connection is shared between calls and each call
 * opens the database again. Books carry two ids: b_id, read by getBooks and used by deleteBook,
 * and b_real_id, written by setBook and checked by isBookExit.
 */
package com.selreno.ehsanhasin.school.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.selreno.ehsanhasin.school.data.sqlite.model.Book;
import com.selreno.ehsanhasin.school.data.sqlite.model.FavoritePage;
import com.selreno.ehsanhasin.school.data.sqlite.model.Section;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;
import java.util.List;

public class Database extends SQLiteAssetHelper {

    /**
     * Table names are public so other code can pass them, for example as the table argument of the
     * two update methods.
     */
    public static final String TABLE_BOOK = "book";
    public static final String TABLE_SECTION = "section";
    public static final String TABLE_PAGES = "pages";
    public static final String TABLE_FAVORITE_PAGES = "favorite_pages";
    /**
     * File name the helper looks for among the packaged assets and uses for the on-device copy.
     */
    private static final String DATABASE_NAME = "maktab.db";
    private static final int DATABASE_VERSION = 1;

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * @return list of book models
     */
    public List<Book> getBooks() {
        // The first call on a fresh install copies the packaged database from assets before
        // opening it.
        SQLiteDatabase db = getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] sqlSelect = {"b_id", "b_name", "category", "picture", "no_sections"};
        qb.setTables(TABLE_BOOK);
        Cursor c = qb.query(db, sqlSelect, null, null,
                null, null, null);

        List<Book> bookList = new ArrayList<Book>();

        // moveToFirst is false for an empty table, so the method then returns an empty list, never
        // null.
        if (c.moveToFirst()) {
            do {
                Book book = new Book();
                book.setId(c.getInt(c.getColumnIndex("b_id")));
                book.setName(c.getString(c.getColumnIndex("b_name")));
                book.setCategory(c.getString(c.getColumnIndex("category")));
                book.setPicture(c.getString(c.getColumnIndex("picture")));
                book.setNumberOfSections(c.getInt(c.getColumnIndex("no_sections")));
                bookList.add(book);
            } while (c.moveToNext());
        }

        // The cursor and then the helper are closed, so the returned models hold copied values and
        // need no open database.
        c.close();
        close();
        return bookList;
    }


    /**
     * @param category category to filter by
     * @return list of book models
     */
    public List<Book> getBooks(String category) {
        SQLiteDatabase db = getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] sqlSelect = {"b_id", "b_name", "category", "picture", "no_sections"};
        qb.setTables(TABLE_BOOK);
        // Appending "" turns a null category into the text "null", so a null argument matches only
        // rows whose category is that text, never SQL NULL rows.
        Cursor c = qb.query(db, sqlSelect, "category = ?", new String[]{category + ""},
                null, null, null, null);

        List<Book> bookList = new ArrayList<Book>();

        if (c.moveToFirst()) {
            do {
                Book book = new Book();
                book.setId(c.getInt(c.getColumnIndex("b_id")));
                book.setName(c.getString(c.getColumnIndex("b_name")));
                book.setCategory(c.getString(c.getColumnIndex("category")));
                book.setPicture(c.getString(c.getColumnIndex("picture")));
                book.setNumberOfSections(c.getInt(c.getColumnIndex("no_sections")));
                bookList.add(book);
            } while (c.moveToNext());
        }

        c.close();
        close();
        return bookList;
    }


    public boolean isBookExit(int bookId) {
        SQLiteDatabase db = getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] sqlSelect = {"b_id", "b_real_id", "b_name", "category"};
        qb.setTables(TABLE_BOOK);
        // Matches on b_real_id, the id that setBook stores, not on the b_id row id that getBooks
        // returns.
        Cursor c = qb.query(db, sqlSelect, "b_real_id = ?", new String[]{bookId + ""},
                null, null, null, null);

        // Only whether a row exists is checked; the selected columns are never read.
        if (c.moveToFirst()) {
            close();
            return true;
        } else {
            close();
            return false;
        }
    }

    /**
     * Inserts a new row on every call, even if a row with the same b_real_id already exists;
     * isBookExit is the check for that case. b_id is not set here.
     */
    public void setBook(int bookId, String bookName, String category, String picture, int no_sections) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("b_real_id", bookId);
        values.put("b_name", bookName);
        values.put("category", category);
        values.put("picture", picture);
        values.put("no_sections", no_sections);
        db.insert(TABLE_BOOK, null, values);
        db.close();
        close();
    }

    public void deleteBook(int bookId) {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes by b_id, the id that getBooks reports, not by the b_real_id passed to setBook
        // and isBookExit.
        db.delete(TABLE_BOOK, "b_id =?", new String[]{bookId + ""});
        db.close();
        close();
    }

    /**
     * @param fkBook id of the book the sections belong to
     * @return list of section models
     */
    public List<Section> getSections(int fkBook) {
        SQLiteDatabase db = getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] sqlSelect = {"s_id", "s_name", "no_pages", "book_b_id"};
        qb.setTables(TABLE_SECTION);
        // Only sections whose book_b_id equals fkBook are returned; for example, fkBook 3 yields
        // the rows with book_b_id = 3.
        Cursor c = qb.query(db, sqlSelect, "book_b_id = ?", new String[]{fkBook + ""},
                null, null, null, null);

        List<Section> sectionList = new ArrayList<Section>();

        if (c.moveToFirst()) {
            do {
                Section section = new Section();
                section.setId(c.getInt(c.getColumnIndex("s_id")));
                section.setName(c.getString(c.getColumnIndex("s_name")));
                section.setNumberOfPages(c.getInt(c.getColumnIndex("no_pages")));
                section.setFkBook(c.getInt(c.getColumnIndex("book_b_id")));
                sectionList.add(section);
            } while (c.moveToNext());
        }
        close();
        return sectionList;
    }

    public List<FavoritePage> getFavoritePages() {
        SQLiteDatabase db = getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] sqlSelect = {"id", "file", "page_number", "section_name", "book_name"};
        qb.setTables(TABLE_FAVORITE_PAGES);
        // No selection or order is given, so every favorite row comes back in whatever order
        // SQLite returns it.
        Cursor c = qb.query(db, sqlSelect, null, null,
                null, null, null, null);

        List<FavoritePage> favoritePageList = new ArrayList<FavoritePage>();

        if (c.moveToFirst()) {
            do {
                FavoritePage favoritePage = new FavoritePage();
                favoritePage.setId(c.getInt(c.getColumnIndex("id")));
                favoritePage.setFilePath(c.getString(c.getColumnIndex("file")));
                favoritePage.setPageNumber(c.getInt(c.getColumnIndex("page_number")));
                favoritePage.setBookName(c.getString(c.getColumnIndex("book_name")));
                favoritePage.setSectionName(c.getString(c.getColumnIndex("section_name")));
                favoritePageList.add(favoritePage);
            } while (c.moveToNext());
        }

        close();
        return favoritePageList;
    }

    /**
     * table and column are placed into the SQL as names, not bound arguments. Returns true when at
     * least one row with this id was changed, false when no row matched.
     */
    public boolean updateFavoritesAndReadsInOriginalPart(String table, String column, int id, String value) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // The column argument becomes the ContentValues key, so it is written into the UPDATE as a
        // column name; value is stored as text.
        values.put(column, value);
        int rowsUpdated = db.update(table, values,
                "id =?", new String[]{id + ""});
        close();
        return rowsUpdated > 0;
    }

    /**
     * Same as the previous update, but the row must match both id and part; for example, id 5 with
     * part 2 changes only that row and leaves other parts of id 5 untouched. The table needs a
     * part column.
     */
    public boolean updateFavoritesAndReadsInSubParts(String table, int part, String column, int id, String value) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(column, value);
        int rowsUpdated = db.update(table, values,
                "id =? and part =?", new String[]{id + "", part + ""});
        close();
        return rowsUpdated > 0;
    }
}
