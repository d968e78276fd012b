package com.dalteria.core.model.firebaseNotification;

/**
 * The data payload of a chat push (keys title, message, channel_id, user_id), also kept by the
 * unread-notifications store until the chat is opened. Two items are equal when all four values
 * are, so a stored copy can be removed with the item read back.
 */
public class NotificationData {

    private String title;
    private String message;
    /**
     * The underscored names are the payload keys channel_id and user_id; under name-based mapping,
     * renaming them changes the keys.
     */
    private int channel_id;
    private int user_id;

    public NotificationData() {
    }

    public NotificationData(String title, String message, int channel_id, int user_id) {
        this.title = title;
        this.message = message;
        this.channel_id = channel_id;
        this.user_id = user_id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Changing a value after the item is in a hash set changes its hash, and the set no longer
     * finds it.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getChannel_id() {
        return channel_id;
    }

    public void setChannel_id(int channel_id) {
        this.channel_id = channel_id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    /**
     * instanceof rather than getClass(), so a subclass instance can equal this one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NotificationData)) {
            return false;
        }
        NotificationData other = (NotificationData) o;
        return channel_id == other.channel_id
                && user_id == other.user_id
                && (title == null ? other.title == null : title.equals(other.title))
                && (message == null ? other.message == null : message.equals(other.message));
    }

    @Override
    public int hashCode() {
        // Uses the same four values as equals; change both together. Nulls count as 0: channel 1,
        // user 2, no title or message gives 31713.
        int result = channel_id;
        result = 31 * result + user_id;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        return result;
    }
}
