/*
 * Asks the system connectivity service for the active network and reports whether it is connected.
 */
package za.co.lannelor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUtil {

    /**
     * Whether the device has a connected network.
     */
    public static boolean hasConnection(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected. A network that exists but
        // has not finished connecting also gives false.
        return info != null && info.isConnected();
    }
}
