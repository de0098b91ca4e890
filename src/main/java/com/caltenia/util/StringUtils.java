/*
 * Static helpers for turning exceptions into short messages, cutting strings to a UTF-8 byte
 * budget, and formatting byte counts, millisecond intervals and bit patterns as text. The
 * Throwable helpers build on each other: getInnerExceptions flattens the cause and suppressed
 * tree, trimException shortens each entry, and trimExceptionInclCause joins the results.
 */
package com.caltenia.util;

import com.google.common.base.Joiner;
import com.caltenia.i18n.I18n;
import com.caltenia.log.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class StringUtils {
	private StringUtils() {
	}

	/**
	 * Matches a dotted chain of identifier parts (letters, digits, underscore or $), such as the
	 * prefix java.io.IO; trimException(String) requires the whole text before "Exception: " to
	 * match it.
	 */
	static Pattern exceptionPattern = Pattern.compile("((\\$|\\w)+\\.)*((\\$|\\w)*)");

	/**
	 * 
	 * @param origin
	 *            exception
	 */
	public static String trimException(Throwable origin) {
		String original = origin.getMessage();
		String msg = original;
		// With no usable message, the simple class name stands in, cut before "Exception", so
		// NullPointerException gives "NullPointer"; an empty but non-null message also gets `: ""`
		// appended, which keeps it apart from a null one.
		if (msg == null || "".equals(msg)) {
			msg = origin.getClass().getSimpleName();
			if (msg != null && msg.length() > 0) {
				int start = msg.lastIndexOf('.') + 1;
				if (start < 0)
					start = 0;
				if (start >= msg.length())
					start = msg.length() - 1;
				int end = msg.indexOf("Exception", start);
				if (end < 0)
					end = msg.length();
				msg = msg.substring(start, end);
			}
			if ("".equals(original)) {
				msg += ": \"\"";
			}
		} else {
			// A present message only loses a leading exception class name.
			msg = trimException(msg);
		}
		return msg;
	}

	/**
	 * Order is depth-first: the throwable itself, then its whole cause chain, then each suppressed
	 * throwable with its own causes and suppressed ones; null yields an empty list.
	 */
	public static List<Throwable> getInnerExceptions(Throwable origin) {
		List<Throwable> result = new ArrayList<Throwable>();
		if (origin != null) {
			result.add(origin);
			result.addAll(getInnerExceptions(origin.getCause()));
			Throwable[] suppressed = origin.getSuppressed();
			if (suppressed != null) {
				for (int i = 0; i < suppressed.length; i++) {
					result.addAll(getInnerExceptions(suppressed[i]));
				}
			}
		}
		return result;
	}

	public static String trimExceptionInclCause(Throwable origin) {
		// Each throwable from getInnerExceptions is shortened and the parts are joined with " / ".
		return Joiner.on(" / ").skipNulls().join(getInnerExceptions(origin).stream()
				.map(StringUtils::trimException).collect(Collectors.toList()));
	}

	/**
	 * Removes a leading exception class name from a message, e.g.:
	 * "java.io.IOException: No space left on device" becomes "No space left
	 * on device"
	 * 
	 * @param origin
	 *            origin text
	 * @return original String without the exception name
	 */
	@Deprecated
	public static String trimException(String origin) {
		if (origin == null)
			return null;

		String exceptionStr = "Exception: ";
		int pos = origin.indexOf(exceptionStr);
		if (pos == -1)
			return origin;

		// Only the text before the first "Exception: " is checked; if it holds spaces or other
		// punctuation it is not a class name, and the message comes back unchanged.
		Matcher m = exceptionPattern.matcher(origin.substring(0, pos));
		if (m.matches())
			return origin.substring(pos + exceptionStr.length());
		else
			return origin;
	}

	/**
	 * Truncates a given String so that its UTF-8 encoding fits into the given
	 * number of bytes. A character cut in the middle is dropped.
	 * 
	 * @param text
	 *            Input string
	 * @param maxLen
	 *            the maximum length in bytes
	 * @return truncated String
	 */
	public static String truncateUTF8(String text, int maxLen, Log log) {
		Charset utf8Charset = Charset.forName("UTF-8");
		CharsetDecoder decoder = utf8Charset.newDecoder();

		String result = null;
		try {
			byte[] utf8Bytes = text.getBytes("UTF-8");
			// Decoding at most len bytes yields at most len chars, so a CharBuffer of len chars
			// always has room.
			int len = Math.min(utf8Bytes.length, maxLen);
			ByteBuffer byteBuffer = ByteBuffer.wrap(utf8Bytes, 0, len);
			CharBuffer charBuffer = CharBuffer.allocate(len);
			// With endOfInput true, a multi-byte sequence cut by the byte limit counts as
			// malformed and IGNORE drops it, e.g. "aé" (3 bytes) with maxLen 2 gives "a".
			decoder.onMalformedInput(CodingErrorAction.IGNORE);
			decoder.decode(byteBuffer, charBuffer, true);
			decoder.flush(charBuffer);
			result = new String(charBuffer.array(), 0, charBuffer.position());
		} catch (UnsupportedEncodingException e) {
			// can't happen with UTF-8
			result = "";
			if (log != null)
				log.exception(null, e);
		}

		return result;
	}

	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		// exp is the largest power of unit not above bytes and picks the prefix letter; e.g. 1536
		// with si false gives exp 1, 1536/1024 = 1.5 and "1.5 KiB".
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = ((si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	public static String humanReadableTimeInterval(long time, boolean printMillis) {
		if (time < 0) {
			throw new IllegalArgumentException("The time parameter must not be negative.");
		}
		long tics = time;
		// Each unit is peeled off with % and the rest divided down; e.g. 90061001 ms gives 1 day,
		// 1 h, 1 min, 1 s and 1 ms, printed as "1 day, 01:01:01.001".
		long millis = tics % 1000;
		tics -= millis;
		tics /= 1000;
		long seconds = tics % 60;
		tics -= seconds;
		tics /= 60;
		long minutes = tics % 60;
		tics -= minutes;
		tics /= 60;
		long hours = tics % 24;
		tics -= hours;
		tics /= 24;
		long days = tics;

		String millisStr = "";
		if (printMillis)
			millisStr = String.format(".%03d", millis);

		String daysStr = "";
		// Days are shown only when nonzero; hours wrap at 24, so they stay below 24.
		if (days > 1)
			daysStr = days + I18n.tr(" days, ");
		else if (days == 1)
			daysStr = I18n.tr("1 day, ");

		return String.format("%s%02d:%02d:%02d%s", daysStr, hours, minutes, seconds, millisStr);
	}

	/**
	 * Bits are written least significant first, each bit j shifted down to 0 or 1; a space follows
	 * every groupBy bits except at the end, so number 6, length 4, groupBy 2 gives "01 10".
	 */
	public static String convertToBin(int number, int length, int groupBy) {
		int mask = 1;
		StringBuilder ret = new StringBuilder("");
		for (int j = 0; j < length; j++) {
			int out = mask & number;
			out >>>= j;
			mask = mask << 1;
			ret.append(out);
			if (groupBy > 0 && j + 1 < length && (j + 1) % groupBy == 0)
				ret.append(' ');
		}
		return ret.toString();
	}
}
