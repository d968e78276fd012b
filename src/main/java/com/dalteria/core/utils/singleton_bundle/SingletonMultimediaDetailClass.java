/*
 * Keeps one process-wide list of multimedia items: the synchronized getInstance creates the only
 * instance on first call, setData stores the caller's list reference as is, and getData returns
 * that reference, or null until setData has run.
 */
package com.dalteria.core.utils.singleton_bundle;

import com.dalteria.core.dto.insertions.MultimediaItem;

import java.util.List;

public class SingletonMultimediaDetailClass {
    private List<MultimediaItem> multimediaItems;
    private static SingletonMultimediaDetailClass instance=null;
    private SingletonMultimediaDetailClass(){

    }

    public void setData(List<MultimediaItem> multimediaItems){
        this.multimediaItems = multimediaItems;
    }

    public List<MultimediaItem> getData(){
        return this.multimediaItems;
    }


    public static synchronized SingletonMultimediaDetailClass getInstance(){

        if(instance==null)
            instance = new SingletonMultimediaDetailClass();
        return instance;
    }
}
