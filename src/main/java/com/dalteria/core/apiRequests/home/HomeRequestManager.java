/*
 * Starts the home screen's data requests as soon as it is constructed, reports each result to a
 * listener, and caches results in shared preferences. A full load fetches advertisement
 * insertions, a page of insertions and suggested channels concurrently, while a load-more fetches
 * only the next page of insertions. Channel search runs only as a follow-up to the insertions
 * request. Every subscription works on the io scheduler, delivers on the main thread and is added
 * to the caller's CompositeDisposable, so disposing it stops pending callbacks.
 */
package com.dalteria.core.apiRequests.home;

import android.content.Context;
import android.util.Log;

import com.dalteria.CompositionRoot;
import com.dalteria.core.apiRequests.home.callbacks.HomeRequestManagerCallback;
import com.dalteria.core.domain.AppManager;
import com.dalteria.core.domain.ChannelManager;
import com.dalteria.core.domain.InsertionManager;
import com.dalteria.core.utils.ApiErrorUtils;
import com.dalteria.core.utils.SharedPreferenceUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class HomeRequestManager {

    private String TAG = "Home";

    private CompositeDisposable compositeDisposable;

    /**
     * Either may be null, and the channel requests then send 0 for it.
     */
    private Double latitude, longitude;

    /**
     * Paging window passed straight to the insertions request.
     */
    private int limit, offset;

    /**
     * onLoadMore picks which requests run. isFirstCall decides whether the cached insertion list
     * is replaced or appended to, and whether channels are considered at all.
     */
    private boolean onLoadMore, isFirstCall;

    /**
     * Threshold on the size of the first insertion page: below it channels are searched, and at or
     * above it an empty channel list is reported without a request.
     */
    private int MAX_INSERTION_NUMBER_TO_GET_CHANNELS = 20;

    //managers
    private ChannelManager channelManager;
    private InsertionManager insertionManager;

    //context
    private Context _context;

    //Listener to fire back to the activity inf required
    private HomeRequestManagerCallback listener;


    /**
     * Requests start before the constructor returns, so the listener and disposable must be usable
     * at once, and the Boolean arguments are unboxed here, so a null one would throw.
     */
    @SuppressWarnings("WeakerAccess")
    public HomeRequestManager(CompositeDisposable compositeDisposable, Context context, int limit, int offset,
                              Double latitude, Double longitude,
                              Boolean onLoadMore, Boolean isFirstCall, HomeRequestManagerCallback listener) {

        this.compositeDisposable = compositeDisposable;
        this.channelManager = CompositionRoot.getChannelManager(context);
        this.insertionManager = CompositionRoot.getInsertionManager(context);

        this._context = context;
        this.listener = listener;
        this.latitude = latitude;
        this.longitude = longitude;
        this.limit = limit;
        this.offset = offset;
        this.onLoadMore= onLoadMore;
        this.isFirstCall = isFirstCall;


        // The three requests of a full load are independent and may complete in any order, so the
        // listener's callbacks arrive in no fixed order.
        if (!this.onLoadMore) {
            loadAdvInsertions();
            loadInsertions();
            loadSuggestedChannels();
        } else {
            loadInsertions();
        }

    }//Close constructor//

    private void loadAdvInsertions() {

        compositeDisposable.add(insertionManager.getAdvInsertions()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(advInsertions -> {

                            SharedPreferenceUtil.removeFromSharedPreferencesByKey("dalteria.insertions.adv.list.data");

                            SharedPreferenceUtil.addOrUpdateAdvertisementInsertionToSharedPreferences(advInsertions);

                            listener.onAdvInsertionsSuccess();

                        },
                        throwable -> {
                            System.out.println("error");
                            throwable.printStackTrace();

                            // A precondition failure shows a dialog instead of calling the
                            // listener, so onRequestFailure does not fire in that case.
                            if (throwable instanceof AppManager.PreconFailedException) {
                                ApiErrorUtils.showPreconFailedExceptionDialog(_context);
                            } else {
                                Log.e(TAG, "OnInsertionsFailure");
                                listener.onRequestFailure();
                            }//If statement
                        }));
    }

    private void loadSuggestedChannels() {

        // A missing coordinate is sent as 0 rather than null.
        compositeDisposable.add(channelManager.getSuggestedChannels(
                latitude == null ? 0 : latitude,
                longitude == null ? 0 : longitude)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(suggestedChannels -> {

                            SharedPreferenceUtil.addSuggestedChannelsToSharedPreferences(suggestedChannels);

                            listener.onSuggestedChannelsSuccess(suggestedChannels);

                        },
                        throwable -> {
                            System.out.println("error");
                            throwable.printStackTrace();

                            if (throwable instanceof AppManager.PreconFailedException) {
                                ApiErrorUtils.showPreconFailedExceptionDialog(_context);
                            } else {
                                listener.onRequestFailure();
                            }//If statement
                        }));
    }

    private void loadInsertions() {
        Log.e(TAG, "loadInsertions");

        compositeDisposable.add(insertionManager.getInsertions(
                limit,
                offset
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mInsertions -> {

                            // An empty page leaves the cache untouched but is still reported to
                            // the listener below.
                            if (mInsertions.size() > 0) {
                                // On the first call the cached list is replaced by this page, and
                                // on later pages it is appended to; for example, a cached 20 plus
                                // a new 10 is rewritten as 30.
                                if (isFirstCall) {
                                    SharedPreferenceUtil.removeFromSharedPreferencesByKey("dalteria.insertions.list.data");

                                    SharedPreferenceUtil.addOrUpdateInsertionToSharedPreferences(mInsertions);
                                } else {

                                    // The cached list is read, extended, and then written back
                                    // under the same key after that key is cleared.
                                    List insertionFallBackList = SharedPreferenceUtil.loadAllInsertionsFromSharedPreferences().getInsertions();
                                    // A null list is replaced by an empty one so the new page can
                                    // still be appended.
                                    if (insertionFallBackList == null) {
                                        insertionFallBackList = new ArrayList<>();
                                    }
                                    insertionFallBackList.addAll(mInsertions);

                                    SharedPreferenceUtil.removeFromSharedPreferencesByKey("dalteria.insertions.list.data");
                                    SharedPreferenceUtil.addOrUpdateInsertionToSharedPreferences(insertionFallBackList);

                                }
                            }//If statement
                            // Reported for every successful response, including an empty page,
                            // together with isFirstCall.
                            listener.onInsertionsSuccess(isFirstCall, mInsertions);

                            // Only the first call decides about channels: 12 insertions, below the
                            // threshold of 20, trigger a channel search, while 25 report an empty
                            // channel list at once, and later pages do neither.
                            if (isFirstCall && mInsertions.size() < MAX_INSERTION_NUMBER_TO_GET_CHANNELS) {
                                loadChannels();
                            } else if (isFirstCall && mInsertions.size() >= MAX_INSERTION_NUMBER_TO_GET_CHANNELS) {
                                listener.onChannelsSuccess(new ArrayList<>());
                            }
                        },
                        throwable -> {
                            System.out.println("error");
                            throwable.printStackTrace();

                            if (throwable instanceof AppManager.PreconFailedException) {
                                ApiErrorUtils.showPreconFailedExceptionDialog(_context);
                            } else {
                                Log.e(TAG, "OnInsertionsFailure");
                                listener.onRequestFailure();

                                // After a failed insertions request on a full load, channels are
                                // still searched, while a load-more failure stops at the listener.
                                if (!onLoadMore) {
                                    loadChannels();
                                }//If statement
                            }//If statement
                        }));
    }

    private void loadChannels() {
        Log.e(TAG, "loadIChannels");

        // Only the coordinates vary between calls, and the other search arguments are constants.
        compositeDisposable.add(channelManager.searchChannels(
                null,
                latitude == null ? 0 : latitude,
                longitude == null ? 0 : longitude,
                150000,
                40,
                0,
                null

        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(channels -> listener.onChannelsSuccess(channels),
                        throwable -> {
                                System.out.println("error");
                                throwable.printStackTrace();

                                if (throwable instanceof AppManager.PreconFailedException) {
                                    ApiErrorUtils.showPreconFailedExceptionDialog(_context);
                                } else {
                                    // A no-content result is reported as an empty channel list,
                                    // not as a failure.
                                    if (throwable instanceof ChannelManager.ChannelsNoContentException) {
                                        listener.onChannelsSuccess(new ArrayList<>());
                                    } else {
                                        listener.onRequestFailure();
                                    }//If statement
                                }//If statement
                        }));
    }

}//class HomeRequestManager
