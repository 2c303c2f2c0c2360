// Plain stand-in for the platform: renders the platform's shared page fragments. Only the JSON
// table ("console/page/jsontable.jsp") is known: a table whose rows are read from the model's
// "url" (JSON {"data": row or [rows]}) with the rows/start/sort/desc of its dynamic attributes.
package org.prinevik.apps.userview.service;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserviewUtil {

    public static String renderJspAsString(String jspPath, Map<String, Object> model) {
        if (!"console/page/jsontable.jsp".equals(jspPath)) {
            throw new IllegalArgumentException("Unknown page: " + jspPath);
        }
        Map<?, ?> attributes = (Map<?, ?>) model.get("dynamicAttributes");
        JSONArray columns = new JSONArray();
        for (int i = 1; attributes.get("column" + i) != null; i++) {
            columns.put(new JSONObject(attributes.get("column" + i).toString()));
        }
        JSONObject config = new JSONObject(attributes).put("columns", columns)
                .put("divId", model.get("divId")).put("url", model.get("url"));
        return "<div class=\"jsontable\"><table><thead><tr></tr></thead><tbody></tbody></table></div>\n"
                + "<script>(function(){var c=" + config.toString() + ";\n"
                + "var div=document.currentScript.previousElementSibling;div.id=c.divId;div.querySelector('table').style.width=c.width||'100%';\n"
                + "c.columns.forEach(function(col){var th=document.createElement('th');th.textContent=col.label;div.querySelector('thead tr').appendChild(th);});\n"
                + "var url=c.url+(c.url.indexOf('?')<0?'?':'&')+'start=0&rows='+encodeURIComponent(c.rowsPerPage||'')+'&sort='+encodeURIComponent(c.sort||'')+'&desc='+encodeURIComponent(c.desc||'');\n"
                + "fetch(url).then(function(r){return r.json();}).then(function(d){var rows=d.data==null?[]:[].concat(d.data);\n"
                + "rows.forEach(function(row){var tr=document.createElement('tr');c.columns.forEach(function(col,i){var td=document.createElement('td');\n"
                + "var v=row[col.key]==null?'':String(row[col.key]);if(i===0&&c.href){var a=document.createElement('a');\n"
                + "a.href=c.href+(c.href.indexOf('?')<0?'?':'&')+encodeURIComponent(c.hrefParam)+'='+encodeURIComponent(row[c.hrefParam]);a.textContent=v;td.appendChild(a);}\n"
                + "else{td.textContent=v;}tr.appendChild(td);});div.querySelector('tbody').appendChild(tr);});});})();</script>";
    }
}
