/*
 * Mutable bean for one comment, with a no-argument constructor and a getter and setter for each of
 * its four fields.
 */
package com.dalteria.core.dto.comments;

import com.dalteria.core.dto.userprofile.UserProfile;

/**
 * A comment on an insertion. The date is in Unix seconds.
 */
public class Comment {

    private int id;
    private String text;
    /**
     * Held in seconds, so APIs taking milliseconds need it multiplied by 1000, e.g. 60 becomes
     * 60000.
     */
    private long date;
    private UserProfile author;

    public Comment() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public UserProfile getAuthor() {
        return author;
    }

    public void setAuthor(UserProfile author) {
        this.author = author;
    }
}
