package com.pritabex.message;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pritabex.R;
import com.pritabex.common.ui.LDBaseContainerFragment;

/**
 * Host for the message tab, whose flMessageRoot container holds the message screens.
 */
public class LDMessageRootFragment extends LDBaseContainerFragment {

    public LDMessageRootFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_messageroot, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reuses the fragment already in the container, for example after recreation. Only when
        // the container is empty is a new LDMessageFragment created.
        Fragment messageFragment = getFragmentManager().findFragmentById(R.id.flMessageRoot);
        if(messageFragment == null) {
            messageFragment = new LDMessageFragment();
        }

        addFragment(R.id.flMessageRoot, messageFragment, true, "msg" + messageFragment.getClass().getName());
    }
}
