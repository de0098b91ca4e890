package com.caltenia.agentspace;

/**
 * A store of named blocks shared by the agents of a program.
 */
public interface Space {

	/**
	 * The value of the block, or null where there is none or it is no longer valid.
	 */
	Object read(String name);

	/**
	 * Writes the block, valid for ever.
	 */
	void write(String name, Object value);

	/**
	 * Writes the block, valid for the milliseconds given.
	 */
	void write(String name, Object value, long validity);
}
