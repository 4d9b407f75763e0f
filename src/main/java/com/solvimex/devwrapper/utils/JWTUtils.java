/*
 * Splits a JWT at its dots and Base64url-decodes the first two parts as UTF-8 into header and
 * payload JSON objects, which the getters return; the third part is never read.
 */
package com.solvimex.devwrapper.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JWTUtils {
    JSONObject header;
    JSONObject payload;

    public JWTUtils(String jwt) {
        String[] split = jwt.split("\\.");
        try {
            // If a part fails to decode or parse, the trace is printed and that field stays null;
            // when the header fails, the payload is never parsed either.
            header= new JSONObject(getJson(split[0]));
            payload=new JSONObject(getJson(split[1]));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getHeader() {
        return header;
    }

    public JSONObject getPayload() {
        return payload;
    }

    private static String getJson(String strEncoded) throws UnsupportedEncodingException {
        byte[] decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE);
        return new String(decodedBytes, "UTF-8");
    }
}
