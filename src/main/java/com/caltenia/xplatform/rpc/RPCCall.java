/*
 * Pairs one RPCRequest with one RPCResponse in public fields.
 */
package com.caltenia.xplatform.rpc;

import com.caltenia.xplatform.JS;

@JS(files = {
        @JS.File(name = "../tomcat/webapps/ims/js/RPCCall.js")
})
public class RPCCall {

    public RPCRequest q;
    public RPCResponse r;

} // RPCCall
