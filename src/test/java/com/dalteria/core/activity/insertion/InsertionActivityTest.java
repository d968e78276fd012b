/*
 * Exercises insertion screens against the local backend: paged detail from a channel's news,
 * region media with gallery and video, slider contents, likes, and comments with selection and
 * deletion. openFromNews starts from a channel profile, clicks a news row and builds the
 * InsertionActivity the click started. page finds the pager fragment for a given page number once
 * its view exists, and the tests then read and click that page's views. The singleton holders are
 * filled before building an activity wherever a test wants that activity to read its list from
 * them.
 */
package com.dalteria.core.activity.insertion;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.daimajia.slider.library.SliderAdapter;
import com.daimajia.slider.library.SliderLayout;
import com.dalteria.BackendTest;
import com.dalteria.CompositionRoot;
import com.dalteria.R;
import com.dalteria.backend.BackendServer;
import com.dalteria.core.activity.CommentsActivity;
import com.dalteria.core.activity.channel.ChannelDetailActivity;
import com.dalteria.core.dto.comments.Comment;
import com.dalteria.core.dto.geofence.Region;
import com.dalteria.core.dto.insertions.Insertion;
import com.dalteria.core.fragment.insertions.ScreenSlidePageFragment;
import com.dalteria.core.utils.ObjectUtil;
import com.dalteria.core.utils.NotificationCenter.NotificationType;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.singleton_bundle.SingletonCommentClass;
import com.dalteria.core.utils.singleton_bundle.SingletonInsertionDetailClass;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Insertions: detail pages and media, likes, comments. */
public class InsertionActivityTest extends BackendTest {

    /**
     * Unsetting the client provider makes the next request use the new token; guest tokens skip
     * the profile fetch.
     */
    private void signIn(String token) {
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.access.token", token);
        CompositionRoot.unsetAuthenticatedClientProvider();
        if (!token.startsWith("guest")) {
            SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.profile", ObjectUtil.convertToString(
                    CompositionRoot.getUserManager(app).getProfile().blockingGet()));
        }
    }

    /** Opens the channel's profile, its News tab row, and the insertion screen that row starts. */
    private InsertionActivity openFromNews(int channelId, int row) {
        Intent intent = new Intent(app, ChannelDetailActivity.class).putExtra("com.dalteria.channel.id", String.valueOf(channelId));
        ChannelDetailActivity channel = Robolectric.buildActivity(ChannelDetailActivity.class, intent).setup().get();
        ListView news = channel.findViewById(R.id.news_list);
        waitUntil(() -> news.getAdapter() != null);
        // The test relies on page numbers matching news rows, so it waits for the page with the
        // clicked row's number.
        news.performItemClick(news.getAdapter().getView(row, null, news), row, row);
        Intent next = Shadows.shadowOf(channel).getNextStartedActivity();
        InsertionActivity activity = Robolectric.buildActivity(InsertionActivity.class, next).setup().get();
        waitUntil(() -> page(activity, row) != null);
        return activity;
    }

    /**
     * Returns null until the pager has created that page's fragment and its view; callers wait on
     * this.
     */
    private static View page(InsertionActivity activity, int number) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ScreenSlidePageFragment && ((ScreenSlidePageFragment) f).getPageNumber() == number && f.getView() != null) {
                return f.getView();
            }
        }
        return null;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static int imageRes(View image) {
        return Shadows.shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads the insertion directly from the backend and blocks, bypassing the screen's state.
     */
    private Insertion fromBackend(int id) {
        return CompositionRoot.getInsertionManager(app).getInsertionDetail(id, 0).blockingGet();
    }

    @Test
    public void newsRowOpensPagesWithTheirOwnDetailAndTheChannelHeader() {
        signIn("mario-token-local");
        List<String> broadcast = new ArrayList<>();
        // Records the insertion extra of every detail-result broadcast; the action and key are
        // used exactly as spelled.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.add(intent.getStringExtra("com.dalteria.insetion.object"));
            }
        }, new IntentFilter("INSETION_DETAIL_RESULT"));

        InsertionActivity activity = openFromNews(1, 1);
        // The pager opens at the clicked row.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.sc_insertion_pager)).getCurrentItem());
        View shown = page(activity, 1);
        assertEquals("Jazz aperitivo", text(shown, R.id.title));
        assertEquals("Caffe Brera", text(shown, R.id.channelName));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.from_to).getVisibility());
        // A post whose only media is its picture shows the plain picture.
        assertEquals(View.VISIBLE, shown.findViewById(R.id.item_img).getVisibility());

        // Each page refreshes from its own detail; the neighbour page keeps its own text.
        waitUntil(() -> broadcast.size() >= 2);
        assertEquals("From today pumpkin risotto and chestnut cake are on the menu.", text(page(activity, 0), R.id.body));
        assertEquals("Live trio on Thursday evening, free entry.", text(shown, R.id.body));

        shown.findViewById(R.id.relativeLayoutChannel).performClick();
        assertEquals("1", Shadows.shadowOf(activity).getNextStartedActivity().getStringExtra("com.dalteria.channel.id"));
    }

    @Test
    public void mediaFromItsRegionNotificationOpensTheGallery() {
        signIn("mario-token-local");
        // The geofence worker stores the MEDIA notification of region 202 (announcement 103).
        for (Region region : CompositionRoot.getGeofenceManager(app).regionMonitoring(45.452, 9.176, 50).blockingGet()) {
            if (region.getAnnouncementId() == 103) {
                SharedPreferenceUtil.addNotificationToSharedData(region, NotificationType.MEDIA);
            }
        }
        // The Media tab opens the insertion by its ids.
        Intent intent = new Intent(app, InsertionActivity.class).putExtra("com.dalteria.insertion.id", "103")
                .putExtra("com.dalteria.channel.id", "2");
        InsertionActivity activity = Robolectric.buildActivity(InsertionActivity.class, intent).setup().get();
        // The page exists before its detail arrives, so the wait also requires a non-empty title.
        waitUntil(() -> page(activity, 0) != null && text(page(activity, 0), R.id.title).length() > 0);
        View shown = page(activity, 0);
        assertEquals("Photos of the poetry night", text(shown, R.id.title));
        // For this media post the address field shows the media expiry text.
        assertTrue(text(shown, R.id.channelFullAddress).startsWith(app.getString(R.string.insertion_media_expire_on)));
        shown.findViewById(R.id.item_img).performClick();
        Intent gallery = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        GalleryActivity screen = Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get();
        // One gallery page per media item, three in all.
        assertEquals(3, ((ViewPager) screen.findViewById(R.id.sc_gallery_pager)).getAdapter().getCount());

        // The slider's third item is the video: a tap plays it.
        SliderLayout slider = shown.findViewById(R.id.slider);
        // Jumps to the third slide without animation; clickable then finds the slide view that
        // holds the click listener.
        slider.setCurrentPosition(2, false);
        waitUntil(() -> clickable(slider) != null);
        clickable(slider).performClick();
        Intent video = Shadows.shadowOf(activity).getNextStartedActivity();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, video).setup().get();
        assertEquals("http://localhost:18080/media/poesia-reading.mp4",
                Shadows.shadowOf((VideoView) player.findViewById(R.id.sc_video_view)).getVideoURIString());
    }

    @Test
    public void pagesWithoutMediaOrWithMediaRefreshedKeepTheirSlidesInStep() {
        signIn("mario-token-local");
        // A post without picture or media shows, and its image tap opens the gallery.
        BackendServer.state().addInsertion(JsonParser.parseString("{id:120,channelId:1,type:News,insertionStatus:PUBLISHED,"
                + "title:Quiz,showCasePictureUrl:'',multimediaItems:[]}").getAsJsonObject());
        InsertionActivity plain = Robolectric.buildActivity(InsertionActivity.class, new Intent(app, InsertionActivity.class)
                .putExtra("com.dalteria.insertion.id", "120").putExtra("com.dalteria.channel.id", "1")).setup().get();
        waitUntil(() -> page(plain, 0) != null && "Quiz".equals(text(page(plain, 0), R.id.title)));
        // The progress bar is hidden even though there is no image to load.
        assertEquals(View.GONE, page(plain, 0).findViewById(R.id.progressBar).getVisibility());
        page(plain, 0).findViewById(R.id.item_img).performClick();
        assertEquals(GalleryActivity.class.getName(), Shadows.shadowOf(plain).getNextStartedActivity().getComponent().getClassName());

        // A list page with three media gets the post's picture as a fourth from its detail.
        Insertion menu = fromBackend(101);
        // Insertion 101 is given 103's three media items and placed in the singleton before the
        // activity starts, so the page begins with three slides.
        menu.setMultimediaItems(fromBackend(103).getMultimediaItems());
        SingletonInsertionDetailClass.getInstance().setData(new ArrayList<>(Collections.singletonList(menu)));
        ActivityController<InsertionActivity> controller = Robolectric.buildActivity(InsertionActivity.class,
                new Intent(app, InsertionActivity.class).putExtra("com.dalteria.insertion.id", "101")).setup();
        SliderLayout slider = page(controller.get(), 0).findViewById(R.id.slider);
        SliderAdapter slides = ReflectionHelpers.getField(slider, "mSliderAdapter");
        // The fourth slide is the post's picture, added once the page's detail arrives.
        waitUntil(() -> slides.getCount() == 4);
        slider.setCurrentPosition(3, false);
        clickable(slider).performClick();
        assertEquals(GalleryActivity.class.getName(), Shadows.shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // A pause and resume must not add the picture again, so the count stays at four.
        controller.pause().resume();
        assertEquals(4, slides.getCount());
    }

    /** A slide of the slider (each slide's view reports the slider's current position when tapped). */
    private static View clickable(View view) {
        // Depth-first search that checks a view before its children; it returns the first view
        // with a click listener, or null.
        if (view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void guestIsAskedToSignInAndUserLikesAndUnlikesTheShownPage() {
        signIn("guest-token-local");
        InsertionActivity guestView = openFromNews(1, 1);
        // As a guest, the like and comment taps lead to the LoginDialogFragment prompt.
        page(guestView, 1).findViewById(R.id.like_icon).performClick();
        page(guestView, 1).findViewById(R.id.comment_icon).performClick();
        waitUntil(() -> guestView.getSupportFragmentManager().findFragmentByTag("LoginDialogFragment") != null);

        signIn("mario-token-local");
        InsertionActivity activity = openFromNews(1, 1);
        View jazz = page(activity, 1);
        // A like from another device first: the tap sends the page's state (not liked) and keeps it.
        CompositionRoot.getInsertionManager(app).likeInsertion(102, false).blockingGet();
        jazz.findViewById(R.id.like_icon).performClick();
        waitUntil(() -> "1".equals(text(jazz, R.id.likes)));
        assertEquals(R.mipmap.heart_on_icon, imageRes(jazz.findViewById(R.id.like_icon)));
        assertTrue(SharedPreferenceUtil.getInsertionById(102).isUserIsLiker());
        assertTrue(fromBackend(102).isUserIsLiker());

        // The neighbour page (101, liked by mario and one other user) unlikes its own insertion.
        ((ViewPager) activity.findViewById(R.id.sc_insertion_pager)).setCurrentItem(0, false);
        View menu = page(activity, 0);
        // Insertion 101 starts with two likes, one of them the signed-in user's, so the tap is an
        // unlike that drops the count to 1.
        assertEquals("2", text(menu, R.id.likes));
        menu.findViewById(R.id.like_icon).performClick();
        waitUntil(() -> "1".equals(text(menu, R.id.likes)));
        assertEquals(R.mipmap.heart_off_icon, imageRes(menu.findViewById(R.id.like_icon)));
        assertFalse(fromBackend(101).isUserIsLiker());
        // Each page acts only on its own insertion, so 102 keeps its like.
        assertTrue(fromBackend(102).isUserIsLiker());
    }

    @Test
    public void commentsListSendAndDeleteOnlyOwnRecentOnes() {
        signIn("mario-token-local");
        InsertionActivity activity = openFromNews(1, 0);
        page(activity, 0).findViewById(R.id.comment_icon).performClick();
        // The comments screen starts only after a request returns, so the test waits with peek
        // before taking the intent.
        waitUntil(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), intent.getComponent().getClassName());
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        ListView list = comments.findViewById(R.id.sc_comments_list);
        // Only comments the user may delete are enabled rows: another user's comment is disabled,
        // the user's own one-hour-old comment is enabled.
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(list.getAdapter().isEnabled(0));   // another user's comment
        assertTrue(list.getAdapter().isEnabled(1));    // own, one hour old

        TextView input = comments.findViewById(R.id.sc_comments_input);
        // Whitespace-only input keeps the send button disabled.
        input.setText("   ");
        assertFalse(comments.findViewById(R.id.sc_comments_send).isEnabled());
        input.setText("See you tonight");
        comments.findViewById(R.id.sc_comments_send).performClick();
        // The new comment appears both in the list and in the backend, three in each.
        waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals(3, CompositionRoot.getInsertionManager(app).getInsertionComments(101).blockingGet().size());
        // A row bound again to an author without a photo shows the placeholder, not the last photo.
        View row = list.getAdapter().getView(1, null, list);
        // Waits until the row shows a loaded photo, so the placeholder seen later must come from
        // rebinding the row.
        waitUntil(() -> imageRes(row.findViewById(R.id.authorPicture)) != R.mipmap.photo_avatar);
        ((Comment) list.getAdapter().getItem(0)).getAuthor().setProfilePictureUrl(null);
        // The row view is reused as convertView for an author whose picture URL is now null.
        list.getAdapter().getView(0, row, list);
        assertEquals(R.mipmap.photo_avatar, imageRes(row.findViewById(R.id.authorPicture)));

        // Long-press selection of the own recent comment, then Delete and confirm.
        list.setItemChecked(1, true);
        ActionMode mode = choiceActionMode(list);
        // The first menu item is Delete, and the positive dialog button confirms it.
        mode.getMenu().performIdentifierAction(mode.getMenu().getItem(0).getItemId(), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertTrue(CompositionRoot.getInsertionManager(app).getInsertionComments(101).blockingGet()
                .stream().noneMatch(c -> c.getId() == 5002));

        // An own comment older than 24 hours (5003, on insertion 106) cannot be selected.
        SingletonCommentClass.getInstance().setData(CompositionRoot.getInsertionManager(app).getInsertionComments(106).blockingGet());
        CommentsActivity old = Robolectric.buildActivity(CommentsActivity.class, intent.putExtra("com.dalteria.insertion.id", 106)).setup().get();
        assertFalse(((ListView) old.findViewById(R.id.sc_comments_list)).getAdapter().isEnabled(0));
    }

    /**
     * AbsListView keeps its choice action mode in a private field, so it is read by reflection; a
     * failure becomes an AssertionError.
     */
    private static ActionMode choiceActionMode(ListView list) {
        try {
            Field field = AbsListView.class.getDeclaredField("mChoiceActionMode");
            field.setAccessible(true);
            return (ActionMode) field.get(list);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void commentsClosedByTheChannelShowTheAlert() {
        signIn("mario-token-local");
        InsertionActivity activity = openFromNews(1, 0);
        // Comments are closed in the backend after the page opened, so the check happens when the
        // icon is clicked.
        BackendServer.state().channel(1).addProperty("commentsEnabled", false);
        page(activity, 0).findViewById(R.id.comment_icon).performClick();
        // The progress dialog is shown while the check runs; the wait ends when a different alert
        // replaces it.
        waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(app.getString(R.string.dialog_comment_not_allowed),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No comments screen is started when comments are closed.
        assertTrue(Shadows.shadowOf(activity).peekNextStartedActivity() == null);
    }
}
