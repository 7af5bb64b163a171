/*
 * Robolectric tests of navigation in MainActivity. They preset preferences, start the app with the
 * login prompt cancelled, move by volume spinner, couplet field and swipes, and check the line
 * field and page text. Each helper applies its action and idles the looper, so the page load that
 * follows has shown its text. One test queues AsyncTasks to check a load that ends after pause,
 * and another recreates the activity to check that volume, page and scroll come back.
 */
package info.meltanix.mesnevi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class ReadingTest extends AppTest {

    /**
     * Spinner positions are zero-based: position 6 is volume 7.
     */
    private void chooseVolume(int position) {
        ((Spinner) activity.findViewById(R.id.Volume)).setSelection(position);
        idle(200);
    }

    private void goTo(String couplet) {
        EditText line = activity.findViewById(R.id.Line);
        line.setText(couplet);
        // Simulates the keyboard's Done key, which submits the couplet number.
        line.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(200);
    }

    @Test
    public void startOpensTheStoredPlaceUnderCustomTitleBar() {
        // Stored volume 2, page 3 must come back on start as spinner position 1 and couplet 10.
        prefs().edit().putInt("currentVolume", 2).putInt("currentPage", 3).commit();
        start();
        assertNotNull(activity.findViewById(R.id.title_bar_website));
        assertNotNull(activity.findViewById(R.id.title_icon));
        // A ProgressDialog must have been shown at some point while the page loaded.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertEquals(1, ((Spinner) activity.findViewById(R.id.Volume)).getSelectedItemPosition());
        assertEquals("10", line());
        assertTrue(page(), page().startsWith("Cilt 2, beyit 10 ("));
    }

    @Test
    public void pagesShowIntroOutroAndCouplets() {
        start();
        // Choosing volume 7 shows text starting "Cilt 7 kapanış" instead of a couplet page.
        chooseVolume(6);
        assertTrue(page(), page().startsWith("Cilt 7 kapanış"));
        // Volume 5 opens on couplet 1, and its first page holds couplets 1 to 4 only.
        chooseVolume(4);
        assertEquals("1", line());
        assertTrue(page(), page().startsWith("Cilt 5, beyit 1 ("));
        assertTrue(page().contains("beyit 4 (") && !page().contains("beyit 5 ("));
        chooseVolume(2);
        assertTrue(page(), page().startsWith("Cilt 3, beyit 1 ("));
    }

    @Test
    public void swipesTurnPagesWithinTheVolume() throws InterruptedException {
        start();
        swipe(300, 10);
        assertEquals("1", line());
        swipe(300, 10);
        assertEquals("5", line());
        assertTrue(page(), page().startsWith("Cilt 1, beyit 5 ("));
        swipe(300, 10);
        swipe(300, 10);
        assertEquals("10", line());
        assertTrue(page(), page().startsWith("Cilt 1, beyit 10 ("));
        swipe(10, 300);
        assertEquals("5", line());
        swipe(10, 300);
        swipe(10, 300);
        swipe(10, 300);
        assertEquals("0", line());
        // A 10 px move is under the swipe threshold, so it counts as a tap: the page stays and a
        // toast explains how to swipe.
        swipe(100, 110);
        assertEquals("0", line());
        assertEquals("Sayfa değiştirmek için parmağınızı bu bölgede sağa ya da sola doğru yürütün.",
                ShadowToast.getTextOfLatestToast());
        // AsyncTasks are now queued instead of run, so the load from the next swipe is still
        // pending when the activity pauses.
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        swipe(300, 10);
        controller.pause();
        // The queued load runs on another thread after pause; once it ends and the looper idles,
        // the progress dialog must not be left showing.
        Thread load = new Thread(() -> loads.forEach(Runnable::run));
        load.start();
        load.join();
        idle(200);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void goToCoupletOpensItsPage() {
        start();
        // Couplet 12 lies on the page that starts at couplet 10, so the line field snaps to 10.
        goTo("12");
        assertEquals("10", line());
        assertTrue(page(), page().startsWith("Cilt 1, beyit 10 ("));
        // Non-numeric input keeps the current page.
        goTo("abc");
        assertTrue(page(), page().startsWith("Cilt 1, beyit 10 ("));
        goTo("0");
        assertTrue(page(), page().startsWith("Cilt 1 giriş"));
    }

    @Test
    public void volumeChoiceOpensItsIntro() {
        start();
        for (int i = 0; i < 4; i++) {
            swipe(300, 10);
        }
        chooseVolume(1);
        assertEquals("0", line());
        assertTrue(page(), page().startsWith("Cilt 2 giriş"));
        chooseVolume(6);
        // A couplet past the end of volume 7 lands on its closing page, with the line field at 0.
        goTo("99");
        assertEquals("0", line());
        assertTrue(page(), page().startsWith("Cilt 7 kapanış"));
    }

    @Test
    @Config(qualifiers = "w320dp-h360dp")
    public void placeComesBackAfterRecreation() throws InterruptedException {
        // Two old per-page scroll keys are planted; after the run the app must have removed them,
        // with scrollsUpdated marking that this clean-up ended.
        prefs().edit().putInt("scroll_1_40", 9).putInt("scroll_2_6000", 9).commit();
        start();
        chooseVolume(1);
        goTo("12");
        ScrollView scroll = activity.findViewById(R.id.SCROLLER);
        // Drags the finger up from y 200 to 100 in 20 px steps, which scrolls the content down.
        for (int y = 200, action = MotionEvent.ACTION_DOWN; y >= 100; y -= 20, action = MotionEvent.ACTION_MOVE) {
            scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
        }
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 100, 0));
        int scrollY = scroll.getScrollY();
        // A full teardown followed by a new start, like closing and reopening the app.
        controller.pause().stop().destroy();
        start();
        assertEquals(1, ((Spinner) activity.findViewById(R.id.Volume)).getSelectedItemPosition());
        assertEquals("10", line());
        assertTrue(page(), page().startsWith("Cilt 2, beyit 10 ("));
        assertTrue(scrollY > 0);
        assertEquals(scrollY, ((ScrollView) activity.findViewById(R.id.SCROLLER)).getScrollY());
        // runCount is 2, one for each start.
        assertEquals(2, prefs().getInt("runCount", 0));
        // The clean-up ends off the main thread, so the test polls the flag for up to 5 s (50 ×
        // 100 ms) before checking the keys.
        for (int i = 0; i < 50 && !prefs().getBoolean("scrollsUpdated", false); i++) {
            Thread.sleep(100);
        }
        assertFalse(prefs().contains("scroll_1_40") || prefs().contains("scroll_2_6000"));
    }
}
