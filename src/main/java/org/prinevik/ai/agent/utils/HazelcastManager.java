/*
 * Holds one lazily created Hazelcast member that all topic publishers and subscribers share.
 * getInstance builds it on first use with a fixed cluster name and every join mechanism turned
 * off, so it does not join other members. shutdown clears it, so the next call starts a fresh
 * member. getTopic and publish both go through getInstance, so either one can start the member.
 */
package org.prinevik.ai.agent.utils;

import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.topic.ITopic;

import java.util.Properties;

import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.UuidGenerator;

public class HazelcastManager {
    /**
     * Accessed only inside synchronized static methods; it is null before the first getInstance
     * and after shutdown.
     */
    private static HazelcastInstance hazelcastInstance;

    public static synchronized HazelcastInstance getInstance() {
        if (hazelcastInstance == null) {
            Config config = new Config();
            config.setClusterName("agent-builder-cluster");
            // A random suffix gives each instance created in the JVM, including one created after
            // shutdown, its own name.
            config.setInstanceName("agent-builder-instance-" + UuidGenerator.getInstance().getUuid());

            // Use properties that do not read from system properties
            NoSystemHazelcastProperties safeProps = new NoSystemHazelcastProperties(new Properties());
            config.setProperties(safeProps.getInternalProps());

            // Disable discovery mechanisms
            config.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(false);
            config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
            config.getNetworkConfig().getJoin().getAutoDetectionConfig().setEnabled(false);

            hazelcastInstance = Hazelcast.newHazelcastInstance(config);
        }
        return hazelcastInstance;
    }

    public static synchronized void shutdown() {
        if (hazelcastInstance != null) {
            try {
                hazelcastInstance.shutdown();
            } catch (Exception e) {
                LogUtil.error(HazelcastManager.class.getName(), e, e.getMessage());
            } finally {
                // The field is cleared in finally, so a failed shutdown still lets the next
                // getInstance build a new member.
                hazelcastInstance = null;
            }
        }
    }

    // Get or create topic
    public static ITopic<String> getTopic(String topicName) {
        return getInstance().getTopic(topicName);
    }

    // Utility to publish event
    public static void publish(String topicName, String message) {

        // Errors are logged and swallowed, and the method returns nothing, so callers cannot tell
        // that a publish failed.
        try {
            getTopic(topicName).publish(message);
        } catch (Exception e) {
            LogUtil.error(HazelcastManager.class.getName(), e, e.getMessage());
        }

    }


}
