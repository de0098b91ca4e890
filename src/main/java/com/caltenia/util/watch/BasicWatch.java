/*
 * Watches directories for create, delete and modify events through a java.nio WatchService and
 * passes each event to the listeners registered for the directory where it happened. add registers
 * one directory, or its whole tree in recursive mode, and records each key, directory and listener
 * in a shared WatchMap. run then blocks on the service, and processWatchKey looks each signalled
 * key up in that map, builds Event objects and notifies the listeners. close clears the running
 * flag and closes the service, which ends the run loop.
 */
package com.caltenia.util.watch;

import com.caltenia.log.Log;
import com.caltenia.xplatform.ToXMLStringDecorator;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

class BasicWatch
implements Watch
{
	private final Log log;
	
	private final WatchService ws;
	private final boolean recursive;
	/**
	 * An empty array means symbolic links are followed; otherwise it holds NOFOLLOW_LINKS. It is
	 * used both for directory checks and to choose the tree-walk options.
	 */
	private final LinkOption[] linkOptions;
	private final WatchMap watches;
	
	/**
	 * Set by run and cleared by close or when run exits; the loop checks it before each take.
	 */
	private final AtomicBoolean isRunning;
	
	
	public BasicWatch(WatchService ws, boolean recursive, boolean followSymlinks, Log log)
	{
		this.ws = ws;
		this.recursive = recursive;
		this.linkOptions = BasicWatch.getLinkOptions(followSymlinks);
		this.log = log;
		
		this.watches = new WatchMap();
		this.isRunning = new AtomicBoolean(false);
	}
	
	
	@Override
	public void add(Path toWatch, final WatchListener listener)
	{
		// Missing paths and non-directories are only logged and skipped, so add never throws for
		// them.
		if (!Files.exists(toWatch))
		{
			this.log.warningCtrl(Log.Ctrl.L0, "Skipping `%s': the path does not exist.", toWatch);
			return;
		}
		if (!this.isDirectory(toWatch))
		{
			this.log.warningCtrl(Log.Ctrl.L0, "Skipping `%s': the path is not a directory (%s).",
					toWatch, new ToXMLStringDecorator(this.linkOptions));
			return;
		}
		try
		{
			if (!this.recursive)
			{
				this.register(toWatch, listener);
				return;
			}
			// FOLLOW_LINKS is used exactly when linkOptions is empty, that is, when symlinks are
			// followed; the walk depth is unlimited.
			Files.walkFileTree(toWatch,
					this.linkOptions.length == 0
							? EnumSet.of(FileVisitOption.FOLLOW_LINKS)
							: EnumSet.noneOf(FileVisitOption.class),
					Integer.MAX_VALUE, new SimpleFileVisitor<Path>()
			{
				@Override
				public FileVisitResult visitFileFailed(Path file, IOException exc)
				throws IOException
				{
					// A symlink cycle met while following links is skipped. Any other failure ends
					// the walk and reaches the catch below, and directories visited before it stay
					// registered.
					if (exc instanceof FileSystemLoopException)
					{
						return FileVisitResult.CONTINUE;
					}
					throw exc;
				}
				
				@Override
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
				throws IOException
				{
					// Every directory of the tree, including toWatch itself, gets its own key with
					// the same listener.
					BasicWatch.this.register(dir, listener);
					return FileVisitResult.CONTINUE;
				}
			});
		}
		catch (Exception e)
		{
			this.log.errorCtrl(Log.Ctrl.L0,
					"Error when registering `%s' to watch: %s - %s'. Skipping the dir.",
					toWatch,
					e.getClass().getName(),
					e.getMessage());
			this.log.exceptionCtrl(Log.Ctrl.L1, e);
		}
	}
	
	@Override
	public void remove(Path path, WatchListener listener)
	{
		this.watches.removeListener(path, listener);
	}
	
	@Override
	public void remove(Path pathToRemove)
	{
		this.watches.removePath(pathToRemove, this.recursive);
		this.log.noteCtrl(Log.Ctrl.L2,
				"Stopped to watch `%s'%s", 
				pathToRemove,
				this.recursive ? " (recursively)" : "");
	}
	
	@Override
	public void run()
	{
		this.log.noteCtrl(Log.Ctrl.L0, "Watch started");
		this.isRunning.set(true);
		while (this.isRunning.get())
		{
			WatchKey watchKey;
			try
			{
				// take blocks until a key is signalled. close on another thread makes it throw
				// ClosedWatchServiceException, which ends the loop.
				watchKey = this.ws.take();
			}
			catch (ClosedWatchServiceException e1)
			{
				this.log.noteCtrl(Log.Ctrl.L0, "DirWatchService: service stopped.");
				break;
			}
			catch (InterruptedException ign)
			{
				this.log.noteCtrl(Log.Ctrl.L0, "DirWatchService: service interrupted.");
				// The interrupt flag is restored so the caller of run can still see the interrupt.
				Thread.currentThread().interrupt();
				break;
			}
			this.processWatchKey(watchKey);
		}
		this.isRunning.set(false);
		this.log.noteCtrl(Log.Ctrl.L0, "DirWatchService: service stopped.");
	}
	
	@Override
	public void close()
	{
		try
		{
			this.log.noteCtrl(Log.Ctrl.L5, "Closing the watcher.");
			this.isRunning.set(false);
			this.watches.close();	
			this.ws.close();
		}
		catch (IOException err)
		{
			throw new WatchException("Error when trying to close the watcher", err);
		}
	}
	
	private void processWatchKey(WatchKey watchKey)
	{
		Map<Path, List<WatchListener>> watch = this.watches.getWatch(watchKey);
		for (final WatchEvent<?> event : watchKey.pollEvents())
		{
			final WatchEvent.Kind<?> kind = event.kind();
			final Object context = event.context();
			// An OVERFLOW event carries a null context, so it is skipped here and never reaches a
			// listener.
			if (!(context instanceof Path))
			{
				continue;
			}
			Path triggeredPath = (Path) context;
			for (Map.Entry<Path, List<WatchListener>> entry : watch.entrySet())
			{
				Path watchDirectory = entry.getKey();
				List<WatchListener> listeners = entry.getValue();
				// The context is a name relative to the watched directory; for example, directory
				// /data and context a.txt give /data/a.txt.
				Path child = watchDirectory.resolve(triggeredPath);
				for (WatchListener listener : listeners)
				{
					this.notifyListener(event, child, listener);
				}
				// newly created sub-directories are watched too in recursive mode
				if (this.recursive && StandardWatchEventKinds.ENTRY_CREATE.equals(kind))
				{
					if (this.isDirectory(child))
					{
						for (WatchListener listener : listeners)
						{
							// A new directory goes through add like any other, so its own
							// subdirectories are walked and registered for each listener of the
							// parent.
							this.add(child, listener);
						}
					}
				}
			}
		}
		// reset re-arms the key for further events. It returns false once the key is invalid, for
		// example after the directory is deleted, and the key's entries are then dropped.
		if (!watchKey.reset())
		{
			this.log.noteCtrl(Log.Ctrl.L1, "DirWatchService: key %s became invalid.", watchKey);
			this.removeWatch(watchKey);
		}
	}
	
	private void removeWatch(WatchKey watchKey)
	{
		Map<Path, List<WatchListener>> removed = this.watches.removeWatchKey(watchKey);
		watchKey.cancel();
		this.log.noteCtrl(Log.Ctrl.L2, "Stopped to watch `%s'", new ToXMLStringDecorator(removed.keySet()));
	}
	
	private boolean isDirectory(Path path)
	{
		return Files.isDirectory(path, this.linkOptions);
	}
	
	private void register(Path dir, WatchListener listener)
	throws IOException
	{
		WatchKey key = dir.register(this.ws, 
				StandardWatchEventKinds.ENTRY_CREATE,
				StandardWatchEventKinds.ENTRY_DELETE,    
				StandardWatchEventKinds.ENTRY_MODIFY
				);
		this.watches.addListener(key, dir, listener);
	}
	
	private void notifyListener(WatchEvent<?> watchEvent, Path path, WatchListener listener)
	{
		// A new Event is built for each listener. fromWatchEvent throws for unknown kinds, and a
		// listener's exception is not caught here, so it propagates out of processWatchKey and
		// run.
		Event event = new Event(path, EventKind.fromWatchEvent(watchEvent));
		listener.onEvent(event);
		this.log.noteCtrl(Log.Ctrl.L5, "An event has occurred: %s", event);
	}
	
	private static LinkOption[] getLinkOptions(boolean followSymlinks)
	{
		return followSymlinks
				? new LinkOption[0]
				: new LinkOption[] { LinkOption.NOFOLLOW_LINKS };
	}
}
