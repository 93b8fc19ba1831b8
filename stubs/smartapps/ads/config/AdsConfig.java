// Stand-in for the ads SDK, which is not served.
package smartapps.ads.config;

public class AdsConfig {
    public static boolean testMode;
}
