// Stand-in for the maker's separate com.rd.lib library, which no registry serves: device capability checks.
package com.rd.lib.utils;

/**
 * Device capability checks.
 */
public final class DeviceSupportUtils {

    private DeviceSupportUtils() {
    }

    /**
     * @return whether the device's encoder can treat every frame as a possible key frame
     */
    public static boolean checkSupportAllKeyFrame() {
        // No device is known to need the frame skip here.
        return true;
    }
}
