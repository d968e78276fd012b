package com.dalteria.core.dto.mainfeed;

import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.dto.insertions.Insertion;

import java.util.List;

/**
 * One block of the home feed: a page of insertions and the channels suggested with it.
 */
public class MainFeedList {

    /**
     * Both lists stay null, not empty, when their key is missing from the JSON.
     */
    private List<Insertion> insertions;
    /**
     * Channel equality is by id, so the same channel suggested in two blocks is found with
     * contains.
     */
    private List<Channel> suggestedChannels;

    public MainFeedList() {
    }

    public List<Insertion> getInsertions() {
        return insertions;
    }

    public void setInsertions(List<Insertion> insertions) {
        this.insertions = insertions;
    }

    public List<Channel> getSuggestedChannels() {
        return suggestedChannels;
    }

    public void setSuggestedChannels(List<Channel> suggestedChannels) {
        this.suggestedChannels = suggestedChannels;
    }
}
