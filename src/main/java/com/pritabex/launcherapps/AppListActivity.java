/*
 * Lists the installed launchable apps as swipeable pages of grids. onCreate sets up the pager over
 * an empty list, shows a loading dialog and starts a background task that queries the package
 * manager. When the task finishes, its pages are added to appsList and the pager adapter is
 * refreshed. Each element of appsList is an ArrayList of up to 20 ApplicationInfo objects, one per
 * page, and the pager adapter hands it to an AppGridPageFragment as that fragment's "applist"
 * argument.
 */
package com.pritabex.launcherapps;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.pritabex.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 手机应用列表界面
 *
 */
public class AppListActivity extends FragmentActivity {

	// 应用列表
	private ArrayList<Object> appsList;
	// 加载进度对话框
	private ProgressDialog progressDialog;

	private AppListPagerAdapter appPagerAdapter;

	/**
	 * Kept so onDestroy can cancel it.
	 */
	private AsyncTask<String, Void, ArrayList<Object>> getApplicationListTask;

	public ViewPager viewPager;

	/**
	 * 初始化界面
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置页面样式
		setContentView(R.layout.activity_applist);

		// 初始化数据
		initData();
		// 初始化界面
		initAppListFragment();
		// 显示加载进度条
		progressDialog = ProgressDialog.show(this, null, getResources()
				.getString(R.string.label_loading));
		// The thread pool executor lets this task run alongside other AsyncTasks instead of
		// waiting behind them on the default serial executor.
		getApplicationListTask = new GetApplicationListTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	}

	/**
	 * A screen destroyed while loading (e.g. turned) closes its dialog; its task then updates
	 * nothing, as the new screen loads the list again.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getApplicationListTask.cancel(false);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * 初始化数据，设置应用列表
	 */
	private void initData() {
		appsList = new ArrayList<Object>();
	}

	/**
	 * 初始化界面，初始化应用列表界面
	 */
	private void initAppListFragment() {
		viewPager = findViewById(R.id.viewpager_applist);
		appPagerAdapter = new AppListPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(appPagerAdapter);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	/**
	 * 获取应用列表
	 * 
	 * @param isLaunching
	 *            是否是启动加载
	 * @return
	 */
	private ArrayList<Object> loadApplications(boolean isLaunching) {
		ArrayList<ApplicationInfo> subAppArray = null;
		// Only the returned list carries results; onPostExecute adds it to appsList on the main
		// thread.
		appsList.clear();

		ArrayList<Object> appInfoList = new ArrayList<Object>();

		// 构建Manifest.intent.MAIN的Intent
		final PackageManager manager = getPackageManager();
		// 创建Intent并设置过滤条件，创建这个Intent的作用与启动手机上相应的应用无关
		// 这里创建Intent只是为了能根据这个Intent获取这个手机的相应的启动权限的信息，
		// 获得启动权限信息之后就可以获得相应的包名和应用名，也就有机会拿到这个应用对应的图标
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// 获得与这个Intent相对应的应用的相关信息，然后存到这个匹配的应用信息的列表中
		List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);

		// Sorting by display label before paging puts the pages in name order.
		Collections.sort(apps, new ResolveInfo.DisplayNameComparator(manager));
		if (apps != null) {
			final int count = apps.size();
			// 遍历了所有匹配的应用
			for (int i = 0; i < count; i++) {
				ApplicationInfo application = new ApplicationInfo();
				// 获得这个应用的相关信息
				ResolveInfo info = apps.get(i);
				// 设置应用的名字
				application.title = info.loadLabel(manager).toString();
				// These flags are stored in the launch intent that AppGridPageFragment later
				// starts.
				application.setActivity(new ComponentName(
						info.activityInfo.applicationInfo.packageName,
						info.activityInfo.name),
						Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				// 设置应用相应的图标
				application.icon = info.activityInfo.loadIcon(manager);
				// A new page starts at i = 0, 20, 40 and so on. A page is added when it reaches 20
				// apps or when the last app is reached. For example, 45 apps give pages closing at
				// i = 19, 39 and 44, holding 20, 20 and 5 apps. The else branch keeps a full last
				// page from being added twice when the count is a multiple of 20.
				if (i % 20 == 0) {
					subAppArray = new ArrayList<ApplicationInfo>();
				}

				subAppArray.add(application);

				if (subAppArray.size() == 20) {
					appInfoList.add(subAppArray);
				} else {
					if (i == count - 1) {
						appInfoList.add(subAppArray);
					}
				}

			}
			return appInfoList;
		} else {
			return appInfoList;
		}

	}

	/**
	 * 用来查询手机中的应用
	 */
	class GetApplicationListTask extends
			AsyncTask<String, Void, ArrayList<Object>> {
		@Override
		protected ArrayList<Object> doInBackground(String... urls) {
			// 加载应用的过程
			return loadApplications(false);
		}

		/**
		 * Runs on the main thread, so appsList and the adapter are only changed there.
		 */
		@Override
		protected void onPostExecute(ArrayList<Object> result) {

			// 设定应用
			appsList.addAll(result);
			// 通知更新
			appPagerAdapter.notifyDataSetChanged();

			// 取消加载进度
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Gives one page per element of appsList. Fragments are cached by position in appPageMap until
	 * destroyItem removes them.
	 */
	public class AppListPagerAdapter extends FragmentStatePagerAdapter {

		private Map<Integer, Fragment> appPageMap = new HashMap<Integer, Fragment>();

		public AppListPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		/**
		 * 返回gridviewPage
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			// A fragment built earlier for this position, and not destroyed since, is returned again.
			if (appPageMap.containsKey(position)) {
				fragment = appPageMap.get(position);
			} else {
				// The cast holds because loadApplications only adds ArrayList<ApplicationInfo>
				// pages.
				ArrayList<ApplicationInfo> subAppList = (ArrayList<ApplicationInfo>) appsList
						.get(position);

				fragment = AppGridPageFragment.newInstance(position, 0, 0);
				Bundle bundle = new Bundle();
				// The key must match the one read in AppGridPageFragment.initData.
				bundle.putParcelableArrayList("applist", subAppList);
				fragment.setArguments(bundle);
				appPageMap.put(position, fragment);
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return appsList.size();
		}

		/**
		 * 销毁指定的View
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			appPageMap.remove(position);
			super.destroyItem(container, position, object);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and rebuild its pages on each
			// notifyDataSetChanged, so pages loaded after start are shown.
			return POSITION_NONE;
		}

		/**
		 * Returns null for a position whose fragment is not currently held.
		 */
		public Fragment getFragment(int key) {
			return appPageMap.get(key);
		}
	}
}
