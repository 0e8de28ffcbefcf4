/*
 * Carries one daily article's fields, filled field by field through the empty constructor or, for
 * the ID and article text alone, through the second one; no setters exist.
 */
package com.qualazo.Bobantang.data;

/**
 * A row of the dailySoup table; field names are the JSON keys.
 */
public class DailyBean {
    private int ID;
    private String title;
    private String author;
    private String summary;
    private String date;
    private String article;

    public DailyBean() {
    }

    public DailyBean(int ID, String article) {
        this.ID = ID;
        this.article = article;
    }

    public int getID() {
        return ID;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getSummary() {
        return summary;
    }

    public String getDate() {
        return date;
    }

    public String getArticle() {
        return article;
    }

    @Override
    public String toString() {
        // Leaves out the article text; fields absent from the JSON print as null, or 0 for ID.
        return "DailyBean{ID=" + ID + ", title=" + title + ", author=" + author + ", date=" + date
                + ", summary=" + summary + "}";
    }
}
