/*
 * Stand-in for the uni-app host (not served): the base of a module that the host creates,
 * hands its instance to (mUniSDKInstance), routes activity and permission results to, and
 * destroys.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

public abstract class UniDestroyableModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public abstract void destroy();
}
