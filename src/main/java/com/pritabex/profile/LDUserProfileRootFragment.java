/*
 * Hosts the profile tab: it inflates a layout containing flUserProfileRoot and then fills that
 * container, reusing a fragment already there or creating a profile fragment for the signed-in
 * user, added under the tag "profile" plus its class name.
 */
package com.pritabex.profile;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pritabex.R;
import com.pritabex.common.ui.LDBaseContainerFragment;
import com.pritabex.model.LDUserInfo;

public class LDUserProfileRootFragment extends LDBaseContainerFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profileroot, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Fragment fragment = getFragmentManager().findFragmentById(
				R.id.flUserProfileRoot);
		// A new profile is built only when the container is empty, as on a first launch rather
		// than a restore.
		if (fragment == null) {
			LDUserInfo user = LDUserInfo.getInstance(getActivity());
			fragment = new LDUserProfileFragment();
			Bundle bundle = new Bundle();
			bundle.putString(LDUserProfileFragment.KEY_USERID, user.userId);
			fragment.setArguments(bundle);
		}

		addFragment(R.id.flUserProfileRoot, fragment, true,
				"profile" + fragment.getClass().getName());
	}
}
