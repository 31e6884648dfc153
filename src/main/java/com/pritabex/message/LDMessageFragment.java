/*
 * Offers two buttons that each open a new screen in the flMessageRoot container: the personal one
 * opens LDMsgReceipentListFragment, and the group one opens LDChooseGroupFragment. Both go through
 * replaceFragment with a tag made of "msg" and the fragment's class name, so each screen type gets
 * its own tag.
 */
package com.pritabex.message;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.pritabex.R;
import com.pritabex.common.ui.LDBaseContainerFragment;

public class LDMessageFragment extends LDBaseContainerFragment {
    private ImageButton mIBPersonalMessage;
    private ImageButton mIBGroupMessage;

    public LDMessageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and click listeners are set up at view creation, so every newly created view gets
        // its own listeners.
        View v = inflater.inflate(R.layout.fragment_message, container, false);
        initUI(v);
        return v;
    }

    private void showMessageReceipentListActivity() {
        LDMsgReceipentListFragment fragment = new LDMsgReceipentListFragment();
        replaceFragment(R.id.flMessageRoot, fragment, true, "msg" + fragment.getClass().getName(), true);
    }

    private void showGroupMessageActivity() {
        LDChooseGroupFragment chooseGroupFragment = new LDChooseGroupFragment();
        replaceFragment(R.id.flMessageRoot, chooseGroupFragment, true, "msg" + chooseGroupFragment.getClass().getName(), true);
    }

    /**
     * Each listener calls a private helper that builds a fresh fragment on every tap.
     */
    private void initUI(View v) {
        mIBPersonalMessage = v.findViewById(R.id.ibPerson);
        mIBPersonalMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessageReceipentListActivity();
            }
        });

        mIBGroupMessage = v.findViewById(R.id.ibGroup);
        mIBGroupMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroupMessageActivity();
            }
        });
    }

}
