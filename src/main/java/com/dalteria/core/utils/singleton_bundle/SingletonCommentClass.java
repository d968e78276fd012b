/*
 * Holds one shared list of comments for the whole process; the synchronized getInstance builds the
 * instance lazily, and getData hands back exactly the list reference last passed to setData, or
 * null if none.
 */
package com.dalteria.core.utils.singleton_bundle;

import com.dalteria.core.dto.comments.Comment;

import java.util.List;

public class SingletonCommentClass {
    private List<Comment> comments;
    private static SingletonCommentClass instance=null;
    private SingletonCommentClass(){
        //can not new to create singleton
    }
    public void setData(List<Comment> comments){
        this.comments = comments;
    }
    public List<Comment> getData(){
        return this.comments;
    }
    public static synchronized SingletonCommentClass getInstance(){
        if(instance==null)
            instance = new SingletonCommentClass();
        return instance;
    }
}
