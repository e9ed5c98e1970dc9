/*
 * Hosts a draggable microphone control: dragging it sideways past a distance cancels, and dragging
 * it up past a distance locks. After attach, child 0 is the mic layout and child 1 the mic button.
 * An added invisible touch handler is the only view ViewDragHelper may capture. The drag callback
 * copies the handler's vertical position onto the two visible children, drives the lock animation
 * frame and fires listener events at most once per drag. Each release or trigger slides the
 * handler back to the origin recorded in onMeasure, and reset restores positions and flags between
 * uses.
 */
package com.zalrebex.project;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.airbnb.lottie.LottieAnimationView;
import com.zalrebex.project.bottomPanel.BottomSheet;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.signal.AVSession;
import com.zalrebex.project.managers.OrientationManager;
import com.zalrebex.project.utils.ProjectUtils;
import com.zalrebex.project.utils.UIUtils;

import java.lang.ref.WeakReference;

public class CustomViewGroup extends RelativeLayout {

    private ViewDragHelper mDragHelper;
    private View mMicButton;
    public View mMicButtonLayout;
    private View mCancleLayout;

    private View mTouchHandler;

    /**
     * These are static, so all instances share them and each constructor overwrites them. Cancel
     * is a third of the first entry of getRealSize and lock is a fifth of the second; for example,
     * 1080 and 2400 give 360 and 480.
     */
    private static int CANCEL_DISTANCE = 500;
    private static int LOCK_DISTANCE = 500;

    private int mOriginalLeft = 0;
    private int mOriginalTop = 0;

    private boolean canDrag = true;

    private boolean locked = false;

    /**
     * Count the triggers within one drag so that onLocked and onCanceled fire at most once. Both
     * return to zero when the drag helper goes idle, or on reset.
     */
    private int mLockCallCount = 0;
    private int mCancelCallCount = 0;

    private float mPreviousX;
    private float mPreviousY;

    private long mLastClickTime = 0;

    private boolean leftHandedMode = false;
    private LottieAnimationView mLockView;

    public View transparentLayout;
    public WeakReference<BottomSheet> bottomSheet;

    private OnEventListener mOnEventListener;

    /**
     * Lottie frame past which a drag counts as locked. mMaxFrame is the last frame of the lock
     * animation and the top of the frame range.
     */
    private static final int LOCK_FRAME = 45;
    private int mMaxFrame = 62;
    private boolean isRtl;

    /**
     * Size of the touch handler, also used as the unit for the transparent overlay's extra
     * margins.
     */
    private int size = ProjectUtils.dpToPx(26);

    public CustomViewGroup(Context context) {
        super(context);
        CANCEL_DISTANCE = ProjectUtils.getRealSize(getContext())[0] / 3;
        LOCK_DISTANCE = ProjectUtils.getRealSize(getContext())[1] / 5;
    }


  public   CustomViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        CANCEL_DISTANCE = ProjectUtils.getRealSize(getContext())[0] / 3;
        LOCK_DISTANCE = ProjectUtils.getRealSize(getContext())[1] / 5;
    }

    public CustomViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        CANCEL_DISTANCE = ProjectUtils.getRealSize(getContext())[0] / 3;
        LOCK_DISTANCE = ProjectUtils.getRealSize(getContext())[1] / 5;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Created on attach rather than in the constructors, because getChildAt below needs the
        // children to be present. The callback reads this view's fields directly.
        mDragHelper = ViewDragHelper.create(this, 1f, new CustomViewGroup.FantasticDragCallback(CustomViewGroup.this));
        mMicButtonLayout = getChildAt(0);
        mMicButton = getChildAt(1);

        mTouchHandler = new View(getContext());
        // Shares the mic button's LayoutParams object and sets it to 26dp, so the button and the
        // handler get the same size and placement rules.
        ViewGroup.LayoutParams params = mMicButton.getLayoutParams();
        params.width = ProjectUtils.dpToPx(26);
        params.height = ProjectUtils.dpToPx(26);

        mTouchHandler.setLayoutParams(params);
        addView(mTouchHandler);

        leftHandedMode = OrientationManager.INSTANCE.isLeftHande();
        isRtl = OrientationManager.INSTANCE.isRtl();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(transparentLayout != null){
            transparentLayout.measure(3*(size) - size/2 , 3*(size)  );
        }
        try{
            // Records the mic button's position; every slide-back and reset returns to this point.
            mOriginalLeft = mMicButton.getLeft();
            mOriginalTop = mMicButton.getTop();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if(transparentLayout != null){
            // Extends the overlay beyond this view's bounds by size + size/5 on the left and
            // right, size above and twice size below.
            transparentLayout.layout(l - (size/5+size) ,t - size,r + (size/5+size), b + 2 * size);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While dragging is allowed, every touch is taken from the children and handled in
        // onTouchEvent.
        return canDrag;
    }

    public void setOnEventListener(OnEventListener onEventListener){
        mOnEventListener = onEventListener;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Advances a smoothSlideViewTo animation frame by frame until the helper settles.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        

        // During an app call session or a GSM call, all touches are consumed with no effect.
        if(AVSession.hasActiveSession() || ZangiEngine.getInstance().getZangiMediaRoutingService().isInGSMCall()){
            return true;
        }
        MotionEventCompat.getActionMasked(event);

        float eventX = event.getX();
        float eventY = event.getY();

        if(event.getAction() == MotionEvent.ACTION_UP){
            // Called without a null check, so the listener must be set before the first touch. It
            // runs before the helper sees the up event, and therefore before the release
            // slide-back starts.
            mOnEventListener.onTouchUp();
        } else if (event.getAction() == MotionEvent.ACTION_DOWN){

            // ignore presses following the previous one within 300 ms
            if(SystemClock.elapsedRealtime() - mLastClickTime < 300){
                return false;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            mOnEventListener.onTouchDown();
        }

        // A debounced down returns above and never reaches the helper.
        mDragHelper.processTouchEvent(event);

        mPreviousX = eventX;
        mPreviousY = eventY;
        return true;
    }

    private void animateLockView(View touchedView, int top){
        // Maps the vertical offset to a lock animation frame using a step of LOCK_DISTANCE /
        // mMaxFrame, raised to 1 when it would be 0 to avoid division by zero. Example:
        // LOCK_DISTANCE 480 gives a step of 7, so an offset of 350 gives frame 50, which is above
        // LOCK_FRAME and locks. Once locked, the frame counts down from mMaxFrame.
        int res = (locked ? mMaxFrame - (top /(LOCK_DISTANCE / mMaxFrame == 0 ? 1 : LOCK_DISTANCE / mMaxFrame)) : top / (LOCK_DISTANCE / mMaxFrame == 0 ? 1 : LOCK_DISTANCE / mMaxFrame));
        System.out.println("res = " + res);
        if(mLockView != null) {
            mLockView.setFrame(res);
        }
        // mLockCallCount limits onLocked to one call per drag, even while later moves keep
        // exceeding the frame.
        if(res > LOCK_FRAME && mLockCallCount == 0){
            locked = true;
            mDragHelper.smoothSlideViewTo(touchedView, mOriginalLeft , mOriginalTop);
            if(mOnEventListener != null){
                mOnEventListener.onLocked();
            }
            invalidate();
            mLockCallCount++;
        }
    }

    public void setCanDrag(boolean canDrag){
        this.canDrag = canDrag;
    }

    public boolean canDrag(){
        return canDrag;
    }

    public void setLockView(LottieAnimationView view){
        mLockView = view;
        mLockView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click stops recording only when the lock animation is within five frames of
                // its end, which is above 57 with the default mMaxFrame of 62.
                if(mLockView.getFrame() > mMaxFrame - 5) {
                    onStopButtonClick();
                }
            }
        });
    }

    /**
     * Adds a click overlay to the bottom sheet at most once. bottomSheet must be set and still
     * referenced.
     */
    public void createTransparentLayout(){
        if(transparentLayout != null){
            return;
        }
        transparentLayout = new FrameLayout(getContext());

        transparentLayout.setBackgroundColor(Color.TRANSPARENT);
        transparentLayout.setOnClickListener((View.OnClickListener) view -> {

            // The voice send runs only when checkNumberIsBlocked returns true for the
            // conversation's number; the overlay is removed after any click.
            if (bottomSheet.get().checkNumberIsBlocked(bottomSheet.get().getConversation().getE164number())) {
                bottomSheet.get().correctMessageInput();
                bottomSheet.get().getDelegate().get().sendVoiceButtonClick();
            }

            removeTransparentLayout();
        });
        bottomSheet.get().addView(transparentLayout);
        requestLayout();
    }

    public void removeTransparentLayout(){
        if(transparentLayout != null && bottomSheet != null){
            // Removes and forgets the overlay only when it is actually a child of the bottom
            // sheet; otherwise the field keeps it.
            for(int i = 0; i < bottomSheet.get().getChildCount();i++){
                if(bottomSheet.get().getChildAt(i).equals(transparentLayout)){
                    bottomSheet.get().removeView(transparentLayout);
                    transparentLayout = null;
                    break;
                }
            }
        }
    }

    public void scaleUpMicLayout(){
        // Scales from the current scale to 3.4 over 200 ms, overshooting before settling.
        ObjectAnimator anim = UIUtils.scaleAnimation(mMicButtonLayout, mMicButtonLayout.getScaleX(), 3.4f, 200);
        anim.setInterpolator(new OvershootInterpolator());
        anim.start();

    }

    public void onStopButtonClick(){
        mOnEventListener.onStopButtonClick(mLockView);
    }

    public void scaleDownMicLayout(){
        if(mMicButtonLayout != null) {
            UIUtils.scaleAnimation(mMicButtonLayout, mMicButtonLayout.getScaleX(), 1f, 200).start();
        }
    }

    public void setCancelLayout(View view){
        mCancleLayout = view;
    }

    /**
     * Returns the mic views, touch handler and cancel layout to the recorded origin, sets the lock
     * animation to frame 0 and clears all drag flags.
     */
    public void reset(){
        mPreviousX = mPreviousY = 0;
        mLockCallCount = 0;
        mCancelCallCount = 0;
        canDrag = true;
        locked = false;

        if(mLockView != null) {
            mLockView.setFrame(0);
            mLockView.cancelAnimation();
        }
        if(mMicButton != null){
            mMicButton.setX(mOriginalLeft);
            mMicButton.setY(mOriginalTop);
        }
        if(mMicButtonLayout != null){
            mMicButtonLayout.setX(mOriginalLeft);
            mMicButtonLayout.setY(mOriginalTop);
            mMicButtonLayout.setScaleX(1f);
            mMicButtonLayout.setScaleY(1f);
        }
        if(mTouchHandler != null){
            mTouchHandler.setX(mOriginalLeft);
            mTouchHandler.setY(mOriginalTop);
        }

        if(mCancleLayout != null){
            mCancleLayout.setTranslationX(0);
            mCancleLayout.setTranslationY(0);
        }

    }

    private final class FantasticDragCallback extends ViewDragHelper.Callback {

        WeakReference<CustomViewGroup> rootRef;

        FantasticDragCallback(CustomViewGroup viewGroup) {
            rootRef = new WeakReference<>(viewGroup);
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // The handler may move only toward one side of its origin: left when RTL matches
            // left-handed mode (both or neither), right otherwise.
            if (isRtl == leftHandedMode) {
                return Math.min(mOriginalLeft, left);
            } else {
                return Math.max(left, mOriginalLeft);
            }
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Keeps top between -LOCK_DISTANCE and the origin, so vertical moves are upward only.
            return Math.min(mOriginalTop, Math.max(top,  -LOCK_DISTANCE));
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the invisible handler is captured; the visible mic views follow it through
            // onViewPositionChanged.
            return child == mTouchHandler ? canDrag : false;
        }

        @Override
        public void onViewDragStateChanged(int state) {
            super.onViewDragStateChanged(state);
            // Idle means the drag and any slide-back have ended, so the next drag may fire
            // onLocked and onCanceled again.
            if(state == ViewDragHelper.STATE_IDLE){
                mLockCallCount = 0;
                mCancelCallCount = 0;
                locked = false;
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            // Every release returns the handler to the origin; computeScroll drives the slide.
            mDragHelper.smoothSlideViewTo(releasedChild, mOriginalLeft, mOriginalTop);
            invalidate();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, final int top, int dx, int dy) {
            // Only Y is copied to the visible mic views; horizontal movement shows through the
            // cancel layout instead.
            mMicButton.setY(top);
            mMicButtonLayout.setY(top);
            if(mLockView != null) {
                if(locked) {
                    // While locked, the lock view sits 20dp lower than the drag offset.
                    mLockView.setTranslationY(top - mOriginalTop + ProjectUtils.dpToPx(20));
                } else {
                    mLockView.setTranslationY(top - mOriginalTop);
                }
                animateLockView(changedView, Math.abs(top - mOriginalTop));
                if(mCancleLayout != null) {
                    // The cancel layout follows the handler only when a lock view has been set.
                    mCancleLayout.setTranslationX(left);
                }
            }

            // Compares the handler's absolute left, not its offset from the origin, with
            // CANCEL_DISTANCE. Example: with CANCEL_DISTANCE at 360, a left of 361 slides the
            // handler back and fires onCanceled once.
            if(Math.abs(left) > CANCEL_DISTANCE && mCancelCallCount == 0){
                mDragHelper.smoothSlideViewTo(changedView, mOriginalLeft, mOriginalTop);
                invalidate();
                if(mOnEventListener != null) {
                    mOnEventListener.onCanceled();
                }
                mCancelCallCount++;
            }
        }

    }

    /**
     * onTouchDown, onTouchUp and onStopButtonClick are invoked without null checks; onLocked and
     * onCanceled are checked first.
     */
    public interface OnEventListener{
        void onTouchDown();
        void onTouchUp();
        void onCanceled();
        void onLocked();
        void onViewDragStateChanged(int state);
        void onStopButtonClick(LottieAnimationView stopButton);
    }
}
