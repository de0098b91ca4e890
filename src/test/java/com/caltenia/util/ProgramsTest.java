/*
 * Starts the small command-line utilities in a child JVM with this test's class path and checks
 * what they print and their exit code. FontTester instead runs in-process, with System.out swapped
 * for a buffer.
 */
package com.caltenia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The small programs, each started as its own process where its exit code is its answer.
 */
public class ProgramsTest {

    static Process start(String className, String... args) throws Exception {
        // Builds java, -cp and the class path, then the class name and the arguments; with one
        // argument, all has five entries.
        String[] cmd = new String[3 + args.length];
        cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        String[] all = new String[cmd.length + 1];
        System.arraycopy(cmd, 0, all, 0, 3);
        all[3] = className;
        System.arraycopy(args, 0, all, 4, args.length);
        // Merging stderr into stdout lets output read a single stream.
        return new ProcessBuilder(all).redirectErrorStream(true).start();
    }

    static String output(Process p) throws Exception {
        // Reads until the process closes its output, then waits; reading first stops a child that
        // fills the pipe from blocking.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    @Test
    public void systemUtilsAnswers() throws Exception {
        Process p = start(SystemUtils.class.getName(), "--archSuffix");
        // The exact expected text means the program prints the suffix with no line break.
        String expected = "aarch64".equals(System.getProperty("os.arch")) ? "-aarch64" : "-amd64";
        assertEquals(expected, output(p));
        p = start(SystemUtils.class.getName(), "--is64bit");
        output(p);
        // Only the exit code of --is64bit is checked.
        assertEquals(0, p.exitValue());
    }

    @Test
    public void myInetAddressPrintsAnAddress() throws Exception {
        Process p = start(MyInetAddress.class.getName(), "-v");
        String out = output(p).trim();
        // Takes the last printed line, since -v may print more before the address.
        String last = out.substring(out.lastIndexOf('\n') + 1);
        assertEquals(0, p.exitValue());
        // The last line must look like a dotted IPv4 address or an IPv6 address, possibly with a
        // zone suffix.
        assertTrue(out, last.matches("[0-9.]+|[0-9a-fA-F:%.a-z]+"));
    }

    @Test
    public void fontTesterListsFonts() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush, so each println reaches the buffer.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            FontTester.main(new String[] { "A" });
        } finally {
            // Restores the real System.out even when FontTester throws.
            System.setOut(old);
        }
        String out = buffer.toString("UTF-8");
        assertTrue(out, out.contains("Testing string: `A'."));
        assertTrue(out, out.matches("(?s).*Font .+ can display the tested string\\..*"));
        // At least one font must be able to display "A".
        assertTrue(out, out.matches("(?s).*[1-9][0-9]* fonts out of [0-9]+ can display.*"));
    }
}
