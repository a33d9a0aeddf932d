/*
 * Holds plugin-wide constants: an HTTP client, the zip media type, cache folder names and the
 * upload URL.
 */
package com.mm.rifle.plugin;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public class Constants {
    public static final OkHttpClient client = new OkHttpClient();
    public static final MediaType MEDIA_TYPE_ZIP = MediaType.parse("application/zip");

    public static final String CACHE_DIRECTORY = "rifle_cache";
    public static final String MAPPING_APP_HOME = "mapping" + File.separator + "app";
    public static final String SYMBOLS_APP_HOME = "symbols" + File.separator + "app";

    /**
     * The system property rifle.domain overrides the server base; it is read once, when the class
     * loads.
     */
    public static final String DOMAIN_URL = System.getProperty("rifle.domain", "https://crash-api.example");
    public static final String POST_SYMBOLS_URL = DOMAIN_URL + "/uploadSymbol";

}
