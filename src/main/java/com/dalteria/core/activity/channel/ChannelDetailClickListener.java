/*
 * Forwards each click to the channel detail activity's onProfileConfirmClick. The listener holds
 * the activity, the first name, last name and email fields, and the profile object captured at
 * construction. It passes them back with the clicked view, so those fields are read only when the
 * click happens.
 */
package com.dalteria.core.activity.channel;

import android.view.View;
import android.widget.EditText;

import com.dalteria.core.dto.userprofile.UpdateUserProfile;

public final class ChannelDetailClickListener implements View.OnClickListener {
    private final ChannelDetailActivity activity;
    private final EditText firstnameText;
    private final UpdateUserProfile profile;
    private final EditText lastnameText;
    private final EditText emailText;

    /**
     * The arguments are stored as given and passed to onProfileConfirmClick in the same order.
     */
    public ChannelDetailClickListener(ChannelDetailActivity activity, EditText firstnameText, UpdateUserProfile profile, EditText lastnameText, EditText emailText) {
        this.activity = activity;
        this.firstnameText = firstnameText;
        this.profile = profile;
        this.lastnameText = lastnameText;
        this.emailText = emailText;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onProfileConfirmClick(this.firstnameText, this.profile, this.lastnameText, this.emailText, view);
    }
}
