/*
 * Sends form-encoded POST requests to a gateway whose base URL comes from the Spring property
 * sms.gateway.url, and decodes the JSON reply with the shared Gson in BizConf. restWithDefPara
 * builds the body, opens the connection, sets the timeouts and headers, writes the body and only
 * then reads the reply. The reply can be read only after the body has been written and its stream
 * closed.
 */
package com.ixtavan.storm.sun.common.util;

import com.ixtavan.storm.sun.api.common.conf.BizConf;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Calls the SMS gateway's REST interface over HTTP.
 */
@Component
public class GenshuixueRestUtils {

    private static final int DEFAULT_TIMEOUT_MS = 5000;

    @Value("${sms.gateway.url:http://127.0.0.1:8090}")
    private String baseUrl;

    /**
     * POSTs params as a UTF-8 form to {sms.gateway.url}/{controller}/{method} and reads the JSON
     * answer as type. headers are added when given; a null timeoutMs takes the default 5000 ms. An
     * HTTP error status throws IOException.
     */
    public <T> T restWithDefPara(String controller, String method, Map<String, String> headers,
                                 Map<String, String> params, Integer timeoutMs, TypeToken<T> type) throws Exception {
        // Joins the entries as key=value pairs with '&', each part URL-encoded, so {to: "a b", n:
        // "1"} becomes to=a+b&n=1 in map iteration order; a null key or value makes URLEncoder
        // throw.
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        URL url = new URL(StringUtils.removeEnd(baseUrl, "/") + "/" + controller + "/" + method);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // The same timeout bounds the connect and, separately, each blocking read.
        int timeout = timeoutMs != null ? timeoutMs : DEFAULT_TIMEOUT_MS;
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        if (headers != null) {
            // Caller headers are set after Content-Type, so a Content-Type among them replaces the
            // form type.
            headers.forEach(conn::setRequestProperty);
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // For a 4xx or 5xx status getInputStream throws IOException, so no error body is ever
        // parsed.
        try (Reader in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
            return BizConf.gson.fromJson(in, type.getType());
        }
    }
}
