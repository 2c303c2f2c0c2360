/*
 * Carries the property name, the UTF-8 byte length that was needed and the column capacity for a
 * rejected setting write, and builds a readable message from them; SettingStoreUtil creates and
 * throws it.
 */
package org.prinevik.ai.config.utils;

/**
 * Thrown when a setting write would exceed the {@code wf_setup.value} column
 * (checked by {@link SettingStoreUtil}).
 */
public class SettingTooLargeException extends Exception {

    public static final String ERROR_CODE = "SETTING_TOO_LARGE";

    private final String property;
    private final long requiredBytes;
    /** Byte capacity of the value column, or {@code -1} when unknown. */
    private final long capacityBytes;

    public SettingTooLargeException(String property, long requiredBytes, long capacityBytes, Throwable cause) {
        super(buildMessage(property, requiredBytes, capacityBytes), cause);
        this.property = property;
        this.requiredBytes = requiredBytes;
        this.capacityBytes = capacityBytes;
    }

    /**
     * Example: property AI_CONFIGS with 70000 required and 65535 capacity gives "...: 70000 bytes
     * needed, 65535 bytes available. Reduce the stored content."
     */
    private static String buildMessage(String property, long requiredBytes, long capacityBytes) {
        StringBuilder sb = new StringBuilder();
        sb.append("Setting '").append(property).append("' is too large for the wf_setup.value column: ");
        sb.append(requiredBytes).append(" bytes");
        // A capacity of zero or less, such as -1, words the message as a database rejection
        // instead.
        if (capacityBytes > 0) {
            sb.append(" needed, ").append(capacityBytes).append(" bytes available");
        } else {
            sb.append(" rejected by the database");
        }
        sb.append(". Reduce the stored content.");
        return sb.toString();
    }

    public String getProperty() {
        return property;
    }

    public long getRequiredBytes() {
        return requiredBytes;
    }

    public long getCapacityBytes() {
        return capacityBytes;
    }

    /** Bytes over capacity; 0 when capacity is unknown. */
    public long getOverflowBytes() {
        // Continuing the example, 70000 - 65535 = 4465. Math.max keeps the result at zero or above
        // when the required bytes fit within capacity.
        return capacityBytes > 0 ? Math.max(0, requiredBytes - capacityBytes) : 0;
    }
}
