/*
 * Untyped response envelope holding a numeric Code, a Description and a public data field of any
 * type, which callers must cast themselves.
 */
package com.dalteria.core.dto;

public class GenericResponse {

    private Integer Code;
    private String Description;
    public Object data;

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

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
