/*
 * Base for Robolectric tests of MainActivity. Before each test it resets the static login state in
 * ParseUtils by reflection, grants network permissions and makes AsyncTasks run inline. Subclasses
 * then launch the activity and drive it through helpers that read the page and line views, swipe
 * the navigation strip and advance the paused main looper. Each helper that triggers work calls
 * idle, so posted callbacks run before the assertions.
 */
package info.meltanix.mesnevi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import info.meltanix.parse.ParseUtils;

/**
 * Starts MainActivity as a user would, with page loads run to their end before each check.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** Each test is a new run of the app: the login prompt may show again. */
    @Before
    public void newRun() throws ReflectiveOperationException {
        // ParseUtils offers no reset, and its static fields outlive a single test in the same JVM.
        // Without this step, a flag set by one test, or a dialog it left behind, could suppress
        // the login prompt in the next.
        Field disabled = ParseUtils.class.getDeclaredField("persistentLoginDisabled");
        disabled.setAccessible(true);
        disabled.setBoolean(null, false);
        Field dialog = ParseUtils.class.getDeclaredField("dialog");
        dialog.setAccessible(true);
        dialog.set(null, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // AsyncTask bodies then run on the calling thread as soon as they are executed, so a page
        // load ends before the next line. ReadingTest swaps in a queue to hold them back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Creates and resumes MainActivity; the login prompt, if any, is left open. */
    protected void launch() {
        // setup() takes the activity through create, start, postCreate, resume and visible in
        // order.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Launches MainActivity and cancels the login prompt when it shows. */
    protected void start() {
        launch();
        if (ParseUtils.isDialogShowing()) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle(100);
        }
        // 200 ms of simulated looper time runs the callbacks posted during start, such as showing
        // the first page.
        idle(200);
    }

    protected static void idle(long millis) {
        // Looper time is simulated: nothing really waits, and tasks posted with a longer delay
        // than millis stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected String page() {
        return ((TextView) activity.findViewById(R.id.Text)).getText().toString();
    }

    protected String line() {
        return ((TextView) activity.findViewById(R.id.Line)).getText().toString();
    }

    /** Moves a finger across the swipe strip from fromX to toX. */
    protected void swipe(float fromX, float toX) {
        View strip = activity.findViewById(R.id.SwipeNavigation);
        // Down at fromX and up at toX, 50 ms apart, both at y 10. There are no move events,
        // because only the up position decides the swipe.
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, 10, 0));
        idle(200);
    }
}
