/*
 * Hosts framework preferences inside a support-library fragment. onCreate makes a
 * PreferenceManager for the activity, and onCreateView supplies a bare ListView with the framework
 * list id. onActivityCreated binds the manager's current screen to that list if havePrefs is set,
 * then sets initDone. Later binds arrive as message 1 on the handler, and onDestroyView cancels
 * any pending one before dropping the list.
 */
package preference;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A support-library fragment that shows framework preferences the way the framework's
 * PreferenceFragment does: a PreferenceManager for the activity, and a list that the preference
 * screen is bound to once the activity is created (message 1).
 */
public abstract class BasePreferenceFragment extends Fragment {
    public PreferenceManager preferenceManager;
    public PreferenceScreen preferenceScreen;
    protected boolean havePrefs;
    protected boolean initDone;
    private ListView list;

    protected final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                bindPreferences();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity(), 100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(getActivity());
        // The framework list id lets code that looks up android.R.id.list find this view.
        list.setId(android.R.id.list);
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (havePrefs) {
            bindPreferences();
        }
        initDone = true;
    }

    @Override
    public void onDestroyView() {
        // Pending bind messages are removed so none runs after the list reference is cleared.
        handler.removeMessages(1);
        list = null;
        super.onDestroyView();
    }

    private void bindPreferences() {
        PreferenceScreen screen = PreferenceHelper.getPreferenceScreen(preferenceManager);
        // Binding is skipped when the manager has no screen yet or the view is gone, as with a
        // message handled after onDestroyView.
        if (screen != null && list != null) {
            screen.bind(list);
        }
    }
}
