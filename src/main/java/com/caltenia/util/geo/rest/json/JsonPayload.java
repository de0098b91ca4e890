/*
 * Marker type for payloads whose text is JSON; it adds no methods to Payload.
 */
package com.caltenia.util.geo.rest.json;

public interface JsonPayload extends Payload {
}
