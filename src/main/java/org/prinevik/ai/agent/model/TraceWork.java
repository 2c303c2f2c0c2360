/*
 * Single-method callback producing a value of type T; lambdas fit it.
 */
package org.prinevik.ai.agent.model;

@FunctionalInterface
public interface TraceWork<T> {
    T run();
}
