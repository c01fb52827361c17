/*
 * Runs user-database jobs in an Android service: building regex patterns and number tries,
 * exporting lists to vCard, converting the old database and applying downloaded app updates.
 * onStartCommand rejects intents that lack the extras they need. It counts active requests for the
 * busy notification and records each request as a ServiceRequest in pendingRequests, cancelling an
 * equal pending one so that repeated requests merge. A ClearWaitTask posted to the main looper
 * releases each request after a short delay. onHandleIntent finds the request by serial, waits for
 * that release, drops it if cancelled, dispatches by action, and ends it through endRequest.
 */
package com.obdalio.headuckblocker.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.v4.content.LocalBroadcastManager;

import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.dev.R;
import com.obdalio.headuckblocker.receiver.BootUpReceiver;

import base.ServiceStarter;

import app.block.BlockDisplayUtils;
import app.block.EventHub;
import app.block.JunkEvent;
import app.block.Prefs;
import app.block.WangiriBlacklistUtil;

import app.core.AbstractStorage;
import app.core.LmdbDatabase;
import app.core.Record;
import app.core.StoreException;

import app.lmdb.LmdbTable;

import app.data.DataStore;
import app.data.JunkDbManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.blocklist.sync.PlainNumberMatcher;
import app.blocklist.sync.PlusNumberMatcher;

import app.notification.NotificationHelper;
import app.notification.NotificationOptions;

import norneno.PageDumper;

import regex.RegexBuilder;

import radix.RadixBufWriter;
import radix.TrieBuffer;
import radix.TrieBuilder;

import app.codec.ByteCodec;
import app.codec.DigitMultiScanner;

import vcard.VcardEntity;
import vcard.VcardExporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.NoSuchElementException;

import logging.Logger;
import logging.LoggerFactory;

// Handles heavy tasks that need locking of the user db, such as building the number tries and
// regex patterns, exporting the user lists, converting the user db and importing app updates
@SuppressWarnings("unchecked")
public class UserDbService extends ServiceStarter {
	
	/**
	 * Shared logger; ConvertEntryListener also writes through it.
	 */
	public static final Logger LOG = LoggerFactory.getLogger("UserDbService");
	
	/**
	 * Set while onHandleIntent processes an intent and cleared in its finally block; convertUserDb
	 * also clears it before it reports. onDestroy reads it to release a count that is still open.
	 */
	public volatile boolean busy = false;
	
	/**
	 * A request registered by onStartCommand. monitor, waiting and cancelled form the handshake
	 * between onStartCommand, ClearWaitTask and onHandleIntent: waiting stays true until the delay
	 * expires or a duplicate cancels the request.
	 */
	public static final class ServiceRequest {
		public final Object monitor = new Object();
		public volatile boolean waiting = true;
		public volatile boolean cancelled = false;
		/**
		 * Stays 0 until onStartCommand assigns nextSerial. The same value is written into the
		 * intent as the "serial" extra, so onHandleIntent can find this request again.
		 */
		public volatile int serial = 0;
		public String action;
		public Bundle extras;
		
		public ServiceRequest(Bundle extras, String action) {
			this.action = action;
			this.extras = extras;
		}
		
		/**
		 * Requests of the same action are equal, with two exceptions. Process requests must also
		 * share the dbNum extra. Export requests equal only themselves. For example, two
		 * ACTION_EXPORT_TRIE requests are equal whatever their rebuild flags are.
		 */
		@Override
		public final boolean equals(Object o) {
			if(!(o instanceof ServiceRequest)) {
				return false;
			}
			ServiceRequest test = (ServiceRequest) o;
			// Identity is checked after the type test, so an export request still equals itself,
			// which lets HashSet.remove and the duplicate scan handle it.
			if(this == o) {
				return true;
			} else if(action != null && action.equals(test.action)) {
				if("com.obdalio.headuckblocker.ACTION_PROCESS_USERDB".equals(action)) {
					// A missing dbNum reads as -1 on both sides. A process request with null
					// extras is never equal to another process request.
					return extras != null && extras.getInt("dbNum", -1) == test.extras.getInt("dbNum", -1);
				} else {
					// export requests are never merged
					return !"com.obdalio.headuckblocker.ACTION_EXPORT_USERDB".equals(action);
				}
			} else {
				return false;
			}
		}
		
		@Override
		public final int hashCode() {
			// When both action and extras are set, a process request hashes as action.hashCode()
			// plus dbNum (for example h + 2 for dbNum 2). Other actions hash as action.hashCode()
			// alone. These are the same fields that equals compares.
			return action != null && extras != null ? action.hashCode() + ("com.obdalio.headuckblocker.ACTION_PROCESS_USERDB".equals(action) ? extras.getInt("dbNum", -1) : 0)
						: extras != null ? extras.getInt("dbNum", -1) : 0;
		}
	}
	
	/**
	 * Requests that have been accepted and not yet started. Every add, lookup and removal, in
	 * onStartCommand and in onHandleIntent, is done while synchronizing on the set itself.
	 */
	public final HashSet<ServiceRequest> pendingRequests = new HashSet<UserDbService.ServiceRequest>();
	/**
	 * Posts the busy notification and the tip and blacklist alerts. It is created in onCreate, so
	 * onStartCommand, onDestroy and the update code rely on onCreate having run first.
	 */
	public NotificationHelper wakeHelper = null;
	/**
	 * Milliseconds a request waits before it runs, which gives a later duplicate time to replace
	 * it. FAST_DELAY is used instead for export, import and convert when nothing else is pending.
	 */
	private static final int DELAY = 1000;
	private static final int FAST_DELAY = 500;
	/**
	 * counterLock guards activeRequests, the number of counted requests not yet ended. The busy
	 * notification is posted when the count rises from 0 and refreshed when the last request ends.
	 */
	public final Object counterLock = new Object();
	public volatile int activeRequests = 0;
	
	public UserDbService() {
		super("UserDbService");
	}

	/**
	 * Creates the notification helper with this service as its context before any command is
	 * handled.
	 */
	@Override
    public final void onCreate() {
        super.onCreate();
        
        LOG.d("onCreate");
        
        wakeHelper = new NotificationHelper();
        wakeHelper.setContext(this);
    }
	
	/**
	 * Checks, counts and registers each intent before passing it to the superclass with its
	 * serial. START_REDELIVER_INTENT is returned on every path. Rejected intents are passed on as
	 * null, so the start id is still handed over.
	 */
	@Override
    public final int onStartCommand(Intent intent,int flags, int startId) {
        // A null intent carries no action, so nothing is registered or counted for it.
        if (intent == null) {
        	super.onStartCommand(null, flags, startId);
        	return START_REDELIVER_INTENT;
        }
        
        Bundle extras = intent.getExtras();
        if(extras != null && extras.getBoolean(FOREGROUND_EXTRA, false)) {
        	// started as a foreground service: the notification has to be shown right away
        	NotificationHelper helper = wakeHelper;
        	helper.lastType = 16;
        	helper.lastChannelId = NotificationOptions.channelIndexForType(16);
        	Context context = helper.getContext();
        	// deferred prevents a second post: the notification is posted only by a helper bound
        	// to a Service context that has not posted yet. Type 16 and its channel are recorded
        	// as the last ones used.
        	if(context != null && context instanceof Service && !helper.deferred) {
        		helper.deferred = true;
        		helper.postNotification(helper.lastType, null, null);
        	}
        }
        
        String action = intent.getAction();
        
        LOG.d("Starting command: " + action + " (busy=" + String.valueOf(busy) + ")");
        
    	// Intents are rejected by default, and each known action states what it needs. Process
    	// needs a dbNum other than -1. Export needs non-zero dbNums and either a file name or a
    	// data Uri. Import needs a non-empty appUpdates string. Trie export and convert need
    	// nothing. Unknown or null actions stay rejected.
    	boolean needQuit = true;
    	if(action != null) {
    		if("com.obdalio.headuckblocker.ACTION_PROCESS_USERDB".equals(action)) {
    			needQuit = intent.getIntExtra("dbNum", -1) == -1;
    		} else if("com.obdalio.headuckblocker.ACTION_EXPORT_TRIE".equals(action) || "com.obdalio.headuckblocker.ACTION_EXPORT_TRIE_ORG".equals(action)) {
    			needQuit = false;
    		} else if("com.obdalio.headuckblocker.ACTION_EXPORT_USERDB".equals(action)) {
    			needQuit = intent.getIntExtra("dbNums", 0) == 0;
    			needQuit |= intent.getStringExtra("file") == null && intent.getData() == null;
    		} else if("com.obdalio.headuckblocker.ACTION_CONVERT_USER_64".equals(action)) {
    			needQuit = false;
    		} else if("com.obdalio.headuckblocker.ACTION_IMPORT_APP_UPDATES".equals(action)) {
    			String appUpdates = intent.getStringExtra("appUpdates");
    			needQuit = appUpdates == null || appUpdates.length() == 0;
    		}
    	}
    	if(needQuit) {
    		super.onStartCommand(null, flags, startId);
    		return START_REDELIVER_INTENT;
    	}
        
        // Convert is left out of the count and of the busy notification, and endRequest skips it
        // the same way, which keeps activeRequests balanced. The first counted request posts type
        // 17 for export and 16 for any other action.
        if(!"com.obdalio.headuckblocker.ACTION_CONVERT_USER_64".equals(action)) {
        	synchronized(counterLock) {
	        	if(activeRequests == 0) {
	        		wakeHelper.postNotification(
	        				"com.obdalio.headuckblocker.ACTION_EXPORT_USERDB".equals(action) ? 17 : 16, 
	        				null, null);
	        	}
	        	++activeRequests;
        	}
        }
        
    	boolean hadDuplicate = false;
    	int requestInterval = DELAY;
    	// The extras are taken from the intent before the serial is added to it further down.
    	final ServiceRequest newRequest = new ServiceRequest(intent.getExtras(), action);
    	synchronized(pendingRequests) {
    		ServiceRequest oldRequest = null;
    		// Each new request removes any equal one before it is added, so this scan finds at
    		// most one match.
    		for(ServiceRequest pending : pendingRequests) {
    			if(pending.equals(newRequest)) {
    				oldRequest = pending;
    				hadDuplicate = true;
    				break;
    			}
    		}
    		// The older request is cancelled and woken, so its onHandleIntent call does no work.
    		// The new request takes its place with a fresh delay.
    		if(hadDuplicate) {
    			LOG.d("Duplicating request: " + action + ": Cancelling previous");
    			synchronized(oldRequest.monitor) {
	    			oldRequest.cancelled = true;
	    			oldRequest.waiting  = false;
	    			oldRequest.monitor.notifyAll();
    			}
    			pendingRequests.remove(oldRequest);
    		}
        	// Serials start at 1 and are incremented under the pendingRequests lock, so each
        	// accepted request gets its own value. The lookup default of -1 never matches any of
        	// them.
        	newRequest.serial = nextSerial;
        	
        	// If the cancelled trie request asked for a full rebuild, its replacement inherits
        	// rebuild=true, so merging two requests never turns a full rebuild into an incremental
        	// update.
        	if(hadDuplicate && "com.obdalio.headuckblocker.ACTION_EXPORT_TRIE".equals(oldRequest.action)) {
        		Bundle oldExtras = oldRequest.extras;
        		if(oldExtras != null && oldExtras.getBoolean("rebuild")) {
        			if(newRequest.extras == null) {
        				newRequest.extras = new Bundle();
        			}
        			if(!newRequest.extras.getBoolean("rebuild")) {
        				// duplicate trie request with incremental -> full
        				newRequest.extras.putBoolean("rebuild", true);
        			}
        		}
        	}
        	
        	++nextSerial;
        	// The set is checked after the duplicate has been removed, so replacing the only
        	// pending request still counts as having nothing pending.
        	if((
        		"com.obdalio.headuckblocker.ACTION_EXPORT_USERDB".equals(action) 
				|| "com.obdalio.headuckblocker.ACTION_IMPORT_APP_UPDATES".equals(action)
				|| "com.obdalio.headuckblocker.ACTION_CONVERT_USER_64".equals(action)
			) && pendingRequests.isEmpty()) {
        		// shorter delay for important actions if no current pending requests, such as export and import
        		requestInterval = FAST_DELAY;
        	}
    		pendingRequests.add(newRequest);
    	}

        // The release is posted to the main looper rather than to the thread that will wait, and
        // it fires after 1000 or 500 ms.
        new Handler(Looper.getMainLooper()).postDelayed(new ClearWaitTask(newRequest), requestInterval);
        // If the request is replaced before its intent is processed, it is no longer in the set
        // and the intent is dropped as invalid. If it is replaced while the intent waits, the
        // intent finds it cancelled.
        intent.putExtra("serial", newRequest.serial);
        
        super.onStartCommand(intent,flags,startId);
        return START_REDELIVER_INTENT;
    }
	
	@Override
	public final IBinder onBind(Intent intent) {
		// The binder adds no methods of its own.
		return binder;
	}

	/**
	 * When a request is still running, its count is released, which takes the busy notification
	 * down when it was the last one. Nothing waits for it to finish.
	 */
	@Override
	public final void onDestroy() {
		LOG.d("onDestroy");
		boolean wasBusy;
		synchronized(this) {
			wasBusy = busy;
		}
		if(wasBusy) {
			LOG.e("Destroyed while busy");
			// A null action is treated like a non-export request, so the refresh uses type 16.
			endRequest(null);
		}
		// Releases what the notification helper holds before the superclass is destroyed.
		wakeHelper.releaseAll();
		super.onDestroy();
	}

    //****** BROADCAST ******
    public static final String EXPORT_RESULT_BROADCAST = "com.obdalio.headuckblocker.ACTION_EXPORT_RESULT";
    public static final String EXTRA_MESSAGE = "message";
    
	/**
	 * Sends the message as a local broadcast from the application context. It is used for export
	 * success and for the error message of any action.
	 */
	public static void broadcastExportResult(String message) {
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(ObdaLioApplication.getAppContext());
		Intent broadcastIntent = new Intent(EXPORT_RESULT_BROADCAST);
		broadcastIntent.putExtra(EXTRA_MESSAGE, message);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	// ****** LOGIC ******
	public static boolean matchesBytesFrom(byte[] a, int start, TrieBuffer.GrowableBytes b) {
		if(a.length - start != b.length) {
			return false;
		}
		
		for(int i = start, n = a.length, j = 0; i < n; ++i, ++j) {
			if(j >= b.length || j < 0) {
				throw new ArrayIndexOutOfBoundsException("Invalid position for getByteAt SmallByteBuf");
			}
			if(a[i] != b.bytes[j]) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * The next serial to hand out; it is read and incremented only while pendingRequests is
	 * locked.
	 */
	public int nextSerial = 1;
	
//	***** BINDER ****
	public final UserDbService.LocalBinder binder = new UserDbService.LocalBinder();
	
	public final class LocalBinder extends Binder {
		
	}
	
	/**
	 * Runs one registered request on the worker thread. It finds the request by serial, waits for
	 * its delay, drops it if cancelled, and otherwise removes it from the set and runs its action.
	 * Errors become a message that is broadcast after endRequest in the finally block.
	 */
	@Override
	public final void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}
		
		String message = null;
		String action = intent.getAction();
		String exportFilename = null;
		// -1 when the extra is absent, and no request has serial -1, so such an intent is dropped.
		int serial = intent.getIntExtra("serial", -1);
		if(!busy) {
			busy = true;
		}
		
		ServiceRequest waitingRequest = null;
		boolean duplicateFound = false;
		LOG.d("Processing command: " + action + " (busy=" + String.valueOf(busy) + ")");
		try {
			synchronized(pendingRequests) {
				for(ServiceRequest request : pendingRequests) {
					if(request.serial == serial) {
						duplicateFound = true;
						waitingRequest = request;
						break;
					}
				}
			}
    		
			// A request already replaced by a duplicate is not found and returns here. The finally
			// block still calls endRequest, which balances the count taken when it was started.
			if(!duplicateFound) {
				LOG.d("Invalid request: " + action);
				return;
			}
			
			// Waits until ClearWaitTask or a duplicate clears waiting. Checking the flag under the
			// monitor keeps a notify that arrived earlier from being missed. An interrupt is kept
			// as the thread's status and handled below.
			synchronized(waitingRequest.monitor) {
				if(waitingRequest.waiting) {
					try {
						waitingRequest.monitor.wait(1000); // single request waits at most 1 seconds
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
			
			// note: action and extras are assumed constant and won't be modified by concurrent threads
			synchronized(pendingRequests) {
				// The cancelled check and the removal share the pendingRequests lock with
				// onStartCommand. A duplicate therefore either cancels this request before this
				// point or finds it gone and is simply added as a new request.
				if(waitingRequest.cancelled) {
					LOG.d("Command cancelled: " + action);
					// A cancelled convert still reports back. Callers started from an upgrade get
					// CONVERT_COMPLETED sent to BootUpReceiver; other callers get a sticky event
					// (5, 8).
					if("com.obdalio.headuckblocker.ACTION_CONVERT_USER_64".equals(action)) {
						boolean isCallFromUpgrade = intent.getBooleanExtra("fromUpgrade", false);
						if(isCallFromUpgrade) {
							Intent callbackIntent = new Intent(getBaseContext(), BootUpReceiver.class);
							callbackIntent.setAction("com.obdalio.headuckblocker.action.CONVERT_COMPLETED");
							callbackIntent.putExtra("ExtraListType", 5);
							sendBroadcast(callbackIntent);
						} else {
							JunkEvent convertCancelEvent = new JunkEvent(5, 8);
							EventHub.getInstance().postSticky(convertCancelEvent);
						}
					}
					return;
				}
				pendingRequests.remove(waitingRequest);
			}
				
			// An interrupt during the wait skips the work and sets the interrupted message.
			if(Thread.currentThread().isInterrupted()) {
				message = ObdaLioApplication.resources.getString(R.string.text_process_error_interrupted);
				LOG.e(message);
			} else {
				try {
					if("com.obdalio.headuckblocker.ACTION_PROCESS_USERDB".equals(action)) {
						int dbNum = intent.getIntExtra("dbNum", -1);
						if(dbNum != -1) {
							processUserDb(dbNum);
						}
					} else if("com.obdalio.headuckblocker.ACTION_EXPORT_TRIE".equals(action)) {
						// The rebuild flag is read from the request's extras, not the intent's.
						// onStartCommand may have set it there when merging with a cancelled full
						// rebuild.
						Bundle reqExtras = waitingRequest.extras;
						boolean refresh = reqExtras != null && reqExtras.getBoolean("rebuild");
						updateTrie(refresh);
					} else if("com.obdalio.headuckblocker.ACTION_EXPORT_TRIE_ORG".equals(action)) {
						LOG.e("Export Trie Org not implemented");
					} else if("com.obdalio.headuckblocker.ACTION_EXPORT_USERDB".equals(action)) {
						int type = intent.getIntExtra("dbNums", 0);
						String shareFileName = intent.getStringExtra("file");
						if(shareFileName != null) {
							exportFilename = shareFileName;
							exportToFile(type, shareFileName);
						} else {
							// With no file name given, onStartCommand has already required a data
							// Uri.
							Uri saveUri = intent.getData();
							exportToUri(type, saveUri);
							// For content Uris the file name shown comes from the provider's
							// DISPLAY_NAME column. When that gives nothing, or for other schemes,
							// the last path segment is used instead.
							if(saveUri.getScheme().equals("content")) {
						        Cursor cursor = getContentResolver().query(saveUri, null, null, null, null);
						        try {
						            if (cursor != null) {
						            	int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
						            	if (columnIndex != -1 && cursor.moveToFirst()) {
						            		exportFilename = cursor.getString(columnIndex);
						            	}
						            }
						        } finally {
						            if(cursor != null) {
						                cursor.close();
						            }
						        }
							}
							if(exportFilename == null) {
								exportFilename = saveUri.getLastPathSegment();
							}
						}
					} else if("com.obdalio.headuckblocker.ACTION_IMPORT_APP_UPDATES".equals(action)) {
						String updateCode = intent.getStringExtra("appUpdates");
						importAppUpdates(updateCode);
					} else if("com.obdalio.headuckblocker.ACTION_CONVERT_USER_64".equals(action)) {
						boolean fromUpgrade = intent.getBooleanExtra("fromUpgrade", false);
						convertUserDb(fromUpgrade);
					} else {
						LOG.e("Unknown command: " + action);
					}
				} catch(IOException e) {
					message = ObdaLioApplication.resources.getString(R.string.text_process_error_io);
					LOG.e(message + ": " + action + ": " + e.toString());
				} catch(Exception e) {
					message = ObdaLioApplication.resources.getString(R.string.text_process_error_other);
					LOG.e(message + ": " + action + ": " + e.toString());
				}
			}
		} finally {
			// endRequest runs on every path, including invalid and cancelled requests, so each
			// counted start is matched by exactly one end.
			endRequest(action);
			if("com.obdalio.headuckblocker.ACTION_EXPORT_USERDB".equals(action)) {
				// Success is broadcast only for an export that set a file name and raised no
				// error. A missing string resource is logged rather than thrown out of the finally
				// block.
				if(message == null && exportFilename != null) {
					try {
						broadcastExportResult(ObdaLioApplication.resources.getString(R.string.text_process_export_success, exportFilename));
					} catch (Resources.NotFoundException e) {
						LOG.e("Failed to start formatting export message: " + action + ": " + e.toString());
					}
				}
			}
			if(message != null) {
				broadcastExportResult(message);
			}
	        // busy is cleared only after the result has been broadcast.
	        busy = false;
		}
    }

	/**
	 * Takes back one count added in onStartCommand. When the last active request ends, the
	 * notification is refreshed with type 17 for export or 16 otherwise, before the count drops to
	 * 0. Once the count is 0, further calls change nothing.
	 */
	public final void endRequest(String action) {
		if("com.obdalio.headuckblocker.ACTION_CONVERT_USER_64".equals(action)) {
			return;
		}
		synchronized(counterLock) {
        	if(activeRequests == 1) {
        		int wakeState = "com.obdalio.headuckblocker.ACTION_EXPORT_USERDB".equals(action) ? 17 : 16;
        		wakeHelper.refreshNotification(wakeState);
        	}
        	if(activeRequests >= 1) {
        		--activeRequests;
        	}
    	}
	}
	
	/**
	 * Builds the regex pattern for one user list and stores it in that list's preference. Each key
	 * is put into black and white tries, with or without a leading '+'. RegexBuilder turns the
	 * tries into patterns, which are then combined. A read failure leaves the stored pattern
	 * unchanged.
	 */
	public static void processUserDb(int dbType) {
		// Only lists 0 and 1 use the 'rm' field to split entries into black and white. For every
		// other list each entry is black and the white tries stay null. They are never touched
		// then, because listType is always 1 and the white branches need listType != 1.
		final boolean isDual = dbType == 0 || dbType == 1;
		final TrieBuilder unprefix64BlackTrie = new TrieBuilder(0);
		final TrieBuilder prefix64BlackTrie = new TrieBuilder(0);
		final TrieBuilder unprefix64WhiteTrie;
		final TrieBuilder prefix64WhiteTrie;
		if(isDual) {
			unprefix64WhiteTrie = new TrieBuilder(0);
			prefix64WhiteTrie = new TrieBuilder(0);
		} else {
			unprefix64WhiteTrie = prefix64WhiteTrie = null;
		}
		LOG.d("Started process user db " + String.valueOf(dbType));
		boolean flush = false;
		long startTime = System.currentTimeMillis();
		byte[] targetKey = ByteCodec.toUtf8Bytes("rm");
		
		LmdbTable userTable = null;
		LmdbTable.TableCursor cursor = null;
		// The table and cursor are closed in the finally block whether the scan ends normally,
		// fails or returns early.
		try {
			LmdbDatabase userDb = DataStore.getDatabase(dbType);
			if(userDb != null) {
				userTable = userDb.openStorage("ToRegex", true, false);
				cursor = userTable.openCursor(false);
				cursor.moveToFirst();
			} else {
				// With no database for this type, nothing is built and no preference changes.
				return;
			}
			
			Record record;
			byte[] key;
			int listType;
			while(cursor.hasNext()) {
				record = cursor.nextRecord();
				key = cursor.getKey();
				
				// Entries with a null or empty key are skipped.
				if(key != null && key.length > 0) {
					if(isDual) {
						// 1: black only, 2: white only, 0: both
						byte[] regexAssociation = record.buffer.getBytesByKey(targetKey);
						if(regexAssociation != null && regexAssociation.length > 0) {
							// The first byte of 'rm' decides the lists. '1' puts the key in the
							// black trie only, '2' in the white trie only, and any other value, or
							// a missing field, puts it in both.
							switch(regexAssociation[0]) {
							case '1':
								listType = 1;
								break;
								
							case '2':
								listType = 2;
								break;
								
							default:
								listType = 0;
								break;
							}
						} else {
							listType = 0;
						}
					} else {
						listType = 1;
					}
					
					// Keys starting with '+' go into the prefixed tries through insert from offset
					// 1, which drops the '+', and the insertion count is kept by hand. Other keys
					// are added whole through add.
					if(key[0] == '+') {
						if(listType != 2) {
							prefix64BlackTrie.insert(key, 1, prefix64BlackTrie.rootId, (byte) 0);
							prefix64BlackTrie.insertions += 1L;
						}
						if(listType != 1) {
							prefix64WhiteTrie.insert(key, 1, prefix64WhiteTrie.rootId, (byte) 0);
							prefix64WhiteTrie.insertions += 1L;
						}
					} else {
						if(listType != 2) {
							unprefix64BlackTrie.add(key, (byte) 0);
						}
						if(listType != 1) {
							unprefix64WhiteTrie.add(key, (byte) 0);
						}
					}
				}
			}
			// flush marks a complete read. A NoSuchElementException from a record field leaves it
			// false, so no pattern is written.
			flush = true;
		} catch (NoSuchElementException e) {
			LOG.e("Invalid json format for field");
			flush = false;
		} finally {
			if(cursor != null) {
				try {
					cursor.close();
				} catch (IOException e) {
					LOG.e("Failed closing cursor: " + e.toString());
				}
			}
			if(userTable != null) {
				userTable.closeTable(false);
			}
		}
		
		LOG.d("Read time " + String.valueOf(System.currentTimeMillis() - startTime));
		
		String pref;
		if(flush) {
			pref = RegexBuilder.build(unprefix64BlackTrie, prefix64BlackTrie);
			String whitePref;
			if(isDual) {
				whitePref = RegexBuilder.build(unprefix64WhiteTrie, prefix64WhiteTrie);
			} else {
				whitePref = null;
			}
			long endBuildTime = System.currentTimeMillis();
			LOG.d("Build time " + String.valueOf(endBuildTime - startTime));
			
			// black pattern matches plain numbers, white pattern follows an "R" marker
			StringBuilder builder = new StringBuilder();
			// With black B and white W, different patterns give (?:B|RW) and equal patterns give
			// (?:R?W). White alone gives (?:RW) and black alone keeps B. With neither, the empty
			// string is still stored.
			if(pref != null && pref.length() != 0) {
				if(whitePref != null && whitePref.length() != 0) {
					if(pref.equals(whitePref)) {
						builder.append("(?:R?");
					} else {
						builder.append("(?:");
						builder.append(pref);
						builder.append("|R");
					}
					builder.append(whitePref);
					builder.append(")");
					pref = builder.toString();
				}
			} else if(whitePref == null || whitePref.length() == 0) {
				pref = "";
			} else {
				builder.append("(?:R");
				builder.append(whitePref);
				builder.append(")");
				pref = builder.toString();
			}
		} else {
			pref = null;
		}
		
		// pref is null only when the read did not complete.
		if(pref == null) {
			return;
		}
		
		String prefName;
		// Only list types 0, 1, 2, 4 and 6 have a pattern preference. For any other type the built
		// pattern is discarded.
		switch(dbType) {
		case 0:
			prefName = "app_pattern_user_black_list";
			break;
		
		case 1:
			prefName = "app_pattern_user_white_list";
			break;


		case 2:
			prefName = "app_pattern_user_allow_phone_list";
			break;
			
		case 6:
			prefName = "app_pattern_user_org_list";
			break;
			
		case 4:
			prefName = "app_pattern_user_junk_list";
			break;

		default:
			prefName = null;
			break;
		}
		
		if(prefName != null) {
			Prefs.putString(prefName, pref);
			Prefs.notifyChanged(prefName);
		}
	}
	
	/**
	 * Adds every keyed entry of database index to the exporter as a contact tagged with listType.
	 * exportToStream writes exporter.contacts only after all selected lists have been added.
	 */
	public static void writeVCardEntries(int index, final int listType, final VcardExporter exporter) throws UnsupportedEncodingException {
		// For index 3 the key goes in the second argument together with its 'ccat' value, and the
		// first argument is null. Other lists pass the key first and their 'cn' value second. Only
		// lists 0 and 1 read 'rm'; all others export regexType 0.
		boolean addName = index != 3;
		boolean checkRegexAssociation = index == 0 || index == 1;
		byte[] targetKey = ByteCodec.toUtf8Bytes("rm");
		byte[] catKey = ByteCodec.toUtf8Bytes("ccat");
		byte[] nameKey = ByteCodec.toUtf8Bytes("cn");
		
		LmdbTable.TableCursor cursor = null;
		LmdbTable userTable = null;
		try {
			LmdbDatabase userDb = DataStore.getDatabase(index);
			if(userDb != null) {		
				userTable = userDb.openStorage("ExportUserDb", true, false);
				cursor = userTable.openCursor(false);
				cursor.moveToFirst();
				LOG.d("Started export vcard " + String.valueOf(index));
			} else {
				return;
			}
			
			Record record;
			byte[] key;
			
			while(cursor.hasNext()) {
				record = cursor.nextRecord();
				key = cursor.getKey();
				if(key != null && key.length > 0) {
					int regexType = 0;
					if(checkRegexAssociation) {
						byte[] regexAssociation = record.buffer.getBytesByKey(targetKey);
						if(regexAssociation != null && regexAssociation.length > 0) {
							// Unlike processUserDb, a missing or unrecognized 'rm' value gives 0
							// here.
							switch(regexAssociation[0]) {
							case '1':
								regexType = 1;
								break;
								
							case '2':
								regexType = 2;
								break;
							}
						}
					}
					if(addName) {
						// Keys are decoded as UTF-8, while field values use the platform default
						// charset.
						String userKey = new String(key, "UTF-8");
						byte[] nameData = record.buffer.getBytesByKey(nameKey);
						String name = nameData == null ? null : new String(nameData);
						exporter.addContact(userKey, name, listType, regexType, null);
					} else {
						String userKey = new String(key, "UTF-8");
						byte[] categoryData = record.buffer.getBytesByKey(catKey);
						String categoryName = categoryData == null ? null : new String(categoryData);
						exporter.addContact(null, userKey, listType, regexType, categoryName);
					}
				}
			}
		} catch (NoSuchElementException e) {
			LOG.e("Invalid json format for field");
		} finally {
			if(cursor != null) {
				try {
					cursor.close();
				} catch (IOException e) {
					LOG.e("Failed closing cursor: " + e.toString());
				}
			}
			if(userTable != null) {
				userTable.closeTable(false);
			}
		}
	}
	
	/**
	 * Status values used only inside exportToStream; any value other than EXPORT_SUCCESS ends in
	 * an IOException.
	 */
	private static final int EXPORT_SUCCESS = 0;
	private static final int EXPORT_NOT_INITIALIZED = -1;
	private static final int EXPORT_FAIL = -4;
	
	/**
	 * Writes the selected lists to shareFilename under the root of external storage, creating
	 * missing parent directories first. It throws IOException when storage is not mounted. The
	 * stream is closed on every path, and errors on close are ignored.
	 */
	public static void exportToFile(int type, String shareFilename) throws IOException {
		String status = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(status)) {
			String storagePath = Environment.getExternalStorageDirectory().toString();
			// shareFilename may contain directories: a name such as a/b.vcf resolves under the
			// storage root, and the folder a is created if the file does not exist yet.
			File shareFile = new File(storagePath, shareFilename);
			if(!shareFile.exists()) {
				File parentfile = shareFile.getParentFile();
				if(parentfile != null) {
					parentfile.mkdirs();
				}
			}
			FileOutputStream stream = null;
			try {
				stream = new FileOutputStream(shareFile);
				exportToStream(type, stream);
			} finally {
				if(stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		} else {
			throw new IOException("External storage not writable");
		}
	}
	
	/**
	 * type is a bit mask. Bits 1, 2, 4, 8 and 16 select databases 0, 1, 2, 3 and 6, tagged with
	 * list types 0, 1, 2, 3 and 5. For example, type 5 exports databases 0 and 2 in that order.
	 */
	public static void exportToStream(int type, FileOutputStream stream) throws IOException {
		long startTime = System.currentTimeMillis();
		final VcardExporter exporter = new VcardExporter(stream);
		int writeStatus = EXPORT_SUCCESS;
		
		// export black
		if((type & 1) != 0) {
			writeVCardEntries(0, 0, exporter);
		}
		if((type & 2) != 0) {
			writeVCardEntries(1, 1, exporter);
		}
		if((type & 4) != 0) {
			writeVCardEntries(2, 2, exporter);
		}
		if((type & 8) != 0) {
			writeVCardEntries(3, 3, exporter);
		}
		if((type & 16) != 0) {
			writeVCardEntries(6, 5, exporter);
		}
		// write out the result
		if(exporter.writer == null) {
			VcardExporter.LOG.e("Unable to write contacts because the contacts writer hasn't been initialized");
			writeStatus = EXPORT_NOT_INITIALIZED;
		} else {
			try {
				for(final VcardEntity contactKey : exporter.contacts) {
					exporter.writer.write(contactKey);
				}
			} catch (IOException e) {
				VcardExporter.LOG.e("Failed writing contacts: " + e.toString());
				writeStatus = EXPORT_FAIL;
			}
			// Flushed only on success; the caller closes the stream. Any failure raises an
			// IOException, so the caller reports an error.
			if(writeStatus == EXPORT_SUCCESS) {
				exporter.writer.flush();
			}
		}
		if(writeStatus != EXPORT_SUCCESS) {
			LOG.e("Error exporting to VCard file");
			throw new IOException("Error exporting to VCard file");
		}
		long endTime = System.currentTimeMillis();
		LOG.d("Exported in " + String.valueOf(endTime - startTime));
	}
	
	/**
	 * Opens the Uri for writing through the content resolver and exports into its file descriptor.
	 * A null descriptor exports nothing and raises no error. The stream is closed before the
	 * descriptor.
	 */
	public final void exportToUri(int type, Uri saveUri) throws IOException {
		ParcelFileDescriptor pfd = null;
		try {
			pfd = getContentResolver().openFileDescriptor(saveUri, "w");
			if(pfd != null) {
				FileOutputStream stream = null;
				try {
					stream = new FileOutputStream(pfd.getFileDescriptor());
					exportToStream(type, stream);
				} finally {
					if(stream != null) {
						try {
							stream.close();
						} catch (IOException e) {
						// ignore
						}
					}
				}
			}
		} finally {
			if(pfd != null) {
				try {
					pfd.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}
	
	/**
	 * Wraps a byte array so a HashSet compares contents rather than identity. For example, two
	 * separate arrays holding the same name bytes count as one element. The array is stored as
	 * given, so it must not change while it is in a set.
	 */
	public static final class ByteArrayKey {
		public final byte[] keyBytes;
		
		public ByteArrayKey(byte[] keyBytes) {
			this.keyBytes = keyBytes;
		}
		
		@Override
		public final boolean equals(Object o) {
			if(!(o instanceof ByteArrayKey)) {
				return false;
			}
			return Arrays.equals(keyBytes, ((ByteArrayKey) o).keyBytes);
		}
		
		@Override
		public final int hashCode() {
			return Arrays.hashCode(keyBytes);
		}
	}
	
	// returns 15 if the entry's name is found in the name table, else its category (0 if unknown)
	public static int classifyEntry(Record entry, AbstractStorage userDb, HashSet seenNames, HashSet whiteNames) {
		byte[] nameKey = ByteCodec.toUtf8Bytes("cn");
		byte[] name = entry.buffer.getBytesByKey(nameKey);
		int whiteCode = 0;
		
		if(name != null) {
			ByteArrayKey nameEntry = new ByteArrayKey(name);
			if(seenNames.add(nameEntry)) {
				// has not been seen
				if(userDb != null) {
					// check if there is a white name
					if(userDb.read(name, false) != null) {
						whiteNames.add(nameEntry);
						whiteCode = 15;
					}
				}
			} else {
				// has been seen
				if(whiteNames.contains(nameEntry)) {
					whiteCode = 15;
				}
			}
		}
		
		if(whiteCode == 0) { // check category
			int cat = 0;
			try {
				// A category that fails to parse stays 0.
				cat = ByteCodec.parseInt(entry.buffer.getBytes("ccat"));
			} catch(NumberFormatException e) {
				LOG.e("Invalid contact category block list format");
			}
			
			// Three codes are remapped to 9, 10 and 11, and any code of 16 or more becomes 0. For
			// example, 104 gives 10, 20 gives 0, and 12 stays 12.
			cat = cat == 92 ? 9 : cat;
			cat = cat == 104 ? 10 : cat;
			cat = cat == 106 ? 11 : cat;
			
			return cat >= 16 ? 0 : cat;
		} else {
			return whiteCode;
		}
	}

	/**
	 * Builds both number tries from scratch out of every junk-database record that has a 'pn'
	 * field, then writes them to the trie directory. Numbers starting with '+' go into the
	 * prefixed trie without the '+', and all others into the plain trie. Each is tagged with its
	 * classifyEntry value, and numbers containing a non-digit are logged and skipped.
	 */
	public static void rebuildTrie() {
		LOG.d("Started rebuild trie");
		TrieBuilder unprefix64Trie = new TrieBuilder();
		TrieBuilder prefix64Trie = new TrieBuilder();
		
    	long startTime = System.currentTimeMillis();
    	
    	HashSet<ByteArrayKey> seenNames = new HashSet<ByteArrayKey>();
    	HashSet<ByteArrayKey> whiteNames = new HashSet<ByteArrayKey>();
    	LmdbTable.TableCursor fullCursor = null;
    	LmdbTable fullUserDb = null;
    	LmdbTable userDb = null;
    	
		try {
			// The junk table must open, and an exception from it propagates. A name table that
			// fails to open only disables the name check.
			fullUserDb = JunkDbManager.getDatabase().junkDb.openStorage("ToTrie", true, false);
		    try { 
		    	userDb = DataStore.getDatabase(3).openStorage("ToTrie", true, false);
			} catch (StoreException e) {
				LOG.e("Failed to open name table");
				userDb = null;
			}
			fullCursor = fullUserDb.openCursor(true);
			fullCursor.moveToFirst();
    	
	    	long scanTime = System.currentTimeMillis();
	    	LOG.d("Build read time: " + String.valueOf(scanTime - startTime));
	    	
	    	try {
	    		byte[] digitKey = ByteCodec.toUtf8Bytes("pn");
				byte[] digits;
				Record merged;
				
				// plain numbers of 8 digits go to the scanner, which adds them and the number
				// ranges it finds (13: one channel, 14: several) to the trie
				DigitMultiScanner wangiriScanner = new DigitMultiScanner(new int[][] { new int[] { 50, 32, 8 }, new int[] { 12, 3, 3 } }, new DigitMultiScanner.DigitSink() {
					@Override
					public void onNumber(byte[] key, byte category) {
						unprefix64Trie.add(key, category);
					}
				});
				while(fullCursor.hasNext()) {
					merged = fullCursor.nextRecord();
					digits = merged.buffer.getBytesByKey(digitKey);
					if(digits != null) {
						int classification = classifyEntry(merged, userDb, seenNames, whiteNames);
						boolean accepted = true;
						// Digits are checked from the end back to index 1 for '+' numbers and back
						// to index 0 otherwise. For example, +85212 passes and 12a4 fails.
						if(digits[0] == '+') {
							for(int i = digits.length - 1; i >= 1; --i) {
					    		if(digits[i] > '9' || digits[i] < '0') {
					    			accepted = false;
					    			break;
					    		}
					    	}
					    	if(accepted) {
					    		prefix64Trie.insert(digits, 1, prefix64Trie.rootId, (byte) classification);
					    		prefix64Trie.insertions += 1L;
					    	}
						} else {
					    	for(int i = digits.length - 1; i >= 0; --i) {
					    		if(digits[i] > '9' || digits[i] < '0') {
					    			accepted = false;
					    			break;
					    		}
					    	}
					    	if(accepted) {
					    		// Plain 8-digit numbers reach the trie through the scanner.
					    		if(digits.length == 8) {
					    			wangiriScanner.addNumber(digits, classification);
					    		} else {
					    			unprefix64Trie.add(digits, (byte) classification);
					    		}
					    	}
						}
						if(!accepted) {
							LOG.e("Error processing invalid number " + new String(digits));
						}
					}
				}
				wangiriScanner.advanceChannels();
				LOG.d("Names checked: " + String.valueOf(seenNames.size()));
	    	} catch (NoSuchElementException e) {
	    		LOG.e("Invalid json format for field");
	    	}
		} finally {
			if(fullCursor != null) {
				try {
					fullCursor.close();
				} catch (IOException e) {
					LOG.e("Error closing cursor: " + e.toString());
				}
			}
			if(fullUserDb != null) {
				fullUserDb.closeTable(false);
			}
			if(userDb != null) {
				userDb.closeTable(false);
			}
		}
		
		LOG.d("Scan time: " + String.valueOf(System.currentTimeMillis() - startTime));
    	
    	// Each trie is serialized from its root. The two are then saved together, plain trie
    	// first, which is the order updateTrie reads back as buffers 0 and 1.
    	final RadixBufWriter unprefix64TrieWriter = new RadixBufWriter(unprefix64Trie);
    	unprefix64TrieWriter.writeNode(unprefix64TrieWriter.rootId);
    	final RadixBufWriter prefix64TrieWriter = new RadixBufWriter(prefix64Trie);
    	prefix64TrieWriter.writeNode(prefix64TrieWriter.rootId);
    	
    	long writeTime = System.currentTimeMillis();
    	LOG.d("Write build trie time: " + String.valueOf(writeTime - startTime));
    	
    	try {
			RadixBufWriter.writeTrie(ObdaLioApplication.trieDir, unprefix64TrieWriter, prefix64TrieWriter);
		} catch (IOException e) {
			LOG.error("Failed to update trie: " + ObdaLioApplication.trieFile, e);
		}
    	
    	LOG.d("Finished rebuild trie");
	}
	
	/**
	 * Updates the stored tries in place from the junk database. rebuildTrie runs instead in four
	 * cases: rebuild is set, the stored buffers fail to load, they are not exactly two, or a
	 * matcher throws IllegalStateException.
	 */
	public final void updateTrie(boolean rebuild) {
		if(rebuild) {
			rebuildTrie();
			return;
		}
		long startTime = System.currentTimeMillis();
		
		boolean updated = false;
		
		final HashSet<ByteArrayKey> seenNames = new HashSet<ByteArrayKey>();
    	final HashSet<ByteArrayKey> whiteNames = new HashSet<ByteArrayKey>();
    	byte[] digitKey = ByteCodec.toUtf8Bytes("pn");
    	LmdbTable.TableCursor newCursor = null;

    	LmdbTable newUserDb = null;
    	LmdbTable userDb = null;
    	
    	TrieBuffer[] buffers = null;
    	boolean save = false;
		
		try {
			newUserDb = JunkDbManager.getDatabase().junkDb.openStorage("UpdateTrie", true, false);
			try {
				userDb = DataStore.getDatabase(3).openStorage("UpdateTrie", true, false);
			} catch (StoreException e) {
				LOG.e("Failed to open name table");
				userDb = null;
			}
			
			newCursor = newUserDb.openCursor(true);
			newCursor.moveToFirst();
			
			boolean loaded = true;
			try {
				buffers = TrieBuffer.loadBuffers(ObdaLioApplication.trieDir);
			} catch (IOException e) {
				LOG.e("Incremental load failed");
				loaded = false;
			}
			
			if(loaded) {
				if(buffers.length != 2) {
					LOG.e("Incremental load failed");
				} else {
					final TrieBuffer prefix64Buf = buffers[1];
					final TrieBuffer unprefix64Buf = buffers[0];
					try {
						// The prefixed buffer (index 1) is walked before the plain one (index 0),
						// and both walks share the same cursor and name caches.
						prefix64Buf.collectAll(new PlusNumberMatcher(this, newCursor, digitKey, userDb, seenNames, whiteNames));
						unprefix64Buf.collectAll(new PlainNumberMatcher(this, newCursor, digitKey, userDb, seenNames, whiteNames));
						
						LOG.d("Complete TrieBuffer match");
						save = true;
					} catch (IllegalStateException e) {
						LOG.e("Incremental update failed to save: " + e.toString());
					} catch (NoSuchElementException e) {
						LOG.e("Incremental update failed to save: " + e.toString());
						save = true;
					}
					if(save) {
						long saveTime = System.currentTimeMillis();
						LOG.d("Incremental complete save: " + String.valueOf(saveTime - startTime));
					}
				}
			}
		} finally {
			if(newCursor != null) {
				try {
					newCursor.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    		if(newUserDb != null) {
    			newUserDb.closeTable(false);
    		}
    		if(userDb != null) {
    			userDb.closeTable(false);
    		}
		}
		
		if(save) {
			try {				
				// The buffers are written back in the order they were loaded. A write error is
				// logged and still counts as updated, so no rebuild follows.
				RadixBufWriter.writeTrie(ObdaLioApplication.trieDir, buffers[0], buffers[1]);
			} catch (IOException e) {
				LOG.error("Failed to update trie: " + ObdaLioApplication.trieFile, e);
			}
			updated = true;
		}
		
		if(!updated) {
			LOG.d("Incremental update failed, rebuild");
			rebuildTrie();
		}
	}
	
	/**
	 * Copies nine tables from the old data.mdb dump into their target databases and joins every
	 * failure into one message. The dump and lock files are deleted only when every table
	 * succeeds. The result is stored in a preference and reported either by a broadcast to
	 * BootUpReceiver plus an event, or by a sticky event alone.
	 */
	public final void convertUserDb(boolean isCallFromUpgrade) {
		
    	String dbPath = ObdaLioApplication.dataDir + File.separator + "data.mdb";
    	String lockPath = ObdaLioApplication.dataDir + File.separator + "lock.mdb";

		PageDumper dumper = new PageDumper(dbPath);
		
		// dbNames[i] is converted into database convertIndexes[i]. For example, cnblack.db at i=2
		// goes to database 3, and tips.db at i=8 goes to database 7. Both arrays must keep this
		// order and length 9.
		final String[] dbNames = new String[] {"usrblack.db", "usrwhite.db", "cnblack.db", "history.db", "tmpblack.db", "junkexcl.db", "usrorg.db", "report.db", "tips.db"};
		int[] convertIndexes = new int[] {0, 1, 3, 5, 4, 2, 6, 8, 7};
		String errorMessage = null;
		
		for(int i = 0; i < 9; ++i) {
			LmdbDatabase targetDb = DataStore.getDatabase(convertIndexes[i]);
			try {
				// Each table is opened and converted on its own, so one failure does not stop the
				// rest.
				LmdbTable storage = targetDb.openStorage("ConvertUserDb", false, true);
				boolean failed = true;
				try {
					dumper.dump(
						dbNames[i],
						new ConvertEntryListener(storage, dbNames[i])
					);
					failed = false;
				} catch (Exception e) {
					// Errors are joined as name: Exception-message with '; ' between them. For
					// example, two failures give a.db: X-m1; b.db: Y-m2.
					String curError = dbNames[i] + ": " + e.getClass().getSimpleName() + "-" + e.getMessage();
					if(errorMessage != null) {
						curError = errorMessage + "; " + curError;
					}
					errorMessage = curError;
					LOG.error("Failed to convert user db: " + dbNames[i] + ": ", e);
				} finally {
					// finish is told whether the dump failed, for every table that opened.
					storage.finish(failed);
				}
			} catch (StoreException e) {
				// A table that cannot be opened fails the conversion too, so the source files are
				// kept.
				String curError = dbNames[i] + ": " + e.getClass().getSimpleName() + "-" + e.getMessage();
				if(errorMessage != null) {
					curError = errorMessage + "; " + curError;
				}
				errorMessage = curError;
				LOG.error("Failed to open table " + dbNames[i], e);
			}
		}
		
		if(errorMessage == null) {
			if(!new File(dbPath).delete()) {
				LOG.e("Failed to delete dump db");
			}
			if(!new File(lockPath).delete()) {
				LOG.e("Failed to delete lock file");
			}
		}
		
		// busy is cleared before reporting; onHandleIntent clears it again in its finally block.
		busy = false;
		
		String convertDonePref = getString(R.string.pref_app_db_user_64);
		if(errorMessage == null) {
			// The same preference holds 1 for a finished conversion and 2 for a failed one.
			Prefs.putLong(1L, convertDonePref);
			if(isCallFromUpgrade) {
				// An upgrade caller gets a broadcast to BootUpReceiver and a plain event. Other
				// callers get only a sticky event.
				Intent callbackIntent = new Intent(getBaseContext(), BootUpReceiver.class);
				callbackIntent.setAction("com.obdalio.headuckblocker.action.CONVERT_COMPLETED");
				callbackIntent.putExtra("ExtraListType", 5);
				sendBroadcast(callbackIntent);
				JunkEvent convertUpEvent = new JunkEvent(5, 6);
				EventHub.getInstance().post(convertUpEvent);
			} else {
				JunkEvent convertDoneEvent = new JunkEvent(5, 6);
				EventHub.getInstance().postSticky(convertDoneEvent);
			}
		} else {
			Prefs.putLong(2L, convertDonePref);
			if(isCallFromUpgrade) {
				Intent callbackIntent = new Intent(getBaseContext(), BootUpReceiver.class);
				callbackIntent.setAction("com.obdalio.headuckblocker.action.CONVERT_ERROR");
				callbackIntent.putExtra("ExtraListType", 5);
				callbackIntent.putExtra("ErrorMessage", errorMessage);
				sendBroadcast(callbackIntent);
				JunkEvent convertUpEvent = new JunkEvent(5, 7);
				convertUpEvent.message = errorMessage;
				EventHub.getInstance().post(convertUpEvent);
			} else {
				JunkEvent convertUpEvent = new JunkEvent(5, 7);
				convertUpEvent.message = errorMessage;
				EventHub.getInstance().postSticky(convertUpEvent);
			}
		}
	}
	
	// **** TIPS ****
	public static void insertTip(LmdbTable storage, String row, String date, String key_title_en, String key_description_en, String key_link_en, 
			String key_title_zh_hk, String key_description_zh_hk, String key_link_zh_hk, String key_title_zh_cn, String key_description_zh_cn, String key_link_zh_cn, boolean isNew) 
	{
		// Writes one tip record under row, holding its date and the title, subtitle and link in
		// three languages. The 'new' field is set only for new tips. Storage errors are logged and
		// that tip is skipped.
		try {
			Record nextTip = new Record();
			nextTip.buffer.put("date", date, true);
			nextTip.buffer.put("titleEn", key_title_en, true);
			nextTip.buffer.put("titleTc", key_title_zh_hk, true);
			nextTip.buffer.put("titleSc", key_title_zh_cn, true);
			nextTip.buffer.put("subtitleEn", key_description_en, true);
			nextTip.buffer.put("subtitleTc", key_description_zh_hk, true);
			nextTip.buffer.put("subtitleSc", key_description_zh_cn, true);
			nextTip.buffer.put("linkEn", key_link_en, true);
			nextTip.buffer.put("linkTc", key_link_zh_hk, true);
			nextTip.buffer.put("linkSc", key_link_zh_cn, true);
			if(isNew) {
				nextTip.buffer.put("new", "Y", true);
			}
			
			storage.write(nextTip, ByteCodec.toUtf8Bytes(row));
		} catch (StoreException e) {
			LOG.e("LMDB error: " + e.toString());
		}
	}

	/**
	 * Applies a JSON update in three independent parts: 'tips' are saved in database 7, 'pref'
	 * entries go to applySetting, and 'timestamp' is stored. Each part catches its own
	 * JSONException, so a bad tips array still lets preferences and the timestamp apply. Invalid
	 * top-level JSON stops everything.
	 */
	public final void importAppUpdates(String codeString) {
		JSONObject headerJson;
		JSONObject updateJson;
		String rowKey, date, key;

		try {
			headerJson = new JSONObject(new JSONTokener(codeString));
		} catch (JSONException e) {
			LOG.e("Invalid format for initial json object");
			return;
		}
		
		
		/* *** NOTICES ***** */
		
		LmdbTable tipsTable = null;
		int ntips = 0;
		
		try {
			String message;
			JSONArray array = headerJson.getJSONArray("tips");
			ntips = array.length();
			// Database 7 is opened only when the array has entries.
			if(ntips > 0) {
				LmdbDatabase tipsDatabase = DataStore.getDatabase(7);
				tipsTable = tipsDatabase.openStorage("UpdateTips", false, false);
				String tipDisplayLang = ObdaLioApplication.resources.getString(R.string.junkdb_locale);
				// The locale string picks the suffix used to read the alert title: zh_hk gives Tc,
				// zh_cn gives Sc, and anything else gives En.
				String lang = ("zh_hk".equals(tipDisplayLang)) ? "Tc" : "zh_cn".equals(tipDisplayLang) ? "Sc" : "En";
				String iEvent = null;
				boolean tipAlert = false;
				String tipNotif = null;
				for(int i = 0; i < ntips; ++i) {
					updateJson = array.getJSONObject(i);
					
					// Tips without 'deleted' set to true are stored or replaced under their id,
					// while deleted ones are removed by id.
					if(!updateJson.has("deleted") || !updateJson.getBoolean("deleted")) {
						boolean tipNew = updateJson.has("new") && updateJson.getBoolean("new");
						boolean tipAlertable = updateJson.has("notify") && updateJson.getBoolean("notify");
						
						rowKey = updateJson.getString("id");
						date = updateJson.getString("date");
						key = "title" + lang;
						
						insertTip(tipsTable, rowKey, date, 
							updateJson.getString("titleEn"), updateJson.getString("subtitleEn"), updateJson.getString("linkEn"), 
							updateJson.getString("titleTc"), updateJson.getString("subtitleTc"), updateJson.getString("linkTc"), 
							updateJson.getString("titleSc"), updateJson.getString("subtitleSc"), updateJson.getString("linkSc"), 
							tipNew);
						if(tipNew) {
							tipAlert = true;
						}
						
						// alert with the title of the latest notifiable tip
						if(tipAlertable && (iEvent == null || date.compareTo(iEvent) > 0)) {
							// Dates are compared as strings, so the winning tip is the one whose
							// date sorts highest as text.
							tipNotif = updateJson.getString(key);
							iEvent = date;
						}
					} else {
						rowKey = updateJson.getString("id");
						try {
							tipsTable.delete(ByteCodec.toUtf8Bytes(rowKey));
						} catch (StoreException e) {
							LOG.e("Failed delete tip");
						}
					}
				}
				// Any new tip sets the app_new_info flag, but the notification names only one tip.
				if(tipAlert) {
					Prefs.putValue("app_new_info", Boolean.TRUE);
				}
				if(tipNotif != null) {
					message = ObdaLioApplication.resources.getString(R.string.text_tips_new_alert, tipNotif);
					LOG.d("Sending out new tip alert");
					wakeHelper.postNotification(50, message, null);
				}
			}
		} catch (JSONException e) {
			LOG.e("Invalid layout of all update data");
		} finally {
			if(tipsTable != null) {
				tipsTable.closeTable(false);
			}
			// The tips-saved event is posted whenever the array had entries, even if parsing
			// failed partway through.
			if(ntips > 0) {
				JunkEvent tipsSaveEvent = new JunkEvent(3, 2);
				tipsSaveEvent.count = 1L;
				EventHub.getInstance().post(tipsSaveEvent);				
			}
		}

		/* ******** PREFERENCES ******** */
		try {
			// A missing or malformed 'pref' array only skips the settings; the timestamp is still
			// handled.
			JSONArray array = headerJson.getJSONArray("pref");
			int count = array.length();
			for(int i = 0; i < count; ++i) {
				updateJson = array.getJSONObject(i);
				applySetting(updateJson.getString("key"), updateJson.getString("value"));
			}
		} catch (JSONException e) {
			LOG.e("Invalid layout of all update data");
		}
		
		try {
			String timestamp = headerJson.getString("timestamp");
			// The timestamp is written only when it differs from the stored value, which defaults
			// to "0".
			if(!Prefs.getString("app_update_timestamp", "0").equals(timestamp)) {
				Prefs.putString("app_update_timestamp", timestamp);
			}
		} catch (JSONException e) {
			LOG.e("Invalid layout of all update data");
		}
	}
	
	/**
	 * Applies one setting sent in an update; null and unknown keys are ignored. The text keys copy
	 * value into an app preference, and the approx patterns also signal a change.
	 * wangiri_blacklist merges a new list of codes.
	 */
	public final void applySetting(String key, String value) {
		if(key == null) {
			return;
		}
		switch(key) {
		case "wangiri_blacklist": {
			String message;
			// An empty value leaves the blacklist and whitelist unchanged and posts nothing.
			if(value.length() != 0) {
				String[] oldCodes = Prefs.getString("app_duck_wangiri_blacklist", "TN,MR,LR,TD,UG,KM,NR,PG,TO,VU,CK,WS,SC,881").split(",");
				String[] newCodes = value.split(",");
				HashSet<String> oldSet = new HashSet<String>();
				for(String code : oldCodes) {
					oldSet.add(code);
				}
				// codes newly added to the blacklist
				ArrayList<String> addedCodes = new ArrayList<String>();
				// Codes in the new list but not in the stored one count as added. For example,
				// stored A,B and new A,B,C give C. Removed codes are not reported.
				for(String code : newCodes) {
					if(!oldSet.contains(code)) {
						addedCodes.add(code);
					}
				}
				boolean newDefault = Prefs.getBoolean("app_wangiri_new_default", Boolean.TRUE);
				String whitelist = Prefs.getString("multi_filter_wangiri_whitelist", "");
				boolean allAllowed = "ALL".equals(whitelist);
				boolean notEnabled;
				// The whitelist is updated only when app_wangiri_new_default is false and the
				// whitelist is not ALL. Added codes not yet listed are appended with commas, and
				// notEnabled picks the not-enabled message. For example, whitelist X with C added
				// becomes X,C.
				if(!newDefault && !allAllowed) {
					// new codes are not blocked by default: put them on the whitelist
					String[] whiteCodes = whitelist.split(",");
					HashSet<String> whiteSet = new HashSet<String>();
					for(String code : whiteCodes) {
						whiteSet.add(code);
					}
					ArrayList<String> toWhitelist = new ArrayList<String>();
					for(String code : addedCodes) {
						if(!whiteSet.contains(code)) {
							toWhitelist.add(code);
						}
					}
					if(toWhitelist.size() > 0) {
						StringBuilder builder = new StringBuilder(whitelist);
						boolean first = builder.length() == 0;
						for(String code : toWhitelist) {
							if(!first) {
								builder.append(',');
							} else {
								first = false;
							}
							builder.append(code);
						}
						Prefs.putString("multi_filter_wangiri_whitelist", builder.toString());
						notEnabled = true;
					} else {
						notEnabled = false;
					}
				} else {
					notEnabled = false;
				}
				// The new blacklist is stored after the whitelist has been updated, so the save
				// below sees both.
				Prefs.putString("app_duck_wangiri_blacklist", value);
				ArrayList<BlockDisplayUtils.WangiriEntry> countryList = BlockDisplayUtils.wangiriEntries;
				// The cached country list and map are dropped and reloaded, so the display picks
				// up the new blacklist, before the effective blacklist is saved from the list and
				// the whitelist as it is now.
				if(countryList != null) {
					countryList.clear();
					BlockDisplayUtils.wangiriEntries = null;
				}
				HashMap<String, Integer> countryMap = BlockDisplayUtils.wangiriIndex;
				if(countryMap != null) {
					countryMap.clear();
					BlockDisplayUtils.wangiriIndex = null;
				}
				BlockDisplayUtils.ensureWangiri();
				WangiriBlacklistUtil.saveWangiriBlacklist(Prefs.getString("multi_filter_wangiri_whitelist", ""));
				// Only added codes whose entry has a non-zero iddCode are named. If no code is
				// named, message stays null and no notification is posted.
				if(addedCodes.size() > 0) {
					StringBuilder builder = new StringBuilder();
					String divider = ObdaLioApplication.getAppContext().getString(R.string.summary_divider_text);
					boolean first = true;
					for(String code : addedCodes) {
						BlockDisplayUtils.WangiriEntry country = new BlockDisplayUtils.WangiriEntry(code);
						if(country.iddCode != 0) {
							String countryName = country.displayText;
							if(!first) {
								builder.append(divider);
							} else {
								first = false;
							}
							builder.append(countryName);
						}
					}
					if(builder.length() > 0) {
						String names = builder.toString();
						Context context = ObdaLioApplication.getAppContext();
						if(notEnabled) {
							message = context.getString(R.string.text_wangiri_added_notenabled, names);
						} else {
							message = context.getString(R.string.text_wangiri_added_enabled, names);
						}
					} else {
						message = null;
					}
				} else {
					message = null;
				}
			} else {
				message = null;
			}
			if(message != null) {
				LOG.d(message);
				wakeHelper.postNotification(12, message, null);
			}
			break;
		}
			
		// These keys copy value into a text preference without signalling a change.
		case "duck_text_alt":
			Prefs.putString("app_duck_text_alt", value);
			break;
				
		case "duck_text_upgrade":
			Prefs.putString("app_duck_text_upgrade", value);
			break;
				
		case "approx_list_norm":
			Prefs.putString("app_pattern_approx_list_norm", value);
			Prefs.notifyChanged("app_pattern_approx_list_norm");
			break;
			
		case "approx_list_low":
			Prefs.putString("app_pattern_approx_list_low", value);
			Prefs.notifyChanged("app_pattern_approx_list_low");
			break;
			
		default:
			break;
		}
	}
}
