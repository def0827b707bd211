/*
 * Draws a square view whose foreground image is revealed as a pie wedge that grows clockwise from
 * the top while a countdown runs. start queues a message to the private handler, which records the
 * start time on the first tick and then every 50 ms sets mProgress to elapsed time over duration
 * and redraws. When the duration passes, progress drops to 0 and the timeout listener is called.
 * stop cancels pending ticks, queues a reset and returns the milliseconds elapsed since the start.
 */
package com.solvira.math.calculations;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import java.lang.ref.WeakReference;

public class TimerWidget extends View {

	private static final int MSG_ANIMATE = 1;
	private static final int MSG_STOP_ANIMATION = 2;
	private static final int TIMER_ANIMATION_DELAY = 50;
	
	private ITimeoutListener mListener;
	private TimerHandler mTimerHandler;

	private Resources mResources;

	private int mDuration;
	private Drawable mFgDrawable;
	private Paint mPaint;
	private RectF mRect;
	private RectF mRectArc;
	private Bitmap mFgBitmap;
	private float mProgress;
	
	/**
	 * Called on the UI thread from the handler once the full duration has passed.
	 */
	public static interface ITimeoutListener {
		void onTimeout(TimerWidget w);
	}
	
	public TimerWidget(Context context) {
		this(context, null);
	}

	public TimerWidget(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TimerWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mDuration = 5000; // default value
		mTimerHandler = new TimerHandler(this);

		mResources = context.getResources();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimerWidget, defStyle, 0);

		setForeground(a.getDrawable(R.styleable.TimerWidget_foreground));
		// Both the attribute default and the field default are 5000 ms.
		setDuration(a.getInt(R.styleable.TimerWidget_duration, 5000));

		a.recycle();
		
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// CLEAR mode makes anything drawn with this paint erase the pixels under it.
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		//TODO: how about background?
	}
	
	public void setDuration(int millis) {
		mDuration = millis;
	}
	
	@Override
	public void setForeground(Drawable d) {
		mFgDrawable = d;
	}

	public void setForegroundResource(int resid) {
		Drawable d = null;
		if (resid != 0) {
			d = mResources.getDrawable(resid);
		}

		setForeground(d);
	}

	@Override
	public Drawable getForeground() {
		return mFgDrawable;
	}

	public int getDuration() {
		return mDuration;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// The size is the smaller of the offered measurements and the drawable's minimum size,
		// forced square; with no foreground it is 0 by 0.
		int wWanted  = getMeasuredWidth();
		int hWanted = getMeasuredHeight();
		
		int w = 0, h = 0;
		if (mFgDrawable != null) {
			w = Math.min(wWanted, mFgDrawable.getMinimumWidth());
			h = Math.min(hWanted, mFgDrawable.getMinimumHeight());
		}
		
		int size = Math.min(w, h);
		setMeasuredDimension(size, size);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (mFgDrawable != null && w > 0 && h > 0) {
			// The drawable is rendered once per size into a bitmap, so onDraw only copies it.
			mFgBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					
			Canvas staticCanvas = new Canvas(mFgBitmap);
			mFgDrawable.setBounds(0, 0, w, h);
			mFgDrawable.draw(staticCanvas);
			this.mRect = new RectF(0, 0, w, h);
			// The arc's oval extends half the size beyond each edge, so its radius equals the full
			// width and a cleared wedge reaches the square's corners.
			this.mRectArc = new RectF(-0.5F * w, -0.5F * h, 1.5F * w, 1.5F * h);
		}
	}
	
	public void setTimeoutListener(ITimeoutListener l) {
		mListener = l;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (mFgBitmap != null) {
			// 12 = HAS_ALPHA_LAYER_SAVE_FLAG | FULL_COLOR_LAYER_SAVE_FLAG
			canvas.saveLayer(mRect, null, 12);
			canvas.drawBitmap(mFgBitmap, 0, 0, null);
			
			// Rotating 270 degrees about the centre moves the arc's zero angle from three o'clock
			// to twelve o'clock.
			canvas.rotate(270, mRect.right/2, mRect.bottom/2);
			// Erases from 360*progress round to the top, leaving the wedge from twelve o'clock
			// clockwise visible; at 0.25 the quarter up to three o'clock shows, and at 0 the whole
			// image is cleared.
			canvas.drawArc(mRectArc, 360 * mProgress, 360 * (1 - mProgress), true, mPaint);
		}
	}

	public void start() {
		// The reset message is sent immediately and the first tick is delayed, so the previous
		// start time is cleared before the new run records its own.
		stop();
		mTimerHandler.sendEmptyMessageDelayed(MSG_ANIMATE, TIMER_ANIMATION_DELAY);
	}

	public int stop() {
		mTimerHandler.removeMessages(MSG_ANIMATE);
		mTimerHandler.sendEmptyMessage(MSG_STOP_ANIMATION);
		
		// Read before the queued reset runs, so it still holds the current run's start; 0 if no
		// tick has yet recorded one.
		long elapsed = mTimerHandler.mStartTs != 0L ? 
				AnimationUtils.currentAnimationTimeMillis() - mTimerHandler.mStartTs : 0;
		return (int) elapsed;
	}

	/**
	 * A weak reference keeps queued messages from holding the view alive; a message that comes
	 * after the view was collected does nothing.
	 */
	private static class TimerHandler extends Handler {

		WeakReference<TimerWidget> mTimer;
		/**
		 * 0 means no start time recorded yet; the first tick sets it instead of computing
		 * progress.
		 */
		long mStartTs = 0;
		
		TimerHandler(TimerWidget timer) {
			mTimer = new WeakReference<TimerWidget>(timer);
		}

		@Override
		public void handleMessage(Message msg) {
			TimerWidget timer = mTimer.get();
			if (timer == null)
				return;
			long ts = AnimationUtils.currentAnimationTimeMillis();
			
			switch (msg.what) {
			case MSG_ANIMATE:
				if (0 == this.mStartTs) {
					this.mStartTs = ts;
				} else {
					// For example a 5000 ms duration and 2500 ms elapsed gives 0.5.
					timer.mProgress = (float)(ts - this.mStartTs) / timer.mDuration;
				}

				// The start time is left in place after a timeout, so a later stop still reports
				// the time since start.
				if (ts > this.mStartTs + timer.mDuration) {
					timer.mProgress = 0;
					if (timer.mListener != null) {
						timer.mListener.onTimeout(timer);
					}
				} else {
					this.sendEmptyMessageDelayed(MSG_ANIMATE, TIMER_ANIMATION_DELAY);
				}
				break;
			case MSG_STOP_ANIMATION:
				this.mStartTs = 0;
				timer.mProgress = 0;
				break;
			}
			
			timer.invalidate();						
		}
	};
	
}
