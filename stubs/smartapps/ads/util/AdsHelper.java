// Stand-in for the ads SDK, which is not served.
package smartapps.ads.util;

import android.app.Activity;
import android.content.Context;

public class AdsHelper {
    public static void updateAdState(Context context) {
    }

    public static void showInterstitial(Activity activity, String placementId) {
    }
}
