/*
 * Command-line tool that prints the name of each locally installed font able to render a test
 * string, then how many such fonts there are out of the total. The string comes from the first
 * argument with its Java escapes resolved, or else from a built-in default.
 */
package com.caltenia.util;

import java.awt.Font;
import java.awt.GraphicsEnvironment;

import org.apache.commons.lang.StringEscapeUtils;

public final class FontTester {
	
	private static final String DEFAULT_TEST = "\u24B6";
	
	private FontTester() {
	}
	
	public static void main(String[] args) {
		
		String test = DEFAULT_TEST;
		
		if (args.length > 0) {
			test = StringEscapeUtils.unescapeJava(args[0]);
		}
		
		String escaped = StringEscapeUtils.escapeJava(test);
		
		print("Testing string: `" + escaped + "'.");
		
		// get all fonts available on the system
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Font[] fonts = env.getAllFonts();
		int good = 0;
		
		for (Font f : fonts) {
			// A result of -1 means no character of the string failed.
			if (-1 == f.canDisplayUpTo(test)) {
				print("Font " + f.getFontName() + " can display the tested string.");
				good++;
			}
		}
		
		print(good + " fonts out of " + fonts.length + " can display the tested string.");
	}

	private static void print(String message) {
		System.out.println(message);
	}
}
