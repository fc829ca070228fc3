// Stand-in for the JPush client: no push service; keeps the last alias and tags for tests.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {
	public static String alias;
	public static Set<String> tags;

	public static void onResume(Context context) {}

	public static void onPause(Context context) {}

	/**
	 * Only stores both values and never calls the callback, unlike JPush, which registers them
	 * with its service.
	 */
	public static void setAliasAndTags(Context context, String alias, Set<String> tags, Object callback) {
		JPushInterface.alias = alias;
		JPushInterface.tags = tags;
	}
}
