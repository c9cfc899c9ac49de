/*
 * Tracks Bluetooth state for the app. A stored unit string goes through the InternalStore
 * singleton. A keep-alive counter advances at most once per elapsed minute. A static list holds
 * the devices seen, one entry each with battery level, signal strength and name. The static
 * members are shared by every caller and lock on the class, while the instance members lock on the
 * singleton, so the two groups do not block each other. getCurrentBle turns the list into one
 * string, and resetBle clears it.
 */
package elverix.nothilfe.configuration;

import elverix.nothilfe.baseclass.InternalStore;
import elverix.nothilfe.helpers.DateAndTime;

import android.content.Context;

import java.util.ArrayList;

public class BlueToothConfiguration extends InternalStore {
    private static Context applicationContext;
    private static BlueToothConfiguration internalInstance;
    /**
     * Static, but read and written only through the instance methods, which lock on the instance.
     */
    private static String bleUnits;
    private final String bleUnitsName = "bleUnits";
    public boolean isSilentMode;
    public boolean bleKeyConnected;
    public boolean bleKeyPressed;
    /**
     * Cache of the last joined list; it is rebuilt on every getCurrentBle call.
     */
    private static String currentBle = "";
    /**
     * Every entry is added by addBle with exactly two tab separators; the name lookup there relies
     * on this.
     */
    private static ArrayList<String> bles = new ArrayList<String>();
    /**
     * Zero means no interval has started; setKeepAlive starts one on its first call.
     */
    private static long keepAliveTimeStamp = 0L;
    private static long keepAlive = 0L;

    private BlueToothConfiguration() {
        super(applicationContext, "BlueToothConfiguration");
    }

    public synchronized static BlueToothConfiguration getInstance(Context context) {
        applicationContext = context;
        if (internalInstance == null) {
            internalInstance = new BlueToothConfiguration();
        }
        return internalInstance;
    }

    public synchronized void setBleUnits(String str) {
        bleUnits = str;
        super.setValue(bleUnits, bleUnitsName);
    }


    public synchronized String getBleUnits() {
        if (!super.isLoaded())
            reload();
        return bleUnits;
    }

    private synchronized void reload() {
        bleUnits =
                super.getStringValue(bleUnitsName, "");
    }


    public synchronized static void resetKeepAlive() {
        keepAliveTimeStamp = 0;
        keepAlive = 0;
    }

    /**
     * Seconds are whole because of integer division: with the stamp at t, a call at t+61000 ms
     * gives 61 and increments the counter, while one at t+60999 ms gives 60 and does not. After an
     * increment the stamp restarts, so calls made within a minute never count twice.
     */
    public synchronized static void setKeepAlive() {
        if (keepAliveTimeStamp == 0)
            keepAliveTimeStamp = DateAndTime.getCurrentTimestampInMillis();
        long seconds = (DateAndTime.getCurrentDifferenceMillis(keepAliveTimeStamp)) / 1000;
        if (seconds > 60) {
            // Past 10,000,000 the counter goes back to 0 and is then incremented, so the next
            // value is 1.
            if (keepAlive > 10000000L) {
                keepAlive = 0;
            }
            keepAlive++;
            keepAliveTimeStamp = DateAndTime.getCurrentTimestampInMillis();
        }
    }

    public synchronized static long getKeepAlive()
    {
        return keepAlive;
    }

    /**
     * Each entry is followed by a semicolon, including the last: two entries a and b give a;b;.
     */
    public synchronized static String getCurrentBle() {
        try {
            StringBuffer sb = new StringBuffer();
            for (String a : bles) {
                sb.append(a);
                sb.append(";");
            }
            currentBle = sb.toString();
        } catch (Exception ex) {
        }
        return currentBle;
    }

    public synchronized static void resetBle() {
        // A new list rather than clearing the old one.
        bles = new ArrayList<String>();
        currentBle = "";
    }

    public static String getTestName(String name) {
        synchronized (BlueToothConfiguration.class) {
            return null;
        }
    }

    // Entries are stored as "battery<TAB>rssi<TAB>name"; an existing entry matching the name is replaced
    public synchronized static String addBle(String Nr, int bat, String rssi, String name) {
        // Accepted when either identifier has at least three characters. Nr is still preferred
        // whenever it is non-null, so Nr "ab" with name "device" stores "ab".
        if ((Nr != null && Nr.length() >= 3) ||
                (name != null && name.length() >= 3)) {
            String newName = Nr;
            if (newName == null)
                newName = name;
            // A battery level of 100 is stored as 99, so 0 to 99 stay as given and 100 becomes 99.
            if (bat == 100)
                bat = 99;
            boolean isModified = false;

            // A new list is built and then replaces the old one, so a caller iterating the
            // previous reference does not see the change.
            ArrayList<String> neu = new ArrayList<String>();
            for (String a : bles) {
                // Matching is a case-insensitive comparison with the entry's name field, and every
                // matching entry is replaced.
                if (a.split("\t", 3)[2].equalsIgnoreCase(newName)) {
                    neu.add(bat + "\t" + rssi + "\t" + newName);
                    isModified = true;
                } else
                    neu.add(a);
            }
            // Only added when no entry matched, so a name appears once unless it was already
            // duplicated.
            if (!isModified)
                neu.add(bat + "\t" + rssi + "\t" + newName);
            bles = (ArrayList<String>) neu.clone();
        }
        return null;
    }

    /**
     * Returns the same fixed string every time.
     */
    static public synchronized String getBleFilter() {
        return "sos24aid";
    }

    /**
     * These flags are public fields as well, so writes that bypass the setters do not take the
     * lock.
     */
    public synchronized void setBleKeyConnected(boolean bleKeyConnected)
    {
        this.bleKeyConnected = bleKeyConnected;
    }

    public synchronized boolean isBleKeyPressed()
    {
        return bleKeyPressed;
    }

    public synchronized void setBleKeyPressed(boolean pressed)
    {
        bleKeyPressed = pressed;
    }
}
