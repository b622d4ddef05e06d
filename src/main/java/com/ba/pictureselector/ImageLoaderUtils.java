/*
 * Checks whether a context can still take an image load. It returns false only when the context
 * is, or directly wraps, an Activity that is finishing or destroyed, and true otherwise.
 */
package com.ba.pictureselector;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ImageLoaderUtils {

    /**
     * Unwraps just one level, so a wrapper around another wrapper that holds an Activity returns
     * true.
     */
    public static boolean assertValidRequest(Context context) {
        if (context instanceof Activity) {
            return !isDestroy((Activity) context);
        } else if (context instanceof ContextWrapper) {
            ContextWrapper contextWrapper = (ContextWrapper) context;
            if (contextWrapper.getBaseContext() instanceof Activity) {
                Activity activity = (Activity) contextWrapper.getBaseContext();
                return !isDestroy(activity);
            }
        }
        return true;
    }


    private static boolean isDestroy(Activity mActivity) {
        if (mActivity == null) {
            return true;
        }
        return mActivity.isFinishing() || mActivity.isDestroyed();
    }


}
