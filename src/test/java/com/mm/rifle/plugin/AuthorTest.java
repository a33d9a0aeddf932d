/*
 * Checks Author.authSync against a mock server. It must POST to /uploadSymbol a requestDataSecret
 * JSON holding the app id, the signed key, the version, platform 1 and crashType 1. It must return
 * true for answer code 10000 and false for 10003.
 */
package com.mm.rifle.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.ClassRule;
import org.junit.Test;

public class AuthorTest {
    /**
     * A static class rule, so the server is started and rifle.domain is set once, before any test
     * in the class runs.
     */
    @ClassRule
    public static final TestSupport.DomainServer domain = new TestSupport.DomainServer();
    private static final MockWebServer server = domain.server;

    @Test
    public void authSyncPostsSignedParamsAndReadsTheCode() throws Exception {
        RifleConfig config = new RifleConfig();
        config.appId = "app";
        config.appKey = "key";
        config.versionName = "1.0";

        server.enqueue(TestSupport.answer(10000));
        assertTrue(Author.authSync(config));
        RecordedRequest request = server.takeRequest();
        assertEquals("/uploadSymbol", request.getPath());
        // md5("app1.0key")
        assertEquals(JsonParser.parseString("{\"appid\":\"app\",\"signKey\":\"a95f2f2b24cac8526dcc7da75f7443ed\","
                + "\"appVersion\":\"1.0\",\"platform\":1,\"crashType\":1}"), TestSupport.secretOf(request));

        // The second request is not taken. Only the false result is checked for this answer.
        server.enqueue(TestSupport.answer(10003));
        assertFalse(Author.authSync(config));
    }
}
