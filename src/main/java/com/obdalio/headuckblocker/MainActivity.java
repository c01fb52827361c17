/*
 * Main screen of a call-blocking app. It hosts a four-page tabbed pager and one shared floating
 * action button whose colour, icon and click action come from whichever page is showing. It also
 * holds a switch that turns blocking on or off, with a duck image and text that show the current
 * state. In onCreate it binds the update service and registers a local broadcast receiver that
 * turns service messages into progress, status and error views on the first page. A set of boolean
 * fab flags links the page-change callbacks, the hide animation and the show step, so the button
 * is hidden during page moves and shown again once it settles. The service fields are static and
 * shared by every instance.
 */
package com.obdalio.headuckblocker;

import app.block.Prefs;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdalio.headuckblocker.dev.R;
import com.obdalio.headuckblocker.receiver.BlockCounterReceiver;
import com.obdalio.headuckblocker.service.UpdateService;
import com.obdalio.headuckblocker.view.ReportSubmitActivity;
import com.obdalio.headuckblocker.view.TermsActivity;
import com.nineoldandroids.view.ViewPropertyAnimator;

import app.block.BlockDisplayUtils;
import app.block.PermissionUtil;
import app.dialogs.ShareDialog;
import fragments.CcatFragment;
import fragments.DataFragment;
import fragments.FabFragment;
import fragments.SettingsFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity for the main screen: it handles clicks on the fab and the duck, state changes of the
 * main switch, and acts as FabHost for the pager fragments, which it finds by the pager's fragment
 * tags.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, FabFragment.FabHost {
	final static logging.Logger log = logging.LoggerFactory.getLogger("MainActivity");

	/**
	 * Used as the key of a boolean intent extra. When that extra is true on a fresh launch, the
	 * about dialog is shown once in onResume.
	 */
	public static String initAction = "com.obdalio.headuckblocker.dev.INIT";

	LocalBroadcastManager broadcastManager = null;
	BroadcastReceiver updateReceiver = null;

	/**
	 * Static, so every activity instance shares it. The connection callbacks and onDestroy set and
	 * clear it, and serviceBound decides in onCreate whether a new bind is made.
	 */
	public static UpdateService updateService;
	ServiceConnection updateConnection = null;
	public static boolean serviceBound = false;
	/**
	 * fabCheckPending stays true until onCreateOptionsMenu manages a first show attempt. fabHiding
	 * is true while a hide animation runs. fabShowWhenReady asks for the fab to be shown as soon
	 * as no hide is running.
	 */
	boolean fabCheckPending = true;
	boolean showAboutOnResume = false;
	boolean fabHiding = false;
	boolean fabShowWhenReady = false;

	Toolbar toolbar;
	ViewGroup toolbarContainer;
	CoordinatorLayout coordinatorLayout;
	FloatingActionButton submitFab;

	SwitchCompat mainSwitch;
	TextView duckText;
	ImageView duckImage;
	/**
	 * Set by the first non-restart start, so onStart starts the duck animation only once per
	 * instance.
	 */
	boolean duckAnimating;

	SectionsPagerAdapter pagerAdapter;

	ViewPager viewPager;

	TabLayout tabLayout;

	static {
		// Runs once when the class loads, before any instance inflates its layout.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	private void openSettings() {
		// Pre-Honeycomb devices get the older preferences activity. CLEAR_TOP clears any
		// activities above an existing settings instance instead of stacking a new one.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			startActivity(new Intent(MainActivity.this, com.obdalio.headuckblocker.EditPreferences.class)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) );
		}
		else
		{
			startActivity(new Intent(MainActivity.this, com.obdalio.headuckblocker.EditPreferencesHC.class)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}

	private void showAbout(boolean noInit) {
		AboutFragment fragment = new AboutFragment();
		// The argument is only added when noInit is true: the menu passes true, and the first-run
		// path in onResume passes false.
		if (noInit) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("about_noinit", true);
			fragment.setArguments(bundle);
		}
		fragment.show(getSupportFragmentManager(), "about");
	}

	public final void showSnackbar(String message) {
		// coordinatorLayout is null only if the lookup in onCreate failed. The message is then
		// logged and dropped.
		if (coordinatorLayout != null) {
			Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
		} else {
			log.warn("Cannot display snackbar: coordinatorLayoutView is null");
		}
	}

	private void triggerFabHide(boolean triggerShow) {
		// triggerShow = true: show the fab again once it is hidden
		// triggerShow = false: Do not show fab
		fabShowWhenReady = triggerShow;
		if (submitFab.getVisibility() == View.VISIBLE){
			// A second call during a running hide only updates fabShowWhenReady, and the pending
			// onHidden callback then acts on the new value.
			if (fabHiding) {
				log.warn("Called trigger fabhide when hiding");
			} else {
				log.info("Trigger fab hide - visible");
				fabHiding = true;
				submitFab.hide(new FloatingActionButton.OnVisibilityChangedListener() {
					@Override
					public void onHidden(FloatingActionButton fab) {
						super.onHidden(fab);
						log.info("onHidden");
						fabHiding = false;
						triggerFabShowIfReady();
					}
				}
				);
			}
		} else {
			// Already not visible, so there is no animation to wait for and the show check runs at
			// once.
			log.info("Trigger fab hide - invisible");
			fabHiding = false;
			triggerFabShowIfReady();
		}
	}

	@Override
	public final void refreshFab() {
		log.info("Refresh Fab - triggerFabHide");
		triggerFabHide(true);
	}

	/**
	 * Example: if pages 1 and 2 return equal non-null styles, a swipe between them leaves the fab
	 * in place. A negative position (scrollingPos is -1 before any scroll), a page not yet created
	 * or a null style counts as different, so the fab is hidden.
	 */
	final void triggerFabHideForPos(boolean triggerShow, int pos0, int pos1){
		// Do nothing if both positions are also Fab Fragment
		// and has same fab style
		boolean sameFabStyle = false;
		if (pos0 >= 0 && pos1 >= 0) {
			Fragment fragment0 = getPageFragment(pos0);
			Fragment fragment1 = getPageFragment(pos1);
			if (fragment0 != null && fragment1 != null) {
				if ( (fragment0 instanceof FabFragment)
					 && (fragment1 instanceof FabFragment)) {

					FabFragment.FabStyle fab0 = ((FabFragment) fragment0).getFabStyle();
					FabFragment.FabStyle fab1 = ((FabFragment) fragment1).getFabStyle();

					sameFabStyle = fab0 != null && fab0.equals(fab1);
				}
			}
		}
		if (!sameFabStyle) {
			triggerFabHide(triggerShow);
		}
	}
	/**
	 * Shows the fab with the current page's tint, ripple and icon when no hide is running and a
	 * show was requested. fabShowWhenReady is cleared only after a real show. If the page's style
	 * is null, the request stays pending and the method still returns true.
	 */
	private boolean triggerFabShowIfReady() {
		// Returns false when viewPager is null or the current page is not a fab fragment
		// (i.e. when we couldn't really retrieve info about whether Fab is enabled)
		if (!fabHiding && fabShowWhenReady) {
			if (viewPager != null) {
				int pos = viewPager.getCurrentItem();
				log.debug("Fab position = {}", pos);
				Fragment fragment = getPageFragment(pos);

				if (fragment != null && fragment instanceof FabFragment) {
					FabFragment.FabStyle fab = ((FabFragment) fragment).getFabStyle();
					if (fab != null) {
						submitFab.setBackgroundTintList(ColorStateList.valueOf(fab.color));
						submitFab.setRippleColor(ContextCompat.getColor(MainActivity.this, R.color.fab_ripple));
						// The icon is loaded through the action bar's themed context when there is
						// one, so theme attributes in the drawable resolve against the toolbar
						// theme.
						Context context=getSupportActionBar()!=null?
								getSupportActionBar().getThemedContext():MainActivity.this;
						submitFab.setImageDrawable(ContextCompat.getDrawable(context, fab.iconRes));
						submitFab.show();
						fabShowWhenReady=false;
					} else {
						log.info("Fab is null from fragment");
					}
				} else {
					log.info("Get fragment error");
					return false;
				}
			} else {
				log.warn("mainViewPager null when triggerFabShowIfReady called");
				return false;
			}
		}
		return true;
	}

	public final void setHomeUpEnabled(boolean enabled) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(enabled);
		}
	}

	/**
	 * Uses the tag FragmentPagerAdapter gives each page, whose item id defaults to the position.
	 * Returns null while that page has not been instantiated.
	 */
	final Fragment getPageFragment(int pos) {
		return getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.view_pager + ":" + pos);
	}

	final void allowFabShow() {
		// Does nothing if a show is already requested, so repeated calls don't re-run the show
		// step.
		if (!fabShowWhenReady) {
			fabShowWhenReady=true;
			triggerFabShowIfReady();
		} else {
			log.info("allowFabShow : fabShownWhenReady already true");
		}
	}

	@Override
	public final ViewGroup getFabContainer() {
		// Handed to fragments through FabHost. It is the custom view group inside the toolbar,
		// found in onCreate.
		return toolbarContainer;
	}

	private void setDuckText(String text) {
		if (duckText != null) {
			duckText.setText(text);
		}
	}
	private void startDuckAnimation(boolean restart) {
		// With restart true the flag is ignored and left unchanged. With false it runs only once.
		// The image drawable must be an AnimationDrawable, and setCallback ties its frames to the
		// image so each frame redraws it. An animation that is already running is not restarted.
		if (restart || !duckAnimating) {
			if (!restart) {
				duckAnimating = true;
			}
			if (duckImage != null) {
				AnimationDrawable anim = (AnimationDrawable) duckImage.getDrawable();
				if (anim != null && !anim.isRunning()) {
					anim.setCallback(duckImage);
					anim.start();
				}
			}
		}
	}
	private void setDuckTextResource(int resId) {
		if (duckText != null) {
			duckText.setText(resId);
		}
	}

	static void handleIncomingCall() {
		// Nothing to do for incoming calls here
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		duckAnimating = false;
		setContentView(R.layout.activity_main);

		coordinatorLayout = (CoordinatorLayout)findViewById(R.id.coordinator_layout);
		if (coordinatorLayout == null) {
			log.warn("Failed to init coordinatorLayoutView");
		}

		toolbar=(Toolbar)findViewById(R.id.app_toolbar);
		// The custom container is looked up inside the toolbar, so the toolbar view must exist in
		// the layout.
		toolbarContainer=(ViewGroup)toolbar.findViewById(R.id.app_toolbar_custom);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar == null) {
			log.warn("Action Bar is null");
		} else {
			// Set up the action bar.
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("");
			actionBar.show();
		}

		AppBarLayout appBarLayout = (AppBarLayout)findViewById(R.id.appbar_layout);
		// On devices before Ice Cream Sandwich, the app bar's view state is not saved or restored.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (appBarLayout != null) {
				appBarLayout.setSaveEnabled(false);
			}
		}

		// The fab is looked up inside coordinatorLayout, so this line needs that layout even
		// though its lookup failure above is only logged.
		submitFab = (FloatingActionButton)coordinatorLayout.findViewById(R.id.submitFab);
		submitFab.setOnClickListener(this);
		submitFab.setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(final View view, MotionEvent motionEvent) {
						// ACTION_MASK strips the pointer-index bits so multi-touch up and cancel
						// events match too.
						int motionCode = motionEvent.getAction() & MotionEvent.ACTION_MASK;
						if (motionCode == MotionEvent.ACTION_UP
								||motionCode == MotionEvent.ACTION_CANCEL) {
							// Posted so the pressed state is cleared after the button's own touch
							// handling. Returning false keeps normal click delivery.
							view.post( new Runnable() {
								@Override
								public void run() {
									view.setPressed(false);
								}
							} );
						}
						return false;
					}
				}
		);

		// Create the adapter that will return a fragment for each of the
		// primary sections of the activity.
		pagerAdapter = new SectionsPagerAdapter (getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		viewPager = (ViewPager)findViewById(R.id.view_pager);
		viewPager.setAdapter(pagerAdapter);

		tabLayout = (TabLayout)findViewById(R.id.tab_layout);
		// Tabs are built from the adapter's page titles, and tab 0 starts selected.
		tabLayout.setTabsFromPagerAdapter(pagerAdapter);
		TabLayout.Tab tab = tabLayout.getTabAt(0);
		if (tab != null) {
			tab.select();
		}

		// Select the page when a tab is selected
		tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
		/*
			This listener detects when the page is actually scrolled,
			to allow onPageSelected to know if it is actually scrolled or drag-selected
		 */
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// scrollState starts at 0, which is SCROLL_STATE_IDLE. currentPage is taken from the
			// pager when the listener is created. pendingPage -1 means no deferred selection, and
			// scrollingPos is -1 until the first scroll.
			private int scrollState;
			private int scrollStartPage;
			private int pendingPage = -1;
			private int currentPage = MainActivity.this.viewPager.getCurrentItem();
			private int scrollingPos = -1;
			private boolean fabShowPending = false;

			@Override
			public void onPageScrollStateChanged(int state) {
				log.info("On page scrollstate");
				// Drag from page 0 to 1: DRAGGING then SETTLING hides the fab for pages 0 and 1
				// with no reshow, sets fabShowPending and records start page 0. onPageSelected(1)
				// arrives while settling and is deferred. On IDLE it is replayed: the tab is
				// selected, allowFabShow runs, and currentPage becomes 1.
				if (scrollState != state) {
					if( state == ViewPager.SCROLL_STATE_SETTLING
						&& scrollState == ViewPager.SCROLL_STATE_DRAGGING) {
						log.debug("Trigger hide false, scrollingPos = {}", scrollingPos);
						triggerFabHideForPos(false, scrollingPos, scrollingPos + 1);
						fabShowPending = true;
						scrollStartPage = currentPage;
					}
				}
				scrollState = state;
				// Replays a selection deferred during scrolling. scrollState is already IDLE here,
				// so the replay takes the idle branch.
				if (scrollState == ViewPager.SCROLL_STATE_IDLE && pendingPage != -1) {
					onPageSelected(pendingPage);
				}
				// A drag that ends back on its start page produces no selection, so this is the
				// only place where the fab is shown again.
				if (scrollState == ViewPager.SCROLL_STATE_IDLE && fabShowPending) {
					if (scrollStartPage == currentPage) {
						log.info("allowFabShow");
						allowFabShow();
						fabShowPending = false;
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// position is the left page of the pair in view, so scrollingPos and scrollingPos
				// + 1 name both pages being moved between. The tab indicator follows the offset.
				tabLayout.setScrollPosition(position, positionOffset, false);
				scrollingPos = position;
			}

			// Called when scrolling and when swipe selected
			@Override
			public void onPageSelected(int position) {
				log.debug("On page select, page = {}, prevPage = {}, scroll state = {}",
						position, currentPage, scrollState);
				// Tapping a tab scrolls from IDLE straight to SETTLING without a drag, so no hide
				// happens there and fabShowPending stays false. The deferred selection then runs
				// triggerFabHideForPos(true) for the old and new pages.
				if (scrollState== ViewPager.SCROLL_STATE_IDLE) {
					TabLayout.Tab tab = tabLayout.getTabAt(position);
					if (tab != null) {
						tab.select();
					}
					pendingPage = -1;

					if (fabShowPending) {
						log.info("allowFabShow");
						allowFabShow();
						fabShowPending = false;
					} else {
						log.info("triggerFabHideForPos (true)");
						triggerFabHideForPos(true, currentPage, position);
					}
					currentPage=position;
				} else {
					// When user scrolls and not selects,
					// defer it until the scroll state changes to idle
					pendingPage = position;
				}
			}
		});

		// Apply the multiplier filter to the duck pane background
		int colorFilter = ContextCompat.getColor(MainActivity.this, R.color.duck_pane_multiplier);
		log.info("colorFilter = " + colorFilter);
		// Multiplying by opaque white leaves the background unchanged, so that colour takes the
		// branch that clears the filter instead.
		if (colorFilter != 0xFFFFFFFF) {
			log.info("apply multiplier");
			LinearLayout duckLayout = (LinearLayout) findViewById(R.id.duck_layout);
			if (duckLayout != null) {
				// A drawable is fetched for the background in both branches. setBackgroundDrawable
				// is used before Jelly Bean, where setBackground does not exist.
				Drawable background = ContextCompat.getDrawable(this, R.drawable.backrepeat);
				if (background != null) {
					background.setColorFilter(colorFilter, PorterDuff.Mode.MULTIPLY);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						duckLayout.setBackgroundDrawable(background);
					} else {
						duckLayout.setBackground(background);
					}
				}
			}
		} else { // Remove multiplier filter
				LinearLayout duckLayout = (LinearLayout) findViewById(R.id.duck_layout);
				if (duckLayout != null) {
					Drawable background = ContextCompat.getDrawable(this, R.drawable.backrepeat);
					if (background != null) {
						background.setColorFilter(null);
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							duckLayout.setBackgroundDrawable(background);
						} else {
							duckLayout.setBackground(background);
						}
					}
				}

		}



		mainSwitch = (SwitchCompat)findViewById(R.id.main_switch);

		// Duck texts
		duckText = (TextView) findViewById(R.id.duck_text);
		duckImage = (ImageView) findViewById(R.id.image_mainduck);

		// The switch is checked before its listener is attached further down, so restoring the
		// saved state does not fire onCheckedChanged or ask for permissions again.
		if (Prefs.getBoolean("app_block_service_enabled", false)) {
			duckImage.setImageResource(R.drawable.duckworking);
			mainSwitch.setChecked(true);
			// Blocking is enabled but the stored count is 0, so a download prompt is shown instead
			// of the normal text.
			if (Prefs.getLong("junkdb_count", 0L)==0L) {
				// if service on but blocklist empty
				setDuckText(getResources().getString(R.string.duck_text_download));
			} else {
				Date curTime=new Date();
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
				try {
					// The fixed cutoff is parsed in the default time zone. A ParseException is
					// only logged and leaves the text unchanged.
					Date cutoffTime = formatter.parse("20170801");

					// Show the special text until the cutoff date
					if (cutoffTime.compareTo(curTime) > 0 ) {
						if (duckText != null) {
							duckText.setText(Html.fromHtml(getString(R.string.duck_text_special)));
							if (BlockDisplayUtils.hasBrowserApp(ObdaLioApplication.getInstance())) {
								Linkify.TransformFilter tf = new Linkify.TransformFilter() {
									@Override
									public String transformUrl(Matcher match, String url) {
										return "http://blog.example/?p=592";
									}
								};
								// The pattern matches text between two asterisks, with no asterisk
								// inside, and the transform filter maps every match to the same
								// fixed target. Links are added only when a browser app is
								// present.
								Linkify.addLinks(duckText, Pattern.compile("\\*[^\\*]+\\*"), null, null, tf);
							}
						}
						// freezesText makes the view keep its text in saved state, so the styled
						// text survives recreation.
						duckText.setFreezesText(true);
					} else if (Math.random() > 0.8) {
						String note = getResources().getString(R.string.duck_text_alt1);
						note = note.replace(":)", "\uD83D\uDE18");
						setDuckText(note);
					}
				} catch(ParseException e1) {
					e1.printStackTrace();
				}
			}
		} else {
			setDuckTextResource(R.string.duck_text_disabled);
		}

		mainSwitch.setOnCheckedChangeListener(this);
		duckImage.setOnClickListener(this);

		// Reset duck animation
		if (duckImage != null) {
			// Stops the frame animation so onStart can start it again from a stopped state.
			AnimationDrawable anim = (AnimationDrawable) duckImage.getDrawable();
			if (anim != null) {
				anim.setCallback(duckImage);
				anim.stop();
			}
		}
		// Stores the bound service in the static fields; a disconnect clears them again.
		updateConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				log.info("connected service");
				// We've bound to the update service, cast the IBinder and get
				// the service instance
				UpdateService.LocalBinder binder = (UpdateService.LocalBinder) service;
				updateService = binder.getService();
				serviceBound = true;
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				log.info("disconnected service");
				serviceBound = false;
				updateService=null;
			}
		};

		// Binds through the application context with BIND_AUTO_CREATE. Binding is skipped when the
		// static flag says some instance is already bound.
		if (!serviceBound) {
			log.info("bind service");
			Intent intent = new Intent(ObdaLioApplication.getInstance(), UpdateService.class);
			ObdaLioApplication.getInstance().bindService(intent, updateConnection, Context.BIND_AUTO_CREATE);
		}

		// A local broadcast manager delivers only broadcasts sent inside this process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Create a new BroadcastReceiver to receive updates from the listeners
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction("com.obdalio.headuckblocker.ACTION_UPDATE_CALLBACK_STATUS");
		ifilter.addAction("com.obdalio.headuckblocker.ACTION_UPDATE_CALLBACK_IMPORT");
		ifilter.addAction("com.obdalio.headuckblocker.ACTION_UPDATE_CALLBACK_PROGRESS");
		ifilter.addAction("com.obdalio.headuckblocker.ACTION_UPDATE_CALLBACK_ERROR");
		ifilter.addAction("com.obdalio.headuckblocker.ACTION_UPDATE_CALLBACK_NOUPDATE");
		ifilter.addAction("com.obdalio.headuckblocker.ACTION_INCOMING_CALL");
		ifilter.addAction("com.obdalio.headuckblocker.ACTION_EXPORT_RESULT");

		updateReceiver = new BroadcastReceiver() {
			// Handle the update messages received from background service
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				// Extras are optional: an error without a message comes with none.
				Bundle extras = intent.getExtras() != null ? intent.getExtras() : Bundle.EMPTY;
				if ("com.obdalio.headuckblocker.ACTION_UPDATE_CALLBACK_STATUS".equals(action)) {
					if (extras.containsKey("datainfo")) {
						String returnInfo = extras.getString("datainfo");
						// Page 0 is cast to MainFragment, which relies on the adapter putting that
						// fragment first.
						MainFragment mainFragment = (MainFragment) getPageFragment(0);
						String currentInfo = Prefs.getString("junkdb_ver", null);
						if (mainFragment != null) {
							// status is read before setVersionStatus, so the choice to download
							// uses the status as it was when the message arrived. Status 1 starts
							// the download after the version is shown.
							boolean autoStartDownload = mainFragment.status == 1;

							log.info("updateVerStatus: return {}, mainFragment status {}",
									returnInfo, mainFragment.status);
							mainFragment.setVersionStatus(returnInfo);
							// Show version and set status ok
							mainFragment.showVersionInfo(returnInfo, currentInfo);
							// Start the download if autodownload enabled
							if (autoStartDownload) {
								log.info("Trigger download");
								mainFragment.startDownload();
							}
						} else {
							log.warn("Main fragment is null on updateVerStatus");
						}
					} else {
						log.warn("Invalid changeHandler from updateservice, datainfo not found");
					}
				} else if ("com.obdalio.headuckblocker.ACTION_UPDATE_CALLBACK_IMPORT".equals(action)) {
					if (extras.containsKey("datainfo")
							&& extras.containsKey("datatype")
							&& extras.containsKey("count")) {
						String returnInfo = extras.getString("datainfo");
						int type = extras.getInt("datatype");
						long count = extras.getLong("count");
						// Progress is cleared first, whether or not the result text is empty.
						MainFragment mainFragment = (MainFragment) getPageFragment(0);
						if (mainFragment != null) {
							mainFragment.clearProgress();
						}
						// finishImport and the reset of the category list below still run when the result
						// text is empty or the main fragment is gone.
						if ((returnInfo != null) && !"".equals(returnInfo)) {
							String currentInfo = Prefs.getString("junkdb_ver_server", null);
							if (mainFragment != null) {
								mainFragment.showImportResult(returnInfo, type, count);
								mainFragment.showVersionInfo(currentInfo, returnInfo);
							}
							// Type 1 results also refresh the data page at index 1, cast to
							// DataFragment.
							if (type == 1) {
								DataFragment dataFragment = (DataFragment) getPageFragment(1);
								if (dataFragment != null) {
									dataFragment.refresh();
								}
							}
						}
						ImportHelper.finishImport();
						BlockDisplayUtils.numberTypes = null;
					} else {
						log.warn(
								"Invalid changeHandler from updateservice, datainfo / count not found");
					}
				} else if ("com.obdalio.headuckblocker.ACTION_UPDATE_CALLBACK_PROGRESS".equals(action)) {
					if (extras.containsKey("progress")
							&& extras.containsKey("total")) {
						String returnInfo = null;
						if (extras.containsKey("message")) {
							returnInfo = extras.getString("message");
						}
						long progress = extras.getLong("progress");
						long total = extras.getLong("total");

						final MainFragment statusFragment=(MainFragment) getPageFragment(0);

						if (statusFragment!=null) {
							// On the first progress message the loading overlay fades out over 150
							// ms, and progressStarted stops later messages from doing it again.
							if (!statusFragment.progressStarted) {
								if (statusFragment.loadingView!=null&&statusFragment.loadingOverlay!=null) {
									ViewPropertyAnimator.animate(statusFragment.loadingView).cancel();
									ViewPropertyAnimator.animate(statusFragment.loadingOverlay).
											setDuration(150L).
											alpha(0.0f).
											setListener(statusFragment.new ProgressHideListener());
								}
								statusFragment.progressStarted = true;
							}
							if (statusFragment.progressMessageView != null
									&& statusFragment.progressSizeView != null
									&& statusFragment.progressBar != null) {
								// Bytes become whole KB, rounded down. Example: progress 5000 and
								// total 20480 give "4KB / 20KB", with bar max 20 and progress 4.
								int progressK = (int) (progress / 1024);
								int totalK = (int) (total / 1024);

								if (returnInfo != null)
									statusFragment.progressMessageView.setText(returnInfo);

								StringBuilder sizeInfo = new StringBuilder("");
								if (total > 0)
									sizeInfo.append(progressK).append("KB").append(" / ")
											.append(totalK).append("KB");
								else
									sizeInfo.append(progressK).append("KB");

								statusFragment.progressSizeView.setText(sizeInfo.toString());
								if (progressK > 0)
									statusFragment.progressSizeView.setVisibility(View.VISIBLE);
								else
									statusFragment.progressSizeView.setVisibility(View.INVISIBLE);

								statusFragment.progressBar.setMax(totalK);
								statusFragment.progressBar.setProgress(progressK);
								// A total of 0 or less means the size is unknown: the bar turns
								// indeterminate and only the received KB are shown.
								statusFragment.progressBar.setIndeterminate((total <= 0));
							}
						}
					} else {
						log.warn("Invalid progress message from updateservice");
					}
				} else if ("com.obdalio.headuckblocker.ACTION_UPDATE_CALLBACK_ERROR".equals(action)) {
					String returnInfo = null;

					if (extras.containsKey("message")) {
						returnInfo = extras.getString("message");
					}

					boolean downloadFailed = false;

					final MainFragment mainFragment = (MainFragment) getPageFragment(0);
					if (mainFragment != null) {
						// When status is 1 the error is treated as a failed download and the
						// snackbar is skipped. The fragment goes to view state 3 with progress
						// hidden. If there is no fragment, the snackbar is always shown.
						downloadFailed = (mainFragment.status == 1);
						mainFragment.clearProgress();
						mainFragment.setViewState(3);
						mainFragment.setProgressVisible(false, false);
					}

					if (!downloadFailed) {
						showSnackbar(returnInfo);
					}
				} else if ("com.obdalio.headuckblocker.ACTION_UPDATE_CALLBACK_NOUPDATE".equals(action)) {
					// Skipped when the activity is finishing, so views being torn down are not
					// updated.
					if (!isFinishing()) {
						MainFragment mainFragment = (MainFragment) getPageFragment(0);
						if (mainFragment != null) {
							mainFragment.clearProgress();
							mainFragment.setViewState(2);
							mainFragment.showNoUpdate();
						}
					}
				} else if ("com.obdalio.headuckblocker.ACTION_INCOMING_CALL".equals(action)) {
					MainActivity.handleIncomingCall();
				} else if ("com.obdalio.headuckblocker.ACTION_EXPORT_RESULT".equals(action)) {
					// Export results are shown only when they carry a message.
					if (extras.containsKey("message")) {
						String returnInfo = extras.getString("message");
						showSnackbar(returnInfo);
					}
				} else {
					log.info("Invalid action from local broadcast receiver, {}", action);
				}
			}
		};

		// Registered once here and unregistered in onDestroy.
		broadcastManager.registerReceiver(updateReceiver, ifilter);

		// Reset on every creation of the activity.
		BlockCounterReceiver.resetBlockCount();

		// A null savedInstanceState means a fresh launch, so a rotation or other recreation does
		// not show the about dialog again.
		if (getIntent().getBooleanExtra(initAction, false) && savedInstanceState == null) {
			showAboutOnResume = true;
		}
		fabCheckPending = true;

		// On API levels below 11, the pager's behaviour is replaced by one that redraws the pager
		// whenever the app bar it depends on changes, and returns false.
		if (android.os.Build.VERSION.SDK_INT < 11) {
			CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) viewPager.getLayoutParams();
			AppBarLayout.ScrollingViewBehavior toolbarScrollingViewBehaviour = new AppBarLayout.ScrollingViewBehavior() {
				@Override
				public boolean onDependentViewChanged(CoordinatorLayout layout, View child, View dep) {
					super.onDependentViewChanged(layout, child, dep);
					if(viewPager==child){
						viewPager.invalidate();
					}
					return false;
				}
			};
			params.setBehavior(toolbarScrollingViewBehaviour);
		}
	}

	@Override
	protected void onDestroy() {
		// The catch covers unbinding a connection that this instance never bound, such as when
		// binding was skipped because the static flag was already true. The static fields are
		// cleared anyway, so the next instance binds again.
		if (updateConnection != null) {
			try {
				ObdaLioApplication.getInstance().unbindService(updateConnection);
			} catch (IllegalArgumentException ex) {
				log.info("Error unbinding update service", ex);
			}
			serviceBound = false;
			updateService = null;
		}
		updateConnection = null;

		if (broadcastManager != null && updateReceiver != null)
			broadcastManager.unregisterReceiver(updateReceiver);

		// Removes the anonymous page listener, which refers back to this activity.
		viewPager.clearOnPageChangeListeners();
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(duckImage==null)
			return;
		if (isChecked) {
			// requestPermission returns true when the permissions are already held. Otherwise the
			// answer arrives in onRequestPermissionsResult with request code 1, and the switch
			// stays on until then. From API 28 the block service also needs the call log, and
			// ending a call needs ANSWER_PHONE_CALLS.
			if (PermissionUtil.requestPermissions(MainActivity.this,
					Build.VERSION.SDK_INT >= 28
							? new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS}
							: new String[]{Manifest.permission.READ_PHONE_STATE},
					1,
					R.string.perm_rationale_main_duck)) {
				wakeDuck();
			} else {
				return;
			}
		} else {
			// Switching off needs no permission, so blocking is disabled immediately.
			duckImage.setImageResource(R.drawable.ducksleeping);
			setDuckTextResource(R.string.duck_text_sleep);
			ObdaLioApplication.disableBlocking();
		}
		// restart true is used because a new animation drawable was just set, which must start
		// whether or not one ran before.
		startDuckAnimation(true);
	}

	private void wakeDuck() {
		// Shared by the switch path and the permission result path. The caller starts the
		// animation.
		duckImage.setImageResource(R.drawable.duckworking);
		setDuckTextResource(R.string.duck_text_wake);

		ObdaLioApplication.enableBlocking();
	}

	private void openReportSubmit() {
		Intent intent = new Intent(MainActivity.this,ReportSubmitActivity.class);
		intent.putExtra("extra_report_allow_edit", true);
		startActivity(intent);
	}

	public final void requestCallLogPermission() {
		// Opens the report screen directly when the call-log permission is already held. Otherwise
		// request code 2 is handled in onRequestPermissionsResult.
		if (PermissionUtil.requestPermissions(MainActivity.this,
				new String[]{Manifest.permission.READ_CALL_LOG},
				2,
				R.string.perm_rationale_report_calllog)) {
			openReportSubmit();
		}
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 and 2 match those passed in onCheckedChanged and
		// requestCallLogPermission, and any other code is ignored. On denial for code 1,
		// setChecked(false) fires onCheckedChanged with false, which shows the sleeping duck and
		// disables blocking.
		switch (requestCode) {
			case 1: {
				if (PermissionUtil.allGranted(grantResults)) {
					wakeDuck();
					startDuckAnimation(true);
				} else {
					showSnackbar(getResources().getString(R.string.perm_fail_snack_main_duck));
					mainSwitch.setChecked(false);
				}
				return;
			}
			case 2: {
				if (PermissionUtil.allGranted(grantResults)) {
					openReportSubmit();
				} else {
					showSnackbar(getResources().getString(R.string.perm_fail_snack_report_calllog));
				}
				return;
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Cleared after showing, so the dialog appears once per fresh launch.
		if (showAboutOnResume) {
			showAbout(false);
			showAboutOnResume = false;
		}
	}


	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, but only the first call per instance starts the animation, because
		// duckAnimating stays true afterwards.
		startDuckAnimation(false);
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		setHomeUpEnabled(true);
		// The first fab show is tried here, with the flags reset to force a fresh show. If the
		// current page could not be found, fabCheckPending stays true and the next menu creation
		// tries again.
		if (fabCheckPending) {
			log.info("On create options menu: call fab");
			fabHiding = false;
			fabShowWhenReady = true;
			if (triggerFabShowIfReady()) {
				fabCheckPending = false;
			}
		}
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every item still goes through super, whose result is returned.
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			openSettings();
		}
		else if (id == R.id.action_info) {
			startActivity( new Intent(MainActivity.this,TermsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) );
		}
		else if (id == R.id.action_about) {
			showAbout(true);
		}
		else if (id == R.id.action_share) {
			new ShareDialog().show(getSupportFragmentManager(), "share");
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		int id=v.getId();
		// The fab click is forwarded to the current page, with its own fabClickTarget, only when
		// that page is a FabFragment.
		if (id == R.id.submitFab) {
			if (viewPager != null) {
				Fragment fragment = getPageFragment(viewPager.getCurrentItem());
				if (fragment != null && fragment instanceof FabFragment) {
					FabFragment fabFragment=(FabFragment)fragment;
					fabFragment.onFabClick(fabFragment.fabClickTarget);
				}
			}
		} else if (id == R.id.image_mainduck) {
			// Tapping the duck opens settings, the same as the settings menu item.
			openSettings();
		}
	}

	/**
	 * Returns a fragment corresponding to one of the sections/tabs/pages.
	 */
	public final class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Each page gets its 1-based section number. Page 0 must stay MainFragment and page 1
		 * DataFragment, because the broadcast receiver casts them by position.
		 */
		@Override
		public final Fragment getItem(int position) {
			// Instantiates the fragment for the given page
			switch(position) {
				case 0:
					return MainFragment.newInstance(position + 1);
				case 1:
					return DataFragment.newInstance(position + 1);
				case 2:
					return CcatFragment.newInstance(position + 1);
				case 3:
					return SettingsFragment.newInstance(position + 1);
			}
			// Reached only for positions outside 0 to 3, which the pager never asks for while
			// getCount returns 4.
			return null;
		}

		@Override
		public final int getCount() {
			// Four pages, one per section.
			return 4;
		}

		@Override
		public final CharSequence getPageTitle(int position) {
			// Titles are upper-cased using the default locale's rules.
			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return getString(R.string.title_section1).toUpperCase(l);
			case 1:
				return getString(R.string.title_section2).toUpperCase(l);
			case 2:
				return getString(R.string.title_section3).toUpperCase(l);
			case 3:
				return getString(R.string.title_section4).toUpperCase(l);
			}
			return null;
		}
	}
}
