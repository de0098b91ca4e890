/*
 * Integration checks for the configuration layer: reports rendered to PDF and zip, form
 * descriptions built from annotations, parameter expressions applied to object copies, path access
 * into objects and XML, XSLT and Thymeleaf templates, shadow copies of config values, JavaScript
 * generation and item loading. Tests share process-wide state such as LocalSpace, the loader
 * registry and files under ../tomcat/webapps, while per-test files go into the JUnit temporary
 * folder. Target is the common test object that X2O maps to and from XML.
 */
package com.caltenia.xplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caltenia.agentspace.LocalSpace;
import com.caltenia.agentspace.agents.LoaderAgent;
import com.caltenia.communication2.CommunicationAgent;
import com.caltenia.communication2.Root;
import com.caltenia.ims.cfg.Station;
import com.caltenia.util.Pair;
import com.caltenia.util.TcpipRule;
import com.caltenia.util.thymeleaf.XmlTemplateEngine;
import com.caltenia.xplatform.loader.Loader;
import com.caltenia.xplatform.params.Params;
import com.caltenia.xplatform.rpc.Caller;
import com.caltenia.xplatform.rpc.HttpContextBridge;
import com.caltenia.xplatform.uniconf.ShadowConfig;
import com.caltenia.xplatform.uniconf.UniRef;
import com.caltenia.xplatform.uniconf.UniVar;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.thymeleaf.context.Context;

public class ConfigServicesTest {

	/**
	 * Fresh folder for each test, removed afterwards by JUnit.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Plain object whose field defaults feed the expected results, such as the 'n' in the
	 * parameter test.
	 */
	public static class Target {
		public Integer limit = 1;
		public String name = "n";
		public ArrayList<Pair<String, Integer>> pairs = new ArrayList<>();
	}

	@Test
	public void configReportMakesPdfsListsAndZips() throws Exception {
		// Puts a station and one link status into LocalSpace and registers a loader item for
		// c/Station; the report list below picks these up.
		Station station = new Station();
		station.stationName = "Test";
		LocalSpace.getInstance().write("c/Station", station);
		CommunicationAgent.BriefStatuses statuses = new CommunicationAgent.BriefStatuses();
		Root.BriefStatus brief = new Root.BriefStatus();
		brief.id = "link1";
		statuses.briefs = new Root.BriefStatus[] { brief };
		LocalSpace.getInstance().write("com2/briefStatuses", statuses);
		LoaderAgent.register(new LoaderAgent.Item("c/Station", "../cfg/station/station.xml", Station.class, false), null);

		// Calls run as an admin caller supplied by the bridge. The finally block clears it so
		// later tests start with none.
		HttpContextBridge.Context caller = new Caller("admin", "127.0.0.1", "admin");
		HttpContextBridge.set(() -> caller);
		try {
			// Each call returns the running count of data packs received, 1 then 2.
			assertEquals(1, ConfigReport.sendDataPack(0, "<html><body><h1>Station</h1>"));
			assertEquals(2, ConfigReport.sendDataPack(1, "<p>name = Test</p></body></html>"));
			// processConf returns a path below ../tomcat/webapps to a PDF, recognised by its %PDF
			// header.
			String url = ConfigReport.processConf("c/Station");
			byte[] pdf = Files.readAllBytes(new File("../tomcat/webapps/" + url).toPath());
			assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));

			// The list holds the LocalSpace key and a readable label for each link status, named
			// by its id.
			List<String> list = Arrays.asList(ConfigReport.getConfigList());
			assertTrue(list.toString(), list.contains("c/Station"));
			assertTrue(list.toString(), list.contains("Communication object link1"));

			// Two list packs are sent before cfgDownload, whose archive must then hold at least
			// two entries.
			ConfigReport.sendDataPackList(0, 0, "<html><body><p>one</p></body></html>");
			ConfigReport.sendDataPackList(1, 0, "<html><body><p>two</p></body></html>");
			String zip = ConfigReport.cfgDownload();
			try (ZipFile z = new ZipFile(new File("../tomcat/webapps/" + zip))) {
				assertTrue(z.size() >= 2);
			}
		} finally {
			HttpContextBridge.set(null);
		}
	}

	@Test
	public void confDescribesFieldsFromAnnotations() throws Exception {
		// The first description is TcpipRule itself as a composed type. Its allow field carries a
		// label, two allowed values and a default taken from annotations, and later entries
		// describe the referenced IP rule classes.
		Conf.ConfField[] fields = Conf.getFields(TcpipRule.class.getName());
		Conf.ConfField rule = fields[0];
		assertEquals(Conf.ConfField.Type.COMPOSED, rule.type);
		Conf.ConfField allow = null;
		for (Conf.ConfField f : rule.fields) {
			if ("allow".equals(f.fieldName)) allow = f;
		}
		assertEquals("Rule type", allow.label);
		assertEquals(2, allow.restriction.enumeration.size());
		assertEquals("true", allow.defaultValue);
		assertTrue(fields.length > 1);   // the IP rule configurations referenced
		try {
			Conf.getFields("../x");
			fail();
		} catch (IllegalStateException e) {
			// outside ../cfg/conf
		}
	}

	@Test
	public void paramsWriteExpressionResultsAtPaths() throws Exception {
		// k's expression doubles its value, and because the apply has no expression of its own,
		// the result 10 goes to limit.
		Params.ParamDef def = new Params.ParamDef();
		def.id = "k";
		def.valueXclass = "Integer";
		def.expr = "k * 2";
		Params.ParamApply toLimit = new Params.ParamApply();
		toLimit.path = "limit";
		Params.ParamApply toName = new Params.ParamApply();
		toName.path = "name";
		// The apply expression sees the parameter as value and the current name under defVar old.
		// max(1, 3) is 3, str renders it as 3.0, and old is 'n', giving '3.0n'.
		toName.expr = "str(max(value, 3)) + old";
		toName.defVar = "old";
		def.applies = new Params.ParamApply[] { toLimit };
		Params.ParamDef second = new Params.ParamDef();
		second.id = "m";
		second.valueXclass = "Integer";
		second.applies = new Params.ParamApply[] { toName };
		Params.Param k = new Params.Param();
		k.id = "k";
		k.intValue = 5;
		Params.Param m = new Params.Param();
		m.id = "m";
		m.intValue = 1;
		Target t = new Target();
		t.limit = 1;
		// The result is a changed copy, so t.limit stays 1.
		Target out = Params.cloneAndApplyParams(t, new Params.ParamDef[] { def, second }, new Params.Param[] { k, m });
		assertEquals(1, t.limit.intValue());
		assertEquals(10, ((Number) XAccess.getObject(out, "limit")).intValue());
		assertEquals("3.0n", out.name);
		// A parameter without a ParamDef is rejected with an XException naming its id.
		try {
			Params.Param undeclared = new Params.Param();
			undeclared.id = "z";
			undeclared.intValue = 1;
			Params.cloneAndApplyParams(t, new Params.ParamDef[] { def }, new Params.Param[] { undeclared });
			fail();
		} catch (XException e) {
			assertTrue(e.getMessage().contains("z"));
		}
	}

	@Test
	public void xaccessGetsAndSetsOnObjectsAndXml() throws Exception {
		Target t = new Target();
		t.pairs.add(new Pair<>("a", 1));
		t.pairs.add(new Pair<>("b", 2));
		// The predicate selects the pair whose a equals 'b' and reads its b.
		assertEquals(2, XAccess.getObject(t, "pairs/[a='b']/b"));
		XAccess.setObject(t, 20, "pairs/2/b");   // indexes from 1
		assertEquals(Integer.valueOf(20), t.pairs.get(1).b);
		Document doc = X2O.mapToDocument(t);
		// The normalized XML accepts the same paths for reading and writing text, and mapping it
		// back carries the new value into the object.
		Document normal = new XMapper().normalizeDocument(doc);
		assertEquals("20", XAccess.getStringFragment(normal, "pairs/2/b"));
		XAccess.setStringFragment(normal, "30", "pairs/2/b");
		assertEquals(Integer.valueOf(30), ((Target) X2O.mapFromXML(normal)).pairs.get(1).b);
	}

	@Test
	public void xsltFunctionsInAConfigStylesheet() throws Exception {
		// The data file supplies the name that the stylesheet reads.
		File data = tmp.newFile("data.xml");
		Target t = new Target();
		t.name = "from data";
		X2O.mapToXML(data, t);
		File xsl = tmp.newFile("cfg.xml");
		// The x prefix binds the Xalan Java extension namespace to the Xslt class. document reads
		// the name field from data.xml, xml2java and java2xml turn it into an object and back into
		// a name element, and the literal root element carries xclass and limit.
		Files.write(xsl.toPath(), ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
				+ " xmlns:x=\"http://xml.apache.org/xalan/java/com.caltenia.xplatform.xslt.Xslt\">"
				+ "<xsl:template match=\"/\"><x xclass=\"" + Target.class.getName() + "\" limit=\"7\">"
				+ "<xsl:copy-of select=\"x:java2xml(x:xml2java(x:document('" + data.getPath() + "', 'name')), 'name')\"/>"
				+ "</x></xsl:template></xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
		// Mapping from the stylesheet file applies it, yielding a Target with limit 7 and the name
		// taken from data.xml.
		Target back = X2O.mapFromXML(xsl);
		assertEquals(7, back.limit.intValue());
		assertEquals("from data", back.name);
	}

	@Test
	public void xmlTemplateEngineRendersATemplate() throws Exception {
		File template = tmp.newFile("t.xml");
		Files.write(template.toPath(), "<report xmlns:th=\"http://www.thymeleaf.org\"><name th:text=\"${name}\">x</name></report>"
				.getBytes(StandardCharsets.UTF_8));
		Context ctx = new Context();
		// th:text escapes markup, so < and > in the value come out as &lt; and &gt;.
		ctx.setVariable("name", "Test <1>");
		StringWriter out = new StringWriter();
		XmlTemplateEngine.get().process(template.getPath(), ctx, out);
		assertTrue(out.toString(), out.toString().contains("<name>Test &lt;1&gt;</name>"));
	}

	@Test
	public void shadowConfigStoresAndRestores() throws Exception {
		File cfg = tmp.newFile("cfg.xml");
		Target t = new Target();
		t.limit = 3;
		X2O.mapToXML(cfg, t);
		File refs = tmp.newFile("refs.xml");
		// One reference to the limit field of cfg.xml. store copies its current value, 3, into the
		// shadow file, whose folder does not exist yet.
		X2O.mapToXML(refs, new com.caltenia.xplatform.uniconf.UniRef[] { new com.caltenia.xplatform.uniconf.UniRef(cfg.getPath(), "limit") });
		File shadow = new File(tmp.getRoot(), "shadow/shadow.xml");
		ShadowConfig.main(new String[] { "store", refs.getPath(), shadow.getPath() });
		t.limit = 99;
		t.name = "changed";
		X2O.mapToXML(cfg, t);
		// restore writes back only the referenced field: limit returns to 3 while the name change
		// stays.
		ShadowConfig.main(new String[] { "restore", shadow.getPath() });
		Target back = X2O.mapFromXML(cfg);
		assertEquals(3, back.limit.intValue());
		assertEquals("changed", back.name);

		// The first reference points at a file that does not exist. save reports false, yet the
		// value still reaches the existing file.
		UniVar var = new UniVar(new UniRef[] { new UniRef(new File(tmp.getRoot(), "missing.xml").getPath(), "limit"),
				new UniRef(cfg.getPath(), "limit") }, null, null, null);
		var.setValue("7");
		assertFalse(var.save());
		assertEquals(7, ((Target) X2O.mapFromXML(cfg)).limit.intValue());
	}

	@Test
	public void o2jsWritesConstructorsAndMapToJsBuildsObjects() throws Exception {
		// Generates Pair.js under ../tomcat/webapps/ims/js/util: a constructor named after the
		// class with dots turned into underscores, fields set to null, and xclass on the
		// prototype.
		O2JS.main(new String[] { Pair.class.getName() });
		String js = new String(Files.readAllBytes(new File("../tomcat/webapps/ims/js/util/Pair.js").toPath()), StandardCharsets.UTF_8);
		assertTrue(js, js.startsWith("function com_caltenia_util_Pair() {"));
		assertTrue(js, js.contains("this.a = null;"));
		assertTrue(js, js.contains("com_caltenia_util_Pair.prototype.xclass = \"com.caltenia.util.Pair\";"));

		// mapToJS emits code that builds the object with that constructor and assigns each field,
		// with strings quoted and numbers bare.
		String code = new XMapper().mapToJS(new Pair<>("k", 5));
		assertTrue(code, code.contains("new com_caltenia_util_Pair()"));
		assertTrue(code, code.contains(".a=\"k\";"));
		assertTrue(code, code.contains(".b=5;"));
	}

	@Test
	public void loaderRegistersThroughLoaderAgent() throws Exception {
		File file = tmp.newFile("loaded.xml");
		Target t = new Target();
		t.limit = 4;
		X2O.mapToXML(file, t);
		// Registration returns an instance whose read gives the file's object. updateConfig writes
		// the new limit both to the file and to LocalSpace under the item key.
		Loader.ItemInstance instance = Loader.register(Loader.newItem("test/loaded", file.getPath(), Target.class, true));
		assertEquals(4, ((Target) instance.read()).limit.intValue());
		assertTrue(Loader.updateConfig("test/loaded", 8, "limit"));
		assertEquals(8, ((Target) X2O.mapFromXML(file)).limit.intValue());
		assertEquals(8, ((Target) LocalSpace.getInstance().read("test/loaded")).limit.intValue());
		assertNotNull(instance.getLog());
	}
}
