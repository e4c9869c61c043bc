/*
 * Issues a device ID by hashing a random UUID that is stored once in the default
 * SharedPreferences. The ID stays the same across calls until the app's preferences are cleared.
 */
package jp.co.belralor.android.app.maps.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * 端末IDの共通仕様に準拠した端末ID管理処理。
 */
public class DeviceIDUtil {

	// UUIDの保存時キー
    private static final String SP_KEY_UUID = "uuid";

	/**
	 * 共通仕様に準拠した端末IDを発行します。
	 *
	 * @return 端末ID
	 */
	public static String getStandardGUID(Context ctx) {
		return toMD5(getOrCreateUUID(ctx));
	}

	/**
	 * 端末内で利用するユニークIDを取得する。
	 * 未作成の場合は新規作成し、保存したうえで返却する。
	 *
	 * @param ctx コンテキスト
	 * @return ユニークID(UUID形式)
	 */
	private static String getOrCreateUUID(Context ctx) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String uuid = prefs.getString(SP_KEY_UUID, null);
        // On the first call a new UUID is stored. commit() writes synchronously, so a second call
        // made right after gets the same value.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString(SP_KEY_UUID, uuid);
            editor.commit();
        }
        return uuid;
    }

    public static String toMD5(String str) {
        try {
            byte[] bytes = str.getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(bytes);
            // Signum 1 makes the digest read as a positive number. toString(16) drops leading
            // zeros, so a digest whose first byte is 0x0f yields 31 hex digits instead of 32.
            BigInteger bi = new BigInteger(1, digest);
            String ret = bi.toString(16);
            return ret;
        } catch (Exception ex) {
            // Any failure, including a null str, returns null rather than throwing.
            return null;
        }
    }
}
