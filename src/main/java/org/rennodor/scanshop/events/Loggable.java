package org.rennodor.scanshop.events;

/**
 * Describes logging-argument, that converts arbitrary data to a JSON string for logging.
 */
public interface Loggable {
    /**
     * Implementations return their data as a JSON string for logging.
     */
    String toLogJSONString();
}
