/* Stand-in for the Tapjoy SDK's featured app callback; see TapjoyConnect. */
package com.tapjoy;

public interface TapjoyFeaturedAppNotifier {
    void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredAppObject);

    void getFeaturedAppResponseFailed(String error);
}
