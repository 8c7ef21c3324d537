/*
 * A GL surface that hands frame drawing to the native cadmini library. The constructor sets the
 * renderer, onSurfaceChanged creates the native renderer at the surface size, and onDrawFrame
 * draws through it.
 */
package com.melsalio.views;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.opendesign.android.cadmini;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

//图纸画布: 在 GL 线程上通过 cadmini 绘制
public class ViewRender extends GLSurfaceView implements GLSurfaceView.Renderer
{
	public ViewRender(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setRenderer(this);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		cadmini.createRenderer(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		cadmini.renderFrame();
	}

	//图纸打开后: 绘制并通知界面 1003 载入完成, 1002 渲染失败
	public void openFileFinish()
	{
		requestRender();
		// cadmini.isOpen is read on the GL thread, where the renderer runs, and the broadcast is
		// sent from there.
		queueEvent(new Runnable()
		{
			public void run()
			{
				Intent intent = new Intent("com.melsalio.SQ.BROADCAST_MESSAGE");
				intent.putExtra("com.melsalio.SQ.BroadcastActivity.BROADCAST_TYPE",
						cadmini.isOpen() ? 1003 : 1002);
				getContext().sendBroadcast(intent);
			}
		});
	}
}
