/*
 * Holds the app's custom push-message permission name as a constant.
 */
package yd.enquiry.app;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="yd.enquiry.app.permission.JPUSH_MESSAGE";
    }
}
