/*
 * Reads the extras, decides audio mode from whether a thumb URL is present, and wires the
 * VideoView listeners before setting the URI, since setting it starts preparation. The position is
 * carried across a restart in four steps: onPause stores it and pauses, onSaveInstanceState writes
 * it, onCreate reads it back, and the prepared listener seeks to it. A missing URL and any
 * playback error both end in the same toast-and-finish path.
 */
package com.dalteria.core.activity.insertion;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.dalteria.R;
import com.dalteria.core.utils.BaseActivity;
import com.dalteria.core.utils.NetworkUtil;
import com.dalteria.core.utils.StringUtils;
import com.squareup.picasso.Picasso;

/**
 * Plays the "videoUrl" extra (a video or an audio file) in a VideoView with the standard media
 * controls. The "thumbUrl" extra is shown while the media prepares, and stays for audio, which
 * has no picture of its own. The playback position survives a rotation.
 */
public class VideoPlayerActivity extends BaseActivity {

    private static final String STATE_POSITION = "position";

    private VideoView videoView;
    private ImageView thumb;
    private ProgressBar progress;
    private boolean audioOnly;
    private int resumePosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sc_video_player);

        videoView = findViewById(R.id.sc_video_view);
        thumb = findViewById(R.id.sc_video_thumb);
        progress = findViewById(R.id.sc_video_progress);

        String videoUrl = getIntent().getStringExtra("videoUrl");
        String thumbUrl = getIntent().getStringExtra("thumbUrl");
        // Any non-empty thumb URL switches to audio mode, whatever the media actually is.
        audioOnly = StringUtils.hasLength(thumbUrl);
        if (savedInstanceState != null) {
            // Restores the position saved before a rotation; without a saved state it stays 0.
            resumePosition = savedInstanceState.getInt(STATE_POSITION, 0);
        }

        if (audioOnly) {
            Picasso.with(this).load(thumbUrl).into(thumb);
        } else {
            thumb.setVisibility(View.GONE);
        }

        // Checked after the thumb setup and before any listener is set, so a missing URL closes
        // the screen without trying to play.
        if (!StringUtils.hasLength(videoUrl)) {
            showErrorAndClose();
            return;
        }
        // Being offline only warns; playback is still attempted, and a failure then reaches the
        // error listener.
        if (!NetworkUtil.isOnline()) {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(mediaPlayer -> {
            progress.setVisibility(View.GONE);
            if (!audioOnly) {
                thumb.setVisibility(View.GONE);
            }
            // Zero means start from the beginning, so no seek is done.
            if (resumePosition > 0) {
                videoView.seekTo(resumePosition);
            }
            videoView.start();
            mediaController.show();
        });
        // show(0) keeps the controls on screen until dismissed, so the user can replay after the
        // end.
        videoView.setOnCompletionListener(mediaPlayer -> mediaController.show(0));
        videoView.setOnErrorListener((mediaPlayer, what, extra) -> {
            showErrorAndClose();
            // Returning true marks the error as handled, so the platform's own error dialog is not
            // shown.
            return true;
        });
        videoView.setVideoURI(Uri.parse(videoUrl));
        videoView.requestFocus();
    }

    private void showErrorAndClose() {
        progress.setVisibility(View.GONE);
        Toast.makeText(this, R.string.sc_video_error, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onPause() {
        if (videoView != null && videoView.isPlaying()) {
            // Only updated while playing; if already paused, the earlier value is kept.
            resumePosition = videoView.getCurrentPosition();
            videoView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written after super so the key is in the same bundle that onCreate reads back.
        outState.putInt(STATE_POSITION, resumePosition);
    }

    @Override
    protected void onDestroy() {
        if (videoView != null) {
            // Releases the player when the screen is destroyed, including after showErrorAndClose.
            videoView.stopPlayback();
        }
        super.onDestroy();
    }
}
