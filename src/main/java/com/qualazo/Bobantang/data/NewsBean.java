/*
 * Carries one news item as read from JSON. With only the default constructor and no setters, it is
 * filled solely by something that writes fields directly.
 */
package com.qualazo.Bobantang.data;

/**
 * A row of the schoolInformation table; field names are the JSON keys.
 */
public class NewsBean {
    private int ID;
    private String title;
    private String summary;
    private String picture;
    private String author;
    private String date;

    public int getID() {
        return ID;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getPicture() {
        return picture;
    }

    public String getAuthor() {
        return author;
    }

    public String getDate() {
        return date;
    }

    @Override
    public String toString() {
        // Prints every field, with null or 0 where the JSON lacked the key.
        return "NewsBean{ID=" + ID + ", title=" + title + ", author=" + author + ", date=" + date
                + ", picture=" + picture + ", summary=" + summary + "}";
    }
}
