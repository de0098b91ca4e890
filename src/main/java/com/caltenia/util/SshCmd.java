package com.caltenia.util;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.caltenia.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Hashtable;

import org.apache.commons.io.IOUtils;

/**
 * Helper class for executing SecureShell commands.
 * 
 * <pre>
 * {@code
 * SshCmd s = new SshCmd(log, new Config(hostname, username, password, port, timeout));
 * String result = s.execute(cmd);
 * Integer exitCode = s.exitCode;
 * String error = s.err;
 * }
 * </pre>
 */
public class SshCmd {
	private static final Log DEFAULT_LOG = new Log(SshCmd.class.getSimpleName());
	protected Log log = null;

	/**
	 * exitCode and err are set by each execute call and reset to null on failure. Concurrent calls
	 * on one instance overwrite each other.
	 */
	public Integer exitCode = null;
	public String err = null;
	
	protected Config cfg = null;
	
	private static final int SSH_PORT = 22;	
	private static final int BUFF_SIZE = 1024;
	
	public static class Config {
		public String host;
		public String user;
		public String passw;

		/**
		 * A null port keeps 22, and a non-null timeout becomes the ConnectTimeout session setting.
		 */
		public Config(String host, String user, String passw, Integer port, Integer timeout) {
			this.host = host;
			this.user = user;
			this.passw = passw;
			if (port != null) {
				this.port = port;
			}
			this.connectionTimeout = timeout;
		}

		public int port = SSH_PORT;
		public Integer connectionTimeout = null;
		public String knownHosts = null;
	}
	
	public SshCmd() {
		this(null, null);
	}
	
	public SshCmd(Log log, Config cfg) {
		if (log != null) {
			this.log = log;
		} else {
			this.log = DEFAULT_LOG;
		}
		this.cfg = cfg;
	}
	
	public void setConfig(String host, String user, String passw, int port, Integer timeout) {
		this.cfg = new Config(host, user, passw, port, timeout);
	}
	
	/**
	 * Method to execute SecureShell command with default output on
	 * 
	 * @param cmd
	 *            SecureShell command to execute on remote host
	 * @return Result to {@link String}
	 */
	public String execute(String cmd) {
		return execute(cmd, true);
	}
	
	/**
	 * Method to execute SecureShell command.
	 * 
	 * @param cmd
	 *            SecureShell command to execute on remote host
	 * @param readOutput
	 *            Not used
	 * @return Result to {@link String}
	 */
	public String execute(String cmd, boolean readOutput) {
		Session session = null;
		Channel channel = null;
		try {
			if(cfg == null) {
				throw new Exception("Config is null");
			}
			JSch jsch = new JSch();
			if (cfg.knownHosts != null) {
				jsch.setKnownHosts(cfg.knownHosts);
			}
			session = jsch.getSession(cfg.user, cfg.host, cfg.port);
			session.setPassword(cfg.passw);
			Hashtable<String, String> config = new Hashtable<String, String>();
			// host keys are verified only when a known hosts file is configured
			config.put("StrictHostKeyChecking", cfg.knownHosts != null ? "yes" : "no");
			if (cfg.connectionTimeout != null) {
				config.put("ConnectTimeout", cfg.connectionTimeout.toString());
			}
			session.setConfig(config);
			session.connect();
			channel = session.openChannel("exec");
			((ChannelExec) channel).setCommand(cmd);
			// The input stream and error stream are set up before channel.connect(), so output
			// sent right after the command starts is captured.
			InputStream inStream = channel.getInputStream();
			ByteArrayOutputStream errStream = new ByteArrayOutputStream();
			((ChannelExec) channel).setErrStream(errStream);
			channel.connect();
			StringBuilder resultIn = new StringBuilder();
			StringBuilder resultErr = new StringBuilder();
			// IOUtils.toString reads until end of stream. The loop repeats until the channel
			// reports closed, so late output is appended.
			do {
				resultIn.append(IOUtils.toString(inStream, Charset.defaultCharset()));
			} while (channel.isClosed() == false);
			resultErr.append(errStream.toString(Charset.defaultCharset().name()));
			// JSch reports -1 when no exit status was received.
			this.exitCode = channel.getExitStatus();
			this.err = resultErr.toString();
			return resultIn.toString();
		} catch (Exception e) {
			// Any failure, including a null config, returns null and clears exitCode and err.
			log.error(null, "Error by executing SecureShell command: %s", e.toString());
			log.exception("l(1)", e);
			this.exitCode = null;
			this.err = null;
			return null;
		} finally {
			if (channel != null) {
				channel.disconnect();
			}
			if (session != null) {
				session.disconnect();
			}
		}
	}
	
	/**
	 * Method to execute SecureShell command returns combined result.
	 * 
	 * @param cmd
	 *            SecureShell command to execute on remote host
	 * @return Result to {@link SshResult}
	 */
	public SshResult executeS(String cmd) {
		// Java evaluates arguments left to right, so execute finishes before err and exitCode are
		// read.
		return new SshResult(execute(cmd, true), err, exitCode);
	}
	
	/**
	 * Class to combined results
	 */
	public final class SshResult {
		private final String	in;
		private final String 	err;
		private final Integer	exitCode;
		
		public SshResult(final String in, final String err, final Integer exitCode) {
			this.in = in;
			this.err = err;
			this.exitCode = exitCode;
		}
		
		public String getIn() {
			return in;
		}
		
		public String getErr() {
			return err;
		}
		
		public Integer getExitCode() {
			return exitCode;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Output stream: ").append(in).append(", ")
					.append("Error output stream: ").append(err).append(", ")
					.append("Exit code: ").append(exitCode);
			return builder.toString();
		}
	}
}
