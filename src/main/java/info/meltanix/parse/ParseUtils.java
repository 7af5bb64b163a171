/*
 * Starts the Parse client and, when no user is cached and no prompt is open, shows a dialog asking
 * for an email and a password. Its OK button passes them to logIn, which tries to sign in, falls
 * back to signing up and reports the outcome in a long toast. The dialog and the disabled flag are
 * static, so they hold across activities for the life of the process. isStaff reads a boolean
 * field on the current user.
 */
package info.meltanix.parse;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseUser;

public class ParseUtils {

    private static AlertDialog dialog;
    private static boolean persistentLoginDisabled = false;

    /**
     * Starts Parse and, while nobody is signed in, asks for an email and a password once.
     */
    public static void initialize(final Context context) {
        // This runs before the checks below, because isSuccessfulLogin reads Parse's current user.
        Parse.initialize(context);
        if (persistentLoginDisabled || isSuccessfulLogin() || isDialogShowing()) {
            return;
        }
        // The view is inflated with a null parent because the dialog hosts it; the OK listener
        // reads both fields from this same view.
        final View view = LayoutInflater.from(context).inflate(R.layout.login, null);
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.login_title)
                .setIcon(R.drawable.ic_launcher)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int whichButton) {
                        logIn(context,
                                ((EditText) view.findViewById(R.id.Emails)).getText().toString(),
                                ((EditText) view.findViewById(R.id.Password)).getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Signs in, or signs a new account up when the address has none.
     */
    private static void logIn(Context context, String email, String password) {
        int message;
        // Any sign-in failure, a wrong password included, leads to a sign-up that uses the address
        // as both username and email. For an address that already has an account the sign-up fails
        // too, and the toast says invalid_login.
        try {
            ParseUser.logIn(email, password);
            message = R.string.successful_login;
        } catch (ParseException e) {
            ParseUser user = new ParseUser();
            user.setUsername(email);
            user.setEmail(email);
            user.setPassword(password);
            try {
                user.signUp();
                message = R.string.verify_account;
            } catch (ParseException | IllegalArgumentException e1) {
                message = R.string.invalid_login;
            }
        }
        // Every path sets message, so each OK press shows exactly one toast.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    public static boolean isSuccessfulLogin() {
        // True whenever Parse has a current user cached, which includes a user who has just signed
        // up.
        return getCurrentUser() != null;
    }

    public static ParseUser getCurrentUser() {
        return ParseUser.getCurrentUser();
    }

    public static boolean isStaff() {
        // The login check comes first so that getCurrentUser is not null. A user without a staff
        // field counts as not staff, because getBoolean gives false for a missing key.
        return isSuccessfulLogin() && getCurrentUser().getBoolean("staff");
    }

    /**
     * Stops initialize from asking again in this run of the app.
     */
    public static void disablePersistentLogin() {
        persistentLoginDisabled = true;
    }
}
