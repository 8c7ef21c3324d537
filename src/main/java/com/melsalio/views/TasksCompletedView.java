/*
 * Circular progress indicator. setProgress stores a percent and asks for a redraw from any thread.
 * onDraw paints a grey full ring, a blue arc for the percent, and the percent text centred.
 */
package com.melsalio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

//圆环进度: 灰色底环, 蓝色弧表示进度, 中间显示百分比
public class TasksCompletedView extends View
{
	private int mProgress = 0; // 0..100
	private Paint mRingPaint;
	private Paint mTextPaint;
	private RectF mOval = new RectF();

	public TasksCompletedView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(6 * density);
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(0xFF212121);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(16 * density);
	}

	//可在非 UI 线程调用
	public void setProgress(int progress)
	{
		mProgress = progress;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// Example: a 200x160 px view at density 2 has stroke 12, centre (100, 80) and radius
		// 80-12=68, which keeps the stroke inside the view.
		float r = Math.min(cx, cy) - mRingPaint.getStrokeWidth();
		mOval.set(cx - r, cy - r, cx + r, cy + r);
		mRingPaint.setColor(Color.LTGRAY);
		canvas.drawCircle(cx, cy, r, mRingPaint);
		mRingPaint.setColor(0xFF1E90FF);
		// The arc starts at 12 o'clock (-90 degrees) and sweeps clockwise, so 25 gives 90 degrees;
		// 360f keeps the product in float.
		canvas.drawArc(mOval, -90, 360f * mProgress / 100, false, mRingPaint);
		// ascent is negative, so this puts the middle of the text on cy.
		float ty = cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
		canvas.drawText(mProgress + "%", cx, ty, mTextPaint);
	}
}
