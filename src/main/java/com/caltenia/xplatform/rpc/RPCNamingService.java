/*
 * Keeps a registry that hands out string ids for objects, so later calls can reach them again, for
 * example as RPC targets. Under the instance lock, each entry is held in names for lookup by id
 * and in items, which is ordered by expiry for cleanup. countByIP counts live entries per caller
 * address and caps each non-null address at 100. Reading an entry pushes its expiry forward. A
 * daemon timer removes expired entries once a minute and disposes of the objects flagged for it.
 */
package com.caltenia.xplatform.rpc;

import com.caltenia.log.Log;
import com.caltenia.util.Disposable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class RPCNamingService {

	private static Log log = new Log("RPCNamingService");

	/**
	 * With this TTL an entry's expiry is Long.MAX_VALUE, so cleanup never removes it.
	 */
	public static final long TTL_INFINITY         = -1L;
	public static final String OBJECT_MANAGER_UUID = "0000000000000000";

	private static class Item {

		private String name;
		private Object object;
		private long ttl, death;
		private boolean toDispose = false;
		private static AtomicLong idCounter = new AtomicLong();
		private long id = idCounter.incrementAndGet();

		/**
		 * Address of the HTTP call that registered the entry; null when there is no HTTP context.
		 */
		private String remoteAddress;

		Item (String name, Object object, long ttl) {

			this.name = name;
			this.object = object;
			this.ttl = ttl;
			touch();

			remoteAddress = HttpContextBridge.getRemoteAddr();

		} // Item()

        final void touch() {

            // TTL counts from the last touch: with ttl 30000, an entry touched at time T expires
            // at T+30000.
            death = ttl == TTL_INFINITY ? Long.MAX_VALUE : System.currentTimeMillis() + ttl;

        } // touch()

        @Override
        public String toString() {

            return name + "=" + (object == null ? "null" : object.getClass()) +
                   "@" + remoteAddress + " ttl " + (death - System.currentTimeMillis());

        }

    } // Item()

    private static class ItemDeathComparator implements Comparator<Item>, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public int compare(Item o1, Item o2) {

            // Ties on expiry are broken by id, so distinct items never compare equal and the
            // TreeSet keeps entries that expire in the same millisecond.
            if (o1 == o2) return 0;

            if (o1.death != o2.death) return o1.death < o2.death ? -1 : 1;

            // id is positive so compare can be simple
            return o1.id < o2.id ? -1 : 1;
        }

    }

	private static final class TooManyRegisteredObjectsException extends Exception {
		private static final long serialVersionUID = 1L;

		Integer count;
		String remoteAddress;

		private TooManyRegisteredObjectsException(Integer count, String remoteAddress) {

			this.count = count;
			this.remoteAddress = remoteAddress;

		}

	} // TooManyRegisteredObjectsException

	protected final SortedSet<Item>  items       = new TreeSet<Item>(new ItemDeathComparator());
	protected final Map<String,Item> names       = new HashMap<String,Item>();
    protected final Map<String, Integer> countByIP = new HashMap<>();

	private final Timer timer = new Timer("RPCNamingService", true);

    private class CleanupTask extends TimerTask {

        @Override
        public void run() {

            int itemsSize = 0;
            int toDeleteSize = 0;
            String countByIPString = null;
            String toDeleteString = "not evaluated";
            String itemsString = "not evaluated";

            int logLevel = log.getLogLevel();
            Exception eToLog = null;

            synchronized (RPCNamingService.this) {

                // The probe has ttl 0, so it expires now, and it has the newest id, so headSet
                // yields every item whose expiry is at or before now. The view is copied because
                // remove changes items during the loop.
                List<Item> toDelete = new ArrayList<Item>(items.headSet(new Item(null, "", 0)));

                for (Item item : toDelete) {

                    try {

                        remove(item.name);

                    } catch (Exception e) {

                        // Only the last failure is kept; it is logged after the lock is released.
                        eToLog = e;

                    } // try()

                } // for ()

                // The strings are built under the lock, where the collections are consistent, but
                // logged after it. The costlier dumps are built only at the levels that print
                // them.
                if (logLevel >= 0) {

                    itemsSize = items.size();
                    toDeleteSize = toDelete.size();
                    countByIPString = countByIP.toString();

                } // if ()

                if (logLevel >= 4) {

                    toDeleteString = toDelete.toString();

                } // if ()

                if (logLevel >= 5) {

                    itemsString = items.toString();

                } // if ()

            } // synchronized()

            if (eToLog != null) {

                log.exception(null, eToLog);

            } // if()

            log.note("l(0)", "Objects: %s, removed %s, by IP: %s",
                itemsSize, toDeleteSize, countByIPString);

            log.note("l(4)", "Removed objects: %s", toDeleteString);
            log.note("l(5)", "Objects: %s", itemsString);

        } // run()

    } // CleanupTask()

	static RPCNamingService singleton /* = null */;

    private RPCNamingService() {

		putByUUID(OBJECT_MANAGER_UUID, this);

		// Runs on a daemon thread: the first cleanup comes after one minute and then one every
		// minute, and the thread does not keep the JVM alive.
		timer.scheduleAtFixedRate(new CleanupTask(), 60000, 60000);

    } // RPCNamingService()

	public synchronized static RPCNamingService getInstance() {

		if (singleton == null) singleton = new RPCNamingService();

        return singleton;

    } // getInstance()

	public String put(Object object) { return put(object, TTL_INFINITY); }

	public String putByUUID(String uuid, Object object) {

		return putByUUID(uuid, object, TTL_INFINITY);

	} // putByUUID()

	public String put(Object object, long ttl) {

        // A null object is not registered and yields null instead of an id.
        if (object == null) return null;

		String name;

		synchronized (this)	{ name = UUID.randomUUID().toString(); }

		return putByUUID(name, object, ttl);

	} // put()

	public String putByUUID(String uuid, Object object, long ttl) {

        String name = uuid;

        Item item = new Item(name, object, ttl);
		TooManyRegisteredObjectsException eToLog = null;
		Integer countIP = null;

        try { synchronized (this) {

			// Removing first makes re-registration replace the old entry, which releases its
			// address count and disposes of its object if flagged. This happens even when the
			// limit check below then rejects the new entry.
			remove(uuid);

			countIP = countByIP.get(item.remoteAddress);
			if (countIP == null) {
				countIP = 0;
			}

			// When remoteAddress is null the item gets added without guard.
			if (item.remoteAddress != null && countIP >= 100) {

				// The exception only carries the details out of the synchronized block, so the
				// error is logged and the IllegalStateException thrown without holding the lock.
				throw new TooManyRegisteredObjectsException(countIP, item.remoteAddress);
			}

			items.add(item);
			names.put(item.name, item);
			countByIP.put(item.remoteAddress, countIP + 1);

		}
		} catch (TooManyRegisteredObjectsException e) {
			eToLog = e;
		}

		if (eToLog != null) {

			log.error(null, "Too many registered objects (%s) for IP %s", eToLog.count, eToLog.remoteAddress);
			throw new IllegalStateException("Too many registered objects for one IP " + eToLog.remoteAddress);

		}

		log.note("l(2)", "Added item %s", item);

		return uuid;

	} // putByUUID()

	/** Gets item of the specified name and touches it (as an accessed item
	 * is usually the one used for longer (need to store for longer)). */

	public synchronized Object get(String uuid) {

        Item item = names.get(uuid);

		if (item == null) return null;

        // The item must leave the TreeSet before touch changes its sort key and be re-added
        // afterwards; otherwise it would sit misplaced and remove could not find it.
        items.remove(item);
        item.touch();
        items.add(item);

		log.note("l(2)", "Touched item %s", item);

		return item.object;

	} // get()

	public synchronized Object remove(String uuid) {

		try {

            Item item = names.get(uuid);

			if (item == null) return null;

            names.remove(uuid);
            items.remove(item);

			// Counts that fall to zero are dropped, so countByIP holds only addresses with live
			// entries.
			Integer countIP = countByIP.get(item.remoteAddress) - 1;

			if (countIP > 0) {
				countByIP.put(item.remoteAddress, countIP);
			} else {
				countByIP.remove(item.remoteAddress);
			}

            if (item.toDispose && (item.object instanceof Disposable)) {

                ((Disposable)item.object).dispose();

            } // if ()

			log.note("l(2)", "Removed item %s", item);

            return item.object;

        } catch (Exception e) {

            // Any failure, for example from dispose, is logged and returned as null, though by
            // then the entry has already been unlinked.
            log.exception(null, e);

            return null;

        } // try()

    } // remove()

	public synchronized void setToDispose(String uuid, boolean toDispose) {

        Item item = names.get(uuid);

		if (item == null) return;

        // The flag matters only when the entry is later removed by cleanup, by replacement or by
        // remove.
        item.toDispose = toDispose;

    } // setToDispose()

	public synchronized String toUserString() {

		return "RPCNamingService " + items.size() + " items";

	} // toUserString()

} // RPCNamingService
