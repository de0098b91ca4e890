package com.caltenia.xplatform;

/**
 * Interface for initializable objects.
 */
public interface XInitializable {
	/**
	 * May throw, so callers must handle failures.
	 */
	public void xInitialize()throws Exception;
}
