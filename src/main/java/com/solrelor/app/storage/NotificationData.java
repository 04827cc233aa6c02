/*
 * Holds one stored notification, with fields matching the NOTIFY columns one to one, plus a
 * listPosition that lives only in memory. NotificationDBConnection fills it from cursor rows and
 * writes every field except listPosition back.
 */
package com.solrelor.app.storage;

public class NotificationData
{

    /**
     * Mirrors the _ID column; it stays 0 until Create or a load fills it, and Update and Delete
     * use it to find the row.
     */
    private long id;

    /**
     * Key used by LoadByMessageId and UpdateImagePath; several rows may carry the same value.
     */
    private long MessageId; // ID Message
    private long NewsId; // ID News

    private String Title; // Message Title
    private String Body; // Message Body

    private String NewsBody; // News Body
    private String Category; // Category
    private String SubCategory; // Sub Category

    private String ImageUrl; // Image link
    /**
     * Can be changed for every row of a message through UpdateImagePath without touching the other
     * fields.
     */
    private String ImagePath; // Image local path

    private String PublishedDate;//use to show

    private long Opened;//boolean 0=false and 1 = true

    /**
     * Not one of the stored columns, so it is 0 on every item loaded from the database.
     */
    private int listPosition = 0;

    public int getListPosition() {
        return listPosition;
    }

    public void setListPosition(int position) {
        listPosition = position;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getMessageId() {
        return MessageId;
    }

    public void setMessageId(long messageId) {
        MessageId = messageId;
    }

    public long getNewsId() {
        return NewsId;
    }

    public void setNewsId(long newsId) {
        NewsId = newsId;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getBody() {
        return Body;
    }

    public void setBody(String body) {
        Body = body;
    }

    public String getNewsBody() {
        return NewsBody;
    }

    public void setNewsBody(String newsBody) {
        NewsBody = newsBody;
    }

    public String getCategory() {
        return Category;
    }

    public void setCategory(String category) {
        Category = category;
    }

    public String getSubCategory() {
        return SubCategory;
    }

    public void setSubCategory(String subCategory) {
        SubCategory = subCategory;
    }

    public String getImageUrl() {
        return ImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        ImageUrl = imageUrl;
    }

    public String getImagePath() {
        return ImagePath;
    }

    public void setImagePath(String imagePath) {
        ImagePath = imagePath;
    }

    public String getPublishedDate() {
        return PublishedDate;
    }

    public void setPublishedDate(String publishedDate) {
        PublishedDate = publishedDate;
    }

    public long getOpened() {
        return Opened;
    }

    public void setOpened(long opened) {
        Opened = opened;
    }

}
