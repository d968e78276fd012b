package com.dalteria.core.utils;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

/**
 * Shows a fragment in a container of an activity.
 */
public class FragmentHelper {

    private FragmentHelper() {
    }

    /**
     * Replaces whatever the container holds with the fragment, tagged with its class string
     * (fragment.getClass().toString()) so the activity can find it again. The arguments, when
     * given, are set on the fragment first; with addToBackStack, back removes it again.
     */
    public static void changeFragment(FragmentActivity activity, int containerId, Fragment fragment,
                                      boolean addToBackStack, Bundle args) {
        // Nothing is changed in a missing or finishing activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (args != null) {
            fragment.setArguments(args);
        }
        // Class.toString() gives "class " followed by the fully qualified name. Lookups must build
        // the tag the same way, not with getName().
        String tag = fragment.getClass().toString();
        FragmentTransaction transaction = activity.getSupportFragmentManager()
                .beginTransaction()
                .replace(containerId, fragment, tag);
        if (addToBackStack) {
            // The same tag names the back-stack entry, so popBackStack with that tag can return to
            // it.
            transaction.addToBackStack(tag);
        }
        // Allows state loss so a change requested after onSaveInstanceState does not throw.
        transaction.commitAllowingStateLoss();
    }
}
