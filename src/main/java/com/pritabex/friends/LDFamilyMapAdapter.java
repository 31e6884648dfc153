/*
 * Binds a list of LDFamily entries to rows that show a relation icon, a user name and an
 * add-friend button. getView reuses rows through a holder stored in the view tag, and
 * getRelationResource turns the relation code into an icon. Clicks on the add button go to
 * mListener without any row position, so every row reports the same event.
 */
package com.pritabex.friends;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritabex.R;
import com.pritabex.model.LDCommon;
import com.pritabex.model.LDFamily;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class LDFamilyMapAdapter extends ArrayAdapter<LDFamily>{
    private ArrayList<LDFamily> mFamilyList;
    /**
     * Must be an Activity, because getView casts it to reach the layout inflater; any other
     * Context fails with a ClassCastException.
     */
    private Context mContext;

    /**
     * Public and read at click time, so it can be set after the adapter is built; while it is
     * null, clicks are ignored.
     */
    public LDFamilyMapAdapterListener mListener;
    public DisplayImageOptions mImageOptions;

    public LDFamilyMapAdapter(Context context, int resource,
                              ArrayList<LDFamily> aFamilyList) {
        super(context, resource, aFamilyList);

        mContext = context;
        // The same list that is given to ArrayAdapter, so changes made to the caller's list show
        // after notifyDataSetChanged.
        mFamilyList = aFamilyList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        LDFamilyHolder holder = null ;

        // The views are looked up and the listener is set only when a row is newly inflated;
        // recycled rows get their holder from the tag and are only rebound.
        if (row == null ) {
            row = ((Activity)mContext).getLayoutInflater().inflate(R.layout.listitem_family, parent, false);
            holder = new LDFamilyHolder();
            holder.ivRelation = row.findViewById(R.id.ivRelation);
            holder.tvUserName = row.findViewById(R.id.tvUserName);
            holder.ibAddFriend = row.findViewById(R.id.ibAddFriend);
            // The listener captures no position, so when the row is reused for another entry it
            // needs no update.
            holder.ibAddFriend.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onAddFriendButtonClicked();
                    }
                }
            });

            row.setTag(holder);
        }
        else {
            holder = (LDFamilyHolder) row.getTag();
        }


        LDFamily aFamily = mFamilyList.get(position);
        holder.ivRelation.setImageResource(getRelationResource(aFamily.relation));
        holder.tvUserName.setText(aFamily.userName);

        return row;
    }

    /**
     * Compares the code with each LDCommon relation constant in turn and returns the icon of the
     * first match; for example RELATION_SISTER gives ico_btn_sister, and a code that matches none
     * gives ico_btn_other.
     */
    private int getRelationResource(int relation) {
        return (relation == LDCommon.RELATION_FRIEND) ? R.drawable.ico_btn_friend :
                (relation == LDCommon.RELATION_MOTHER) ? R.drawable.ico_btn_mother :
                        (relation == LDCommon.RELATION_FATHER) ? R.drawable.ico_btn_father :
                                (relation == LDCommon.RELATION_BROTHER) ? R.drawable.ico_btn_brother :
                                        (relation == LDCommon.RELATION_SISTER) ? R.drawable.ico_btn_sister :
                                                (relation == LDCommon.RELATION_GRANDMA) ? R.drawable.ico_btn_grandmother :
                                                        (relation == LDCommon.RELATION_GRANDPA) ? R.drawable.ico_btn_grandfather :
                                                                (relation == LDCommon.RELATION_SPOUSE) ? R.drawable.ico_btn_spouse :
                                                                        (relation == LDCommon.RELATION_CHILD) ? R.drawable.ico_btn_child :
                                                                                R.drawable.ico_btn_other;
    }


    static class LDFamilyHolder {
        public ImageView ivRelation;
        public TextView tvUserName;
        public ImageButton ibAddFriend;
    }

    public interface LDFamilyMapAdapterListener {
        public void onAddFriendButtonClicked();
    }
}
