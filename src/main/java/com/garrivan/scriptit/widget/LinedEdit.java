/*
 * Extends EditText into a code editor that draws 1-based line numbers in a left gutter, highlights
 * the caret's line and runs its own fling scrolling. Each onDraw sizes the gutter to the digit
 * count of the line count, recomputes the scroll limits and the visible line range, then lets
 * EditText draw the text. Touches go to EditText first, then to a GestureDetector whose callbacks
 * start Scroller flings that computeScroll applies. Listeners hear the scroll direction on drags,
 * on scroll end and on caret moves, plus one notice after each size change.
 */
package com.garrivan.scriptit.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Scroller;

public class LinedEdit extends EditText implements View.OnKeyListener, GestureDetector.OnGestureListener {
    public interface OnScrollChangedListener {
        public void onScrollChanged(int direction);
    }

    public interface OnSizeRedrawListener {
        public void onSizeRedraw();
    }

    /**
     * Milliseconds between checks for scroll end. Each drag event restarts the delay, so
     * completion comes at least this long after the last drag.
     */
    private static final int SCROLL_DELAY = 125;
    private static final int LEFT_PADDING_WIDTH = 2; //In digits.
    private static final int PADDING_WIDTH = 6; //In density-independent pixels.

    private Scroller mScroller;
    private GestureDetector mGestureDetector;
    private WindowManager mWindowManager;
    private int mRotation;
    private Rect mDrawingRect;
    private Point mScrollMax;
    private Paint mPaintNumbers;
    private Paint mPaintHighlight;
    private Rect mLineBounds;
    private int mLineCount;
    private int mLeftPadding;
    private int mPadding;
    /**
     * Sign of the last vertical drag distance: 1 toward later lines, -1 toward earlier ones, 0
     * before any drag.
     */
    private int mScrollDirection;
    /**
     * Visible first and last layout lines, refreshed on each draw and read by onScroll to stop
     * drags at either end.
     */
    private int mFirst;
    private int mLast;
    /**
     * True once the size-redraw listener has been told about the current size. Size changes, a new
     * listener and resetSizeRedraw clear it.
     */
    private boolean mSizeRedrawInvoked = false;
    private OnSizeRedrawListener mOnSizeRedrawListener = null;
    private OnScrollChangedListener mOnScrollChangedListener = null;
    /**
     * Set when a touch stopped a running fling, so the tap that ends that touch is reported
     * handled and restores long-click.
     */
    private boolean mScrollTouchStop = false;
    private boolean mCanHighlight = true;

    public LinedEdit(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayerType(LAYER_TYPE_SOFTWARE, null);

        mGestureDetector = new GestureDetector(getContext(), this);
        mScroller = new Scroller(getContext());
        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        mRotation = mWindowManager.getDefaultDisplay().getRotation();
        mDrawingRect = new Rect();
        mLineBounds = new Rect();
        mScrollMax = new Point();
        mPaintNumbers = new Paint();
        mPaintNumbers.setTypeface(Typeface.MONOSPACE);
        mPaintNumbers.setAntiAlias(true);
        mPaintHighlight = new Paint();
        mPaintHighlight.setStyle(Paint.Style.STROKE);
        // 6 dp in pixels, so 12 px at density 2.0. It is the top, right and bottom padding and
        // extra room in the scroll limits.
        mPadding = (int) (PADDING_WIDTH * context.getResources().getDisplayMetrics().density);
        // -1 matches no real count or width, so the first draw must size the gutter.
        mLineCount = -1;
        mLeftPadding = -1;
        mScrollDirection = 0;

        // changeTheme takes scaled pixels, and getTextSize gives pixels.
        changeTheme(Color.TRANSPARENT, Color.GRAY, Color.WHITE, Color.DKGRAY, Paint.Style.FILL, Math.round(getTextSize() / getResources().getDisplayMetrics().scaledDensity), true);
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int rotation = mWindowManager.getDefaultDisplay().getRotation();

        // Both branches re-arm the size-redraw notice; the rotation check only keeps mRotation
        // current.
        if(mRotation != rotation) {
            mRotation = rotation;
            mSizeRedrawInvoked = false;
        } else {
            mSizeRedrawInvoked = false;
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Layout layout = getLayout();

        if (layout != null) {
            int lineCount = getLineCount();

            if(lineCount != mLineCount) {
                mLineCount = lineCount;
                // Digits of the largest line number plus LEFT_PADDING_WIDTH spare: 150 lines gives
                // floor(2.18)+2 = 4, so with a 10 px "0" the gutter is 40 px. The compound *=
                // truncates the float product back to int.
                int leftPadding = (int) (Math.floor(Math.log10(lineCount)) + LEFT_PADDING_WIDTH);
                leftPadding *= mPaintNumbers.measureText("0");

                // setPadding forces a new layout, so it is skipped when the pixel width is
                // unchanged, as when going from 150 to 151 lines.
                if(mLeftPadding != leftPadding) {
                    mLeftPadding = leftPadding;
                    setPadding(mLeftPadding, mPadding, mPadding, mPadding);
                }
            }

            // The drawing rect is in scrolled coordinates, so its left edge keeps the numbers at
            // the visible left side during horizontal scrolling.
            getDrawingRect(mDrawingRect);

            int scrollX = getScrollX();
            int scrollY = getScrollY();

            mScrollMax.x = 0;

            getLineBounds(lineCount - 1, mLineBounds);
            // Vertical limit: how far the last line's bottom plus padding reaches past the view
            // height, or 0 when the text fits.
            mScrollMax.y = Math.max(mLineBounds.bottom + mPadding - mDrawingRect.height(), 0);

            mFirst = layout.getLineForVertical(scrollY);
            mLast = layout.getLineForVertical(scrollY + getHeight());

            int editLine = getLine();
            int maxWidth = mDrawingRect.width() - (mLeftPadding + mPadding);

            for (int i = mFirst; i <= mLast; i++) {
                int baseline = getLineBounds(i, mLineBounds);

                // The bar is shifted by scrollX and its right edge set to the visible width minus
                // right padding, so it follows horizontal scrolling.
                if (mCanHighlight && i == editLine) {
                    mLineBounds.left += scrollX;
                    mLineBounds.right = scrollX + mDrawingRect.width() - (getPaddingRight() + 1);
                    canvas.drawRect(mLineBounds, mPaintHighlight);
                }

                // Drawn on each line's baseline so the number lines up with its text.
                canvas.drawText(Integer.toString(i + 1), mDrawingRect.left, baseline, mPaintNumbers);

                int lineWidth = (int) layout.getLineWidth(i);

                // Only visible lines raise the horizontal limit: with maxWidth 500, a 620 px line
                // and 12 px padding it becomes 132.
                if (lineWidth > maxWidth) {
                    mScrollMax.x = Math.max(mScrollMax.x, lineWidth - maxWidth + mPadding);
                }
            }

            // Notifies once per size change or resetSizeRedraw, on the first draw that has a
            // layout. setPadding above drops the layout until super.onDraw rebuilds it.
            if (!mSizeRedrawInvoked && mOnSizeRedrawListener != null && getLayout() != null) {
                mSizeRedrawInvoked = true;
                mOnSizeRedrawListener.onSizeRedraw();
            }
        }

        // Text, caret and selection are drawn over the gutter numbers and the highlight.
        super.onDraw(canvas);
    }

    /**
     * textSize is in scaled pixels, as TextView.setTextSize(float) takes it. The number paint
     * copies the resulting pixel size so the numbers match the text.
     */
    public final void changeTheme(int backgroundColor, int numberColor, int textColor, int highlightColor, Paint.Style style, int textSize, boolean canHighlight) {
        mCanHighlight = canHighlight;
        setBackgroundColor(backgroundColor);
        setTextColor(textColor);
        setHorizontallyScrolling(true);
        setTypeface(Typeface.MONOSPACE);
        setTextSize(textSize);
        mPaintNumbers.setTextSize(getTextSize());
        mPaintNumbers.setColor(numberColor);
        mPaintHighlight.setStyle(style);
        mPaintHighlight.setColor(highlightColor);
        mCanHighlight = canHighlight;
        // The digit width may have changed, so the next draw resizes the gutter.
        mLineCount = -1; //Invalidate.
        postInvalidate();
        refreshDrawableState();
    }

    /**
     * Layout line holding the selection start, or -1 when there is no selection or no layout yet.
     */
    public final int getLine() {
        int line = -1;
        int selection = this.getSelectionStart();

        if (selection != -1) {
            if (getLayout() != null) {
                line = getLayout().getLineForOffset(selection);
            }
        }

        return line;
    }

    public final void setLine(int value) {
        if (value < 0) {
            value = 0;
        }

        if (value > this.getLineCount() - 1) {
            value = this.getLineCount() - 1;
        }

        int offset = getLayout().getLineStart(value);

        this.setSelection(offset);
    }

    /**
     * Both setSelection overloads notify the scroll listener with direction 0 after the caret
     * moves.
     */
    @Override
    public final void setSelection(int start, int stop) {
        super.setSelection(start, stop);

        if (mOnScrollChangedListener != null) {
            mOnScrollChangedListener.onScrollChanged(0);
        }
    }

    @Override
    public final void setSelection(int index) {
        super.setSelection(index);

        if (mOnScrollChangedListener != null) {
            mOnScrollChangedListener.onScrollChanged(0);
        }
    }

    /**
     * Treats the keyboard as shown whenever the visible window frame's bottom differs from the
     * display height.
     */
    public final boolean isSoftKeyboardVisible() {
        int screenHeight = mWindowManager.getDefaultDisplay().getHeight();
        Rect visibleFrame = new Rect();
        getWindowVisibleDisplayFrame(visibleFrame);
        return (visibleFrame.bottom != screenHeight);
    }

    @Override
    public final void computeScroll() {
        // Advances a running fling by one step. scrollTo invalidates the view, which leads to the
        // next call until the Scroller finishes.
        if (mScroller != null) {
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            }
        } else {
            super.computeScroll();
        }
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // EditText gets the touch first so caret placement and selection still work; the gesture
        // detector's result is returned.
        super.onTouchEvent(event);

        if (mGestureDetector != null) {
            return mGestureDetector.onTouchEvent(event);
        } else {
            return true;
        }
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        // A touch during a fling stops it, drops the pending completion check and disables
        // long-click, so this touch does not start a long press.
        if (!mScroller.isFinished()) {
            cancelScrollCompletion();
            mScroller.forceFinished(true);
            setLongClickable(false);
            mScrollTouchStop = true;
        }

        return true;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        boolean handled = false;

        // Only the tap that ends a fling-stopping touch is handled here.
        if (mScrollTouchStop) {
            if (!isSoftKeyboardVisible()) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }

            setLongClickable(true);
            mScrollTouchStop = false;
            handled = true;
        }

        return handled;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        //Nothing.
    }

    @Override
    public void onLongPress(MotionEvent e) {
        //Nothing.
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if ((Math.abs(distanceY) < Math.abs(distanceX)) || (distanceY < 0 && mFirst == 0) || (distanceY > 0 && mLast == mLineCount - 1)) {
            return true;
        }

        cancelScrollCompletion();
        mHandler.postDelayed(scrollCompletionRunnable, SCROLL_DELAY);
        mScrollDirection = (int)Math.signum(distanceY);

        if (mOnScrollChangedListener != null) {
            mOnScrollChangedListener.onScrollChanged(mScrollDirection);
        }

        return true;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (mScroller != null) {
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                // Flings only along the dominant axis, inside 0..mScrollMax from the last draw.
                // Velocity is negated because the scroll offset moves opposite to the finger.
                mScroller.fling(getScrollX(), getScrollY(), -(int) velocityX, 0, 0, mScrollMax.x, 0, mScrollMax.y);
            } else {
                mScroller.fling(getScrollX(), getScrollY(), 0, -(int) velocityY, 0, mScrollMax.x, 0, mScrollMax.y);
            }
        }

        return true;
    }

    /**
     * Posts the completion check so that cancelScrollCompletion can remove it.
     */
    private final Handler mHandler = new Handler();
    private final Runnable scrollCompletionRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls until the fling ends, then restores long-click and reports the last drag
            // direction once more.
            if (!mScroller.isFinished()) {
                // On mHandler, so that cancelScrollCompletion removes it too.
                mHandler.postDelayed(this, SCROLL_DELAY);
            } else {
                removeCallbacks(this);
                setLongClickable(true);

                if (mOnScrollChangedListener != null) {
                    mOnScrollChangedListener.onScrollChanged(mScrollDirection);
                }
            }
        }
    };

    private void cancelScrollCompletion() {
        mHandler.removeCallbacks(scrollCompletionRunnable);
    }

    public final void setOnSizeRedrawListener(OnSizeRedrawListener l) {
        // Re-arms the notice so a new listener is told on the next draw.
        mSizeRedrawInvoked = false;
        mOnSizeRedrawListener = l;
    }

    public final void setOnScrollChangedListener(OnScrollChangedListener l) {
        mOnScrollChangedListener = l;
    }

    /**
     * Makes the next draw send the size-redraw notice again.
     */
    public final void resetSizeRedraw() {
        mSizeRedrawInvoked = false;
        postInvalidate();
        refreshDrawableState();
    }

    public final boolean isScrolling() {
        return !mScroller.isFinished();
    }

    /**
     * Both values come from the most recent onDraw.
     */
    public final int getFirstLine() {
        return mFirst;
    }

    public final int getLastLine() {
        return mLast;
    }
}
