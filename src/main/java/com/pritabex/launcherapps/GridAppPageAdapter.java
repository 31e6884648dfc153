package com.pritabex.launcherapps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritabex.R;

import java.util.List;

/**
 * Adapter of one page of the app grid: each cell shows an app's icon and label, is appItemHeight
 * tall (when set), and a tap on it calls listener.didSelectApp(position).
 */
public class GridAppPageAdapter extends ArrayAdapter<ApplicationInfo> {

    public interface GridPageAdapterListener {
        public void didSelectApp(int position);
    }

    public GridPageAdapterListener listener;
    /** Height of a cell in pixels; 0 leaves the layout's own height. */
    public int appItemHeight;

    private int mResource;

    public GridAppPageAdapter(Context context, int resource, List<ApplicationInfo> apps) {
        super(context, resource, apps);
        mResource = resource;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        }
        if (appItemHeight > 0) {
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, appItemHeight));
        }

        ApplicationInfo app = getItem(position);
        ImageView icon = view.findViewById(R.id.imagebutton_icon);
        TextView name = view.findViewById(R.id.textview_name);
        icon.setImageDrawable(app.icon);
        name.setText(app.title);

        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.didSelectApp(position);
            }
        };
        // The icon is a button that takes its own taps, so both it and the cell report them.
        view.findViewById(R.id.contentLayout).setOnClickListener(click);
        icon.setOnClickListener(click);
        return view;
    }
}
