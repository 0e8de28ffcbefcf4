/*
 * Carries one lost-or-found post in both directions. The ten-argument constructor builds a post to
 * send, with ID left at 0 and both picture fields null. Reading from JSON fills every field, ID
 * included, through the empty constructor. The picture setters let the two image addresses be
 * added after the post is built, and toString prints every field.
 */
package com.qualazo.Bobantang.data;

/**
 * A row of the lostItems or pickItems table; field names are the JSON keys. HttpHelper removes
 * "ID" before saving, so that field must keep this name.
 */
public class LAFBean {
    /**
     * Stays 0 on a post built locally; with no setter, only something that writes fields directly
     * fills it.
     */
    private int ID;
    private String account;
    private String publisher;
    private String date;
    private int campus;
    private String location;
    private int type;
    private String title;
    private String details;
    private String phone;
    private String otherContact;
    private String originalPicture;
    private String thumbnail;

    /**
     * Leaves every field at null or 0, to be filled field by field.
     */
    public LAFBean() {
    }

    /**
     * ID, originalPicture and thumbnail are not parameters. ID stays 0, and the pictures stay null
     * until their setters are called.
     */
    public LAFBean(String account, String publisher, String date, int campus, String location, int type,
                   String title, String details, String phone, String otherContact) {
        this.account = account;
        this.publisher = publisher;
        this.date = date;
        this.campus = campus;
        this.location = location;
        this.type = type;
        this.title = title;
        this.details = details;
        this.phone = phone;
        this.otherContact = otherContact;
    }

    public int getID() {
        return ID;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getDate() {
        return date;
    }

    public int getCampus() {
        return campus;
    }

    public String getLocation() {
        return location;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDetails() {
        return details;
    }

    public String getPhone() {
        return phone;
    }

    public String getOtherContact() {
        return otherContact;
    }

    public String getOriginalPicture() {
        return originalPicture;
    }

    public void setOriginalPicture(String originalPicture) {
        this.originalPicture = originalPicture;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public String toString() {
        return "LAFBean{ID=" + ID + ", account=" + account + ", publisher=" + publisher + ", date=" + date
                + ", campus=" + campus + ", location=" + location + ", type=" + type + ", title=" + title
                + ", details=" + details + ", phone=" + phone + ", otherContact=" + otherContact
                + ", originalPicture=" + originalPicture + ", thumbnail=" + thumbnail + "}";
    }
}
