package com.pritabex.common.ui.pulltorefreshview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pritabex.R;

/**
 * A ListView with pull-to-refresh at the top and load-more at the bottom.
 *
 * Pulling down from the top shows the refresh header; releasing it past its full height calls
 * IXListViewListener.onRefresh(), and the header stays until stopRefresh(). The header is drawn in
 * the list's top padding (in the view's overlay), not added as a list header, so list positions
 * stay equal to adapter positions: callers map a position to a row with
 * position - getFirstVisiblePosition().
 *
 * The load-more footer is a list footer (after the adapter's items, so it shifts nothing). A click
 * on it, scrolling the list to its end, or dragging up at the end and releasing calls
 * IXListViewListener.onLoadMore(), until stopLoadMore().
 */
public class LDRefreshListView extends ListView implements AbsListView.OnScrollListener {

    public interface IXListViewListener {
        public void onRefresh();

        public void onLoadMore();
    }

    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_LOADING = 2;

    /** The header moves this many times slower than the finger. */
    private static final float PULL_RATIO = 1.8f;
    private static final int RESET_DURATION = 250;

    private IXListViewListener mListener;
    private OnScrollListener mScrollListener;
    private int mScrollState = SCROLL_STATE_IDLE;

    // header
    private View mHeaderView;
    private TextView mHeaderHintView;
    private TextView mHeaderTimeView;
    private ImageView mHeaderArrow;
    private View mHeaderProgress;
    private int mHeaderHeight;
    /** How much of the header shows: the list's top padding beyond its own. */
    private int mVisibleHeight;
    private int mBaseTopPadding;
    private ValueAnimator mResetAnimator;
    private boolean mEnablePullRefresh = true;
    private boolean mPullRefreshing;

    // footer
    private View mFooterContent;
    private TextView mFooterHintView;
    private View mFooterProgress;
    private boolean mEnablePullLoad;
    private boolean mPullLoading;
    private boolean mFooterReady;

    // touch
    private float mLastY;
    /** True while a finger drags the header; the list itself does not take those moves. */
    private boolean mPulling;

    public LDRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public LDRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LDRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        super.setOnScrollListener(this);
        mBaseTopPadding = getPaddingTop();

        mHeaderView = View.inflate(context, R.layout.view_xlistview_header, null);
        mHeaderHintView = mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
        mHeaderTimeView = mHeaderView.findViewById(R.id.xlistview_header_time);
        mHeaderArrow = mHeaderView.findViewById(R.id.xlistview_header_arrow);
        mHeaderProgress = mHeaderView.findViewById(R.id.xlistview_header_progressbar);
        mHeaderView.setVisibility(View.INVISIBLE);
        getOverlay().add(mHeaderView);

        View footer = View.inflate(context, R.layout.view_xlistview_footer, null);
        mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
        mFooterHintView = footer.findViewById(R.id.xlistview_footer_hint_textview);
        mFooterProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
        mFooterContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        // Added before any adapter; hidden until load-more is enabled.
        addFooterView(footer, null, false);
        setPullLoadEnable(false);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        if (!enable && !mPullRefreshing) {
            setVisibleHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        if (enable) {
            mPullLoading = false;
            setFooterState(STATE_NORMAL);
            mFooterContent.setVisibility(View.VISIBLE);
        } else {
            mFooterContent.setVisibility(View.GONE);
        }
    }

    /** Ends a refresh: the header goes back up. */
    public void stopRefresh() {
        if (mPullRefreshing) {
            mPullRefreshing = false;
            setHeaderState(STATE_NORMAL);
            resetHeaderHeight();
        }
    }

    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
            setFooterState(STATE_NORMAL);
        }
    }

    /** Shows when the list was last refreshed, under the header's hint. */
    public void setRefreshTime(String time) {
        mHeaderTimeView.setText(time);
        layoutHeader();
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // This list listens itself and passes the calls on.
        mScrollListener = l;
    }

    private void startRefresh() {
        mPullRefreshing = true;
        setHeaderState(STATE_LOADING);
        if (mListener != null)
            mListener.onRefresh();
    }

    private void startLoadMore() {
        if (!mEnablePullLoad || mPullLoading)
            return;
        mPullLoading = true;
        setFooterState(STATE_LOADING);
        if (mListener != null)
            mListener.onLoadMore();
    }

    private void setHeaderState(int state) {
        mHeaderArrow.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
        mHeaderArrow.setRotation(state == STATE_READY ? 180f : 0f);
        mHeaderProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
        if (state == STATE_READY)
            mHeaderHintView.setText(R.string.xlistview_header_hint_ready);
        else if (state == STATE_LOADING)
            mHeaderHintView.setText(R.string.xlistview_header_hint_loading);
        else
            mHeaderHintView.setText(R.string.xlistview_header_hint_normal);
        layoutHeader();
    }

    private void setFooterState(int state) {
        mFooterReady = state == STATE_READY;
        mFooterProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
        mFooterHintView.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
        mFooterHintView.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready
                : R.string.xlistview_footer_hint_normal);
    }

    private void setVisibleHeight(int height) {
        mVisibleHeight = Math.max(0, height);
        setPadding(getPaddingLeft(), mBaseTopPadding + mVisibleHeight, getPaddingRight(), getPaddingBottom());
        layoutHeader();
    }

    /** Measures the header and puts it right above the list's first row. */
    private void layoutHeader() {
        int width = getWidth();
        if (width == 0)
            return;
        mHeaderView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mHeaderHeight = mHeaderView.getMeasuredHeight();
        int bottom = mBaseTopPadding + mVisibleHeight;
        mHeaderView.layout(0, bottom - mHeaderHeight, width, bottom);
        mHeaderView.setVisibility(mVisibleHeight > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /** Back to no header, or to the full header while a refresh runs. */
    private void resetHeaderHeight() {
        int target = mPullRefreshing ? Math.min(mVisibleHeight, mHeaderHeight) : 0;
        if (mResetAnimator != null)
            mResetAnimator.cancel();
        mResetAnimator = ValueAnimator.ofInt(mVisibleHeight, target);
        mResetAnimator.setDuration(RESET_DURATION);
        mResetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setVisibleHeight((Integer) animation.getAnimatedValue());
            }
        });
        mResetAnimator.start();
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    private boolean isFooterShown() {
        return mEnablePullLoad && getLastVisiblePosition() == getCount() - 1;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutHeader();
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // While the header is pulled the top padding grows; ListView keeps its rows where they
        // were, so move them down to stay right under the header.
        if (mPulling && getFirstVisiblePosition() == 0 && getChildCount() > 0) {
            int delta = getPaddingTop() - getChildAt(0).getTop();
            if (delta > 0) {
                for (int i = 0; i < getChildCount(); i++)
                    getChildAt(i).offsetTopAndBottom(delta);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
            mLastY = ev.getRawY();
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE: {
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                if (mEnablePullRefresh && (mPulling || (deltaY > 0 && isAtTop()))) {
                    if (!mPulling) {
                        // The list stops tracking this gesture (no scroll, click or long press).
                        mPulling = true;
                        if (mResetAnimator != null)
                            mResetAnimator.cancel();
                        cancelListTouch(ev);
                    }
                    setVisibleHeight(mVisibleHeight + (int) (deltaY / PULL_RATIO));
                    if (!mPullRefreshing)
                        setHeaderState(mVisibleHeight > mHeaderHeight ? STATE_READY : STATE_NORMAL);
                    return true;
                }
                // Dragging up with the footer in view readies a load for the release.
                if (!mPullLoading && deltaY != 0 && isFooterShown() && getCount() > 1)
                    setFooterState(deltaY < 0 ? STATE_READY : STATE_NORMAL);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPulling) {
                    mPulling = false;
                    if (!mPullRefreshing && mVisibleHeight > mHeaderHeight)
                        startRefresh();
                    resetHeaderHeight();
                    return true;
                }
                if (mFooterReady && !mPullLoading) {
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && isFooterShown())
                        startLoadMore();
                    else
                        setFooterState(STATE_NORMAL);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void cancelListTouch(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;
        if (mScrollListener != null)
            mScrollListener.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Scrolling (not a layout pass) that reaches the footer loads the next page.
        if (mScrollState != SCROLL_STATE_IDLE && !mPullLoading && totalItemCount > 1
                && firstVisibleItem + visibleItemCount >= totalItemCount && isFooterShown())
            startLoadMore();
        if (mScrollListener != null)
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }
}
