package com.caltenia.schd;

/**
 * The handle of an agent's trigger or timer. Each firing hands the agent a copy that carries the
 * time of the firing; copies equal their handle.
 */
public class Proxy {

	private final Object id;
	private final long timestamp;
	private final Object data;
	private final Runnable disposer;

	public Proxy(Object data, Runnable disposer) {
		// A fresh Object gives each handle its own identity, which its firings share.
		this(new Object(), System.currentTimeMillis(), data, disposer);
	}

	private Proxy(Object id, long timestamp, Object data, Runnable disposer) {
		this.id = id;
		this.timestamp = timestamp;
		this.data = data;
		this.disposer = disposer;
	}

	/**
	 * A firing of this handle at the time, with what the firing carries.
	 */
	public Proxy fired(long timestamp, Object data) {
		return new Proxy(id, timestamp, data, disposer);
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * What the handle or its firing carries, e.g. the name of a trigger's block and the block
	 * whose write fired it.
	 */
	public Object getData() {
		return data;
	}

	/**
	 * Stops the trigger or timer.
	 */
	public void dispose() {
		// Firings share the disposer, so disposing a firing stops the trigger or timer too.
		disposer.run();
	}

	@Override
	public boolean equals(Object o) {
		// Only the id counts, not the time or data, so a firing finds its handle in a HashMap.
		return o instanceof Proxy && ((Proxy) o).id == id;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
