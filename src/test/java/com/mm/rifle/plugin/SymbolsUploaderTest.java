/*
 * Tests SymbolsUploader on a temporary project with a src/main/obj tree. Each .so file, whether in
 * an ABI folder or directly in obj, must reach the server with crashType 2, zipped as
 * symbols/<name>/<name>. A three-.so tree must send exactly three requests, and other files are
 * skipped. A missing obj folder must send nothing, and checkUploading must return true even when
 * the server's answer cannot be parsed.
 */
package com.mm.rifle.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.gradle.api.Project;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SymbolsUploaderTest {
    /**
     * The server lives for the whole class, so request counts are measured as the difference from
     * a count taken at the start of each test.
     */
    @ClassRule
    public static final TestSupport.DomainServer domain = new TestSupport.DomainServer();
    private static final MockWebServer server = domain.server;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void uploadsEachSoInArchFoldersAndLoose() throws Exception {
        write("src/main/obj/arm64-v8a/liba.so");
        write("src/main/obj/armeabi-v7a/libb.so");
        write("src/main/obj/armeabi-v7a/readme.txt");
        write("src/main/obj/libloose.so");
        // One answer for each of the three .so files. readme.txt must not use one up.
        for (int i = 0; i < 3; i++) {
            server.enqueue(TestSupport.answer(10000));
        }
        int before = server.getRequestCount();

        SymbolsUploader uploader = new SymbolsUploader();
        // A default RifleConfig is used, so nothing in this path needs appId, appKey or
        // versionName to be set.
        uploader.upload(TestSupport.project(temp.getRoot()), new RifleConfig());
        assertTrue(uploader.checkUploading());

        assertEquals(3, server.getRequestCount() - before);
        Set<String> entries = new HashSet<>();
        // The names are gathered into a set, so the check does not depend on the order of the
        // requests.
        for (int i = 0; i < 3; i++) {
            RecordedRequest request = server.takeRequest();
            assertEquals(2, TestSupport.secretOf(request).get("crashType").getAsInt());
            entries.addAll(TestSupport.zipEntries(request));
        }
        assertEquals(new HashSet<>(Arrays.asList("symbols/liba.so/liba.so", "symbols/libb.so/libb.so",
                "symbols/libloose.so/libloose.so")), entries);
    }

    @Test
    public void missingSymbolsDirMakesNoRequest() throws Exception {
        int before = server.getRequestCount();
        SymbolsUploader uploader = new SymbolsUploader();
        uploader.upload(TestSupport.project(temp.getRoot()), new RifleConfig());
        assertTrue(uploader.checkUploading());
        assertEquals(before, server.getRequestCount());
    }

    /**
     * The timeout of 20000 ms fails the test if checkUploading blocks after the upload fails. It
     * must also still return true.
     */
    @Test(timeout = 20000)
    public void checkUploadingReturnsSoonWhenTheUploadThreadThrows() throws Exception {
        write("src/main/obj/arm64-v8a/liba.so");
        server.enqueue(new MockResponse().setBody("<html>busy</html>"));
        SymbolsUploader uploader = new SymbolsUploader();
        uploader.upload(TestSupport.project(temp.getRoot()), new RifleConfig());
        assertTrue(uploader.checkUploading());
        server.takeRequest();
    }

    private void write(String path) throws Exception {
        File file = new File(temp.getRoot(), path);
        file.getParentFile().mkdirs();
        // Each file's contents are its own path, so no two files have equal bytes.
        Files.write(file.toPath(), path.getBytes("UTF-8"));
    }
}
