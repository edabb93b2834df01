/*
 * Schedules sync managers through a lazily created singleton. Queued managers wait in a list and a
 * path table, and start one at a time while running counts and pending transfers stay under
 * limits; their file transfers go to a scheduler with three worker threads. Most static entry
 * points copy the current instance into a local and do nothing when there is none, so calls after
 * shutdown are dropped. The pending queue and counters change under the instance monitor, transfer
 * queues under the scheduler's table. Nothing starts until MobileDeviceManager supplies a device,
 * and stopIfIdle clears the singleton once the queue and running count are empty, or when forced.
 */
package com.pelvabex.app.android.sync;

import app.datastore.model.DatastoreObject;
import app.datastore.model.VectorMembership;
import app.log.Logger;
import app.config.records.ChangeEvent;
import app.mobile.sync.MobileDevice;
import app.mobile.sync.MobileDeviceManager;
import app.mobile.sync.QueueListenerAdapter;
import app.mobile.sync.SyncRegistry;
import app.mobile.sync.SyncState;
import app.tables.RecordException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Refreshable;
import com.pelvabex.app.android.http.FileTransfer;
import com.pelvabex.sugarsync.MountInspector;
import com.pelvabex.sugarsync.cache.ServiceRegistry;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Queues sync managers, limits how many of them run at once and hands their
 * file transfers to a small pool of transfer threads.
 */
public class SyncController extends QueueListenerAdapter implements Runnable, Refreshable {
    /**
     * Set by ensureInstance, cleared by stopIfIdle, and read without a lock by the static helpers.
     */
    private static SyncController instance;
    private static UnavailableListener unavailableListener;
    private static SyncObserver listener;
    private static String rootPath;
    /**
     * Raised by every startItemSync, lowered by onFolderDone and by finishContentSync only for
     * listing managers; startNextSync compares it with MAX_CONTENT_SYNCS.
     */
    private int activeContentSyncs;
    /**
     * Initialized before the constructor body runs, which already uses it to show sync progress.
     */
    private ServiceRegistry services = getServiceLocator();

    /**
     * Managers are added at the tail and startNextSync takes them from the tail, so the newest
     * queued manager starts first.
     */
    private LinkedList<SyncManager> pendingQueue = new LinkedList<SyncManager>();
    /**
     * Maps a remote item's path to its manager from addToQueue until the manager starts or is
     * removed, so forcibly started managers never appear here.
     */
    private Hashtable<String, SyncManager> activeByPath = new Hashtable<String, SyncManager>();

    // number of currently active syncs
    private int runningSyncs = 0;
    private TransferScheduler transferScheduler = new TransferScheduler();
    private MobileDevice mobileDevice;
    
    // Maximum pending transfers for running syncs
    private static final int PENDING_TRANSFER_THRESHOLD = 2000;
    /**
     * Each running sync lowers the pending-transfer allowance by this much: with 3 running, a
     * start needs at most 2000 - 600 = 1400 pending transfers.
     */
    private static final int TRANSFERS_PER_SYNCS = 200;
    /**
     * Checked with <=, so a start is still allowed at 7 and raises the count to 8.
     */
    private static final int MAX_CONTENT_SYNCS = 7;
   
    public interface SyncObserver {
        void onSyncStarted(SyncState sync);
    }

    /**
     * Notified when a queued or unregistered item has the registered root path
     */
    public interface UnavailableListener {
        void onUnavailable();
    }
    
    /**
     * Keeps one FIFO of transfers per sync manager and drains one manager's queue fully before
     * moving to another; queuesByItem doubles as the lock for this state.
     */
    private static class TransferScheduler {
    	/**
    	 * Counts queued and running transfers: up on add, down when a thread finishes one, when a
    	 * queued one is removed, and by the queue length when a manager is dropped.
    	 */
    	private AtomicInteger pendingCount = new AtomicInteger();
    	private final Hashtable<SyncManager, LinkedList<FileTransfer>> queuesByItem = new Hashtable<SyncManager, LinkedList<FileTransfer>>();
    	private TransferThread[] threads = new TransferThread[3];
    	/**
    	 * Manager whose queue is being drained; cleared when that queue is empty or gone so
    	 * firstItem chooses again.
    	 */
    	private SyncManager currentItem = null;
    	
    	TransferScheduler() {
    		for(int i = 0; i < threads.length; ++i) {
    			threads[i] = new TransferThread("UriSyncManager transfer thread " + i);
    			threads[i].start();
    		}
    	}
    	
    	// must be called in a synchronized block (on queuesByItem)
    	private FileTransfer nextTransfer() {
    		// Recurses once for each empty or missing queue it drops and returns null only when no
    		// manager has a transfer left.
    		if(currentItem == null) {
    			currentItem = firstItem();
    		}
    		if(currentItem != null) {
    			LinkedList<FileTransfer> queue = queuesByItem.get(currentItem);
    			if(queue == null || queue.isEmpty()) {
    				queuesByItem.remove(currentItem);
    				currentItem = null;
    				return nextTransfer();
    			}
    			return queue.poll();
    		} else return null;
    	}
    	
    	/**
    	 * Hashtable enumeration order is unspecified, so the next manager served is arbitrary.
    	 */
    	private SyncManager firstItem() {
    		Enumeration<SyncManager> keys = queuesByItem.keys();
    		if(keys.hasMoreElements()) {
    			return keys.nextElement();
    		} else return null;
    	}
    	
    	/**
    	 * Gives at most one transfer to the first idle thread per call; add and each finished
    	 * transfer call it again, which refills the threads one by one.
    	 */
    	private void dispatch() {
    		synchronized (queuesByItem) {
    			TransferThread thread = null;
    			for(int i = 0; i< threads.length; ++i) if(threads[i].isIdle()) { 
    				thread = threads[i];
    				break;
    			}
    			// With every thread busy the transfer stays queued until a thread finishes and
    			// dispatches again.
    			if(thread == null) return;
    			FileTransfer transfer = nextTransfer();
    			if(transfer == null) return;
    			// The transfer is set before signal so the woken thread finds it, and signal marks
    			// the thread busy so the next dispatch skips it.
    			thread.setTransfer(transfer);
    			thread.signal();
    		}
    	}
    	
    	/**
    	 * Only idle threads are woken; a busy thread sees the stop flag after its current transfer
    	 * ends.
    	 */
    	public void stopThreads() {
    		for (int i = 0; i < threads.length; ++i) {
    			threads[i].requestStop();
    			if (threads[i].isIdle()) threads[i].signal();
    		}
    	}
    	
    	int pendingTransfers() {
    		return pendingCount.get();
    	}
    	
    	void add(FileTransfer transfer, SyncManager item) {
    		synchronized (queuesByItem) {
				LinkedList<FileTransfer> queue = queuesByItem.get(item);
    			if(queue == null) {
    				queue = new LinkedList<FileTransfer>();
    				queuesByItem.put(item, queue);
    			}
    			queue.add(transfer);
        		pendingCount.incrementAndGet();
    			dispatch();
			}
    	}
    	
    	/**
    	 * Only a still-queued transfer is counted off; one already handed to a thread is counted
    	 * when it finishes.
    	 */
    	void remove(SyncManager item, FileTransfer transfer) {
    		synchronized (queuesByItem) {
    			LinkedList<FileTransfer> queue = queuesByItem.get(item);
    			if(queue != null && queue.remove(transfer)) pendingCount.decrementAndGet();
			}
    	}
    	
    	/**
    	 * If this manager is currentItem, nextTransfer later finds no queue, clears it and moves
    	 * to another manager.
    	 */
    	void removeItem(SyncManager item) {
    		synchronized (queuesByItem) {
				LinkedList<FileTransfer> queue = queuesByItem.get(item);
				if(queue != null) pendingCount.addAndGet(-queue.size());
				queuesByItem.remove(item);
			}
    	}

    	/**
    	 * Loops waiting on its busy flag, runs the transfer set by dispatch, then frees itself and
    	 * dispatches the next one.
    	 */
    	class TransferThread extends Thread {
    		private final AtomicBoolean busy = new AtomicBoolean(false);
    		private boolean stopped = false;
    		private FileTransfer transfer = null;
    		TransferThread(String name) {
    			super(name);
    		}
    		
    		boolean isIdle() {
    			return ! busy.get(); 
    		}
    		
    		void requestStop() {
    		    stopped = true;
    		}
    		
    		public void setTransfer(FileTransfer transfer) {
    			this.transfer = transfer;
    		}
    		
    		void signal() {
    			synchronized (busy) {
    		        busy.set(true);
    		        busy.notify();
				}
    		}
    		
    		@Override
    		public void run() {
    		    while (! stopped) {
    				synchronized (busy) {
    					// Waits only when not yet signalled, so a signal sent before the thread
    					// reached this point is not lost.
    					if (! busy.get()) {
    						try {
    							busy.wait();
    						} catch (InterruptedException e) {
    							e.printStackTrace();
    						}
    					}
    				}
    				// Checked again because stopThreads wakes idle threads without giving them a
    				// transfer.
    				if (! stopped) {
        				transfer.startTransfer();
        				transfer = null;
        				pendingCount.decrementAndGet();
        				// Clearing busy and dispatching under the queue lock keeps another
        				// dispatch from picking this thread in between.
        				synchronized(queuesByItem) {
        					busy.set(false);
        					dispatch();
        				}
    				}
    			}
    		}
    	}
    }
    
    /**
     * Registers for registry and media events, schedules run on the sync thread, shows sync
     * progress and asks for a device; mobileDevice stays null until onDeviceSet, so queued syncs
     * wait until then.
     */
    private SyncController() {
        SyncRegistry.getInstance().addListener(this);
        AndroidApp.getInstance().addMediaListener(this);
        SyncManager.runOnSyncThread(this);
        mobileDevice = null;
        MountInspector.getInstanceRefreshed(true);
        services.getSession().showSyncInProgress();
        connectDevice();
        FirebaseCrashlytics.getInstance().setCustomKey("sync_in_progress", true);
    }

    /**
     * Notifies the unavailable listener when the item's virtual path is the root path
     */
    private void notifyIfRoot(ChangeEvent evt) {
        // Nothing is reported without a listener, an item or a file-folder membership, and a
        // RecordException is ignored.
        if (unavailableListener == null)
            return;

        DatastoreObject item = evt.getItem();
        if (item == null) {
            return;
        }
        try {
            VectorMembership vm = item.getFileFolderMembership();
            if (vm == null) {
                return;
            }
            // A null rootPath never matches, since equals returns false for null.
            if (vm.getVirtualPath().toString().equals(rootPath)) {
                unavailableListener.onUnavailable();
            }
        } catch (RecordException ex) {
            return;
        }
    }

    static void finishItem(SyncManager item) {
        SyncController instance = SyncController.instance;
        if (instance != null) {
            instance.finishContentSync(item);
        }
    }

    /**
     * Decrements the number of active content syncs and starts the next queued sync.
     */
    static void onFolderDone() {
        SyncController instance = SyncController.instance;
        if (instance != null) {
            instance.decrementContentSync();
        }
    }

    static void enqueueTransfer(FileTransfer transfer, SyncManager item) {
        SyncController instance = SyncController.instance;
        if (instance != null) {
            instance.transferScheduler.add(transfer, item);
        }
    }

    /**
     * Requests the mobile device; without one, all queued syncs are aborted.
     */
    private void connectDevice() {
        MobileDeviceManager mdm = MobileDeviceManager.getInstance();
        // Both branches take the controller lock before touching the queue; the cleared branch
        // does so on the sync thread.
        mdm.registerCallback(new MobileDevice.DeviceCallback() {
            @Override
            public void onDeviceCleared() {
                Logger.getInstance().error("SyncController: failed to retrieve mobile device, stopping sync");
                SyncManager.runOnSyncThread(new Runnable() {
                   @Override
                    public void run() {
                       synchronized (SyncController.this) {
                           // Drains the whole pending queue, removing each path entry, sending the
                           // manager's error message and aborting it; running syncs are left
                           // alone.
                           SyncManager item = pendingQueue.poll();
                           while (item != null) {
                               SyncController.this.unregisterItem(item);
                               SyncRegistry.getInstance().notifyMessage(item.getErrorMessage());
                               item.abortSync();
                               item = pendingQueue.poll();
                           }
                       }
                    }
                });
            }

            @Override
            public void onDeviceSet(MobileDevice device) {
                synchronized (SyncController.this) {
                    mobileDevice = device;
                    // Starts at most one queued sync; the rest follow as running syncs finish.
                    startNextSync();
                }
            }
        });
    }

    private synchronized void removeFromQueue(SyncManager item) {
        pendingQueue.remove(item);
        unregisterItem(item);
    }

    static void removeTransfer(SyncManager item, FileTransfer transfer) {
        SyncController instance = SyncController.instance;
        if (instance != null) {
            instance.transferScheduler.remove(item, transfer);
        }
    }
    
    static void removeAllTransfers(SyncManager item) {
    	SyncController instance = SyncController.instance;
        if (instance != null) {
            instance.transferScheduler.removeItem(item);
        }
    }
    
    /**
     * Removes the path entry for the manager's remote item and rechecks the root path; managers
     * without a remote item are skipped.
     */
    private void unregisterItem(SyncManager item) {
        ChangeEvent evt = item.getRemoteItem();
        if (evt != null) {
            activeByPath.remove(evt.getPath());
            notifyIfRoot(evt);
        }
    }

    static void submitSync(SyncManager item, boolean force) {
        SyncController instance = SyncController.instance;
        if (instance != null) {
            instance.queueSync(item, force);
        }
    }

    /**
     * Both counters go up for every start; finishContentSync lowers runningSyncs, and
     * activeContentSyncs is lowered there or by onFolderDone.
     */
    private void startItemSync(SyncManager item) {
        ++runningSyncs;
        ++activeContentSyncs;
        Logger.getInstance().debug("SyncController: starting sync: " + item.toString()
            + "; in queue:" + pendingQueue.size());
        unregisterItem(item);
        // Recreates a controller when the static one was cleared meanwhile; the counters above
        // stay on this instance.
        if (SyncController.instance == null) {
            SyncController.ensureInstance();
        }
        item.requestStart();
    }

    public static void setUnavailableListener(UnavailableListener listener, String path) {
        SyncController.unavailableListener = listener;
        rootPath = path;
    }

    public static void setListener(SyncObserver listener) {
        SyncController.listener = listener;
    }

    /**
     * Wind down sync if nothing is active and close everything
     * @param bForce wind down regardless of current state
     */
    static void stopIfIdle(final boolean bForce) {
        // Holds the class lock, the same one ensureInstance uses, then the instance lock, so
        // creation and teardown do not interleave.
        Runnable shutdown = new Runnable() {
            @Override
            public void run() {
                synchronized (SyncController.class) {
                    if (instance == null) {
                        return;
                    }

                    boolean finish = bForce;
                    if (!finish) {
                        synchronized (instance) {
                            finish = (instance.pendingQueue.size() == 0 && instance.runningSyncs == 0);
                        }
                    }

                    if (finish) {
                        // Stops the transfer threads and unregisters before clearing the
                        // singleton; queued managers are not aborted here.
                        instance.transferScheduler.stopThreads();
                        FirebaseCrashlytics.getInstance().setCustomKey("sync_in_progress", false);
                        SyncRegistry.getInstance().removeListener(instance);
                        AndroidApp.getInstance().removeMediaListener(instance);
                        instance = null;
                    }
                }
            }
        };
        // A forced stop runs on the caller's thread at once, while an idle check waits for the
        // sync thread.
        if (bForce) {
            shutdown.run();
        }
        else {
            SyncManager.runOnSyncThread(shutdown);
        }
    }

    public static interface SyncItemVisitor {
        void onItem(SyncManager manager);
    }

    /**
     * Returns true only when a queued manager exists for the path, after calling
     * registerSync(true) on it; otherwise, and without a controller, false.
     */
    public static boolean requestPathSync(String path) {
        SyncController instance = SyncController.instance;
        if (instance != null) {
            return instance.resyncPath(path);
        }
        return false;
    }

    private boolean resyncPath(String path) {
        SyncManager manager = activeByPath.get(path);
        if (manager != null) {
            manager.registerSync(true);
            return true;
        }
        return false;
    }

    /**
     * runningSyncs always drops; activeContentSyncs drops only when the manager isListing.
     */
    private synchronized void finishContentSync(SyncManager manager) {
        Logger.getInstance().debug("Finish content sync for " + manager);
        --runningSyncs;
        if (manager.isListing()) {
            --activeContentSyncs;
        }

        startNextSync();
        // Completion is shown whenever no sync runs after the start attempt, which can happen with
        // managers still queued if limits or a missing device keep startNextSync from starting
        // one.
        if (runningSyncs == 0) {
            services.getSession().showSyncComplete(true);
        }
    }

    private synchronized void decrementContentSync() {
        --activeContentSyncs;
        startNextSync();
    }
    
    /**
     * A forced item skips the queue and the limits, but only once a device exists; otherwise it is
     * queued, and since the queue is served from its tail, any start allowed now is this item.
     */
    private synchronized void queueSync(SyncManager item, boolean force) {
        if(force && mobileDevice != null) {
        	startItemSync(item);
        } else {
        	addToQueue(item);
            startNextSync();
        }
    }
    
    private void addToQueue(SyncManager item) {
        ChangeEvent evt = item.getRemoteItem();
        if (evt != null) {
            activeByPath.put(evt.getPath(), item);
            notifyIfRoot(evt);
            if (listener != null) {
                listener.onSyncStarted(item);
            }
        }
        pendingQueue.add(item);
    }
    
    static void removeSync(SyncManager item) {
        SyncController instance = SyncController.instance;
        if (instance != null) {
            instance.removeFromQueue(item);
        }
    }
    
    /**
     * Starts at most one manager per call. Example: 5 running and 900 pending give a limit of 2000
     * - 5 * 200 = 1000, so one starts; at 10 running the limit is 0, and from 11 running it is
     * negative, so no pending count can meet it.
     */
    private void startNextSync() {
    	if(mobileDevice == null) return;
        boolean startOne = !pendingQueue.isEmpty();
        if (startOne) {
            startOne =
                runningSyncs <= 200 &&
                activeContentSyncs <= MAX_CONTENT_SYNCS &&
                transferScheduler.pendingTransfers() <= PENDING_TRANSFER_THRESHOLD - TRANSFERS_PER_SYNCS * runningSyncs;
        }
        if (startOne) {
            startItemSync(pendingQueue.removeLast());
        } 
    }
 
    static MobileDevice getDevice() {
    	SyncController instance = SyncController.instance;
        if (instance != null) return instance.mobileDevice;
        return null;
    }
    
    /**
     * Visits only queued managers, and the visitor runs while the instance lock is held.
     */
    public static void forEachActive(SyncItemVisitor visitor) {
        SyncController instance = SyncController.instance;
        if (instance == null) {
            return;
        }
        synchronized (instance) {
            for (SyncManager item : SyncController.instance.pendingQueue) {
                visitor.onItem(item);
            }
        }
    }

    public static boolean isPathActive(String path) {
        SyncController instance = SyncController.instance;
        return instance != null && instance.activeByPath.get(path) != null;
    }

    static synchronized void ensureInstance() {
        if (instance == null) {
        	instance = new SyncController();
        }
    }
    
    /**
     * Each finished registry queue asks for a non-forced stop on the sync thread.
     */
    @Override
    public void onQueueComplete(Vector completed, Vector failed, Vector skipped) {
        stopIfIdle(false);
    }
    
    /**
     * Called as a media listener; pauses every sync in the registry but keeps the controller and
     * its queue.
     */
    @Override
    public void refresh() {
        Logger.getInstance().error("SyncController SD has been unmounted during sync - stop sync.");
        SyncRegistry.getInstance().setAllPaused(true);
        return;
    }

    @Override
    public void run() {
        try {
            runSync();
        } catch (Exception ex) {
            Logger.getInstance().error("SyncController exception", ex);
        }
    }


    /**
     * Returns the shared service registry.
     */
    protected ServiceRegistry getServiceLocator() {
        return ServiceRegistry.instance;
    }


    private void runSync() {
    }

}
