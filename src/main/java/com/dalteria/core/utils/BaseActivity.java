package com.dalteria.core.utils;

import android.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dalteria.R;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Base of the app's screens: a FragmentActivity (framework action bar, support fragments) whose
 * Rx subscriptions, added to cd(), are disposed when the screen is destroyed.
 */
public abstract class BaseActivity extends FragmentActivity {

    private CompositeDisposable compositeDisposable;

    /**
     * The container for this screen's subscriptions; created on first use, so it can be called
     * from any lifecycle method.
     */
    protected CompositeDisposable cd() {
        // A disposed container at once disposes anything added to it. After onDestroy it is
        // replaced rather than reused.
        if (compositeDisposable == null || compositeDisposable.isDisposed()) {
            compositeDisposable = new CompositeDisposable();
        }
        return compositeDisposable;
    }

    /**
     * Custom action bar with this title and a back arrow that closes the screen with the back
     * slide; returns the title view, for screens that change it later.
     */
    protected TextView backArrowActionBar(CharSequence title) {
        // The view is inflated with a null parent, so its root layout params are dropped. The
        // action bar sizes it as its custom view.
        View customView = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
        TextView titleView = customView.findViewById(R.id.title_text);
        titleView.setText(title);
        ImageView drawer = customView.findViewById(R.id.drawer);
        drawer.setImageResource(R.mipmap.back_icon);
        drawer.setOnClickListener(v -> {
            finish();
            // overridePendingTransition must come right after finish() for the exit animation to
            // apply.
            overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
        });
        // Without a framework action bar, as with a theme that has none, the view is built but
        // never shown. The returned title view is then detached.
        if (getActionBar() != null) {
            getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getActionBar().setCustomView(customView);
        }
        return titleView;
    }

    @Override
    protected void onDestroy() {
        // Subscriptions are disposed before super.onDestroy(), so no callback reaches a destroyed
        // screen. The field is nulled so a later cd() builds a fresh container.
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
            compositeDisposable = null;
        }
        super.onDestroy();
    }
}
