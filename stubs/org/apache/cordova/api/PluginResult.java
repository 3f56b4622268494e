/* Stand-in for Cordova 2.x's PluginResult: the status and message that a plug-in's execute hands back to the page. */
package org.apache.cordova.api;

public class PluginResult {
    /**
     * Cordova's Status has more values, such as NO_RESULT and ERROR.
     */
    public enum Status { OK, INVALID_ACTION }

    public final Status status;
    public final String message;

    public PluginResult(Status status) {
        this(status, null);
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }
}
