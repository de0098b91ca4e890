/*
 * Tests the XML object mapping in `X2O`: a round trip of `Sample` through a string and a file,
 * include instructions, configs written as XSL stylesheets, static defaults, deep clones, and
 * errors on broken or mistyped input. `Sample` gathers primitive, boxed, enum, date, list, map,
 * nested, array and Object-typed fields, so that one round trip covers them all. Its transient
 * flag shows whether loading called `xInitialize`.
 */
package com.caltenia.xplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class X2OTest {
	public enum Color { RED, GREEN }

	public static class Inner {
		public String name;
		public Inner() {}
		public Inner(String name) { this.name = name; }
	}

	/**
	 * `limitDefault` is the static value that `setDefaults` is expected to copy into the null
	 * `limit`; `initialized` is transient, so only `xInitialize` can set it after a load.
	 */
	public static class Sample implements XInitializable {
		public int count;
		public Double ratio;
		public boolean flag;
		public String text;
		public Color color;
		public Date when;
		public ArrayList<Integer> numbers;
		public HashMap<String, Inner> inners;
		public Inner inner;
		public String nothing;
		public Object any;
		public String[] names;
		public Integer limit;
		public static final Integer limitDefault = 42;
		public transient boolean initialized;

		public void xInitialize() { initialized = true; }
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Sample sample() {
		Sample s = new Sample();
		s.count = 7;
		s.ratio = 0.25;
		s.flag = true;
		// Contains the XML special characters <, >, & and a quote, so escaping must survive the
		// round trip.
		s.text = "a <b> & \"c\"";
		s.color = Color.GREEN;
		// The 123 ms part checks that millisecond precision is kept.
		s.when = new Date(1700000000123L);
		s.numbers = new ArrayList<>(Arrays.asList(1, 2, 3));
		s.inners = new HashMap<>();
		s.inners.put("k", new Inner("v"));
		s.inner = new Inner("nested");
		// An Object-typed field holding an enum must come back with its runtime type.
		s.any = Color.RED;
		s.names = new String[] { "x", "y" };
		return s;
	}

	private static void assertSample(Sample back) {
		assertEquals(7, back.count);
		assertEquals(0.25, back.ratio, 0);
		assertTrue(back.flag);
		assertEquals("a <b> & \"c\"", back.text);
		assertEquals(Color.GREEN, back.color);
		assertEquals(1700000000123L, back.when.getTime());
		assertEquals(Arrays.asList(1, 2, 3), back.numbers);
		assertEquals("v", back.inners.get("k").name);
		assertEquals("nested", back.inner.name);
		assertNull(back.nothing);
		assertEquals(Color.RED, back.any);
		assertEquals(Arrays.asList("x", "y"), Arrays.asList(back.names));
		assertTrue(back.initialized);
	}

	@Test
	public void roundTripInStringAndFile() throws Exception {
		String xml = X2O.mapToXML(sample());
		// The string form is read back through a `Reader`.
		assertSample((Sample) X2O.mapFromXML(new java.io.StringReader(xml)));

		File file = tmp.newFile("sample.xml");
		X2O.mapToXML(file, sample());
		Sample back = X2O.mapFromXML(file);
		assertSample(back);
	}

	@Test
	public void includeIsExpandedOnLoad() throws Exception {
		File part = tmp.newFile("part.xml");
		X2O.mapToXML(part, new Inner("included"));
		File main = tmp.newFile("main.xml");
		// The include processing instruction names the file and the field; the object read from
		// part.xml becomes `inner`.
		Files.write(main.toPath(), ("<x xclass=\"" + Sample.class.getName() + "\" count=\"3\">"
			+ "<?include href=\"" + part.getPath() + "\" name=\"inner\"?></x>").getBytes(StandardCharsets.UTF_8));
		Sample back = X2O.mapFromXML(main);
		assertEquals(3, back.count);
		assertEquals("included", back.inner.name);

		// a hand-written element without xclass is compacted as its field's type
		Files.write(main.toPath(), ("<x xclass=\"" + Sample.class.getName() + "\"><inner name=\"n\"/></x>").getBytes(StandardCharsets.UTF_8));
		// Loads the raw document, saves it back and maps it again; `inner` must still resolve to
		// an `Inner`.
		X2O.saveXML(main, X2O.loadXMLImpl(main));
		assertEquals("n", ((Sample) X2O.mapFromXML(main)).inner.name);
	}

	@Test
	public void stylesheetConfigIsTransformedOnLoad() throws Exception {
		File xsl = tmp.newFile("cfg.xml");
		// The file has an .xml name but holds a stylesheet; the attribute value template {1+2} is
		// expected to produce "3".
		Files.write(xsl.toPath(), ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:template match=\"/\"><x xclass=\"" + Inner.class.getName() + "\" name=\"{1+2}\"/></xsl:template>"
			+ "</xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
		Inner back = X2O.mapFromXML(xsl);
		assertEquals("3", back.name);
	}

	@Test
	public void defaultsAndClone() throws Exception {
		Sample s = sample();
		// `limit` is null in the sample, so `setDefaults` fills it from `limitDefault`.
		X2O.setDefaults(s);
		assertEquals(Integer.valueOf(42), s.limit);
		Sample copy = X2O.clone(s);
		// The clone is deep: the nested object is a new instance that keeps the same content.
		assertNotSame(s.inner, copy.inner);
		assertEquals("nested", copy.inner.name);
		assertNull(X2O.clone(null));
	}

	@Test
	public void brokenXmlFails() throws Exception {
		File file = tmp.newFile("broken.xml");
		// An unclosed element must raise `XException`.
		Files.write(file.toPath(), "<x xclass=\"Integer\">1".getBytes(StandardCharsets.UTF_8));
		try {
			X2O.mapFromXML(file);
			fail();
		} catch (XException e) {
			// expected
		}
		Map<String, Object> wrongType = new HashMap<>();
		Files.write(file.toPath(), "<x xclass=\"Integer\">one</x>".getBytes(StandardCharsets.UTF_8));
		try {
			X2O.mapFromXML(file);
			fail(wrongType.toString());
		} catch (XException e) {
			// A text that cannot be converted to Integer fails, and the message quotes the bad
			// value.
			assertTrue(e.getMessage().contains("one"));
		}
	}
}
