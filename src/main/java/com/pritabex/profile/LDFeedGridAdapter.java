/*
 * Renders one cell of a feed grid for a bucket-style list adapter, whose superclass receives the
 * element list and the number of elements per row. Inflated cells are recycled through a view
 * holder kept in the view's tag. Each bind does three things. It rewires click and long-click so
 * they report the current position to an optional listener. It picks the text or photo layout from
 * the feed's type. It starts a Universal Image Loader request for the feed picture, and a failed
 * load leaves a white background.
 */
package com.pritabex.profile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritabex.R;
import com.pritabex.common.ui.LDSquareLayout;
import com.pritabex.model.LDFeed;
import com.pritabex.utils.LDUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class LDFeedGridAdapter extends LDBucketListAdapter<LDFeed>{

    /**
     * Both callbacks receive the position argument of the getBucketElement call that bound the
     * cell.
     */
    public interface LDFeedGridAdapterListener{
        public void didSelectFeedItem(int position);
        public void didLongSelectFeedItem(int position);
    }
    private LDFeedGridAdapterListener mListener;
    private Context mContext;
    private DisplayImageOptions mFeedImageOptions;

    /**
     * The context is cast to Activity for the superclass, so passing any other Context throws
     * ClassCastException here.
     */
    public LDFeedGridAdapter(Context context, ArrayList<LDFeed> array,int elementsPerRow) {
        super((Activity)context, array,elementsPerRow);
        mContext = context;
        // The display options are built once per adapter and shared by every cell's image request.
        mFeedImageOptions = LDUtils.getDisplayImageOptions(mContext, R.color.color_placeholder_feedimage);
    }

    @Override
    protected View getBucketElement(final int position, LDFeed currentElement, View convertView) {

        Log.d("position = ", String.format("%d",position));
        GridViewHolder holder;
        // A new view is inflated only when there is nothing to recycle. Otherwise the holder
        // stored in the tag gives the child views without another findViewById.
        if(convertView == null)
        {
            View _view = View.inflate(mContext,R.layout.griditem_feed, null);
            holder = new GridViewHolder();
            holder.ivFeed = _view.findViewById(R.id.ivFeed);
            holder.llFeedImage = _view.findViewById(R.id.llImageFeed);
            holder.llFeedText = _view.findViewById(R.id.llTextFeed);
            holder.tvFeed = _view.findViewById(R.id.tvFeed);
            _view.setTag(holder);
            convertView = _view;
        }
        else
        {
            holder = (GridViewHolder) convertView.getTag();
        }

        // The listeners are replaced on every bind, not only on inflation. The anonymous classes
        // capture the final position, so a recycled cell would otherwise report the position it
        // had when first created.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null)
                    mListener.didSelectFeedItem(position);

            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(mListener != null)
                    mListener.didLongSelectFeedItem(position);
                return true;
            }
        });
        // The text is cleared first because the photo branch never sets it, and a recycled cell
        // could still show an earlier message.
        holder.tvFeed.setText("");
        if(currentElement.type.equals("message")){
            holder.llFeedImage.setVisibility(View.INVISIBLE);
            holder.llFeedText.setVisibility(View.VISIBLE);
            holder.tvFeed.setText(currentElement.dataText);
            // Message cells also load dataPic into ivFeed, so the image view is rebound on every
            // bind of either type.
            ImageLoader.getInstance().displayImage(currentElement.dataPic,holder.ivFeed, mFeedImageOptions, new SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // A null bitmap means no image was decoded, and the white background replaces
                    // whatever the placeholder options left.
                    if(loadedImage == null)
                    {
                        holder.ivFeed.setBackgroundColor(Color.WHITE);
                    }
                }

            }, new ImageLoadingProgressListener(){
                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {

                }

            });
        }else if(currentElement.type.equals("photo")){
            holder.llFeedImage.setVisibility(View.VISIBLE);
            holder.llFeedText.setVisibility(View.INVISIBLE);
            ImageLoader.getInstance().displayImage(currentElement.dataPic,holder.ivFeed, mFeedImageOptions, new SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if(loadedImage == null)
                    {
                        holder.ivFeed.setBackgroundColor(Color.WHITE);
                    }
                }

            }, new ImageLoadingProgressListener(){
                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {

                }

            });
        }

        return convertView;
    }

    /**
     * Holds the four child views looked up once per inflated cell and reused on every later bind.
     */
    static class GridViewHolder {
        LDSquareLayout llFeedImage;
        LDSquareLayout llFeedText;
        ImageView ivFeed;
        TextView tvFeed;
    }

    /**
     * Sets the click listener. Null is allowed, and taps are then ignored.
     */
    public void setListener(LDFeedGridAdapterListener listener){
        this.mListener = listener;
    }
}
