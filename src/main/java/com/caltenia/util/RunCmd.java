package com.caltenia.util;

import com.caltenia.log.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Helper class for executing shell commands.
 * <p>
 * Example:
 * 
 * <pre>
 * RunCmd.execute(log, &quot;ls -lah /&quot;);
 * </pre>
 * 
 * <p>
 * Custom configuration:
 * 
 * <pre>
 * RunCmdCfg cfg = new RunCmdCfg(log, cmd, readStdOut, readStdErr, mergeStdErrToOutput, stdOutReadLimit, stdErrReadLimit, timeout);
 * RunCmdOutput output = RunCmd.execute(cfg);
 * 
 * RunCmdOuput contains stdout, stderr and exit value
 * </pre>
 * 
 * @see RunCmdCfg
 */
public final class RunCmd {
	private static final Log DEFAULT_LOG = new Log("RunCmd");
	/**
	 * One hour is 60 * 60 * 1000 = 3,600,000 ms, and a day is 86,400,000 ms. Both fit easily in
	 * the int arithmetic used before widening to long.
	 */
	private static final long MS_PER_HOUR = 60 * 60 * 1000;
	private static final long MS_PER_DAY = 24 * MS_PER_HOUR;
	private static final int BUFF_SIZE = 1024;
	/**
	 * The watchdog thread name keeps at most this many leading characters of the command. Longer
	 * commands are cut and get "..." appended.
	 */
	private static final int CHARS_TO_WATCHDOG_NAME = 20;

	private RunCmd() {
		// Prevent instantiation.
	}

	/**
	 * Execute shell command with defaults params.
	 * 
	 * @param log
	 *            Default is {@link #DEFAULT_LOG} used
	 * @param cmd
	 *            Command to execute
	 * @return Command output
	 * @throws Exception
	 */
	public static String execute(Log log, String cmd) throws Exception {
		return execute(log, cmd, true);
	}

	/**
	 * Execute shell command.
	 * 
	 * @param log
	 *            Default is {@link #DEFAULT_LOG} is used
	 * @param cmd
	 *            Command to execute
	 * @param readOutput
	 *            Read output (false for detached application)
	 * @return Command output
	 * @throws Exception
	 */
	public static String execute(Log log, String cmd, boolean readOutput) throws Exception {
		// The default timeout is 24 hours, which is 86,400,000 ms.
		return execute(log, cmd, readOutput, 24 * MS_PER_HOUR);
	}

	/**
	 * Execute shell command.
	 * 
	 * @param log
	 *            Default is {@link #DEFAULT_LOG} is used
	 * @param cmd
	 *            Command to execute
	 * @param readOutput
	 *            Read output (false for detached application)
	 * @param timeout
	 *            Timeout in milliseconds
	 * @return Command output
	 * @throws Exception
	 */
	public static String execute(Log log, String cmd, boolean readOutput, long timeout) throws Exception {
		return execute(log, cmd, readOutput, false, timeout);
	}

	/**
	 * Execute shell command.
	 * 
	 * @param log
	 *            Default is {@link #DEFAULT_LOG} is used
	 * @param cmd
	 *            Command to execute
	 * @param readOutput
	 *            Read output (false for detached application)
	 * @param timeout
	 *            Timeout in milliseconds
	 * @param system
	 *            System to use by executing the command
	 * @return Command output
	 * @throws Exception
	 */
	public static String execute(Log log, String cmd, boolean readOutput, long timeout, RunCmdCfg.RunCmdSystem system)
			throws Exception {
		return execute(log, cmd, readOutput, false, timeout, system);
	}

	/**
	 * Execute shell command.
	 * 
	 * @param log
	 *            Default is {@link #DEFAULT_LOG} is used
	 * @param cmd
	 *            Command to execute
	 * @param readOutput
	 *            Read output (false for detached application)
	 * @param mergeStderrToOutput
	 *            Merge stderr output to stdout
	 * @param timeout
	 *            Timeout in milliseconds
	 * @return Command output
	 * @throws Exception
	 */
	public static String execute(Log l, String cmd, boolean readOutput, boolean mergeStderrToOutput, long timeout)
			throws Exception {
		return execute(l, cmd, readOutput, mergeStderrToOutput, timeout, RunCmdCfg.RunCmdSystem.NO);
	}

	/**
	 * Execute shell command.
	 * 
	 * @param log
	 *            Default is {@link #DEFAULT_LOG} is used
	 * @param cmd
	 *            Command to execute
	 * @param readOutput
	 *            Read output (false for detached application)
	 * @param mergeStderrToOutput
	 *            Merge stderr output to stdout
	 * @param timeout
	 *            Timeout in milliseconds
	 * @param system
	 *            System to use by executing the command
	 * @return Command output
	 * @throws Exception
	 */
	public static String execute(Log l, String cmd, boolean readOutput, boolean mergeStderrToOutput, long timeout,
			RunCmdCfg.RunCmdSystem system) throws Exception {
		// readOutput switches reading of stdout and stderr together, and -1 means no read limit.
		// Only the stdout text is returned, so stderr is lost unless it is merged.
		return execute(new RunCmdCfg(l, cmd, readOutput, readOutput, mergeStderrToOutput, -1, -1, timeout, system)).output;
	}

	/**
	 * Execute shell command with params specified by cfg.
	 * 
	 * @param cfg
	 *            Parameters for the called process
	 * @return Output of called process
	 * @throws Exception
	 */
	public static RunCmdOutput execute(RunCmdCfg cfg) throws Exception {
		// Streams are polled with available(), so neither read blocks while the other stream has
		// data. A watchdog thread destroys the process once cfg.timeout ms have passed.
		final RunCmdOutput output = new RunCmdOutput();
		Log log = cfg.log;
		if (log == null) {
			log = DEFAULT_LOG;
		}
		Process process = null;
		InputStream stdoutStream = null;
		InputStream stderrStream = null;
		Thread timeoutThread = null;
		final StringBuilder sbCmdOutput = new StringBuilder();
		StringBuilder sbCmdError = new StringBuilder();
		String cmdToExecute = null;
		try {
			// The autokill variants prefix the command with ./autokill, which is resolved against
			// the working directory. This only happens on Linux; elsewhere the plain command runs
			// and a warning is logged. A null autokillSetup throws NullPointerException here.
			switch (cfg.autokillSetup) {
			case NO_AUTOKILL:
				cmdToExecute = cfg.cmd;
				break;
			case AUTOKILL_SIGHUP:
				if (!OSValidator.isLinux()) {
					log.warning("l(1)", "Autokill not available: running command with no autokill");
					cmdToExecute = cfg.cmd;
					break;
				}
				cmdToExecute = new StringBuilder("./autokill -1 ").append(cfg.cmd).toString();
				break;
			case AUTOKILL_SIGTERM:
				if (!OSValidator.isLinux()) {
					log.warning("l(1)", "Autokill not available: running command with no autokill");
					cmdToExecute = cfg.cmd;
					break;
				}
				cmdToExecute = new StringBuilder("./autokill -9 ").append(cfg.cmd).toString();
				break;
			default:
				log.error(null, "Unknown option for autokill: running command with no autokill");
				cmdToExecute = cfg.cmd;
			}
			log.note("l(1)", "Run: %s", cmdToExecute);
			// This writes NO back into the caller's cfg object.
			if (cfg.system == null) {
				cfg.system = RunCmdCfg.RunCmdSystem.NO;
			}
			switch (cfg.system) {
			case BASH:
				// bash -c receives the whole string, so pipes and quoting work.
				// Runtime.exec(String) only splits on whitespace and does no shell parsing.
				process = Runtime.getRuntime().exec(new String[] { "bash", "-c", cmdToExecute });
				break;
			case NO:
			default:
				process = Runtime.getRuntime().exec(cmdToExecute);
			}
			final Process processToWatch = process;
			final Log watchdogLog = log;
			StringBuilder timeoutThreadName = new StringBuilder().append("RunCmd/Watchdog/'");
			// The name uses cfg.cmd, so an autokill prefix never shows up in it. A 25-character
			// command is named with its first 20 characters plus "...".
			if (cfg.cmd.length() > CHARS_TO_WATCHDOG_NAME) {
				timeoutThreadName.append(cfg.cmd.substring(0, CHARS_TO_WATCHDOG_NAME)).append("...");
			}
			else {
				timeoutThreadName.append(cfg.cmd);
			}
			timeoutThreadName.append("'");
			/* thread for process timeout */
			timeoutThread = new Thread(timeoutThreadName.toString()) {
				@Override
				public void run() {
					try {
						// When the sleep runs to the end, the timeout has fired. The finally block
						// below interrupts this thread as normal shutdown, so an interrupt is
						// logged only while the process is still alive.
						sleep(cfg.timeout);
						/* timeout expired */
						output.interrupted = true;
						processToWatch.destroy();
						watchdogLog.error(null, "Timeout expired, process was destroyed.");
					} catch (InterruptedException e) {
						if (isProcessAlive(processToWatch)) {
							watchdogLog.error("l(0)", "Timeout thread interrupted.");
							watchdogLog.exception("l(1)", e);
						}
					}
				}
			};
			timeoutThread.start();
			byte[] buf = new byte[BUFF_SIZE];
			// Once the process is first seen dead, the loop makes one more pass to drain output
			// written just before exit. It breaks on the second dead check.
			boolean finalReadingOfStreams = false;
			int usedStdOutLength = 0;
			int usedStdErrLength = 0;
			boolean stdOutBufferingTerminated = false;
			boolean stdErrBufferingTerminated = false;
			while (true) {
				boolean streamsRead = false;
				if (cfg.readStdOut) {
					stdoutStream = process.getInputStream();
					int stdoutLength = 0;
					try {
						stdoutLength = stdoutStream.available();
					} catch (IOException e) {
						log.warning("l(1)", "StdOut stream not available: %s", StringUtils.trimException(e));
						log.exception("l(2)", e);
					}
					while (stdoutLength > 0) {
						int readCount = stdoutStream.read(buf, 0, Math.min(buf.length, stdoutLength));
						if (readCount > 0) {
							streamsRead = true;
							stdoutLength -= readCount;
							// The limit is checked before appending, so a chunk that crosses it is
							// kept whole. With a limit of 1500 and 1024-byte chunks, 2048 bytes
							// are kept and then "..." is added once. Reading continues past the
							// limit so the pipe keeps draining.
							if ((cfg.stdOutReadLimit != -1) && (usedStdOutLength >= cfg.stdOutReadLimit)) {
								if (!stdOutBufferingTerminated) {
									sbCmdOutput.append("...");
									stdOutBufferingTerminated = true;
								}
							}
							else {
								// ISO-8859-1 maps every byte to exactly one char. A multibyte
								// sequence split across chunks therefore never fails to decode,
								// but non-Latin-1 text comes out one char per byte.
								sbCmdOutput.append(new String(buf, 0, readCount, "ISO-8859-1"));
							}
							usedStdOutLength += readCount;
						}
					}
				}
				if (cfg.readStdErr) {
					stderrStream = process.getErrorStream();
					int stderrLength = 0;
					try {
						stderrLength = stderrStream.available();
					} catch (IOException e) {
						log.warning("l(1)", "StdErr stream not available: %s", StringUtils.trimException(e));
						log.exception("l(2)", e);
					}
					while (stderrLength > 0) {
						int readCount = stderrStream.read(buf, 0, Math.min(buf.length, stderrLength));
						if (readCount > 0) {
							streamsRead = true;
							stderrLength -= readCount;
							if ((cfg.stdErrReadLimit != -1) && (usedStdErrLength >= cfg.stdErrReadLimit)) {
								if (!stdErrBufferingTerminated) {
									sbCmdOutput.append("...");
									stdErrBufferingTerminated = true;
								}
							}
							else {
								// In merged output, stdout and stderr interleave per chunk, and
								// each round reads stdout first.
								if (cfg.mergeStdErrToOutput) {
									sbCmdOutput.append(new String(buf, 0, readCount, "ISO-8859-1"));
								}
								else {
									sbCmdError.append(new String(buf, 0, readCount, "ISO-8859-1"));
								}
							}
							usedStdErrLength += readCount;
						}
					}
				}
				// The loop sleeps only when a round read nothing, so steady output is drained
				// without delay.
				if (!streamsRead) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// Ignore;
					}
				}
				// Each liveness check also sleeps 10 ms.
				if (!isProcessAlive(process)) {
					if (finalReadingOfStreams) {
						break;
					}
					else {
						/* read streams as final attempt */
						finalReadingOfStreams = true;
					}
				}
			}
		} finally {
			// Interrupting the watchdog here stops it from destroying or flagging the process
			// after execute has returned.
			IOUtils.closeQuietly(stdoutStream);
			IOUtils.closeQuietly(stderrStream);
			try {
				if (process != null) {
					process.destroy();
				}
			} catch (Exception ee) {
				log.exception("l(1)", ee);
			}
			try {
				if (timeoutThread != null) {
					timeoutThread.interrupt();
				}
			} catch (SecurityException ee) {
				log.exception("l(1)", ee);
			}
		}
		output.output = sbCmdOutput.toString();
		output.errorOutput = sbCmdError.toString();
		try {
			// exitValue throws if the process has not exited. In that case output.exitValue stays
			// Integer.MIN_VALUE.
			output.exitValue = process.exitValue();
		} catch (IllegalThreadStateException e) {
			log.note("l(1)", "No exit value determined for: %s", cmdToExecute);
		}
		log.note("l(1)", "Finished: %s (exit value: %d)", cmdToExecute, new Integer(output.exitValue));
		return output;
	}

	/**
	 * Check if process is alive
	 * @param process
	 * @return
	 */
	public static boolean isProcessAlive(Process process) {
		// sleep 10ms
		try {
			// This waits 10 ms before probing. An interrupt during the wait is swallowed.
			Thread.sleep(10);
		} catch (InterruptedException e) {
		}
		// exitValue throws IllegalThreadStateException while the process is still running, which
		// serves as the liveness test.
		try {
			process.exitValue();
			return false;
		} catch (IllegalThreadStateException e) {
			return true;
		}
	}

	/**
	 * Configuration data container for called process.
	 */
	public static class RunCmdCfg {
		public static enum AutokillSetup {
			NO_AUTOKILL,
			AUTOKILL_SIGHUP,
			AUTOKILL_SIGTERM;
		}

		public static enum RunCmdSystem {
			NO, BASH;
		}

		/**
		 * execute compares the limits against the literal -1, which matches this value.
		 */
		private static final int NO_READ_LIMIT = -1;

		private Log log;
		private String cmd;
		/* read output */
		private boolean readStdOut;
		private boolean readStdErr;
		private boolean mergeStdErrToOutput;
		private long timeout;
		private int stdOutReadLimit;
		private int stdErrReadLimit;
		
		/**
		 * Every constructor overwrites this default. A null passed to the full constructor is
		 * stored as is.
		 */
		private AutokillSetup autokillSetup = AutokillSetup.NO_AUTOKILL;
		
		/**
		 * A null here is replaced with NO when execute runs.
		 */
		private RunCmdSystem system = RunCmdSystem.NO;

		/**
		 * Default ctor with autokillSetup set to {@link AutokillSetup#NO_AUTOKILL}
		 * and {@link RunCmdSystem} set to {@link RunCmdSystem#NO}.
		 * 
		 * @param log
		 *            Default {@link RunCmd#DEFAULT_LOG} is used
		 * @param cmd
		 *            Command to execute
		 * @param readStdOut
		 *            True - read stdOut
		 * @param readStdErr
		 *            True - read stdErr
		 * @param mergeStdErrToOutput
		 *            True - merge stdErr to stdOut
		 * @param stdOutReadLimit
		 *            Limit for read stdOut (-1 for no limit)
		 * @param stdErrReadLimit
		 *            Limit for read stdErr (-1 for no limit)
		 * @param timeout
		 *            Time out for waiting process to end
		 */
		public RunCmdCfg(Log log, String cmd, boolean readStdOut, boolean readStdErr, boolean mergeStdErrToOutput, int stdOutReadLimit,
				int stdErrReadLimit, long timeout) {
			this(log, cmd, readStdOut, readStdErr, mergeStdErrToOutput, stdOutReadLimit, stdErrReadLimit, timeout,
					AutokillSetup.NO_AUTOKILL, RunCmdSystem.NO);
		}

		/**
		 * Ctor with autokillSetup set and {@link RunCmdSystem} set to {@link RunCmdSystem#NO}.
		 * 
		 * @param log
		 *            Default {@link RunCmd#DEFAULT_LOG} is used
		 * @param cmd
		 *            Command to execute
		 * @param readStdOut
		 *            True - read stdOut
		 * @param readStdErr
		 *            True - read stdErr
		 * @param mergeStdErrToOutput
		 *            True - merge stdErr to stdOut
		 * @param stdOutReadLimit
		 *            Limit for read stdOut (-1 for no limit)
		 * @param stdErrReadLimit
		 *            Limit for read stdErr (-1 for no limit)
		 * @param timeout
		 *            Time out for waiting process to end
		 * @param autokillSetup
		 *            Setup the autokill used for executing command
		 */
		public RunCmdCfg(Log log, String cmd, boolean readStdOut, boolean readStdErr, boolean mergeStdErrToOutput, int stdOutReadLimit,
				int stdErrReadLimit, long timeout, AutokillSetup autokillSetup) {
			this(log, cmd, readStdOut, readStdErr, mergeStdErrToOutput, stdOutReadLimit, stdErrReadLimit, timeout,
					autokillSetup, RunCmdSystem.NO);
		}

		/**
		 * Ctor with autokillSetup set to {@link AutokillSetup#NO_AUTOKILL}.
		 * 
		 * @param log
		 *            Default {@link RunCmd#DEFAULT_LOG} is used
		 * @param cmd
		 *            Command to execute
		 * @param readStdOut
		 *            True - read stdOut
		 * @param readStdErr
		 *            True - read stdErr
		 * @param mergeStdErrToOutput
		 *            True - merge stdErr to stdOut
		 * @param stdOutReadLimit
		 *            Limit for read stdOut (-1 for no limit)
		 * @param stdErrReadLimit
		 *            Limit for read stdErr (-1 for no limit)
		 * @param timeout
		 *            Time out for waiting process to end
		 * @param system
		 *            System used for command execution
		 */
		public RunCmdCfg(Log log, String cmd, boolean readStdOut, boolean readStdErr, boolean mergeStdErrToOutput, int stdOutReadLimit,
				int stdErrReadLimit, long timeout, RunCmdSystem system) {
			this(log, cmd, readStdOut, readStdErr, mergeStdErrToOutput, stdOutReadLimit, stdErrReadLimit, timeout,
					AutokillSetup.NO_AUTOKILL, system);
		}

		/**
		 * Ctor with autokillSetup set and system set.
		 * 
		 * @param log
		 *            Default {@link RunCmd#DEFAULT_LOG} is used
		 * @param cmd
		 *            Command to execute
		 * @param readStdOut
		 *            True - read stdOut
		 * @param readStdErr
		 *            True - read stdErr
		 * @param mergeStdErrToOutput
		 *            True - merge stdErr to stdOut
		 * @param stdOutReadLimit
		 *            Limit for read stdOut (-1 for no limit)
		 * @param stdErrReadLimit
		 *            Limit for read stdErr (-1 for no limit)
		 * @param timeout
		 *            Time out for waiting process to end
		 * @param autokillSetup
		 *            Setup the autokill used for executing command
		 * @param system
		 *            System used for command execution
		 */
		public RunCmdCfg(Log log, String cmd, boolean readStdOut, boolean readStdErr, boolean mergeStdErrToOutput, int stdOutReadLimit,
				int stdErrReadLimit, long timeout, AutokillSetup autokillSetup, RunCmdSystem system) {
			this.log = log;
			this.cmd = cmd;
			this.readStdOut = readStdOut;
			this.readStdErr = readStdErr;
			this.mergeStdErrToOutput = mergeStdErrToOutput;
			this.stdOutReadLimit = stdOutReadLimit;
			this.stdErrReadLimit = stdErrReadLimit;
			this.timeout = timeout;
			this.autokillSetup = autokillSetup;
			this.system = system;
		}

		/**
		 * Convenience ctor to support shallow copying.
		 */
		public RunCmdCfg(RunCmdCfg s) {
			// The copy shares the same Log instance.
			this(s.log, s.cmd, s.readStdOut, s.readStdErr, s.mergeStdErrToOutput, s.stdOutReadLimit, s.stdErrReadLimit, s.timeout,
					s.autokillSetup, s.system);
		}

		public String getCmd() {
			return cmd;
		}

		public void setCmd(String s) {
			cmd = s;
		}

		public final Log getLog() {
			return log;
		}

		public final boolean isReadStdOut() {
			return readStdOut;
		}

		public final boolean isReadStdErr() {
			return readStdErr;
		}

		public final boolean isMergeStdErrToOutput() {
			return mergeStdErrToOutput;
		}

		public final long getTimeout() {
			return timeout;
		}

		public final int getStdOutReadLimit() {
			return stdOutReadLimit;
		}

		public final int getStdErrReadLimit() {
			return stdErrReadLimit;
		}
		
		public final AutokillSetup getAutokillSetup() {
			return autokillSetup;
		}
		
		public final RunCmdSystem getSystem() {
			return system;
		}

	}

	/**
	 * Returned output container of called process.
	 */
	public static class RunCmdOutput {
		/**
		 * Integer.MIN_VALUE means no exit value was obtained.
		 */
		public int exitValue = Integer.MIN_VALUE;
		public String output = null;
		public String errorOutput = null;
		/**
		 * Only the watchdog sets this, when the timeout expires.
		 */
		public boolean interrupted = false;
	}
}
