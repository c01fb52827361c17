/*
 * Runs an unbound, sticky service that builds a BlockProcessor and feeds it phone-state
 * broadcasts. onCreate first registers an ActionReceiver, then wires the processor's telephony
 * interface, number plan, IDD resolver, call tracking, handler, executor and notification helper.
 * It then loads multi-process preferences and announces itself through a sticky EventBus event; if
 * telephony setup fails it stops itself instead. Broadcasts that arrive before setup finishes are
 * re-sent as REPEAT broadcasts carrying the original action, up to a retry limit. onDestroy undoes
 * any active calls, releases everything onCreate wired, and posts a sticky event with no service.
 */
package com.obdalio.headuckblocker.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;

import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType;
import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.multiprocess_preferences.MultiProcessPreferences;
import com.obdalio.headuckblocker.multiprocess_preferences.PreferencesProvider;

import app.block.Prefs;
import app.notification.NotificationHelper;
import app.notification.NotificationOptions;
import block.BlockProcessor;
import block.CallRequest;
import block.DeviceInterface;
import block.IddResolver;
import block.NumberPlan;
import block.RTrieFileObserver;
import block.ServiceContext;
import blocking.IpcEvent;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.concurrent.Executors;

public class BlockService extends Service
        implements MultiProcessPreferences.Listener {

    static final logging.Logger logger = logging.LoggerFactory.getLogger("BlockService");

    /**
     * Filter actions for ActionReceiver: vendor variants of the phone-state broadcast, the
     * default-subscription change, and the service's own REPEAT action used to retry before
     * initialisation.
     */
    private static final String[] phoneStateActions = {
            "android.intent.action.PHONE_STATE",
            "android.intent.action.PHONE_STATE_2",
            "android.intent.action.PHONE_STATE2",
            "android.intent.action.PHONE_STATE_EXT",
            "android.intent.action.DUAL_PHONE_STATE",
            "android.intent.action.ACTION_DEFAULT_SUBSCRIPTION_CHANGED",
            "com.obdalio.headuckblocker.blockservice.action.REPEAT",
    };

    public static final String[] callActions = {
            "com.obdalio.headuckblocker.blockservice.action.STARTRING",
            "com.obdalio.headuckblocker.blockservice.action.ENDRING",
            "com.obdalio.headuckblocker.blockservice.action.CALLEND",
            "com.obdalio.headuckblocker.blockservice.action.RESETROOT",
            "com.obdalio.headuckblocker.blockservice.action.STATUS",
    };

    /**
     * ActionReceiver only uses it while initialised is true, and onDestroy clears that flag before
     * tearing the processor down.
     */
    public BlockProcessor blockProcessor = null;
    /**
     * Set only after every setup step has succeeded; until then ActionReceiver re-broadcasts
     * instead of processing.
     */
    private boolean initialised = false;
    ActionReceiver receiver = null;
    /**
     * Obtained only when creation succeeds; its listener callback reloads the processor settings.
     */
    MultiProcessPreferences preferences = null;

    @Override
    public final void onPreferenceChanged() {
        if (blockProcessor != null) {
            logger.info("Preference updated");
            blockProcessor.loadSettings(preferences);
        } else {
            logger.warn("onMultiProcessPreferenceChange called when blockProcessor = null");
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null makes the service unbindable, so it can only be started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Becomes true only on the path where the telephony interface is ready.
        boolean success = false;

        // Register intent receiver
        receiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter();
        for (String action : phoneStateActions)
            filter.addAction(action);
        // Priority 999 asks for early delivery among receivers of ordered broadcasts with the same
        // action.
        filter.setPriority(999);
        // Registered before the processor exists, so broadcasts that arrive meanwhile see
        // initialised as false and go through the retry path.
        registerReceiver(receiver, filter);

        // Raises the main thread, where onCreate and the receiver callbacks run, to display
        // priority.
        Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);

        blockProcessor = new BlockProcessor();
        BlockProcessor processor = blockProcessor;

        // Set up telephony interface; a negative mode means setup failed
        boolean telephonyReady;
        if (processor.deviceInterface == null) {
            processor.deviceInterface = new DeviceInterface(new ServiceContext(this));
            // A negative m_callstateMode means setup failed; the interface is dropped and nothing
            // further is wired, so success stays false and the service stops.
            if (processor.deviceInterface.m_callstateMode < 0) {
                BlockProcessor.LOG.d("Failed to setup telephony interface");
                processor.deviceInterface = null;
                telephonyReady = false;
            } else {
                telephonyReady = true;
            }
        } else {
            telephonyReady = true;
        }

        if (telephonyReady) {
            // Set up RTrie interface and watch its data for changes
            if (processor.numberPlan == null) {
                processor.numberPlan = new NumberPlan();
            }
            NumberPlan rTrieInterface = processor.numberPlan;
            // Loading is tried once; if the buffers are still null the static reset runs, and the
            // observer is attached either way, so a failed load is only logged and startup
            // continues.
            if (rTrieInterface.buffers == null) {
                rTrieInterface.load();
            }
            if (rTrieInterface.buffers == null) {
                NumberPlan.reset();
            }
            rTrieInterface.fileObserver = new RTrieFileObserver(rTrieInterface, ObdaLioApplication.dataPath);
            rTrieInterface.fileObserver.startWatching();
            if (rTrieInterface.buffers == null) {
                BlockProcessor.LOG.d("Failed to init RTrie interface");
            }

            if (processor.iddResolver == null) {
                processor.iddResolver = new IddResolver();
            }
            // A failed init is only logged; the service still starts without it.
            if (!processor.iddResolver.init()) {
                BlockProcessor.LOG.d("Failed to init libphonenumlite interface");
            }

            // Map phone number types to numeric codes
            if (BlockProcessor.iddNumTypes == null) {
                BlockProcessor.iddNumTypes = new EnumMap<>(PhoneNumberType.class);
                BlockProcessor.iddNumTypes.put(PhoneNumberType.UNKNOWN, 0);
                BlockProcessor.iddNumTypes.put(PhoneNumberType.FIXED_LINE, 1);
                BlockProcessor.iddNumTypes.put(PhoneNumberType.MOBILE, 2);
                BlockProcessor.iddNumTypes.put(PhoneNumberType.FIXED_LINE_OR_MOBILE, 3);
                BlockProcessor.iddNumTypes.put(PhoneNumberType.PAGER, 4);
                BlockProcessor.iddNumTypes.put(PhoneNumberType.PERSONAL_NUMBER, 5);
                BlockProcessor.iddNumTypes.put(PhoneNumberType.VOIP, 6);
                BlockProcessor.iddNumTypes.put(PhoneNumberType.TOLL_FREE, 7);
                BlockProcessor.iddNumTypes.put(PhoneNumberType.UAN, 8);
                BlockProcessor.iddNumTypes.put(PhoneNumberType.VOICEMAIL, 9);
                BlockProcessor.iddNumTypes.put(PhoneNumberType.PREMIUM_RATE, 10);
                BlockProcessor.iddNumTypes.put(PhoneNumberType.SHARED_COST, 11);
            }

            // onDestroy later clears or releases each of these fields, so anything added here
            // needs a matching step there.
            processor.service = this;
            processor.activeCalls = new ArrayList<>();
            processor.counters = new BlockProcessor.BlockCounters();
            processor.callHistory = processor.new CallHistory();
            processor.handler = new Handler();
            processor.wakeLockManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The executor is static and is replaced on every create; onDestroy shuts down
            // whichever one is current.
            BlockProcessor.executor = Executors.newSingleThreadExecutor();
            processor.foregroundController = new NotificationHelper();
            processor.foregroundController.setContext(this);
            // The idle foreground notification (34, channel 4) is the one the processor keeps up.
            processor.foregroundController.lastType = 34;
            // The channel is derived from the same type, so the type and channel stay consistent.
            processor.foregroundController.lastChannelId = NotificationOptions.channelIndexForType(34);
            success = true;
        }

        if (success) {
            initialised = true;
            logger.info("Service created");
            // Registering the listener before the first loadSettings means a change made in
            // between is loaded twice rather than missed.
            preferences = PreferencesProvider.get(ObdaLioApplication.getAppContext());
            preferences.registerListener(this);
            blockProcessor.loadSettings(preferences);
            // A sticky post lets subscribers that register later still receive the live service
            // and the enabled flag.
            EventBus.getDefault().postSticky(new IpcEvent(this, Prefs.getBoolean("app_block_service_enabled", false)));
        } else {
            logger.info("Service initialization failed");
            // On failure the service stops itself, so onDestroy runs and tears down whatever was
            // partly wired.
            Intent stopServiceIntent = new Intent();
            stopServiceIntent.setClass(ObdaLioApplication.getAppContext(), this.getClass());
            stopService(stopServiceIntent);
        }
    }

    @Override
    public void onDestroy() {
        initialised = false;
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        if (blockProcessor != null) {
            BlockProcessor processor = blockProcessor;

            // Undo whatever is still active for each tracked call
            if (processor.activeCalls != null) {
                // Iterating from the end keeps the indices valid if cancelCall or dispose removes
                // entries from activeCalls.
                for (int i = processor.activeCalls.size() - 1; i >= 0; i--) {
                    CallRequest call = (CallRequest) processor.activeCalls.get(i);
                    processor.cancelCall(call);
                    // endCall runs only for calls that were actually blocked; every call is
                    // cancelled and disposed.
                    if (call.blocked) {
                        processor.endCall(call, false);
                    }
                    processor.dispose(call);
                }
            }
            // A positive muteDepth means per-call cleanup left the ringer silenced, so the audio
            // state is restored directly.
            if (processor.counters != null && processor.counters.muteDepth > 0) {
                BlockProcessor.LOG.warn("Ringer silence count not zero after cleanup");
                if (processor.deviceInterface != null) {
                    processor.deviceInterface.restoreAudioState(true);
                }
            }
            // This case is only logged; nothing is restored for it.
            if (processor.counters != null && processor.counters.activeCalls > 0) {
                BlockProcessor.LOG.warn("Background block count not zero after cleanup");
            }
            // The counters are cleared only after both checks above have read them.
            processor.counters = null;
            processor.service = null;
            processor.deviceInterface = null;
            if (processor.iddResolver != null) {
                processor.iddResolver.phoneNumberUtil = null;
                processor.iddResolver = null;
            }
            if (processor.numberPlan != null) {
                processor.numberPlan.close();
                processor.numberPlan = null;
            }
            if (BlockProcessor.executor != null) {
                BlockProcessor.executor.shutdown();
            }
            // Removes a still-queued task from the handler so that it cannot run against the
            // cleared processor.
            if (processor.pendingTask != null) {
                processor.handler.removeCallbacks(processor.pendingTask);
            }
            if (processor.foregroundController != null) {
                processor.foregroundController.releaseAll();
                processor.foregroundController = null;
            }
            blockProcessor = null;
        }
        if (preferences != null) {
            preferences.unregisterListener(this);
            preferences = null;
        }
        // A sticky event with a null service replaces the earlier one, so late subscribers see the
        // service as gone.
        EventBus.getDefault().postSticky(new IpcEvent(null, false));
        logger.info("Service destroyed");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.info("onStartCommand");
        // START_STICKY has the system recreate the service after it is killed, possibly with a
        // null intent; the intent is never read here.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // On API 16 and above, removing the app's task starts the self-finishing DummyActivity in
        // a new task.
        if (Build.VERSION.SDK_INT >= 16) {
            // Launch a transient activity when the task is removed
            Intent intent = new Intent(this, DummyActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    public class ActionReceiver extends BroadcastReceiver {

        /**
         * Counts REPEAT broadcasts seen while uninitialised. It is shared across different
         * original actions and is reset on abort and whenever a broadcast arrives after
         * initialisation.
         */
        private int retryCount = 0;

        @Override
        public void onReceive(Context context, Intent intent) {


            if (intent.getAction() == null)
                return;

            if (initialised == false) {
                logger.warn("Block service not initialised! Re-sending broadcast.");

                // Send intent
                Bundle extras = intent.getExtras();
                if (extras == null)
                    extras = new Bundle();
                // Only the first, non-REPEAT broadcast records ORIG_ACTION; each REPEAT carries it
                // forward in its extras and increments the counter instead. For example, the
                // original and the REPEATs counted 1 to 4 each send one more, and the next REPEAT
                // raises the count to 5 and stops, so at most five REPEATs go out.
                if (!"com.obdalio.headuckblocker.blockservice.action.REPEAT".equals(intent.getAction())) {
                    extras.putString("ORIG_ACTION", intent.getAction());
                } else {
                    retryCount++;
                }
                if (retryCount < 5) {
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.obdalio.headuckblocker.blockservice.action.REPEAT");
                    // ActionReceiver is registered at run time, so the repeat is sent to this
                    // package rather than to a component.
                    newIntent.setPackage(context.getPackageName());
                    // Copying every original extra lets the processor later read the phone-state
                    // fields from the REPEAT intent itself.
                    newIntent.putExtras(extras);
                    try {
                        sendBroadcast(newIntent);
                    } catch (SecurityException se) {
                        logger.warn("Security exception. Aborting.");
                        // A failed send ends this retry chain and clears the counter for the next
                        // one.
                        retryCount = 0;
                    }
                } else {
                    logger.warn("Too many retries. Aborting.");
                    retryCount = 0;
                }

            } else {
                // Reset retryCount
                retryCount = 0;

                String action = intent.getAction();
                // See if we have to process the original action instead
                if ("com.obdalio.headuckblocker.blockservice.action.REPEAT".equals(action)) {
                    // The original action from the extras decides the route; if it is missing,
                    // action is null and the broadcast is ignored.
                    action = intent.getExtras().getString("ORIG_ACTION");
                }
                if (action != null) {
                    // The prefix check covers PHONE_STATE, PHONE_STATE_2, PHONE_STATE2 and
                    // PHONE_STATE_EXT. After a retry, the intent passed on is the REPEAT intent,
                    // which holds the original extras.
                    if (action.startsWith("android.intent.action.PHONE_STATE") ||
                            action.equals("android.intent.action.DUAL_PHONE_STATE")) {
                        blockProcessor.handleIntent(intent);
                    } else if (action.equals("android.intent.action.ACTION_DEFAULT_SUBSCRIPTION_CHANGED")) {
                        BlockProcessor processor = blockProcessor;
                        Bundle extras = intent.getExtras();
                        if (extras == null) {
                            BlockProcessor.LOG.warn("Bundle is null");
                        } else {
                            // Subscription id may arrive as Integer or Long; anything invalid becomes -1
                            Object subscription = extras.get("subscription");
                            int subId;
                            if (subscription != null) {
                                if (subscription instanceof Integer) {
                                    subId = (Integer) subscription;
                                } else if (subscription instanceof Long) {
                                    long longValue = (Long) subscription;
                                    // A Long above the int range is clamped, so 3000000000 becomes
                                    // Integer.MAX_VALUE; a Long of -5 becomes -5 and is then
                                    // turned into -1 by the check below.
                                    if (longValue > Integer.MAX_VALUE) {
                                        subId = Integer.MAX_VALUE;
                                    } else {
                                        subId = (int) longValue;
                                    }
                                } else {
                                    subId = -1;
                                }
                                if (subId < 0) {
                                    subId = -1;
                                }
                            } else {
                                subId = -1;
                            }
                            // Only the last default subscription id is kept on the counters;
                            // nothing else is recalculated here.
                            processor.counters.lastSubId = subId;
                            BlockProcessor.LOG.debug("onDefaultSubscriptionChanged: default subId = {}", subId);
                        }
                    }
                }
            }
        }
    }
}
