/*
 * Publishes the release build's mapping.txt to the crash server and writes the file's MD5 into the
 * merged release assets. configAndUpload writes that asset on the caller's thread and then uploads
 * from a background thread. checkUploading starts the same work if nothing has started, then
 * blocks until the thread signals. Three atomic flags and one monitor link the two threads: one
 * flag blocks a second start, one marks completion and one records failure.
 */
package com.mm.rifle.plugin;

import com.android.utils.FileUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.gradle.api.Project;

public class MappingUploader {

    /**
     * Monitor for the handoff: the upload thread notifies on it and checkUploading waits on it.
     */
    private final String locker;

    /**
     * Set by the first configAndUpload call and never cleared, so each instance uploads at most
     * once.
     */
    private AtomicBoolean isConfigAndUploading;
    /**
     * Becomes true once the upload thread ends, whether or not the upload worked.
     */
    private AtomicBoolean isFinishMappingUpload;
    private AtomicBoolean isUploadFailed;

    public MappingUploader() {
        locker = "uploadMappingLocker";
        isConfigAndUploading = new AtomicBoolean(false);
        isFinishMappingUpload = new AtomicBoolean(false);
        isUploadFailed = new AtomicBoolean(false);
    }

    public void configAndUpload(Project project, RifleConfig config) throws IOException {
        // getAndSet tests and claims the flag in one step, so of two concurrent calls only one
        // proceeds.
        if (isConfigAndUploading.getAndSet(true)) {
            // fix multi execution
            Utils.printErr("已经配置并提交过mapping");
            return;
        }

        // Runs on the caller's thread before the upload thread starts, so its exceptions reach the
        // caller. The flag is already set by then, so a later call still returns at the check
        // above.
        config(project, config);
        // async
        new Thread(() -> {
            Utils.printErr("提交mapping线程启动");
            try {
                performUpload(project, config);
            } catch (IOException | RuntimeException e) {
                Utils.printErr(e);
                isUploadFailed.set(true);
            }
            // The finish flag is set and waiters are woken even after an exception, which also
            // marks the upload failed, as does a post that returns false.
            isFinishMappingUpload.set(true);
            synchronized (locker) {
                locker.notifyAll();
            }
            Utils.println("提交mapping成功");
        }, "MappingUploadThread").start();
    }

    /**
     * Returns true unless a failure was recorded. If no upload was started, it triggers one first,
     * and config can throw from there.
     */
    public boolean checkUploading(Project project, RifleConfig config) throws InterruptedException, IOException {
        if (!isConfigAndUploading.get()) {
            Utils.printErr("没提交mapping，现在提交");
            configAndUpload(project, config);
        }

        // Waits at most 30 s. After a timeout the result reflects only a failure seen so far,
        // so an upload still running reads as true.
        // The flag is tested under the lock that the upload thread takes to notify, so a finish
        // cannot slip between the test and the wait.
        synchronized (locker) {
            if (!isFinishMappingUpload.get()) {
                Utils.printErr("等待mapping提交完成(超时30S)");
                locker.wait(30 * 1000);
            }
        }
        return !isUploadFailed.get();
    }

    /**
     * Copies mapping.txt into a cache folder named after its MD5, zips the mapping home and posts
     * the zip. For an MD5 of abc, the zipped folder holds only mappings/abc/mapping.txt, because
     * buildDir first empties everything else under the mapping home.
     */
    private void performUpload(Project project, RifleConfig config) throws IOException {
        Utils.println("async thread uploading mapping");
        File mappingFile = new File(project.getBuildDir(), "outputs/mapping/release/mapping.txt");
        if (!mappingFile.exists()) {
            throw new RuntimeException("mapping file not exits");
        }

        String md5 = Utils.getFileMD5(mappingFile);
        File dir = buildDir(project, md5);
        File newMappingFile = new File(dir, mappingFile.getName());
        FileUtils.copyFile(mappingFile, newMappingFile);
        if (!newMappingFile.exists()) {
            throw new RuntimeException("move mapping file error");
        }

        File zipFile = new File(Utils.getCacheDirectory(project), "mapping.zip");
        ZipUtils.compress(new File(Utils.getCacheDirectory(project), Constants.MAPPING_APP_HOME).getAbsolutePath(), zipFile.getAbsolutePath());
        if (!zipFile.exists()) {
            throw new RuntimeException("compress mapping file error");
        }
        Utils.println("compress mapping file success, start to upload");

        Map<String, Object> params = new HashMap<>();
        params.put("appid", config.appId);
        params.put("signKey", Utils.getSignKey(config.appId, config.versionName, config.appKey));
        params.put("appVersion", config.versionName);
        params.put("platform", 1);
        params.put("crashType", 1);
        // crashType 1 is sent here, and SymbolsUploader sends 2 for .so files.
        boolean post = RifleApi.post(Constants.POST_SYMBOLS_URL, "requestDataSecret", params, "file", zipFile);
        if (!post) isUploadFailed.set(true);
    }

    /**
     * Leaves an empty <cache>/<mapping home>/mappings/<md5> directory with nothing else under the
     * mapping home. A failure to clear the home is only logged, but any failure on the per-MD5
     * directory throws and ends the upload.
     */
    private File buildDir(Project project, String mappingMD5) {
        File homeDir = new File(Utils.getCacheDirectory(project), Constants.MAPPING_APP_HOME);
        if (homeDir.isDirectory()) {
            try {
                FileUtils.deleteDirectoryContents(homeDir);
            } catch (IOException e) {
                Utils.printErr(e);
            }
        } else {
            if (homeDir.exists()) homeDir.delete();
        }
        File treeDir = new File(Utils.getCacheDirectory(project), Constants.MAPPING_APP_HOME + File.separator + "mappings" + File.separator + mappingMD5);
        if (treeDir.isDirectory()) {
            try {
                FileUtils.deleteDirectoryContents(treeDir);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            if (treeDir.exists()) {
                if (!treeDir.delete()) {
                    throw new RuntimeException("delete cache mapping file error");
                }
            }
        }
        // Clearing the home normally removes this directory too, so mkdirs creates it fresh.
        if (!treeDir.mkdirs()) {
            throw new RuntimeException("build mapping cache directory error");
        }
        return treeDir;
    }

    /**
     * Writes {"mappingMD5":"<md5>"} to rifle_config.json in the merged release assets and replaces
     * any earlier copy. It throws if the mapping file or the assets folder is absent.
     */
    public void config(Project project, RifleConfig config) throws IOException {
        // mapping
        File mappingFile = new File(project.getBuildDir(), "outputs/mapping/release/mapping.txt");
        if (!mappingFile.exists()) {
            throw new RuntimeException("mapping file not exits");
        }
        String md5 = Utils.getFileMD5(mappingFile);
        Utils.println("mapping file md5: %s", md5);
        // dir
        File assetsDir = new File(project.getBuildDir(), "intermediates/merged_assets/release/mergeReleaseAssets/out");
        if (!assetsDir.exists()) {
            throw new RuntimeException("assets dir is not exits, update rifle plugin version or feed us");
        }

        // file
        File mappingMD5File = new File(assetsDir, "rifle_config.json");
        if (mappingMD5File.exists()) {
            if (!mappingMD5File.delete()) {
                throw new RuntimeException("delete old rifle config file error");
            }
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("mappingMD5", md5);
        Utils.writeStr(mappingMD5File, jsonObject.toString());
        // length() is 0 for a missing file, so this also catches a write that never created it.
        if (mappingMD5File.length() == 0) {
            throw new RuntimeException("write mapping information error");
        }
        Utils.println("write mapping information success");
    }

}
