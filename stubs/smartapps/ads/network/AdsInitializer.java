// Stand-in for the ads SDK, which is not served.
package smartapps.ads.network;

import android.content.Context;

public class AdsInitializer {
    private static final AdsInitializer INSTANCE = new AdsInitializer();

    public static AdsInitializer getInstance(Context context) {
        return INSTANCE;
    }

    public void initialize(AdsInitListener listener) {
        listener.onInitCompleted();
    }
}
