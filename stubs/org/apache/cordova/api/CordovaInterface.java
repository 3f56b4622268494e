/* Stand-in for Cordova 2.x's CordovaInterface: what a plug-in asks of the activity that hosts it. */
package org.apache.cordova.api;

import android.app.Activity;

/**
 * Cordova's interface also declares startActivityForResult, which is absent here.
 */
public interface CordovaInterface {
    Activity getActivity();

    /** The plug-in that gets the activity's next results. */
    void setActivityResultCallback(Plugin plugin);
}
