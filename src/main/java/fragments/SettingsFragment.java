/*
 * Inflates a view with one button and uses the fragment itself as that button's click listener; a
 * click starts the preferences activity, and the page shows no floating button.
 */
package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalio.headuckblocker.EditPreferencesHC;
import com.obdalio.headuckblocker.dev.R;

/**
 * Page 3 of the main screen: the way into the settings.
 */
public class SettingsFragment extends FabFragment implements View.OnClickListener {

    public static SettingsFragment newInstance(int sectionNumber) {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        view.findViewById(R.id.settings_open_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Every click this listener gets opens the same screen; only the settings button is
        // registered with it.
        startActivity(new Intent(getActivity(), EditPreferencesHC.class));
    }
}
