/*
 * Handles the app's licence keys for protected content. Each user gets an RSA key pair, stored
 * split across the fields of an ApplicationChecksum. The public half is sent with each licence
 * request. The server's encrypted licence key and expiry are decrypted with the private half. The
 * resulting LicenceKey is saved through the content provider and looked up again through
 * LicenceKeyRepo. getApplicationChecksum must have produced the application's checksum before
 * createLicenceKey or any decryption runs, because all of them read it from
 * LannelorApplication.one().
 */
package za.co.lannelor.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.LicenceKeyRepo;

public abstract class LicenceUtil {

    /**
     * Names a JCA provider for the RSA KeyFactory; when null or empty, the platform default
     * provider is used.
     */
    public static String KEY_FACTORY_PROVIDER              = null;

    /**
     * Cuts value into consecutive pieces of chunkSize characters, with the last piece taking the
     * remainder. For example, 95 characters with chunkSize 10 gives nine pieces of 10 and one of
     * 5. The chunks argument only sets the list's starting capacity, not how many pieces are
     * produced.
     */
    private static List<String> splitChunks(String value, int chunkSize, int chunks) {
        List<String> chunkStrings = new ArrayList<>(chunks);
        for (int index = 0; index < value.length(); index += chunkSize) {
            chunkStrings.add(value.substring(index,
                    Math.min(value.length(), index + chunkSize)));
        }
        return chunkStrings;
    }

    /**
     * The stored licence key is RSA-decrypted with the user's private key; the resulting bytes are
     * Base64 text that decodes to the raw AES key, so two decoding steps are needed before the
     * cipher is built.
     */
    public static Cipher getLicenceKeyCipher(LicenceKey licenceKey) throws InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {
        byte[] key = decryptValue(licenceKey.getLicenceKey());
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(key, 0), "AES"));

        return cipher;
    }

    /**
     * Rebuilds the RSA private key from the application's current checksum by Base64-decoding the
     * PKCS#8 text it yields.
     */
    private static PrivateKey getPrivateKey() throws InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException {
        ApplicationChecksum cs  = LannelorApplication.one().getApplicationChecksum();
        byte[]              p   = Base64.decode(ApplicationChecksum.getPrivateKey(cs), 0);
        KeyFactory          kf  = !TextUtils.isEmpty(KEY_FACTORY_PROVIDER) ? KeyFactory.getInstance("RSA", KEY_FACTORY_PROVIDER) : KeyFactory.getInstance("RSA");
        KeySpec             ks  = new PKCS8EncodedKeySpec(p);

        return kf.generatePrivate(ks);
    }

    @NonNull
    public static String decryptAsString(final String encrypted) {
        String result = "";
        try {
            byte[] b = decryptValue(encrypted);
            if (b != null) {
                result = new String(b);
            }
        } catch (Exception e) {
            Timber.w(e, "Error decrypting");
        }

        return result;
    }

    @Nullable
    private static byte[] decryptValue(final String encrypted) throws InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException {
        return decryptValueWithPrivateKey(encrypted, getPrivateKey());
    }

    @Nullable
    private static byte[] decryptValueWithPrivateKey(String encrypted, PrivateKey privateKey) {
        byte[] result = null;
        /** Decryption **/
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            result = cipher.doFinal(Base64.decode(encrypted, 0));
        } catch (GeneralSecurityException e) {
            Timber.w(e, "Error decrypting key value");
        }

        return result;
    }

    @SuppressLint("TrulyRandom")
    private static ApplicationChecksum buildCheckSum(int userId) {
        ApplicationChecksum cs = null;
        try {
            KeyPairGenerator k = KeyPairGenerator.getInstance("RSA");
            k.initialize(1024);

            /**
             * Create the keypair
             */
            KeyPair kp = k.genKeyPair();

            /**
             * Get the keys as bytes
             */
            byte[] pub  = kp.getPublic().getEncoded();
            byte[] priv = kp.getPrivate().getEncoded();
            pub = Base64.encode(pub, 0);
            priv = Base64.encode(priv, 0);


            /**
             * Convert the bytes to string
             */
            String sPub     = new String(pub, "UTF-8");
            String sPriv    = new String(priv, "UTF-8");


            /**
             * Generate the checksum
             */
            cs = buildCheckSum(userId, sPub, sPriv);

        } catch (Exception e) {
            Timber.e(e, "Error building checksum");
        }

        return cs;
    }

    /**
     * Each chunk length is the key length divided by the piece count, rounded up. A 95-character
     * private key gives length 10 and ten pieces; a 42-character public key gives length 9 and
     * five pieces. The ten private pieces fill check fields 1, 3, 5, 7, 8, 9, 10, 11, 13 and 14 in
     * order, and the five public pieces fill 2, 4, 6, 12 and 15. Every get here needs the split to
     * have produced at least that many pieces.
     */
    public static ApplicationChecksum buildCheckSum(int userId, String pPub, String pPriv) {
        final int privChunkLen  = (int) Math.ceil(pPriv.length() / 10f),
                  pubChunkLen   = (int) Math.ceil(pPub.length()  / 5f);

        /**
         * Split the keys into chunks
         */
        List<String> privChunks = splitChunks(pPriv, privChunkLen, 10);
        List<String> pubChunks  = splitChunks(pPub, pubChunkLen, 5);


        /**
         * Create the checksum
         */
        ApplicationChecksum cs  = new ApplicationChecksum();
        cs.setUserId(userId);
        cs.setCheck1(privChunks.get(0));
        cs.setCheck3(privChunks.get(1));
        cs.setCheck5(privChunks.get(2));
        cs.setCheck7(privChunks.get(3));
        cs.setCheck8(privChunks.get(4));
        cs.setCheck9(privChunks.get(5));
        cs.setCheck10(privChunks.get(6));
        cs.setCheck11(privChunks.get(7));
        cs.setCheck13(privChunks.get(8));
        cs.setCheck14(privChunks.get(9));
        cs.setCheck2(pubChunks.get(0));
        cs.setCheck4(pubChunks.get(1));
        cs.setCheck6(pubChunks.get(2));
        cs.setCheck12(pubChunks.get(3));
        cs.setCheck15(pubChunks.get(4));

        return cs;
    }

    /**
     * Fetch a new Licence Key and save it.
     */
    @SuppressLint("HardwareIds")
    @NonNull
    @WorkerThread
    public static LicenceKey createLicenceKey(final Context ctx, final int entityId, final AuthCredentials auth) throws LicenceKeyException, InterruptedException, ExecutionException {

        /**
         * Request licence key from back end service.
         */
        Timber.v("No licence key found for product, requesting a new one. [entityId=%s]", entityId);

        // The request body identifies device, install, product and user. It also carries the
        // public key the server uses to encrypt the returned values for this user.
        JsonObject data = new JsonObject();
        data.addProperty("deviceId", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
        data.addProperty("uuId", LannelorApplication.APP_UUID);
        data.addProperty("entityId", entityId);
        data.addProperty("userId", auth.getUserId());
        data.addProperty("publicKey", ApplicationChecksum.getPublicKey(LannelorApplication.one().getApplicationChecksum()));
        data.addProperty("devicePlatform", "android");
        data.addProperty("deviceApplicationVersion", "android");
        data.addProperty("authToken", LannelorApplication.getAuthCredentials().getAuthToken());

        // Blocks on get() until the response arrives or the 60-second timeout passes, which is why
        // this must run off the main thread.
        Response<JsonObject> resp = Ion.with(ctx)
                .load(LannelorApiUtil.getLicenceKeyRequestEndpoint())
                .setTimeout(60000)
                .setHeader("Token", auth.getAuthToken())
                .setHeader("User-Agent", LannelorApiUtil.getUserAgent())
                .setHeader("Content-Type", "application/json")
                .setHeader("Accept", "application/json")
                .setJsonObjectBody(data)
                .asJsonObject()
                .withResponse().get();

        /**
         * Handling possible errors on the HTTP call.
         */
        JsonObject licenceKeyMeta   = resp.getResult();
        LICENCE_REQUEST_STATUS toThrow = null;
        int code = resp.getHeaders().code();

        // Precedence runs as follows. An empty body means a server error. A status field with a
        // non-null type uses type as the status name. Otherwise the status field's own text is
        // used, and an unknown name there falls back to INTERNAL_SERVER_ERROR. Only a body with no
        // status field is judged by HTTP code: 403 is FORBIDDEN and any other non-200 code is a
        // server error. For example, a 200 response with body {"status":"NOT_ENTITLED"} throws
        // NOT_ENTITLED.
        if (licenceKeyMeta == null) {
            toThrow = LICENCE_REQUEST_STATUS.INTERNAL_SERVER_ERROR;
        } else if (licenceKeyMeta.has("status") && licenceKeyMeta.has("type")
                && !licenceKeyMeta.get("type").isJsonNull()) {
            toThrow = LICENCE_REQUEST_STATUS.valueOf(licenceKeyMeta.get("type").getAsString());
        } else if (licenceKeyMeta.has("status") && !licenceKeyMeta.get("status").isJsonNull()) {
            try {
                toThrow = LICENCE_REQUEST_STATUS.valueOf(licenceKeyMeta.get("status").getAsString());
            } catch (Exception e) {
                toThrow = LICENCE_REQUEST_STATUS.INTERNAL_SERVER_ERROR;
            }
        } else if (code == 403) {
            toThrow = LICENCE_REQUEST_STATUS.FORBIDDEN;
        } else if (code != 200) {
            toThrow = LICENCE_REQUEST_STATUS.INTERNAL_SERVER_ERROR;
        }


        Timber.v("Response: [code=%s]", resp.getHeaders().code());

        if (toThrow != null) {

            // The exception carries the localized message for the status, so callers can show it
            // directly.
            throw new LicenceKeyException(getErrorLiteralByStatus(ctx, toThrow), toThrow);
        }

        /**
         * Create and save the licence key.
         */
        Timber.v("License key received saving.");
        String licenceKeyStr    = licenceKeyMeta.get("licenceKey").getAsString();
        String expirationStr    = licenceKeyMeta.get("expires").getAsString();

        // An empty key or expiry string is treated like a server error, so no half-filled key is
        // saved.
        if (TextUtils.isEmpty(licenceKeyStr) || TextUtils.isEmpty(expirationStr)) {

            throw new LicenceKeyException(getErrorLiteralByStatus(ctx, LICENCE_REQUEST_STATUS.INTERNAL_SERVER_ERROR), LICENCE_REQUEST_STATUS.INTERNAL_SERVER_ERROR);
        } else {

            LicenceKey licenceKey = new LicenceKey();

            licenceKey.setEntityId(entityId);
            licenceKey.setUserId(auth.getUserId());
            licenceKey.setLicenceKey(licenceKeyStr);
            // The expiry arrives RSA-encrypted. If decryption fails it becomes an empty string,
            // and the key then expires at the moment of creation.
            licenceKey.setExpires(getLicenseExpiration(decryptAsString(expirationStr)));

            /**
             * Save the key
             */
            ctx.getContentResolver().insert(LannelorContract.LicenceKeys.buildLicenceKeysUri(), LannelorContract.LicenceKeys.toValues(licenceKey));

            return licenceKey;
        }
    }

    /**
     * Defaults to the current time, so an empty or unparseable value yields a key that already
     * counts as expired. The literal "never" maps to 60 months, or five years, from now. Anything
     * else must match DATETIME_FORMAT_ISO.
     */
    public static Date getLicenseExpiration(final String date) {
        Date exp = new Date();
        if (!TextUtils.isEmpty(date)) {
            try {
                if (TextUtils.equals("never", date)) {

                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.MONTH, 60);
                    exp = c.getTime();
                } else {
                    exp = LocaleUtil.DATETIME_FORMAT_ISO.parse(date);
                }
            } catch (Exception e) {
                Timber.w(e, "Unable to parse date for licence key");
            }
        }

        return exp;
    }

    /**
     * Every status has a case, so the result is non-null for any constant. FORBIDDEN deliberately
     * shares the generic server-error message.
     */
    private static String getErrorLiteralByStatus(final Context context, final LICENCE_REQUEST_STATUS status) {
        String msg = null;
        switch (status) {
            case INTERNAL_SERVER_ERROR:
                msg = context.getString(R.string.drm_server_error);
                break;
            case INVALID_AUTH_TOKEN:
                msg = context.getString(R.string.drm_invalid_auth_token);
                break;
            case FORBIDDEN:
                msg = context.getString(R.string.drm_server_error);
                break;
            case NOT_ENTITLED:
                msg = context.getString(R.string.drm_not_entitled);
                break;
            case ASSET_NOT_FOUND:
                msg = context.getString(R.string.drm_asset_not_found);
                break;
            case DEVICE_LIMIT_EXCEEDED:
                msg = context.getString(R.string.drm_limit_reached);
                break;
            case INCOMPATIBLE_DEVICE_APPLICATION_VERSION:
                msg = context.getString(R.string.drm_application_update_required);
                break;
            case LICENSE_PERIOD_EXPIRED:
                msg = context.getString(R.string.drm_licence_expired);
                break;
        }

        return msg;
    }

    /**
     * Constant names must match the server's status and type strings exactly, since they are
     * resolved with valueOf.
     */
    enum LICENCE_REQUEST_STATUS {
        INTERNAL_SERVER_ERROR, INVALID_AUTH_TOKEN, FORBIDDEN, NOT_ENTITLED, ASSET_NOT_FOUND, DEVICE_LIMIT_EXCEEDED, INCOMPATIBLE_DEVICE_APPLICATION_VERSION, LICENSE_PERIOD_EXPIRED
    }

    /**
     * Check if we have a checksum for a specific user id
     *
     * If we don't then build it
     */
    @Nullable
    public static ApplicationChecksum getApplicationChecksum(final Context ctx , final int userId) {
        ApplicationChecksum         cs = null;
        ContentResolver             cr = ctx.getContentResolver();
        Cursor                      c  = cr.query(LannelorContract.ApplicationCheckSums.buildChecksumUri(userId), null, null, null, null);
        if (c != null) {
            if (c.moveToFirst() && (c.getCount() > 0)) {
                cs = LannelorContract.ApplicationCheckSums.fromCursor(c);
            }

            // The cursor is closed on both paths before any insert happens.
            c.close();
        }

        if (cs == null) {
            cs = buildCheckSum(userId);
            cr.insert(LannelorContract.ApplicationCheckSums.buildChecksumsUri(), LannelorContract.ApplicationCheckSums.toValues(cs));
        }

        return cs;
    }


    /**
     * Handle DRM for the library item in question
     *
     * @param ctx           View context
     * @param libraryItem   User library item to retrieve licence key for if it is a DRM
     */
    public static UserLibraryItem handleLibraryItemDrm(final Context ctx, final UserLibraryItem libraryItem) {
        final boolean       isEncrypted = EncryptionUtils.determineEncryption(libraryItem.getFile(), libraryItem.getDocumentType());
        if (isEncrypted) {

            /**
             * Check if licence key already exists
             * otherwise retrieve a new one from the back end service.
             */
            LicenceKey key  = LicenceKeyRepo.findOneByUserIdAndEntityId(LannelorApplication.getAuthCredentials().getUserId(),libraryItem.getEntityId());
            if (key == null) {

                try {
                    // Without an authenticated session no request is made, and the item is
                    // returned with no key.
                    if (LannelorApplication.isAuthenticated()) {
                        createLicenceKey(ctx, libraryItem.getEntityId(), LannelorApplication.getAuthCredentials());
                    } else {
                        Timber.w("Cannot retrieve license key, when not authenticated.");
                    }
                } catch (LicenceKeyException e) {
                    Timber.w(e, "Error creating license key [status=%s]", e.getStatus());
                } catch (Exception e) {
                    Timber.e(e, "Error creating license key");
                }
            }
        }

        libraryItem.setEncrypted(isEncrypted);

        return libraryItem;
    }

    @NonNull
    @WorkerThread
    public static LicenceKey retrieveLicenceKey(final Context ctx,
                                                @NonNull final AuthCredentials auth,
                                                @NonNull final Product product) {
        LicenceKey key = null;

        try {
            /**
             * Check if licence key already exists
             * otherwise retrieve a new one from the back end service.
             */
            key  = LicenceKeyRepo.findOneByUserIdAndEntityId(auth.getUserId(), product.getEntityId());
            if (key == null) {
                try {
                    key = createLicenceKey(ctx, product.getEntityId(), auth);
                } catch (InterruptedException | ExecutionException e) {
                    // Network interruption or failure is reported with a connection message
                    // instead of the raw exception text.
                    throw new Exception(ctx.getString(R.string.drm_server_connect_error));
                }
            }

            /**
             * Check license validity.
             */
            if (key.getExpires().before(new Date())) {
                throw new Exception(ctx.getString(R.string.drm_licence_expired));
            }
        } catch (Exception e) {
            Timber.e(e, "Error getting license key.");
            if (key == null) {
                key = new LicenceKey();
            }

            key.setError(e.getMessage());
        }

        return key;
    }
}
