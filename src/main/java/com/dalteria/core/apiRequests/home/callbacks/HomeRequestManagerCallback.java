package com.dalteria.core.apiRequests.home.callbacks;

import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.dto.insertions.Insertion;

import java.util.List;

/**
 * Callbacks for home requests; onInsertionsSuccess passes whether this is the first page along
 * with the insertions.
 */
public interface HomeRequestManagerCallback {

    void onRequestFailure();

    void onSuggestedChannelsSuccess(List<Channel> channels);

    void onInsertionsSuccess(Boolean isFirstCall, List<Insertion> insertions);

    void onChannelsSuccess(List<Channel> channels);

    void onAdvInsertionsSuccess();

}
