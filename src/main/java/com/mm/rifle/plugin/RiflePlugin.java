/*
 * Registers the "rifle" extension and, once the project is evaluated, adds one action at the start
 * of packageRelease and one at the end of assembleRelease. The first action authorizes with the
 * configured credentials, then calls the mapping upload and, if enabled, the symbol upload. The
 * last action checks those uploads through the same uploader instances. The two actions also share
 * an authorized flag, so the final check runs only after a successful authorization. With enable
 * off, or with either task absent, no action is added.
 */
package com.mm.rifle.plugin;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;

/**
 * Plug-in id com.mm.rifle. Checks the credentials and starts the mapping and symbol uploads first
 * thing in packageRelease, and waits for them last thing in assembleRelease.
 */
public class RiflePlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        // The extension's fields are read only inside afterEvaluate, after the build script has
        // had its chance to set them.
        RifleConfig config = project.getExtensions().create("rifle", RifleConfig.class);
        MappingUploader mappingUploader = new MappingUploader();
        SymbolsUploader symbolsUploader = new SymbolsUploader();
        // A mutable holder shared by the two task actions, since a captured local variable cannot
        // be reassigned inside a lambda.
        AtomicBoolean authorized = new AtomicBoolean(false);

        project.afterEvaluate(p -> {
            if (!config.enable) {
                Utils.println("rifle plugin disabled");
                return;
            }
            Task packageRelease = p.getTasks().findByName("packageRelease");
            Task assembleRelease = p.getTasks().findByName("assembleRelease");
            if (packageRelease == null || assembleRelease == null) {
                Utils.printErr("rifle plugin: no packageRelease or assembleRelease task, nothing to do");
                return;
            }

            // doFirst puts this ahead of packageRelease's own actions.
            packageRelease.doFirst(task -> {
                if (!Author.authSync(config)) {
                    Utils.printErr("rifle plugin: auth failed, nothing uploaded");
                    // A failed authorization fails the build only when
                    // abortWhileUploadMappingFailed is set. Otherwise authorized stays false, and
                    // the assembleRelease action returns at once.
                    if (config.abortWhileUploadMappingFailed) {
                        throw new GradleException("rifle plugin: auth failed");
                    }
                    return;
                }
                authorized.set(true);
                try {
                    mappingUploader.configAndUpload(p, config);
                } catch (IOException e) {
                    throw new GradleException("rifle plugin: config mapping failed", e);
                }
                if (config.enableSymbolsUpload) {
                    symbolsUploader.upload(p, config);
                }
            });

            assembleRelease.doLast(task -> {
                if (!authorized.get()) return;
                try {
                    // A false mapping result fails the build only with
                    // abortWhileUploadMappingFailed set. The symbol wait is reached only when this
                    // line throws nothing.
                    if (!mappingUploader.checkUploading(p, config) && config.abortWhileUploadMappingFailed) {
                        throw new GradleException("rifle plugin: upload mapping failed");
                    }
                    if (config.enableSymbolsUpload && config.waitingSymbolsUpload) {
                        symbolsUploader.checkUploading();
                    }
                } catch (IOException | InterruptedException e) {
                    throw new GradleException("rifle plugin: upload mapping failed", e);
                }
            });
        });
    }
}
