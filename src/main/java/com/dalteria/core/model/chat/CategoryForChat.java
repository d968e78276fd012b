package com.dalteria.core.model.chat;

import com.dalteria.core.dto.insertions.Category;

/**
 * The chat copy of a channel category, as ChannelForChat is the chat copy of a Channel.
 */
public class CategoryForChat {

    private int id;
    private String name;

    public CategoryForChat() {
    }

    /**
     * Copies the category's id and name; a null category gives an empty copy.
     */
    public CategoryForChat(Category category) {
        // With a null category the id stays 0 and the name null, as after the no-argument
        // constructor.
        if (category != null) {
            this.id = category.getId();
            this.name = category.getName();
        }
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
}
