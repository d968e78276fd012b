package com.dalteria.core.dto.insertions;

import java.io.Serializable;

/**
 * A picture, video or audio of an insertion. The type is a MIME-like string ("image",
 * "video/mp4", "audio/mp3").
 */
public class MultimediaItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * "image" has no subtype while "video/mp4" has one, so test with startsWith("video") rather
     * than equals("video").
     */
    private String type;
    private String thumbUrl;
    private String originalUrl;

    public MultimediaItem() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }
}
