/*
 * Shows a full-screen, untitled dialog built from the location_permission_dialog layout over a
 * transparent window background. Its ok button closes it, and onDismiss then passes the dismissal
 * to the listener given through setOnDismissListener, if one was set.
 */
package com.dalteria.core.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.dalteria.R;

public class LocationPermissionDialog extends DialogFragment {
    private Context context;
    /**
     * Stays null until setOnDismissListener is called; onDismiss skips forwarding while it is
     * null.
     */
    private DialogInterface.OnDismissListener onDismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener =onDismissListener;
    }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            context = getContext();
            final Dialog dialog = new Dialog(context);
            // The no-title feature has to be requested before setContentView adds content, or the
            // window throws.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.setContentView(R.layout.location_permission_dialog);

            Button ok = dialog.findViewById(R.id.ok);
            ok.setOnClickListener(view -> {
                dialog.dismiss();
            });

            // The window attributes are copied, widened to match the parent on both axes and
            // written back, so the layout fills the screen.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(lp);

            return  dialog;
        }



    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null)
            onDismissListener.onDismiss(dialog);
    }
}
