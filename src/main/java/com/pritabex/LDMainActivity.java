/*
 * Main screen: a four-page ViewPager (feed, friends, messages, profile) driven by a five-entry
 * bottom grid menu whose middle entry opens the camera screen instead of a page. Its header has
 * two buttons that open the shoe box and notification screens. Each page holds a root container
 * fragment with its own nested stack, and Back pops that stack before leaving the activity. initUI
 * wires the views and shows a welcome image on first run, which a fling or, in debug builds, a tap
 * dismisses. It also sends the push registration id if the server has not yet accepted it.
 */
package com.pritabex;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.pritabex.camera.LDTakePictureActivity;
import com.pritabex.common.ui.LDBaseContainerFragment;
import com.pritabex.common.ui.LDCommonActivity;
import com.pritabex.common.ui.LDGridMenu;
import com.pritabex.common.ui.LDHeaderView;
import com.pritabex.feeds.LDFeedListFragment;
import com.pritabex.feeds.LDFeedRootFragment;
import com.pritabex.friends.LDCreateGroupFragment;
import com.pritabex.friends.LDFriendListFragment;
import com.pritabex.friends.LDFriendRootFragment;
import com.pritabex.message.LDMessageFragment;
import com.pritabex.message.LDMessageRootFragment;
import com.pritabex.model.LDUserInfo;
import com.pritabex.notifications.LDNotificationActivity;
import com.pritabex.profile.LDUserProfileFragment;
import com.pritabex.profile.LDUserProfileRootFragment;
import com.pritabex.shoebox.LDShoeBoxActivity;
import com.pritabex.utils.LDApiClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.Header;

public class LDMainActivity extends LDCommonActivity implements Observer, LDCreateGroupFragment.OnGroupCreatedListener {
	private final static int PAGE_COUNT = 4;
	private LDGridMenu mGMBottom;
	private ViewPager mVPFragment;
	private MainPagerAdapter mPagerAdapter;
	private LDHeaderView mVHeader;
	private ImageView mIVWelcome;
	/**
	 * Fling thresholds are in pixels and pixels per second, the units of MotionEvent coordinates
	 * and GestureDetector velocities.
	 */
	private static final int SWIPE_MIN_DISTANCE = 10;
	private static final int SWIPE_MAX_OFF_PATH = 500;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	/**
	 * The page index picks the container id and the fragment that counts as that page's home. When
	 * the container shows any other fragment, it is popped under its tag prefix plus class name,
	 * e.g. "friend" plus the full class name, the same scheme onGroupCreated uses to look
	 * fragments up. Otherwise the default Back runs. The cast requires each container to hold an
	 * LDBaseContainerFragment.
	 */
	@Override
	public void onBackPressed() {
		int currenIndx = mVPFragment.getCurrentItem();
		if (currenIndx == 0) {
			LDBaseContainerFragment fragment = (LDBaseContainerFragment)getFragmentManager().findFragmentById(R.id.flFeedRoot);
			if (fragment != null && !fragment.getClass().getName().equals(LDFeedListFragment.class.getName())) {
				fragment.popFragment("feed" + fragment.getClass().getName());
				return;
			}
		} else if (currenIndx == 1) {
			LDBaseContainerFragment fragment = (LDBaseContainerFragment)getFragmentManager().findFragmentById(R.id.flFriendRoot);
			if (fragment != null && !fragment.getClass().getName().equals(LDFriendListFragment.class.getName())) {
				fragment.popFragment("friend" + fragment.getClass().getName());
				return;
			}
		} else if (currenIndx == 2) {
			LDBaseContainerFragment fragment = (LDBaseContainerFragment)getFragmentManager().findFragmentById(R.id.flMessageRoot);
			if (fragment != null && !fragment.getClass().getName().equals(LDMessageFragment.class.getName())) {
				fragment.popFragment("msg" + fragment.getClass().getName());
				return;
			}
		} else if (currenIndx == 3) {
			LDBaseContainerFragment fragment = (LDBaseContainerFragment)getFragmentManager().findFragmentById(R.id.flUserProfileRoot);
			if (fragment != null && !fragment.getClass().getName().equals(LDUserProfileFragment.class.getName())) {
				fragment.popFragment("profile" + fragment.getClass().getName());
				return;
			}
		}
		super.onBackPressed();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	private LDHeaderView.LDHeaderViewListener mHeaderViewListener = new LDHeaderView.LDHeaderViewListener() {
		
		@Override
		public void onShoeBoxButtonClicked() {
			showShoeBoxUI();
		}
		
		@Override
		public void onNotfyButtonClicked() {
			showNotificationUI();
		}
	};
	/**
	 * Menu and page indexes differ because menu entry 2 launches the camera: menu 3 shows page 2
	 * (messages) and menu 4 shows page 3 (profile). Indexes outside 0 to 4 do nothing.
	 */
	private void initGridBottomMenu() {
		mVHeader = findViewById(R.id.vHeader);
		mVHeader.mListener = mHeaderViewListener;
		mGMBottom = findViewById(R.id.cgmMenu);
		mGMBottom.listener = new LDGridMenu.CustomGridMenuListener() {
			
			@Override
			public void didSelectMenuByIndex(int index) {
				if(index == 0) {
					showFeedListUI();
				} else if (index == 1) {
					showFriendListUI();
				} else if (index == 2) {
					showTakePictureUI();
				} else if (index == 3) {
					showMessageUI();
				} else if (index == 4) {
					showProfileUI();
				}
			}
		};
		mGMBottom.setSelectMenuByIndex(0);
	}
	
	/**
	 * Returns true on the first call after install or a data clear and stores false at once, so
	 * every later call returns false.
	 */
	public boolean checkFirstRunning() {
		boolean firstTime = false;
		SharedPreferences prefs = getSharedPreferences("com.pritabex", MODE_PRIVATE);
		firstTime = prefs.getBoolean("firstrunning", true);
		if (firstTime) {
			prefs.edit().putBoolean("firstrunning", false).apply();
		}
		return firstTime;
	}
	
	/**
	 * Goes through the grid menu rather than the pager; menu index 1 is the friends page.
	 */
	public void chooseFriendListUI() {
		mGMBottom.setSelectMenuByIndex(1);
	}
	
	private void showFeedListUI() {
		mVPFragment.setCurrentItem(0, false);
	}
	
	private void showFriendListUI() {
		mVPFragment.setCurrentItem(1, false);
	}
	
	private void showTakePictureUI() {
		Intent i = new Intent(LDMainActivity.this, LDTakePictureActivity.class);
		startActivity(i);
	}
	
	private void showMessageUI() {
		mVPFragment.setCurrentItem(2, false);
	}
	
	private void showProfileUI() {
		mVPFragment.setCurrentItem(3, false);
	}
	
	private void showShoeBoxUI() {
		Intent i = new Intent(LDMainActivity.this, LDShoeBoxActivity.class);
		startActivity(i);
	}
	private void showNotificationUI() {
		Intent i = new Intent(LDMainActivity.this, LDNotificationActivity.class);
		startActivity(i);
	}
	/**
	 * Sends the id only when one is held, non-empty and not yet accepted. Success sets
	 * updateRegistrationId, so neither this method nor GCMIntentService sends it again in this
	 * process, while a failure leaves it false for a later try. The user id is read from
	 * LDUserInfo as it stands.
	 */
	private void updateRegistrationId(){
		final LDKonectaApp app = (LDKonectaApp)getApplication();
		if (app.registrationId != null && !app.registrationId.equals("") && !app.updateRegistrationId) {
			LDUserInfo userInfo = LDUserInfo.getInstance(LDMainActivity.this);
			LDApiClient apiClient = new LDApiClient();
    		apiClient.updatePushRegistrationId(userInfo.userId, app.registrationId, new AsyncHttpResponseHandler(){

    			@Override
    			public void onSuccess(int statusCode, Header[] headers,
    					byte[] body) {
    				String strbody = new String(body);
    				app.updateRegistrationId = true;
    			}

    			@Override
    			public void onFailure(int statusCode, Header[] headers,
    					byte[] body, Throwable error) {
    				
    			}
    			
    		});
    	}
	
	}
	@Override
	public void update(Observable observable, Object data) {
		
	}
	/**
	 * The findViewById calls need the layout that onCreate sets; in debug builds a tap also hides
	 * the welcome image.
	 */
	@Override
	protected void initUI() {
		// The welcome condition short-circuits: with the intent's firstrunning extra false,
		// checkFirstRunning is not called, so the stored first-run flag stays unconsumed for a
		// later launch.
		mIVWelcome = findViewById(R.id.imageview_welcome);
		if (BuildConfig.DEBUG) {
			mIVWelcome.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					mIVWelcome.setVisibility(View.INVISIBLE);
				}
			});
		}
		// Shown on the install's first run only, unless the caller says this is no first run.
		mIVWelcome.setVisibility(getIntent().getBooleanExtra("firstrunning", true) && checkFirstRunning() ? View.VISIBLE : View.INVISIBLE);
		// The detector only watches: the view still gets the touches, so the debug tap keeps working.
		final GestureDetector welcomeGestures = new GestureDetector(this, new PlayerControlGestureDetector());
		mIVWelcome.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				welcomeGestures.onTouchEvent(event);
				return false;
			}
		});

		mVPFragment = findViewById(R.id.vPager);
		// A limit of 4, above the 3 neighbours any page can have, keeps every page's fragment
		// attached, so each tab's nested fragment stack survives switching tabs.
		mVPFragment.setOffscreenPageLimit(PAGE_COUNT);
		mPagerAdapter = new MainPagerAdapter(getFragmentManager());
		mVPFragment.setAdapter(mPagerAdapter);
		initGridBottomMenu();
		
		updateRegistrationId();
		
	
		
	}
	@Override
	public boolean supportOffline() {
		return false;
	}
	
	/**
	 * FragmentPagerAdapter calls getItem only for a position with no fragment in the
	 * FragmentManager yet, so each root fragment is built once and reattached after that. getCount
	 * keeps positions within 0 to 3, the only ones that build a fragment.
	 */
	private class MainPagerAdapter extends FragmentPagerAdapter {
		@SuppressLint("UseSparseArrays")
		private Map<Integer, Fragment> mPageHashMap = new HashMap<Integer, Fragment>();
		public MainPagerAdapter(FragmentManager fm) {
			super(fm);	
		}
		@Override
		public Fragment getItem(int position) {
			Fragment result = null;
			if (mPageHashMap.containsKey(position)) {
				result = mPageHashMap.get(position);
			} else {
				if (position == 0) {
					result = new LDFeedRootFragment();
				} else if (position == 1) {
					result = new LDFriendRootFragment();
				} else if (position == 2) {
					result = new LDMessageRootFragment();
				} else if (position == 3) {
					result = new LDUserProfileRootFragment();
				}
			}
			
			return result;
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}
    }
	/**
	 * Watches flings on the welcome image; onDown returns true so the detector goes on to track
	 * the rest of the gesture.
	 */
	class PlayerControlGestureDetector extends GestureDetector.SimpleOnGestureListener{
	    /**
	     * Both branches hide the image, so direction does not matter. The fling needs a horizontal
	     * travel above 10 px and at most 500 px, at a horizontal speed above 200 px/s. Example: x
	     * from 300 to 100 at -800 px/s hides it, while x from 700 to 100 travels 600 px and is
	     * ignored. Any exception inside is swallowed, and false is always returned.
	     */
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	            float velocityY) {
	            try {
	                if (Math.abs(e1.getX() - e2.getX()) > SWIPE_MAX_OFF_PATH)
	                    return false;
	                // right to left swipe
	                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	                    mIVWelcome.setVisibility(View.INVISIBLE);
	                }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	                	mIVWelcome.setVisibility(View.INVISIBLE);
	                }
	            } catch (Exception e) {
	            }
	            return false;
	        }
	      @Override
	      public boolean onDown(MotionEvent e) {
	        return true;
	      }   

	}
	/**
	 * Reloads the friends list's groups when that fragment is added under its "friend" plus
	 * class-name tag; with none found, nothing happens.
	 */
	@Override
	public void onGroupCreated() {
		LDFriendListFragment friendListFragment = (LDFriendListFragment)getFragmentManager().findFragmentByTag("friend" + LDFriendListFragment.class.getName());
		if (friendListFragment != null) {
			friendListFragment.loadGroups();
		}
	}
}
