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
            // Any exception is reported and the JVM then ends with a non-zero status.
            com.caltenia.xplatform.O2JS.main(args);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        } finally {
            // always terminate the JVM when done
            System.exit(0);
        }
    }

}
