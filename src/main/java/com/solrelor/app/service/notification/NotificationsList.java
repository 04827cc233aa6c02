/*
 * Holds one notification row for display: a title, a creation date kept as text, a numeric id and
 * the database child key. Each value is read and written through its own getter and setter pair.
 */
package com.solrelor.app.service.notification;

public class NotificationsList {

    private String Title;
    private String CreatedDate;
    private int NotifyId;
    private String ChildKey;

    public String getTitle() {
        return Title;
    }
    public void setTitle(String title) { this.Title = title; }

    public String getCreatedDate() { return  CreatedDate; }
    public void setCreatedDate(String createdDate) { this.CreatedDate = createdDate; }

    public int getNotifyId() {
        return NotifyId;
    }
    public void setNotifyId(int notifyId) {
        this.NotifyId = notifyId;
    }

    public String getChildKey() { return ChildKey; }
    public void setChildKey(String childKey) { this.ChildKey = childKey; }
}
