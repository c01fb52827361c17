/*
 * Gives every page a link to its host: onAttach stores the activity as fabClickTarget when it
 * implements FabHost, and onDetach clears it, so the field is non-null only while the page is
 * attached to such a host. Pages override getFabStyle and onFabClick, and FabStyle compares styles
 * by color and icon only.
 */
package fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

/**
 * A page of the main screen that may carry the floating action button. The host shows the button
 * in the style of the page on screen and hands a click on it back to that page.
 */
public abstract class FabFragment extends Fragment {

    /** The activity that holds the button. */
    public interface FabHost {
        /** Hides the button and shows it again in the current page's style. */
        void refreshFab();

        ViewGroup getFabContainer();
    }

    /** The look of the button on a page; pages with equal styles keep it shown between them. */
    public static final class FabStyle {
        /**
         * A color value, not a resource id; DataFragment passes a color it has already resolved.
         */
        public final int color;
        public final int iconRes;

        public FabStyle(int color, int iconRes) {
            this.color = color;
            this.iconRes = iconRes;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof FabStyle)) {
                return false;
            }
            FabStyle other = (FabStyle) o;
            return color == other.color && iconRes == other.iconRes;
        }

        @Override
        public int hashCode() {
            // Built from the same two fields as equals, so equal styles hash equal.
            return 31 * color + iconRes;
        }
    }

    /** The host a click on the button acts on; set while the page is attached. */
    public FabHost fabClickTarget;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not a FabHost leaves the field null.
        if (context instanceof FabHost) {
            fabClickTarget = (FabHost) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Once this page is added the host's options menu is built again, which is when the host
        // shows the button for the current page.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDetach() {
        // Cleared so a detached page holds no reference to the activity.
        fabClickTarget = null;
        super.onDetach();
    }

    /** The button's style on this page, or null for no button. */
    public FabStyle getFabStyle() {
        return null;
    }

    public void onFabClick(FabHost host) {
    }
}
