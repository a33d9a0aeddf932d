/*
 * Uploads native libraries with symbols from the configured folder, sending one zip per .so file.
 * upload starts a single background thread that walks the folder and its immediate subfolders, and
 * checkUploading blocks for up to 30 seconds while that thread runs. Each file is copied into a
 * freshly emptied cache folder, then the symbols home is zipped and posted with crash type 2.
 */
package com.mm.rifle.plugin;

import com.android.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.gradle.api.Project;

public class SymbolsUploader {
    /**
     * Monitor shared by the upload thread's notify and checkUploading's wait.
     */
    private final Object locker = "mappingUploader";
    private AtomicBoolean isFinishUpload = new AtomicBoolean(false);
    /**
     * Claimed by the first upload call and never reset, so later calls only log.
     */
    private AtomicBoolean isUploading = new AtomicBoolean(false);

    public void upload(Project project, RifleConfig config) {
        if (isUploading.getAndSet(true)) {
            // fix multi execution
            Utils.printErr("已经配置并提交过mapping");
            return;
        }

        // async
        new Thread(() -> {
            Utils.println("提交符号表线程启动");
            try {
                performUpload(project, config);
            } catch (IOException | RuntimeException e) {
                Utils.printErr(e);
            }
            // The flag is set inside the lock that checkUploading tests under, so a finish cannot
            // fall between its test and its wait.
            synchronized (locker) {
                isFinishUpload.set(true);
                locker.notifyAll();
                Utils.println("async upload symbols finish, notify all");
            }
            Utils.println("async thread upload symbols finish");
        }, "symbolsUploadThread").start();
    }

    public boolean checkUploading() throws InterruptedException {
        // Nothing was started, so there is nothing to wait for.
        if (!isUploading.get()) return true;

        synchronized (locker) {
            if (!isFinishUpload.get()) {
                Utils.printErr("等待符号表提交完成（30S超时）");
                locker.wait(30 * 1000);
            }
        }

        // True on every path: the call is only a bounded wait and says nothing about whether the
        // upload succeeded.
        return true;
    }

    private void performUpload(Project project, RifleConfig config) throws IOException {
        //        - build.gradle
        //        - src
        //          - main
        //            - obj
        //              - armeabi         // 多个支持架构下的
        //                - libxxx.so   // 单个架构
        //                - other.so
        File projectDir = project.getProjectDir();
        // With the default setting this is <project>/src/main/obj.
        File objDir = new File(projectDir, config.symbolsDir);
        if (!objDir.isDirectory()) {
            Utils.printErr("存在带符号表so的路径不存在： %s", config.symbolsDir);
            return;
        }

        File[] archFiles = objDir.listFiles();
        if (archFiles == null || archFiles.length == 0) {
            Utils.printErr("在%s路径下没有任何架构文件", config.symbolsDir);
            return;
        }
        File cacheDir = Utils.getCacheDirectory(project);
        // 每个虚拟架构目录
        for (File archFile : archFiles) {
            // A .so placed directly in the folder is still uploaded, with a hint to move it; other
            // loose files are ignored.
            if (archFile.isFile()) {
                if (archFile.getName().endsWith(".so")) {
                    Utils.printErr("%s 文件建议存放在对应架构目录下", archFile.getName());
                    performUploadSymbolsFile(archFile, project, config, cacheDir);
                }
            } else {
                // Only entries one level down are considered, and performUploadSymbolsFile skips
                // any whose name lacks the .so suffix.
                File[] objFiles = archFile.listFiles();
                if (objFiles == null || objFiles.length == 0) {
                    Utils.printErr("%s directory is empty", config.symbolsDir);
                } else {
                    Utils.println("------- fling obj files -------");
                    // 每个虚拟架构下的so文件
                    for (File objFile : objFiles) {
                        performUploadSymbolsFile(objFile, project, config, cacheDir);
                    }
                }
            }
        }
    }

    /**
     * Stages, zips and posts a single .so. Copy, zip and post failures are logged and return, so
     * the caller moves on to the next file.
     */
    private void performUploadSymbolsFile(File objFile, Project project, RifleConfig config, File cacheDir) {
        if (!objFile.getName().endsWith(".so")) {
            Utils.printErr("%s 不是.so后缀，跳过。请确认文件正确性", objFile.getName());
            return;
        }

        Utils.println("start fling %s", objFile.getName());
        // 判断是否上次已经提交过这个文件
        boolean isUploaded = false;
        if (isUploaded) return;

        // 构建目录
        File dir = buildDir(project, objFile.getName());
        File targetFile = new File(dir, objFile.getName());
        try {
            FileUtils.copyFile(objFile, targetFile);
        } catch (IOException e) {
            Utils.printErr("拷贝带符号表so失败");
            Utils.printErr(e);
            return;
        }
        if (!targetFile.exists()) {
            Utils.printErr("拷贝带符号表so失败，文件不存在");
            return;
        }

        // Named after the library, e.g. libfoo.so.zip directly in the cache folder, outside the
        // home that buildDir clears.
        File zipFile = new File(cacheDir, objFile.getName() + ".zip");
        try {
            ZipUtils.compress(new File(Utils.getCacheDirectory(project), Constants.SYMBOLS_APP_HOME).getAbsolutePath(), zipFile.getAbsolutePath());
        } catch (IOException e) {
            Utils.printErr("压缩文件失败");
            Utils.printErr(e);
            return;
        }
        if (!zipFile.exists()) {
            Utils.printErr("压缩文件不存在");
            return;
        }
        Utils.println("compress %s success, start to upload", objFile.getName());

        Map<String, Object> params = new HashMap<>();
        params.put("appid", config.appId);
        params.put("signKey", Utils.getSignKey(config.appId, config.versionName, config.appKey));
        params.put("appVersion", config.versionName);
        params.put("platform", 1);
        params.put("crashType", 2);
        // The result is only logged, and a failed post does not stop the remaining files.
        boolean post = RifleApi.post(Constants.POST_SYMBOLS_URL, "requestDataSecret", params, "file", zipFile);
        Utils.println("提交带符号表结果：%s", post ? "success" : "failed");
    }


    /**
     * Same steps as MappingUploader.buildDir, but keyed by library file name. Errors on the
     * per-library directory throw, pass uncaught through performUpload and end the whole walk.
     */
    private File buildDir(Project project, String libFileName) {
        File homeDir = new File(Utils.getCacheDirectory(project), Constants.SYMBOLS_APP_HOME);
        if (homeDir.isDirectory()) {
            try {
                FileUtils.deleteDirectoryContents(homeDir);
            } catch (IOException e) {
                Utils.printErr(e);
            }
        } else {
            if (homeDir.exists()) homeDir.delete();
        }
        File treeDir = new File(Utils.getCacheDirectory(project), Constants.SYMBOLS_APP_HOME + File.separator + "symbols" + File.separator + libFileName);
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
        if (!treeDir.mkdirs()) {
            throw new RuntimeException("build mapping cache directory error");
        }
        return treeDir;
    }
}
