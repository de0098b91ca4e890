/*
 * Unchecked exception that GeoTiffWriter throws when a GeoTIFF cannot be written, keeping the
 * original cause.
 */
package com.caltenia.util.geo;

@SuppressWarnings("serial")
public class GeoWriteException extends RuntimeException {

  public GeoWriteException(String message, Throwable cause) {
    super(message, cause);
  }

}
