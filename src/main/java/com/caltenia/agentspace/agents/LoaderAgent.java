/*
 * Keeps each registered configuration file and its space block in step, keyed by block name in a
 * static map. register loads the file (or the text from onCreate when there is no file), lets
 * onLoad see the XML, maps it with X2O and calls set, which writes the block, optionally saves the
 * file and tells the listeners. A daemon thread compares each file's modification time with the
 * one recorded at the last load or save, and reloads on a difference. updateConfig and setXml put
 * a new value into a registered block through update, always asking set to save it.
 */
package com.caltenia.agentspace.agents;

import com.caltenia.agentspace.LocalSpace;
import com.caltenia.log.Log;
import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XAccess;
import com.caltenia.xplatform.XUpgrade;
import com.caltenia.xplatform.Xclass;
import com.caltenia.xplatform.loader.Loader;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jdom.Document;

/**
 * Maps configuration files to blocks of the space: a registered file is read with X2O into its
 * block, read again when it changes, and written back when its block is updated through here.
 * The listeners of an item hear of each value it gets, the first one included.
 */
public final class LoaderAgent {

	/**
	 * How often the files are checked for changes, ms.
	 */
	public static final long CHECK_PERIOD = 2000L;

	/**
	 * Keyed by block name, so registering a second item with the same block name replaces the
	 * earlier instance here.
	 */
	private static final Map<String, ItemInstance> instances = new ConcurrentHashMap<String, ItemInstance>();

	/**
	 * A daemon thread, so the periodic checks never keep the process alive on their own.
	 */
	private static final ScheduledExecutorService checker = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "LoaderAgent");
		t.setDaemon(true);
		return t;
	});

	static {
		// Runs once, when the class is first used; fixed delay means a slow reload finishes before
		// the next check is timed.
		checker.scheduleWithFixedDelay(LoaderAgent::checkFiles, CHECK_PERIOD, CHECK_PERIOD, TimeUnit.MILLISECONDS);
	}

	private LoaderAgent() {
	}

	public abstract static class OnChange implements Loader.OnChange {
	}

	/**
	 * A configuration file and its block.
	 */
	public static class Item implements Loader.Item {
		public String blockName;
		public String fileName;
		public String configXclass;
		public boolean saveOnChange;
		public List<Loader.OnChange> onChange = new ArrayList<Loader.OnChange>();
		public Loader.OnCreate onCreate;
		public Loader.OnLoad onLoad;
		public boolean setDefaults = true;
		public String permission;

		public Item() {
		}

		public Item(String blockName, String fileName, Class<?> config, boolean saveOnChange) {
			this.blockName = blockName;
			this.fileName = fileName;
			this.configXclass = Xclass.toXclass(config);
			this.saveOnChange = saveOnChange;
		}

		public String getBlockName() { return blockName; }
		public String getFileName() { return fileName; }
		public String getConfigXclass() { return configXclass; }
		public boolean getSaveOnChange() { return saveOnChange; }
		public Collection<? extends Loader.OnChange> getOnChange() { return onChange; }
		public Loader.OnCreate getOnCreate() { return onCreate; }
		public Loader.OnLoad getOnLoad() { return onLoad; }
		public boolean getSetDefaults() { return setDefaults; }
		public String getPermission() { return permission; }
		public void setBlockName(String blockName) { this.blockName = blockName; }
		public void setFileName(String fileName) { this.fileName = fileName; }
		public void setConfigXclass(String configXclass) { this.configXclass = configXclass; }
		public void setSaveOnChange(boolean saveOnChange) { this.saveOnChange = saveOnChange; }
		public void setOnChange(Collection<? extends Loader.OnChange> onChange) {
			// Copies into a fresh list, and null gives an empty list, so set can always iterate
			// it.
			this.onChange = onChange == null ? new ArrayList<Loader.OnChange>() : new ArrayList<Loader.OnChange>(onChange);
		}
		public void setOnCreate(Loader.OnCreate onCreate) { this.onCreate = onCreate; }
		public void setOnLoad(Loader.OnLoad onLoad) { this.onLoad = onLoad; }
		public void setSetDefaults(boolean setDefaults) { this.setDefaults = setDefaults; }
		public void setPermission(String permission) { this.permission = permission; }
	}

	/**
	 * A registered item.
	 */
	public static class ItemInstance implements Loader.ItemInstance {
		private final Item item;
		private final Log log;
		/**
		 * Built from the file name at registration; a later change to item.fileName does not move
		 * it.
		 */
		private final File file;
		/**
		 * File time at the last load or save; it stays 0 until a file is loaded, so a file created
		 * after registration differs from it and is loaded at the next check.
		 */
		private long lastModified;

		ItemInstance(Item item, Log log) {
			this.item = item;
			this.log = log;
			this.file = new File(item.fileName);
		}

		/**
		 * The value of the item's block.
		 */
		public Object read() { return LocalSpace.getInstance().read(item.blockName); }
		public Item getItem() { return item; }
		public Log getLog() { return log; }
		public File getFile() { return file; }
	}

	/**
	 * The XML of a value.
	 */
	public static class Xml {
		public final Document document;

		public Xml(Document document) {
			this.document = document;
		}
	}

	/**
	 * The registered items.
	 */
	public static java.util.Collection<ItemInstance> getInstances() {
		return instances.values();
	}

	public static ItemInstance register(Item item, Log log) {
		// A null log is replaced with one named LoaderAgent, so later code can always log through
		// the instance.
		ItemInstance instance = new ItemInstance(item, log == null ? new Log("LoaderAgent") : log);
		instances.put(item.blockName, instance);
		Object value = null;
		try {
			// On failure the value stays null: set then writes no block but still calls the
			// listeners, with null.
			value = load(instance);
		} catch (Exception e) {
			instance.log.error(null, "Cannot load %s into %s: %s", item.fileName, item.blockName, e.getMessage());
			instance.log.exception("l(1)", e);
		}
		set(instance, value, false, true);
		return instance;
	}

	private static Object load(ItemInstance instance) throws Exception {
		Item item = instance.item;
		Document doc;
		if (instance.file.exists()) {
			// Recorded before reading, so a write to the file after this point shows as a change
			// at the next check.
			instance.lastModified = instance.file.lastModified();
			doc = X2O.loadXML(instance.file);
		} else if (item.onCreate != null) {
			// The file is not written here; the block is built from the XML text that onCreate
			// returns.
			doc = new org.jdom.input.SAXBuilder().build(new StringReader(item.onCreate.onCreate(instance).toText()));
		} else {
			instance.log.warning(null, "Configuration file %s does not exist", item.fileName);
			return null;
		}
		if (item.onLoad != null) {
			// Runs before the mapping, so the value comes from the document as it stands after
			// onLoad.
			item.onLoad.onLoad(instance, new XUpgrade.Xml(doc.getRootElement()));
		}
		Object value = X2O.mapFromXML(doc);
		if (item.setDefaults) {
			// Skipped when the item turns setDefaults off.
			X2O.setDefaults(value);
		}
		return value;
	}

	/**
	 * Writes the value to the block (unless null), to the file where the item saves changes,
	 * and tells the listeners.
	 */
	private static void set(ItemInstance instance, Object value, boolean save, boolean notify) {
		Item item = instance.item;
		if (value != null) {
			LocalSpace.getInstance().write(item.blockName, value);
		}
		// Saving needs all three: a caller that asks, an item that saves changes, and a value.
		if (save && item.saveOnChange && value != null) {
			try {
				X2O.mapToXML(instance.file, value);
				// Taking the new file time here keeps checkFiles from reloading the file this code
				// has just written.
				instance.lastModified = instance.file.lastModified();
			} catch (Exception e) {
				instance.log.error(null, "Cannot save %s: %s", item.fileName, e.getMessage());
			}
		}
		// With notify false this iterates an empty list, so no listener is called.
		for (Loader.OnChange listener : notify ? item.onChange : new ArrayList<Loader.OnChange>()) {
			try {
				listener.onChange(item.blockName, value);
			} catch (Exception e) {
				// Logged and swallowed so that one failing listener does not keep the others from
				// hearing the value.
				instance.log.exception(null, e);
			}
		}
	}

	private static void checkFiles() {
		for (ItemInstance instance : instances.values()) {
			// A missing file is skipped, so the block keeps its last value until the file comes
			// back.
			if (instance.file.exists() && instance.file.lastModified() != instance.lastModified) {
				instance.log.note("l(1)", "Configuration %s changed, reloading", instance.item.fileName);
				// Reloads with save false, so what was just read is not written back to the file.
				try {
					set(instance, load(instance), false, true);
				} catch (Exception e) {
					instance.log.error(null, "Cannot reload %s: %s", instance.item.fileName, e.getMessage());
				}
			}
		}
	}

	/**
	 * Puts the value at the XAccess path of the block ("/" or "" for the whole value), saves
	 * the file where the item saves changes and tells the listeners; false where no item has the
	 * block.
	 */
	public static boolean updateConfig(String blockName, Object newValue, String path) throws Exception {
		return update(blockName, newValue, path, true);
	}

	/**
	 * As updateConfig, with the value given as XML; the listeners are not told when silent.
	 */
	public static boolean setXml(String blockName, Xml xml, String path, boolean silent) throws Exception {
		return update(blockName, X2O.mapFromXML(xml.document), path, !silent);
	}

	private static boolean update(String blockName, Object newValue, String path, boolean notify) throws Exception {
		ItemInstance instance = instances.get(blockName);
		if (instance == null) {
			return false;
		}
		Object value = newValue;
		// Null, "" and "/" replace the whole value; any other path, such as "a/b", sets newValue
		// there in X2O.clone of the block's current value and stores the result.
		if (path != null && !path.isEmpty() && !"/".equals(path)) {
			value = XAccess.setObject(X2O.clone(instance.read()), newValue, path);
		}
		set(instance, value, true, notify);
		return true;
	}

	/**
	 * What Loader forwards to.
	 */
	public static class StaticWrapper implements Loader.StaticImpl {
		public Loader.ItemInstance register(Loader.Item item) {
			// The cast needs an Item of this class; any other Loader.Item fails with
			// ClassCastException.
			return LoaderAgent.register((Item) item, null);
		}

		public Loader.ItemInstance register(Loader.Item item, Log log) {
			return LoaderAgent.register((Item) item, log);
		}

		public boolean updateConfig(String blockName, Object newValue, String path) throws Exception {
			return LoaderAgent.updateConfig(blockName, newValue, path);
		}

		/**
		 * Returns an item with setDefaults on and an empty listener list.
		 */
		public Loader.Item newItem() {
			return new Item();
		}
	}
}
