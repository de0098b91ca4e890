package com.caltenia.agentspace;

/**
 * A named value in a space, with the time it was written and how long it stays valid.
 */
public class Block {
	public final String name;
	public final Object value;
	public final long timestamp;
	/**
	 * Milliseconds from the timestamp; zero or less means for ever.
	 */
	public final long validity;
	public final float quality;

	public Block(String name, Object value, long timestamp, long validity, float quality) {
		this.name = name;
		this.value = value;
		this.timestamp = timestamp;
		this.validity = validity;
		this.quality = quality;
	}

	public boolean isValid(long now) {
		// With timestamp 1000 and validity 500, the block is valid up to and including now = 1500.
		return validity <= 0 || now <= timestamp + validity;
	}
}
