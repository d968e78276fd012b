/*
 * Reads insertions and their comments, and sets the like state. The getInsertions call takes from
 * and limit, and the implementation forwards both to the service unchanged.
 */
package com.dalteria.core.domain;

import com.dalteria.core.dto.comments.Comment;
import com.dalteria.core.dto.insertions.Insertion;

import io.reactivex.Single;

import java.util.List;

public interface InsertionManager {

    Single<Insertion> getInsertionDetail (int insertionId, int channelId);

    Single<List<Comment>> getInsertionComments (int id);

    Single<Boolean> likeInsertion (int id, boolean status);

    Single<List<Insertion>> getInsertions (int from, int limit);

    Single<List<Insertion>> getAdvInsertions ();

}
