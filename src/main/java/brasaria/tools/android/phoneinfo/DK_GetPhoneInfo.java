/*
 * Reads the device's ANDROID_ID from Settings.Secure through the given context. getInstance builds
 * a new object on every call; nothing is cached.
 */
package brasaria.tools.android.phoneinfo;

import android.content.Context;
import android.provider.Settings;

public class DK_GetPhoneInfo {
    private final Context mContext;

    private DK_GetPhoneInfo(Context context) {
        mContext = context;
    }

    public static DK_GetPhoneInfo getInstance(Context context) {
        return new DK_GetPhoneInfo(context);
    }

    public String getDeviceUdid() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
