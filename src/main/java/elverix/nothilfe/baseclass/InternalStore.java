/*
 * Keeps typed key/value settings in one private SharedPreferences file for subclasses to build on.
 * The constructors open the file by name; the typed getters read a key with a fallback default,
 * and the overloaded setValue methods write one key each. All accessors are synchronized on the
 * instance and catch every exception, so a failed read returns the default and a failed write only
 * prints a stack trace. The no-argument constructor opens nothing, so preferences stays null:
 * every getter then returns its default and every setter changes nothing.
 */
package elverix.nothilfe.baseclass;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class InternalStore {

    protected Context applicationContext;
    /**
     * File name used by the context-only constructor; the named constructor replaces it.
     */
    private String storeName = "internal.store";
    /**
     * Stays null until open succeeds; open checks it so that the file is bound only once.
     */
    private SharedPreferences preferences = null;
    private boolean isLoaded = false;

    public InternalStore(Context context, String storeName) {
        isLoaded = false;
        this.storeName = storeName;
        this.open(context, this.storeName);
    }

    /**
     * Opens the default file "internal.store".
     */
    public InternalStore(Context context) {
        open(context, storeName);
    }

    public InternalStore() {
    }

    // Returns false on the first call only, true afterwards
    protected boolean isLoaded() {
        // Sets the flag on the first call, so a subclass can run one-time loading when this
        // returns false.
        if (!isLoaded) {
            isLoaded = true;
            return false;
        } else {
            return true;
        }
    }


    /**
     * Only the first successful call takes effect. Later calls keep the original context and file
     * name.
     */
    private synchronized void open(Context context, String storeName) {
        if (preferences != null) {
            return;
        }
        this.applicationContext = context;
        this.storeName = storeName;
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = applicationContext.getSharedPreferences(storeName, Context.MODE_PRIVATE);
    }

    public synchronized String getStringValue(String key, String defaultvalue) {
        try {
            // A missing key yields defaultvalue; a key stored under another type makes
            // SharedPreferences throw ClassCastException, which the catch below also turns into
            // defaultvalue.
            String value = preferences.getString(key, defaultvalue);
            return value;
        } catch (Exception fe) {
            fe.printStackTrace();
            return defaultvalue;
        }
    }

    /**
     * Returns a boxed Boolean, but it is built from a primitive and so is never null.
     */
    public synchronized Boolean getBoolValue(String key, boolean defaultvalue) {
        try {

            boolean value = preferences.getBoolean(key, defaultvalue);
            return value;
        } catch (Exception fe) {
            fe.printStackTrace();
            return defaultvalue;
        }
    }

    public synchronized int getIntValue(String key, int defaultvalue) {
        try {
            int value = preferences.getInt(key, defaultvalue);
            return value;
        } catch (Exception fe) {
            fe.printStackTrace();
        }
        return defaultvalue;
    }

    public synchronized long getLongValue(String key, long defaultvalue) {
        try {

            long value = preferences.getLong(key, defaultvalue);
            return value;
        } catch (Exception fe) {
            fe.printStackTrace();
            return defaultvalue;
        }
    }

    public synchronized float getFloatValue(String key, float defaultvalue) {
        try {
            float value = preferences.getFloat(key, defaultvalue);
            return value;
        } catch (Exception fe) {
            fe.printStackTrace();
            return defaultvalue;
        }
    }


    /**
     * Every setValue overload takes the value first and the key second, the reverse order of the
     * getters.
     */
    public synchronized void setValue(String Value, String key) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, Value);
            // apply schedules the disk write in the background, and commit then writes it
            // synchronously, so the call blocks until the file is written; commit's boolean result
            // is ignored.
            editor.apply();
            editor.commit();
        } catch (Exception fe) {
            fe.printStackTrace();
        }
    }

    public synchronized void setValue(boolean Value, String key) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, Value);
            editor.apply();
            editor.commit();
        } catch (Exception fe) {
            fe.printStackTrace();
        }
    }

    public synchronized void setValue(int Value, String key) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, Value);
            editor.apply();
            editor.commit();
        } catch (Exception fe) {
            fe.printStackTrace();
        }
    }

    public synchronized void setValue(long Value, String key) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(key, Value);
            editor.apply();
            editor.commit();
        } catch (Exception fe) {
            fe.printStackTrace();
        }
    }

    public synchronized void setValue(float Value, String key) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat(key, Value);
            editor.apply();
            editor.commit();
        } catch (Exception fe) {
            fe.printStackTrace();
        }
    }


}
