// Stand-in for the image slider library's ImageSlider: shows one slide (image and caption) at a
// time and moves to the next every 3 seconds or on a tap, wrapping around at the end.
package com.denzcoskun.imageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.denzcoskun.imageslider.models.SlideModel;

import java.util.List;

public class ImageSlider extends FrameLayout {
    private static final long PERIOD_MS = 3000;

    private final ImageView image;
    private final TextView caption;
    private List<SlideModel> slides;
    private int current;
    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            show(current + 1);
            postDelayed(this, PERIOD_MS);
        }
    };

    public ImageSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        image = new ImageView(context);
        column.addView(image, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        caption = new TextView(context);
        caption.setGravity(Gravity.CENTER);
        column.addView(caption);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(v -> show(current + 1));
    }

    public void setImageList(List<SlideModel> slides) {
        this.slides = slides;
        show(0);
        // A view's posts run on the main looper; they wait for attachment and stop once detached.
        removeCallbacks(advance);
        postDelayed(advance, PERIOD_MS);
    }

    private void show(int index) {
        if (slides.isEmpty()) {
            return;
        }
        current = index % slides.size();
        SlideModel slide = slides.get(current);
        image.setScaleType(slide.getScaleType().scaleType);
        image.setImageResource(slide.getImageRes());
        caption.setText(slide.getTitle());
    }
}
