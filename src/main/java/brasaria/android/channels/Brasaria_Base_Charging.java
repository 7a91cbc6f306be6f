/*
 * Abstract type through which the rest of the code reaches a channel implementation.
 * Brasaria_Entry_Model builds one and calls Init on the UI thread, and the host activity forwards
 * onNewIntent to it. Callers send commands through Channel_Spreads. Every method is abstract, so
 * the type holds no state of its own.
 */
package brasaria.android.channels;

import android.content.Intent;
import android.content.res.Configuration;

import org.json.JSONObject;

public abstract class Brasaria_Base_Charging {
    public abstract void Init();

    public abstract void onPause();

    public abstract void onStop();

    public abstract void Goto_UserCenter();

    public abstract boolean Login();

    public abstract void SwitchAccount();

    public abstract void logout();

    public abstract boolean Pay();

    public abstract void CloseFloatFrame();

    public abstract void ShowFloatFrame();

    public abstract String GetEnableInterface();

    public abstract void onRestart();

    public abstract void onStart();

    public abstract void onResume();

    public abstract void onConfigurationChanged(Configuration newConfig);

    /**
     * The tests pass the command name first, then a JSON target array, an ext JSON object and a
     * "0" or "1" flag.
     */
    public abstract String Channel_Spreads(String... strings);

    public abstract boolean Analysis_ChargrInfo(JSONObject result);

    public abstract void Destroyed();

    public abstract void onNewIntent(Intent intent);
}
