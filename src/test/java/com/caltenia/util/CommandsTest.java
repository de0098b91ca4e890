/*
 * Exercises process, SSH, packing, XML, SOAP, image and remote-iteration helpers against real
 * local resources: a bash process, an SSH server on loopback, temporary folders, a CXF endpoint
 * and RPC requests. Several tests reach files through the relative path ../tomcat/webapps, so they
 * expect the working directory to sit beside that folder. The SSH and SOAP tests start a server
 * first and stop it in a finally block, so a failed assertion does not leave it bound.
 */
package com.caltenia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caltenia.log.Log;
import com.caltenia.util.RunCmd.RunCmdCfg;
import com.caltenia.util.RunCmd.RunCmdOutput;
import com.caltenia.util.pack.PackUtil;
import com.caltenia.xplatform.rpc.RPCRequest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.jws.WebService;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.headers.Header;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.endpoint.Server;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.Test;
import org.w3c.dom.Element;

public class CommandsTest {

	/**
	 * Single log handed to every helper under test.
	 */
	private static final Log LOG = new Log("CommandsTest");

	@Test
	public void runCmdOutputTimeoutAndLimit() throws Exception {
		// The BASH system lets the command use shell syntax such as ; and >&2. Standard output and
		// standard error come back separately with exit code 3, and interrupted stays false
		// because the run ends long before the 10000 in the last argument.
		RunCmdOutput out = RunCmd.execute(new RunCmdCfg(LOG, "echo hello; echo oops >&2; exit 3", true, true, false, -1, -1, 10000,
				RunCmdCfg.RunCmdSystem.BASH));
		assertEquals("hello\n", out.output);
		assertEquals("oops\n", out.errorOutput);
		assertEquals(3, out.exitValue);
		assertFalse(out.interrupted);

		// With 500 as the last argument, the 20-second sleep is cut off: the result is flagged
		// interrupted and the call returns well before the sleep would end.
		long start = System.currentTimeMillis();
		out = RunCmd.execute(new RunCmdCfg(LOG, "sleep 20", true, true, false, -1, -1, 500));
		assertTrue(out.interrupted);
		assertTrue(System.currentTimeMillis() - start < 10000);

		// seq prints hundreds of kilobytes. Passing 10 where the other calls pass -1 caps the
		// captured output, which is cut short and marked with a trailing '...', while the exit
		// code still reads 0.
		out = RunCmd.execute(new RunCmdCfg(LOG, "seq 1 100000", true, true, false, 10, -1, 10000));
		assertTrue(out.output.endsWith("..."));
		assertTrue(out.output.length() < 2000);
		assertEquals(0, out.exitValue);
	}

	@Test
	public void sshCommandOnTheLoopbackServer() throws Exception {
		// Port 0 lets the server pick a free port, which getPort reads back.
		// ProcessShellCommandFactory runs each received command as a local process, so the
		// commands below need a POSIX shell.
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Only user ims with password secret is accepted, which the second half uses to force a
		// failed login.
		sshd.setPasswordAuthenticator((user, password, session) -> "ims".equals(user) && "secret".equals(password));
		sshd.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
		sshd.start();
		try {
			SshCmd ssh = new SshCmd(LOG, new SshCmd.Config("127.0.0.1", "ims", "secret", sshd.getPort(), 10000));
			// execute returns standard output, leaving standard error in err and the remote exit
			// status in exitCode.
			assertEquals("out\n", ssh.execute("sh -c 'echo out; echo err >&2; exit 4'"));
			assertEquals("err\n", ssh.err);
			assertEquals(Integer.valueOf(4), ssh.exitCode);

			// setConfig reuses the same instance with a wrong password. execute then yields null,
			// and exitCode is reset to null rather than keeping the 4 from the previous run.
			ssh.setConfig("127.0.0.1", "ims", "wrong", sshd.getPort(), 10000);
			assertNull(ssh.execute("echo out"));
			assertNull(ssh.exitCode);
		} finally {
			sshd.stop();
		}
	}

	@Test
	public void packFilesObjectsAndUrls() throws Exception {
		File dir = Files.createTempDirectory("pack").toFile();
		File a = new File(dir, "a.txt");
		Files.write(a.toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
		// zipFiles returns a web path under ims/data/tmp, while the archive itself lies below
		// ../tomcat/webapps. The entry is stored relative to dir, so a.txt carries no folder.
		String url = PackUtil.zipFiles(new String[] { a.getPath() }, dir.getPath());
		assertTrue(url.startsWith("ims/data/tmp/pack"));
		File zip = new File("../tomcat/webapps/ims/data/tmp", url.substring("ims/data/tmp/".length()));
		try (ZipFile z = new ZipFile(zip)) {
			assertEquals("a.txt", z.entries().nextElement().getName());
		}

		// cfgDownload packs the configuration tree, so the archive must hold the station file at
		// its path below opt/ims/cfg.
		String cfgUrl = PackUtil.cfgDownload();
		try (ZipFile z = new ZipFile(new File("../tomcat/webapps/ims/data/tmp", cfgUrl.substring("ims/data/tmp/".length())))) {
			assertTrue(z.getEntry("opt/ims/cfg/station/station.xml") != null);
		}

		// zipObject serializes the list into dir. Dropping the first two characters of the
		// returned path leaves the file name, and both the path reader and the URL reader turn
		// that file back into an equal list.
		String objUrl = PackUtil.zipObject(new ArrayList<>(Arrays.asList("x", "y")), dir.getPath(), "u");
		assertEquals(Arrays.asList("x", "y"), PackUtil.unzipObject(new File(dir, objUrl.substring(2)).getPath()));
		assertEquals(Arrays.asList("x", "y"), PackUtil.unzipObjectFromURL(new File(dir, objUrl.substring(2)).toURI().toString()));
		// A commons-lang3 Pair is serializable but lies outside the accepted packages, so reading
		// it back must fail with InvalidClassException instead of returning the object.
		String pairUrl = PackUtil.zipObject(org.apache.commons.lang3.tuple.Pair.of("x", "y"), dir.getPath(), "u");
		try {
			PackUtil.unzipObjectFromURL(new File(dir, pairUrl.substring(2)).toURI().toString());
			fail("a class outside the Java and project packages was read");
		} catch (java.io.InvalidClassException e) {
			// refused by the filter
		}

		// Unpacking the first archive into a new folder recreates a.txt with its bytes.
		File target = new File(dir, "out");
		PackUtil.unzipFileFromURL(zip.toURI().toString(), target);
		assertEquals("alpha", new String(Files.readAllBytes(new File(target, "a.txt").toPath()), StandardCharsets.UTF_8));

		// An entry named ../escaped.txt would land in dir itself, one level above target. The
		// unpack must throw IOException and leave no such file behind.
		File evil = new File(dir, "evil.zip");
		try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(evil))) {
			zout.putNextEntry(new ZipEntry("../escaped.txt"));
			zout.write(1);
		}
		try {
			PackUtil.unzipFileFromURL(evil.toURI().toString(), target);
			fail("an entry out of its folder was unpacked");
		} catch (java.io.IOException e) {
			assertFalse(new File(dir, "escaped.txt").exists());
		}
	}

	/**
	 * JAXB root bound in the order namespace. quantity is kept as text, so the schema rather than
	 * the Java type decides which values pass.
	 */
	@XmlRootElement(name = "order", namespace = "urn:test:order")
	public static class Order {
		@XmlElement(namespace = "urn:test:order")
		public String quantity;
	}

	@Test
	public void xmlWithAnImportingSchemaFromTheClasspath() throws Exception {
		String xml = "<order xmlns=\"urn:test:order\"><quantity>5</quantity></order>";
		// The schema is loaded from the classpath folder xsd. Both unmarshal and marshal use it,
		// and the imported type rejects -5 with a JAXBException.
		Order order = XmlUtils.unmarshal(LOG, xml, Order.class, "xsd", "order.xsd", Order.class);
		assertEquals("5", order.quantity);
		assertTrue(XmlUtils.marshal(LOG, order, "xsd", "order.xsd", Order.class).contains("<quantity>5</quantity>"));
		try {
			XmlUtils.unmarshal(LOG, xml.replace(">5<", ">-5<"), Order.class, "xsd", "order.xsd", Order.class);
			fail("a quantity below 1 passed the imported type");
		} catch (JAXBException e) {
			// refused by the schema
		}
	}

	@WebService
	public interface Echo {
		String echo(String text);
	}

	/**
	 * Endpoint that echoes its input followed by each SOAP header as name=text and then the HTTP
	 * basic credentials, so one reply shows everything the client sent.
	 */
	@WebService(endpointInterface = "com.caltenia.util.CommandsTest$Echo")
	public static class EchoImpl implements Echo {
		@javax.annotation.Resource
		WebServiceContext context;

		@SuppressWarnings("unchecked")
		public String echo(String text) {
			MessageContext mc = context.getMessageContext();
			StringBuilder sb = new StringBuilder(text);
			for (Header h : (List<Header>) mc.get(Header.HEADER_LIST)) {
				sb.append(' ').append(h.getName().getLocalPart()).append('=').append(((Element) h.getObject()).getTextContent());
			}
			// The policy read from the message context holds the user and password of the HTTP
			// basic authentication.
			AuthorizationPolicy auth = (AuthorizationPolicy) mc.get(AuthorizationPolicy.class.getName());
			return sb.append(" basic=").append(auth.getUserName()).append(':').append(auth.getPassword()).toString();
		}
	}

	@Test
	public void ims4ConnectorClientSendsHeadersAndCredentials() throws Exception {
		JaxWsServerFactoryBean sf = new JaxWsServerFactoryBean();
		sf.setServiceClass(Echo.class);
		sf.setServiceBean(new EchoImpl());
		// The server is published at the same URL that Ims4ConnectorUtils builds for /echo, so the
		// client reaches it once its address is rewritten.
		sf.setAddress(Ims4ConnectorUtils.getUrl("/echo").toExternalForm());
		Server server = sf.create();
		try {
			JaxWsProxyFactoryBean pf = new JaxWsProxyFactoryBean();
			pf.setServiceClass(Echo.class);
			// The placeholder address is never contacted: setEndpointAddress replaces it with the
			// connector URL for /echo. setAuthentication adds three headers plus basic
			// credentials, all of which appear in the expected reply.
			pf.setAddress("http://127.0.0.1:1/unused");
			Echo port = (Echo) pf.create();
			Ims4ConnectorUtils.setEndpointAddress(port, "/echo");
			Ims4ConnectorUtils.setAuthentication(port);
			assertEquals("hi appTenant=default appUsername=ims appPassword=ims basic=ims:ims", port.echo("hi"));
		} finally {
			server.destroy();
		}
	}

	@Test
	public void pngAndRemoteIterator() throws Exception {
		// A 3x2 ARGB image with one pixel set and every other pixel left at 0. The PNG round trip
		// must preserve both the set value, including its alpha byte, and the fully transparent
		// zero.
		BufferedImage img = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(1, 1, 0x80ff0000);
		File png = File.createTempFile("img", ".png");
		assertTrue(ImageUtils.write(img, "png", png));
		BufferedImage back = ImageUtils.read(png);
		assertEquals(0x80ff0000, back.getRGB(1, 1));
		assertEquals(0, back.getRGB(0, 0));

		// Five elements in bunches of 2. The constructor already fills the first bunch and
		// registers the iterator under uuid for later RPC calls.
		RemoteIterator<Integer> it = new RemoteIterator<>(new Integer[] { 1, 2, 3, 4, 5 }, 2, 60000);
		assertArrayEquals(new Integer[] { 1, 2 }, it.bunch);
		String uuid = it.uuid;
		// Each next call by uuid through RPCRequest returns the iterator holding the following
		// bunch: 3,4, then the single 5 with hasNext false. Once the iterator is exhausted, the
		// same call yields a null result.
		RemoteIterator<?> r = (RemoteIterator<?>) new RPCRequest(RemoteIterator.class.getName(), "next", uuid, new Object[0]).exec().result;
		assertArrayEquals(new Integer[] { 3, 4 }, r.bunch);
		r = (RemoteIterator<?>) new RPCRequest(RemoteIterator.class.getName(), "next", uuid, new Object[0]).exec().result;
		assertArrayEquals(new Integer[] { 5 }, r.bunch);
		assertFalse(r.hasNext);
		assertNull(new RPCRequest(RemoteIterator.class.getName(), "next", uuid, new Object[0]).exec().result);
	}
}
