/*
 * Takes a snapshot of current heap usage and of each garbage collector's counters from the
 * platform management beans and puts it into one JSON object.
 */
package org.prinevik.ai.config.utils;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

import org.json.JSONArray;
import org.json.JSONObject;

public class JvmTelemetryUtil {

    public static JSONObject getHeapAndGcStats() {

        MemoryUsage heap = ManagementFactory
                .getMemoryMXBean()
                .getHeapMemoryUsage();

        JSONObject out = new JSONObject();

        // Heap in MB
        out.put("heapUsedMB", heap.getUsed() / (1024 * 1024));
        // Integer division truncates to whole MB, so an undefined maximum of -1 bytes shows as 0.
        out.put("heapMaxMB", heap.getMax() / (1024 * 1024));
        out.put("heapCommittedMB", heap.getCommitted() / (1024 * 1024));
        // The guard makes an undefined or zero maximum give 0.0 instead of dividing by it.
        out.put(
            "heapPercent",
            heap.getMax() > 0
                ? (heap.getUsed() * 100.0) / heap.getMax()
                : 0.0
        );

        // GC stats
        JSONArray gc = new JSONArray();
        for (GarbageCollectorMXBean bean :
                ManagementFactory.getGarbageCollectorMXBeans()) {

            JSONObject g = new JSONObject();
            g.put("name", bean.getName());
            // Both values are cumulative since JVM start and can be -1 when a collector does not
            // report them.
            g.put("collectionCount", bean.getCollectionCount());
            g.put("collectionTimeMs", bean.getCollectionTime());
            gc.put(g);
        }

        out.put("gc", gc);

        return out;
    }
}
