/*
 * Settings screen that shows one of several preference sets, chosen by the action of the launching
 * intent, under an AppCompat toolbar. It routes its lifecycle, title and configuration calls
 * through a lazily created AppCompatDelegate. Two items open helper activities with request codes
 * 1 and 3, and onActivityResult writes their results to Prefs. Those writes, and live preference
 * edits while the screen is resumed, reach onSharedPreferenceChanged, which notifies Prefs and
 * re-evaluates which dependent items are enabled. An EventHub event whose first value is 2
 * restarts the app.
 */
package com.obdalio.headuckblocker;

import app.block.BlockDisplayUtils;
import app.block.EventHub;
import app.block.IntPair;
import app.block.Prefs;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.View;

import logging.Logger;
import logging.LoggerFactory;
import root.RootChecker;
import com.obdalio.headuckblocker.dev.R;
import com.obdalio.headuckblocker.view.settings.DragToastActivity;

public class EditPreferences extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

	static final Logger logger = LoggerFactory.getLogger("EditPref");

    /**
     * Created on the first getDelegate call; every lifecycle forwarder below uses that same
     * instance.
     */
    private AppCompatDelegate delegate;
    Toolbar toolbar;

	/**
	 * These three stay null unless onCreate found them in the set loaded for the current action,
	 * so each use checks for null first.
	 */
	CheckBoxPreference rootCheckbox = null;
	Preference customToastPref = null;
	Preference multiCcatPref = null;

    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, /* callback = */ null);
        }
        return delegate;
    }

	/**
	 * Enables dependent items from three switches. For example, with deny_all and deny_notcontact
	 * off and deny_nocallid on, the nocallid switch is enabled, the afterblock dropdown is
	 * disabled, and the repeat override is enabled. Items missing from the loaded set come back
	 * null and are skipped.
	 */
	private void updatePreferenceStates(SharedPreferences sharedPreferences) {
		boolean deny_all;
		boolean deny_notcontact;
		boolean nocallid_deny_allow;
		boolean dropdown_state;

		// Always true, so the last rule depends only on deny_all or deny_notcontact.
		dropdown_state = true;

		deny_all = sharedPreferences.getBoolean("switch_profile_deny_all",false);
		deny_notcontact = sharedPreferences.getBoolean("switch_criteria_notcontact", false);
		nocallid_deny_allow = sharedPreferences.getBoolean("switch_profile_deny_nocallid", false);

		Preference nocallid_allow = findPreference("switch_profile_deny_nocallid");
		if (nocallid_allow != null) {
			nocallid_allow.setEnabled(! deny_all && ! deny_notcontact);
		}

		Preference allow_repeat_nocallid = findPreference("dropdown_profile_deny_nocallid_afterblock");
		if (allow_repeat_nocallid != null) {
			// The override below uses the negation of this condition, so exactly one of these two
			// dropdowns is enabled at a time.
			allow_repeat_nocallid.setEnabled(! deny_all && ! deny_notcontact && ! nocallid_deny_allow);
		}

		Preference allow_repeat_nocallid_override = findPreference("dropdown_profile_allow_repeat_nocallid");
		if (allow_repeat_nocallid_override != null) {
			allow_repeat_nocallid_override.setEnabled(deny_all || deny_notcontact || nocallid_deny_allow);
		}

		Preference allow_repeat = findPreference("dropdown_profile_allow_repeat_notcontact");
		if (allow_repeat != null) {
			allow_repeat.setEnabled((deny_all || deny_notcontact) & dropdown_state);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes 1 and 3 match the startActivityForResult calls in onCreate.
        if (data != null) {
            if (requestCode == 1) {
                Bundle bundle = data.getExtras();
				if (bundle != null) {

					String categories = bundle.getString("extra_multi_ccat");
					// A missing extra is stored as an empty string, not as the default "ALL".
					if (categories == null) {
						categories = "";
					}
					logger.debug("Get MultiSelectPref result {}",categories);

					// only set preference for changed categories
					if (! Prefs.getString("multi_profile_junkcall_ccat", "ALL"). equals(categories)) {
						Prefs.putString("multi_profile_junkcall_ccat", categories);
						onSharedPreferenceChanged(Prefs.getPreferences(), "multi_profile_junkcall_ccat");
					}

					// The summary is refreshed even when the value is unchanged.
					if (multiCcatPref != null) {
						multiCcatPref.setSummary(BlockDisplayUtils.describeCategories(categories));
					}
				}
            } else if (requestCode == 3) {
            	Bundle bundle = data.getExtras();
            	if (bundle != null) {
            		long toastPosition = bundle.getLong("position");
            		// A default of -1 makes any returned position count as new when nothing is
            		// stored yet.
            		if (toastPosition != Prefs.getLong("custom_filter_toast_pos", -1L)) {
            			Prefs.putLong("custom_filter_toast_pos", toastPosition);
            			onSharedPreferenceChanged(Prefs.getPreferences(), "custom_filter_toast_pos");
					}
				}

			}
        }
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		getDelegate().onConfigurationChanged(newConfig);
	}
	
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // installViewFactory has to run before the delegate's onCreate so that AppCompat can
        // inflate its widgets.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        getDelegate().setContentView(R.layout.activity_pref);

		String action = getIntent().getAction();

        toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        getDelegate().setSupportActionBar(toolbar);

		// Each known action loads its own XML. A null or unknown action falls back to the legacy
		// headers and the generic settings title.
		if (action != null && action.equals("com.obdalio.headuckblocker.PREF_FILTER_ACTION")) {
			addPreferencesFromResource(R.xml.pref_filter_action);
		} else if (action != null && action.equals("com.obdalio.headuckblocker.PREF_FILTER_CRITERIA")) {
			addPreferencesFromResource(R.xml.pref_profile_deny);
		} else if (action != null && action.equals("com.obdalio.headuckblocker.PREF_OPTIONS")) {
			addPreferencesFromResource(R.xml.pref_options);
		} else {
			addPreferencesFromResource(R.xml.pref_headers_legacy);
			setTitle(R.string.settings);
		}

		//noinspection ConstantConditions
		getDelegate().getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's up arrow behaves like the back button.
                onBackPressed();
            }
        });

		if (action != null && action.equals("com.obdalio.headuckblocker.PREF_FILTER_CRITERIA")) {
			multiCcatPref = getPreferenceManager().findPreference("multi_profile_junkcall_ccat");
			if (multiCcatPref != null) {
				multiCcatPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent multiSelectCcatIntent = new Intent(ObdaLioApplication.getAppContext(), MultiSelectCcatActivity.class);
						// The current selection is passed so the picker opens with it, using "ALL"
						// when nothing is stored.
						multiSelectCcatIntent.putExtra("extra_multi_ccat", Prefs.getString("multi_profile_junkcall_ccat", "ALL"));
						EditPreferences.this.startActivityForResult(multiSelectCcatIntent, 1);
						return true;
					}
				});
				multiCcatPref.setSummary(BlockDisplayUtils.describeCategories(Prefs.getString("multi_profile_junkcall_ccat", "ALL")));
			}
		}

		if (action != null && action.equals("com.obdalio.headuckblocker.PREF_FILTER_ACTION")) {
			rootCheckbox = (CheckBoxPreference) getPreferenceManager().findPreference("checkbox_filter_root");
			if (rootCheckbox != null) {
				final EditPreferences activity = this;
				rootCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// Only switching on triggers a root check. Returning true accepts the
						// change at once, and the check may turn it back off later.
						if ((Boolean) newValue) {
							//noinspection Convert2Lambda
							final Handler handler = new Handler();
							// check root access off the main thread, report failure on it
							( new Thread() {
								public void run() {
									if (!RootChecker.hasRoot()) {
										// The stored value is cleared from the worker thread. The
										// checkbox itself is unchecked only inside the posted
										// runnable on the UI thread.
										Prefs.putBoolean("checkbox_filter_root", false);
										Runnable runnable = new Runnable() {
											public void run() {
												AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogAppCompatStyle);
												builder.setMessage(R.string.root_failed_message)
														.setTitle(R.string.root_failed_dialog_title);
												builder.setPositiveButton(R.string.ok, null);
												builder.create().show();
												if (rootCheckbox != null) {
													rootCheckbox.setChecked(false);
												}
											}
										};
										handler.post(runnable);
									}
								}
							}).start();
						}
						return true;
					}
				});
			} else {
				logger.warn("Cannot find root check box");
			}

			// The permissions category is always taken off this screen.
			getPreferenceScreen().removePreference((PreferenceCategory) getPreferenceManager().findPreference("cat_permissions"));


			customToastPref = getPreferenceManager().findPreference("custom_filter_toast_pos");
			if (customToastPref != null) {
				customToastPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// 30 is used as the starting position when none is stored yet.
						long defaultPos = Prefs.getLong("custom_filter_toast_pos", 30L);
						Intent intent = new Intent(ObdaLioApplication.getAppContext(), DragToastActivity.class);
						intent.putExtra("position", defaultPos);
						EditPreferences.this.startActivityForResult(intent, 3);
						return true;
					}
				});
			}
		}

		if (action != null && action.equals("com.obdalio.headuckblocker.PREF_OPTIONS")) {

			PreferenceCategory preferenceCategory = (PreferenceCategory) getPreferenceManager().findPreference("cat_interface");
			// The night-mode dropdown is removed only when both it and its parent category are
			// present.
			DropDownPreferenceLong nightModePreference= (DropDownPreferenceLong)getPreferenceManager().findPreference("dropdown_night_mode");
			if (nightModePreference != null && preferenceCategory != null) {
				preferenceCategory.removePreference(nightModePreference);
			}
		}


		// Registered here and unregistered in onDestroy, so events reach this screen only while
		// the activity exists.
		EventHub.getInstance().register(this);
		
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
		EventHub.getInstance().unregister(this);
    }

	@SuppressWarnings("unused")
	public void onEventMainThread(IntPair event) {
		// Only events whose first value is 2 trigger a restart. Posting it lets the current event
		// dispatch finish first.
		if (event.first == 2) {
			Handler handler = new Handler();

			Runnable restart = new Runnable() {
				public void run() {
					AppRestarter.restart(EditPreferences.this);
				}
			};

			handler.post(restart);
		}
	}
	    
	@Override
    public void onPause() {
		// This undoes the registration made in onResume, so changes are heard only while the
		// screen is in the foreground.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);	
        super.onPause();
    }
    
    @SuppressWarnings("SameParameterValue")
	@Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }
    
	@SuppressWarnings("deprecation")
	@Override
    public void onResume() {
        super.onResume();
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// States are recomputed here because any changes made while paused were not delivered to
		// the listener.
		updatePreferenceStates(getPreferenceManager().getSharedPreferences());
        
    } 

	@SuppressWarnings("NullableProblems")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {

		if (sharedPrefs != null) {
			// Every key is passed to Prefs before the key-specific handling below runs.
			Prefs.notifyChanged(key);

			// All three switches feed updatePreferenceStates, so changing any one of them
			// re-evaluates every dependent item.
			if (key.equals("switch_profile_deny_all")) {
				updatePreferenceStates(sharedPrefs);
			} else if (key.equals("switch_profile_deny_nocallid") || key.equals("switch_criteria_notcontact")) {
				updatePreferenceStates(sharedPrefs);
			} else if (key.equals("dropdown_language")) {
				// A language change is handed to the application rather than handled on this
				// screen.
				ObdaLioApplication.onLanguageChanged();
			}
		}
	}
	
	@Override
    public void onStop() {
        super.onStop();
        // The delegate receives onStop only after the platform handling, matching the other
        // forwarders.
        getDelegate().onStop();
    }

	
    @SuppressWarnings("deprecation")
	@Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // The new title is passed on so the delegate's toolbar shows the same text.
        getDelegate().setTitle(title);
    }

}
