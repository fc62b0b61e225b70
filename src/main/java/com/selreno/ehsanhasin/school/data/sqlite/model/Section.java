/*
 * A mutable holder for one section row, with a getter and setter for each field. Its int fields
 * start at 0, so a section whose fkBook is never set points at book id 0.
 */
package com.selreno.ehsanhasin.school.data.sqlite.model;

/**
 * A row of the local section table; fkBook is the book's local b_id.
 */
public class Section {
    private int id;
    private String name;
    private int numberOfPages;
    /**
     * A plain id matched against the book model's id, with no reference to a book object.
     */
    private int fkBook;

    public Section() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNumberOfPages() {
        return numberOfPages;
    }

    public void setNumberOfPages(int numberOfPages) {
        this.numberOfPages = numberOfPages;
    }

    public int getFkBook() {
        return fkBook;
    }

    public void setFkBook(int fkBook) {
        this.fkBook = fkBook;
    }
}
