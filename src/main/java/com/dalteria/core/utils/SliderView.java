package com.dalteria.core.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.dalteria.R;

/**
 * One slide of an insertion's media slider: the image (loaded by the slider library through
 * Picasso, with a progress bar until it arrives) over the whole slide.
 */
public class SliderView extends BaseSliderView {

    public SliderView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        // Inflated with a null parent, so the layout params of the XML root are ignored; the
        // slider sizes the view.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.row_ui_slider, null);
        ImageView image = view.findViewById(R.id.ui_slider_image);
        // Sets the click listener, then loads the image with the chosen scale type and hides
        // the progress bar (id loading_bar) when it is done.
        bindEventAndShow(view, image);
        return view;
    }
}
