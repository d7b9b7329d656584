package ir.cyratro.mob.taxima;

import android.content.Context;

/**
 * Reads and writes one string in a named SharedPreferences file.
 */
public class sharedPref {

    /**
     * Returns null when the key is unset.
     */
    public String getValue(Context context, String prefsName, String key) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null);
    }

    public void saveValue(Context context, String value, String prefsName, String key) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
