/*
 * Supplies the pages of a pager, choosing between the simple and the full fragment variants by the
 * configured layout mode. Both getItem and getCount read the mode from GeneralConfiguration and
 * compare it case-insensitively.
 */
package elverix.nothilfe.gui.ui.main.emergency.view;

import elverix.nothilfe.R;
import elverix.nothilfe.configuration.GeneralConfiguration;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private static final int[] TAB_TITLES = new int[]{R.string.tab_text_1, R.string.tab_text_2, R.string.tab_text_3};
    private Context mContext;
    private GeneralConfiguration generalConfiguration;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;

        if(generalConfiguration == null)
            generalConfiguration = GeneralConfiguration.getInstance(mContext);
    }

    @Override
    public Fragment getItem(int position) {



        // Position 0 gives EmergencyFragmentSimple and position 1 gives
        // EmergencyTestFragmentSimple when the mode contains "mini"; otherwise they give the full
        // variants. Position 2 gives ProtectionFragment, and any other position falls back to
        // EmergencyFragment.
        switch (position) {
            case 0:
                if(generalConfiguration.getLayoutMode().toLowerCase().contains("mini"))
                    return EmergencyFragmentSimple.newInstance();
                else
                    return EmergencyFragment.newInstance();
            case 1:
                if(generalConfiguration.getLayoutMode().toLowerCase().contains("mini"))
                    return EmergencyTestFragmentSimple.newInstance();
                else
                    return EmergencyTestFragment.newInstance();
            case 2:
                return ProtectionFragment.newInstance();
        }
        return EmergencyFragment.newInstance();
    }
    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public int getCount() {

        // A mode containing "minix" shows only page 0. Since "minix" also contains "mini", that
        // page is EmergencyFragmentSimple. All other modes show three pages.
        if(generalConfiguration.getLayoutMode().toLowerCase().contains("minix"))
            return 1;
        return 3;
    }
}
