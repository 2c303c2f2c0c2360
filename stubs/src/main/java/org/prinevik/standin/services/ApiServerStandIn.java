/* Plain stand-in for the outside AI Designer API server: the /health-check and /api/v1/available_models calls of ConfigurationPage's checks. */
package org.prinevik.standin.services;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/** Answers the health check, and lists the given models to a caller whose Authorization header is the key. Usage: ApiServerStandIn port key [model...] */
public class ApiServerStandIn {

    public static void main(String[] args) throws Exception {
        String key = args[1];
        JSONArray models = new JSONArray(Arrays.asList(args).subList(2, args.length));
        StandInHttp.start("API server", Integer.parseInt(args[0]), ex -> handle(ex, key, models));
    }

    private static void handle(HttpExchange ex, String key, JSONArray models) throws IOException {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        if (route.equals("POST /health-check")) {
            StandInHttp.send(ex, 200, new JSONObject().put("status", "ok"));
        } else if (route.equals("GET /api/v1/available_models")) {
            boolean authorized = key.equals(ex.getRequestHeaders().getFirst("Authorization"));
            StandInHttp.send(ex, authorized ? 200 : 401, authorized ? new JSONObject().put("models", models) : new JSONObject().put("detail", "Invalid API key"));
        } else {
            StandInHttp.send(ex, 404, new JSONObject().put("detail", "Not Found"));
        }
    }
}
