/*
 * Stand-in for the uni-app runtime's page instance (io.dcloud.feature.uniapp.AbsSDKInstance).
 * The runtime is a host program that no registry serves; this holds only the page's Context.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

public class AbsSDKInstance {
    private final Context context;

    public AbsSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
