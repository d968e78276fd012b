/*
 * Shares one list of insertions across the process through a lazily built instance; setData keeps
 * the caller's list without copying, so later changes to that list are seen by every getData
 * caller.
 */
package com.dalteria.core.utils.singleton_bundle;

import com.dalteria.core.dto.insertions.Insertion;

import java.util.List;

public class SingletonInsertionDetailClass {
    private List<Insertion> insertions;
    private static SingletonInsertionDetailClass instance=null;
    private SingletonInsertionDetailClass(){

    }

    public void setData(List<Insertion> insertions){
        this.insertions = insertions;
    }

    public List<Insertion> getData(){
        return this.insertions;
    }

    public static synchronized SingletonInsertionDetailClass getInstance(){

        if(instance==null)
            instance = new SingletonInsertionDetailClass();
        return instance;
    }
}
