package com.caltenia.util.watch;

import java.io.Closeable;
import java.nio.file.Path;
import java.nio.file.WatchKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @brief Map that keeps every listener associated to each path and
 *        eventually to each key.
 * 
 * The mapping of watch keys to path may be required when a watch need to be
 * terminated.
 * 
 * The list of paths and listeners is implemented as sequence of listeners that
 * are fired in the insertion order.
 * 
 */
class WatchMap implements Closeable {

  /**
   * A key may cover several paths, so removal drops the key only once its path set is empty.
   */
  private final Map<WatchKey, Set<Path>> watchKeysToPaths;

  /**
   * Listeners stay in insertion order per path and are fired in that order; the same listener may
   * be added twice.
   */
  private final Map<Path, List<WatchListener>> watchPathsTolisteners;

  /**
   * @brief Constructor of the watch map.
   */
  public WatchMap() {

    watchKeysToPaths = new HashMap<>();

    watchPathsTolisteners = new HashMap<>();

  }

  /**
   * @brief Add a listener.
   * 
   * @param key
   *          key to be assigned to the path
   * @param path
   *          path to be added
   * @param listener
   *          listener to be added
   */
  public synchronized void addListener(WatchKey key, Path path,
      WatchListener listener) {

    // Nulls are rejected before any map is touched, so a failed call leaves both maps unchanged.
    if (key == null) {
      throw new WatchException("Key cannot be null");
    }

    if (path == null) {
      throw new WatchException("Path cannot be null");
    }

    if (listener == null) {
      throw new WatchException("Listener cannot be null");
    }

    Set<Path> paths;
    if (watchKeysToPaths.containsKey(key)) {
      paths = watchKeysToPaths.get(key);
    } else {
      paths = new HashSet<>();
      watchKeysToPaths.put(key, paths);
    }

    paths.add(path);

    List<WatchListener> listeners;
    if (watchPathsTolisteners.containsKey(path)) {
      listeners = watchPathsTolisteners.get(path);
    } else {
      listeners = new ArrayList<>();
      watchPathsTolisteners.put(path, listeners);
    }

    listeners.add(listener);
  }

  /**
   * @brief Remove a listener
   * 
   * @param path
   *          path at which the listener is attached
   * @param listener
   *          listener to be removed
   */
  public synchronized void removeListener(Path path, WatchListener listener) {

    List<WatchListener> existingList = watchPathsTolisteners.get(path);
    if (existingList != null) {
      // Removes only the first matching entry; the path keeps its (possibly empty) list and its
      // key.
      existingList.remove(listener);
    }
  }

  /**
   * @brief Remove a path
   * 
   * @param path
   *          path to be removed
   * @param recursive
   *          if true remove also every subpaths
   */
  public synchronized void removePath(Path path, boolean recursive) {

    List<WatchKey> keysToRemove = new ArrayList<WatchKey>();
    List<Path> pathsToRemove = new ArrayList<Path>();

    pathsToRemove.add(path);
    if (recursive) {

      // Matches by path elements, not characters: "/a" covers "/a/b" but not "/ab". The start path
      // itself is matched again, which is harmless.
      for (Path p : watchPathsTolisteners.keySet()) {
        if (p.startsWith(path)) {
          pathsToRemove.add(p);
        }
      }

    }

    // Every key is scanned because one path may sit under several keys.
    for (Map.Entry<WatchKey, Set<Path>> entry : watchKeysToPaths.entrySet()) {

      Set<Path> paths = entry.getValue();
      for (Path pathToRemove : pathsToRemove) {
        paths.remove(pathToRemove);
      }

      if (paths.isEmpty()) {
        keysToRemove.add(entry.getKey());
      }
    }

    for (Path pathToRemove : pathsToRemove) {
      watchPathsTolisteners.remove(pathToRemove);
    }

    // Keys are cancelled only after the entry loop, so the map is not changed while being
    // iterated.
    for (WatchKey key : keysToRemove) {
      watchKeysToPaths.remove(key);
      key.cancel();
    }

  }

  /**
   * @brief Remove an entry associated to a key.
   * 
   * @param key
   *          to be removed
   * @return map of removed listeners associated to each path
   */
  public synchronized Map<Path, List<WatchListener>> removeWatchKey(
      WatchKey key) {

    Map<Path, List<WatchListener>> removed = new HashMap<>();
    // The key is not cancelled here, unlike in removePath and close.
    Set<Path> paths = watchKeysToPaths.remove(key);
    if (paths == null) {
      return removed;
    }

    for (Path path : paths) {
      List<WatchListener> listeners = watchPathsTolisteners.remove(path);

      if (listeners != null) {
        removed.put(path, listeners);
      }
    }

    return removed;
  }

  /**
   * @brief Get a copy of all listeners associated to a key.
   * 
   * @param key
   *          key of the watch.
   * @return list of listeners associated to each path.
   */
  public synchronized Map<Path, List<WatchListener>> getWatch(WatchKey key) {

    Map<Path, List<WatchListener>> watched = new HashMap<>();

    Set<Path> paths = watchKeysToPaths.get(key);

    if (paths == null) {
      return watched;
    }

    for (Path path : paths) {
      List<WatchListener> listeners = watchPathsTolisteners.get(path);

      if (listeners != null) {
        // Lists are copied so callers can fire listeners outside the lock while others add or
        // remove.
        watched.put(path, new ArrayList<>(listeners));
      }
    }

    return watched;
  }

  /**
   * @see java.io.Closeable#close()
   */
  @Override
  public synchronized void close() {

    // Every key is cancelled before clearing, so no registration outlives the map.
    for (WatchKey key : watchKeysToPaths.keySet()) {
      key.cancel();
    }

    watchKeysToPaths.clear();
    watchPathsTolisteners.clear();
  }

}
