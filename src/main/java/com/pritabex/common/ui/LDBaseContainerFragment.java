/*
 * Manages child fragments in a given container through the activity's fragment manager, using
 * shared slide animations. Each helper builds and commits its own transaction, so the calls do not
 * depend on each other. Only replaceFragment records a back-stack entry. That named entry is what
 * popFragment later unwinds.
 */
package com.pritabex.common.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.pritabex.R;

public class LDBaseContainerFragment extends Fragment {

    /**
     * The fragment is added under tag without a back-stack entry, so neither the back key nor
     * popFragment removes it; only the two enter/exit animations are set, so no pop animation is
     * defined.
     */
    public void addFragment(int container_id, Fragment fragment, boolean forthwith, String tag) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_left_fragment, R.anim.slide_out_right_fragment);
        ft.add(container_id, fragment, tag).commit();
    }

    /**
     * The tag names the back-stack entry only, not the fragment itself, so popFragment(tag) or the
     * back key undoes this replace; with animated false the default transition is used.
     */
    public void replaceFragment(int container_id, Fragment fragment, boolean forthwith, String tag, boolean animated) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (animated) {
            ft.setCustomAnimations(R.anim.slide_in_left_fragment, R.anim.slide_out_right_fragment, R.anim.pop_in_left_fragment, R.anim.pop_out_right_fragment);
        }
        ft.replace(container_id, fragment);
        ft.addToBackStack(tag);
        ft.commit();
    }

    /**
     * The fragment to show is added under tag the first time and only made visible afterwards, so
     * its view and state are kept between switches; the other fragment is hidden, not removed.
     */
    public void showFragment(int container_id, Fragment hide, Fragment show, String tag) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_left_fragment, R.anim.slide_out_right_fragment);

        if (show.isAdded()) {
            ft.show(show);
        } else {
            ft.add(container_id, show, tag);
        }

        if (hide.isAdded()) {
            ft.hide(hide);
        }

        ft.commit();
    }

    public void popFragment(String tag) {
        // POP_BACK_STACK_INCLUSIVE removes every entry above the one named tag and that entry too;
        // if no entry carries the name, nothing is popped.
        getFragmentManager().popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);

    }

}
