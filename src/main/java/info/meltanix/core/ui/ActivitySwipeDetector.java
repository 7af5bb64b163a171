/*
 * Touch listener that records where a finger goes down. On lift it compares the horizontal
 * distance with a density-scaled threshold and reports a tap or a swipe in one of two directions
 * through SwipeInterface. The down event must reach the listener before the up event, since downX
 * is only set on down. Every event returns the same fixed consume value.
 */
package info.meltanix.core.ui;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

/**
 * Tells horizontal swipes from taps on a view.
 */
public class ActivitySwipeDetector implements View.OnTouchListener {

    public interface SwipeInterface {
        void onLeftToRight(View v);

        void onRightToLeft(View v);

        void onClick(View v);

        void onTouch(View v);
    }

    private static final int MIN_DISTANCE_DP = 50;

    private final SwipeInterface swipeInterface;
    private final boolean consume;
    private final float minDistance;
    private float downX;

    /**
     * @param consume what onTouch returns: true takes the whole gesture, so a plain view gets the
     *                up event too
     */
    public ActivitySwipeDetector(Activity activity, SwipeInterface swipeInterface, boolean consume) {
        this.swipeInterface = swipeInterface;
        this.consume = consume;
        // 50 dp is turned into pixels once, at construction; at density 2.0 a swipe needs 100 px.
        minDistance = MIN_DISTANCE_DP * activity.getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Move and cancel events fall through with no callback, so only the up position counts and
        // the path in between is ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                swipeInterface.onTouch(v);
                break;
            case MotionEvent.ACTION_UP:
                float deltaX = event.getX() - downX;
                // A move shorter than the threshold, in either direction, is a tap: from 100 to
                // 110 at density 1 is 10 px, under 50.
                if (Math.abs(deltaX) < minDistance) {
                    swipeInterface.onClick(v);
                } else if (deltaX > 0) {
                    swipeInterface.onLeftToRight(v);
                } else {
                    swipeInterface.onRightToLeft(v);
                }
                break;
        }
        return consume;
    }
}
