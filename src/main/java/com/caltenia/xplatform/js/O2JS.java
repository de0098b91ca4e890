package com.caltenia.xplatform.js;

/**
 * @deprecated Use #{@link com.caltenia.xplatform.O2JS}
 */
@Deprecated
public class O2JS extends com.caltenia.xplatform.O2JS {

    /**
     * Delegates to the shared entry point and then forces the JVM to exit, even when main throws.
     */
    public static void main(String[] args) throws Exception {
        try {
            // Any exception still propagates to the finally block, and System.exit(0) then ends
            // the JVM with status 0.
            com.caltenia.xplatform.O2JS.main(args);
        } finally {
            // always terminate the JVM when done
            System.exit(0);
        }
    }

}
