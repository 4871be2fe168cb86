/* Stand-in for the Tapjoy SDK's featured app answer; see TapjoyConnect. */
package com.tapjoy;

public class TapjoyFeaturedAppObject {
}
