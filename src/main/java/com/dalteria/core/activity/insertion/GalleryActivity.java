/*
 * Fills two lists side by side from the handed-over multimedia list, keeping only items that yield
 * a display URL, so index i in one always matches index i in the other. The pager adapter reads
 * both by page position: the URL for loading the picture, the item for the tap handler. The start
 * page is moved from the full list's index to the filtered one. The counter and action bar title
 * are refreshed on the first page and on each page selection.
 */
package com.dalteria.core.activity.insertion;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalteria.R;
import com.dalteria.core.dto.insertions.MultimediaItem;
import com.dalteria.core.utils.BaseActivity;
import com.dalteria.core.utils.StringUtils;
import com.dalteria.core.utils.singleton_bundle.SingletonMultimediaDetailClass;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pager over an insertion's multimedia items (SingletonMultimediaDetailClass), opened
 * at the "position" extra. Images show their original, other media their thumb; tapping a video
 * or audio item plays it. With no list, the single "multimedia" thumb URL extra is shown.
 */
public class GalleryActivity extends BaseActivity {

    /**
     * Parallel to items; every add to one list is paired with an add to the other, and the adapter
     * indexes both with the same position.
     */
    private final List<String> urls = new ArrayList<>();
    private final List<MultimediaItem> items = new ArrayList<>();
    private TextView counter;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sc_gallery);
        titleView = backArrowActionBar("");

        List<MultimediaItem> handedOver = SingletonMultimediaDetailClass.getInstance().getData();
        if (handedOver != null) {
            for (MultimediaItem item : handedOver) {
                String url = displayUrl(item);
                if (StringUtils.hasLength(url)) {
                    items.add(item);
                    urls.add(url);
                }
            }
        }
        String single = getIntent().getStringExtra("multimedia");
        if (urls.isEmpty() && StringUtils.hasLength(single)) {
            // A null item keeps the lists aligned for the fallback URL; play ignores null, so
            // tapping this page does nothing.
            items.add(null);
            urls.add(single);
        }

        // The position indexes the full handed-over list; it is moved to the same item among the
        // ones that have a URL.
        int requested = getIntent().getIntExtra("position", 0);
        // Example: the handed-over list has 4 items and item 1 has no URL, so items holds 0, 2 and
        // 3; a requested position of 2 becomes index 1.
        int start = 0;
        if (handedOver != null && requested >= 0 && requested < handedOver.size()) {
            // If the requested item was dropped for lacking a URL, indexOf gives -1 and the pager
            // starts on the first page.
            int found = items.indexOf(handedOver.get(requested));
            start = found >= 0 ? found : 0;
        }

        counter = findViewById(R.id.sc_gallery_counter);
        ViewPager pager = findViewById(R.id.sc_gallery_pager);
        // Returns before an adapter is set, so an empty gallery shows only the empty view with the
        // counter hidden.
        if (urls.isEmpty()) {
            findViewById(R.id.sc_gallery_empty).setVisibility(View.VISIBLE);
            counter.setVisibility(View.GONE);
            return;
        }
        pager.setAdapter(new GalleryPagerAdapter());
        // The false skips the scroll animation so the pager opens directly on the start page.
        pager.setCurrentItem(start, false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showCounter(position);
            }
        });
        // The listener is added after setCurrentItem and does not fire for it, so the first page's
        // text is set here.
        showCounter(start);
    }

    /**
     * Original for images, thumb for video and audio (and when an image has no original).
     */
    private static String displayUrl(MultimediaItem item) {
        if (item == null) {
            return null;
        }
        if ("image".equals(item.getType()) && StringUtils.hasLength(item.getOriginalUrl())) {
            return item.getOriginalUrl();
        }
        return item.getThumbUrl();
    }

    private void showCounter(int position) {
        // Shows a 1-based position, e.g. position 0 of 3 URLs formats with 1 and 3.
        String text = getString(R.string.sc_gallery_title, position + 1, urls.size());
        counter.setText(text);
        // With one page the counter is hidden, but the title still gets the text.
        counter.setVisibility(urls.size() > 1 ? View.VISIBLE : View.GONE);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void play(MultimediaItem item) {
        if (item == null || !StringUtils.hasLength(item.getOriginalUrl())) {
            return;
        }
        String type = item.getType();
        // Only these two exact type strings open the player; images and any other type do nothing
        // on tap.
        if ("video/mp4".equals(type) || "audio/mp3".equals(type)) {
            Intent intent = new Intent(this, VideoPlayerActivity.class);
            intent.putExtra("videoUrl", item.getOriginalUrl());
            if ("audio/mp3".equals(type)) {
                // A thumb URL makes the player treat the media as audio and keep the picture
                // shown.
                intent.putExtra("thumbUrl", item.getThumbUrl());
            }
            startActivity(intent);
        }
    }

    private class GalleryPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page's key object is its ImageView itself, as returned by instantiateItem.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = (ImageView) LayoutInflater.from(GalleryActivity.this)
                    .inflate(R.layout.row_sc_gallery, container, false);
            Picasso.with(GalleryActivity.this).load(urls.get(position)).into(imageView);
            // Captured for the click lambda; it may be null for the fallback URL.
            final MultimediaItem item = items.get(position);
            imageView.setOnClickListener(v -> play(item));
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the view added in instantiateItem, so only pages the pager keeps stay in the
            // container.
            container.removeView((View) object);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }
}
