/*
 * Builds one page of the walkthrough from a page number. create stores the number in the
 * fragment's arguments. onCreate reads it back, and onCreateView inflates the page layout and
 * fills its image and title for pages 0 to 2. Any other number leaves the layout's own defaults.
 */
package com.dalteria.core.activity.walkthrough;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalteria.MyApplication;
import com.dalteria.R;

public class ScreenSlidePageFragment extends Fragment {
    public static final String ARG_PAGE = "page";
    ImageView image;
    TextView title;
    TextView description;
    private int mPageNumber;
    private View rootView;

    /**
     * Keeping the number in the arguments Bundle rather than a constructor lets it survive when
     * the system recreates the fragment.
     */
    public static ScreenSlidePageFragment create(int pageNumber) {
        ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was made through create; without arguments getArguments() returns
        // null here.
        mPageNumber = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_screen_slide_page_intro, container, false);
        PopulateUI();
        return rootView;
    }

    /**
     * Needs rootView from onCreateView and mPageNumber from onCreate. The title strings are parsed
     * as HTML, so markup inside them is rendered.
     */
    private void PopulateUI() {
        image = rootView.findViewById(R.id.image);
        title = rootView.findViewById(R.id.title);
        description = rootView.findViewById(R.id.description);

        switch (mPageNumber) {
            case 0:
                image.setImageDrawable(ContextCompat.getDrawable(MyApplication.getAppContext(), R.mipmap.intro_1));
                title.setText(Html.fromHtml(MyApplication.getAppContext().getString(R.string.intro_1)));
                break;
            case 1:
                image.setImageDrawable(ContextCompat.getDrawable(MyApplication.getAppContext(), R.mipmap.intro_2));
                title.setText(Html.fromHtml(MyApplication.getAppContext().getString(R.string.intro_2)));
                break;
            case 2:
                image.setImageDrawable(ContextCompat.getDrawable(MyApplication.getAppContext(), R.mipmap.intro_3));
                title.setText(Html.fromHtml(MyApplication.getAppContext().getString(R.string.intro_3)));
                break;
        }
    }

    public int getPageNumber() {
        return mPageNumber;
    }
}
