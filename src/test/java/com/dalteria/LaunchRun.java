/*
 * Walks the app screen by screen from its launcher entry, the way a device would. The launch
 * method first grants location permission, sets a simulated location and starts the startup
 * provider, then resolves the launcher activity. It loops by building each started activity,
 * waiting with settle and dumping the screen with print. The next screen is the first explicit
 * intent the current activity started, so the chain ends when a screen starts none or the screen
 * limit is reached. print lists the fragments and, through the recursive texts walk, the visible
 * strings of the window and of any showing dialog, then renders the decor view to a PNG.
 */
package com.dalteria;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.startup.InitializationProvider;

import com.dalteria.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * The run command: plays the phone's launcher under Robolectric. Starts the backend replacement,
 * launches the manifest's MAIN/LAUNCHER activity (with -Dlink=URL as the intent's data), runs the
 * main looper, follows each activity the app starts, and for each screen prints its activity,
 * fragments and visible texts and writes a PNG under target/screens/.
 * Run: mvn test -Dtest=LaunchRun -Dlink=...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchRun {

    /**
     * Caps the loop so an app that keeps starting activities cannot run forever; at most this many
     * PNG files are written per run.
     */
    private static final int MAX_SCREENS = 8;

    @Test
    public void launch() throws Exception {
        // The backend has to be up before the first activity is built, because screens make
        // requests while they settle; it is stopped only after the loop ends.
        BackendServer.start();
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Granted up front, so permission checks the app makes while starting find both
        // permissions already held.
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // the phone's last GPS fix (in the town of the backend's data)
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.4642);
        fix.setLongitude(9.19);
        // The time is set to the current clock, so any code that compares the location's age sees
        // it as fresh.
        fix.setTime(System.currentTimeMillis());
        // simulateLocation makes this the GPS provider's last known location and delivers it to
        // listeners registered with the shadow manager.
        Shadows.shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        // A phone starts the manifest's androidx.startup provider (WorkManager) before any screen.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.dalteria.androidx-startup");
        // setPackage limits matching to the app's own package, so launcher activities of other
        // packages cannot match.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        // An empty result means the manifest declares no launcher activity, so the run has nothing
        // to start.
        if (found.isEmpty()) {
            throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        }
        // The first match is used; if there are several launcher activities, the package manager's
        // order decides. The copy keeps the action and category and adds an explicit component,
        // which buildActivity needs to load the class.
        Intent intent = new Intent(launch).setComponent(new ComponentName(app, found.get(0).activityInfo.name));
        // With -Dlink set, the launch becomes a VIEW intent carrying that URI as data, like a link
        // opened from outside; an empty value counts as no link.
        String link = System.getProperty("link");
        if (link != null && !link.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        }
        // The path is relative to the working directory. mkdirs returns false when the directory
        // already exists, and that result is ignored.
        File dir = new File("target/screens");
        dir.mkdirs();
        // Stops when a screen starts no explicit activity, which leaves intent null, or after
        // MAX_SCREENS. For example, a splash that starts a walkthrough which starts nothing gives
        // two screens.
        for (int screen = 1; screen <= MAX_SCREENS && intent != null; screen++) {
            // The component's class must be loadable and must extend Activity; otherwise forName
            // or asSubclass throws and the run fails.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives create, start, postCreate, resume and visible, so the views exist
            // before settling.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            Activity activity = controller.get();
            settle();
            // Prefixing the screen index keeps file names distinct even when an activity repeats,
            // e.g. 3-MainActivity.png.
            print(screen, activity, new File(dir, screen + "-" + cls.getSimpleName() + ".png"));
            // The shadow queues every intent this activity started. Only the first one with a
            // component is followed, and any later entries stay in the queue.
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
            // Implicit intents, such as a store or browser link, have no component and cannot be
            // built here, so they are printed and skipped.
            while (intent != null && intent.getComponent() == null) {
                System.out.println("  (outside intent: " + intent + ")");
                intent = Shadows.shadowOf(activity).getNextStartedActivity();
            }
        }
        BackendServer.stop();
    }

    /** Runs the main looper and lets background requests and delayed posts finish. */
    static void settle() throws InterruptedException {
        // Forty rounds of 250 ms of looper time advance the main looper by ten seconds in total.
        // The short real sleeps give background threads time to post their results back to it.
        for (int i = 0; i < 40; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(25);
        }
    }

    /**
     * Prints a header with the class name and whether the activity is already finishing, then the
     * fragments and texts. It then prints the latest showing dialog's texts and writes the
     * picture.
     */
    private static void print(int screen, Activity activity, File png) throws Exception {
        System.out.println("=== screen " + screen + ": " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        // Only support-library activities have a fragment manager here; a plain Activity prints no
        // fragment lines.
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                System.out.println("  fragment: " + f.getClass().getName() + (f.isVisible() ? "" : " (hidden)"));
            }
        }
        View root = activity.getWindow().getDecorView();
        texts(root, "  ");
        // getLatestDialog returns the last dialog created anywhere in the run, so isShowing is
        // checked to skip one already dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            texts(dialog.getWindow().getDecorView(), "    ");
        }
        // A decor view that has not been laid out reports zero size. 480 by 800 pixels is used
        // then, because createBitmap rejects zero dimensions.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Filling with white first gives transparent parts of the window a white background in the
        // picture.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        // The quality value of 100 has no effect on lossless PNG. try-with-resources closes the
        // file even when compress throws.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + png.getPath());
    }

    /**
     * Walks the view tree depth-first. Each visible TextView prints its text in quotes, or its
     * hint in brackets when the text is empty, all at the same indent.
     */
    private static void texts(View view, String indent) {
        // A view that is invisible or gone returns at once, so its whole subtree is skipped, even
        // children marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                System.out.println(indent + "\"" + text + "\"");
            } else if (hint != null && hint.length() > 0) {
                System.out.println(indent + "[" + hint + "]");
            }
        }
        // The text check and the group check are independent. TextView subclasses such as buttons
        // and edit fields print as well, and any ViewGroup is descended into.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), indent);
            }
        }
    }
}
