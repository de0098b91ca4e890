package com.caltenia.xplatform;

/**
 * Base64 text of binary data.
 */
public final class Base64
{
	private Base64() {}

	public static String encodeBytes( byte[] bytes )
	{
		// Standard Base64 alphabet, padded, with no line breaks.
		return java.util.Base64.getEncoder().encodeToString( bytes );
	}
}
