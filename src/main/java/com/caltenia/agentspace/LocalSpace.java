package com.caltenia.agentspace;

import com.caltenia.schd.Proxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

/**
 * The in-process space, named DATA: blocks by name, and the triggers that a write of a block
 * fires.
 */
public final class LocalSpace implements Space {

	public static final String NAME = "DATA";

	private static final LocalSpace INSTANCE = new LocalSpace();

	/**
	 * Both maps are concurrent and the trigger lists copy on write, so reads, writes and trigger
	 * changes may come from any thread without a lock.
	 */
	private final Map<String, Block> blocks = new ConcurrentHashMap<String, Block>();
	private final Map<String, List<Trigger>> triggers = new ConcurrentHashMap<String, List<Trigger>>();

	private static class Trigger {
		final Proxy proxy;
		final BiConsumer<Proxy, Block> target;

		Trigger(Proxy proxy, BiConsumer<Proxy, Block> target) {
			this.proxy = proxy;
			this.target = target;
		}
	}

	private LocalSpace() {
	}

	public static LocalSpace getInstance() {
		return INSTANCE;
	}

	public Block readBlock(String name) {
		Block b = blocks.get(name);
		// An expired block stays in the map but reads as absent.
		return b != null && b.isValid(System.currentTimeMillis()) ? b : null;
	}

	@Override
	public Object read(String name) {
		Block b = readBlock(name);
		return b == null ? null : b.value;
	}

	@Override
	public void write(String name, Object value) {
		// A validity of -1 means the block never expires.
		write(name, value, -1L);
	}

	@Override
	public void write(String name, Object value, long validity) {
		long now = System.currentTimeMillis();
		write(name, value, now, validity, 1F);
	}

	public void write(String name, Object value, long timestamp, long validity, float quality) {
		Block b = new Block(name, value, timestamp, validity, quality);
		// The block is stored before the triggers run, so a target that reads the name sees the
		// new block. Targets run on the writer's thread in the order they were added. One that
		// throws stops the rest, and its exception reaches the writer.
		blocks.put(name, b);
		List<Trigger> list = triggers.get(name);
		if (list != null) {
			for (Trigger t : list) {
				t.target.accept(t.proxy, b);
			}
		}
	}

	/**
	 * Calls the target with the proxy and the block at each write of the block, until the proxy
	 * is removed.
	 */
	public void addTrigger(String name, Proxy proxy, BiConsumer<Proxy, Block> target) {
		// computeIfAbsent creates one list per name, even when adds for that name run
		// concurrently.
		triggers.computeIfAbsent(name, n -> new CopyOnWriteArrayList<Trigger>()).add(new Trigger(proxy, target));
	}

	public void removeTrigger(Proxy proxy) {
		for (List<Trigger> list : triggers.values()) {
			// Every list is searched, because the proxy alone does not say which name it watches.
			// Lists left empty stay in the map.
			list.removeIf(t -> t.proxy.equals(proxy));
		}
	}

	/**
	 * A block of the named space; this program has the DATA space only.
	 */
	public static Object readSpace(String space, String name) {
		return NAME.equals(space) ? INSTANCE.read(name) : null;
	}

	/**
	 * The values of the valid blocks of the named space whose names match the regular expression.
	 */
	public static Object[] readMatching(String space, String regex) {
		List<Object> out = new ArrayList<Object>();
		if (NAME.equals(space)) {
			Pattern p = Pattern.compile(regex);
			for (Map.Entry<String, Block> e : INSTANCE.blocks.entrySet()) {
				// matches() requires the whole name to match the expression, not just part of it.
				if (p.matcher(e.getKey()).matches() && e.getValue().isValid(System.currentTimeMillis())) {
					out.add(e.getValue().value);
				}
			}
		}
		return out.toArray();
	}
}
