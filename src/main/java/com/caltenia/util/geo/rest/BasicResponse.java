/*
 * Immutable pair of an HTTP response body and status code, as built by BasicRESTWrapper; toString
 * shows both for logging.
 */
package com.caltenia.util.geo.rest;

public class BasicResponse implements IResponse {
  private final String output;
  private final int code;

  public BasicResponse(String output, int code) {
    this.output = output;
    this.code = code;
  }

  @Override
  public String getOutput() {
    return output;
  }

  @Override
  public int getCode() {
    return code;
  }

  @Override
  public String toString() {
    return new StringBuilder("BasicResponse [output=").append(output).append(", code=").append(code).append("]").toString();
  }

}
