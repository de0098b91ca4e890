/*
 * Callback for handling one directory search result row at a time.
 */
package com.caltenia.util.login;

import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

public interface SearchResultProcessor {
    void process(SearchResult row) throws NamingException;
}
