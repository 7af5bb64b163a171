/*
 * Wraps an activity in the light device-default theme, so dialogs built on the wrapper take that
 * theme while the activity keeps its own.
 */
package info.meltanix.core.essentials;

import android.app.Activity;
import android.content.Context;
import android.view.ContextThemeWrapper;

public class UIEssentialsAndroid {

    /**
     * Gives dialogs the platform's light look while the activity keeps its own title-bar theme.
     */
    public static Context getDialogContext(Activity activity) {
        return new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Light);
    }
}
