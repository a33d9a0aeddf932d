package com.mm.rifle.plugin;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.gradle.api.Project;
import org.junit.rules.ExternalResource;

/** Shared test helpers: the server answer, the project mock and readers for what was posted. */
class TestSupport {

    /** A class rule: a server that rifle.domain points at, started before Constants is loaded. */
    static class DomainServer extends ExternalResource {
        final MockWebServer server = new MockWebServer();

        @Override
        protected void before() throws IOException {
            server.start();
            System.setProperty("rifle.domain", "http://" + server.getHostName() + ":" + server.getPort());
        }

        @Override
        protected void after() {
            try {
                server.shutdown();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static MockResponse answer(int code) {
        return new MockResponse().setBody("{\"code\":" + code + ",\"message\":\"m\"}");
    }

    static Project project(File dir) {
        Project project = mock(Project.class);
        when(project.getBuildDir()).thenReturn(new File(dir, "build"));
        when(project.getProjectDir()).thenReturn(dir);
        return project;
    }

    /** The requestDataSecret JSON of a url-encoded form or of a multipart body. */
    static JsonObject secretOf(RecordedRequest request) throws IOException {
        String body = request.getBody().clone().readString(StandardCharsets.ISO_8859_1);
        String text;
        if (request.getHeader("Content-Type").startsWith("multipart/form-data")) {
            int start = body.indexOf("\r\n\r\n", body.indexOf("name=\"requestDataSecret\"")) + 4;
            text = new String(body.substring(start, body.indexOf("\r\n--", start)).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        } else {
            text = URLDecoder.decode(body.substring(body.indexOf('=') + 1), "UTF-8");
        }
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** The entry names of the zip in a multipart body. */
    static List<String> zipEntries(RecordedRequest request) throws IOException {
        byte[] body = request.getBody().clone().readByteArray();
        int start = new String(body, StandardCharsets.ISO_8859_1).indexOf("PK\u0003\u0004");
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body, start, body.length - start))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }
}
