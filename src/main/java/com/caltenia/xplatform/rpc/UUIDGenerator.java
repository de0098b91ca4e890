/*
 * Turns sixteen bytes from a native library into a UUID.
 */
package com.caltenia.xplatform.rpc;

import java.util.UUID;

/**
 * <br>Title:       System UUID generator
 *
 */
public final class UUIDGenerator {

	static {
		System.loadLibrary("UUIDGenerator");
	}
	
	private UUIDGenerator() {}
	
	private static native byte[] getBytes();
	
	public static synchronized UUID generateUUID() {
		byte[] uuidBytes = getBytes();
		
		long msb=0;
		long lsb=0;
		
		for (int i=0;i<8;i++) {
			// Bytes 0 to 7 fill msb and 8 to 15 fill lsb, big-endian; the & 0xFF keeps negative
			// bytes from sign-extending.
			msb = (msb<<8) + (uuidBytes[i] & 0xFF);
			lsb = (lsb<<8) + (uuidBytes[8+i] & 0xFF);
		}
		
		return new UUID(msb, lsb); 		
	}
}
