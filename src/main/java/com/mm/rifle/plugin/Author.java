/*
 * Sends a parameters-only request to the symbols upload endpoint with the app id, sign key,
 * version, platform 1 and crash type 1, and returns whether the server reported success.
 */
package com.mm.rifle.plugin;

import java.util.HashMap;
import java.util.Map;

public class Author {
    public static boolean authSync(RifleConfig config) {
        Map<String, Object> params = new HashMap<>();
        params.put("appid", config.appId);
        params.put("signKey", Utils.getSignKey(config.appId, config.versionName, config.appKey));
        params.put("appVersion", config.versionName);
        params.put("platform", 1);
        params.put("crashType", 1);
        return RifleApi.post(Constants.POST_SYMBOLS_URL, "requestDataSecret", params);
    }
}
