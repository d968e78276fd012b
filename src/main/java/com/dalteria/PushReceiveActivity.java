/*
 * Shows a pushed message as a dialog while the app is in the foreground. onCreate rebuilds the
 * PushObject from the string extra that DalteriaPushReceiver put there. The dialog's positive
 * button then opens the channel or insertion screen, using the same choice rule as status-bar
 * notifications; the negative button and cancelling simply close the activity. When the extra is
 * absent, no dialog is shown.
 */
package com.dalteria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dalteria.core.activity.channel.ChannelDetailActivity;
import com.dalteria.core.activity.insertion.InsertionActivity;
import com.dalteria.core.dto.push.PushObject;
import com.dalteria.core.utils.ObjectUtil;
import com.dalteria.core.utils.StringUtils;

public class PushReceiveActivity extends Activity {


    protected AlertDialog.Builder builder;
    private PushObject pushObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_push_receive);
        getDataFromExtras();
        if (pushObject != null) {
            // A channel id with no insertion id marks a channel push, matching the rule in
            // DalteriaPushReceiver.generateNotification.
            if (StringUtils.hasLength(pushObject.getChannelId()) && !StringUtils.hasLength(pushObject.getInsertionId())) {
                ShowDialog(getString(R.string.new_notification), pushObject.getAlert(), true);
            } else {
                ShowDialog(getString(R.string.new_notification), pushObject.getAlert(), false);

            }
        }
    }


    private void getDataFromExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey("com.dalteria.push.notification.object")) {
            String notificationObject = bundle.getString("com.dalteria.push.notification.object");
            pushObject = ObjectUtil.convertToObject(new TypeReference<PushObject>() {
            }, notificationObject);
        }
    }

    private void ShowDialog(String title, String message, final boolean isChannel) {
        // The theme is set before the builder is created, so the dialog takes AppTheme's styling
        // from this activity.
        setTheme(R.style.AppTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setTitle(title);
        builder.setPositiveButton(R.string.positive_notification_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent;
                if (isChannel) {
                    intent = new Intent(PushReceiveActivity.this, ChannelDetailActivity.class);
                    intent.putExtra("com.dalteria.channel.id", String.valueOf(pushObject.getChannelId()));
                    startActivity(intent);
                } else {
                    intent = new Intent(PushReceiveActivity.this, InsertionActivity.class);
                    intent.putExtra("com.dalteria.insertion.id", String.valueOf(pushObject.getInsertionId()));
                    // The channel id is passed along only when the push has one.
                    if (StringUtils.hasLength(pushObject.getChannelId())) {
                        intent.putExtra("com.dalteria.channel.id", String.valueOf(pushObject.getChannelId()));
                    }
                    startActivity(intent);
                }
                dialog.dismiss();
                // Finishing after the target starts removes this dialog host from the back stack.
                finish();
            }
        });


        builder.setNegativeButton(R.string.negative_notification_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        });

        // Back or a tap outside cancels the dialog; finishing here keeps the activity from staying
        // open with no dialog.
        builder.setOnCancelListener(dialog -> finish());
        AlertDialog dialog = builder.create();
        dialog.show();

    }


}
