// Stand-in for the BlurView library's BlurView: instead of blurring what is behind it, it covers
// it with a mostly opaque copy of the frame clear drawable (or a light grey), more opaque the
// larger the blur radius.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurView setupWith(ViewGroup rootView, RenderScriptBlur algorithm) {
        setBackgroundColor(0xFFEEEEEE);
        return this;
    }

    public BlurView setFrameClearDrawable(Drawable frameClearDrawable) {
        if (frameClearDrawable != null && frameClearDrawable.getConstantState() != null) {
            // A copy, as a drawable can only belong to one view.
            setBackground(frameClearDrawable.getConstantState().newDrawable().mutate());
        }
        return this;
    }

    public BlurView setBlurRadius(float radius) {
        getBackground().setAlpha(Math.min(255, 200 + (int) radius));
        return this;
    }
}
