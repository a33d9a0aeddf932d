/*
 * Plugin settings, with the defaults used until the build script changes them.
 */
package com.mm.rifle.plugin;

public class RifleConfig {
    public boolean enable = true;
    public String appId = "";
    /**
     * Combined with appId and versionName to derive the sign key sent with each request.
     */
    public String appKey = "";
    /**
     * Resolved against the project directory by SymbolsUploader; its subfolders are treated as
     * architecture folders that hold .so files.
     */
    public String symbolsDir = "src/main/obj";
    public String versionName = "";
    public boolean enableSymbolsUpload = true;
    public boolean waitingSymbolsUpload = true;
    public boolean abortWhileUploadMappingFailed = true;

    @Override
    public String toString() {
        return "RifleConfig{" +
                "enable=" + enable +
                ", appId='" + appId + '\'' +
                ", appKey='" + appKey + '\'' +
                ", symbolsDir='" + symbolsDir + '\'' +
                ", versionName='" + versionName + '\'' +
                ", enableSymbolsUpload=" + enableSymbolsUpload +
                ", waitingSymbolsUpload=" + waitingSymbolsUpload +
                ", abortWhileUploadMappingFailed=" + abortWhileUploadMappingFailed +
                '}';
    }
}
