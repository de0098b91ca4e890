/*
 * Minimal view of an HTTP reply: body text and numeric status code.
 */
package com.caltenia.util.geo.rest;

public interface IResponse {

  public String getOutput();

  public int getCode();

  @Override
  public String toString();

}
