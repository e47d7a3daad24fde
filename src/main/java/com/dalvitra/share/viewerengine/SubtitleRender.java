/*
 * Renderer that passes the GLSurfaceView surface callbacks on to a SubtitleDraw and draws it each
 * frame. Drawing starts only once setDrawBuffer has delivered the first image. Every frame then
 * sleeps sleep_time milliseconds to slow the render loop.
 */
package com.dalvitra.share.viewerengine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SubtitleRender implements GLSurfaceView.Renderer {
	
	
	public SubtitleRender(Context context, int sleep_time){
		m_SubtitleDraw = new SubtitleDraw();
		prevTime = 0;
		startDisplay = 0;
		this.sleep_time = sleep_time;
		this.context = context;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		
		// Before the first setDrawBuffer call nothing is drawn, not even a clear.
		if(startDisplay == 1){
			long beforeTime = System.currentTimeMillis();
			
			m_SubtitleDraw.draw(gl);
			
			long passedTime = System.currentTimeMillis() - beforeTime;
			
			// Logs the draw time at most once every 10 seconds.
			if(beforeTime-prevTime>log_write_time){
				Log.d("OpenGl", "passedTime : "+passedTime);
				prevTime = beforeTime;	
			}
			
			
		}
		// Sleeps even before display starts; an interruption is ignored and the frame ends early.
		try {
			Thread.sleep(sleep_time);
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		m_SubtitleDraw.TexChange(gl, width, height);
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		m_SubtitleDraw.TexCreate(gl, context);
	}
	
	public void setDrawBuffer(int sw, int sh, int x, int y, int w, int h, float displayY, byte[] buffer){
		startDisplay = 1;
		m_SubtitleDraw.setDrawBuffer(sw, sh, x, y, w, h, displayY, buffer);
	}
	
	private SubtitleDraw m_SubtitleDraw = null;
	private Context context;
	
	private long prevTime = 0;
	private static final int log_write_time = 10*1000;
	
	private int sleep_time = 0;
	private int startDisplay = 0;
}
