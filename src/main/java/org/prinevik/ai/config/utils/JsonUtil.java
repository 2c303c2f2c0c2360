/*
 * Shares one Gson instance with default settings for JSON conversion.
 */
package org.prinevik.ai.config.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonUtil {

    public static final Gson gson = new GsonBuilder()
        .create();
}
