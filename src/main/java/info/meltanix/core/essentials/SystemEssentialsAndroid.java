/*
 * Checks whether a companion package is installed by asking the package manager for its info; a
 * NameNotFoundException means it is not installed.
 */
package info.meltanix.core.essentials;

import android.content.Context;
import android.content.pm.PackageManager;

public class SystemEssentialsAndroid {

    /**
     * True only when the ad-free unlock, the package named after this one plus ".adfree", is
     * installed.
     */
    public static boolean isAdFree(Context context) {
        try {
            // For info.meltanix.mesnevi this looks up info.meltanix.mesnevi.adfree; flags 0 asks
            // for no extra details.
            context.getPackageManager().getPackageInfo(context.getPackageName() + ".adfree", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
