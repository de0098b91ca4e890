/*
 * Unit checks for stand-alone helpers: CRC and IEEE 754 bit handling, time formatting and
 * conversion, TCP/IP address rules, regex compilation under a time limit, string, collection and
 * colour utilities, and value parsers. Each test builds its own inputs and checks exact outputs,
 * so the expected values double as worked examples of each helper's rules. Only the TcpipRule test
 * also goes through the XML mapper, and the memory stats check reads the running JVM.
 */
package com.caltenia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caltenia.log.Log;
import com.caltenia.xplatform.X2O;

import java.awt.Color;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class UtilTest {

    /**
     * Feeds the nine ASCII digits 1 to 9, the usual input for CRC check values, and returns the
     * final value.
     */
    private static long crc(CRC.Cfg cfg) {
        CRC crc = new CRC(cfg);
        crc.update("123456789".getBytes(StandardCharsets.US_ASCII));
        return crc.getValue();
    }

    @Test
    public void crcCheckValues() {
        // Parameters of the common reflected CRC-32, whose check value is 0xCBF43926. The same
        // value must come out with the lookup table turned off, so both code paths are covered.
        CRC.Cfg crc32 = new CRC.Cfg(32, 0x04C11DB7L, 0xFFFFFFFFL, true, true, 0xFFFFFFFFL);
        assertEquals(0xCBF43926L, crc(crc32));
        crc32.disableTable = true;
        assertEquals(0xCBF43926L, crc(crc32));
        // The short form with width 16, 0x1021 and 0xFFFF must give 0x29B1 on the same input.
        assertEquals(0x29B1L, crc(new CRC.Cfg(16, 0x1021L, 0xFFFFL)));
        try {
            new CRC(new CRC.Cfg(8, 0x07L)).update(256);
            fail();
        } catch (IllegalArgumentException e) {
            // only byte values
        }
    }

    @Test
    public void ieee754RoundTrip() {
        // Each value must encode to the JVM's own bit pattern and decode back exactly (delta 0),
        // including the largest float, a subnormal and zero.
        for (float f : new float[] { 1.5f, -0.1f, 3.4e38f, 1e-40f, 0f }) {
            assertEquals(Float.floatToIntBits(f), IEEE754.ieee_encode_single(f));
            assertEquals(f, IEEE754.ieee_decode_single(Float.floatToIntBits(f)), 0f);
        }
        for (double d : new double[] { 1.5, -1e300, 4.9e-324, Math.PI }) {
            assertEquals(Double.doubleToLongBits(d), IEEE754.ieee_encode_double(d));
            assertEquals(d, IEEE754.ieee_decode_double(Double.doubleToLongBits(d)), 0d);
        }
        assertTrue(Float.isInfinite(IEEE754.inf_float));
        // subnormals far below the smallest normal: the stored fraction is the whole bit pattern
        assertEquals(Float.floatToIntBits(1e-40f), IEEE754.ieee_single_get_significand(1e-40f, null));
        assertEquals(Double.doubleToLongBits(1e-310), IEEE754.ieee_double_get_significand(1e-310, null));
    }

    @Test
    public void jtimeFormatParseConvert() throws Exception {
        // 15.0 makes MST run one hour ahead of UTC, while the GMT+02:00 zone puts LT two hours
        // ahead, as the convertTime checks show.
        JTime jtime = new JTime(TimeZone.getTimeZone("GMT+02:00"), 15.0);
        // format and parse work on UTC wall time: the instant 1704450030000 ms is exactly the text
        // shown, with no +02:00 shift.
        assertEquals("2024-01-05 10:20:30.000", jtime.format(1704450030000L));
        assertEquals(1704450030000L, jtime.parse("2024-01-05 10:20:30.000"));
        // Unparseable text yields Long.MIN_VALUE instead of an exception, whereas parseStrict
        // below throws when anything is left over.
        assertEquals(Long.MIN_VALUE, jtime.parse("not a date"));
        assertEquals(1704450030000L + 2 * 3600000L, jtime.convertTime(1704450030000L, JTime.UTC, JTime.LT));
        assertEquals(1704450030000L + 3600000L, jtime.convertTime(1704450030000L, JTime.UTC, JTime.MST));
        // Type names are case-sensitive, so lt gives -1.
        assertEquals(JTime.LT, JTime.parseTimeType("LT"));
        assertEquals(-1, JTime.parseTimeType("lt"));
        try {
            jtime.parseStrict("2024-01-05 10:20:30.000 trailing");
            fail();
        } catch (ParseException e) {
            // the whole text must be read
        }
        // Noon on the epoch day: 12 hours add 0.5 to the epoch's day number 719529.
        assertEquals(719529.5, JTime.getMatlabDateNum(new Date(12 * 3600000L)), 1e-9);
    }

    @Test
    public void tcpipRuleMatchesAddressRangeSubnetAndPorts() throws Exception {
        // The rule is configured through fields and only takes effect after compile, so each
        // change of ipRule or port is followed by another compile.
        TcpipRule rule = new TcpipRule();
        TcpipRule.IpRuleRange range = new TcpipRule.IpRuleRange();
        range.ipFrom = "10.0.0.10";
        range.ipTo = "10.0.0.20";
        rule.ipRule = range;
        rule.portFrom = 80;
        rule.compile();
        assertTrue(rule.matches(InetAddress.getByName("10.0.0.15"), 80));
        assertFalse(rule.matches(InetAddress.getByName("10.0.0.15"), 81));
        assertFalse(rule.matches(InetAddress.getByName("10.0.0.21"), 80));
        assertFalse(rule.matches(InetAddress.getByName("a00:f::"), 80));

        TcpipRule.IpRuleSubnet subnet = new TcpipRule.IpRuleSubnet();
        subnet.address = "192.168.1.0";
        subnet.subnetMask = "255.255.255.0";
        rule.ipRule = subnet;
        rule.portFrom = null;
        rule.compile();
        assertTrue(rule.matches(InetAddress.getByName("192.168.1.77"), 1));
        assertFalse(rule.matches(InetAddress.getByName("192.168.2.77"), 1));

        // After an XML round trip through X2O, the rule must be compiled again before matching.
        TcpipRule back = (TcpipRule) X2O.mapFromXML(X2O.mapToDocument(rule));
        back.compile();
        assertTrue(back.matches(InetAddress.getByName("192.168.1.1"), 22));
    }

    @Test
    public void regexCompilationTimesOut() {
        // matcher is used only after xInitialize.
        AdvancedRegex regex = new AdvancedRegex("a+b");
        regex.xInitialize();
        assertTrue(regex.matcher("aab").matches());

        // compileRegex spins for 20 seconds, so getPattern must give up with
        // CompilationTimeoutException well before that, within 15 seconds.
        Regex slow = new Regex() {
            protected String compileRegex() {
                long end = System.currentTimeMillis() + 20000;
                while (System.currentTimeMillis() < end) {
                    Thread.onSpinWait();
                }
                return "x";
            }

            protected int compileFlags() {
                return 0;
            }
        };
        long start = System.currentTimeMillis();
        try {
            slow.getPattern();
            fail();
        } catch (Regex.CompilationTimeoutException e) {
            assertTrue(System.currentTimeMillis() - start < 15000);
        }
    }

    @Test
    public void patternResolverHandsNamedGroups() {
        // The named groups station and id are offered beside the fixed entry kind and GROUP_ALL,
        // which holds the whole matched input. Input that does not match gives null.
        PatternResolver<String> resolver = new PatternResolver<>(new Log("test"),
                "(?<station>[A-Z]+)-(?<id>\\d+)", Collections.singletonMap("kind", (Object) "camera"));
        assertEquals("camera ABC 12 ABC-12", resolver.resolve("ABC-12",
                m -> m.get("kind") + " " + m.get("station") + " " + m.get("id") + " " + m.get(PatternResolver.GROUP_ALL)));
        assertNull(resolver.resolve("abc", m -> "never"));
    }

    @Test
    public void stringUtils() {
        // trimException returns the message, or the class name without its Exception suffix when
        // there is no message. The InclCause form joins the messages along the cause chain with '
        // / '.
        assertEquals("No space", StringUtils.trimException(new java.io.IOException("No space")));
        assertEquals("IllegalState", StringUtils.trimException(new IllegalStateException()));
        assertEquals("a / b", StringUtils.trimExceptionInclCause(new RuntimeException("a", new RuntimeException("b"))));
        // false selects 1024-based units, so 1536 bytes is 1.5 KiB. 90061001 ms is 86400000 plus
        // 3661001, giving one day and 01:01:01.001.
        assertEquals("1.5 KiB", StringUtils.humanReadableByteCount(1536, false));
        assertEquals("1 day, 01:01:01.001", StringUtils.humanReadableTimeInterval(90061001L, true));
        assertEquals("\u017e", StringUtils.truncateUTF8("\u017e\u017e", 3, null));
        // 1 written in 8 bits appears with its set bit first, grouped in fours.
        assertEquals("1000 0000", StringUtils.convertToBin(1, 8, 4));
    }

    @Test
    public void pairSetKeepsLimitPerSecond() {
        // At most 2 pairs are kept per second value. The third 'x' pair pushes one out, giving 3
        // pairs in all while 'y' is unaffected; first1 then reports 2, and remove("x") drops every
        // pair with that value.
        PairSet<Integer, String> set = new PairSet<>(2);
        set.add(3, "x");
        set.add(1, "x");
        set.add(2, "x");
        set.add(5, "y");
        assertEquals(3, set.size());
        assertEquals(2, set.size("x"));
        assertEquals(Integer.valueOf(2), set.first1());
        set.remove("x");
        assertEquals(1, set.size());
        assertArrayEquals(new Object[] { "y" }, set.getB());
        assertEquals(new HashPair<>(1, "a"), new HashPair<>(1, "a"));
    }

    @Test
    public void smallHelpers() throws Exception {
        // next(2) takes a full bunch, and nextList(2) returns only the one element left.
        BunchIterator<String> it = new BunchIterator<>(new String[] { "a", "b", "c" });
        assertArrayEquals(new String[] { "a", "b" }, it.next(2));
        assertEquals(Arrays.asList("c"), it.nextList(2));
        assertFalse(it.hasNext());

        // A word longer than the width is split with a hyphen that counts toward the 4 columns.
        // Leading and doubled spaces are dropped when wrapping at word gaps.
        assertEquals("abc-\ndef-\ngh", IntelligentWrapping.wrap("abcdefgh", 4));
        assertEquals("a b\ncd", IntelligentWrapping.wrap(" a  b cd", 3));

        // Yellow is light, so its contrast colour is black. Blue gets white, and 0.5 gives alpha
        // 128 (half of 255, rounded).
        assertEquals(Color.BLACK, ColorUtils.contrastYIQ(Color.YELLOW));
        assertEquals(new Color(255, 255, 255, 128), ColorUtils.contrastYIQ(Color.BLUE, 0.5));

        // Primitive types parse to their boxed values, and an empty string gives null for a
        // wrapper type.
        assertEquals(12, BasicTypeParser.parse(int.class, "12"));
        assertEquals(new BigDecimal("1.50"), BasicTypeParser.parse(BigDecimal.class, "1.50"));
        assertNull(BasicTypeParser.parse(Integer.class, ""));
        try {
            BasicTypeParser.parse(Boolean.class, "TRUE");
            fail();
        } catch (ParseException e) {
            // only lower case
        }

        PossiblyEmpty full = () -> false;
        PossiblyEmpty empty = () -> true;
        // Runs of non-empty items form segments: [full, empty, full, full] splits into segments
        // starting at 0 and 2, the second one two items long.
        assertEquals(Arrays.asList(0, 2), ArrayUtils.nonEmptySegmentOffsets(new PossiblyEmpty[] { full, empty, full, full }));
        assertEquals(2, ArrayUtils.nonEmptySegments(new PossiblyEmpty[] { full, empty, full, full }).get(1).size());

        // A hex dump row holds 16 byte columns. The 14 columns missing after A and B are padded
        // with three spaces each before the ASCII column, and the dump ends with the next offset.
        assertEquals("00000000  41 42 " + String.join("", Collections.nCopies(14, "   ")) + "  |AB|\n00000002  ",
                ToHexStringDecorator.toString("AB".getBytes(StandardCharsets.US_ASCII)));
        // Consecutive pairs with the same key share one key prefix.
        assertEquals("x:1; 2; y:3", ListUtils.join2(Arrays.asList(new Pair<>("x", "1"), new Pair<>("x", "2"), new Pair<>("y", "3")), "; "));
        // Pairs compare their components with equals, null included, so two distinct Objects make
        // the pairs differ.
        assertTrue(new Pair<>("x", null).equals(new Pair<>("x", null)));
        assertFalse(new Pair<>("x", new Object()).equals(new Pair<>("x", new Object())));
        // Digits, underscore and hyphen pass.
        assertTrue(Id.isValidId("abc_1-2"));
        try {
            Id.assertValidId("a b");
            fail();
        } catch (Id.InvalidIdException e) {
            // space is not allowed
        }
        assertTrue(JVMMemoryStats.getPeakMemoryStats(true).contains("Total (Upper Bound)"));
    }
}
