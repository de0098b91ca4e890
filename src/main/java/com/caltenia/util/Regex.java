/*
 * Lazily builds and caches a regex string, its flags and the compiled Pattern from two methods
 * that subclasses supply, and guards compilation with a 5-second watchdog. getPattern schedules a
 * task on a shared daemon timer; if compilation is still running when the task fires, the task
 * stops the compiling thread, and the resulting ThreadDeath is turned into a
 * CompilationTimeoutException. xInitialize compiles eagerly.
 */
package com.caltenia.util;

import com.caltenia.xplatform.XInitializable;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Regex implements XInitializable {

    private String regex;
    private Integer flags;

    protected abstract String compileRegex();

    protected abstract int compileFlags();

    public final String getRegex() {
        if (regex == null) {
            regex = compileRegex();
        }
        return regex;
    }

    public final int getFlags() {
        if (flags == null) {
            flags = compileFlags();
        }
        return flags;
    }

    public static class CompilationTimeoutException extends RuntimeException {

        static final long serialVersionUID = 7335638813L;

        public CompilationTimeoutException() {
            super("Pattern compilation lasts too long");
        }
    }

    private static Timer timer = new Timer("RegExp", true);

    // stops the thread that created the task when it is still compiling at the time of execution
    private static class CompilationTimeoutTask extends TimerTask {

        /**
         * Captured when the task is constructed, which happens on the thread calling getPattern,
         * so that is the thread that gets stopped.
         */
        Thread thread = Thread.currentThread();
        CompilationTimeoutException e = new CompilationTimeoutException();
        boolean done;

        @Override
        public void run() {
            synchronized (this) {
                if (!done) {
                    thread.stop();
                }
            }
        }
    }

    private Pattern pattern;

    public final Pattern getPattern() {
        if (pattern == null) {
            CompilationTimeoutTask task = new CompilationTimeoutTask();

            try {
                timer.schedule(task, 5000);
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            }

            try {
                Pattern compiled = Pattern.compile(getRegex(), getFlags());
                // Setting done under the task's lock pairs with the check in run, so the thread is
                // not stopped once compilation has finished.
                synchronized (task) {
                    task.done = true;
                }
                pattern = compiled;
            } catch (ThreadDeath td) {
                throw task.e;
            } finally {
                task.cancel();
            }
        }
        return pattern;
    }

    public final Matcher matcher(String s) {
        return getPattern().matcher(s);
    }

    public void xInitialize() {
        getPattern();
    }
}
