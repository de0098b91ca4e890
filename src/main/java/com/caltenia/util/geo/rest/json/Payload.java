/*
 * Common interface for request bodies, which expose their body text through getPayload.
 */
package com.caltenia.util.geo.rest.json;

public interface Payload {
    String getPayload();
}
