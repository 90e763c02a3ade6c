/*
 * Stand-in for Samsung's android.os.PersonaManager (KNOX): a device outside KNOX and
 * kiosk mode, unless a test's own call switches either on.
 */
package android.os;

import android.content.Context;

public class PersonaManager {
    private static boolean sKnoxMode;
    private static boolean sKioskMode;

    public static void setKnoxMode(boolean on) {
        sKnoxMode = on;
    }

    public static void setKioskModeEnabled(boolean on) {
        sKioskMode = on;
    }

    public static Bundle getKnoxInfoForApp(Context context, String key) {
        Bundle info = new Bundle();
        info.putString("version", "2.0");
        info.putString(key, String.valueOf(sKnoxMode));
        return info;
    }

    public static boolean isKioskModeEnabled(Context context) {
        return sKioskMode;
    }
}
