/*
 * Looks up a string resource by name in the app's package. setContext must run first; otherwise
 * getString throws NullPointerException. An unknown name gives id 0, which makes getString throw.
 */
package net.garrimex.utils;

import android.content.Context;

public class ResResolver {
    private static Context context;

    public static void setContext(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static String getString(String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}
