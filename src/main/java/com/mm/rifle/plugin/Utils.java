/*
 * Static helpers for the plug-in: format-style console output, lowercase MD5 hex of a string or of
 * a whole file, the cache folder under the build directory, and UTF-8 file writing.
 */
package com.mm.rifle.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.gradle.api.Project;

public class Utils {

    /**
     * The message always goes through String.format, even with no args, so a literal percent sign
     * in it must be written as %%.
     */
    public static void println(String format, Object... args) {
        System.out.println(String.format(format, args));
    }

    public static void printErr(String format, Object... args) {
        System.err.println(String.format(format, args));
    }

    public static void printErr(Throwable throwable) {
        throwable.printStackTrace();
    }

    /**
     * The lowercase hex MD5 of appId + versionName + appKey as one UTF-8 string.
     */
    public static String getSignKey(String appId, String versionName, String appKey) {
        return md5Hex((appId + versionName + appKey).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the whole file into memory before hashing it.
     */
    public static String getFileMD5(File file) throws IOException {
        return md5Hex(Files.readAllBytes(file.toPath()));
    }

    public static File getCacheDirectory(Project project) {
        return new File(project.getBuildDir(), Constants.CACHE_DIRECTORY);
    }

    /**
     * Files.write with no options creates the file or truncates an existing one. The parent folder
     * must already exist.
     */
    public static void writeStr(File file, String str) throws IOException {
        Files.write(file.toPath(), str.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5Hex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                // For a byte, %02x gives its unsigned value in two lowercase digits, so -1 becomes
                // "ff" and 10 becomes "0a". A 16-byte digest therefore gives 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new RuntimeException(e);
        }
    }
}
