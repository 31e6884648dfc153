/*
 * Hosts the friends section. It inflates a layout holding flFriendRoot and, once the activity
 * exists, adds either the fragment already in that container or a new LDFriendListFragment. The
 * added fragment is tagged "friend" plus its class name, and the screens opened from the list
 * replace it in the same container.
 */
package com.pritabex.friends;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pritabex.R;
import com.pritabex.common.ui.LDBaseContainerFragment;

public class LDFriendRootFragment extends LDBaseContainerFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friendroot, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The container is checked first so a fragment already placed there is reused instead of a
        // fresh list fragment being built.
        Fragment fg = getFragmentManager().findFragmentById(R.id.flFriendRoot);
        if(fg == null){
            fg = new LDFriendListFragment();
        }
        addFragment(R.id.flFriendRoot, fg, true, "friend" +  fg.getClass().getName());
    }
}
