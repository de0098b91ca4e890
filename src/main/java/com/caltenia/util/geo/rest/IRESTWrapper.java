package com.caltenia.util.geo.rest;

import java.io.IOException;
import java.net.MalformedURLException;

public interface IRESTWrapper {

  /**
   * Does HTTP PUT with binary content.
   * @param data the content to PUT
   * @param contentType the content type/MIME type
   * @return the response before disconnecting the HTTP connection
   * @throws MalformedURLException the MalformedURLException
   * @throws IOException the i/o exception
   */
  public IResponse putBinary(byte[] data, String contentType) throws MalformedURLException, IOException;
  
  /**
   * Sends the string as the body of an HTTP PUT.
   */
  public IResponse put(String data, String contentType) throws MalformedURLException, IOException;
  
  /**
   * Callers may find this unsupported and throwing.
   */
  public IResponse get(String data, String contentType);
  
  public IResponse post(String data, String contentType) throws MalformedURLException, IOException;
  
  /**
   * Returns the response with its code rather than throwing on error status.
   */
  public IResponse delete(String data, String contentType) throws MalformedURLException, IOException;
}
