package com.caltenia.util.watch;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;

/**
 * <p>
 * Interface that wraps and simplifies {@link java.nio.file.WatchService WatchService}
 * functionality.
 * </p>
 * <p>
 * To start watching call {@link #run} method (in a separate thread) and it will start
 * to listen for events on given directory/directories.
 * <p>
 * Call the {@code close} method in order to stop 
 * watching and to release any resources.
 * </p>
 */
public interface Watch
extends Closeable, Runnable
{
	/**
	 * listener receives the events for toWatch, and in recursive mode for its sub-directories too.
	 */
	void add(Path toWatch, WatchListener listener);
	
	void remove(Path pathToRemove);
	
	void remove(Path pathToRemove, WatchListener listener);
	
	/**
	 * This method is meant to be run from a separate thread.
	 */
	@Override
	void run();
	
	@Override
	void close()
	throws IOException;
}
