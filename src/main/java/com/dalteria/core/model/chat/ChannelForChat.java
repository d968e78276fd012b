/*
 * Builds a chat-side view of a channel by copying its id, name, description, picture URL and full
 * address from a Channel, and by wrapping the channel's main category in a new CategoryForChat.
 * Once built, the object keeps its own fields: reassigning a field here or on the source Channel
 * does not change the other.
 */
package com.dalteria.core.model.chat;

import com.dalteria.core.dto.insertions.Channel;

public class ChannelForChat {



    private int    id;
    private String name;
    private String description;
    private CategoryForChat mainCategory;
    private String profilePictureUrl;
    private String fullAddress;

    /**
     * A null channel throws NullPointerException at the first getter call, before any field is
     * assigned.
     */
    public ChannelForChat(Channel channel){
        this.id = channel.getId();
        this.name = channel.getName();
        this.description = channel.getDescription();
        // A fresh CategoryForChat is created on each construction, so two objects built from one
        // Channel never share a category instance.
        this.mainCategory = new CategoryForChat(channel.getMainCategory());
        this.profilePictureUrl = channel.getProfilePictureUrl();
        this.fullAddress = channel.getFullAddress();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public CategoryForChat getMainCategory() {
        return mainCategory;
    }

    public void setMainCategory(CategoryForChat mainCategory) {
        this.mainCategory = mainCategory;
    }

    public String getProfilePictureUrl() {
        return profilePictureUrl;
    }

    public void setProfilePictureUrl(String profilePictureUrl) {
        this.profilePictureUrl = profilePictureUrl;
    }

    public String getFullAddress() {
        return fullAddress;
    }

    public void setFullAddress(String fullAddress) {
        this.fullAddress = fullAddress;
    }
}
