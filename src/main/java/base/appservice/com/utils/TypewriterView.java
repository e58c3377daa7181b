package base.appservice.com.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that can type text one character at a time. pause, type and run queue steps that
 * play in order: setText(...) then pause(300).type("Hello").pause().run(done).
 */
public class TypewriterView extends AppCompatTextView {
    private static final long CHAR_DELAY_MS = 50;
    private static final long DEFAULT_PAUSE_MS = 1000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * When the next queued step may start, in uptime milliseconds.
     */
    private long queueEnd;

    public TypewriterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TypewriterView pause(long millis) {
        queueEnd = Math.max(queueEnd, android.os.SystemClock.uptimeMillis()) + millis;
        return this;
    }

    public TypewriterView pause() {
        return pause(DEFAULT_PAUSE_MS);
    }

    public TypewriterView type(CharSequence text) {
        for (int i = 1; i <= text.length(); i++) {
            CharSequence shown = text.subSequence(0, i);
            pause(CHAR_DELAY_MS);
            handler.postAtTime(() -> setText(shown), queueEnd);
        }
        return this;
    }

    public TypewriterView run(Runnable runnable) {
        handler.postAtTime(runnable, Math.max(queueEnd, android.os.SystemClock.uptimeMillis()));
        return this;
    }
}
