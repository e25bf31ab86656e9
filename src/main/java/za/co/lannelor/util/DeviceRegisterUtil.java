/*
 * Registers this install with the backend by gathering Build fields and ANDROID_ID into a JSON
 * detail string and sending them as query parameters with the app id, name, version, auth token
 * and APP_UUID. On a 200 reply with a body it saves the device id, the detail and the returned
 * token in the app settings. GoogleAuthUtils.doAuth reads those three settings and sends empty
 * strings until this has succeeded.
 */
package za.co.lannelor.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.HashMap;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.getawaymagazine.R;

public class DeviceRegisterUtil {

    /**
     * Falls back to APP_UUID if reading ANDROID_ID throws, and the result is sent only as the
     * android_id detail.
     */
    @SuppressLint("HardwareIds")
    private static String getDeviceId () {
        String deviceId;
        try {
            Context ctx = LannelorApplication.one();
            deviceId = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        catch (Exception e){
            deviceId = LannelorApplication.APP_UUID;
        }

        return deviceId;
    }

    @SuppressLint("HardwareIds")
    public void registerDevice (Context ctx){
        // Both the registered device id and the device detail are APP_UUID, not ANDROID_ID.
        String deviceId = LannelorApplication.APP_UUID;

        LannelorApplication app = LannelorApplication.one();
        try {
            Timber.i("Registering device: %s", deviceId);

            HashMap<String, String> details = new HashMap<>();
            details.put("device", Build.DEVICE);
            details.put("model", Build.MODEL);
            details.put("product", Build.PRODUCT);
            details.put("sdk_level", String.valueOf(Build.VERSION.SDK_INT));
            details.put("manufacturer", Build.MANUFACTURER);
            details.put("tags", Build.TAGS);
            details.put("hardware", Build.HARDWARE);
            details.put("serial", Build.SERIAL);

            details.put("device_id", deviceId);
            details.put("android_id", getDeviceId());


            // The platform parameter joins the kernel version and the build's incremental value,
            // for example "4.9.1 (500)".
            Uri.Builder uriBuilder = Uri.parse(LannelorApiUtil.getRegisterDeviceEndpoint()).buildUpon()
                .appendQueryParameter("appId", ctx.getString(R.string.APP_ID))
                .appendQueryParameter("appName", ctx.getString(R.string.APP_NAME))
                .appendQueryParameter("appVersion", LannelorApplication.APP_VERSION)
                .appendQueryParameter("platform",
                        System.getProperty("os.version") + " (" + Build.VERSION.INCREMENTAL + ")")
                .appendQueryParameter("platformDetail", new GsonBuilder().create().toJson(details))
                .appendQueryParameter("authToken", LannelorApplication.getAuthCredentials().getAuthToken())
                .appendQueryParameter("deviceId", deviceId)
                .appendQueryParameter("deviceDetail", deviceId);

            JsonResponse response = LannelorApiUtil
                .getWithJsonResponseWithSecurity(ctx, uriBuilder.toString());
            if (response.getResponseCode() == 200) {
                JsonObject data = response.getJsonObject();
                if (null != data) {
                    // apply writes the settings in the background, and the token is taken from the
                    // reply's authToken member.
                    SharedPreferences.Editor edit = app.getSettings().edit();
                    edit.putString("device_id", deviceId);
                    edit.putString("device_detail", deviceId);
                    edit.putString("device_authtoken", data.get("authToken").getAsString());
                    edit.apply();
                }
            } else {
                Timber.e("Device already register failed. %s", response.getResponseCode());
            }
        } catch (Exception e) {
            // Network errors end here and save nothing, and so does a reply without authToken,
            // because Gson's get returns null for it.
            Timber.e("Error registering device. DeviceId: %s", deviceId);
        }
    }
}
