/* Plain stand-in for the platform: lists marketplace items from the marketplace service named by the setting "marketplaceUrl". */
package org.prinevik.apps.app.service;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SetupManager;

public class MarketplaceUtil {

    /**
     * GET <marketplaceUrl>?keyword=…&category=…… (non-null arguments only), answered with a JSON array of items
     * ({id, name, version, img, classes[]}). Empty when no marketplace is set or it cannot be reached.
     */
    public static JSONArray getList(String keyword, String category, String type, String tag, String sort,
                                    boolean desc, Integer start, Integer rows) {
        String url = ((SetupManager) AppUtil.getApplicationContext().getBean("setupManager")).getSettingValue("marketplaceUrl");
        if (url == null || url.isEmpty()) {
            return new JSONArray();
        }
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("keyword", keyword);
        query.put("category", category);
        query.put("type", type);
        query.put("tag", tag);
        query.put("sort", sort);
        query.put("desc", desc);
        query.put("start", start);
        query.put("rows", rows);
        StringBuilder sb = new StringBuilder(url);
        char sep = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, Object> e : query.entrySet()) {
            if (e.getValue() != null) {
                sb.append(sep).append(e.getKey()).append('=')
                        .append(URLEncoder.encode(e.getValue().toString(), StandardCharsets.UTF_8));
                sep = '&';
            }
        }
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            return new JSONArray(EntityUtils.toString(client.execute(new HttpGet(sb.toString())).getEntity(), "UTF-8"));
        } catch (Exception e) {
            LogUtil.warn(MarketplaceUtil.class.getName(), "Marketplace list unavailable: " + e.getMessage());
            return new JSONArray();
        }
    }
}
