/*
 * Sends a user-action record along each remote path and checks that it arrives. One record goes
 * over RPC to a local server, which writes it to the day's log file. The other goes as a syslog
 * datagram to a local UDP socket.
 */
package com.caltenia.log;

import static org.junit.Assert.assertTrue;

import com.caltenia.htmlgui.RPCServer;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.logging.Level;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.Test;

public class RemoteLogTest {

	@Test
	public void userActionGoesToTheLogServer() throws Exception {
		// Port 0 lets the server pick a free port; getURLBase then gives the address the handler
		// posts to.
		RPCServer server = new RPCServer(0, Collections.<String, String[]>emptyMap());
		server.start();
		try {
			ExtendedLogRecord record = new ExtendedLogRecord(Level.INFO, "remote action %s");
			record.setParameters(new Object[] { 7 });
			record.setLoggerName("remoteTest");
			record.setUserName("olga");
			// Publishing is queued, so the record arrives later; the loop polls the log file every
			// 100 ms, up to 100 times, which is about 10 s.
			new QueuedRemoteServerHandler(server.getURLBase()).publish(record);
			File file = new File(Log.getFileName("remoteTest", System.currentTimeMillis()));
			String text = "";
			for (int i = 0; i < 100 && !text.contains("remote action 7"); i++) {
				Thread.sleep(100);
				text = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
			}
			assertTrue(text, text.contains("remote action 7"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void userActionGoesToSyslog() throws Exception {
		try (DatagramSocket listener = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			// receive throws SocketTimeoutException after 10 s instead of hanging when nothing
			// arrives.
			listener.setSoTimeout(10000);
			// the handler's first start in this JVM (with the shipped settings) keeps its log4j logger
			Class.forName(SyslogUsersHandler.class.getName());
			((LoggerContext) LogManager.getContext()).getConfiguration().removeLogger("IMS-SyslogLogger");
			SyslogUsersHandler.Config cfg = SyslogUsersHandler.Config.readConfig();
			// The shipped settings are kept except for the port, which is pointed at the listener.
			cfg.port = listener.getLocalPort();
			SyslogUsersHandler.initialize(cfg);
			// The message format "changed %s" is filled with the last argument, and the code goes
			// in parentheses before it.
			SyslogUsersHandler.publish(null, "olga", "10.0.0.1", LogMessageType.NOTE.getValue(), Log.addCode("USER_MANAGE_PASSWD_CHANGED", "changed %s"), "the station");
			// A datagram longer than 2048 bytes would be cut to the buffer size.
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			listener.receive(p);
			String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
			assertTrue(msg, msg.contains("User olga at 10.0.0.1 : (USER_MANAGE_PASSWD_CHANGED) changed the station"));
		}
	}
}
