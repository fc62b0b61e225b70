/*
 * Runs the app's SQLite `Database` under Robolectric, with a new instance per test. Books go in
 * through `setBook`, while sections and favorite pages are seeded with raw SQL through
 * `getWritableDatabase`. The tests then check lookups by the server's book id against lookups by
 * the local row id, per-category listing, deletion, and the two favorite-page update methods,
 * whose boolean result tells whether a row matched.
 */
package com.selreno.ehsanhasin.school;

import com.selreno.ehsanhasin.school.data.sqlite.Database;
import com.selreno.ehsanhasin.school.data.sqlite.model.Book;
import com.selreno.ehsanhasin.school.data.sqlite.model.FavoritePage;
import com.selreno.ehsanhasin.school.data.sqlite.model.Section;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The local database opened from the asset databases/maktab.db (it ships with empty tables). */
@RunWith(SchoolTestRunner.class)
public class DatabaseTest {

    private Database db;

    @Before
    public void setUp() {
        db = new Database(RuntimeEnvironment.getApplication());
    }

    @Test
    public void booksAreStoredFoundListedByCategoryAndDeletedWithTheirSections() {
        // Arguments, as the assertions read them back: the server's book id, name, category,
        // picture file and number of sections.
        db.setBook(105, "جغرافیه هفتم", "socialScience", "b5.jpg", 2);
        db.setBook(104, "تاریخ هفتم", "socialScience", "", 2);
        db.setBook(103, "ریاضی هفتم", "mathematics", "", 2);
        assertTrue(db.isBookExit(105));
        assertFalse(db.isBookExit(5));   // found by the server's id, not the local one

        // The books come back in insertion order here, across both categories.
        assertEquals(List.of("جغرافیه هفتم", "تاریخ هفتم", "ریاضی هفتم"), names(db.getBooks()));
        List<Book> social = db.getBooks("socialScience");
        assertEquals(List.of("جغرافیه هفتم", "تاریخ هفتم"), names(social));
        Book geography = social.get(0);
        assertEquals("b5.jpg " + 2, geography.getPicture() + " " + geography.getNumberOfSections());

        // Sections reference the book by its local id, not by the server id 105.
        db.getWritableDatabase().execSQL("INSERT INTO section (s_id, s_name, no_pages, book_b_id) VALUES (9, 'نقشه', 3, ?),"
                + " (10, 'آب و هوا', 3, ?)", new Object[]{geography.getId(), geography.getId()});
        List<Section> sections = db.getSections(geography.getId());
        assertEquals(2, sections.size());
        assertEquals("9 نقشه 3 " + geography.getId(), sections.get(0).getId() + " " + sections.get(0).getName() + " "
                + sections.get(0).getNumberOfPages() + " " + sections.get(0).getFkBook());

        // Deletion takes the local id; afterwards the server id 105 is no longer found.
        db.deleteBook(geography.getId());   // by the local id
        assertFalse(db.isBookExit(105));
        assertEquals(List.of("تاریخ هفتم"), names(db.getBooks("socialScience")));
    }

    @Test
    public void favoritePagesKeepBookAndSectionApartAndUpdateByRowIdAndPart() {
        db.getWritableDatabase().execSQL("INSERT INTO favorite_pages (file, page_number, section_name, book_name, part)"
                + " VALUES ('/f/p.pdf', 2, 'نقشه', 'جغرافیه هفتم', 1)");
        FavoritePage page = db.getFavoritePages().get(0);
        assertEquals("جغرافیه هفتم", page.getBookName());
        assertEquals("نقشه", page.getSectionName());
        assertEquals("/f/p.pdf 2", page.getFilePath() + " " + page.getPageNumber());

        // Returns true when the row with that id was updated, and false for an id that matches no
        // row.
        assertTrue(db.updateFavoritesAndReadsInOriginalPart(Database.TABLE_FAVORITE_PAGES, "page_number", page.getId(), "3"));
        assertFalse(db.updateFavoritesAndReadsInOriginalPart(Database.TABLE_FAVORITE_PAGES, "page_number", page.getId() + 1, "4"));
        assertEquals(3, db.getFavoritePages().get(0).getPageNumber());

        // The sub-part update also matches on `part`: part 1 is the seeded row's part, so 5 is
        // stored, while part 2 matches nothing and leaves 5 in place.
        assertTrue(db.updateFavoritesAndReadsInSubParts(Database.TABLE_FAVORITE_PAGES, 1, "page_number", page.getId(), "5"));
        assertFalse(db.updateFavoritesAndReadsInSubParts(Database.TABLE_FAVORITE_PAGES, 2, "page_number", page.getId(), "6"));
        assertEquals(5, db.getFavoritePages().get(0).getPageNumber());
    }

    private static List<String> names(List<Book> books) {
        List<String> names = new ArrayList<>();
        for (Book book : books) names.add(book.getName());
        return names;
    }
}
