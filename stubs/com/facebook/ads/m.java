// Stand-in for the ads SDK, which is not served.
package com.facebook.ads;

public class m {
    public enum a_2 {
        HEIGHT_100
    }
}
