/*
 * Caches thumbnail Bitmaps under a string key built by keyOf, and loads missing ones on background
 * Worker threads. getOrLoad either returns a ready bitmap or creates an Entry. The new Entry is
 * linked into a recency list (older/newer, newest at mostRecent) and into a load queue
 * (queueNext/queuePrev, newest at queueHead). A worker starts when the queue was empty. Workers
 * take entries from the head and call loadThumbnail, falling back to a shared placeholder.
 * Finished entries are batched in pendingNotify, which the main thread drains by calling decode
 * once per distinct tag. KeyedCache adds a second LRU map on top of getOrLoad.
 */
package com.pelvabex.app.android.media;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import app.core.PlatformProvider;
import app.log.Logger;

import com.pelvabex.app.android.AndroidApp;

public abstract class ThumbnailCacheBase<T, H> {
	/**
	 * Cache slot. bitmap stays null while the load is pending, then holds the result or the
	 * placeholder.
	 */
	public class Entry {
		public Object tag;
		public T key;
		public H option;
		public Bitmap bitmap;
		public Entry queueNext, queuePrev;
		public Entry older, newer;

		public Entry(T key, H option) {
			this.key = key;
			this.option = option;
			this.bitmap = null;
			notifyScheduled = false;
			queueNext = null;
			queuePrev = null;
			older = null;
			newer = null;
		}
	}

	/**
	 * A worker starts with one entry and keeps taking the newest queued entry until the queue is
	 * empty, so a burst of requests loads newest first.
	 */
	private class Worker extends Thread {
		private Entry current;
		public void assign(Entry current) {
			this.current = current;
			// Starts the thread, so each Worker can be assigned only once.
			start();
		}

		@Override
		public void run() {
			while (current != null) {
				Logger.getInstance().info("Obtain thumb for " + current.key);
				loadThumbnail(current);
				// A failed load stores the placeholder. getOrLoad then keeps returning null for
				// that key without queuing it again.
				if (current.bitmap==null) {
					current.bitmap = placeholder;
				}
				scheduleNotify(current);
				// Taking the next entry and deregistering happen under the cache lock, where put
				// also runs. An enqueue that finds the queue empty therefore either sees this
				// worker still listed or sees it gone and starts a new one.
				synchronized (ThumbnailCacheBase.this) {
					current = takeNext();
					if (current == null) {
						removeWorker(this);
					}
				}
			}
			// Repeats the removal; removing a worker that is no longer listed changes nothing.
			removeWorker(this);
		}
	};

	/**
	 * isPlaceholder compares by identity, so only this exact instance marks a failed load.
	 */
	protected static final Bitmap placeholder = Bitmap.createBitmap(1,1,Bitmap.Config.ALPHA_8);
	// main size of the primary cache
	private int size = 0;
	/**
	 * capacity() runs during superclass field initialization, before the subclass constructor
	 * body, so it cannot rely on subclass fields.
	 */
	private int maxSize = capacity();
	protected abstract int capacity();

	// producer-consumer operations
	private Entry queueHead = null, queueTail = null;
	/**
	 * Newest end of the recency list. queueTail marks the oldest end of that same list, and
	 * evictOldest removes from there.
	 */
	private Entry mostRecent = null;
	/**
	 * Read and written under pendingNotify's lock, not the cache lock.
	 */
	private boolean notifyScheduled = false;
	/**
	 * Keys come from keyOf, so the same key with different options gets separate entries.
	 */
	private Hashtable<String, Entry> entries = new Hashtable<String, Entry>();
	protected abstract String keyOf(T key, H option);

    /**
     * Upper bound checked by startWorker.
     */
    protected int maxWorkers = 1;
    private ArrayList<Worker> workers = new ArrayList<Worker>();
    private ArrayList<Entry> pendingNotify = new ArrayList<Entry>();
    private Runnable clearRunnable;
   
    /**
     * getFromKeyedCaches consults these in order, and the first cache that accepts the key
     * answers.
     */
    protected ArrayList<KeyedCache> keyedCaches = new ArrayList<KeyedCache>();

    /**
     * LRU map from keys G to values T. A hit is resolved through the outer getOrLoad. A node with
     * a null value records that load found nothing, so load is not retried while the node stays.
     */
    protected abstract class KeyedCache<G> {
    	protected class CacheNode {
    		CacheNode prev, next;
    		public G key; 
    		public T value; // null if no thumbnail 
    		public H option; 
    		public Object tag; // specific tag of accessing caller
    	}
    	private CacheNode tail = null, head = null;
    	private Hashtable <G, CacheNode> map = new Hashtable<G, CacheNode>();
    	
    	public abstract boolean accepts(G key);
    	public abstract void onNodeAdded(CacheNode node);
    	
    	/**
    	 * Default implementation, returns no value.
    	 */
    	protected T load(G key) {
    		return null;
    	}
    	
    	private CacheNode addNode(G key, H option, Object tag) {
    		CacheNode node = new CacheNode();
      		node.value = null;
    		node.prev = null;
    		node.next = null;
    		node.tag = tag;
    		node.option = option;
    		node.key = key;
    		
    		map.put(key, node);
			moveToHead(node);
			// Bounded by the outer cache's maxSize; on overflow the least recently used node
			// leaves the map.
			if (map.size() > maxSize) {
				evictLru();
			}
			onNodeAdded(node);
			return node;
    	}
    		
 		/**
 		 * Handles both new nodes (no links) and existing ones. Example with A at the head and B at
 		 * the tail, moving B: A.next becomes null, tail becomes A, B.next becomes A, and head
 		 * becomes B.
 		 */
 		private void moveToHead(CacheNode entry) {
			if (head == entry) {
				return; // Already head
			}
			if (entry.prev != null) {
				entry.prev.next = entry.next;
			}
			if (entry.next != null) {
				entry.next.prev = entry.prev;
			}
			if (tail == entry) {
				tail = entry.prev;
			} else if (tail == null) {
				tail = entry;
			}
			entry.prev = null;
			if (head != null) {
				head.prev = entry;
			}
			entry.next = head;
			head = entry;
		}    		
    		
 		/**
 		 * Drops the node only from the map and the list; nothing is called back.
 		 */
 		private void evictLru() {
			if (tail !=null) {
				map.remove(tail.key);
				tail.prev.next = null;
				tail = tail.prev;
			}
		}
 		
 		/**
 		 * Holds this KeyedCache's lock while getOrLoad takes the outer cache lock, so the two
 		 * locks nest in that order.
 		 */
 		public synchronized Bitmap get(G key, H option, Object tag) {
			CacheNode node = map.get(key);
			if (node !=null) {
				moveToHead(node);
				if (node.value != null) {
					return getOrLoad(node.value, option, tag);
				}
				return null;
			}
			// load runs under this cache's lock, so a slow load holds up other get calls on this
			// cache.
			T value = load(key);
			node = addNode(key, option, tag);
			if (value != null) {
				Bitmap result = getOrLoad(value, option, tag);
				// The value is stored even when getOrLoad returned null (the thumbnail is still
				// loading), so later gets skip load and go straight to getOrLoad.
				node.value = value;
				return result;
			}
			return null;
 		}
    }

	/**
	 * Runs on a worker thread without the cache lock. The result is read from entry.bitmap; if
	 * that is left null, the placeholder is stored.
	 */
	protected abstract void loadThumbnail(Entry entry);
	/**
	 * Runs on the main thread once per distinct tag per drain, and null counts as a tag.
	 */
	protected abstract void decode(Object tag);

	private synchronized void removeWorker(Worker worker) {
		workers.remove(worker);
	}

	/**
	 * Called under the cache lock from put. A worker starts only when the queue was empty; a
	 * non-empty queue is drained by the workers already running.
	 */
	private void enqueue(Entry entry) {
		Entry head = queueHead;
		entry.queueNext = head;
		if (head!= null) {
			head.queuePrev = entry;
			queueHead = entry;
		} else {
			queueHead = entry;
			startWorker();
		}
	}

	/**
	 * When maxWorkers are busy, nothing starts and the entry waits. A new worker takes the queue
	 * head, which is the entry just enqueued.
	 */
	private synchronized void startWorker() {
		int max = maxWorkers;
		if (workers.size() < max) {
			Worker worker = new Worker();
			workers.add(worker);
			Entry work = takeNext();
			worker.assign(work);
		}
	}

	private void initRunnable() {
		clearRunnable = new Runnable() {
			@Override
			public void run() {
				// Tags are copied and the list cleared under the lock, so decode runs without it
				// and workers can keep adding entries meanwhile.
				HashSet<Object> tags = new HashSet<Object>();
				synchronized(pendingNotify) {
					for (Entry i : pendingNotify) {
						tags.add(i.tag);
					}
					pendingNotify.clear();
				}

				// Notify single time
				Iterator<Object> i = tags.iterator();
				while (i.hasNext()) {
					decode(i.next());
				}
			}
		};
	}

	public ThumbnailCacheBase() {
		initRunnable();
	}
	
	/**
	 * Caller holds the cache lock. Example with maxSize 2 and A and B cached: putting C makes size
	 * 3, so the oldest entry A leaves the map and the queue, and size returns to 2.
	 */
	private void put(T key, H option, Object tag) {
		Entry entry = new Entry(key, option);
		entry.tag = tag;
		entries.put(keyOf(key, option), entry);
		Entry old = mostRecent;
		if (old!=null) old.newer = entry;
		entry.older = mostRecent;
		mostRecent = entry;
		if (queueTail==null) queueTail = entry;
		size++;
		if (size > maxSize) {
			evictOldest();
		}

		enqueue(entry);
	}

	/**
	 * Returns the newest queued entry, or null when the queue is empty.
	 */
	private synchronized Entry takeNext() {
		if (queueHead!=null) {
			Entry ret = queueHead;
			unlinkQueue(ret);
			return ret;
		}
		return null;
	}

	/**
	 * The entry is already in the list, so mostRecent is non-null whenever it differs from the
	 * entry.
	 */
	private void moveToMostRecent(Entry entry) {
		if (mostRecent!=entry) {
			// Unlink entry from the recency list
			if (entry.newer!=null) {
				entry.newer.older = entry.older;
			}
			if (entry.older!=null) {
				entry.older.newer = entry.newer;
			}
			if (queueTail == entry) {
				queueTail = entry.newer;
			}
			entry.newer = null;
			Entry old = mostRecent;
			old.newer = entry;
			entry.older = old;
			mostRecent = entry;
		}
	}
	
	/**
	 * Only an entry still waiting in the queue (one with a neighbour) is relinked. An entry that
	 * is loaded or being loaded has no queue links and is left alone.
	 */
	private void moveToQueueHead(Entry entry) {
		if (queueHead == entry) {
			return;
		} else if (queueHead != null && 
				(entry.queueNext!=null || entry.queuePrev!=null)) {
			// Unlink entry from the load queue
			if (entry.queuePrev!=null) {
				entry.queuePrev.queueNext = entry.queueNext;
			}
			if (entry.queueNext!=null) {
				entry.queueNext.queuePrev = entry.queuePrev;
			}
			entry.queuePrev = null;
			if (queueHead!=null) {
				queueHead.queuePrev = entry;
			}
			entry.queueNext = queueHead;
			queueHead = entry;
		}
	}


	/**
	 * Debounces completions. The first one posts a drain at once and arms a 300 ms timer; later
	 * ones collect in pendingNotify. If entries are pending when the timer fires,
	 * scheduleNotify(null) posts one more drain and rearms the timer. Three loads finishing within
	 * 300 ms therefore cause at most two drains.
	 */
	private void scheduleNotify(Entry entry) {
		synchronized(pendingNotify) {
			if (entry!=null) {
				pendingNotify.add(entry);
			}
			if (!notifyScheduled) {
				notifyScheduled = true;
				AndroidApp.runOnMainThread(clearRunnable);
				PlatformProvider.getPlatform().runDelayed(
						new Runnable() {
							@Override
							public void run() {
								synchronized(pendingNotify) {
									notifyScheduled = false;
									if (pendingNotify.size()>0 ) {
										scheduleNotify(null);
									}
								}
							}
						}, 300L);
			}
		}
	}


	/**
	 * Unlinks the entry from the recency list and the map but not from the load queue; callers
	 * unlink the queue first.
	 */
	private synchronized void removeEntry(Entry entry) {
		size--;
		if (entry.newer!=null) {
			entry.newer.older = entry.older;
		}
		if (entry.older!=null) {
			entry.older.newer = entry.newer;
		}
		if (mostRecent == entry) {
			mostRecent = entry.older;
		}
		if (queueTail == entry) {
			queueTail = entry.newer;
		}
		entries.remove(keyOf(entry.key, entry.option));
		entry.older = null;
		entry.newer = null;
	}

	private synchronized void unlinkQueue(Entry entry) {
		if (entry.queuePrev!=null) {
			entry.queuePrev.queueNext = entry.queueNext;
		}
		if (entry.queueNext!=null) {
			entry.queueNext.queuePrev = entry.queuePrev;
		}
		if (queueHead == entry) {
			queueHead = entry.queueNext;
		}
		entry.queueNext = null;
		entry.queuePrev = null;
	}

	/**
	 * Drops the oldest entry in the recency list from the map and the queue, and counts it out of
	 * size.
	 */
	private void evictOldest() {
		if (queueTail!=null) {
			Entry oldest = queueTail;
			entries.remove(keyOf(oldest.key,oldest.option));
			Entry prev = oldest.newer;
			prev.older = null;
			queueTail = prev;
			unlinkQueue(oldest);
			size--;
		}
	}

	/**
	 * Drops only entries still waiting to load. Loaded entries and the ones held by workers stay.
	 */
	public synchronized void clearQueue() {
		Entry current = queueHead;
		while (current != null) {
			Entry next = current.queueNext;
			unlinkQueue(current);
			removeEntry(current);
			current = next;
		}
		queueHead = null;
	}
	
	/**
	 * No tag, so the decode for this load receives null.
	 */
	public Bitmap get(T key, H option) {
		return getOrLoad(key, option, null);
	}

	/**
	 * There are three outcomes. An unknown key is queued and null is returned. A loaded bitmap is
	 * returned and marked newest. An entry still loading returns null but moves to the front of
	 * the queue; a placeholder entry also returns null.
	 */
	public synchronized Bitmap getOrLoad(T key, H option, Object tag) {
		Entry entry = entries.get(keyOf(key, option));
		if (entry==null) {
			put(key, option, tag);
		} else if (!isPlaceholder(entry.bitmap)) {
			moveToMostRecent(entry);
			moveToQueueHead(entry);
			return entry.bitmap;
		}
		return null;
	}
	
	/**
	 * KeyedCache is used raw here, so the key type is not checked at compile time. Returns null
	 * when no cache accepts the key.
	 */
	public <O>  Bitmap getFromKeyedCaches(O key, H option, Object tag) {
		for (KeyedCache cache: keyedCaches) {
			if (cache.accepts(key)) {
				return cache.get(key, option, tag);
			}
		}
		return null;
		
	}

	public boolean isPlaceholder(Bitmap bitmap) {
		return bitmap==placeholder;
	}

	/**
	 * Reads without the lock, so the answer is only a snapshot.
	 */
	public boolean hasPending() {
		return queueHead != null || workers.size()!=0;
	}

	/**
	 * Tags are compared by identity. Matching entries leave the load queue first, then the recency
	 * list and the map.
	 */
	public synchronized void removeByTag(Object tag) {
		// Run through pending queue tasks
		Entry current = queueHead;
		Entry next;
		while (current!=null) {
			next = current.queueNext;
			if (current.tag==tag) {
				unlinkQueue(current);
			}
			current = next;
		}

		current = mostRecent;
		Entry older;
		while (current!=null) {
			older = current.older;
			if (current.tag==tag) {
				removeEntry(current);
			}
			current = older;
		}
	}
}
