/*
 * Integration tests that drive the real Parse client against a server on localhost port 1337. Each
 * test signs out first, launches MainActivity, fills its login prompt and reads back the toast,
 * and some simulate a second device over the REST API. Every test instance uses a new random
 * address, so accounts left from earlier runs never clash. nextRun tears the activity down and
 * resets the login state, so one test can cover a sign-up followed by a sign-in.
 */
package info.meltanix.mesnevi;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.parse.Parse;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import info.meltanix.parse.ParseUtils;

/**
 * Runs against the local Parse Server that server/start.sh starts.
 */
public class CloudTest extends AppTest {

    /**
     * JUnit creates a new instance for each test, so each test signs up its own account.
     */
    private final String email = UUID.randomUUID() + "@example.com";

    @Before
    public void signOut() {
        // JUnit runs AppTest.newRun before this method. Logging out clears any user cached by an
        // earlier test, so the prompt shows again.
        Parse.initialize(RuntimeEnvironment.getApplication());
        ParseUser.logOut();
    }

    /** Launches MainActivity, answers its login prompt and returns the toast that follows. */
    private String logIn(String address, String password) {
        launch();
        assertEquals("", page());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.Emails)).setText(address);
        ((EditText) dialog.findViewById(R.id.Password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // ParseUtils.logIn makes its toast inside the click, so the latest toast is the login
        // result; idling lets the page load that follows finish.
        idle(200);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Ends this run of the app signed out, so that the next launch asks again. */
    private void nextRun() throws ReflectiveOperationException {
        // A full teardown, then logOut clears the cached user and newRun clears the ParseUtils
        // flag and dialog, so the next launch prompts as on a first start.
        controller.pause().stop().destroy();
        ParseUser.logOut();
        newRun();
    }

    /** A second device of the same user: signs in over REST and changes the user's row. */
    private void saveFromAnotherDevice(String objectId, String place) throws Exception {
        // The password must match the one the tests sign up with, and the email doubles as the
        // username because logIn stores it that way.
        String login = "{\"username\":\"" + email + "\",\"password\":\"secret\"}";
        // The login reply is JSON holding sessionToken, which authorises the following PUT as that
        // user.
        String token = new JSONObject(call("POST", "/login", null, login)).getString("sessionToken");
        // place is a JSON body of fields to overwrite on the row with this objectId in class
        // Mesnevi.
        call("PUT", "/classes/Mesnevi/" + objectId, token, place);
    }

    /**
     * Opens a new connection for each call, with the app id and client key the local server
     * expects; the session token header is added only when one is given.
     */
    private static String call(String method, String path, String token, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:1337/parse" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "mesnevi");
        connection.setRequestProperty("X-Parse-Client-Key", "mesnevi-client");
        connection.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            connection.setRequestProperty("X-Parse-Session-Token", token);
        }
        // setDoOutput lets the body be written. Reading getInputStream completes the request and
        // throws IOException on an error status, which fails the test.
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(UTF_8));
        return new String(connection.getInputStream().readAllBytes(), UTF_8);
    }

    @Test
    public void newAddressSignsUpThenSignsIn() throws Exception {
        // On the first prompt with a new address, sign-in fails, sign-up succeeds and the toast
        // asks to verify the account, while the user is already current.
        String toast = logIn(email, "secret");
        assertEquals(activity.getString(R.string.verify_account), toast);
        assertEquals(email, ParseUtils.getCurrentUser().getUsername());
        assertTrue(page(), page().startsWith("Cilt 1 giriş"));
        // The second run, with the same address and password, takes the sign-in path.
        nextRun();
        toast = logIn(email, "secret");
        assertEquals(activity.getString(R.string.successful_login), toast);
        assertTrue(ParseUtils.isSuccessfulLogin());
    }

    @Test
    public void wrongPasswordOrEmptyFieldSignsNobodyIn() throws Exception {
        // Creates the account, so the wrong password below meets an existing one.
        logIn(email, "secret");
        nextRun();
        String toast = logIn(email, "wrong");
        assertEquals(activity.getString(R.string.invalid_login), toast);
        assertFalse(ParseUtils.isSuccessfulLogin());
        // A resume right after a failed attempt must not raise the prompt again within this run.
        controller.pause().resume();
        assertFalse(ParseUtils.isDialogShowing());
        nextRun();
        // An empty address fails both sign-in and sign-up and still shows invalid_login.
        toast = logIn("", "secret");
        assertEquals(activity.getString(R.string.invalid_login), toast);
        assertFalse(ParseUtils.isSuccessfulLogin());
    }

    @Test
    public void placeSyncsWithTheCloud() throws Exception {
        logIn(email, "secret");
        // Two forward swipes from the start leave currentPage at 2.
        swipe(300, 10);
        swipe(300, 10);
        controller.pause();
        // The row is read right after pause, so the place must already be saved by then; runCount
        // 1 is this first run.
        ParseObject row = ParseQuery.getQuery("Mesnevi").whereEqualTo("user", ParseUser.getCurrentUser()).getFirst();
        assertEquals(2, row.getInt("currentPage"));
        assertEquals(1, row.getInt("runCount"));
        // Another device writes page 3, volume 4, scroll 7 and runCount 9.
        saveFromAnotherDevice(row.getObjectId(), "{\"currentPage\":3,\"currentVolume\":4,\"scroll\":7,\"runCount\":9}");
        // On resume the app must take the cloud's place. Volume 4 is spinner position 3, page 3 of
        // that volume opens at couplet 10, and runCount becomes 10, the cloud's 9 plus one for
        // this resume.
        controller.resume();
        idle(200);
        assertEquals(3, ((Spinner) activity.findViewById(R.id.Volume)).getSelectedItemPosition());
        assertEquals("10", line());
        assertTrue(page(), page().startsWith("Cilt 4, beyit 10 ("));
        assertEquals(7, prefs().getInt("scroll", 0));
        assertEquals(10, prefs().getInt("runCount", 0));
    }

    @Test
    public void staffUserSeesNoAds() throws Exception {
        // With runCount 3 an ordinary user would get ads on this run, so their absence shows that
        // the staff flag alone suppresses them.
        prefs().edit().putInt("runCount", 3).commit();
        logIn(email, "secret");
        ParseUser user = ParseUser.getCurrentUser();
        // isStaff reads the current user, which is this same object, now saved with staff set.
        user.put("staff", true);
        user.save();
        controller.pause().resume();
        // An empty ad container, and no interstitial timestamp after destroy, show that neither
        // kind of ad ran.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.DfpAD)).getChildCount());
        controller.pause().stop().destroy();
        assertFalse(prefs().contains("InterstitialLastRun"));
    }
}
