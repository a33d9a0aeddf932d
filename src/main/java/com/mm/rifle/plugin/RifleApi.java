/*
 * Posts to the crash server and reduces the reply to a boolean. The five-argument post sends a
 * multipart body when a file is given and adds the JSON-encoded parameters as one text part.
 * Without a file, it sends a form with that JSON under a single key. Only a JSON reply whose code
 * is 10000 counts as success.
 */
package com.mm.rifle.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RifleApi {

    /**
     * A client separate from Constants.client; every request made here goes through this one.
     */
    public static final OkHttpClient client = new OkHttpClient();
    public static final MediaType MEDIA_TYPE_ZIP = MediaType.parse("application/zip");

    /**
     * Rejects a null key or map up front. An empty map also ends as false in the overload below,
     * because no file part is passed.
     */
    public static boolean post(String url, String key, Map<String, Object> params) {
        if (key == null || params == null) {
            Utils.printErr("failed request server api, due error key or params");
            return false;
        }
        return post(url, key, params, null, null);
    }

    public static boolean post(String url, String paramsKey, Map<String, Object> params, String fileKey, File file) {
        // The parameter part needs a key and a non-empty map, and the file part needs a key and a
        // file. With neither, nothing is sent.
        boolean createParamsPart = paramsKey != null && params != null && !params.isEmpty();
        boolean createFilePart = fileKey != null && file != null;
        if (!createParamsPart && !createFilePart) {
            Utils.printErr("failed request server api, due error key or params");
            return false;
        }

        RequestBody requestBody;
        // A file makes the body multipart even without parameters. The file goes under fileKey
        // with its own name and the zip media type.
        if (createFilePart) {
            MultipartBody.Builder multiBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart(fileKey, file.getName(),
                            RequestBody.create(MEDIA_TYPE_ZIP, file));
            if (createParamsPart) {
                String paramsStr = buildParams(params);
                if (paramsStr == null) {
                    return false;
                }
                multiBuilder.addFormDataPart(paramsKey, paramsStr);
            }
            requestBody = multiBuilder.build();
        } else {
            // Reached only when the parameter part is valid, so paramsKey and params are non-null
            // here.
            FormBody.Builder formBodyBuilder = new FormBody.Builder();
            String paramsStr = buildParams(params);
            if (paramsStr == null) {
                return false;
            }
            formBodyBuilder.add(paramsKey, paramsStr);
            requestBody = formBodyBuilder.build();
        }

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        // Only IOException is caught. A body that is not a JSON object, or lacks code or
        // message, throws out of this method. The response is closed on every path.
        try (Response response = client.newCall(request).execute()) {
            // A non-2xx status or a missing body is logged and yields false without parsing.
            if (response.isSuccessful() && response.body() != null) {
                String body = response.body().string();
                JsonObject responseJson = new JsonParser().parse(body).getAsJsonObject();
                int code = responseJson.get("code").getAsInt();
                String msg = responseJson.get("message").getAsString();
                Utils.printErr("server api request result: %s", msg);
                // 10000 returns true; 10001 to 10003 and any other code are logged and fall
                // through to return false.
                switch (code) {
                    case 10000:
                        Utils.printErr("server api request success");
                        return true;
                    case 10001:
                        Utils.printErr("server api request failed, for server error");
                        break;
                    case 10002:
                        Utils.printErr("server api request failed, for params error");
                        break;
                    case 10003:
                        Utils.printErr("server api request failed, for auth failed");
                        break;
                    default:
                        Utils.printErr("server api request failed, unknown code: %d", code);
                }
            } else {
                Utils.printErr("server api request error, response: %s", response);
            }
        } catch (IOException e) {
            Utils.printErr(e);
        }
        return false;
    }


    /**
     * Builds a flat JSON object in the map's iteration order. For example, {appid=a1, platform=1}
     * iterated in that order gives {"appid":"a1","platform":1}. A null value, or one that is
     * neither a Number nor a String, throws.
     */
    private static String buildParams(Map<String, Object> params) {
        JsonObject dataPartJson = new JsonObject();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() instanceof Number) {
                dataPartJson.addProperty(entry.getKey(), (Number) entry.getValue());
            } else if (entry.getValue() instanceof String) {
                dataPartJson.addProperty(entry.getKey(), (String) entry.getValue());
            } else {
                throw new RuntimeException("error params");
            }
        }
        return dataPartJson.toString();
    }
}
