package com.obdalio.headuckblocker.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;

import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.multiprocess_preferences.MultiProcessPreferences;
import com.obdalio.headuckblocker.multiprocess_preferences.PreferencesProvider;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.concurrent.Executors;

public class BlockService extends Service
        implements MultiProcessPreferences.Listener {

    static final logging.Logger logger = logging.LoggerFactory.getLogger("BlockService");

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
    };

    private BlockProcessor blockProcessor = null;
    private boolean initialised = false;
    ActionReceiver receiver = null;
    MultiProcessPreferences preferences = null;

    @Override
    public final void onPreferenceChanged() {
        if (blockProcessor != null) {
            logger.info("Preference updated");
            blockProcessor.applyPreferences(preferences);
        } else {
            logger.warn("onMultiProcessPreferenceChange called when blockProcessor = null");
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        boolean success = false;

        // Register intent receiver
        receiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter();
        for (String action : phoneStateActions)
            filter.addAction(action);
        filter.setPriority(999);
        registerReceiver(receiver, filter);

        Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);

        blockProcessor = new BlockProcessor();
        BlockProcessor processor = blockProcessor;

        // Set up telephony interface; an interface type of -1 means setup failed
        boolean telephonyReady;
        if (processor.telephonyInterface == null) {
            processor.telephonyInterface = new TelephonyInterface();
            if (processor.telephonyInterface.interfaceType == -1) {
                BlockProcessor.logger.d("Failed to setup telephony interface");
                processor.telephonyInterface = null;
                telephonyReady = false;
            } else {
                telephonyReady = true;
            }
        } else {
            telephonyReady = true;
        }

        if (telephonyReady) {
            // Set up RTrie interface and watch its data for changes
            if (processor.rTrieInterface == null) {
                processor.rTrieInterface = new RTrieInterface();
            }
            RTrieInterface rTrieInterface = processor.rTrieInterface;
            if (rTrieInterface.trie == null) {
                rTrieInterface.load();
            }
            if (rTrieInterface.trie == null) {
                RTrieInterface.reset();
            }
            rTrieInterface.fileObserver = new RTrieFileObserver(rTrieInterface, ObdaLioApplication.dataPath);
            rTrieInterface.fileObserver.startWatching();
            if (rTrieInterface.trie == null) {
                BlockProcessor.logger.d("Failed to init RTrie interface");
            }

            if (processor.phoneNumberInterface == null) {
                processor.phoneNumberInterface = new PhoneNumberInterface();
            }
            if (!processor.phoneNumberInterface.init()) {
                BlockProcessor.logger.d("Failed to init libphonenumlite interface");
            }

            // Map phone number types to numeric codes
            if (BlockProcessor.numberTypeCodes == null) {
                BlockProcessor.numberTypeCodes = new EnumMap<>(ar.d_2.a_2.class);
                BlockProcessor.numberTypeCodes.put(ar.d_2.a_2.UNKNOWN, 0);
                BlockProcessor.numberTypeCodes.put(ar.d_2.a_2.FIXED_LINE, 1);
                BlockProcessor.numberTypeCodes.put(ar.d_2.a_2.MOBILE, 2);
                BlockProcessor.numberTypeCodes.put(ar.d_2.a_2.FIXED_LINE_OR_MOBILE, 3);
                BlockProcessor.numberTypeCodes.put(ar.d_2.a_2.PAGER, 4);
                BlockProcessor.numberTypeCodes.put(ar.d_2.a_2.PERSONAL_NUMBER, 5);
                BlockProcessor.numberTypeCodes.put(ar.d_2.a_2.VOIP, 6);
                BlockProcessor.numberTypeCodes.put(ar.d_2.a_2.TOLL_FREE, 7);
                BlockProcessor.numberTypeCodes.put(ar.d_2.a_2.UAN, 8);
                BlockProcessor.numberTypeCodes.put(ar.d_2.a_2.VOICEMAIL, 9);
                BlockProcessor.numberTypeCodes.put(ar.d_2.a_2.PREMIUM_RATE, 10);
                BlockProcessor.numberTypeCodes.put(ar.d_2.a_2.SHARED_COST, 11);
            }

            processor.service = this;
            processor.callList = new ArrayList<>();
            processor.status = new BlockProcessor.Status();
            processor.processorCallback = processor.new ProcessorCallback();
            processor.handler = new Handler();
            processor.powerManager = (PowerManager) getSystemService("power");
            BlockProcessor.executor = Executors.newSingleThreadExecutor();
            processor.notifier = new ServiceNotifier(this);
            processor.notifier.refresh();
            success = true;
        }

        if (success) {
            initialised = true;
            logger.info("Service created");
            preferences = PreferencesProvider.get(ObdaLioApplication.getAppContext());
            preferences.registerListener(this);
            blockProcessor.applyPreferences(preferences);
        } else {
            logger.info("Service initialization failed");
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
            if (processor.callList != null) {
                for (int i = processor.callList.size() - 1; i >= 0; i--) {
                    CallInfo call = processor.callList.get(i);
                    switch (call.state) {
                        case 1:
                            if (call.active) {
                                processor.releaseRingerSilence(call);
                                processor.notifyBlockEnded(call);
                            }
                            break;
                        case 2:
                            if (call.linkedCall.active) {
                                processor.releaseRingerSilence(call.linkedCall);
                                processor.notifyBlockEnded(call.linkedCall);
                            }
                            processor.removeCall(call.linkedCall);
                            call.linkedCall = null;
                            if (call.active) {
                                processor.releaseMergedCall(call);
                                processor.releaseBackgroundBlock(call);
                                processor.notifyBlockEnded(call);
                            }
                            break;
                        case 3:
                            if (call.active) {
                                processor.releaseBackgroundBlock(call);
                                processor.notifyBlockEnded(call);
                            }
                            break;
                        case 4:
                            if (call.linkedCall.active) {
                                processor.releaseBackgroundBlock(call.linkedCall);
                                processor.notifyBlockEnded(call.linkedCall);
                            }
                            processor.removeCall(call.linkedCall);
                            call.linkedCall = null;
                            if (call.active) {
                                processor.releaseMergedCall(call);
                                processor.releaseBackgroundBlock(call);
                                processor.notifyBlockEnded(call);
                            }
                            break;
                        case 5:
                            if (call.active) {
                                processor.endBlock(call);
                            }
                            break;
                        default:
                            break;
                    }
                    processor.removeCall(call);
                }
            }
            if (processor.status != null && processor.status.ringerSilenceCount > 0) {
                BlockProcessor.logger.warn("Ringer silence count not zero after cleanup");
                if (processor.telephonyInterface != null) {
                    processor.telephonyInterface.restoreRinger(processor.savedRingerMode);
                }
            }
            if (processor.status != null && processor.status.backgroundBlockCount > 0) {
                BlockProcessor.logger.warn("Background block count not zero after cleanup");
            }
            processor.status = null;
            processor.processorCallback = null;
            processor.service = null;
            processor.telephonyInterface = null;
            if (processor.phoneNumberInterface != null) {
                processor.phoneNumberInterface.phoneNumberUtil = null;
                processor.phoneNumberInterface = null;
            }
            if (processor.rTrieInterface != null) {
                processor.rTrieInterface.close();
                processor.rTrieInterface = null;
            }
            if (BlockProcessor.executor != null) {
                BlockProcessor.executor.shutdown();
            }
            if (processor.pendingTask != null) {
                processor.handler.removeCallbacks(processor.pendingTask);
            }
            if (processor.notifier != null) {
                processor.notifier.refresh();
                processor.notifier = null;
            }
            blockProcessor = null;
        }
        if (preferences != null) {
            preferences.unregisterListener(this);
            preferences = null;
        }
        logger.info("Service destroyed");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.info("onStartCommand");
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (Build.VERSION.SDK_INT >= 16) {
            // Launch a transient activity when the task is removed
            Intent intent = new Intent(this, DummyActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    public class ActionReceiver extends BroadcastReceiver {

        private int retryCount = 0;

        @Override
        public void onReceive(Context context, Intent intent) {


            if (intent.getAction() == null)
                return;

            if (initialised == false) {
                logger.warn("Block service not initialised! Re-sending broadcast.");

                // Send intent
                Bundle extras = intent.getExtras();
                if (!"com.obdalio.headuckblocker.blockservice.action.REPEAT".equals(intent.getAction())) {
                    String origAction = intent.getAction();
                    if (extras == null)
                        extras = new Bundle();
                    extras.putString("ORIG_ACTION", origAction);
                } else {
                    retryCount++;
                }
                if (retryCount < 5) {
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.obdalio.headuckblocker.blockservice.action.REPEAT");
                    newIntent.setComponent(new ComponentName(context, ActionReceiver.class));
                    newIntent.putExtras(extras);
                    try {
                        sendBroadcast(newIntent);
                    } catch (SecurityException se) {
                        logger.warn("Security exception. Aborting.");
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
                    action = intent.getExtras().getString("ORIG_ACTION");
                }
                if (action != null) {
                    if (action.startsWith("android.intent.action.PHONE_STATE") ||
                            action.equals("android.intent.action.DUAL_PHONE_STATE")) {
                        blockProcessor.handleIntent(intent);
                    } else if (action.equals("android.intent.action.ACTION_DEFAULT_SUBSCRIPTION_CHANGED")) {
                        BlockProcessor processor = blockProcessor;
                        Bundle extras = intent.getExtras();
                        if (extras == null) {
                            BlockProcessor.logger.warn("Bundle is null");
                        } else {
                            // Subscription id may arrive as Integer or Long; anything invalid becomes -1
                            Object subscription = extras.get("subscription");
                            int subId;
                            if (subscription != null) {
                                if (subscription instanceof Integer) {
                                    subId = (Integer) subscription;
                                } else if (subscription instanceof Long) {
                                    long longValue = (Long) subscription;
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
                            processor.status.defaultSubId = subId;
                            BlockProcessor.logger.debug("onDefaultSubscriptionChanged: default subId = {}", subId);
                        }
                    }
                }
            }
        }
    }
}
