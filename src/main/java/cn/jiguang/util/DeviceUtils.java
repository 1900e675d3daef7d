package cn.jiguang.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class DeviceUtils {

    /**
     * A device id derived from the Android id (name-based UUID); "" when there is no Android id.
     */
    public static String getDeviceId(Context ctx) {
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) {
            return "";
        }
        // This is a name-based UUID (version 3, MD5), so the same Android id always maps to the
        // same device id.
        return UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
