package com.caltenia.agentspace;

import com.caltenia.log.Log;
import com.caltenia.schd.Proxy;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * An agent runs in its own thread: init first, then senseSelectAct for each firing of its
 * triggers (writes of the blocks it watches) and timers, one at a time, until exit.
 */
public abstract class Agent {

	/**
	 * One daemon thread runs the timers of every agent, so a timer task only queues its firing and
	 * returns; a slow task would delay all the other timers. As a daemon, it does not keep the JVM
	 * alive.
	 */
	private static final ScheduledExecutorService TIMERS = Executors.newScheduledThreadPool(1, r -> {
		Thread t = new Thread(r, "AgentTimers");
		t.setDaemon(true);
		return t;
	});

	/**
	 * A marker compared by identity in the run loop. It ends the loop and is never passed to
	 * senseSelectAct.
	 */
	private static final Proxy EXIT = new Proxy(null, () -> { });

	protected Space space = SpaceFactory.getInstance();

	private final BlockingQueue<Proxy> firings = new LinkedBlockingQueue<Proxy>();
	private final List<Proxy> attached = new CopyOnWriteArrayList<Proxy>();
	private final Log agentLog = new Log("agent");

	public abstract void init(String[] args);

	public abstract void senseSelectAct(Proxy proxy);

	/**
	 * Starts the agent class named by the first argument, with the others as its arguments.
	 */
	public static void main(String[] args) throws Exception {
		// The class must be an Agent subclass with a no-argument constructor. An empty args array
		// throws here.
		Agent agent = (Agent) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		agent.start(Arrays.copyOfRange(args, 1, args.length));
	}

	/**
	 * Runs init, then the firings, in a new thread named after the agent.
	 */
	public void start(final String[] args) {
		new Thread(() -> {
			init(args);
			while (true) {
				Proxy p;
				try {
					// Waits for a trigger, a timer or exit to queue something. An interrupt ends
					// the agent's thread.
					p = firings.take();
				} catch (InterruptedException e) {
					return;
				}
				if (p == EXIT) {
					return;
				}
				// A RuntimeException from one firing is logged and the loop goes on to the next
				// firing. An Error still ends the thread.
				try {
					senseSelectAct(p);
				} catch (RuntimeException e) {
					agentLog.exception(null, e);
				}
			}
		}, getClass().getSimpleName()).start();
	}

	/**
	 * Ends the agent after the firing it is handling.
	 */
	public void exit() {
		// Disposing the proxies stops new firings. Firings already queued stay ahead of EXIT and
		// are still handled.
		for (Proxy p : attached) {
			p.dispose();
		}
		attached.clear();
		firings.offer(EXIT);
	}

	public Proxy attachTrigger(String blockName) {
		return attachTrigger(blockName, 0);
	}

	/**
	 * Fires at each write of the block; mode 0, the only one, hands each write over.
	 */
	public Proxy attachTrigger(String blockName, int mode) {
		final LocalSpace local = LocalSpace.getInstance();
		// A one-element array lets the dispose action refer to the proxy, which does not exist yet
		// when the action is built.
		final Proxy[] proxy = new Proxy[1];
		proxy[0] = new Proxy(blockName, () -> local.removeTrigger(proxy[0]));
		// This runs on the writer's thread inside LocalSpace.write. It only queues the firing, so
		// the write does not wait for the agent.
		local.addTrigger(blockName, proxy[0], (p, block) -> firings.offer(p.fired(block.timestamp, block)));
		attached.add(proxy[0]);
		return proxy[0];
	}

	/**
	 * Fires after the delay, then every period milliseconds.
	 */
	public Proxy attachTimer(long delay, final long period) {
		// Firing times follow the schedule rather than the clock. With delay 500 and period 1000
		// started at t, the firings carry t+500, t+1500, t+2500 even when the task runs late.
		final long first = System.currentTimeMillis() + Math.max(0, delay);
		// Only the single timer thread increments this, so a plain array cell is enough.
		final long[] count = { 0 };
		final ScheduledFuture<?>[] future = new ScheduledFuture<?>[1];
		Proxy proxy = new Proxy(null, () -> future[0].cancel(false));
		// scheduleAtFixedRate rejects a period of zero or less with IllegalArgumentException.
		future[0] = TIMERS.scheduleAtFixedRate(() -> firings.offer(proxy.fired(first + period * count[0]++, null)),
				Math.max(0, delay), period, TimeUnit.MILLISECONDS);
		attached.add(proxy);
		return proxy;
	}

	public Proxy attachTimer(Date first, long period) {
		// A date already past gives a negative delay, which the other overload raises to zero.
		return attachTimer(first.getTime() - System.currentTimeMillis(), period);
	}

	public void detachTrigger(Proxy proxy) {
		attached.remove(proxy);
		proxy.dispose();
	}

	/**
	 * Fires the trigger now, with the block as it stands.
	 */
	public void putTrigger(Proxy proxy) {
		// Where the proxy's data is a block name, the firing carries the block now valid under
		// that name, or null. Otherwise the firing carries null.
		Object name = proxy.getData();
		firings.offer(proxy.fired(System.currentTimeMillis(),
				name instanceof String ? LocalSpace.getInstance().readBlock((String) name) : null));
	}

	/**
	 * The block whose write fired the proxy.
	 */
	public Block readFirst(Proxy proxy) {
		// Throws ClassCastException where the proxy's data is not a Block.
		return (Block) proxy.getData();
	}

	public void write(String name, Object value) {
		space.write(name, value);
	}
}
