/*
 * Tests RifleApi.post against a MockWebServer created for each test. With a file, post must send
 * multipart/form-data with the file part before the requestDataSecret part; without one, it must
 * send a url-encoded form with that single field. In both cases the field holds the params as
 * JSON. Only a 200 answer with code 10000 counts as true, and a null field name or null or empty
 * params must send no request.
 */
package com.mm.rifle.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RifleApiTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * As a rule, the server starts before each test and shuts down after it, so every test begins
     * with a request count of zero.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();

    private String url;
    private final Map<String, Object> params = new HashMap<>();

    @Before
    public void setUp() {
        // The full URL is passed straight to post here, unlike the classes that go through
        // rifle.domain.
        url = server.url("/uploadSymbol").toString();
        params.put("appid", "a");
        params.put("platform", 1);
    }

    @Test
    public void postWithFileSendsMultipartFileThenParams() throws Exception {
        File zip = temp.newFile("m.zip");
        Files.write(zip.toPath(), "zip-bytes".getBytes("UTF-8"));
        server.enqueue(TestSupport.answer(10000));

        assertTrue(RifleApi.post(url, "requestDataSecret", params, "file", zip));

        RecordedRequest request = server.takeRequest();
        assertEquals("/uploadSymbol", request.getPath());
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        // clone() reads a copy of the buffer, so secretOf can read the same body again below.
        String body = request.getBody().clone().readUtf8();
        int filePart = body.indexOf("name=\"file\"; filename=\"m.zip\"");
        // filePart >= 0 proves the file part is present. Comparing the two indexes proves it comes
        // before the secret part.
        assertTrue(filePart >= 0 && filePart < body.indexOf("name=\"requestDataSecret\""));
        // The content length of 9 is the byte count of "zip-bytes". The part data ends with CRLF
        // before the next boundary.
        assertTrue(body.contains("Content-Type: application/zip\r\nContent-Length: 9\r\n\r\nzip-bytes\r\n"));
        assertEquals(JsonParser.parseString("{\"appid\":\"a\",\"platform\":1}"), TestSupport.secretOf(request));
    }

    @Test
    public void postWithoutFileSendsOneFormField() throws Exception {
        server.enqueue(TestSupport.answer(10000));

        assertTrue(RifleApi.post(url, "requestDataSecret", params));

        RecordedRequest request = server.takeRequest();
        assertTrue(request.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        assertTrue(request.getBody().clone().readUtf8().startsWith("requestDataSecret="));
        assertEquals(JsonParser.parseString("{\"appid\":\"a\",\"platform\":1}"), TestSupport.secretOf(request));
    }

    @Test
    public void everyOtherAnswerIsFalse() {
        for (int code : new int[]{10001, 10002, 10003, 42}) {
            server.enqueue(TestSupport.answer(code));
            // Each call uses up exactly one queued answer, so every code is tested on its own
            // response.
            assertFalse("code " + code, RifleApi.post(url, "requestDataSecret", params));
        }
        // A 500 status must give false even though its body carries code 10000, so the status is
        // judged and not only the body.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"code\":10000,\"message\":\"m\"}"));
        assertFalse(RifleApi.post(url, "requestDataSecret", params));
        // Four refused answers plus the 500 make five requests, which shows each false came from a
        // real round trip.
        assertEquals(5, server.getRequestCount());
    }

    @Test
    public void nothingToSendMakesNoRequest() {
        // Three empty cases, each of which must return false before any request is sent.
        assertFalse(RifleApi.post(url, null, params));
        assertFalse(RifleApi.post(url, "requestDataSecret", null));
        assertFalse(RifleApi.post(url, "requestDataSecret", Collections.emptyMap()));
        assertEquals(0, server.getRequestCount());
    }
}
