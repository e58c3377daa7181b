// Stand-in for the BlurView library's RenderScriptBlur: the blur algorithm BlurView is set up with.
// The stand-in does not blur, so it holds nothing.
package eightbitlab.com.blurview;

import android.content.Context;

public class RenderScriptBlur {

    public RenderScriptBlur(Context context) {
    }
}
