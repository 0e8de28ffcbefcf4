package com.qualazo.Bobantang.data;

/**
 * A row of the updateTips table; field names are the JSON keys (this one is "id", lower case).
 */
public class MessageBean {
    private int id;
    private int type;
    private String title;
    private String content;
    private String picurl;
    private String url;
    private int version;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getPicurl() {
        return picurl;
    }

    public String getUrl() {
        return url;
    }

    public int getVersion() {
        return version;
    }
}
