/*
 * Runs deadlock checks on a background thread. spawn starts a thread that sleeps for the period,
 * asks DeadlockDetector2 for deadlocked threads and hands any non-empty result to the consumer,
 * repeating until interrupted. As a daemon thread it does not keep the JVM alive.
 */
package com.caltenia.util.deadlocks;

import com.caltenia.log.Log;

import java.lang.management.ThreadInfo;

public final class DeadlockDetectorDaemon
{
    private DeadlockDetectorDaemon() { }
    
    private static final Log LOG = new Log("DeadlockDetectorDaemon");
    
    static class DdProcess
        implements Runnable
    {
        private final long period;
        private final DeadlockDetector2 dd;
        private final DeadlockConsumer dc;

        DdProcess(long period, DeadlockDetector2 dd, DeadlockConsumer dc) {
            this.period = period;
            this.dd = dd;
            this.dc = dc;
        }

        @Override
        public void run() {
            LOG.noteCtrl(Log.Ctrl.L1, "DeadlockDetectorDaemon started");
            boolean interrupted = false;
            while (!interrupted) {
                try {
                    // period is in milliseconds and must not be negative, or sleep throws
                    // IllegalArgumentException.
                    Thread.sleep(this.period);
                }
                catch (InterruptedException e) {
                    interrupted = true;
                    // Restores the interrupt flag cleared by the exception before the loop exits.
                    Thread.currentThread().interrupt();
                }
                if (interrupted)
                    break;
                ThreadInfo[] deadlockedThreadInfos = this.dd.getDeadlockedThreadInfos();
                if (deadlockedThreadInfos.length > 0) {
                    try {
                        this.dc.accept(deadlockedThreadInfos);
                    }
                    catch (Exception e) {
                        // A failing consumer is logged and the loop keeps checking; a deadlock
                        // that persists is reported again on every pass.
                        LOG.exceptionCtrl(Log.Ctrl.L0, e);
                    }
                }
            }
            LOG.noteCtrl(Log.Ctrl.L1, "DeadlockDetectorDaemon finished");
        }
    }
    
    public static void spawn(long period, DeadlockConsumer dc) {
        Thread dd = new Thread(new DdProcess(period, new DeadlockDetector2(), dc));
        dd.setDaemon(true);
        dd.start();
    }
}
