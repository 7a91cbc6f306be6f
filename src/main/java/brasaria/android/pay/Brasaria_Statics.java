/*
 * Shared helpers. IsNull treats null and "" alike. getHeader copies the four LocalInitData fields
 * into a header map; it throws NullPointerException if Brasaria_Entry_Model.init has not yet read
 * the config.
 */
package brasaria.android.pay;

import java.util.HashMap;
import java.util.Map;

public class Brasaria_Statics {
    public static boolean IsNull(String value) {
        return value == null || value.length() == 0;
    }

    public static Map<String, String> getHeader() {
        Brasaria_Entry_Model.LocalInitData local = Brasaria_Entry_Model.getInstance().localInitData;
        Map<String, String> header = new HashMap<>();
        header.put("serviceId", local.serviceId);
        header.put("channelId", local.channelId);
        header.put("deviceGroupId", local.deviceGroupId);
        header.put("localeId", local.localeId);
        return header;
    }
}
