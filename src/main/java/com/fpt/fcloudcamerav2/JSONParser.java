/*
 * Runs a blocking HTTP GET with a new DefaultHttpClient on each call and parses the UTF-8 body as
 * one JSON object, returning an empty object instead of throwing.
 */
package com.fpt.fcloudcamerav2;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Fetches a URL with GET and parses the body as one JSON object.
 */
public class JSONParser {

    /**
     * Any failure, network or parsing, is logged and gives an empty JSONObject, so the caller's
     * JSONException path handles it.
     */
    public static JSONObject getJSONFromUrl(String url) {
        try {
            HttpResponse httpResponse = new DefaultHttpClient().execute(new HttpGet(url));
            // A body whose top level is an array also ends in the catch, because only an object
            // parses here.
            return new JSONObject(EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
        } catch (Exception e) {
            Log.e("JSON Parser", "Error getting " + url + ": " + e.toString());
            return new JSONObject();
        }
    }
}
