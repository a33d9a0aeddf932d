/*
 * Tests MappingUploader on a temporary project holding a one-line mapping.txt at the release
 * mapping path and an empty merged-assets folder. config must write that mapping's MD5 as
 * rifle_config.json into the assets folder, and must fail with fixed messages when either input is
 * missing. configAndUpload followed by checkUploading must post a zip holding one MD5-keyed entry
 * with crashType 1. checkUploading must report false for a refused or unparseable answer.
 */
package com.mm.rifle.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.gradle.api.Project;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MappingUploaderTest {
    // md5 of "a -> b\n"
    private static final String MD5 = "984df06f655064346f596fc13b81134a";

    /**
     * Static so the server's address is already in the system property before the uploader first
     * needs it. The server is shared by every test here, so each test enqueues its own answers.
     */
    @ClassRule
    public static final TestSupport.DomainServer domain = new TestSupport.DomainServer();
    private static final MockWebServer server = domain.server;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Project project;
    private File assetsDir;
    /**
     * A fresh instance for each test, since JUnit makes a new test object per test method.
     */
    private final RifleConfig config = new RifleConfig();

    @Before
    public void setUp() throws Exception {
        // The mock answers only getBuildDir and getProjectDir, so the uploader can find its files
        // only through those two.
        project = TestSupport.project(temp.getRoot());
        File mapping = new File(temp.getRoot(), "build/outputs/mapping/release/mapping.txt");
        mapping.getParentFile().mkdirs();
        Files.write(mapping.toPath(), "a -> b\n".getBytes(StandardCharsets.UTF_8));
        assetsDir = new File(temp.getRoot(), "build/intermediates/merged_assets/release/mergeReleaseAssets/out");
        assetsDir.mkdirs();
        config.appId = "app";
        config.appKey = "key";
        config.versionName = "1.0";
    }

    @Test
    public void configWritesTheMappingMd5IntoTheAssets() throws Exception {
        new MappingUploader().config(project, config);
        assertEquals("{\"mappingMD5\":\"" + MD5 + "\"}",
                new String(Files.readAllBytes(new File(assetsDir, "rifle_config.json").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void configThrowsWithoutMappingOrAssetsDir() throws Exception {
        // The assets folder is removed while mapping.txt still exists, so the first check isolates
        // the assets-folder failure. Only then is the mapping removed too, and the messages are
        // compared word for word.
        assetsDir.delete();
        assertConfigFails("assets dir is not exits, update rifle plugin version or feed us");
        new File(temp.getRoot(), "build/outputs/mapping/release/mapping.txt").delete();
        assertConfigFails("mapping file not exits");
    }

    private void assertConfigFails(String message) throws Exception {
        try {
            new MappingUploader().config(project, config);
            // fail() throws an AssertionError, which is not a RuntimeException. It escapes the
            // catch below and fails the test if config does not throw.
            fail();
        } catch (RuntimeException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void uploadsTheZippedMappingAndWaitsForIt() throws Exception {
        server.enqueue(TestSupport.answer(10000));
        MappingUploader uploader = new MappingUploader();
        uploader.configAndUpload(project, config);
        assertTrue(uploader.checkUploading(project, config));

        RecordedRequest request = server.takeRequest();
        // The zip must hold exactly one entry, named after the MD5 of the mapping's contents.
        assertEquals(Collections.singletonList("mappings/" + MD5 + "/mapping.txt"), TestSupport.zipEntries(request));
        assertEquals(1, TestSupport.secretOf(request).get("crashType").getAsInt());
        // configAndUpload must also leave the config file in the assets folder, as config alone
        // does.
        assertTrue(new File(assetsDir, "rifle_config.json").exists());
    }

    @Test
    public void checkUploadingIsFalseWhenTheServerRefuses() throws Exception {
        server.enqueue(TestSupport.answer(10001));
        // checkUploading is called without configAndUpload and must still report false when the
        // server answers 10001.
        assertFalse(new MappingUploader().checkUploading(project, config));
    }

    @Test
    public void checkUploadingIsFalseWhenTheUploadThreadThrows() throws Exception {
        // A body that is not JSON must make checkUploading give false instead of throwing.
        server.enqueue(new MockResponse().setBody("<html>busy</html>"));
        assertFalse(new MappingUploader().checkUploading(project, config));
        // Taking the recorded request keeps it from being handed to a later test that shares this
        // server.
        server.takeRequest();
    }
}
