// Stand-in for the ads SDK, which is not served.
package smartapps.ads.network;

public interface AdListener {
    void onAdLoaded();

    void onAdFailed();

    void onAdOpened();

    void onAdClosed();
}
