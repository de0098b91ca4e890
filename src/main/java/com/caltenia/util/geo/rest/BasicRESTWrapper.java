/*
 * Sends one HTTP request per call to a fixed URL with Basic authentication, and returns the body
 * and status as a BasicResponse. post, put, putBinary and delete all go through sendBinary.
 * sendBinary opens a connection via getConnection, writes the body through writeToConn, then reads
 * the reply line by line. Bodies and credentials are both encoded as ISO-8859-1.
 */
package com.caltenia.util.geo.rest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

public class BasicRESTWrapper implements IRESTWrapper {
  private static final String DEFAULT_CHARSET = "ISO-8859-1";

  private final String userName;
  private final String password;
  private final String url;

  public BasicRESTWrapper(String url, String userName, String password) {
    this.url = url;
    this.userName = userName;
    this.password = password;
  }

  @Override
  public IResponse post(String data, String contentType) throws MalformedURLException, IOException {
    return sendBinary("POST", data.getBytes(DEFAULT_CHARSET), contentType);
  }

  @Override
  public IResponse put(String data, String contentType) throws MalformedURLException, IOException {
    return putBinary(data.getBytes(DEFAULT_CHARSET), contentType);
  }

  /**
   * With checkResponseCode set and a status of 400 or above, the body is read from the error
   * stream. Otherwise getInputStream is used, and for error statuses it raises an IOException
   * instead of returning a response. Lines are joined without separators, so the output has no
   * line breaks.
   */
  private IResponse sendBinary(String method, byte[] data, String contentType, boolean checkResponseCode) throws IOException {
    HttpURLConnection conn = getConnection(method, contentType);
    BufferedReader br = null;
    try {
      writeToConn(conn, data);
      int code = conn.getResponseCode();
      InputStream is;
      if (checkResponseCode && code >= 400) {
        is = conn.getErrorStream();
      } else {
        is = conn.getInputStream();
      }
      br = new BufferedReader(new InputStreamReader(is, DEFAULT_CHARSET));
      StringBuilder buf = new StringBuilder();
      String output;
      while ((output = br.readLine()) != null) {
        buf.append(output);
      }
      return new BasicResponse(buf.toString(), code);
    } finally {
      conn.disconnect();
      IOUtils.closeQuietly(br);
    }
  }

  private IResponse sendBinary(String method, byte[] data, String contentType) throws IOException {
    return sendBinary(method, data, contentType, false);
  }

  @Override
  public IResponse putBinary(byte[] data, String contentType) throws MalformedURLException, IOException {
    return sendBinary("PUT", data, contentType);
  }

  @Override
  public IResponse get(String data, String contentType) {
    throw new UnsupportedOperationException();
  }

  @Override
  public IResponse delete(String data, String contentType) throws MalformedURLException, IOException {
    // The one caller that checks the status, so a failed delete comes back as a response carrying
    // its code rather than as an exception.
    return sendBinary("DELETE", data.getBytes(DEFAULT_CHARSET), contentType, true);
  }

  protected void writeToConn(HttpURLConnection conn, byte[] data) throws IOException {
    OutputStream os = conn.getOutputStream();
    os.write(data);
    os.flush();
  }

  /**
   * A new connection is opened on each call. The credentials are joined as user:password and
   * Base64-encoded for the Authorization header. setDoOutput(true) is set for every method because
   * sendBinary always writes a body, even an empty one.
   */
  protected HttpURLConnection getConnection(String method, String contentType) throws MalformedURLException, IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setRequestMethod(method);
    conn.setRequestProperty("Content-Type", contentType);
    String userPassword = userName
	+ ':'
	+ password;
    conn.setRequestProperty("Authorization",
			    "Basic "
				+ new String(
				    Base64.encodeBase64(userPassword.getBytes(DEFAULT_CHARSET)),
				    DEFAULT_CHARSET));
    conn.setDoOutput(true);

    return conn;
  }

}
