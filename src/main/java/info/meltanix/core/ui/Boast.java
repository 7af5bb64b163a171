/*
 * Wraps a Toast and keeps the most recently shown one in a static field, so each show cancels the
 * previous one before showing its own.
 */
package info.meltanix.core.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * A Toast that replaces the last one still on screen instead of queueing behind it.
 */
public class Boast {

    private static Boast current;

    private final Toast toast;

    private Boast(Toast toast) {
        this.toast = toast;
    }

    public static Boast makeText(Context context, CharSequence text, int duration) {
        return new Boast(Toast.makeText(context, text, duration));
    }

    public void show() {
        // The first show finds current null; a Boast shown twice cancels itself and then shows
        // again.
        if (current != null) {
            current.toast.cancel();
        }
        current = this;
        toast.show();
    }
}
