/*
 * Holds a category id and name as a serializable bean; it must stay Serializable because Channel,
 * which is serialized, holds one.
 */
package com.dalteria.core.dto.insertions;

import java.io.Serializable;

/**
 * A channel category.
 */
public class Category implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;

    public Category() {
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
