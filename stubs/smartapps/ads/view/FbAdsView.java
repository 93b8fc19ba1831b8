// Stand-in for the ads SDK, which is not served.
package smartapps.ads.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.facebook.ads.m;

public class FbAdsView extends View {
    public FbAdsView(Context context) {
        super(context);
    }

    public FbAdsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(m.a_2 size, String placementId) {
        setVisibility(GONE);
    }

    public void loadNativeAd(m.a_2 size, String placementId) {
        setVisibility(GONE);
    }
}
