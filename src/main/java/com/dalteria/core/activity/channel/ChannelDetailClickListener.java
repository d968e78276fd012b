package com.dalteria.core.activity.channel;

import android.view.View;
import android.widget.EditText;

import com.dalteria.core.dto.userprofile.UpdateUserProfile;

/**
 * Holds the activity, the three text fields and the profile captured at construction, and forwards
 * each click to the activity with them.
 */
public final class ChannelDetailClickListener implements View.OnClickListener {
    private final ChannelDetailActivity activity;
    private final EditText firstText;
    private final UpdateUserProfile profile;
    private final EditText secondText;
    private final EditText thirdText;

    public ChannelDetailClickListener(ChannelDetailActivity activity, EditText firstText, UpdateUserProfile profile, EditText secondText, EditText thirdText) {
        this.activity = activity;
        this.firstText = firstText;
        this.profile = profile;
        this.secondText = secondText;
        this.thirdText = thirdText;
    }

    @Override
    public final void onClick(View view) {
        // All arguments are passed in the same order they were captured, with the clicked view
        // last.
        this.activity._lambda$onCreate$2$ChannelDetailActivity(this.firstText, this.profile, this.secondText, this.thirdText, view);
    }
}
