/* Stand-in for the Tapjoy SDK's hardware helper: the device's serial number. */
package com.tapjoy;

import android.os.Build;

public class TapjoyHardwareUtil {
    @SuppressWarnings("deprecation")
    public String getSerial() {
        return Build.SERIAL;
    }
}
