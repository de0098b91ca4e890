package com.caltenia.communication2;

/**
 * The agent of the communication subsystem, which this tree does not hold; it publishes the
 * statuses of its communication objects in the block com2/briefStatuses.
 */
public class CommunicationAgent {

    public static class BriefStatuses {
        /**
         * One entry per communication object.
         */
        public Root.BriefStatus[] briefs;
    }
}
