/*
 * Builds request urls by joining the base address to a "/controller/action" path.
 */
package yd.enquiry.app.global;

public class AppUrl {
    // Server address, set by the system property "app.base"
    public static String base = System.getProperty("app.base", "http://127.0.0.1:8080");

    public static String createUrl(String path) {
        return base + path;
    }

    public static String params(String controller, String action) {
        // For example, params("company", "edit") gives "/company/edit", and createUrl then puts
        // base in front of it.
        return "/" + controller + "/" + action;
    }
}
