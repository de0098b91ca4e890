/*
 * Executes an RPC request on another server. The request is serialized to XML with X2O and posted
 * to a URL through RPCRemoteConnection, with a handler whose callbacks set the headers, write the
 * body and map the XML reply back into an RPCResponse. Any RPCRemoteConnectionException becomes an
 * RPCResponse that carries the error, so callers read failures from the response instead of
 * catching them.
 */
package com.caltenia.xplatform.rpc;

import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

final class RPCRemote {

    private RPCRemote() { /* non-instantiatable */ }

    public static RPCResponse execAtURL(final URL u, final RPCRequest req, int timeout, boolean close) {

        // A null request and a missing sID both send null as the session id.
        final String sID = req == null || req.sID == null ? null : req.sID;

        try {

            return RPCRemoteConnection.execRemoteConnection(
                    u, "POST", sID, timeout, close, new RPCRemoteConnection.ExecRemoteConnectionDataHandler<RPCResponse>() {

                @Override
                public void setRequestProperty(HttpURLConnection huc) {
                    huc.setRequestProperty("Content-type", "text/xml;charset=" + ENCODING.name());
                    huc.setRequestProperty("Accept", "text/xml");
                    huc.setRequestProperty("Accept-Charset", ENCODING.name());
                }

                @Override
                public RPCResponse getData(InputStream inputStream, String contentType) throws RPCRemoteConnection.RPCRemoteConnectionException {

                    try {

                        Object o = X2O.mapFromXML(new InputStreamReader(inputStream, ENCODING));
                        // A reply that maps to any other type is reported as an error named
                        // java.lang.ClassCastException instead of failing on the cast.
                        if (!(o instanceof RPCResponse)) {

                            throw new RPCRemoteConnection.RPCRemoteConnectionException("java.lang.ClassCastException",
                                    "RPCRequest.exec(): returned object is not an instance of RPCResponse");

                        }
                        return (RPCResponse) o;

                    } catch (IOException | XException e) {
                        // IO and XML failures keep their class name and message so that they
                        // surface in errClass and errMessage.
                        throw new RPCRemoteConnection.RPCRemoteConnectionException(e.getClass().getName(), e.getMessage());
                    }

                }

                @Override
                public void sendData(OutputStream os) throws RPCRemoteConnection.RPCRemoteConnectionException {

                    // try-with-resources closes the given stream once the XML is written.
                    try (OutputStream outputStream = os) {

                        IOUtils.write(X2O.mapToXML(req), outputStream, ENCODING.name());

                    } catch (IOException | XException e) {

                        throw new RPCRemoteConnection.RPCRemoteConnectionException(e.getClass().getName(), e.getMessage());

                    }

                }
            });
        } catch (RPCRemoteConnection.RPCRemoteConnectionException e) {

            RPCResponse response = new RPCResponse();

            response.result     = null;
            response.errClass   = e.errClass;
            response.errMessage = e.errMessage;

            // Extra error data is appended in parentheses when present: message "m" with data "d"
            // becomes "m (d)".
            if (! StringUtils.isEmpty(e.errData)) {

                response.errMessage = response.errMessage + " (" + e.errData + ")";

            } // if ()

            return response;

        }

    } // execAtURL()

} // RPCRemote
