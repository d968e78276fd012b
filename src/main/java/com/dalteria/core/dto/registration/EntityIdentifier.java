package com.dalteria.core.dto.registration;

/**
 * The id of an entity the server has just created (user, comment, subscription).
 */
public class EntityIdentifier {

    /**
     * 0 when the JSON lacks an id, which cannot be told apart from a real id 0.
     */
    private int id;

    public EntityIdentifier() {
    }

    public EntityIdentifier(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
