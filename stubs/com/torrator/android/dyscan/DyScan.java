// Stand-in for the card-scanning SDK's entry point, which is its maker's and served by no registry here.
package com.torrator.android.dyscan;

import android.content.Context;
import android.content.pm.PackageManager;

public class DyScan {
    /** This stand-in's flavour: the fraud build, not the EU one. */
    private static final boolean EU_VERSION = false;
    private static final boolean FRAUD_VERSION = true;

    private static String apiKey;

    public static boolean isDeviceSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean isEuVersion() {
        return EU_VERSION;
    }

    public static boolean isFraudVersion() {
        return FRAUD_VERSION;
    }

    public static void init(Context context, String key) {
        apiKey = key;
    }
}
