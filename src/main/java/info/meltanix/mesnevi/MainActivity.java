/*
 * Runs a single-screen reader that shows a numbered text in pages of about five couplets per
 * volume, with an intro or outro text at page 0. Swipes, the Line field and the Volume spinner
 * change currentPage or currentVolume and start a RefreshPage task. That task loads text off the
 * UI thread through getPageContent and saves the position in shared preferences. onResume pulls a
 * newer position from a Parse object and onPause pushes the local one back, with the lastSync
 * timestamp deciding whether the remote copy wins. The volatile busy and activityStopped flags
 * coordinate the UI thread with the background load, and banner and interstitial ads are created
 * unless the device is ad-free.
 */
package info.meltanix.mesnevi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import info.meltanix.core.essentials.IOEssentialsAndroid;
import info.meltanix.core.essentials.SystemEssentialsAndroid;
import info.meltanix.core.essentials.UIEssentialsAndroid;
import info.meltanix.core.ui.ActivitySwipeDetector;
import info.meltanix.core.ui.Boast;
import info.meltanix.core.ui.ShareText;

public class MainActivity extends Activity implements ActivitySwipeDetector.SwipeInterface {

    @Override
    public void onDestroy() {
        destroyAd();
        // runCount is incremented in resume before any destroy, so this condition first holds
        // during the fourth run.
        if (runCount > 3) // run count starts from 1
        {
            // 24 * 60 * 60 * 1000 is 86,400,000 ms, so the interstitial shows at most once per day
            // and only if it finished loading. A null interstitial (ad-free or staff) skips it.
            if (interstitial != null && interstitial.isLoaded() && System.currentTimeMillis() - pref.getLong("InterstitialLastRun", 0) >= 24 * 60 * 60 * 1000)
            {
                // The timestamp is committed synchronously before show(), so the daily limit is
                // recorded even if the activity is torn down right after.
                editor.putLong("InterstitialLastRun", System.currentTimeMillis());
                editor.commit();
                interstitial.show();
            }
        }
        super.onDestroy();
    }

    private void destroyAd() {
        if (adview != null) {
            // The banner is detached from its parent before destroy(), so no layout keeps a
            // reference to a destroyed view. This also lets resume remove ads at runtime.
            ViewGroup viewGroup = (ViewGroup) adview.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(adview);
            }
            adview.destroy();
        }
    }

    private PublisherAdView adview;
    /**
     * Static and shared with the background thread in deleteOlderScrolls and with
     * RefreshPage.doInBackground. All persisted state (page, volume, scroll, runCount, lastSync)
     * lives here.
     */
    protected static SharedPreferences pref;
    protected static SharedPreferences.Editor editor;
    private static Context context;
    private Spinner volume;
    /**
     * Page 0 is the volume's intro or outro; page 1 holds couplets 1 to 4; page p of 2 or more
     * holds couplets 5(p-1) to 5p-1. lastPage is the fallback used when a requested page yields no
     * text.
     */
    private int lastPage = 1, currentPage = 0, currentVolume = 1, runCount;
    private ScrollView scroll;
    private ProgressDialog mDialog;
    private EditText line;
    /**
     * Volatile because getPageContent and doInBackground read them on a worker thread while the UI
     * thread sets them. busy blocks swipes during a load, and activityStopped aborts a load after
     * onPause.
     */
    private volatile boolean busy = false, activityStopped = false;
    private ShareText text;
    protected static Intent shareIntent;
    private Handler handler;
    private ParseObject parseObject;
    private InterstitialAd interstitial = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature must run before setContentView, otherwise Android rejects the
        // feature request.
        boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (customTitleSupported) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                    R.layout.title_bar);
            // -1000 marks that the internal title_container id could not be looked up by
            // reflection, in which case the padding tweak is skipped.
            int titleId = -1000;
            try {
                Class<?> idClass = Class.forName("com.android.internal.R$id");
                Field field = idClass.getField("title_container");
                titleId = (Integer) field.get(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (titleId != -1000) {
                ViewGroup titleBar = (ViewGroup) getWindow().findViewById(
                        titleId);
                if (titleBar != null) {
                    titleBar.setPadding(0, 0, 0, 0);
                }
            }
        }
        handler = new Handler();
        context = this;
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        editor = pref.edit();
        text = (ShareText) findViewById(R.id.Text);
        scroll = (ScrollView) findViewById(R.id.SCROLLER);
        if (!text.isSupported()) {
            text.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    int rangeEnd;
                    // Page 0 gives rangeEnd 0 and no range suffix; page 1 cites 1-5; page 3 cites
                    // 10-15 because firstCouplet is 10.
                    if (currentPage <= 1) {
                        if (currentPage == 0)
                            rangeEnd = 0;
                        else
                            rangeEnd = 5;
                    } else
                        rangeEnd = firstCouplet() + 5;
                    // shareIntent is created later in onCreate, but this listener only runs on a
                    // long click after onCreate has finished.
                    shareIntent.putExtra(
                            Intent.EXTRA_TEXT,
                            text.getText().toString() + " -Mevlana hz. (Mesnevi "
                                    + currentVolume + "." + firstCouplet()
                                    + (rangeEnd > 0 ? "-" + rangeEnd : "") + ")");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                            "Mesnevi Beyit Paylaşımı");
                    startActivity(Intent.createChooser(shareIntent,
                            "Beyitleri Paylaş"));
                    return true;
                }
            });
        }
        line = (EditText) findViewById(R.id.Line);
        line.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE)
                        || (actionId == EditorInfo.IME_ACTION_UNSPECIFIED)
                        || (event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && (event
                        .getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    int x;
                    try {
                        // Non-numeric input returns false without changing the page.
                        x = Integer.parseInt(line.getText().toString());
                    } catch (NumberFormatException e) {
                        return false;
                    }
                    if (x == 0) {
                        if (currentPage != 0) {
                            currentPage = 0;
                            new RefreshPage().execute();
                        }
                    } else {
                        // Maps a couplet number to its page: 3 gives page 1, 7 gives 7/5+1 = 2
                        // (couplets 5 to 9), 12 gives 3 (couplets 10 to 14).
                        x = x < 5 ? 1 : (x / 5) + 1;
                        // Re-entering a couplet on the current page starts no reload.
                        if (currentPage != x) {
                            lastPage = currentPage;
                            currentPage = x;
                            new RefreshPage().execute();
                        }
                    }
                }
                return false;
            }
        });
        volume = (Spinner) findViewById(R.id.Volume);
        // Spinner positions are 0-based and volumes 1-based, hence the -1 here and the +1 in
        // onItemSelected.
        currentVolume = pref.getInt("currentVolume", currentVolume);
        volume.setSelection(currentVolume - 1);
        volume.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                // The guard ignores the selection callback the spinner fires for the position
                // already set, so only a real volume change resets to page 0.
                if (currentVolume != pos + 1) {
                    currentVolume = pos + 1;
                    currentPage = 0;
                    new RefreshPage().execute();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        findViewById(R.id.title_bar_website).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=pub:ExamplePublisher"));
                startActivity(intent);
            }
        });
        findViewById(R.id.title_icon).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(intent);
            }
        });
        findViewById(R.id.SwipeNavigation)
                .setOnTouchListener(new ActivitySwipeDetector(this, this, true));
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        scroll.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Saves the scroll offset on every touch so resume can restore it. Returning false
                // lets the ScrollView still handle the gesture.
                editor.putInt("scroll", scroll.getScrollY());
                editor.apply();
                return false;
            }
        });
        // Ads are built only when the device is not ad-free. Otherwise adview and interstitial
        // stay null, and destroyAd and onDestroy skip them.
        if (!SystemEssentialsAndroid.isAdFree(context)) {
            adview = new PublisherAdView(this);
            adview.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            adview.setAdSizes(AdSize.SMART_BANNER);
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.DfpAD);
            layout.addView(adview);
            PublisherAdRequest request = new PublisherAdRequest.Builder().build();
            adview.loadAd(request);

            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            AdRequest interstitialRequest = new AdRequest.Builder().build();
            interstitial.loadAd(interstitialRequest);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being displayed even though it is inflated.
        return false;
    }

    private void resume() {
        // While the Parse dialog is showing, the rest of resume is postponed by re-posting itself
        // every 100 ms until the dialog is gone.
        if (info.meltanix.parse.ParseUtils.isDialogShowing()) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    resume();
                }
            }, 100);
        } else {
            // sync runs first because it may overwrite the page, volume, scroll and runCount
            // preferences that are read just below.
            sync();
            if (info.meltanix.parse.ParseUtils.isStaff() || SystemEssentialsAndroid.isAdFree(this)) {
                destroyAd();
                // Nulling the interstitial keeps onDestroy from showing it for staff or ad-free
                // users.
                interstitial = null;
            }
            currentPage = pref.getInt("currentPage", currentPage);
            currentVolume = pref.getInt("currentVolume", currentVolume);
            volume.setSelection(currentVolume - 1);
            // Setting lastPage to the restored page means a load that finds no text falls back to
            // this same page.
            lastPage = currentPage;
            runCount = pref.getInt("runCount", 0);
            // The incremented count is committed synchronously; rateApp and onDestroy read the
            // in-memory runCount.
            editor.putInt("runCount", ++runCount);
            editor.commit();
            activityStopped = false;
            busy = false;
            if (adview != null) {
                adview.resume();
            }
            new RefreshPage().execute();
            rateApp();
            // Restores the saved scroll offset 100 ms later, after the text view has been laid
            // out.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    scroll.scrollTo(0, pref.getInt("scroll", 0));
                }
            }, 100);
            // The scrollsUpdated flag makes the cleanup run only once per installation.
            if (!pref.getBoolean("scrollsUpdated", false)) {
                deleteOlderScrolls();
            }
        }
    }

    private void deleteOlderScrolls() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Removes the per-couplet scroll keys for volumes 1 and 2, indices 0 to 6000
                // inclusive. Only keys that exist are removed, and one apply() writes every
                // removal along with the flag.
                for (int i = 0; i <= 6000; i++) {
                    int scroll = pref.getInt("scroll_2_" + i, -1);
                    if (scroll != -1) {
                        editor.remove("scroll_2_" + i);
                    }
                    int scroll2 = pref.getInt("scroll_1_" + i, -1);
                    if (scroll2 != -1) {
                        editor.remove("scroll_1_" + i);
                    }
                }
                editor.putBoolean("scrollsUpdated", true);
                editor.apply();
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Parse must be initialized before resume, which queries login state and the Parse dialog.
        info.meltanix.parse.ParseUtils.initialize(this);

        resume();
    }

    @Override
    public void onPause() {
        // Set first so any RefreshPage still running stops or cancels instead of updating views.
        activityStopped = true;
        if (adview != null) {
            adview.pause();
        }
        saveOnCloud();
        super.onPause();
    }

    @Override
    public void onLeftToRight(View v) {
        if (!busy) {
            lastPage = currentPage;
            // Swiping back stops at page 0. Forward swipes have no upper bound here;
            // getPageContent falls back to lastPage when a page past the end is empty.
            if (currentPage > 0)
                currentPage--;
            new RefreshPage().execute();
        }
    }

    @Override
    public void onRightToLeft(View v) {
        if (!busy) {
            lastPage = currentPage;
            currentPage++;
            new RefreshPage().execute();
        }
    }

    /**
     * A tap on the swipe area, when no load is running, shows a hint about swiping to change
     * pages.
     */
    @Override
    public void onClick(View v) {
        if (!busy) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Boast.makeText(
                            context,
                            "Sayfa değiştirmek için parmağınızı bu bölgede sağa ya da sola doğru yürütün.",
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Synchronized on the activity so that two RefreshPage tasks cannot change currentPage through
     * this method at the same time. It returns null when the activity stops mid-read.
     */
    private synchronized String getPageContent() {
        int begin, end = 5;
        boolean write = false;
        // Volumes 3 and 5 go straight to page 1, so no intro file is read for them.
        if (currentPage == 0 && (currentVolume == 3 || currentVolume == 5)) {
            currentPage = 1;
        }
        String result;
        if (currentPage == 0) {
            if (currentVolume == 7) {
                result = IOEssentialsAndroid.readString("Outro.txt",
                        context);
            } else {
                result = IOEssentialsAndroid.readString("Intro"
                        + currentVolume + ".txt", context);
            }
        } else {
            result = "";
            // Page 1 gives begin 1 and end 5; page 4 gives begin 15 and end 20. Collection starts
            // at the line prefixed "begin." and stops before the line prefixed "end.".
            begin = currentPage == 1 ? 1 : (currentPage - 1) * 5;
            end = currentPage == 1 ? 5 : begin + 5;
            if (activityStopped) {
                return null;
            }
            String[] lines = IOEssentialsAndroid.readStrings(context,
                    "Mesnevi" + currentVolume + ".txt");
            // offset counts the characters of the first couplet's number prefix to strip: one
            // digit plus the dot, then one more for a following space.
            int offset = 2;
            for (int i = 0; i < lines.length; i++) {
                if (activityStopped) {
                    return null;
                }
                // Lines are matched on the number and a dot, so "5." does not match "50."; lines
                // after the first match are copied until the end number appears.
                if (lines[i].startsWith(begin + ".")) {
                    if (lines[i].startsWith(begin + ". "))
                        offset++;
                    result += (lines[i] + "\n\n");
                    write = true;
                } else if (write) {
                    if (lines[i].startsWith(end + ".")) {
                        break;
                    } else {
                        result += (lines[i] + "\n\n");
                    }
                }
            }
            // An empty result means the page lies past the file's end. currentPage reverts to
            // lastPage and the method recurses to load that page instead.
            if (result.equals("")) {
                currentPage = lastPage;
                return getPageContent();
            } else {
                // skip the leading line number of the first couplet
                if (begin >= 10)
                    offset++;
                // Extra digits widen the prefix: begin 125 written as "125. " gives offset 2 + 1 +
                // 1 + 1 = 5.
                if (begin >= 100)
                    offset++;
                if (begin >= 1000)
                    offset++;
                result = result.substring(offset);
            }
        }
        return result;
    }

    /**
     * The page's first couplet, or 0 or 1 as-is for the intro and first page. This is the inverse
     * of the mapping in the editor listener; the Line field shows it and sharing cites from it.
     */
    private int firstCouplet() {
        return currentPage <= 1 ? currentPage : (currentPage - 1) * 5;
    }

    private void rateApp() {
        // Matches only the seventh run, so the prompt appears once per run count. A sync that
        // lowers runCount could bring it back.
        if (runCount == 7) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The 3.5-second delay may outlast the activity, so the dialog is skipped if
                    // onPause has run since.
                    if (!activityStopped) {
                        AlertDialog diag = new AlertDialog.Builder(UIEssentialsAndroid.getDialogContext(MainActivity.this))
                                .setMessage(
                                        getResources().getString(R.string.RATEAPP))
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                                Intent intent = new Intent(
                                                        Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse("market://details?id="
                                                        + getPackageName()));
                                                startActivity(intent);
                                            }
                                        })
                                .setNegativeButton(android.R.string.no,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                            }
                                        }).show();
                        ((TextView) diag.findViewById(android.R.id.message))
                                .setGravity(Gravity.CENTER);
                        if (diag != null && (!diag.isShowing()))
                            diag.show();
                    }
                }
            }, 3500);
        }
    }

    private class RefreshPage extends AsyncTask<Void, Void, Void> {

        private String content;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A page change requested after onPause is cancelled before it shows a dialog or sets
            // busy.
            if (activityStopped)
                cancel(true);
            else {
                busy = true;
                // Moves focus away from the Line field so its contents can be replaced after
                // loading.
                findViewById(R.id.mainLayout).requestFocus();
                mDialog = new ProgressDialog(UIEssentialsAndroid.getDialogContext(MainActivity.this));
                mDialog.setMessage(getString(R.string.Loading));
                mDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... v) {
            // Runs on a worker thread; getPageContent may change currentPage (volumes 3 and 5, or
            // the fallback to lastPage) before it is saved below.
            content = getPageContent();
            if (activityStopped)
                cancel(true);
            else {
                editor.putInt("currentPage", currentPage);
                editor.putInt("currentVolume", currentVolume);
                // commit is synchronous, which is acceptable here because this runs off the UI
                // thread.
                editor.commit();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            try {
                // The dialog may already be detached from a finished window, so dismiss errors are
                // ignored.
                mDialog.dismiss();
            } catch (Exception e) {
            }
            if (activityStopped)
                cancel(true);
            else {
                // The Line field shows the page's first couplet number, so entering it again maps
                // back to this page.
                line.setText("" + firstCouplet());
                text.setText(content);
                busy = false;
                scroll.scrollTo(0, 0);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                mDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onTouch(View v) {
    }

    private void sync() {
        // Only when a Parse login succeeded: the user's first Mesnevi object is fetched with a
        // blocking call, and a query failure is ignored.
        if (info.meltanix.parse.ParseUtils.isSuccessfulLogin()) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Mesnevi");
            query.whereEqualTo("user", info.meltanix.parse.ParseUtils.getCurrentUser());
            try {
                parseObject = query.getFirst();
            } catch (ParseException e1) {
            }
            if (parseObject != null) {
                // Remote values win only if the server copy changed after the last upload recorded
                // in lastSync. apply() updates the in-memory values at once, so resume reads them
                // right away.
                if (parseObject.getUpdatedAt().getTime() > pref.getLong(
                        "lastSync", 0)) {
                    editor.putInt("runCount", parseObject.getInt("runCount"));
                    editor.putInt("currentPage",
                            parseObject.getInt("currentPage"));
                    editor.putInt("currentVolume",
                            parseObject.getInt("currentVolume"));
                    editor.putInt("scroll", parseObject.getInt("scroll"));
                    editor.apply();
                }
            }
        }
    }

    /**
     * Runs from onPause and mirrors sync: it reuses the user's Mesnevi object or creates one, then
     * copies the saved position and runCount into it.
     */
    private void saveOnCloud() {
        info.meltanix.parse.ParseUtils.disablePersistentLogin();
        if (info.meltanix.parse.ParseUtils.isSuccessfulLogin()) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Mesnevi");
            query.whereEqualTo("user", info.meltanix.parse.ParseUtils.getCurrentUser());
            try {
                parseObject = query.getFirst();
            } catch (ParseException e1) {
            }
            if (parseObject == null) {
                parseObject = new ParseObject("Mesnevi");
            }
            parseObject.put("user", info.meltanix.parse.ParseUtils.getCurrentUser());
            parseObject.put("currentPage", pref.getInt("currentPage", 0));
            parseObject.put("currentVolume", pref.getInt("currentVolume", 0));
            parseObject.put("scroll", pref.getInt("scroll", 0));
            parseObject.put("runCount", pref.getInt("runCount", 0));
            try {
                parseObject.save();
                // Storing the server's updatedAt as lastSync means the next sync pulls only
                // changes made elsewhere afterwards. A failed save leaves lastSync unchanged.
                editor.putLong("lastSync", parseObject.getUpdatedAt().getTime());
                editor.apply();
            } catch (ParseException e) {
            }
        }
    }

}
