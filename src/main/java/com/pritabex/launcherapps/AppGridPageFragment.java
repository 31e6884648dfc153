/*
 * Shows one page of launchable apps as a grid. The page's app list comes from the fragment
 * arguments under "applist". onCreateView inflates the layout, then onActivityCreated reads the
 * list and builds the adapter, so the arguments must be set before the fragment reaches that
 * stage. An app picked through the adapter's listener is started with its stored intent. After
 * layout, a posted task sets each cell to a fifth of the screen height left below the status and
 * title bars.
 */
package com.pritabex.launcherapps;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pritabex.R;

import java.util.ArrayList;

public class AppGridPageFragment extends Fragment {

	GridAppPageAdapter adapter;

	private GridView gridView;

	private View contentView;

	private ArrayList<ApplicationInfo> appList;

	private int appItemHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		contentView = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_apppage, null);

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 初始化应用列表数据
		initData();
		// 初始化界面
		initUI();

	}

	/**
	 * None of the three parameters is read; the caller must attach the "applist" argument itself,
	 * as AppListActivity's pager adapter does.
	 */
	public static AppGridPageFragment newInstance(int pager, int screenWidth,
			int state) {
		return new AppGridPageFragment();
	}

	private void initData() {
		// Requires arguments to have been set; getArguments() returns null otherwise and this line
		// fails.
		appList = getArguments().getParcelableArrayList("applist");
	}

	private void initUI() {

		adapter = new GridAppPageAdapter(getActivity(), R.layout.griditem_app,
				appList);
		// Launches go through the adapter's listener, and the position it reports indexes this
		// fragment's appList.
		adapter.listener = new GridAppPageAdapter.GridPageAdapterListener() {

			@Override
			public void didSelectApp(int position) {
				ApplicationInfo appInfo = appList.get(position);
				startActivity(appInfo.intent);
			}
		};
		// init GridView
		gridView = contentView.findViewById(R.id.gridview_apppage);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}
		});
		gridView.setAdapter(adapter);

		// 计算屏幕大小
		contentView.post(new Runnable() {
			@Override
			public void run() {
				/**
				 * 获取屏幕的高度和宽度
				 */
				Rect rect = new Rect();
				// Posted to the content view so it runs after the view is attached and laid out,
				// when the window frame and the content view's top are known.
				Window win = getActivity().getWindow();
				win.getDecorView().getWindowVisibleDisplayFrame(rect);
				// 状态栏的高度
				int statusBarHeight = rect.top;
				int contentTop = win.findViewById(Window.ID_ANDROID_CONTENT)
						.getTop();
				// Title Bar height
				int titleBarHeight = contentTop - statusBarHeight;

				DisplayMetrics metrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay()
						.getMetrics(metrics);
				int screenHeight = metrics.heightPixels;
				int screenWidth = metrics.widthPixels;
				// Example: heightPixels 1920, rect.top 72 and content top 72 give a title bar of 0
				// and layoutHeight 1848, so each cell gets (int) 369.6 = 369 pixels.
				int layoutHeight = screenHeight
						- (titleBarHeight + statusBarHeight);
				adapter.appItemHeight = (int) (layoutHeight * 1.0f / 5);
				// Makes the grid rebind its cells so the new height is applied to views that are
				// already shown.
				adapter.notifyDataSetInvalidated();

			}
		});

	}

}
