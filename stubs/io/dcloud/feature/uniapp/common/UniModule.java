/*
 * Stand-in for the uni-app runtime's module base class. The runtime creates the module and sets
 * mUniSDKInstance to the page it runs in.
 */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

public abstract class UniModule {
    public AbsSDKInstance mUniSDKInstance;
}
