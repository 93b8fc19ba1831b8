// Stand-in for the ads SDK, which is not served.
package smartapps.ads.ad;

import android.content.Context;

import smartapps.ads.network.AdListener;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void loadAd(AdListener listener) {
        listener.onAdFailed();
    }

    public void destroy() {
    }
}
