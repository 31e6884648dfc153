/*
 * Hosts the feed tab: it inflates a container and, once the activity exists, adds the fragment
 * already in flFeedRoot, or a new LDFeedListFragment when there is none, tagged "feed" plus its
 * class name.
 */
package com.pritabex.feeds;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pritabex.R;
import com.pritabex.common.ui.LDBaseContainerFragment;

public class LDFeedRootFragment extends LDBaseContainerFragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_feedroot, container,
                false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Fragment fragment = getFragmentManager().findFragmentById(R.id.flFeedRoot);
        // An existing fragment is reused rather than creating a second list.
        if (fragment == null) {
            fragment = new LDFeedListFragment();
        }
        addFragment(R.id.flFeedRoot, fragment, true, "feed" + fragment.getClass().getName());
    }

}
