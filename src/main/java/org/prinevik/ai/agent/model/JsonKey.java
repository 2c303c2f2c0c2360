/*
 * Runtime-retained field annotation that HyperParameters.populateConfig reads to name JSON keys.
 */
package org.prinevik.ai.agent.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@interface JsonKey {
    String value();
}
