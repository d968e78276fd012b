/*
 * Fetches insertions and their comments, and sends like updates, through the API service,
 * unwrapping each Retrofit reply in flatMap. As in the channel manager, a 2xx reply with the
 * expected field emits that field, and 412 becomes AppManager.PreconFailedException. Anything else
 * becomes an HttpException wrapping the response, including a 2xx reply whose field is null. The
 * only state held is the injected service.
 */
package com.dalteria.core.domain.impl;

import com.dalteria.core.domain.AppManager;
import com.dalteria.core.domain.InsertionManager;
import com.dalteria.core.dto.comments.Comment;
import com.dalteria.core.dto.comments.CommentsInsertionsResponse;
import com.dalteria.core.dto.insertions.Insertion;
import com.dalteria.core.dto.insertions.InsertionDetailResponse;
import com.dalteria.core.dto.insertions.InsertionsResponse;
import com.dalteria.core.network.api.service.DalteriaApiService;

import io.reactivex.Single;

import java.util.List;

import retrofit2.HttpException;

public class InsertionManagerImpl implements InsertionManager {

    private DalteriaApiService dalteriaApiService;

    public InsertionManagerImpl (DalteriaApiService dalteriaApiService) {
        this.dalteriaApiService = dalteriaApiService;
    }


    @Override
    public Single<Insertion> getInsertionDetail (int insertionId, int channelId) {
        return dalteriaApiService
                .getInsertionDetail(insertionId, channelId)
                .flatMap(response -> {
                    // Both ids go to the service. The detail is read from the body's
                    // getInsertions() and emitted as one Insertion.
                    if (response.isSuccessful() && response.body().getInsertions() != null) {
                        return Single.just(response.body().getInsertions());
                    }
                    // For example, a 200 reply with null insertion data lands here, and because
                    // 200 is not 412 it errors as an HttpException.
                    return response.code() == 412 ? Single.error(new AppManager.PreconFailedException()) : Single.error(new HttpException(response));
                });
    }

    @Override
    public Single<List<Comment>> getInsertionComments (int id) {
        return dalteriaApiService
                .getInsertionComments(id)
                .flatMap(response -> {
                    // A null comment list fails as an HttpException. An empty list is emitted, so
                    // callers see "no comments" as an empty result rather than an error.
                    if (response.isSuccessful() && response.body().getComment() != null) {
                        return Single.just(response.body().getComment());
                    }
                    return response.code() == 412 ? Single.error(new AppManager.PreconFailedException()) : Single.error(new HttpException(response));
                });
    }

    @Override
    public Single<Boolean> likeInsertion (int id, boolean status) {
        // The status argument is forwarded unchanged. Success depends only on the HTTP status, and
        // the reply body is never read.
        return dalteriaApiService
                .likeInsertion(id, status)
                .flatMap(response -> {
                    if (response.isSuccessful()) {
                        return Single.just(true);
                    }
                    return response.code() == 412 ? Single.error(new AppManager.PreconFailedException()) : Single.error(new HttpException(response));
                });
    }

    @Override
    public Single<List<Insertion>> getInsertions(int from, int limit) {
        // from and limit are forwarded without checks, so zero or negative values reach the server
        // as given.
        return dalteriaApiService
                .getInsertions(from,limit)
                .flatMap(response -> {
                    if (response.isSuccessful() && response.body().getInsertions() != null) {
                        return Single.just(response.body().getInsertions());
                    }
                    return response.code() == 412 ? Single.error(new AppManager.PreconFailedException()) : Single.error(new HttpException(response));
                });
    }

    @Override
    public Single<List<Insertion>> getAdvInsertions() {
        return dalteriaApiService
                .getAdvInsertions()
                .flatMap(response -> {
                    // Takes no arguments and applies the same null-list rule as getInsertions: a
                    // null list fails, while an empty list is emitted.
                    if (response.isSuccessful() && response.body().getInsertions() != null) {
                        return Single.just(response.body().getInsertions());
                    }
                    return response.code() == 412 ? Single.error(new AppManager.PreconFailedException()) : Single.error(new HttpException(response));
                });
    }

}
