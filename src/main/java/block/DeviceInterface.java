/*
 * Works out once, at construction, which telephony route the device offers for reading call state
 * and ending calls, and keeps the result in m_callstateMode along with the reflected methods or
 * binder objects that route needs. endCall and getCallState then switch on that mode. The probes
 * run in a fixed order, and each later probe runs only while the cont flag shows that no earlier
 * one succeeded. If a direct end-call fails with a SecurityException or a missing method, a
 * MediaKeyTask is posted on the Handler. It sends a headset-hook key, as ordered media-button
 * broadcasts below API 21 or through the telecom media session from API 21, and retries until it
 * finishes. restoreAudioState undoes the ringer, ring-volume and interruption-filter changes
 * recorded in the instance fields.
 */
package block;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.telephony.MSimTelephonyManager;
import android.telephony.MultiSimTelephonyManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.msim.ITelephonyMSim;
import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.service.NotificationReceiverService;
import com.mediatek.telephony.TelephonyManagerEx;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import logging.Logger;
import logging.LoggerFactory;

public final class DeviceInterface {

    public static final Logger LOG = LoggerFactory.getLogger("DeviceInterface");

	/**
	 * System services shared by every instance. The constructor fills the audio manager only when
	 * it is still null, replaces the power and policy managers on each construction, and sets the
	 * activity manager only below API 21, where the legacy media-key path reads the foreground
	 * task from it.
	 */
	public static AudioManager s_audioManager = null;
    public static ActivityManager s_activityManager = null;
	public static PowerManager s_powerManager = null;
	public static DevicePolicyManager s_devicePolicyManager = null;
	/**
	 * Created once on API 21+ by the first constructor that finds it null, then reused. On API 22+
	 * roamingChecker refers to the same ModernSubIdProvider object.
	 */
	public static SubIdProvider s_subIdProvider = null;
	public static RoamingChecker roamingChecker = null;
	
	/**
	 * -1 means no ringer mode is saved. restoreAudioState below API 21 applies a saved value and
	 * then resets the field to -1, so a second restore does nothing.
	 */
	public int m_savedRingerMode = -1;
	/**
	 * When true, restoreAudioState asks NotificationReceiverService to restore the interruption
	 * filter, restores ring volume, and then clears this flag.
	 */
	public boolean m_filterModified = false;
	public boolean m_volumeMuted = false;
	/**
	 * -1 means no ring volume is saved. It is reset to -1 after a restore attempt, even when
	 * setStreamVolume throws a SecurityException.
	 */
	public int m_savedVolume = -1;
	public boolean m_pendingFlag = false;

	/**
	 * Route chosen by the constructor: -1 not decided, -2 phone permissions missing, -3 hidden
	 * ITelephony not obtained, 1 default ITelephony, 2 phone1/phone2 services, 3 Gemini methods, 4
	 * TelephonyManagerEx, 5 MSIM manager, 6 MultiSimTelephonyManager pair, 7 PhoneFactory service,
	 * 8 per-slot TelephonyManager methods, 9 per-subscription managers, 10 ITelephony not looked
	 * up. endCall and getCallState switch on it.
	 */
	public int m_callstateMode = -1;

	// Normal Mode
	public TelephonyManager m_telephonyManager = null;
	public ITelephony m_iTelephony = null;

	// Dual SIM
	public TelephonyManager slot1TelephonyManager = null;
	public TelephonyManager slot2TelephonyManager = null;
	public ITelephony slot1Telephony = null;
	public ITelephony slot2Telephony = null;

	// Gemini
	public ITelephony geminiTelephony = null;
	public Method listenGeminiMethod = null;
	public Method roamingGeminiMethod = null;
	public Method simOperatorGeminiMethod = null;
	public Method networkOperatorGeminiMethod = null;
	/**
	 * Default slot ids for the Gemini calls. The constructor overwrites them from the Phone
	 * class's GEMINI_SIM_1/GEMINI_SIM_2 fields and falls back to 0 and 1 when those fields cannot
	 * be read.
	 */
	public int geminiSim1Id = 0;
	public int geminiSim2Id = 1;

	// Mediatek
	public Object telephonyManagerEx = null;
    public ITelephony mtkTelephony = null;
	public Method roamingMethod = null;
	public Method simOperatorMethod = null;
	public Method networkOperatorMethod = null;
	public Method callStateMethod = null;
	
	public Method endCallMethod = null;
	/**
	 * Chooses how endCallMethod is called in mode 4: 0 is endCallGemini(int slot), 1 is
	 * endCallForSubscriber(long subId), 2 is endCallForSubscriber(int subId). -1 means no end-call
	 * method was found.
	 */
	public int endCallMode = -1;
		
	// MSIM
	public MSimTelephonyManager msimManager = null;
	public ITelephonyMSim msimTelephony = null;
	public com.android.internal.telephony.ITelephonyMSim msimTelephonyLegacy = null;
    public Method roamingMsimMethod = null;
    public Method simOperatorMsimMethod = null;
    public Method networkOperatorMsimMethod = null;

    // Multi-sim manager
    public MultiSimTelephonyManager multiSimManager0 = null;
    public MultiSimTelephonyManager multiSimManager1 = null;
    public Method roamingMultiMethod = null;
    public Method simOperatorMultiMethod = null;
    public Method networkOperatorMultiMethod = null;
    public ITelephony multiTelephony0 = null;
    public ITelephony multiTelephony1 = null;

    // Dual SIM via PhoneFactory service name
    public TelephonyManager serviceTelephonyManager = null;
    public ITelephony serviceTelephony = null;

    // Multi SIM, android 22+
    public Method roamingSlotMethod = null;
    public Method simOperatorSlotMethod = null;
    public Method networkOperatorSlotMethod = null;
    public Method callStateIntMethod = null;
    public Method callStateForSlotMethod = null;
	/**
	 * Stays 1 unless a getPhoneCount probe runs. A null result from that call becomes 0, which
	 * makes the subscription probes skip building managers.
	 */
	public int phoneCount = 1;

	// Multi-sim with SubId
	public SparseArray<TelephonyManager> subTelephonyManagers = null;
	/**
	 * Keys are subscription ids and values are slot indexes, e.g. {3:0, 5:1}. Only the keys are
	 * used to build subTelephonyManagers.
	 */
	public SparseIntArray subIds = null;

	public boolean isHtc = false;
	public boolean isLge = false;

    /**
     * Created at the end of the constructor with new Handler(), so it is bound to the constructing
     * thread's Looper. After the early return for missing permissions it stays null, and so do the
     * audio and activity managers.
     */
    public Handler m_handler = null;
    /**
     * At most one media-key task is queued at a time. postMediaKeyTask replaces it, and the task
     * clears it when it finishes or gives up.
     */
    public MediaKeyTask m_pendingTask = null;

    /**
     * Sends one headset-hook press meant to end the current call. Each run has three outcomes:
     * sent, failed, or not yet possible. The last one reposts the task until retriesLeft runs out.
     */
    public final class MediaKeyTask implements Runnable {
        /**
         * Decremented before it is tested, so the task runs at most 10 times. After the 10th
         * unsuccessful run --retriesLeft reaches 0 and the task gives up, about 4.5 s after the
         * first run given the 500 ms delay.
         */
        public int retriesLeft = 10;
        public boolean useLegacy;
        public boolean skipForegroundCheck;
        public boolean longPress;
        public boolean secondaryAllowed;
        public Handler handler;

        public MediaKeyTask(Handler handler, boolean useLegacy,
                     boolean skipForegroundCheck, boolean longPress,
                     boolean secondaryAllowed) {
            this.handler = handler;
            this.useLegacy = useLegacy;
            this.skipForegroundCheck = skipForegroundCheck;
            this.longPress = longPress;
            this.secondaryAllowed = secondaryAllowed;
        }

        @Override
        public final void run() {
            int success = 0; // 0: not sent yet, 1: sent, 2: failed
            // Broadcast path, chosen by postMediaKeyTask below API 21. The do/while(false) lets a
            // break skip straight to the outcome handling with success still 0, which schedules a
            // retry.
            if (useLegacy) {
                do {
                    boolean inPhone = false;

                    // check if we can safely send the keypress (i.e. phone running)
                    if (!skipForegroundCheck) {
                        try {
                            // Only the top task is inspected. A SecurityException from reading it
                            // counts as being in the phone app, so the key is still sent.
                            ActivityManager.RunningTaskInfo taskInfo = s_activityManager.getRunningTasks(1).get(0);
                            String topActivity = taskInfo.topActivity.getPackageName();
                            LOG.d("foreground activity=" + topActivity);
                            inPhone = "com.android.phone".equals(topActivity);
                            // On devices whose manufacturer string contains "lge", a second
                            // foreground package also counts as the phone screen.
                            if (isLge) {
                                inPhone = inPhone || ("com.lge.ltecall".equals(topActivity));
                            }
                        } catch (SecurityException e) {
                            LOG.ex(e);
                            inPhone = true;
                        }
                        // Leaving here keeps success at 0, so the task is retried after 500 ms in
                        // case the phone screen has not come to the front yet.
                        if (!inPhone) {
                            break;
                        }
                    }

                    // headset state is only logged on HTC devices
                    if (isHtc && s_audioManager.isWiredHeadsetOn()) {
                        LOG.d("wired headset on");
                    }

                    boolean received = false;
                    try {
                        // Each press gets a fresh serial from the shared counter. The down and up
                        // intents carry the same serial, so the receiver armed for this press can
                        // recognise both and ignore earlier or later presses.
                        int serial = serialCounter;
                        serialCounter += 1;
                        // The receiver is registered before either broadcast goes out, so it is
                        // already in the ordered delivery chain for the down event.
                        armReceiver(DeviceInterface.this, serial);
                        Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
                        KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, 
                                KeyEvent.KEYCODE_HEADSETHOOK);
                        buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
                        buttonDown.putExtra(SerialMediaReceiver.KEY_SERIAL, serial);
                        // Ordered broadcast, so receivers are called one after another by priority
                        // and any of them may abort delivery to the rest.
                        ObdaLioApplication.getAppContext().sendOrderedBroadcast(buttonDown, null);

                        Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
                        KeyEvent upEvent; 
                        // A short press sends a plain key up. A long press sends, in place of the
                        // up, a second down event carrying FLAG_LONG_PRESS.
                        if (!longPress) { // Short press
                            upEvent  = new KeyEvent(KeyEvent.ACTION_UP, 
                                    KeyEvent.KEYCODE_HEADSETHOOK);
                        } else {
                            KeyEvent longPressDown = new KeyEvent(KeyEvent.ACTION_DOWN, 
                                    KeyEvent.KEYCODE_HEADSETHOOK);
                            upEvent = KeyEvent.changeFlags(longPressDown, KeyEvent.FLAG_LONG_PRESS);
                        }
                        buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
                        buttonUp.putExtra(SerialMediaReceiver.KEY_SERIAL, serial);
                        ObdaLioApplication.getAppContext().sendOrderedBroadcast(buttonUp, null);
                        // Reached only when both broadcasts were handed off without an exception.
                        // This records that they were sent, not that any receiver acted on them.
                        received = true;
                    } catch (Exception e) {
                        LOG.ex(e);
                    }

                    if (received) {
                        success = 1;
                    } else {
                        success = 2;
                    }
                } while (false);
            } else {
                // Media-session path for API 21+. It only works when the app's notification
                // listener component has been granted access. Otherwise getActiveSessions throws a
                // SecurityException, which is recorded as a failure.
                MediaSessionManager msm;
                msm = (MediaSessionManager)ObdaLioApplication.getAppContext().
                        getSystemService(Context.MEDIA_SESSION_SERVICE);
                try {
                    Iterator<MediaController> i = msm.getActiveSessions(
                            new ComponentName(ObdaLioApplication.getAppContext(), NotificationReceiverService.class)).iterator();
                    while (i.hasNext()) {
                        MediaController controller = i.next();
                        LOG.d("controller= " + controller.getPackageName());
                        // Only the telecom service's session is sent the key. Other active
                        // sessions are logged and skipped.
                        if ("com.android.server.telecom".equals(controller.getPackageName())) {
                            boolean eventSent = false;
                            // From API 26 a key down is dispatched first, so the follow-up forms a
                            // complete press.
                            boolean sendDown = (Build.VERSION.SDK_INT > 25);
                            if (sendDown) {
                                controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                                    KeyEvent.KEYCODE_HEADSETHOOK));
                            }
                            // Trace: on API 27 with longPress and secondaryAllowed both true,
                            // sendDown is true, so a down then an up are sent. On API 25 with
                            // longPress true, the else branch sends a single repeated down flagged
                            // as a long press.
                            if (!longPress || (sendDown && secondaryAllowed)) {
                                KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP,
                                        KeyEvent.KEYCODE_HEADSETHOOK);
                                eventSent = controller.dispatchMediaButtonEvent(upEvent);
                            } else {
                                // Long press: send a repeated ACTION_DOWN flagged as long press.
                                KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                                        KeyEvent.KEYCODE_HEADSETHOOK);
                                KeyEvent longPressEvent = KeyEvent.changeTimeRepeat(downEvent,
                                        System.currentTimeMillis(), 1, KeyEvent.FLAG_LONG_PRESS);
                                eventSent = controller.dispatchMediaButtonEvent(longPressEvent);
                            }
                            // A rejected dispatch moves on to the next session. If no telecom
                            // session accepts the key, success stays 0 and the task is retried.
                            if (!eventSent) {
                                continue;
                            } else {
                                success = 1;
                                break;
                            }
                        }
                    }
                } catch (SecurityException e) {
                    LOG.ex(e);
                    success = 2;
                }
            }

            // Sent or failed both end the task. Only a failure broadcasts a status, and only when
            // m_host is set.
            if ((success == 1) || (success == 2)) {
                m_pendingTask = null;
                if (success == 2) {
                    // Trace: a failed long press on the session path gives 4 | 0x40000 = 0x40004,
                    // and a failed short press on the broadcast path gives 8. Below, the 0x40000
                    // bit is added only when the session path was used.
                    int statusFlags = 4;
                    if (!longPress) {
                        statusFlags = 8;
                    }
                	if (!useLegacy) {
                        statusFlags |= 0x40000;
                	}
					if (m_host != null) {
                        BlockProcessor.sendStatusBroadcast(((ServiceContext) m_host).context, statusFlags);
                    }
                }
                return;
            }

            // Still undecided, so the same task object is reposted with its reduced retry count
            // and keeps its place in m_pendingTask.
            if (--retriesLeft > 0) {
                handler.postDelayed(this, 500);
            } else {
                // Retries are used up. The status sent here is 4 for a long press or 8 for a short
                // one, without the 0x40000 bit the failure branch can add.
                m_pendingTask = null;

                if (longPress) {
                    BlockProcessor.sendStatusBroadcast(((ServiceContext) m_host).context, 4);
                } else {
                    BlockProcessor.sendStatusBroadcast(((ServiceContext) m_host).context, 8);
                }
            }
        }
    }
	
	/**
	 * Static, so serials keep rising across instances. It is read and incremented only inside the
	 * legacy task run on the handler thread, with no locking.
	 */
	public static int serialCounter = 0;
	
	/**
	 * SerialMediaReceiver aborts broadcasts only while this is true. It is volatile because it is
	 * read on the broadcast delivery thread. armReceiver sets it to false.
	 */
	public static volatile boolean interceptEnabled = false;
	
	/**
	 * Aborts the ordered media-button broadcasts that carry its own serial, so the key press
	 * reaches no lower-priority receiver.
	 */
	public static final class SerialMediaReceiver extends BroadcastReceiver {
		
		private static final String KEY_SERIAL = "com.obdalio.headuckblocker.SERIAL";
		
		/**
		 * Two aborts, one for the down intent and one for the up intent of a single press. After
		 * that the receiver passes everything on.
		 */
		public int remainingAborts = 2;
		public int expectedSerial;
		
		public SerialMediaReceiver(int serial) {
			expectedSerial = serial;
		}
		
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (interceptEnabled) {
				if (remainingAborts != 0) {
					KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
					if (event != null) {
						if (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
							// -1 is the default for an intent that carries no serial, such as a
							// real headset press. Such intents never match, because every serial
							// the counter hands out is 0 or more.
							int serial = intent.getIntExtra(KEY_SERIAL, -1);
							if ((serial != -1) && (serial == expectedSerial)) { 
								LOG.d("aborting serial=" + serial);
								// Stops the ordered broadcast from reaching lower-priority
								// receivers. Matching intents with other key codes or serials are
								// left alone.
								abortBroadcast();
								remainingAborts -= 1;
							} else {
								LOG.d("snooping serial=" + serial);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Registers a fresh receiver for one serial and schedules a ReceiverTimeoutTask for it 60 s
	 * later on devInt's handler. devInt.m_handler must be non-null, which holds only when the
	 * constructor ran to its end.
	 */
	public static void armReceiver(DeviceInterface devInt, int serial) {
		SerialMediaReceiver receiver = new SerialMediaReceiver(serial);
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
		// Priority 1 places this receiver ahead of receivers registered with the default priority
		// 0 in the ordered delivery.
		intentFilter.setPriority(1);
		ObdaLioApplication.getAppContext().registerReceiver(receiver, intentFilter);
		// Also registers SerialMediaReceiver's class as the media button event receiver component
		// through the audio manager. This relies on s_audioManager having been set by the
		// constructor.
		s_audioManager.registerMediaButtonEventReceiver(new ComponentName(
				ObdaLioApplication.getAppContext().getPackageName(), 
				SerialMediaReceiver.class.getName()));
		interceptEnabled = false;
		LOG.d("set intercept");
		ReceiverTimeoutTask task = new ReceiverTimeoutTask(receiver);
		devInt.m_handler.postDelayed(task, 60000);
	}
	
	/**
	 * Set by the constructor. MediaKeyTask casts it to ServiceContext to get the Context used for
	 * status broadcasts.
	 */
	public CallHost m_host;
	
	/**
	 * Calls a no-argument method declared directly on obj's runtime class, after making it
	 * accessible. getDeclaredMethod does not search superclasses. Each listed reflection failure
	 * is logged and turns into a null result, which the probes read as "route unavailable". A null
	 * obj throws a NullPointerException, which is not caught here.
	 */
	public static Object invokeHiddenMethod(Object obj, String method) {
        Method m = null;
        Object ret = null;
        try {
            Class<?> clazz = Class.forName(obj.getClass().getName());
            m = clazz.getDeclaredMethod(method);
            m.setAccessible(true);
            ret = m.invoke(obj);
        } catch (ClassNotFoundException e) {
            LOG.ex(e);
        } catch (NoSuchMethodException e) {
            LOG.ex(e);
        } catch (IllegalAccessException e) {
            LOG.ex(e);
        } catch (InvocationTargetException e) {
            LOG.ex(e);
        } catch (IllegalArgumentException e) {
            LOG.ex(e);
        } catch (SecurityException e) {
            LOG.ex(e);
        }
        return ret;
    }

    /**
     * Calls an ITelephony member that the SDK's ITelephony no longer declares, on the runtime
     * object. A missing member throws NoSuchMethodError and the member's own exception is passed
     * on, as a direct call would.
     */
    public static Object invokeTelephony(Object telephony, String method, int... args) throws Exception {
        // Every argument is boxed as an Integer and typed as int.class, so only public methods
        // whose parameters are all int can match. For example, invokeTelephony(t, "endCallGemini",
        // 1) looks up endCallGemini(int) and passes 1.
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        try {
            return telephony.getClass().getMethod(method, types).invoke(telephony, values);
        } catch (NoSuchMethodException e) {
            // Turned into NoSuchMethodError so that endCall's and getCallState's catch blocks for
            // a missing method handle it the same way as a direct call to a removed member.
            throw new NoSuchMethodError(method);
        } catch (InvocationTargetException e) {
            // The target's own Exception is rethrown unwrapped. If the cause is an Error, the
            // InvocationTargetException wrapper is thrown instead.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /**
     * The probes below must run in this order. Each later probe may overwrite m_callstateMode, and
     * the MSIM, multi-SIM, service, and subscription probes run only while cont is still true.
     */
    public DeviceInterface(ServiceContext context) {		
		Context appContext = ObdaLioApplication.getAppContext();
		m_host = context;
		
		m_hasCallLogPermission = false;
		int targetVersion = appContext.getApplicationInfo().targetSdkVersion;
		boolean permissionReady = true;
		
		// From API 28, checks whether the platform defines the call-log permission group. Only
		// then is READ_CALL_LOG also required below, and ModernTelephonyAccess chosen.
		if (Build.VERSION.SDK_INT >= 28) {
			PackageManager pm = appContext.getPackageManager(); 
			if (pm != null) {
				List<PermissionGroupInfo> permGroupList = pm.getAllPermissionGroups(0);
				if (permGroupList != null) {
					Iterator<PermissionGroupInfo> iterator = permGroupList.iterator();
					boolean foundCallLog = false;
					while (iterator.hasNext()) {
		            	final PermissionGroupInfo permGroup = iterator.next();
		            	if ("android.permission-group.CALL_LOG".equals(permGroup.name)) {
		                    foundCallLog = true;
		                    break;
		                }
		            }
					if (foundCallLog) {
						LOG.d("CallLog permission group found");
						m_hasCallLogPermission = true;
					}
				}
			}
		}
		
		// We must have phone state already granted.
		if (Build.VERSION.SDK_INT >= 23) {
			// Needs READ_PHONE_STATE, plus READ_CALL_LOG when the call-log group exists. On API 22
			// and below the runtime check is skipped and the grant is assumed.
			if ((ContextCompat.checkSelfPermission(appContext, "android.permission.READ_PHONE_STATE") != 
                        PackageManager.PERMISSION_GRANTED) ||
                    (m_hasCallLogPermission && 
                     (ContextCompat.checkSelfPermission(appContext, "android.permission.READ_CALL_LOG") != 
                     PackageManager.PERMISSION_GRANTED))) {
				permissionReady = false;
			}
		}
		
		// Leaves mode -2 and returns before any manager, handler or subscription state is set, so
		// the instance can only report that calls are unsupported.
		if (!permissionReady) {
			m_callstateMode = -2;
			return;
		}
		
		// Chooses the call-access helper: the base class up to API 25, the modern one on 28+ when
		// the call-log group exists, and the legacy one otherwise.
		if (Build.VERSION.SDK_INT <= 25) {
			m_telephonyAccess = new BaseTelephonyAccess(appContext, 0);
		} else if ((Build.VERSION.SDK_INT >= 28) && m_hasCallLogPermission) {
		    m_telephonyAccess = new ModernTelephonyAccess(appContext);
		} else {
		    m_telephonyAccess = new LegacyTelephonyAccess(appContext);
		}
		
		m_telephonyManager = (TelephonyManager) appContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Hidden ITelephony is not looked up on Android 10+ when targeting 29+.
        boolean reflectSafe = !(targetVersion >= 29 && Build.VERSION.SDK_INT >= 29);
        // Trace: an app targeting 29 running on API 30 gets reflectSafe false, so a present
        // TelephonyManager leads to mode 10. Targeting 28 on API 30 still tries the hidden
        // getITelephony.
        if ((m_telephonyManager != null) && reflectSafe) {
            m_iTelephony = (ITelephony) invokeHiddenMethod(
                    m_telephonyManager, "getITelephony");
            if (m_iTelephony != null) {
                m_callstateMode = 1;
            } else {
            	LOG.d("ITelephony not supported");
            	m_callstateMode = -3;
            }
        } else if (m_telephonyManager == null) {
        	LOG.d("Telephony not supported");
        } else {
        	// hidden ITelephony not accessible
        	m_callstateMode = 10;
        }
		
		// Check Dual SIM
        try {
            // "phone1" and "phone2" are per-slot service names on some dual-SIM builds. If the
            // service object is not a TelephonyManager, the cast fails and the outer catch skips
            // the whole dual-SIM check.
            slot1TelephonyManager =
                    (TelephonyManager) ObdaLioApplication.getAppContext().getSystemService("phone1");
            if (slot1TelephonyManager != null) {
                try {
                    slot1Telephony = (ITelephony) invokeHiddenMethod(
                            slot1TelephonyManager, "getITelephony");
                    LOG.d("dual phone1 supported");
                } catch (ClassCastException e) {
                    LOG.d("dual phone1 not supported.");
                }
            }

            slot2TelephonyManager =
                    (TelephonyManager) ObdaLioApplication.getAppContext().getSystemService("phone2");
            if (slot2TelephonyManager != null) {
                try {
                    slot2Telephony = (ITelephony) invokeHiddenMethod(
                            slot2TelephonyManager, "getITelephony");
                    LOG.d("dual phone1 supported");
                } catch (ClassCastException e) {
                    LOG.d("dual phone2 not supported.");
                }
            }

            // Mode 2 replaces mode 1 only when both slot managers and both binders were obtained.
            if ((slot1TelephonyManager != null) && (slot2TelephonyManager != null)
                    && (slot1Telephony != null) && (slot2Telephony != null)) {
                m_callstateMode = 2;
			}
		} catch (ClassCastException e) {
			LOG.d("dual-sim not supported");
		}

		// Check for gemini
        try {
        	Class<?> phoneClass;
            // Reads the slot ids from public static fields of the internal Phone class. Any
            // failure, such as the class being absent, restores the defaults 0 and 1.
            phoneClass = Class.forName("com.android.internal.telephony.Phone");
            Field option;
            option = phoneClass.getField("GEMINI_SIM_1");
			option.setAccessible(true);
			geminiSim1Id = ((Integer) option.get(null)).intValue();
        	option = phoneClass.getField("GEMINI_SIM_2");
			option.setAccessible(true);
			geminiSim2Id = ((Integer) option.get(null)).intValue();
        } catch (Exception e) {
            geminiSim1Id = 0;
            geminiSim2Id = 1;
        }
        // cleared once a call state method has been found
        boolean cont = true;
		// do/while(false) block so a break can leave the Gemini probe early while the following
		// probes still run.
		do {
			if (m_telephonyManager == null) {
				break;
			}
	        Class<?> clazz;
	        clazz = m_telephonyManager.getClass();
	        try {
	        	// All four methods must exist. getMethod throws NoSuchMethodException for a
	        	// missing one, which is caught below and leaves the mode unchanged.
	        	roamingGeminiMethod = clazz.getMethod("isNetworkRoamingGemini", int.class);
	        	simOperatorGeminiMethod = clazz.getMethod("getSimOperatorGemini", int.class);
	        	networkOperatorGeminiMethod = clazz.getMethod("getNetworkOperatorGemini", int.class);
	        	listenGeminiMethod = clazz.getMethod("listenGemini", PhoneStateListener.class, int.class, int.class);
	        	if ((roamingGeminiMethod == null) || (simOperatorGeminiMethod == null)
	        			|| (networkOperatorGeminiMethod == null)) {
	        		break;
	        	}

	        	roamingGeminiMethod.setAccessible(true);
	        	simOperatorGeminiMethod.setAccessible(true);
	        	networkOperatorGeminiMethod.setAccessible(true);
	        	LOG.d("sup,getSimOperatorGemini,getNetworkOperatorGemini");

	        	if (listenGeminiMethod != null) {
	        		listenGeminiMethod.setAccessible(true);
	        		geminiTelephony = (ITelephony) invokeHiddenMethod(m_telephonyManager, "getITelephony");
	        		// Mode 3 also needs the default ITelephony, because endCall and getCallState
	        		// call the Gemini variants on that binder.
	        		if (geminiTelephony != null) {
	        			m_callstateMode = 3;
	        			cont = false;
	        		}
	        	}
	        } catch (NoSuchMethodException e) {
	        	LOG.d("not support Gemini");
	        } catch (ClassCastException e) {
	            LOG.d("not support Gemini");
	        }
		} while (false);

		// Check for MTK
		do {
			if (!cont) {
				break;
			}
			Class<?> telephonyManagerExClass = null;
			telephonyManagerExClass = TelephonyManagerEx.class;
			LOG.d("TelephonyManagerEx found");
			if (telephonyManagerExClass == null) {
			    try {
			        telephonyManagerExClass = Class.forName("miui.telephony.TelephonyManagerEx");
                    LOG.d("miui TelephonyManagerEx found");
                } catch (ClassNotFoundException e) {
                    // not available on this device
            	}
			}

			if (telephonyManagerExClass == null) {
				break;
			}

			try {
				// getDefault is static, so it is invoked with a null receiver to get the shared
				// TelephonyManagerEx instance that the slot methods run on.
				Method meth = telephonyManagerExClass.getDeclaredMethod("getDefault");
			
				meth.setAccessible(true);
				telephonyManagerEx = meth.invoke(null);

				roamingMethod = telephonyManagerExClass.getMethod("isNetworkRoaming", int.class);
				simOperatorMethod = telephonyManagerExClass.getMethod("getSimOperator", int.class);
				networkOperatorMethod = telephonyManagerExClass.getMethod("getNetworkOperator", int.class);
				// Slot-indexed call-state method. In mode 4, getCallState passes 0 for slot 0 and
				// 1 for any other slot.
				callStateMethod = telephonyManagerExClass.getMethod("getCallState", int.class);
				if ((roamingMethod != null) && (simOperatorMethod != null)
						&& (networkOperatorMethod != null)
                        && (callStateMethod != null)) {

					roamingMethod.setAccessible(true);
					simOperatorMethod.setAccessible(true);
					networkOperatorMethod.setAccessible(true);
					callStateMethod.setAccessible(true);
					LOG.d("supports getSimOperator,getNetworkOperator,getCallState");
					mtkTelephony = (ITelephony) invokeHiddenMethod(telephonyManagerEx, "getITelephony");
					if (mtkTelephony != null) {
						Class<?> telephonyClass = Class.forName(mtkTelephony.getClass().getName());
	                    // Tries the end-call methods in this order: endCallGemini(int) gives
	                    // endCallMode 0; on API 21+, endCallForSubscriber(int) gives 2, then
	                    // endCallForSubscriber(long) gives 1. If none exists, endCallMethod is
	                    // null and mode 4 is not taken.
	                    do {
	                        try {
                                endCallMethod = telephonyClass.getMethod("endCallGemini", int.class);
                                endCallMode = 0;
                                break;
                            } catch (NoSuchMethodException e) {
                                // try the subscriber variants below
                            }
                            if (Build.VERSION.SDK_INT >= 21) {
                                try {
                                    endCallMethod = telephonyClass.getMethod("endCallForSubscriber", int.class);
                                    endCallMode = 2;
                                    LOG.d("endCallForSubscriber(int)");
                                    break;
                                } catch (NoSuchMethodException e) {
                                    // try the long variant
                                }
                                try {
                                    endCallMethod = telephonyClass.getMethod("endCallForSubscriber", long.class);
                                    endCallMode = 1;
                                    LOG.d("endCallForSubscriber(long)");
                                    break;
                                } catch (NoSuchMethodException e) {
                                    // not available
                                }
                            }
	                        LOG.d("not support endCallGemini");
	                        endCallMethod = null;
	                    } while (false);
	                    // Mode 4 needs an end-call method as well as the four TelephonyManagerEx
	                    // methods. Otherwise the later probes still run.
	                    if (endCallMethod != null) {
	                        m_callstateMode = 4;
	                        LOG.d("method=MTK");
	                        cont = false;
	                    }
					}
				}
			} catch (NoSuchMethodException e) {
				// Any reflection failure ends the block here, so the slot-to-subscription mapping
				// below is not attempted.
				LOG.ex(e);
				break;
			} catch (ClassNotFoundException e) {
				LOG.ex(e);
				break;
			} catch (IllegalAccessException e) {
				LOG.ex(e);
				break;
			} catch (InvocationTargetException e) {
				LOG.ex(e);
				break;
			} catch (ClassCastException e) {
				LOG.ex(e);
				break;
			}
			
			// Builds subIds as subscription id to slot index, from getSubIdBySlot for slots 0 and
			// 1, when the method's return type is Long. Ids that are negative or at least
			// Integer.MAX_VALUE are skipped. For example, ids 3 and 4 give {3:0, 4:1}.
			if (Build.VERSION.SDK_INT >= 21) {
				try {
					Method meth = telephonyManagerExClass.getDeclaredMethod("getSubIdBySlot", int.class);
					if (meth != null) {
						meth.setAccessible(true);
						if (meth.getReturnType() == Long.class) {
							subIds = new SparseIntArray(3);
							long id0 = ((Long)meth.invoke(telephonyManagerEx, 0)).longValue();
							long id1 = ((Long)meth.invoke(telephonyManagerEx, 1)).longValue();
							if (id0 < Integer.MAX_VALUE && id0 >= 0) {
								subIds.put((int) id0, 0);
							}
							if (id1 < Integer.MAX_VALUE && id1 >= 0) {
								subIds.put((int) id1, 1);
							}
							LOG.d("found subId by slot");
						}
					}
				} catch (NoSuchMethodException e) {
					LOG.ex(e);
				} catch (IllegalAccessException e) {
					LOG.ex(e);
				} catch (InvocationTargetException e) {
					LOG.ex(e);
				} catch (ClassCastException e) {
					LOG.ex(e);
				}
			}
		} while (false);
		
		// Check for MSIM
		if (cont) {
			// Each of the next three probes returns false once it has set its mode, which stops
			// the remaining probes.
			cont = checkMsimManager();
		}

		// Check for MSIM multisim
		if (cont) {
			cont = checkMultiSimManager();
		}

		// Check for dual sim via PhoneFactory service name
		if (cont) {
			cont = checkServiceTelephony();
		}

		// The subscription id provider is chosen once per process. API 21 gets the legacy provider
		// and 22+ the modern one, which also serves as the roaming checker.
		if ((Build.VERSION.SDK_INT >= 21) && (s_subIdProvider == null)) {
		    if (Build.VERSION.SDK_INT == 21) {
		        s_subIdProvider = new LegacySubIdProvider();
            } else if (Build.VERSION.SDK_INT >= 22) {
		        s_subIdProvider = new ModernSubIdProvider();
		        roamingChecker = (ModernSubIdProvider) s_subIdProvider;
            }
		}
		if (Build.VERSION.SDK_INT >= 21) {
		    // Keeps the slot mapping read from TelephonyManagerEx in mode 4 when it is non-empty.
		    // Otherwise the ids come from the provider.
		    if ((m_callstateMode == 4) && (subIds != null) && (subIds.size() > 0)) {
		        // keep the slot mapping found for MTK/miui
		    } else {
                // query sub ids if not set yet
		        subIds = s_subIdProvider.getSubIds();
		    }
        }

        // Check for android 29, multi-sim by subscription
		if (cont) {
			// initSubIds29 acts only in mode 10. It fills subTelephonyManagers and returns false
			// when it did, which skips the API 24 probe.
			cont = initSubIds29();
		}

		// Check for android 24, multi-sim by subscription,
		// then init phone count and slot specific methods.
		if (cont && initSubIds24()) {
			initPhoneCountReflection();
		}

		if (m_callstateMode == 1) {
			LOG.d("method=CLASSIC");
		}
		if (m_callstateMode == 2) {
			LOG.d("method=DUAL");
		}
		if (m_callstateMode < 0) {
			LOG.d("method=UNSUPPORTED");
		}

        // Set once per process. It must be non-null before armReceiver, MediaKeyTask's legacy path
        // or the restore methods run.
        if (s_audioManager == null) {
            s_audioManager =
                    (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        }
        s_powerManager =
                (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        s_devicePolicyManager =
                (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Needed only below API 21, where MediaKeyTask checks the foreground task before
        // broadcasting.
        if ((Build.VERSION.SDK_INT < 21) && (s_activityManager == null)) {
            s_activityManager =
                    (ActivityManager) ObdaLioApplication.getAppContext()
                            .getSystemService(Context.ACTIVITY_SERVICE);
        }
        m_handler = new Handler();
        // Lowercasing with Locale.ENGLISH keeps the check independent of the device locale's case
        // rules. The resulting flags only change the foreground check and the logging in
        // MediaKeyTask.
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
        isHtc = manufacturer.contains("htc");
        isLge = manufacturer.contains("lge");
	}

	/**
	 * Ends the call on the route chosen by m_callstateMode. A NoSuchMethodError or a
	 * SecurityException falls through to the media-key fallback, while other exceptions are logged
	 * and end the attempt.
	 */
	public final void endCall(CallRequest req, boolean allowSystemCall) {
		int slotId = req.simSlot;
        int subId = req.subId;
		boolean allowEndCall = true;
		ITelephony serviceTelephony;
		
		try {
			LOG.d("endCall");
		    // The access helper, when available, can veto ending the call. In that case nothing is
		    // done and no fallback runs.
		    if (m_telephonyAccess.isAvailable()) {
		        allowEndCall = (!m_telephonyAccess.vetoesEndCall());
            }
			if (allowEndCall) {
				// Slots -1 and -2 always use the default ITelephony, whatever mode was chosen. A
				// null binder means no attempt and no fallback.
				if ((slotId == -1) || (slotId == -2)) {
					serviceTelephony = m_iTelephony;
					if (serviceTelephony == null) {
						return;
					}
				} else {
					// Cases that return have already ended the call on their own route. Cases that
					// break leave a binder in serviceTelephony for the shared endCall below.
					switch (m_callstateMode) {
	                case 1 :
	                case 9 :
						serviceTelephony = m_iTelephony;
						break;

					case 2 :
						if (slotId == 0) {
							serviceTelephony = slot1Telephony;
						} else {
							serviceTelephony = slot2Telephony;
						}
						break;

					case 3 :
						if (slotId == 0) {
							// Slot 0 uses the first Gemini id and every other slot the second.
							// With the default ids, slot 1 becomes endCallGemini(1).
							invokeTelephony(geminiTelephony, "endCallGemini", geminiSim1Id);
						} else {
							invokeTelephony(geminiTelephony, "endCallGemini", geminiSim2Id);
						}
						return;

	                case 4 :
	                    switch (endCallMode) {
	                        case 0:
	                            endCallMethod.invoke(mtkTelephony, slotId);
	                            break;
	                        case 1:
	                            // A negative subscription id skips the subscriber variants, so the
	                            // call is left running and no fallback is tried.
	                            if (subId >= 0) {
	                                endCallMethod.invoke(mtkTelephony, (long) subId);
	                            }
	                            break;
	                        case 2:
	                            if (subId >= 0) {
	                                endCallMethod.invoke(mtkTelephony, subId);
	                            }
	                            break;
	                    }
	                    return;

	                case 5 :
						if (msimTelephony != null) {
							msimTelephony.endCall(slotId);
						} else {
							msimTelephonyLegacy.endCall(slotId);
						}
						return;

					case 6 :
						if (slotId == 0) {
							serviceTelephony = multiTelephony0;
						} else {
							serviceTelephony = multiTelephony1;
						}
						break;

	                case 7 :
						if (slotId == 0) {
							serviceTelephony = m_iTelephony;
						} else {
							serviceTelephony = this.serviceTelephony;
						}
						break;

	                case 8 :
	                    invokeTelephony(m_iTelephony, "endCallForSubscriber", subId);
	                    return;

	                // The thrown Exception reaches the generic catch, where it is logged. Because
	                // it is not a SecurityException, no media-key fallback runs for mode 10.
	                case 10 :
						throw new Exception("endCall not available");

					// Any other mode, including the negative ones, returns without ending the
					// call.
					default :
						return;
					}
				}
				// No-argument endCall on the binder chosen above. If the runtime binder lacks it,
				// NoSuchMethodError leads to the media-key fallback.
				invokeTelephony(serviceTelephony, "endCall");
			}
			return;
		} catch (NoSuchMethodError e) {
		    LOG.ex(e);
        } catch (Exception e) {
            LOG.ex(e);
            // Only a SecurityException goes on to the media-key fallback. Other exceptions return
            // here.
            if (!(e instanceof SecurityException)) {
				return;
			}
		}
		endCallViaMediaKey(allowSystemCall);
	}
	
	/**
	 * Returns the call state reported on the chosen route, or -1 when the route, binder or
	 * subscription is not available or any call throws.
	 */
	public final int getCallState(CallRequest req) {
		int slotId = req.simSlot;
        int subId = req.subId;
		int ret = -1;
		ITelephony serviceTelephony;
		
		try {
			// Slots -1 and -2 read the default state: from the public TelephonyManager below API
			// 21 and from the hidden binder otherwise.
			if ((slotId == -1) || (slotId == -2)) {
				if (m_telephonyManager == null) {
					return ret;
				}
                serviceTelephony = m_iTelephony;
				if (serviceTelephony == null) {
					return ret;
				}
                if (Build.VERSION.SDK_INT < 21) {
                    ret = m_telephonyManager.getCallState();
                } else {
                    ret = serviceTelephony.getCallState();
                }
			} else {
	            // Most cases return directly, so the final log line is reached only through mode 1
	            // or the default slots.
	            switch (m_callstateMode) {
	                case 1 :
	                    if (Build.VERSION.SDK_INT < 21) {
	                        ret = m_telephonyManager.getCallState();
	                    } else {
	                        ret = m_iTelephony.getCallState();
	                    }
	                    break;

	                case 2 :
	                    if (slotId == 0) {
	                        serviceTelephony = slot1Telephony;
	                    } else {
	                        serviceTelephony = slot2Telephony;
	                    }
	                    return serviceTelephony.getCallState();

	                case 3 :
	                    if (slotId == 0) {
	                        return (int) invokeTelephony(geminiTelephony, "getCallStateGemini", geminiSim1Id);
	                    } else {
	                        return (int) invokeTelephony(geminiTelephony, "getCallStateGemini", geminiSim2Id);
	                    }

	                case 4 :
	                    if (slotId == 0) {
	                        return (int) callStateMethod.invoke(telephonyManagerEx, 0);
	                    } else {
	                        return (int) callStateMethod.invoke(telephonyManagerEx, 1);
	                    }

	                case 5 :
	                    if (msimTelephony != null) {
	                        return msimTelephony.getCallState(slotId);
	                    } else {
	                        return msimTelephonyLegacy.getCallState(slotId);
	                    }

	                case 6 :
	                    if (slotId == 0) {
	                        serviceTelephony = multiTelephony0;
	                    } else {
	                        serviceTelephony = multiTelephony1;
	                    }
	                    return serviceTelephony.getCallState();

	                case 7 :
	                    if (slotId == 0) {
	                        serviceTelephony = m_iTelephony;
	                    } else {
	                        serviceTelephony = this.serviceTelephony;
	                    }
	                    return serviceTelephony.getCallState();

	                // Mode 8, for a non-negative subscription id: up to API 23 it uses the hidden
	                // getCallStateForSubscriber. After that it tries getCallStateForSlot(slot),
	                // then getCallState(subId), and finally the overall state from the binder.
	                case 8 :
	                    if (subId >= 0) {
	                        if (Build.VERSION.SDK_INT <= 23) {
	                            return (int) invokeTelephony(m_iTelephony, "getCallStateForSubscriber", subId);
	                        }
	                        if (callStateForSlotMethod != null) {
	                            return (int) callStateForSlotMethod.invoke(m_telephonyManager, slotId);
	                        }
	                        if (callStateIntMethod != null) {
	                            return (int) callStateIntMethod.invoke(m_telephonyManager, subId);
	                        }
	                        return m_iTelephony.getCallState();
	                    }
	                    return ret;

	                case 9 :
	                case 10 :
	                    // Modes 9 and 10 look the id up in subTelephonyManagers. An unknown id or
	                    // an unbuilt map gives -1.
	                    if (subTelephonyManagers != null) {
	                        if (subTelephonyManagers.indexOfKey(subId) >= 0) {
	                            ret = subTelephonyManagers.get(subId).getCallState();
	                        }
	                    }
	                    return ret;

	                default :
	                    return ret;
	            }
			}
			LOG.d("getCallState=" + ret);
		} catch (Exception e) {
		    LOG.ex(e);
        } catch (NoSuchMethodError e) {
            LOG.ex(e);
        }

		return ret;
	}
	
	public final void endCallViaMediaKey(boolean allowSystemCall) {
	    // Always a long press with the foreground check on. allowSystemCall is passed as
	    // secondaryAllowed, which on API 26+ lets a long press end with a key up.
	    postMediaKeyTask(false, true, allowSystemCall);
	}
	
    @SuppressLint("WrongConstant")
    public final boolean checkMsimManager() {
        do {
            msimManager = (MSimTelephonyManager) ObdaLioApplication.getAppContext()
                    .getSystemService("phone_msim");
            if (msimManager != null) {
                if ("android.telephony.MSimTelephonyManager"
                        .equals(msimManager.getClass().getName())) {

                    try {
                        Class<?> clazz = msimManager.getClass();
                        roamingMsimMethod = clazz.getMethod("isNetworkRoaming", int.class);
                        simOperatorMsimMethod = clazz.getMethod("getSimOperator", int.class);
                        networkOperatorMsimMethod = clazz.getMethod("getNetworkOperator", int.class);
                        if ((roamingMsimMethod == null) || (simOperatorMsimMethod == null)
                                || (networkOperatorMsimMethod == null)) {
                            break;
                        }
                        roamingMsimMethod.setAccessible(true);
                        simOperatorMsimMethod.setAccessible(true);
                        networkOperatorMsimMethod.setAccessible(true);
                        Object obj = invokeHiddenMethod(msimManager, "getITelephonyMSim");
                        // Two ITelephonyMSim types are accepted. Exactly one of msimTelephony and
                        // msimTelephonyLegacy is set, and endCall and getCallState use whichever
                        // is non-null.
                        if (obj instanceof ITelephonyMSim) {
                            msimTelephony = (ITelephonyMSim) obj;
                            msimTelephonyLegacy = null;
                            LOG.d("supports ITelephonyMSim");
                        } else if (obj instanceof
                                com.android.internal.telephony.ITelephonyMSim) {
                            msimTelephony = null;
                            msimTelephonyLegacy = (com.android.internal.telephony.ITelephonyMSim) obj;
                            LOG.d("supports ITelephonyMSim(legacy)");
                        }
                        if ((msimManager != null) && ((msimTelephony != null) ||
                                (msimTelephonyLegacy != null))) {
                            m_callstateMode = 5;
                            LOG.d("method=MSIM");
                            return false;
                        }
                    } catch (NoSuchMethodException e) {
                        LOG.d("not support Gemini");
                    } catch (ClassCastException e) {
                        LOG.d("not support Gemini");
                    }
                }
            }
        } while (false);
        return true;
    }

    /**
     * Gets the managers for slots 0 and 1 from the static getDefault(int). Mode 6 is set and false
     * returned only when both managers' binders are obtained. Otherwise it returns true so the
     * next probe runs.
     */
    public final boolean checkMultiSimManager() {
        boolean cont = true;
        do {
            try {
                LOG.d("MSIM multi-simManager");

                Method meth = MultiSimTelephonyManager.class.
                        getDeclaredMethod("getDefault", new Class[] {int.class});

                meth.setAccessible(true);
                multiSimManager0 = (MultiSimTelephonyManager)
                        meth.invoke(null, new Object[] {0});
                try {
                    // Will throw exception if single-sim
                    multiSimManager1 = (MultiSimTelephonyManager)
                            meth.invoke(null, new Object[] {1});

                    // These methods take no argument because each MultiSimTelephonyManager
                    // instance is already bound to one slot.
                    roamingMultiMethod = MultiSimTelephonyManager.class.getMethod("isNetworkRoaming");
                    simOperatorMultiMethod = MultiSimTelephonyManager.class.getMethod("getSimOperator");
                    networkOperatorMultiMethod =
                            MultiSimTelephonyManager.class.getMethod("getNetworkOperator");
                    if ((roamingMultiMethod == null) || (simOperatorMultiMethod == null)
                            || (networkOperatorMultiMethod == null)) {
                        break;
                    }

                    roamingMultiMethod.setAccessible(true);
                    simOperatorMultiMethod.setAccessible(true);
                    networkOperatorMultiMethod.setAccessible(true);

                    multiTelephony0 = (ITelephony) invokeHiddenMethod(
                            multiSimManager0, "getITelephony");
                    multiTelephony1 = (ITelephony) invokeHiddenMethod(
                            multiSimManager1, "getITelephony");

                    if ((multiTelephony0 != null) && (multiTelephony1 != null)) {
                        m_callstateMode = 6;
                        cont = false;
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    LOG.d("register SINGLE-SIM multi-simManager");
                    multiSimManager1 = null;
                }
            } catch (ClassCastException e) {
                LOG.d("MSIM multi-simManager not found");
            } catch (NoSuchMethodException e) {
                LOG.ex(e);
            } catch (IllegalAccessException e) {
                LOG.ex(e);
            } catch (InvocationTargetException e) {
                LOG.ex(e);
            }
        } while (false);
        
        return cont;
    }

    /**
     * Asks the internal PhoneFactory for the telephony service name of phone index 1 and binds to
     * that service. On success the mode is 7: slot 0 then uses the default binder and every other
     * slot this one.
     */
    public final boolean checkServiceTelephony() {
        boolean ret = true;
    	try {
            Class<?> phoneFactoryClass =
            		Class.forName("com.android.internal.telephony.PhoneFactory");
            Method getServiceName = phoneFactoryClass.getMethod("getServiceName", String.class, int.class); 
			getServiceName.setAccessible(true);
			// getServiceName is static, so the receiver argument is ignored.
			// Context.TELEPHONY_SERVICE is "phone", passed along with index 1.
			String serviceName = (String) getServiceName.invoke(
					phoneFactoryClass, Context.TELEPHONY_SERVICE, 1);
			if (serviceName != null) {
				serviceTelephonyManager = (TelephonyManager)
						ObdaLioApplication.getAppContext().getSystemService(serviceName);
				if (serviceTelephonyManager != null) {
		        	serviceTelephony = (ITelephony) invokeHiddenMethod(
		        			serviceTelephonyManager, "getITelephony");
		        	LOG.d("Service telephony=" + serviceTelephony);
		        	if (serviceTelephony != null) {
		        		m_callstateMode = 7;
		        		ret = false;
		        	}
		        }
			}
		} catch (ClassNotFoundException e) {
			LOG.ex(e);
		} catch (ClassCastException e) {
			LOG.ex(e);
		} catch (NoSuchMethodException e) {
			LOG.ex(e);
		} catch (IllegalAccessException e) {
			LOG.ex(e);
		} catch (InvocationTargetException e) {
			LOG.ex(e);
		} catch (IllegalArgumentException e) {
			LOG.ex(e);
		}
        return ret;
    }

    /**
     * Only in mode 1 on API 22+. getPhoneCount, isNetworkRoaming(int) and getSimOperator(int) are
     * required, and network operator falls back to getNetworkOperatorForSubscription(int). The two
     * call-state lookups are optional, and a device reporting more than one phone switches to mode
     * 8.
     */
    public final void initPhoneCountReflection() {
        if ((m_callstateMode == 1) && (Build.VERSION.SDK_INT >= 22)) {
            Class<?> clazz;
            clazz = m_telephonyManager.getClass();
            try {
                Method getPhoneCount = clazz.getMethod("getPhoneCount");
                roamingSlotMethod = clazz.getMethod("isNetworkRoaming", int.class);
                simOperatorSlotMethod = clazz.getMethod("getSimOperator", int.class);
                try {
                    networkOperatorSlotMethod = clazz.getMethod("getNetworkOperator", int.class);
                } catch (NoSuchMethodException e) {
                    networkOperatorSlotMethod = clazz.getMethod("getNetworkOperatorForSubscription",
                            int.class);
                }
                try {
                    callStateIntMethod = clazz.getMethod("getCallState", int.class);
                } catch (NoSuchMethodException e) {
                    // optional
                }
                try {
                    callStateForSlotMethod = clazz.getMethod("getCallStateForSlot", int.class);
                } catch (NoSuchMethodException e) {
                    // optional
                }

                if (getPhoneCount != null) {
                    getPhoneCount.setAccessible(true);
                    Integer count = (Integer) getPhoneCount.invoke(m_telephonyManager);
                    // A null count becomes 0, so mode 8 is not set. A count of 1 also leaves mode
                    // 1.
                    phoneCount = (count != null) ? count : 0;

                    LOG.d("registered: Android 22+: Multi-SIM, count=" +
                            phoneCount);

                    if (phoneCount > 1) {
                        if ((roamingSlotMethod != null)
                                && (simOperatorSlotMethod != null)
                                && (networkOperatorSlotMethod != null)) {

                            roamingSlotMethod.setAccessible(true);
                            simOperatorSlotMethod.setAccessible(true);
                            networkOperatorSlotMethod.setAccessible(true);
                            if (callStateForSlotMethod != null) {
                                callStateForSlotMethod.setAccessible(true);
                            }
                            if (callStateIntMethod != null) {
                                callStateIntMethod.setAccessible(true);
                            }
                        }
                        // Mode 8 is set whenever more than one phone is reported, even if the slot
                        // methods were not made accessible.
                        m_callstateMode = 8;
                    }
                }
            } catch (ClassCastException e) {
                LOG.ex(e);
            } catch (NoSuchMethodException e) {
                LOG.ex(e);
            } catch (IllegalAccessException e) {
                LOG.ex(e);
            } catch (InvocationTargetException e) {
                LOG.ex(e);
            } catch (IllegalArgumentException e) {
                LOG.ex(e);
            }
        }
    }

    @TargetApi(24)
    public final boolean initSubIds24() {
        boolean cont = true;
        if ((m_callstateMode == 1) && (Build.VERSION.SDK_INT >= 24)) {
            Class<?> clazz;
            clazz = m_telephonyManager.getClass();
            try {
                Method getPhoneCount = clazz.getMethod("getPhoneCount");

                if (getPhoneCount != null) {
                    getPhoneCount.setAccessible(true);
                    Integer count = (Integer) getPhoneCount.invoke(m_telephonyManager);
                    phoneCount = (count != null) ? count : 0;
                }

                LOG.d("registered: Android 24+: Multi-SIM, count=" +
                        phoneCount);

                // subIds was already filled by the constructor on API 21+. For example, {3:0, 5:1}
                // with two phones gives managers for ids 3 and 5.
                if ((phoneCount >= 1) && (subIds.size() > 0)) {
                    subTelephonyManagers = new SparseArray<TelephonyManager>();
                    for (int i = 0; i < subIds.size(); i++) {
                        int subId = subIds.keyAt(i);
                        subTelephonyManagers.put(subId,
                                m_telephonyManager.createForSubscriptionId(subId));
                    }
                    m_callstateMode = 9;
                    cont = false;
                    LOG.d("method=SUBSCRIPTION");
                }
            } catch (ClassCastException e) {
                LOG.ex(e);
            } catch (NoSuchMethodException e) {
                LOG.ex(e);
            } catch (IllegalAccessException e) {
                LOG.ex(e);
            } catch (InvocationTargetException e) {
                LOG.ex(e);
            } catch (IllegalArgumentException e) {
                LOG.ex(e);
            } catch (NoSuchMethodError e) {
                // Also catches NoSuchMethodError, for example when createForSubscriptionId is
                // missing at runtime.
                LOG.ex(e);
            }
        }
        return cont;
    }

    /**
     * Applies only to mode 10. It builds the per-subscription managers that getCallState uses for
     * that mode, and the mode stays 10.
     */
    @TargetApi(29)
    public final boolean initSubIds29() {
        boolean cont = true;
        if ((m_callstateMode == 10)) {
            Class<?> clazz;
            clazz = m_telephonyManager.getClass();
            try {
                Method getPhoneCount = clazz.getMethod("getPhoneCount");

                if (getPhoneCount != null) {
                    getPhoneCount.setAccessible(true);
                    Integer count = (Integer) getPhoneCount.invoke(m_telephonyManager);
                    phoneCount = (count != null) ? count : 0;
                }

                LOG.d("registered: Android 29+: Multi-SIM, count=" +
                        phoneCount);

                // Same manager building as initSubIds24, but the mode stays 10. getCallState
                // handles modes 9 and 10 in the same branch.
                if ((phoneCount >= 1) && (subIds.size() > 0)) {
                    subTelephonyManagers = new SparseArray<TelephonyManager>();
                    for (int i = 0; i < subIds.size(); i++) {
                        int subId = subIds.keyAt(i);
                        subTelephonyManagers.put(subId,
                                m_telephonyManager.createForSubscriptionId(subId));
                    }
                    cont = false;
                    LOG.d("method=SUBSCRIPTION");
                }
            } catch (ClassCastException e) {
                LOG.ex(e);
            } catch (NoSuchMethodException e) {
                LOG.ex(e);
            } catch (IllegalAccessException e) {
                LOG.ex(e);
            } catch (InvocationTargetException e) {
                LOG.ex(e);
            } catch (IllegalArgumentException e) {
                LOG.ex(e);
            } catch (NoSuchMethodError e) {
                LOG.ex(e);
            }
        }
        return cont;
    }

	/**
	 * Sets the ringer to normal. On API 24+ it skips the change when the context is missing or
	 * notification policy access has not been granted.
	 */
	public static void restoreRingerMode() {
        boolean permissionReady = true;

		if (Build.VERSION.SDK_INT >= 24) { 
			Context appContext = ObdaLioApplication.getAppContext();
			if ((appContext == null) || !((NotificationManager) 
					appContext.getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted()) {
				permissionReady = false;
			}
		}
		
		if (permissionReady) { 
	        s_audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		}
    }

    @SuppressLint("NewApi")
	public final void restoreAudioState(boolean isBlocking) {
        if (Build.VERSION.SDK_INT < 21) {
            if (isBlocking) {
                restoreRingerMode();
                m_savedRingerMode = -1;
            }
            if (m_savedRingerMode != -1) {
                s_audioManager.setRingerMode(m_savedRingerMode);
                m_savedRingerMode = -1;
            }
        } else {
            if (isBlocking) {
                restoreRingerMode();

                // ADJUST_UNMUTE exists from API 23. Each volume change catches its own
                // SecurityException, so a failed unmute still lets the saved volume be restored.
                if (Build.VERSION.SDK_INT >= 23) {
                	try {
                      s_audioManager.adjustStreamVolume(AudioManager.STREAM_RING,
                              AudioManager.ADJUST_UNMUTE, 0);
                      m_volumeMuted = false;
                	} catch (SecurityException e) {
                		LOG.ex(e);
                	}

                	if (m_savedVolume != -1) {
                		try {
                			s_audioManager.setStreamVolume(AudioManager.STREAM_RING, m_savedVolume, 0);
                		} catch (SecurityException e) {
                			LOG.ex(e);
                		}
                		m_savedVolume = -1;
					}	
				}
            }

            // A modified interruption filter is restored by asking the notification listener
            // service with an action intent. Ring volume and mute are then restored again, since
            // isBlocking may have been false.
            if (m_filterModified) {
                Intent intent = new Intent(ObdaLioApplication.getAppContext(), NotificationReceiverService.class);
                intent.setAction("com.obdalio.headuckblocker.ACTION_RESTORE_INTERRUPTION_FILTER");
                ObdaLioApplication.getAppContext().startService(intent);

                if (Build.VERSION.SDK_INT >= 23) {
                	if (m_volumeMuted) {
                		try {
                			s_audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0);
                			m_volumeMuted = false;
                		} catch (SecurityException e) {
                			LOG.ex(e);
                		}
                	}
					if (m_savedVolume != -1) {
						try {
							s_audioManager.setStreamVolume(AudioManager.STREAM_RING, m_savedVolume, 0);
						} catch (SecurityException e) {
							LOG.ex(e);
						}
						m_savedVolume = -1;
                    }
                } else {
                    // Below API 23 the ring stream is unmuted with setStreamMute, and
                    // m_savedVolume is left untouched.
                    s_audioManager.setStreamMute(AudioManager.STREAM_RING, false);
                }
				m_filterModified = false;
			}
			
        }
	}
	
    public boolean m_hasCallLogPermission;
    /**
     * Set by the constructor according to API level and call-log permission. It stays null after
     * the early return for missing permissions.
     */
    public BaseTelephonyAccess m_telephonyAccess;

    public final void postMediaKeyTask(boolean skipForegroundCheck, boolean longPress,
                          boolean secondaryAllowed)
    {
		// Any earlier task in m_pendingTask is removed from the handler before it is replaced.
		// The broadcast path is chosen when running below API 21.
		if (m_pendingTask != null) {
			m_handler.removeCallbacks(m_pendingTask);
		}
		m_pendingTask = new MediaKeyTask(m_handler, 
				Build.VERSION.SDK_INT < 21, skipForegroundCheck, longPress, secondaryAllowed);

        // Posted to run as soon as possible on m_handler's thread, which is also where retries and
        // m_pendingTask updates happen.
        m_handler.post(m_pendingTask);
    }

    /**
     * Empty marker type for the host. MediaKeyTask casts the host to ServiceContext.
     */
    public interface CallHost {}
}
