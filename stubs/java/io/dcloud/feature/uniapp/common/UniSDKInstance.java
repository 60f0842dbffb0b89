/*
 * Stand-in for the uni-app host (not served): the instance that the host hands to a module.
 * Only what the module calls: getContext().
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
