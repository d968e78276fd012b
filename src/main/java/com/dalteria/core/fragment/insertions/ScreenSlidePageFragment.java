/*
 * A pager page that shows one insertion (channel header, showcase image or multimedia slider,
 * texts, dates, likes and comments), found by page number in a list held by
 * SingletonInsertionDetailClass or by the ids in the host activity's intent extras. onCreate picks
 * the insertion from that list, from the shared-preference cache or from the network, then asks
 * the insertion manager for fresh detail. onInsertionDetailSuccess broadcasts each result locally,
 * populates the views when nothing was cached, and hands the result to updateData, which merges
 * body, event dates and new multimedia items. The insertion field is shared state: like toggles,
 * updateData and onResume all change it, and PopulateUI and updateData read rootView, so they need
 * onCreateView to have run first. The progressDialog field is also shared, by the detail fetch and
 * the comments load.
 */
package com.dalteria.core.fragment.insertions;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.dalteria.CompositionRoot;
import com.dalteria.MyApplication;
import com.dalteria.R;
import com.dalteria.core.activity.CommentsActivity;
import com.dalteria.core.activity.channel.ChannelDetailActivity;
import com.dalteria.core.activity.insertion.GalleryActivity;
import com.dalteria.core.activity.insertion.VideoPlayerActivity;
import com.dalteria.core.dialog.LoginDialog;
import com.dalteria.core.domain.AppManager;
import com.dalteria.core.domain.ChannelManager;
import com.dalteria.core.domain.InsertionManager;
import com.dalteria.core.dto.insertions.Insertion;
import com.dalteria.core.dto.insertions.MultimediaItem;
import com.dalteria.core.utils.AnalyticsUtils;
import com.dalteria.core.utils.ApiErrorUtils;
import com.dalteria.core.utils.DateFormat;
import com.dalteria.core.utils.NetworkUtil;
import com.dalteria.core.utils.NotificationCenter.NotificationObject;
import com.dalteria.core.utils.ObjectUtil;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.SliderView;
import com.dalteria.core.utils.StringUtils;
import com.dalteria.core.utils.circle_image_transformation.CropCircleTransformation;
import com.dalteria.core.utils.custom_tabs.LinkTransformationMethod;
import com.dalteria.core.utils.singleton_bundle.SingletonCommentClass;
import com.dalteria.core.utils.singleton_bundle.SingletonInsertionDetailClass;
import com.dalteria.core.utils.singleton_bundle.SingletonMultimediaDetailClass;
import com.dalteria.home.SlidingMenu.fragment.TrackedFragment;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ScreenSlidePageFragment extends TrackedFragment {

    /**
     * Key for the page number in the arguments bundle; create writes it and onCreate reads it
     * back.
     */
    public static final String ARG_PAGE = "page";

    /**
     * The fragment's page number, which is set to the argument value for {@link #ARG_PAGE}.
     */
    private int mPageNumber;


    /**
     * Parsed from string intent extras in onCreate; stays 0 when the extra is absent, and 0
     * changes which cache lookup is used.
     */
    private int insertionId;
    private int channelId;
    /**
     * The insertion on screen: set in onCreate, replaced by the first network result when nothing
     * was cached, changed by like toggles and updateData, and reloaded in onResume.
     */
    Insertion insertion;
    private View rootView;
    private RelativeLayout rlChannel;
    /**
     * Slider for multimedia thumbnails, assigned only in PopulateUI, so it is null until the views
     * have been populated once.
     */
    SliderLayout sliderShow;
    /**
     * Reused by the no-cache detail fetch and the comments load; each flow replaces it, and
     * dismissDialog closes whichever one is held.
     */
    ProgressDialog progressDialog;
    /**
     * True from onCreate so that the first onResume skips reloading, because onCreateView or the
     * detail callback has already populated the views.
     */
    private boolean isFirst;
    private InsertionManager insertionManager;
    private ChannelManager channelManager;
    ImageView like;
    ProgressBar progressBar;
    ImageView itemImg;
    /**
     * List taken from SingletonInsertionDetailClass; it is null when the page was opened for a
     * single insertion, and onResume does nothing in that case.
     */
    List<Insertion> insertions;

    /**
     * Factory method for this fragment class. Constructs a new fragment for the given page number.
     */
    public static ScreenSlidePageFragment create(int pageNumber) {
        // Arguments hold only the page number; everything else is read from the host activity's
        // intent in onCreate.
        ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        insertionManager = CompositionRoot.getInsertionManager(getContext());
        channelManager = CompositionRoot.getChannelManager(getContext());
        isFirst = true;
        // Relies on the arguments set by create.
        mPageNumber = getArguments().getInt(ARG_PAGE);
        // The extras come from the hosting activity, so every page in the pager sees the same ids.
        // With no extras nothing is loaded, insertion stays null and onCreateView returns the bare
        // layout.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("com.dalteria.insertion.id")) {
                // The id extra is a string; a non-numeric value throws NumberFormatException from
                // parseInt.
                insertionId = Integer.parseInt(extras.getString("com.dalteria.insertion.id"));
            }

            if (extras.containsKey("com.dalteria.channel.id")) {
                channelId = Integer.parseInt(extras.getString("com.dalteria.channel.id"));
            }
            // When the list is present, the page's insertion comes from it by page number, and
            // the detail refresh asks for that list entry.
            insertions = SingletonInsertionDetailClass.getInstance().getData();
            if (insertions != null) {
                // The page number indexes the list directly, so the list needs at least
                // mPageNumber + 1 entries.
                insertion = insertions.get(mPageNumber);
                if (NetworkUtil.isOnline()) {
                    cd().add(
                            insertionManager
                                    .getInsertionDetail(insertion.getId(), insertion.getChannel().getId())
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Consumer<Insertion>() {
                                        @Override
                                        public void accept(Insertion result) {
                                            // false because this insertion is already in memory
                                            // and onCreateView populates it; the result is only
                                            // broadcast and merged by updateData.
                                            onInsertionDetailSuccess(result, false);
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable e) {
                                            System.out.println("insertion detail error");
                                            e.printStackTrace();
                                            // Only a precondition failure shows a dialog; every
                                            // other error is printed and the page keeps its
                                            // in-memory copy.
                                            if (e instanceof AppManager.PreconFailedException) {
                                                ApiErrorUtils.showPreconFailedExceptionDialog(getContext());
                                            }
                                        }
                                    })
                    );

                } else {
                    // Offline, the list entry is still shown from memory but is not refreshed.
                    Toast.makeText(getActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                // Both ids set selects the pair lookup; otherwise the lookup is by insertion id
                // alone, e.g. insertionId 42 with channelId 0 calls getInsertionById(42).
                if (insertionId != 0 && channelId != 0) {
                    insertion = SharedPreferenceUtil.getInsertionByIdAndByChannelId(insertionId, channelId);
                } else {
                    insertion = SharedPreferenceUtil.getInsertionById(insertionId);
                }
                // No cached copy: the views cannot be filled in onCreateView, so this fetch passes
                // true to populate them when the result arrives.
                if (insertion == null) {

                    if (NetworkUtil.isOnline()) {
                        // Created before subscribing because doOnSubscribe shows it and doFinally
                        // dismisses it on success, error or disposal.
                        progressDialog = new ProgressDialog(getContext());
                        progressDialog.setMessage(getString(R.string.dialog_insertion_retrieve_data));
                        cd().add(insertionManager
                                .getInsertionDetail(insertionId, channelId)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnSubscribe(new Consumer<Disposable>() {
                                    @Override
                                    public void accept(Disposable disposable) throws Exception {
                                        progressDialog.show();
                                    }
                                })
                                .doFinally(progressDialog::dismiss)
                                .subscribe(new Consumer<Insertion>() {
                                    @Override
                                    public void accept(Insertion result) {
                                        onInsertionDetailSuccess(result, true);
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable e) {
                                        System.out.println("insertion detail error");
                                        e.printStackTrace();
                                        if (e instanceof AppManager.PreconFailedException) {
                                            ApiErrorUtils.showPreconFailedExceptionDialog(getContext());
                                        }
                                    }
                                })
                        );

                    } else {
                        // Offline with no cached copy, insertion stays null and the page keeps its
                        // empty layout.
                        Toast.makeText(getActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    // A cached copy exists and onCreateView shows it; this fetch only refreshes
                    // it, so it passes false and shows no dialog.
                    if (NetworkUtil.isOnline()) {
                        cd().add(insertionManager
                                .getInsertionDetail(insertionId, channelId)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<Insertion>() {
                                    @Override
                                    public void accept(Insertion result) {
                                        onInsertionDetailSuccess(result, false);
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable e) {
                                        System.out.println("insertion detail error");
                                        e.printStackTrace();
                                        if (e instanceof AppManager.PreconFailedException) {
                                            ApiErrorUtils.showPreconFailedExceptionDialog(getContext());
                                        }
                                    }
                                })
                        );

                    } else {
                        Toast.makeText(getActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        }
    }

    /**
     * The isFirst parameter shadows the field; it is true only on the no-cache path.
     */
    private void onInsertionDetailSuccess(Insertion result, boolean isFirst) {
        if (isFirst) {
            insertion = result;
            PopulateUI();
        }

        // The full result is turned into a string by ObjectUtil and sent as a local broadcast
        // under the action INSETION_DETAIL_RESULT, for any receiver registered for that action.
        Intent i = new Intent("INSETION_DETAIL_RESULT");
        i.putExtra("com.dalteria.insetion.object", ObjectUtil.convertToString(result));
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(i);
        // Also runs when isFirst is true. Then this.insertion is the result itself, so every
        // thumbnail is found as existing and updateData adds no slides; it only dismisses the
        // dialog and rewrites the body.
        updateData(result);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_screen_slide_page, container, false);

        // Null while a first network load is pending; in that case PopulateUI runs later from
        // onInsertionDetailSuccess.
        if (insertion != null) {
            PopulateUI();
        }
        return rootView;
    }

    /**
     * Both callbacks are empty here; PopulateUI overrides onSuccess in an anonymous subclass to
     * hide the bar passed in.
     */
    private class ImageLoadedCallback implements Callback {
        ProgressBar progressBar;

        public ImageLoadedCallback(ProgressBar progBar) {
            progressBar = progBar;
        }

        @Override
        public void onSuccess() {

        }

        @Override
        public void onError() {
        }
    }

    /**
     * Binds every view from rootView and registers all click listeners. It runs from onCreateView,
     * from the first detail result and from each later onResume, so listeners are replaced each
     * time and the slider is cleared before it is rebuilt.
     */
    private void PopulateUI(){
        rlChannel = rootView.findViewById(R.id.relativeLayoutChannel);
        rlChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Type is upper-cased before comparing, so "media" and "Media" both count; MEDIA
                // insertions do not open the channel screen.
                if (!insertion.getType().toUpperCase().equals("MEDIA")) {
                    Intent i = new Intent(getActivity(), ChannelDetailActivity.class);
                    i.putExtra("com.dalteria.channel.id", String.valueOf(insertion.getChannel().getId()));
                    startActivity(i);
                    getActivity().overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                }
            }
        });

        ImageView channelPicture = rootView.findViewById(R.id.channelProfilePicture);
        // Loaded only for a non-empty URL and cropped to a circle; with no URL the ImageView keeps
        // whatever the layout gives it.
        if (StringUtils.hasLength(insertion.getChannel().getProfilePictureUrl())) {
            Picasso.with(getActivity())
                    .load(insertion.getChannel().getProfilePictureUrl())
                    .transform(new CropCircleTransformation())
                    .into(channelPicture);
        }

        // The bar stays visible until the showcase image loads, and is hidden at once when there
        // is no URL to load.
        progressBar = rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        itemImg = rootView.findViewById(R.id.item_img);
        if(StringUtils.hasLength(insertion.getShowCasePictureUrl())) {
            Picasso.with(getActivity())
                    .load(insertion.getShowCasePictureUrl())
                    .into(itemImg, new ImageLoadedCallback(progressBar) {
                        @Override
                        public void onSuccess() {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
        } else {
            progressBar.setVisibility(View.GONE);
        }

        // The gallery opens at the first multimedia item; with none it shows the showcase picture.
        itemImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), GalleryActivity.class);
                List<MultimediaItem> items = insertion.getMultimediaItems();
                i.putExtra("multimedia", items == null || items.isEmpty() ? insertion.getShowCasePictureUrl() : items.get(0).getThumbUrl());
                SingletonMultimediaDetailClass singletonMultimediaDetailClass = SingletonMultimediaDetailClass.getInstance();
                // The gallery receives the items through SingletonMultimediaDetailClass rather
                // than the intent; position 0 selects the first of them.
                i.putExtra("position", 0);
                singletonMultimediaDetailClass.setData(insertion.getMultimediaItems());
                startActivity(i);
                getActivity().overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
            }
        });

        TextView channelName = rootView.findViewById(R.id.channelName);
        channelName.setText(insertion.getChannel().getName());

        TextView channelMainCategory= rootView.findViewById(R.id.channelMainCategory);
        if (insertion.getType().toUpperCase().equals("MEDIA")) {
            // MEDIA shows category, address and country on one line, e.g. "Food, Main St 1 IT";
            // other types show only the category name.
            channelMainCategory.setText(insertion.getChannel().getMainCategory().getName() + ", " + insertion.getChannel().getFullAddress() + " " + insertion.getChannel().getCountry());
        }
        else {
            channelMainCategory.setText(insertion.getChannel().getMainCategory().getName());
        }

        TextView channelFullAddress = rootView.findViewById(R.id.channelFullAddress);
        if (insertion.getType().toUpperCase().equals("MEDIA")) {
            // For MEDIA the address line shows an expiry date instead, taken from the media
            // notification stored for this insertion id and read through its region.
            NotificationObject mediaNotification = SharedPreferenceUtil.loadMediaNotificationByAnnouncementId(insertion.getId());
            channelFullAddress.setText(getResources().getString(R.string.insertion_media_expire_on) + " " + DateFormat.ConvertFromUnixEpochToFullDateString(mediaNotification.getRegion().getAnnouncementExpirationDate()));
        }
        else {
            channelFullAddress.setText(insertion.getChannel().getFullAddress());
        }



        sliderShow = rootView.findViewById(R.id.slider);
        List<String> thumbUrls = new ArrayList<>();
        // With a null list the slider is left as the layout has it. With exactly one item the
        // slider is hidden and the showcase image stays; otherwise the slider is rebuilt from the
        // thumbnails and the showcase image is hidden behind it.
        if (insertion.getMultimediaItems() != null) {
            for (int i = 0; i < insertion.getMultimediaItems().size(); i++) {
                thumbUrls.add(insertion.getMultimediaItems().get(i).getThumbUrl());
            }
            if (insertion.getMultimediaItems().size() == 1) {
                sliderShow.setVisibility(View.GONE);
            }
            else{
                sliderShow.removeAllSliders();
                sliderShowInit(thumbUrls);
                itemImg.setVisibility(View.INVISIBLE);
            }
        }

        TextView title = rootView.findViewById(R.id.title);
        title.setText(insertion.getTitle());

        TextView likes = rootView.findViewById(R.id.likes);
        likes.setText(String.valueOf(insertion.getLikesNumber()));

        // Comment icon and count are shown only when the insertion allows comments; otherwise both
        // views are hidden.
        if(insertion.isCommentsAllowed()){
            ImageView commentIcon = rootView.findViewById(R.id.comment_icon);
            commentIcon.setVisibility(View.VISIBLE);
            TextView comments = rootView.findViewById(R.id.comments);
            comments.setText(String.valueOf(insertion.getCommentsNumber()));
        }
        else {
            ImageView commentIcon = rootView.findViewById(R.id.comment_icon);
            commentIcon.setVisibility(View.GONE);
            TextView comments = rootView.findViewById(R.id.comments);
            comments.setVisibility(View.GONE);
        }

        TextView date = rootView.findViewById(R.id.date);
        date.setText(DateFormat.ConvertFromUnixEpochToString(insertion.getPublishingDate()));

        // Event dates read as "<from> <start> <to> <end>", using the localized from and to strings
        // and the epoch conversion for each date.
        if (insertion.getType().toUpperCase().equals("EVENT")) {
            RelativeLayout from_to = rootView.findViewById(R.id.from_to);
            from_to.setVisibility(View.VISIBLE);

            TextView start_end_date = rootView.findViewById(R.id.start_end_date);
            start_end_date.setText(getString(R.string.from) + " " + DateFormat.ConvertFromUnixEpochToString(insertion.getStartDate())
                    + " " + getString(R.string.to) + " " + DateFormat.ConvertFromUnixEpochToString(insertion.getEndDate()));
        }

        TextView body = rootView.findViewById(R.id.body);
        body.setText(insertion.getBody());
        // The transformation method together with LinkMovementMethod makes links in the body text
        // tappable.
        body.setTransformationMethod(new LinkTransformationMethod(getContext()));
        body.setMovementMethod(LinkMovementMethod.getInstance());

        like = rootView.findViewById(R.id.like_icon);

        // Heart icon reflects the current liker flag; onLikeInsertion flips both the flag and the
        // icon after a successful request.
        if (insertion.isUserIsLiker()) {
            like.setImageResource(R.mipmap.heart_on_icon);
        }
        else {
            like.setImageResource(R.mipmap.heart_off_icon);
        }

        like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests get the login dialog instead of a like request.
                if (SharedPreferenceUtil.isGuestUser()) {
                    LoginDialog dialog = new LoginDialog();
                    dialog.show(getActivity().getSupportFragmentManager(), "LoginDialogFragment");
                } else {
                    if (NetworkUtil.isOnline()) {
                        cd().add(insertionManager
                                .likeInsertion(insertion.getId(), insertion.isUserIsLiker())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<Object>() {
                                    @Override
                                    public void accept(Object result) {
                                        onLikeInsertion(insertion.isUserIsLiker());
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable e) {
                                        System.out.println("like insertions error");
                                        e.printStackTrace();
                                        if (e instanceof AppManager.PreconFailedException) {
                                            ApiErrorUtils.showPreconFailedExceptionDialog(getContext());
                                        }
                                    }
                                })
                        );
                    }
                }
            }

        });

        ImageView comments = rootView.findViewById(R.id.comment_icon);
        // Two chained requests: the channel's comment status, then, if allowed, the insertion's
        // comments, which are put in SingletonCommentClass before CommentsActivity starts.
        comments.setOnClickListener((View v) -> {
            if (SharedPreferenceUtil.isGuestUser()) {
                LoginDialog dialog = new LoginDialog();
                dialog.show(getActivity().getSupportFragmentManager(), "LoginDialogFragment");
            } else if (NetworkUtil.isOnline()) {
                AnalyticsUtils.logAnalyticsEvent(MyApplication.getAppContext(), "channel", "activity", "comments");
                cd().add(
                        channelManager.commentStatus(insertion.getChannel().getId())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(allowed -> {
                                    if (allowed) {
                                        // A fresh dialog replaces the progressDialog field;
                                        // doOnSubscribe shows it and doFinally dismisses it
                                        // whatever the outcome.
                                        progressDialog = new ProgressDialog(getContext());
                                        progressDialog.setMessage(getContext().getString(R.string.dialog_loading_comments));

                                        cd().add(
                                                insertionManager.getInsertionComments(insertion.getId())
                                                        .subscribeOn(Schedulers.io())
                                                        .observeOn(AndroidSchedulers.mainThread())
                                                        .doOnSubscribe(disposable -> progressDialog.show())
                                                        .doFinally(progressDialog::dismiss)
                                                        .subscribe(commentsList -> {
                                                            Intent i = new Intent(getContext(), CommentsActivity.class);
                                                            i.putExtra("com.dalteria.insertion.title", insertion.getTitle());
                                                            i.putExtra("com.dalteria.insertion.id", insertion.getId());
                                                            SingletonCommentClass singletonCommentClass = SingletonCommentClass.getInstance();
                                                            singletonCommentClass.setData(commentsList);
                                                            getContext().startActivity(i);
                                                        }, e -> {
                                                            System.out.println("comment status insertions error");
                                                            e.printStackTrace();
                                                            if (e instanceof AppManager.PreconFailedException) {
                                                                ApiErrorUtils.showPreconFailedExceptionDialog(getContext());
                                                            }
                                                        })
                                        );
                                    } else {
                                        // Comments disabled for the channel show an alert, and no
                                        // comment request is made.
                                        ShowAlert(getContext().getString(R.string.dialog_comment_not_allowed_title), getContext().getString(R.string.dialog_comment_not_allowed));
                                    }
                                }, e -> {
                                    System.out.println("comment status insertions error");
                                    e.printStackTrace();
                                    if (e instanceof AppManager.PreconFailedException) {
                                        ApiErrorUtils.showPreconFailedExceptionDialog(getContext());
                                    }
                                })
                );
            }
        });
    }

    /**
     * The result argument is the liker state before the toggle. For example, a count text of "5"
     * with result true means the user was a liker: the flag becomes false, the text becomes 4 and
     * the heart turns off. The new number comes from parsing the on-screen text, not from the
     * insertion. The updated insertion is saved through a one-element list so that cache lookups,
     * including onResume, see the new state.
     */
    private void onLikeInsertion(boolean result) {
        TextView likes = rootView.findViewById(R.id.likes);
        if (result) {
            insertion.setUserIsLiker(false);
            int number = Integer.parseInt(likes.getText().toString()) - 1;
            likes.setText(String.valueOf(number));

            like.setImageResource(R.mipmap.heart_off_icon);

            insertion.setLikesNumber(number);
        } else {
            insertion.setUserIsLiker(true);
            int number = Integer.parseInt(likes.getText().toString()) + 1;
            likes.setText(String.valueOf(number));

            like.setImageResource(R.mipmap.heart_on_icon);

            insertion.setLikesNumber(number);
        }

        List<Insertion> insertions = new ArrayList<>();
        insertions.add(insertion);
        SharedPreferenceUtil.addOrUpdateInsertionToSharedPreferences(insertions);
    }

    /**
     * Appends one slide per URL without clearing existing slides; PopulateUI clears first, and
     * updateData appends only new thumbnails. The click handler indexes
     * insertion.getMultimediaItems() by the slider's current position, so slide order must match
     * that list's order.
     */
    private void sliderShowInit(List<String> thumbUrls){
        sliderShow.setPresetTransformer(SliderLayout.Transformer.Accordion);

        sliderShow.setCustomAnimation(new DescriptionAnimation());

        for (String thumbUrl : thumbUrls) {
            SliderView sliderView = new SliderView(getActivity());
            sliderView
                    .image(thumbUrl)
                    .setScaleType(BaseSliderView.ScaleType.CenterCrop);

            sliderShow.addSlider(sliderView);

            sliderView.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                @Override
                public void onSliderClick(BaseSliderView sliderView) {
                    MultimediaItem item = insertion.getMultimediaItems().get(sliderShow.getCurrentPosition());
                    // Item types are matched exactly against "image", "video/mp4" and "audio/mp3";
                    // any other type is ignored, and each branch also requires a non-empty
                    // thumbnail URL.
                    if(item.getType().equals("image")) {
                        if (StringUtils.hasLength(item.getThumbUrl())) {
                            Intent i = new Intent(getActivity(), GalleryActivity.class);
                            SingletonMultimediaDetailClass singletonMultimediaDetailClass = SingletonMultimediaDetailClass.getInstance();
                            i.putExtra("position", sliderShow.getCurrentPosition());
                            singletonMultimediaDetailClass.setData(insertion.getMultimediaItems());
                            startActivity(i);
                            getActivity().overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                        }
                    }
                    else if (item.getType().equals("video/mp4")) {
                        if (StringUtils.hasLength(item.getThumbUrl())) {
                            Intent i = new Intent(getActivity(), VideoPlayerActivity.class);
                            // Video and audio both open VideoPlayerActivity with the original URL;
                            // audio also passes the thumbnail URL.
                            i.putExtra("videoUrl", item.getOriginalUrl());
                            getActivity().startActivity(i);
                        }
                    }
                    else if (item.getType().equals("audio/mp3")) {
                        if (StringUtils.hasLength(item.getThumbUrl())) {
                            Intent i = new Intent(getActivity(), VideoPlayerActivity.class);
                            i.putExtra("videoUrl", item.getOriginalUrl());
                            i.putExtra("thumbUrl", item.getThumbUrl());
                            getActivity().startActivity(i);
                        }
                    }
                }
            });
        }

        // Auto-cycling is off after building; updateData restarts it when it appends new slides.
        sliderShow.stopAutoCycle();
    }

    @Override
    public void onStop() {
        if(sliderShow != null) {
            // The null check covers a page whose views were never populated, since the slider is
            // assigned only in PopulateUI.
            sliderShow.stopAutoCycle();
        }
        super.onStop();
    }

    /**
     * Returns the page number represented by this fragment object.
     */
    public int getPageNumber() {
        return mPageNumber;
    }

    /**
     * Dismisses any pending progress dialog first, then rewrites the body and event dates from the
     * given insertion. Here the type is matched case-sensitively against "Event".
     */
    public void updateData(Insertion insertion) {
        dismissDialog();

        TextView body = rootView.findViewById(R.id.body);
        body.setText(insertion.getBody());

        if(insertion.getType().equals("Event")) {

            RelativeLayout from_to = rootView.findViewById(R.id.from_to);
            from_to.setVisibility(View.VISIBLE);

            TextView start_end_date = rootView.findViewById(R.id.start_end_date);
            start_end_date.setText(getString(R.string.from) + " " + DateFormat.ConvertFromUnixEpochToString(insertion.getStartDate())
                    + " " + getString(R.string.to) + " " + DateFormat.ConvertFromUnixEpochToString(insertion.getEndDate()));
        }

        if(insertion.getMultimediaItems() != null){

            // This local shadows the field but finds the same view in rootView.
            SliderLayout sliderShow = rootView.findViewById(R.id.slider);
            List<String> thumbUrls = new ArrayList<>();
            List<MultimediaItem> multimediaItems = new ArrayList<>();
            for (MultimediaItem item : insertion.getMultimediaItems()) {
                // Duplicates are detected by thumbnail URL against the current insertion's items.
                // For example, if the current items are A and B and the result has A, B and C,
                // only C is appended and only one slide is added.
                if(!ExistsImageIntoMultimediaInsertion(item.getThumbUrl())){
                    thumbUrls.add(item.getThumbUrl());
                    multimediaItems.add(item);
                }
            }
            if (multimediaItems.size() > 0) {
                // The new items are appended in place to the current insertion's own list and then
                // set back, keeping it in the same order as the slider.
                List<MultimediaItem> mItems = this.insertion.getMultimediaItems();
                mItems.addAll(multimediaItems);
                this.insertion.setMultimediaItems(mItems);
            }
            if (thumbUrls.size() > 0) {
                sliderShowInit(thumbUrls);
                sliderShow.startAutoCycle();
            }
        }
    }

    /**
     * Linear scan comparing each current item's thumbnail URL with equals; it returns true at the
     * first match.
     */
    private boolean ExistsImageIntoMultimediaInsertion(String thumbUrl){
        for (MultimediaItem item : insertion.getMultimediaItems()) {
            if(item.getThumbUrl().equals(thumbUrl)){
                return true;
            }
        }
        return false;
    }

    /**
     * Simple alert whose only button dismisses it.
     */
    private void ShowAlert(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setTitle(title);

        builder.setPositiveButton(R.string.positive_alert_dialog, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Replaces the progressDialog field and shows the new dialog at once, so dismissDialog will
     * close this one.
     */
    private void createProgressDialog(String message){
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * The null check is needed because only some flows create a dialog.
     */
    private void dismissDialog(){
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume follows onCreate and onCreateView, which have already populated the
        // views, so it only clears the flag.
        if (isFirst) {
            isFirst = false;
            return;
        }
        // The insertion list only exists when the pager was opened from a list of insertions
        if (insertions == null) {
            return;
        }
        // Later resumes reload the list entry. If shared preferences hold a copy with that id, for
        // example one saved after a like toggle, it replaces the entry in the list returned by the
        // singleton before the views are repopulated.
        insertion = insertions.get(mPageNumber);
        if(insertion != null) {
            if (SharedPreferenceUtil.getInsertionById(insertions.get(mPageNumber).getId()) != null) {
                insertions.set(mPageNumber, SharedPreferenceUtil.getInsertionById(insertions.get(mPageNumber).getId()));
                insertion = insertions.get(mPageNumber);
            }
            PopulateUI();
        }
    }
}
