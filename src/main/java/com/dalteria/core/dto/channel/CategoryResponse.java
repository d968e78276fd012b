/*
 * Envelope for a list of Category objects under the JSON data key, together with Code and
 * Description; unlike the channel responses, it has no IsSuccess flag.
 */
package com.dalteria.core.dto.channel;

import com.google.gson.annotations.SerializedName;
import com.dalteria.core.dto.insertions.Category;

import java.util.List;

public class CategoryResponse {

    private Integer Code;
    private String Description;

    /**
     * The field is named channels but holds Category objects, and getChannels returns it; it stays
     * null when the data key is absent.
     */
    @SerializedName("data")
    private List<Category> channels;

    public List<Category> getChannels() {
        return channels;
    }

    public void setChannels(List<Category> channels) {
        this.channels = channels;
    }

    public Integer getCode() {
        return Code;
    }

    public void setCode(Integer code) {
        Code = code;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }
}
