/*
 * Pads a view so its content clears the system bars on Android 15 and later, where apps draw edge
 * to edge; on earlier versions no listener is set.
 */
package base.appservice.com.utils;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class CalculateEdgeToEdge {
    public static void calculateInsets(Activity context, int viewId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            float defaultSpacing = 16f; // Default spacing in dp
            // 16 dp is converted to pixels by screen density, for example 32 px at density 2.0,
            // which makes the top padding the status-bar inset plus 32.
            int paddingPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultSpacing, displayMetrics);

            ViewCompat.setOnApplyWindowInsetsListener(context.findViewById(viewId), (v, windowInsets) -> {
                // Apply insets and default spacing padding
                Insets systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Left and right padding are set to 0, replacing any horizontal padding from the
                // layout.
                v.setPadding(
                        0, // left padding
                        systemBarsInsets.top + paddingPixel, // top padding
                        0, // right padding
                        systemBarsInsets.bottom + paddingPixel // bottom padding
                );
                // The insets are returned unconsumed so child views still receive them.
                return windowInsets;
            });
        }
    }
}
