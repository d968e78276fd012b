/*
 * Keeps one process-wide list of channels: getInstance creates the sole instance on first use
 * under a class lock, setData stores the given list reference, and getData returns it, or null
 * before any setData.
 */
package com.dalteria.core.utils.singleton_bundle;

import com.dalteria.core.dto.insertions.Channel;

import java.util.List;

public class SingletonChannelClass {
    private List<Channel> channels;
    private static SingletonChannelClass instance=null;
    private SingletonChannelClass(){

    }

    public void setData(List<Channel> channels){
        this.channels = channels;
    }

    public List<Channel> getData(){
        return this.channels;
    }

    public static synchronized SingletonChannelClass getInstance(){

        if(instance==null)
            instance = new SingletonChannelClass();
        return instance;
    }
}
