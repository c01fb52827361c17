/*
 * Shows the installed and server versions of the junk list and lets the user check for an update
 * and download it. The public int status records where that flow stands: 0 idle after an import, 1
 * checking with the download to follow, 2 or 3 set through setViewState, 4 a newer version
 * reported, and 5 downloading. A click in state 4 starts the download, and any other click starts
 * a version check. Progress and result come back through the public methods and view fields. All
 * of them use views that exist only after onCreateView has run.
 */
package com.obdalio.headuckblocker;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.obdalio.headuckblocker.dev.R;

import app.block.Prefs;
import fragments.FabFragment;

/**
 * Page 0 of the main screen: the junk-number list's versions and update state, the button that
 * checks for an update and downloads it, and the download progress. MainActivity's update
 * receiver drives the views; the check and download go to the bound update service.
 */
public class MainFragment extends FabFragment implements View.OnClickListener {
    /** 1: the user asked for the update, so it downloads as soon as the version info is in. */
    public int status = 0;
    /** Set on the first progress message of a run; the loading overlay then fades out. */
    public boolean progressStarted = false;

    /**
     * Public so that progress can be written from outside the fragment; all are null until
     * onCreateView has run.
     */
    public View loadingView;
    public View loadingOverlay;
    public TextView progressMessageView;
    public TextView progressSizeView;
    public ProgressBar progressBar;

    /**
     * Set in onCreateView; the state methods below use them without null checks, so calling those
     * before the view exists throws NullPointerException.
     */
    View progressLayout;
    TextView versionText;
    TextView statusText;
    Button updateButton;

    /**
     * sectionNumber is ignored: every call returns a new fragment with no arguments.
     */
    public static MainFragment newInstance(int sectionNumber) {
        return new MainFragment();
    }

    /** Hides the loading overlay once it has faded out. */
    public final class ProgressHideListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Guards the case where the overlay was never looked up because onCreateView has not
            // run.
            if (loadingOverlay != null) {
                loadingOverlay.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        versionText = (TextView) view.findViewById(R.id.main_version_text);
        statusText = (TextView) view.findViewById(R.id.main_status_text);
        updateButton = (Button) view.findViewById(R.id.main_update_button);
        updateButton.setOnClickListener(this);
        progressLayout = view.findViewById(R.id.main_progress_layout);
        loadingOverlay = view.findViewById(R.id.main_loading_overlay);
        loadingView = view.findViewById(R.id.main_loading);
        progressMessageView = (TextView) view.findViewById(R.id.main_progress_message);
        progressSizeView = (TextView) view.findViewById(R.id.main_progress_size);
        progressBar = (ProgressBar) view.findViewById(R.id.main_progress_bar);
        // Shows the saved versions at once; either may be null, which showVersionInfo shows as the
        // unknown text.
        showVersionInfo(Prefs.getString("junkdb_ver_server", null), Prefs.getString("junkdb_ver", null));
        return view;
    }

    /** The server has a version newer than the installed one. */
    public void setVersionStatus(String info) {
        // State 4 is the only one in which onClick starts the download instead of another check.
        status = 4;
        statusText.setText(getString(R.string.main_status_available, info));
        updateButton.setText(R.string.main_button_download);
        updateButton.setEnabled(true);
        setProgressVisible(false, false);
    }

    public void showVersionInfo(String server, String local) {
        String unknown = getString(R.string.main_version_unknown);
        // Local version first, then server, with null replaced by the unknown text: for example,
        // local "1.2" and no server version fill the format with "1.2" and the unknown string.
        versionText.setText(getString(R.string.main_version_info,
                local != null ? local : unknown, server != null ? server : unknown));
    }

    public void startDownload() {
        if (MainActivity.updateService != null) {
            // The button stays disabled until an import result, a new version status or
            // setViewState enables it again.
            status = 5;
            updateButton.setEnabled(false);
            setProgressVisible(true, true);
            // When no service is bound, nothing happens and the status and button stay as they
            // were.
            MainActivity.updateService.startDownload();
        }
    }

    public void clearProgress() {
        // Cleared so that the next run's first progress message counts as the first one again.
        progressStarted = false;
        progressMessageView.setText("");
        progressSizeView.setVisibility(View.INVISIBLE);
        progressBar.setProgress(0);
    }

    public void showImportResult(String info, int type, long count) {
        // Back to 0 so the next click checks again; info and type are not read here.
        status = 0;
        statusText.setText(getString(R.string.main_status_imported, count));
        updateButton.setText(R.string.main_button_check);
        updateButton.setEnabled(true);
        setProgressVisible(false, false);
    }

    /** 2: no update, 3: error. */
    public void setViewState(int state) {
        // The value is stored as given; text is set only for 3, so for 2 the status text is left
        // as it was.
        status = state;
        if (state == 3) {
            statusText.setText(R.string.main_status_error);
        }
        updateButton.setText(R.string.main_button_check);
        // The progress views are not changed here; the caller hides them if needed.
        updateButton.setEnabled(true);
    }

    /** Shows or hides the progress; loading shows the overlay that waits for the first message. */
    public void setProgressVisible(boolean visible, boolean loading) {
        progressLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        loadingOverlay.setVisibility(loading ? View.VISIBLE : View.GONE);
        // Restores full opacity, because a fade-out can leave the overlay transparent and it would
        // stay invisible on the next run.
        com.nineoldandroids.view.ViewHelper.setAlpha(loadingOverlay, 1f);
    }

    public void showNoUpdate() {
        statusText.setText(R.string.main_status_no_update);
        setProgressVisible(false, false);
    }

    @Override
    public void onClick(View v) {
        // State 4 means setVersionStatus reported a newer version, so this click downloads instead
        // of checking.
        if (status == 4) {
            startDownload();
        } else if (MainActivity.updateService != null) {
            // The download follows as soon as the version info arrives.
            status = 1;
            updateButton.setEnabled(false);
            statusText.setText(R.string.main_status_checking);
            setProgressVisible(true, true);
            MainActivity.updateService.checkVersion();
        }
    }

    @Override
    public FabStyle getFabStyle() {
        // The floating button uses the report colour and icon on this page.
        return new FabStyle(ContextCompat.getColor(getContext(), R.color.fab_report), R.drawable.fab_report);
    }

    @Override
    public void onFabClick(FabHost host) {
        // Only a MainActivity host gets the call-log permission request; other hosts ignore the
        // tap.
        if (host instanceof MainActivity) {
            ((MainActivity) host).requestCallLogPermission();
        }
    }
}
