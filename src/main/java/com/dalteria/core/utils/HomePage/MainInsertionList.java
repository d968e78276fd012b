/*
 * Holds the lists of insertions and suggested channels for the home page, and merges the insertion
 * lists into one flat list on demand. The three Insertion lists are filled through setters and
 * read back either one at a time or through the two merge methods. Each merge method builds a new
 * ArrayList on every call and skips any list that is still null. SuggestedChannel holds Channel
 * objects, so it never enters either merged list.
 */
package com.dalteria.core.utils.HomePage;

import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.dto.insertions.Insertion;

import java.util.ArrayList;
import java.util.List;

/**
 * Model per le insertions principali.
 */
public class MainInsertionList {

    private List<Insertion> Insertions;

    private List<Insertion> AdvertisingInsertions;

    private List<Insertion> AdvertisingChannel;

    private List<Channel> SuggestedChannel;

    public List<Insertion> getAdvertisingInsertions() {
        return AdvertisingInsertions;
    }

    public List<Channel> getSuggestedChannel() {
        return SuggestedChannel;
    }

    public void setSuggestedChannel(List<Channel> suggestedChannel) {
        SuggestedChannel = suggestedChannel;
    }

    public List<Insertion> getInsertions() {
        return Insertions;
    }

    private List<Insertion> getAdvInsertions() {
        return AdvertisingInsertions;
    }

    public void setAdvertisingInsertions(List<Insertion> advertisingInsertions) {
        AdvertisingInsertions = advertisingInsertions;
    }

    public void setAdvertisingChannel(List<Insertion> advertisingChannels) {
        this.AdvertisingChannel = advertisingChannels;
    }

    public List<Insertion> getAdvertisingChannel() { return AdvertisingChannel; }

    public void setInsertions(List<Insertion> insertions) {
        Insertions = insertions;
    }

    /**
     * Order is Insertions, then AdvertisingInsertions, then AdvertisingChannel; with sizes 3, null
     * and 2 the result has 5 items, the regular ones first.
     */
    public List<Insertion> getAllInsertions() {
        List<Insertion> allInsertions = new ArrayList<>();

        if (getInsertions() != null) {
            allInsertions.addAll(getInsertions());
        }

        if (getAdvInsertions() != null) {
            allInsertions.addAll(getAdvInsertions());
        }

        if (getAdvertisingChannel() != null) {
            allInsertions.addAll(getAdvertisingChannel());
        }

        return allInsertions;
    }

    /**
     * Same as getAllInsertions but stops after the advertising insertions, so AdvertisingChannel
     * entries are left out.
     */
    public List<Insertion> getAllInsertionsWithoutSuggested() {
        List<Insertion> allInsertions = new ArrayList<>();

        if (getInsertions() != null) {
            allInsertions.addAll(getInsertions());
        }

        if (getAdvInsertions() != null) {
            allInsertions.addAll(getAdvInsertions());
        }

        return allInsertions;
    }
}
