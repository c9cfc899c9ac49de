/*
 * Shows the third tab's text as a single page: newInstance creates the fragment, and onCreateView
 * returns a bare TextView built in code that holds the tab_text_3 string, with no layout file,
 * container or saved state.
 */
package elverix.nothilfe.gui.ui.main.emergency.view;

import elverix.nothilfe.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The third tab: a page that shows the tab's text.
 */
public class ProtectionFragment extends Fragment {

    public static ProtectionFragment newInstance() {
        return new ProtectionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView textView = new TextView(getContext());
        textView.setText(R.string.tab_text_3);
        return textView;
    }
}
