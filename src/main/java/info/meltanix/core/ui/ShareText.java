/*
 * TextView subclass, inflatable from layouts through its two-argument constructor, whose
 * isSupported reports whether the text is selectable, as set by layout attributes or in code.
 */
package info.meltanix.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that tells whether it has a share of its own.
 */
public class ShareText extends TextView {

    public ShareText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True when the text is selectable, so the system's selection menu offers Share.
     */
    public boolean isSupported() {
        return isTextSelectable();
    }
}
