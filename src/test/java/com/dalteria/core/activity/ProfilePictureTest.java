/*
 * Checks that an image picked from the gallery on the profile screen is uploaded and that its URL
 * is stored both in the backend user and in the cached profile. The RealGetBitmap shadow makes
 * MediaStore.Images.Media.getBitmap decode the real bytes. The Media provider, registered under
 * the media store authority, serves those bytes from files in the cache directory. The test writes
 * a red 40×30 PNG into the provider's first file and caches the signed-in user's token and
 * profile. It then feeds a picker result to ProfileActivity, waits for the activity to insert its
 * own copy, saves, and checks the uploaded square image. A second result that carries a file URI
 * must insert one more copy.
 */
package com.dalteria.core.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.dalteria.BackendTest;
import com.dalteria.CompositionRoot;
import com.dalteria.R;
import com.dalteria.backend.BackendServer;
import com.dalteria.core.utils.ObjectUtil;
import com.dalteria.core.utils.SharedPreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile picture: mario picks one from the gallery and saves. */
@Config(shadows = ProfilePictureTest.RealGetBitmap.class)
public class ProfilePictureTest extends BackendTest {

    /** Reads the picked image; Robolectric's getBitmap makes a blank one without reading it. */
    @Implements(MediaStore.Images.Media.class)
    public static class RealGetBitmap {
        /**
         * Decoding the resolver's stream means the activity sees the test's PNG at its real 40×30
         * size instead of a blank bitmap.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            return BitmapFactory.decodeStream(cr.openInputStream(url));
        }
    }

    /** The device's media store: images are files, rows are _id and _data. */
    public static class Media extends ContentProvider {
        /**
         * Row id n maps to files.get(n - 1); the list only grows, so ids start at 1 and are never
         * reused.
         */
        final List<File> files = new ArrayList<>();

        @Override public Uri insert(Uri uri, ContentValues values) {
            // The File is only a path. It exists on disk once something opens it for writing, as
            // the test does for row 1.
            files.add(new File(getContext().getCacheDir(), "media-" + files.size() + ".img"));
            // The id is the new list size, so the first insert returns .../1 and the second .../2.
            // The URI and values are ignored, which is why the test may pass nulls.
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size());
        }

        @Override public Cursor query(Uri uri, String[] p, String selection, String[] args, String order) {
            // The id comes from the first selection argument when there is one, otherwise from the
            // URI's last segment. For example, ".../media/2" yields row 2 with the path of
            // files.get(1); a non-numeric id throws NumberFormatException.
            int id = Integer.parseInt(args != null ? args[0] : uri.getLastPathSegment());
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{id, files.get(id - 1).getPath()});
            return c;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // An id outside the list throws IndexOutOfBoundsException, not FileNotFoundException.
            File f = files.get((int) ContentUris.parseId(uri) - 1);
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Updates report one row changed without storing anything, deletes report none, and every
         * row is typed image/png.
         */
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 1; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public String getType(Uri u) { return "image/png"; }
    }

    @Test
    public void pickedPictureIsSentAsPngAndStoredWithTheProfile() throws Exception {
        // Both storage permissions are granted up front, so the activity's permission checks pass
        // without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registering under MediaStore.AUTHORITY routes the activity's media store calls to this
        // provider.
        Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // Reserves row 1, backed by files.get(0), before its bytes are written.
        Uri photo = media.insert(null, null);
        Bitmap png = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        png.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(media.files.get(0))) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The token and the profile fetched from the backend are cached before the activity
        // starts, because the screen reads the current user from preferences.
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.access.token", "mario-token-local");
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.profile",
                ObjectUtil.convertToString(CompositionRoot.getUserManager(app).getProfile().blockingGet()));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        profile.findViewById(R.id.picture).performClick();
        // The click starts a chooser, so the image type is checked on the intent wrapped in
        // EXTRA_INTENT.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals("image/*", ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // Returns the content URI of row 1 as if the user had picked it.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        // The activity's scaled copy becomes row 2, so a second file marks the end of processing.
        waitUntil(() -> media.files.size() == 2); // the scaled copy added to the gallery
        // The action bar's text view acts as the save button, and success is shown as an alert
        // dialog's message.
        profile.getActionBar().getCustomView().findViewById(R.id.text).performClick();
        String done = profile.getString(R.string.change_profile_success_message);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && done.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        String url = BackendServer.state().user("mario").get("profilePictureUrl").getAsString();
        assertEquals("http://localhost:18080/images/user-1-1.png", url);
        assertEquals(url, SharedPreferenceUtil.GetCurrentUserProfile().getProfilePictureUrl());
        // The image is read back over HTTP from the local backend; equal sides show that the 40×30
        // source was cropped to a square.
        Bitmap sent = BitmapFactory.decodeStream(new URL(url).openStream()); // centred square
        assertTrue(sent.getWidth() > 0 && sent.getWidth() == sent.getHeight());

        // A picture from a picker that hands a file.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(media.files.get(0))));
        // A file URI also goes through the copy step, so a third row appears.
        waitUntil(() -> media.files.size() == 3);
    }
}
