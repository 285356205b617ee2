/*
 * Finds the nested drawable class of a package's generated R class by reflection, returning null
 * when the R class cannot be loaded or has no nested class named drawable.
 */
package de.mellevio;

import android.content.Context;

public class RHelper {
	public static Class<?> getRDrawable(Context ctx) {
		return RHelper.getRDrawable(ctx.getPackageName());
	}

	public static Class<?> getRDrawable(String packagename) {
		Class<?> rDrawableInnerClass = null, r;
		try {
			r = Class.forName(packagename + ".R");
			Class<?>[] classes = r.getDeclaredClasses();
			for (Class<?> innerClass : classes) {
				if ("drawable".equals(innerClass.getSimpleName())) {
					rDrawableInnerClass = innerClass;
					break;
				}
			}
		} catch (Exception e) {}
		return rDrawableInnerClass;
	}
}
