/*
 * Robolectric tests of sharing, store links, the rating prompt and ads in MainActivity. Helpers
 * read the next intent the activity started, the latest alert dialog and the ad container. Tests
 * preset runCount to put the app at a given run before starting it. Interstitials are checked
 * through the InterstitialLastRun preference, which holds the time one was last shown.
 */
package info.meltanix.mesnevi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ShareStoreAdsTest extends AppTest {

    private String shared() {
        // A long press on the page text must start a chooser wrapping a plain-text send intent;
        // the text of that send is returned.
        activity.findViewById(R.id.Text).performLongClick();
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call sees the
        // next one.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Beyitleri Paylaş", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String nextStartedView() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private boolean ratePromptShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog counts only when its message is RATEAPP, so the login prompt or any other
        // dialog does not.
        return dialog != null && activity.getString(R.string.RATEAPP).equals(shadowOf(dialog).getMessage());
    }

    private boolean bannerShown() {
        ViewGroup banner = activity.findViewById(R.id.DfpAD);
        // Exactly one child, of type PublisherAdView, means the banner was added.
        return banner.getChildCount() == 1 && banner.getChildAt(0) instanceof PublisherAdView;
    }

    @Test
    public void longPressSharesThePageWithItsCitation() {
        start();
        // The citation range runs from the page's first couplet to the next page's first: 0 for
        // the start, then 1-5, then 10-15.
        assertEquals(page() + " -Mevlana hz. (Mesnevi 1.0)", shared());
        swipe(300, 10);
        assertEquals(page() + " -Mevlana hz. (Mesnevi 1.1-5)", shared());
        swipe(300, 10);
        swipe(300, 10);
        assertEquals(page() + " -Mevlana hz. (Mesnevi 1.10-15)", shared());
    }

    @Test
    public void titleBarOpensStorePages() {
        start();
        // The title text links to the publisher search and the icon to the app's own store page.
        activity.findViewById(R.id.title_bar_website).performClick();
        assertEquals("market://search?q=pub:ExamplePublisher", nextStartedView());
        activity.findViewById(R.id.title_icon).performClick();
        assertEquals("market://details?id=info.meltanix.mesnevi", nextStartedView());
    }

    @Test
    public void seventhResumeAsksForARating() {
        // runCount 6 becomes 7 on this start, and the prompt must appear between 3 and 3.6 s after
        // it, not before.
        prefs().edit().putInt("runCount", 6).commit();
        start();
        idle(3000);
        assertFalse(ratePromptShown());
        idle(600);
        assertTrue(ratePromptShown());
        // Accepting opens the app's store page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("market://details?id=info.meltanix.mesnevi", nextStartedView());
    }

    @Test
    public void noRatingPromptOnOtherResumesOrAfterStop() {
        // Start takes runCount to 6 and the pause and resume take it to 7. The seventh resume's
        // prompt must not show once the activity has paused again.
        prefs().edit().putInt("runCount", 5).commit();
        start();
        idle(4000);
        controller.pause().resume().pause();
        assertEquals(7, prefs().getInt("runCount", 0));
        idle(4000);
        assertFalse(ratePromptShown());
    }

    @Test
    public void adsShowAfterTheThirdRunAtMostOnceADay() {
        // runCount 2 becomes 3, so a banner shows but no interstitial is shown on destroy. The
        // fourth run shows one and stores its time, and the fifth run on the same day leaves that
        // time unchanged.
        prefs().edit().putInt("runCount", 2).commit();
        start();
        assertTrue(bannerShown());
        controller.pause().stop().destroy();
        assertFalse(prefs().contains("InterstitialLastRun"));
        start();
        controller.pause().stop().destroy();
        long shown = prefs().getLong("InterstitialLastRun", 0);
        assertTrue(shown > 0);
        start();
        controller.pause().stop().destroy();
        assertEquals(shown, prefs().getLong("InterstitialLastRun", 0));
    }

    @Test
    public void adFreeUnlockRemovesAds() {
        // Installing the .adfree package makes isAdFree true, so even on run 6 neither banner nor
        // interstitial appears.
        PackageInfo unlock = new PackageInfo();
        unlock.packageName = "info.meltanix.mesnevi.adfree";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(unlock);
        prefs().edit().putInt("runCount", 5).commit();
        start();
        assertFalse(bannerShown());
        controller.pause().stop().destroy();
        assertFalse(prefs().contains("InterstitialLastRun"));
    }
}
