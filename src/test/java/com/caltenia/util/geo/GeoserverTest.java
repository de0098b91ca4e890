/*
 * Checks GeoServer REST clients against a loopback HttpServer that records each request and
 * answers with fixed status codes, plus the colour map converters. startGeoserver opens the server
 * on a free port before each test, and stopGeoserver shuts it after. The uploader test checks the
 * exact sequence of recorded requests. The deleter test also needs the "test" database pool and
 * ../cfg/station/GeoserverDeleter.xml.
 */
package com.caltenia.util.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caltenia.database.DBConnection;
import com.caltenia.database.DBPoolConnection;
import com.caltenia.envidb.objectiveanalysis.colorgradient.Color;
import com.caltenia.envidb.objectiveanalysis.colorgradient.ColorGradient;
import com.caltenia.log.Log;
import com.caltenia.util.geo.rest.BasicXMLGeoserverUploader;
import com.caltenia.util.geo.rest.CoveragestorePurge;
import com.caltenia.util.geo.rest.IResponse;
import com.caltenia.util.geo.rest.deleter.Deleter;
import com.caltenia.util.geo.rest.deleter.DeleterException;
import com.caltenia.util.geo.rest.deleter.DeleterFactory;
import com.caltenia.util.geo.rest.deleter.Layer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeoserverTest {

	/** A request as the loopback GeoServer saw it. */
	static class Request {
		String method, uri, contentType, body, user;
	}

	private HttpServer server;
	/**
	 * Synchronized because the handler adds requests on server threads while the test thread reads
	 * them.
	 */
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	private String url;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void startGeoserver() throws Exception {
		// Port 0 lets the system choose a free port, which is read back into url after start.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/geoserver/", ex -> {
			Request r = new Request();
			r.method = ex.getRequestMethod();
			r.uri = ex.getRequestURI().toString();
			r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
			// ISO-8859-1 maps each byte to one char, so binary bodies can be compared as strings,
			// such as "II*\0".
			r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			// substring(6) skips the "Basic " prefix, leaving the decoded "user:password".
			r.user = auth == null ? null : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
			requests.add(r);
			// && binds tighter than ||: a URI containing "missing" gets 404; a PUT to
			// file.geotiff, or any POST, gets 201; everything else gets 200.
			int code = r.uri.contains("missing") ? 404 : "PUT".equals(r.method) && r.uri.contains("file.geotiff") || "POST".equals(r.method) ? 201 : 200;
			byte[] answer = (code == 404 ? "No such layer" : "").getBytes(StandardCharsets.UTF_8);
			// Length -1 tells HttpExchange there is no body; 0 would mean chunked.
			ex.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/geoserver/";
	}

	@After
	public void stopGeoserver() {
		server.stop(0);
	}

	@Test
	public void uploaderSendsItsRequests() throws Exception {
		BasicXMLGeoserverUploader up = new BasicXMLGeoserverUploader(url, "admin", "pw", "ims");
		File tif = tmp.newFile("a.tif");
		// The little-endian TIFF header bytes, so the upload body can be checked byte for byte.
		Files.write(tif.toPath(), new byte[] { 'I', 'I', 42, 0 });
		up.uploadGeotiff(tif.getPath(), "store", "layer");
		up.setTitle("Temperature", "store", "layer");
		up.setStyle("temp", "layer");
		up.setCoverageAttributes("T", 3600000L, "store", "layer");
		up.publishDataset("shapes", "roads");
		up.setTimeDimension("shapes", "roads", 60000L);
		IResponse deleted = up.deleteCoverage("store", Optional.of(CoveragestorePurge.ALL), Optional.of(Boolean.TRUE));
		IResponse missing = up.deleteLayer("missing", Optional.empty());

		// Eight calls and eight requests: each call is expected to send exactly one request.
		assertEquals(8, requests.size());
		Request put = requests.get(0);
		assertEquals("PUT", put.method);
		assertEquals("/geoserver/rest/workspaces/ims/coveragestores/store/file.geotiff?configure=first&coverageName=layer", put.uri);
		assertEquals("image/tiff", put.contentType);
		assertEquals("II*\0", put.body);
		assertEquals("admin:pw", put.user);
		assertEquals("/geoserver/rest/workspaces/ims/coveragestores/store/coverages/layer.xml", requests.get(1).uri);
		assertEquals("<coverage><title>Temperature</title></coverage>", requests.get(1).body);
		assertEquals("/geoserver/rest/layers/layer.xml", requests.get(2).uri);
		assertEquals("<layer><defaultStyle><name>temp</name></defaultStyle></layer>", requests.get(2).body);
		// The resolution, 3600000 ms, is sent as a plain number.
		assertTrue(requests.get(3).body.contains("<resolution>3600000</resolution>"));
		assertEquals("POST", requests.get(4).method);
		assertEquals("/geoserver/rest/workspaces/ims/datastores/shapes/featuretypes", requests.get(4).uri);
		assertEquals("/geoserver/rest/workspaces/ims/datastores/shapes/featuretypes/roads", requests.get(5).uri);
		assertEquals("DELETE", requests.get(6).method);
		assertEquals("/geoserver/rest/workspaces/ims/coveragestores/store?purge=all&recurse=true", requests.get(6).uri);
		assertEquals(200, deleted.getCode());
		assertEquals(404, missing.getCode());
		assertEquals("No such layer", missing.getOutput());
	}

	/**
	 * Drops the table first so that reruns start from a fresh one.
	 */
	private static void createTable(String name) throws Exception {
		DBConnection conn = DBPoolConnection.get("test");
		conn.executeUpdate("DROP TABLE IF EXISTS " + name);
		conn.executeUpdate("CREATE TABLE " + name + " (id INTEGER)");
		conn.commit();
		DBPoolConnection.release(conn, "test");
	}

	private static boolean tableExists(String name) throws Exception {
		DBConnection conn = DBPoolConnection.get("test");
		try {
			return conn.tableExist(name);
		} finally {
			DBPoolConnection.release(conn, "test");
		}
	}

	@Test
	public void deleterRemovesRasterAndVectorLayers() throws Exception {
		File dataDir = tmp.newFolder("data");
		File layerDir = new File(dataDir, "ims/radar");
		layerDir.mkdirs();
		Files.write(new File(layerDir, "radar.tif").toPath(), new byte[] { 1 });
		createTable("radar");
		createTable("roads");
		// Takes the shipped config and swaps its server URL and data path for the loopback server
		// and the temporary folder. If the file's strings differ, replace changes nothing.
		String cfg = new String(Files.readAllBytes(new File("../cfg/station/GeoserverDeleter.xml").toPath()), StandardCharsets.UTF_8)
				.replace("http://127.0.0.1:8080/geoserver/", url).replace("/opt/geoserver_data/data/", dataDir.getPath());
		File cfgFile = tmp.newFile("deleter.xml");
		Files.write(cfgFile.toPath(), cfg.getBytes(StandardCharsets.UTF_8));
		Deleter deleter = DeleterFactory.createDeleter(cfgFile.getPath(), new Log("GeoserverDeleter"));

		deleter.delete(new Layer("radar", "raster"));
		// A raster delete purges the coverage store, removes its folder on disk and drops its
		// table.
		assertEquals("/geoserver/rest/workspaces/ims/coveragestores/radar?purge=all&recurse=true", requests.get(0).uri);
		assertFalse(layerDir.exists());
		assertFalse(tableExists("radar"));

		deleter.delete(new Layer("roads", "vector"));
		assertEquals("/geoserver/rest/workspaces/ims/layers/roads?recurse=true", requests.get(1).uri);
		assertFalse(tableExists("roads"));

		deleter.delete(new Layer("missing", "vector"));   // 404: a warning only
		deleter.delete(new Layer("x", "unknown"));        // no matcher: a warning only
		// The missing layer still sends one request, answered with 404; the unknown type sends
		// none.
		assertEquals(3, requests.size());

		// With the server stopped, the connection fails, and the deleter must raise a
		// DeleterException that names the layer.
		server.stop(0);
		try {
			deleter.delete(new Layer("roads", "vector"));
			fail();
		} catch (DeleterException e) {
			assertTrue(e.getMessage().contains("roads"));
		}
	}

	@Test
	public void colorMapConversions() {
		ColorGradient g = new ColorGradient();
		g.colors = new Color[] { new Color(0, 0, 255), new Color(0, 255, 0), new Color(255, 0, 0) };
		// Three colours with two intervals; the expected output also has a third quantity, 5, that
		// is not in the intervals.
		g.intervals = new Double[] { 1.0, 2.5 };
		EnviDBColorGradientConverter c = new EnviDBColorGradientConverter(g);
		assertEquals("<ColorMapEntry quantity='1' color='#0000ff' label=\"1mm\" />\n"
				+ "<ColorMapEntry quantity='2.5' color='#00ff00' label=\"2.5mm\" />\n"
				+ "<ColorMapEntry quantity='5' color='#ff0000' label=\"5mm\" />\n", c.toGeoserverColorMap("mm"));
		assertEquals("<ogc:Literal>1</ogc:Literal>\n<ogc:Literal>2.5</ogc:Literal>\n<ogc:Literal>5</ogc:Literal>\n", c.toGeoserverContourLevels());
		// One tab-separated line per colour: value, then red, green and blue.
		assertEquals("1\t0\t0\t255\n2.5\t0\t255\t0\n5\t255\t0\t0\n", c.toGdalDemTextFile());
		g.intervals = new Double[] { 1.0 };
		try {
			c.toGdalDemTextFile();
			fail();
		} catch (IllegalArgumentException e) {
			// three colors need two intervals
		}

		GeoserverColorSchemeConverter s = new GeoserverColorSchemeConverter(Arrays.asList(
				"<ColorMapEntry color=\"#0000FF\" quantity=\"0\"/>",
				"<ColorMapEntry color=\"#00FF00\" quantity=\"10\"/>",
				"<ColorMapEntry color=\"#FF0000\" quantity=\"20\"/>"));
		// Each entry becomes "value r g b alpha". After every entry but the last, a line at value
		// + 0.001 with the next colour makes the colour change sharp, not blended. "nv 0 0 0 0"
		// makes no-data transparent.
		assertEquals("0.0 0 0 255 255\n0.001 0 255 0 255\n10.0 0 255 0 255\n10.001 255 0 0 255\n20.0 255 0 0 255\nnv 0 0 0 0\n",
				s.toGdalDemScheme());
		try {
			new GeoserverColorSchemeConverter(Arrays.asList("<ColorMapEntry quantity='1'/>"));
			fail();
		} catch (IllegalArgumentException e) {
			// single quotes are not read
		}
	}
}
