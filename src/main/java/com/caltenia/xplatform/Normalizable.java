package com.caltenia.xplatform;

/*
 * Interface na normalizaciu
 */
public interface Normalizable {
  /**
   * Declares Exception, so every caller must catch or rethrow any failure.
   */
  void normalize(Object parent) throws Exception;
}
