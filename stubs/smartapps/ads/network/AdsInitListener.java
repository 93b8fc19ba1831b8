// Stand-in for the ads SDK, which is not served.
package smartapps.ads.network;

public interface AdsInitListener {
    void onInitFailed(String message);

    void onInitCompleted();
}
