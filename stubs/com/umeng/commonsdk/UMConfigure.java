// Stand-in for the umeng analytics SDK's UMConfigure: remembers the privacy policy decision and
// whether init ran, and sends nothing. The state belongs to the running Application and starts
// over when another Application runs (each Robolectric test has its own).
package com.umeng.commonsdk;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    private static Application owner;
    private static boolean policyGranted;
    private static boolean initialized;

    public static void submitPolicyGrantResult(Context context, boolean granted) {
        own();
        policyGranted = granted;
    }

    /**
     * Every argument is ignored and only the flag is set, whereas the real SDK uses the appkey and
     * channel for its reporting.
     */
    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        own();
        initialized = true;
    }

    public static boolean policyGranted() {
        own();
        return policyGranted;
    }

    public static boolean isInitialized() {
        own();
        return initialized;
    }

    private static void own() {
        Application application = ActivityThread.currentApplication();
        if (application != owner) {
            owner = application;
            policyGranted = false;
            initialized = false;
        }
    }
}
