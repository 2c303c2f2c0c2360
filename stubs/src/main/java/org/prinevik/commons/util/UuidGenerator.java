/* Plain stand-in for the platform class of the same name. */
package org.prinevik.commons.util;

import java.util.UUID;

public class UuidGenerator {

    private static final UuidGenerator INSTANCE = new UuidGenerator();

    public static UuidGenerator getInstance() {
        return INSTANCE;
    }

    public String getUuid() {
        return UUID.randomUUID().toString();
    }
}
