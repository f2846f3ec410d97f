/*
 * Fetches JSON answers from the local test server with plain GET requests. Login signs the claim
 * reference with a UTC timestamp and with a hash of that timestamp, the PIN's own hash and the API
 * key; questionnaire passes on an auth code the caller already holds.
 */
package com.lanlara.b2c.server;

import com.lanlara.b2c.Security.Sha1Hash;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** The local server's answers, asked for with the URLs and hash that the app's connectors build. */
public class ServerCalls {

    public static JSONObject get(String url) throws Exception {
        // Reads the whole body as UTF-8 and parses one JSON object; an HTTP error status or a body
        // that is not an object throws.
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static JSONObject login(LocalServer server, String claimRef, String pin) throws Exception {
        // A UTC timestamp to the second, such as 20240315090500; the same string goes into the
        // hash and into the query as d.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String d = df.format(new Date());
        String h = Sha1Hash.sha1Hash(d + Sha1Hash.sha1Hash(pin) + LocalServer.API_KEY);
        return get(server.address() + "/B2CService.svc/ValidateLoginReturnCustomerDetails?r=auth&c="
                + URLEncoder.encode(claimRef, "UTF-8") + "&h=" + h + "&d=" + d);
    }

    public static JSONObject questionnaire(LocalServer server, String claimRef, String authCode) throws Exception {
        return get(server.address() + "/B2CService.svc/GetQuestionnaire?c=" + URLEncoder.encode(claimRef, "UTF-8") + "&a=" + authCode);
    }
}
