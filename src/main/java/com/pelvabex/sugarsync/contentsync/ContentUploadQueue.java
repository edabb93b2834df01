/*
 * Queues local content items for upload and runs them in stages on one worker thread. Incoming
 * items are deduplicated into a waiting list. Up to three at a time are checked against the server
 * for an existing copy of the same size, then moved into pendingItems, which the worker walks with
 * a cursor and uploads one by one. Most listener notifications are posted to the
 * LocalContentManager handler, while progress and final results go to the session from the
 * ServiceRegistry. pendingItems is also the lock and wait/notify monitor shared by the worker, the
 * sync thread and the public methods. When nothing is left, the worker reports totals, clears all
 * state and unregisters, so the next enqueue starts a fresh worker.
 */
package com.pelvabex.sugarsync.contentsync;

import android.net.Uri;
import android.os.Build;

import app.config.AppSession;
import core.client.app.request.QueryRequest;
import core.client.app.request.Request;
import app.mobile.sync.SyncRegistry;
import app.mobile.sync.TransferListener;
import app.mobile.sync.NullTransfer;
import app.mobile.sync.UploadTransfer;
import app.net.session.UserAccount;
import app.log.Logger;
import app.datastore.model.FileGroup;
import app.datastore.model.FileInfo;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;

import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.http.FileTransfer;
import com.pelvabex.app.android.http.HttpFileUploader;
import com.pelvabex.app.android.http.HttpUriUploader;
import com.pelvabex.app.android.sync.SyncManager;
import com.pelvabex.sugarsync.activity.SystemPreferencesFragment;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.service.ServiceLauncher;
import com.pelvabex.sugarsync.service.SyncServiceBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * Manages the list of pending items for upload (herein: queue). Uploads in
 * progress are tracked by the uploadTasks map.
 */
class ContentUploadQueue extends NullTransfer {
	/**
	 * Items that passed the existence check, in upload order. The worker's index points at the
	 * next one, and entries before it are done. Its monitor also guards the worker's own lists and
	 * is what the worker waits on.
	 */
	private final LinkedList<ContentItem> pendingItems;
	/**
	 * Holds one uploader per item while its transfer runs; a non-empty map is what makes
	 * isRunning report true.
	 */
	private final HashMap<ContentItem, HttpFileUploader> uploadTasks;
	/**
	 * Set by setPaused to end the worker loop and make enqueue ignore new items; finish clears it
	 * again.
	 */
	private boolean stopped;
	/**
	 * One-shot callback that is fired and then cleared in reportResult.
	 */
	private LocalContentManager.SyncCallback completionCallback;
	private final ServiceRegistry notifier = getServiceLocator();
	private TransferListener listener;
	/**
	 * Non-null while a run is active; enqueue either starts a worker or feeds the existing one.
	 */
	private UploadWorker worker;
	private final UploadEnvironment host;

	ContentUploadQueue(UploadEnvironment host) {
		this.host = host;
		pendingItems = new LinkedList<ContentItem>();
		uploadTasks = new HashMap<ContentItem, HttpFileUploader>();
		worker = null;
	}

	/**
	 * Thread that drains new items, runs existence checks and uploads pendingItems in order until
	 * nothing is queued, being checked or arriving.
	 */
	class UploadWorker extends Thread {
		/**
		 * Items not yet checked against the server.
		 */
		private final LinkedList<ContentItem> waiting = new LinkedList<ContentItem>();
		/**
		 * Items whose existence check is running; activeCount tracks how many there are.
		 */
		private final LinkedList<ContentItem> inProgress = new LinkedList<ContentItem>();
		/**
		 * Filled by other threads under its own lock, so callers of enqueue never block on
		 * pendingItems.
		 */
		private final ArrayList<ContentItem> incoming = new ArrayList<ContentItem>();
		private int activeCount;
		private CountDownLatch latch;
		/**
		 * Cursor into pendingItems; it moves only in onItemDone, removeItemsOfType and finish.
		 */
		private int index;
		private SyncServiceBinder session;

		/**
		 * Items that failed or were abandoned; reportResult counts them as remaining rather than
		 * uploaded.
		 */
		private final ArrayList<ContentItem> finished;
		private boolean cancelled = false;

		/**
		 * Kind whose removal is deferred to the next processNext pass after its upload was
		 * cancelled; -1 means none.
		 */
		private int pendingRemoveIndex = -1;

		/**
		 * Server query that decides whether a file of the same length is already stored, so its
		 * upload can be skipped.
		 */
		private class ExistenceQuery extends QueryRequest {
			private final long expectedLength;

			ExistenceQuery(Request.Callback callback, long length) {
				super(callback);
				expectedLength = length;
			}

			@Override
			protected Record createQuery() {
				String[] query = new String[1];
				UserAccount account = AppSession.getInstance().getService();
				query[0] = "ScFileGroup.ScDatastoreObject [vm{*}#[vn == '" + objectName + "'][vp == '" + parentPath
						+ "'p][rm == false (true)]][dn == '" + datastoreName
						+ "']][global_map{last_key}#[present_on_server : true]]&max-results=10";

				ByteTable table = new ByteTable();
				try {
		            // When keyId is null, the account's base URL is passed instead. A
		            // RecordException is logged and yields a null query.
		            return table.buildQuery(query, 1, new LongValue(1L), keyId == null ? account.getBaseUrl() : keyId);
	            } catch (RecordException e1) {
	            	e1.printStackTrace();
	            	Logger.getInstance().error("Failed to create query checking file existence");
		            return null;
	            }
			}

			@Override
			protected boolean checkResult(Record record) {
				try {
	                FileInfo item = new FileGroup(record).getLastFile();
					if (item != null) {
						Boolean exists = item.getPresentOnServer();
						if (exists == null || exists.equals(Boolean.FALSE))
							return false;
						Long length = item.getTotalSize();
						return length == null ? false : length.longValue() == expectedLength;
					}
                } catch (RecordException e) {
	                Logger.getInstance().logException("Catch exception:", e);
                }
	            return false;
			}
		}
		
		/**
		 * Starts the check in its constructor and, on every outcome, hands the item on through
		 * onCheckDone.
		 */
		private class ExistenceCallback implements Request.Callback {
			QueryRequest query;
			private final ContentItem item;
			
			ExistenceCallback(final ContentItem item) {
				this.item = item;
				query = new ExistenceQuery(ExistenceCallback.this, item.getFile().length());
				String destinationPath = SystemPreferencesFragment.getBackupDestinationPath();
				// Only the last path segment, slash included, becomes the location:
				// "/Backups/Phone" gives "/Phone".
				int sep = destinationPath.lastIndexOf('/');
				query.setLocation(null, destinationPath.substring(sep));
				query.setName(item.getFile().getName());
				query.execute();
            }
			
			private void onCheckDone() {
				synchronized (pendingItems) {
					// The item moves on only if the queue is not stopped and removeItemsOfType has
					// not dropped it. activeCount is decremented either way, freeing a slot that
					// startPending fills before the worker is woken.
					if (!stopped && inProgress.contains(item)) {
						inProgress.remove(item);
						pendingItems.add(item);
						
						LocalContentManager.getHandler().post(new Runnable() {
							@Override
							public void run() {
								if (listener != null)
									listener.onTransferAdded(new FileUploadRequest(uploadTasks.get(item), item));
							}
						});
					}
					--activeCount;
					updateProgress(index);
					startPending();
					pendingItems.notify();
				}
            }

			/**
			 * Marking the item processed makes uploadItem skip it once it reaches the cursor,
			 * while listeners see it as removed right away.
			 */
			private void notifyItemUpdate() {
				item.markProcessed();
				
				ContentItemListener itemListener = item.getListener();
				TransferListener handlerListener = listener;
				UploadTransfer request = null;
				if (handlerListener != null || itemListener != null) {
					request = new FileUploadRequest(null, item);
				}
				
				if (itemListener != null) {
					itemListener.onRemoved(request);
				}
				
				if (listener != null)
					listener.onTransferRemoved(request);
            }
			
			/**
			 * A server copy was found, so the item is reported done before it is queued.
			 */
			@Override
			public void onSuccess(Request request) {
				notifyItemUpdate();
				onCheckDone();
			}

			/**
			 * A failed check is not fatal: the item is queued unmarked and uploaded normally.
			 */
			@Override
			public void onFailure(Request request) {
				Logger.getInstance().error("Fail to check existing of the mobile content, simple upload it");
				onCheckDone();
            }
			
			/**
			 * No server copy exists, so the item goes on to a real upload.
			 */
			@Override
            public void onNoMatch(Request request) {
				onCheckDone();
            }
		}
		
		UploadWorker() {
			// Registering here makes the queue visible in SyncRegistry before the thread starts;
			// finish unregisters it.
			SyncRegistry.getInstance().addTransfer(ContentUploadQueue.this);
			activeCount = 0;
			finished = new ArrayList<ContentItem>();
		}

		void enqueue(ArrayList<ContentItem> items) {
			synchronized (incoming) {
				incoming.addAll(items);
			}
			// Wakes the worker from the sync thread in case it is waiting on pendingItems with
			// nothing to do.
			SyncManager.runOnSyncThread(new Runnable() {
				@Override
				public void run() {
					synchronized (pendingItems) {
						pendingItems.notify();
					}
				}
			});
		}

		private boolean hasIncoming() {
			synchronized (incoming) {
				return !incoming.isEmpty();
			}
		}

		private void startPending() {
			// Caps running existence checks at three. Each started check moves one item from
			// waiting to inProgress, and its callback frees the slot again.
			while (!waiting.isEmpty() && activeCount < 3) {
				ContentItem item = waiting.removeFirst();
				inProgress.add(item);
				// The constructor fires the query itself, so no reference needs to be kept.
				new ExistenceCallback(item);
				++activeCount;
			}
        }
		
		/**
		 * Drain and add incoming items to a waiting queue.
		 */
		private void drainIncoming() {
			ArrayList<ContentItem> drained = null;
			synchronized (incoming) {
				if (incoming.size() != 0) {
					drained = new ArrayList<ContentItem>(incoming);
					incoming.clear();
				}
			}
			if (drained != null) {
				synchronized (pendingItems) {
					for (ContentItem item : drained) {
						// Skips an item already in any stage, so enqueueing the same item twice
						// uploads it once. Accepted items are also recorded in storage.
						if (!pendingItems.contains(item) && !waiting.contains(item) && !inProgress.contains(item)) {
							waiting.add(item);
							LocalContentManager.getStorage().add(item);
						}
					}
				}
			}
		}

		@Override
		public void run() {
			Logger.getInstance().info("ContentUploadQueue: started uploading");
        	// The account is fetched once per run from the binder set before the thread started.
        	UserAccount session = this.session.getSyncClient().getService();

    		while (!stopped && processNext(session))
    			;
    		finish();
        }

		/**
		 * Pops queue item to process.
		 * 
		 * @return true if processing should continue otherwise false
		 */
		private boolean processNext(UserAccount account) {
			drainIncoming();
			
			// When the session service is not ready, this blocks until the ready callback fires.
			// The latch is created before registration, so a callback that fires at once still
			// counts it down.
			final CountDownLatch ready = new CountDownLatch(1);
			latch = ready;
			if (notifier.sessionService.isOverQuota(new Runnable() {
				@Override
				public void run() {
					ready.countDown();
				}
			})) {
				try {
					ready.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			ContentItem item = null;
			synchronized (pendingItems) {
				// A removal deferred by scheduleRemoval is applied here, after the cancelled
				// upload, with removeInProgress set.
				if (pendingRemoveIndex != -1) {
					removeItemsOfType(pendingRemoveIndex, true);
					pendingRemoveIndex = -1;
				}
				
				if (!waiting.isEmpty())
					startPending();
				// There are three cases. An item may be ready at the cursor. Otherwise, if checks
				// are running or items are arriving, the worker waits for onCheckDone, enqueue or
				// scheduleRemoval to notify, unless incoming is already non-empty. If neither
				// holds, everything is drained and the run ends.
				if (index < pendingItems.size())
					item = pendingItems.get(index);
				else if (activeCount > 0 || hasIncoming()) {
					try {
						if (!hasIncoming())
							pendingItems.wait();
                    } catch (InterruptedException e) {
	                    e.printStackTrace();
                    }
				} else
					return false; // stop if there were no entries at all
			}

			// The upload starts outside the lock, so the sync thread and callbacks can take it
			// meanwhile.
			if (item != null) {
				updateProgress(index);

				uploadItem(item, account);                
			}
			return true;
		}

		private void finish() {
			// Items from the cursor on were never uploaded: each is moved to finished, dropped
			// from storage and reported to listeners as failed.
			final TransferListener localListener = listener;
			for (int j = index; j < pendingItems.size(); ++j) {
				final ContentItem item = pendingItems.get(j);
				finished.add(item);
				LocalContentManager.getStorage().removeQuietly(item);
				
				LocalContentManager.getHandler().post(new Runnable() { @Override public void run() {
					ContentItemListener itemListener = item.getListener();
					UploadTransfer request = null;
					if (localListener != null || itemListener != null) {
						request = new FileUploadRequest(uploadTasks.get(item), item);
						request.setFailed(true);
					}
					if (itemListener != null) {
						itemListener.onUpdated(request);
					}
					if (localListener != null) {
						localListener.onTransferUpdated(request);
					}
				}});
			}

			// Successes are whatever in pendingItems is not in finished. Example: five items with
			// one onFailed give all = 4 and finished = 1, so the completion callback gets (4, 5).
			ArrayList<ContentItem> all = new ArrayList<ContentItem>(pendingItems);
			all.removeAll(finished);
			reportResult(all, finished);
			finished.clear();
			pendingItems.clear();
			uploadTasks.clear();

			if (listener != null)
				listener.onTransferChanged(ContentUploadQueue.this);
			// Resetting worker and stopped lets a later enqueue start a fresh run, including after
			// setPaused.
			index = 0;
			worker = null;
			SyncRegistry.getInstance().finishTransfer(ContentUploadQueue.this);
			stopped = false;
        }

		/**
		 * Reports the upload result and the success/total statistics.
		 */
		private void reportResult(Collection<ContentItem> finished, Collection<ContentItem> remained) {
			// Cancelling only suppresses the session notification; the completion callback still
			// gets the success count and the total.
			if (!cancelled)
				notifyUploaded(finished, remained);
			if (completionCallback != null) {
		        completionCallback.onProgress(finished.size(),
		                finished.size() + remained.size());
		        completionCallback = null;
			}
        }

		/**
		 * Called when processing of an item is done.
		 * @param item
		 */
		private void onItemDone(ContentItem item) {
			item.markProcessed();
			uploadTasks.remove(item);
			if (uploadTasks.isEmpty() && listener != null)
				listener.onTransferChanged(ContentUploadQueue.this);
			++index;
			synchronized (pendingItems) {
				if ((index < pendingItems.size() || activeCount > 0) && !stopped)
					updateProgress(index);
			}
		}

		void cancel() {
			cancelled = true;
		}

		public void setSession(SyncServiceBinder session) {
			this.session = session;
        }

		/**
		 * Cancels only the uploader at the cursor; the remaining items are handled by finish once
		 * the stopped loop exits.
		 */
		public void cancelCurrent() {
	        if (index < pendingItems.size()) {
	        	ContentItem item = pendingItems.get(index);
	        	HttpFileUploader upload = uploadTasks.get(item);
	        	if (upload != null) {
	        		upload.cancel();
	        	}
	        }
        }

		/**
		 * Runs on the sync thread. If the item at the cursor is of this kind and uploading, its
		 * uploader is cancelled and the removal is deferred to the worker through
		 * pendingRemoveIndex. Otherwise matching items from the cursor on are removed at once.
		 */
		private void scheduleRemoval(final int type) {
	        SyncManager.runOnSyncThread(new Runnable() {
				@Override
				public void run() {
					boolean cancelInProgress = false;
					synchronized(pendingItems) {
						if (index < pendingItems.size()) {
							ContentItem item = pendingItems.get(index);
							if (item.getKind() == type) {
								HttpFileUploader upload = uploadTasks.get(item);
								if (upload != null) {
									upload.cancel();
									cancelInProgress = true;
								}
							}
						}
						if (cancelInProgress) {
							pendingRemoveIndex = type;
							pendingItems.notify(); // to interrupt wait
						}
						else
							removeItemsOfType(type, false);
					}
				}
			});
        }
		
		/**
		 * Removes items of specific type from all corresponding lists.
		 * 
		 * @param type
		 * @param removeInProgress - consider current item as in-progress/pending removal
		 */
		private void removeItemsOfType(int type, boolean removeInProgress) {
			// Scans each list backwards, so a removal never shifts entries not yet visited. In
			// pendingItems the scan stops at the cursor, or one slot earlier with
			// removeInProgress, and index drops for each removed entry below it. Example: [A0, B2,
			// C2, D0], index 2, kind 2, removeInProgress: C and B go, and index becomes 1, still
			// pointing at D.
			LinkedList<ContentItem>[] lists = new LinkedList[] {
					waiting, inProgress, pendingItems };
	        for (int optionIndex = 0; optionIndex < lists.length; ++optionIndex) {
				LinkedList<ContentItem> items = lists[optionIndex];
				int limit = 0;
	        	if (items == pendingItems)
	        		limit = removeInProgress ? index - 1 : index;
				for (int i = items.size() - 1; i >= limit; --i) {
					ContentItem item = items.get(i);
					if (item.getKind() == type) {
						items.remove(i);
						if (items == pendingItems && i < index)
							--index;
						LocalContentManager.getStorage().removeQuietly(item);
					}
				}
			}
        }

		private void updateProgress(int position) {
			if (pendingItems.size() == 0)
				return;
			// The total counts queued, checking and waiting items: 4 pending, 2 active checks and
			// 3 waiting give 9.
			int total = pendingItems.size() + activeCount + waiting.size();
            notifier.getSession().showUploadProgress(true, host.getSyncId(), position, total);
        }

		private void uploadItem(final ContentItem item, UserAccount account) {
			// Items found on the server by the existence check are logged as done and removed from
			// storage without a transfer.
			if (item.isProcessed()) {
				Analytics.logEvent(host.getMessage(1));
				LocalContentManager.getStorage().remove(item);
				onItemDone(item);
				return;
			}
			Analytics.logEvent(host.getMessage(0));

			// Each callback posts listener updates to the handler and then calls onItemDone,
			// except onProgress, which only reports.
			FileTransfer.TransferListener itemListener = new FileTransfer.TransferListenerAdapter() {
				@Override
				public void onFinished() {
					// Reports the item to listeners as failed and drops it from storage.
					final TransferListener currentListener = listener;
					LocalContentManager.getHandler().post(new Runnable() { @Override public void run() {
						ContentItemListener itemListener = item.getListener();
						UploadTransfer request = null;
						if (currentListener != null || itemListener != null) {
							request = new FileUploadRequest(uploadTasks.get(item), item);
							request.setFailed(true);
						}
						if (itemListener != null) {
							itemListener.onUpdated(request);
						}
						if (currentListener != null)
							currentListener.onTransferUpdated(request);
					}});

					LocalContentManager.getStorage().removeQuietly(item);
					onItemDone(item);
				}
				
				@Override
				public void onFailed(long result) {
					final TransferListener currentListener = listener;
					LocalContentManager.getHandler().post(new Runnable() { @Override public void run() {
						ContentItemListener itemListener = item.getListener();
						UploadTransfer request = null;
						if (currentListener != null || itemListener != null) {
							request = new FileUploadRequest(uploadTasks.get(item), item);
							request.setErrorCode(result);
						}
						if (itemListener != null) {
							itemListener.onUpdated(request);
						}
						if (currentListener != null)
							currentListener.onTransferUpdated(request);
					}});

					// Recording it in finished makes reportResult count it as remaining; the
					// analytics message depends on whether the result code is 6.
					finished.add(item);
					LocalContentManager.getStorage().removeQuietly(item);
					Analytics.logEvent(host
					        .getMessage(result == 6L ? 2 : 3));
					onItemDone(item);
				}

				@Override
				public void onSuccess(String reason) {
					final TransferListener currentListener = listener;
					LocalContentManager.getHandler().post(new Runnable() { @Override public void run() {
						ContentItemListener itemListener = item.getListener();
						FileUploadRequest request = null;
						if (currentListener != null || itemListener != null) {
							request = new FileUploadRequest(uploadTasks.get(item), item);
						}
						if (itemListener != null) {
							itemListener.onRemoved(request);
						}
						if (currentListener != null)
							currentListener.onTransferRemoved(request);
					}});

					Analytics.logEvent(host.getMessage(1));
					LocalContentManager.getStorage().remove(item);
					onItemDone(item);
				}
				
				@Override
				public void onProgress(final long length) {
					final TransferListener currentListener = listener;
					LocalContentManager.getHandler().post(new Runnable() { @Override public void run() {
						ContentItemListener itemListener = item.getListener();
						UploadTransfer request = null;
						if (currentListener != null || itemListener != null) {
							request = new FileUploadRequest(uploadTasks.get(item), item);
							// The percentage is bytes sent over file length, truncated: 2,500 of
							// 10,000 gives 25.
							double progress = (double)length / (double)item.getFile().length();
							request.setStatus((int) (progress * 100));
						}
						if (itemListener != null) {
							itemListener.onProgress(request);
						}
						if (currentListener != null)
							currentListener.onTransferUpdated(request);
					}});
				}
			};
			
			String destinationPath = SystemPreferencesFragment.getBackupDestinationPath();
			HttpFileUploader uploader = null;
			// From API 30 the upload reads a content URI resolved for the item; if none is found,
			// uploader stays null and the item fails with code 1. Older versions upload straight
			// from the absolute path.
			if (Build.VERSION.SDK_INT >= 30) {
				item.resolveUri(); // get local URI
				if (item.getUri() != null) {
					HttpUriUploader uriUploader = new HttpUriUploader(Uri.parse(item.getUri()), destinationPath, itemListener);
					uriUploader.setFileName(item.getFile().getName());
					uriUploader.setSourceLength(item.getFile().length());
					uriUploader.setContext(AndroidApp.getContext());
					uploader = uriUploader;
				}
			}
			else
				uploader = new HttpFileUploader(item.getFile().getAbsolutePath(),
				        destinationPath, itemListener);

			if (uploader != null) {
				// Only the first uploader added flips isRunning to true, so only then is the
				// listener told the state changed.
				boolean firstEntry = uploadTasks.isEmpty();
				uploadTasks.put(item, uploader);
				if (listener != null && firstEntry)
					listener.onTransferChanged(ContentUploadQueue.this);

				// When checkGracePeriod(false) is true, the transfer is not started and the item
				// fails with code 1.
				if (notifier.sessionService.checkGracePeriod(false)) {
					Logger.getInstance().error("Try to upload some media-items in read-only account");
					itemListener.onFailed(1L);
				}
				else {
		            uploader.startTransfer();
				}
			} else {
				Logger.getInstance().error("Could not restore content uri for media item");
				itemListener.onFailed(1L);
			}
        }
	}

	void enqueue(ArrayList<ContentItem> items) {
		// New items are ignored while stopped, that is, between setPaused and the worker's finish.
		if (stopped)
			return;

		if (worker == null)
			startWorker(items);
		else
			worker.enqueue(items);
    }

	/**
	 * Starts processing of pending files.
	 */
	private void startWorker(final ArrayList<ContentItem> items) {
        // Items are queued before the service connects, and the thread starts only after the
        // binder is set, so run always has a session.
        worker = new UploadWorker();
        worker.enqueue(items);
        ServiceLauncher.connect(new ServiceLauncher.ServiceCallback() {
        	@Override
        	public void onServiceReady(SyncServiceBinder binder) {
        		worker.setSession(binder);
        		worker.start();
        	}
        });
    }

	/**
	 * Hides the progress and reports the paths of uploaded and remaining items.
	 * @param uploaded
	 * @param rest
	 */
	private void notifyUploaded(Collection<ContentItem> uploaded,
	        Collection<ContentItem> rest) {
		// Progress is hidden first. The results notice is skipped only when both collections are
		// empty; otherwise it lists the absolute paths of uploaded and remaining files.
		notifier.getSession().showUploadProgress(false, host.getSyncId(), 0, 0);
		if (rest.size() + uploaded.size() == 0 && uploaded.isEmpty()) {
			Logger.getInstance().info("All content element uploaded. Skipping notification");
			return;
		}

		ArrayList<String> uploadedPaths = new ArrayList<String>();
		for (ContentItem item : uploaded) {
			uploadedPaths.add(item.getFile().getAbsolutePath());
		}
		ArrayList<String> restPaths = new ArrayList<String>();
		for (ContentItem item : rest) {
			restPaths.add(item.getFile().getAbsolutePath());
		}

		notifier.getSession().showUploadResults(true, host.getSyncId(), uploadedPaths, restPaths);
    }

	/**
	 * Only flags the worker: uploads go on, and just the session notification at the end is
	 * skipped.
	 */
	void cancelWorker() {
        if (worker != null)
        	worker.cancel();
    }

	/**
	 * Registers callback to be called when all pending items complete, the
	 * callback will contain success/fail statistics. If there were no pending
	 * items the callback will be called synchronously.
	 * 
	 * @param callback
	 */
	public void setCompletionCallback(LocalContentManager.SyncCallback callback) {
		// A later call replaces an earlier callback that has not fired yet.
		if (worker == null) {
			// if there were no items, notify immediately... 
			callback.onProgress(0, 0);
		} else
			completionCallback = callback;
	}

	/**
	 * Called from a field initialiser during construction, so an override runs before a subclass's
	 * own fields are set.
	 */
	protected ServiceRegistry getServiceLocator() {
	    return ServiceRegistry.instance;
    }

	/**
	 * Does nothing without a running worker; the actual removal happens later on the sync thread.
	 */
	public void cancelUpload(int type) {
		synchronized(pendingItems) {
			if (worker != null)
				worker.scheduleRemoval(type);
		}
    }

	//------------------------------------------------------------------------------------------
	// SyncState implementation
	//------------------------------------------------------------------------------------------
	public boolean isUpload() {
		return true;
	}

	@Override
	public void bindQueue(TransferListener listener) {
		this.listener = listener;
	}

	public void clearObserver() {
		this.listener = null;
	}

	@Override
	public boolean isRunning() {
		return !uploadTasks.isEmpty();
	}

	@Override
	public void setPaused(boolean sticky) {
		// Hides progress, then marks the queue stopped and cancels the current upload; the worker
		// loop exits on its next check and finish reports the rest.
		notifier.getSession().showUploadProgress(false, host.getSyncId(), 0, 0);
		synchronized (pendingItems) {
			if (worker != null) {
				stopped = true;
				worker.cancelCurrent();
			}
		}
	}

	@Override
	public Vector<UploadTransfer> getActiveItems() {
		// The snapshot is taken under the queue lock and leaves out processed items, meaning those
		// already handled or found on the server.
		Vector<UploadTransfer> result = new Vector<UploadTransfer>();
		synchronized (pendingItems) {
			for (final ContentItem item : pendingItems) {
				if (!item.isProcessed())
					result.add(new FileUploadRequest(uploadTasks.get(item),
					        item));
			}
		}
		return result;
	}

	/**
	 * Supplies the sync id used for session progress and result notices, and the event messages
	 * that are logged through Analytics by number.
	 */
	static interface UploadEnvironment {
    	int getSyncId();

		String getMessage(int event);
	}
}
