/*
 * Shows one insertion's comments, lets the user post a new one, and deletes selected comments
 * through a long-press action mode. The list is seeded from SingletonCommentClass. After each post
 * or delete, the singleton gets a copy of the current list back. Posting chains sendComment into a
 * fresh getInsertionComments call, so the list is replaced by the backend's version. Deleting runs
 * one request per selected comment in sequence, removing each row as its request succeeds. The
 * selection itself lives in CommentAdapter, which both the action-mode listener and deleteSelected
 * query.
 */
package com.dalteria.core.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalteria.CompositionRoot;
import com.dalteria.R;
import com.dalteria.core.configuration.BundleConstant;
import com.dalteria.core.domain.AppManager;
import com.dalteria.core.domain.ChannelManager;
import com.dalteria.core.domain.InsertionManager;
import com.dalteria.core.dto.comments.Comment;
import com.dalteria.core.dto.userprofile.UserProfile;
import com.dalteria.core.utils.AnalyticsUtils;
import com.dalteria.core.utils.ApiErrorUtils;
import com.dalteria.core.utils.BaseActivity;
import com.dalteria.core.utils.NetworkUtil;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.ListAdapter.CommentAdapter;
import com.dalteria.core.utils.singleton_bundle.SingletonCommentClass;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Comments of one insertion: the list handed over in SingletonCommentClass, a box to send a new
 * comment, and deletion of the user's own comments younger than 24 hours (the rows CommentAdapter
 * enables) through a long-press selection.
 */
public class CommentsActivity extends BaseActivity {

    /**
     * Item id of the action-mode Delete entry, matched again in onActionItemClicked.
     */
    private static final int MENU_DELETE = 1;

    private int insertionId;
    /**
     * The same list object is handed to CommentAdapter, so the code only clears, adds to or
     * removes from it in place and then notifies the adapter; it is never reassigned.
     */
    private final List<Comment> comments = new ArrayList<>();
    private CommentAdapter adapter;
    private ListView listView;
    private TextView emptyView;
    private EditText input;
    private Button sendButton;
    private ProgressDialog progressDialog;
    private ChannelManager channelManager;
    private InsertionManager insertionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sc_comments);
        backArrowActionBar(getString(R.string.sc_comments_title));

        channelManager = CompositionRoot.getChannelManager(this);
        insertionManager = CompositionRoot.getInsertionManager(this);

        String title = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras, insertionId stays 0 and is still used for sending and reloading.
            insertionId = extras.getInt(BundleConstant.INSERTION_ID, 0);
            title = extras.getString(BundleConstant.INSERTION_TITLE);
        }
        TextView titleView = findViewById(R.id.sc_comments_insertion_title);
        if (title != null && title.length() > 0) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        // Comments come from the singleton instead of the intent, and a null there leaves the list
        // empty.
        List<Comment> handedOver = SingletonCommentClass.getInstance().getData();
        if (handedOver != null) {
            comments.addAll(handedOver);
        }

        listView = findViewById(R.id.sc_comments_list);
        emptyView = findViewById(R.id.sc_comments_empty);
        // The empty view appears automatically whenever the adapter has no rows, including after
        // every comment has been deleted.
        listView.setEmptyView(emptyView);
        // CommentAdapter compares each author with the stored profile; without one (a guest) an
        // empty profile keeps every row disabled instead of failing.
        UserProfile profile = SharedPreferenceUtil.GetCurrentUserProfile();
        adapter = new CommentAdapter(this, comments, profile != null ? profile : new UserProfile());
        listView.setAdapter(adapter);
        // Called after setAdapter because the mode listener calls the adapter on every check
        // change.
        setupDeleteMode();

        input = findViewById(R.id.sc_comments_input);
        sendButton = findViewById(R.id.sc_comments_send);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                enableSendIfReady();
            }
        });
        sendButton.setOnClickListener(v -> sendComment());
        enableSendIfReady();
        // Opens at the newest end of the list. The helper does nothing when there are no comments.
        scrollToLast();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtils.trackAnalyticsScreen(this, "Comments View");
    }

    private void enableSendIfReady() {
        boolean ready = input.getText().toString().trim().length() > 0;
        sendButton.setEnabled(ready);
        sendButton.setAlpha(ready ? 1.0f : 0.4f);
    }

    private void scrollToLast() {
        if (!comments.isEmpty()) {
            // Jumps to the final position. For example, with 5 comments the list selects position
            // 4.
            listView.setSelection(comments.size() - 1);
        }
    }

    /**
     * Sends the trimmed text; blank text is never sent. On success the box is cleared and the list
     * is reloaded from the backend, so the new comment appears with its author and date.
     */
    private void sendComment() {
        final String text = input.getText().toString().trim();
        if (text.length() == 0) {
            return;
        }
        if (!NetworkUtil.isOnline()) {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        AnalyticsUtils.logAnalyticsEvent(this, "channel", "activity", "sendComment");
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.sc_comments_sending));
        // flatMap starts the reload only after the send succeeds, and the identifier it returns is
        // ignored. A failure in either step reaches the same error handler, so the box keeps its
        // text when the reload fails after a successful send.
        cd().add(channelManager.sendComment(insertionId, text)
                .flatMap(identifier -> insertionManager.getInsertionComments(insertionId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> progressDialog.show())
                .doFinally(progressDialog::dismiss)
                .subscribe(newList -> {
                    input.setText("");
                    showComments(newList);
                }, throwable -> {
                    System.out.println("send comment error");
                    throwable.printStackTrace();
                    if (throwable instanceof AppManager.PreconFailedException) {
                        ApiErrorUtils.showPreconFailedExceptionDialog(this);
                    } else {
                        showAlert(getString(R.string.sc_comments_send_error_message));
                    }
                }));
    }

    /**
     * Replaces the shown list and the hand-over singleton with the given comments.
     */
    private void showComments(List<Comment> newList) {
        // Cleared and refilled in place, because the adapter holds this same list object.
        comments.clear();
        if (newList != null) {
            comments.addAll(newList);
        }
        // Stores a copy, so the singleton is not handed the list that this screen keeps editing.
        SingletonCommentClass.getInstance().setData(new ArrayList<>(comments));
        // Any selection left over from before is dropped, because positions no longer point to the
        // same comments after the list is replaced.
        adapter.removeSelection();
        scrollToLast();
    }

    /**
     * Long-pressing an enabled row (an own comment younger than 24 hours) starts a selection
     * mode whose Delete action removes the selected comments.
     */
    private void setupDeleteMode() {
        // In modal multiple choice, a long press opens the action mode, and further taps toggle
        // rows while the mode is open.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Selection state is kept by the adapter, not read back from the ListView, and
                // deleteSelected reads it from there.
                adapter.toggleSelection(position);
                // The mode title shows the adapter's running count, for example "3" after three
                // rows are checked.
                mode.setTitle(getString(R.string.sc_comments_selected, adapter.getSelectedCount()));
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.sc_comments_delete)
                        .setIcon(android.R.drawable.ic_menu_delete)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False tells the framework that the menu built in onCreateActionMode needs no
                // update.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == MENU_DELETE) {
                    confirmDelete(mode);
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs however the mode ends (Done, back, or confirmDelete's mode.finish()), so
                // stale selection never carries into the next long press.
                adapter.removeSelection();
            }
        });
    }

    private void confirmDelete(ActionMode mode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sc_comments_delete_confirm_title)
                .setMessage(R.string.sc_comments_delete_confirm_message)
                .setPositiveButton(R.string.sc_comments_delete, (dialog, which) -> {
                    dialog.dismiss();
                    // deleteSelected runs first because it reads the adapter's selection right
                    // away. Finishing the mode then calls adapter.removeSelection() through
                    // onDestroyActionMode.
                    deleteSelected();
                    mode.finish();
                })
                .setNegativeButton(R.string.sc_comments_cancel, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * Deletes the selected comments one after the other and removes each from the list once the
     * backend confirms it; the first failure stops the rest.
     */
    private void deleteSelected() {
        // Keys are list positions. The code first turns them into Comment objects, because each
        // successful deletion removes a row and would shift the positions of the ones that come
        // later.
        SparseBooleanArray selected = adapter.getSelectedIds();
        final List<Comment> toDelete = new ArrayList<>();
        for (int i = 0; i < selected.size(); i++) {
            // Only keys whose value is true count, and positions at or past the list size are
            // skipped.
            if (selected.valueAt(i) && selected.keyAt(i) < comments.size()) {
                toDelete.add(comments.get(selected.keyAt(i)));
            }
        }
        if (toDelete.isEmpty()) {
            return;
        }
        if (!NetworkUtil.isOnline()) {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.sc_comments_deleting));
        // The chain starts from a value that is then ignored. Each loop pass appends one deletion,
        // so for selected A, B and C the requests run A, then B, then C. If B fails, C is never
        // sent, while A has already left the list.
        Single<Boolean> chain = Single.just(true);
        for (final Comment comment : toDelete) {
            chain = chain.flatMap(previous -> channelManager.deleteComment(comment.getId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(deleted -> {
                        // Runs on the main thread because of the observeOn above, so the list and
                        // adapter change on the UI thread after each confirmed deletion.
                        comments.remove(comment);
                        adapter.notifyDataSetChanged();
                    }));
        }
        cd().add(chain
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> progressDialog.show())
                .doFinally(() -> {
                    progressDialog.dismiss();
                    // Runs after success or failure, so the singleton receives whatever comments
                    // remain, including the results of a partial deletion.
                    SingletonCommentClass.getInstance().setData(new ArrayList<>(comments));
                    adapter.removeSelection();
                })
                .subscribe(done -> AnalyticsUtils.logAnalyticsEvent(this, "channel", "activity", "deleteComment"),
                        throwable -> {
                            System.out.println("delete comment error");
                            throwable.printStackTrace();
                            if (throwable instanceof AppManager.PreconFailedException) {
                                ApiErrorUtils.showPreconFailedExceptionDialog(this);
                            } else {
                                showAlert(getString(R.string.sc_comments_delete_error_message));
                            }
                        }));
    }

    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sc_comments_error_title).setMessage(message);
        builder.setPositiveButton(R.string.positive_alert_dialog, (dialog, id) -> dialog.dismiss());
        builder.create().show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }
}
