package com.caltenia.communication2;

/**
 * The communication objects of the communication subsystem.
 */
public class Root {

    /**
     * The status of one communication object, by its id.
     */
    public static class BriefStatus {
        /**
         * Names the communication object this status belongs to.
         */
        public String id;
    }
}
