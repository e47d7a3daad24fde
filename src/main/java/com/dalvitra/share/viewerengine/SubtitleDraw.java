/*
 * Draws one subtitle image as a textured quad with OpenGL ES 1.0, keeping two slots so a new image
 * is prepared in one while the other is displayed. TexCreate allocates a single 1024x256 RGBA
 * texture, and TexChange records the surface size; positions use an 800x480 default until
 * TexChange runs. setDrawBuffer validates an image, converts its pixel rectangle to normalized
 * device coordinates, fills the inactive slot and switches bufferID. draw uploads the current
 * slot's pixels into the texture's corner and renders the quad.
 */
package com.dalvitra.share.viewerengine;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class SubtitleDraw {
	
	/**
	 * Each pass clears slot i, then setDrawBuffer fills the other slot with the 8x8 placeholder.
	 * After two passes bufferID is back at 0 and slot 0 holds the placeholder, placed using the
	 * default 800x480 screen size.
	 */
	public SubtitleDraw(){

		byte[] indices = { 0, 1, 3, 0, 3, 2 };
		vertexBuffer = new FloatBuffer[BUFFER_NUM];
		textureBuffer = new FloatBuffer[BUFFER_NUM];
		imgBuffer = new ByteBuffer[BUFFER_NUM];
		imgValuable = new int[BUFFER_NUM];
		imgWidth = new int[BUFFER_NUM];
		imgHeight = new int[BUFFER_NUM];
		imgPosX = new int[BUFFER_NUM];
		imgPosY = new int[BUFFER_NUM];
		
		bufferID = 0;
		vacantColors = InitVacantColors();		
 
		for(int i=0; i<BUFFER_NUM; i++){
			vertexBuffer[i] = null;
			textureBuffer[i] = null;
			imgBuffer[i] = null;
			imgValuable[i] = 0;
			imgWidth[i] = 0;
			imgHeight[i] = 0;
			imgPosX[i] = 0;
			imgPosY[i] = 0;
			setDrawBuffer(screenWidth, screenHeight, 0, 0, VACANT_WIDTH, VACANT_HEIGHT, 1.f, vacantColors);
		}
		
		// The indices form two triangles, 0-1-3 and 0-3-2, covering the quad in the corner order
		// used by vertices.
		this.indices = indices;
		indexBuffer = ByteBuffer.allocateDirect(indices.length);
		indexBuffer.put(indices);
		indexBuffer.position(0);
	}
	
	public void TexCreate(GL10 gl, Context mContext) {
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,GL10.GL_FASTEST);
		gl.glClearColor(0, 0, 0, 0);
		gl.glShadeModel(GL10.GL_SMOOTH);
		
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		
		gl.glGenTextures(textures.length, textures, 0);
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_CLAMP_TO_EDGE);

		// Allocates storage only, with null data; draw later overwrites just the top-left w by h
		// region, which is why images larger than MAXWIDTH by MAXHEIGHT are rejected.
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, MAXWIDTH, MAXHEIGHT,
				0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
				GL10.GL_REPLACE);
	}

	public void TexChange(GL10 gl, int width, int height) {
		// A zero height is raised to 1, but setDrawBuffer still rejects a screen height of 1 or
		// less, so nothing is shown until a real size arrives.
		if (height == 0) {
			height = 1;
		}
		
		screenWidth = width;
		screenHeight = height;

		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
	}
	
	// draw and setDrawBuffer share the object's lock, so a slot is never rebuilt while a frame
	// uses it, and each sees the other's bufferID.
	public synchronized void draw(GL10 gl) {
		
		gl.glDisable(GL10.GL_DITHER);
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glClearColor(0, 0, 0, 0);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
								
		int curBufferID = bufferID;
		
		// A slot that failed validation skips drawing, leaving only the cleared screen; this is
		// how bad input hides the subtitle.
		if(imgValuable[curBufferID] == 1){
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
			// Uploads the slot's pixels into the texture's top-left corner; the slot's texture
			// coordinates crop to exactly that region.
			gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, 
					imgWidth[curBufferID], imgHeight[curBufferID], GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,
					imgBuffer[curBufferID]);

			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					GL10.GL_REPEAT);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					GL10.GL_REPEAT);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
					GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
					GL10.GL_NEAREST);
			gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 2);

			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer[curBufferID]);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer[curBufferID]);
			gl.glDrawElements(GL10.GL_TRIANGLES, indices.length,
					GL10.GL_UNSIGNED_BYTE, indexBuffer);
			
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}
	}
	
	/**
	 * Builds the slot after bufferID and makes it current at the end even when validation fails,
	 * so an invalid call blanks the display. sw is used only for centering, and sh is only checked
	 * to be positive. displayY is the fraction of screen height, measured from the top, where the
	 * image's bottom edge lands.
	 */
	public synchronized void setDrawBuffer(int sw, int sh, int x, int y, int w, int h, float displayY, byte[] buffer){
		
		int selectBufferID = bufferID+1;
		if(selectBufferID >= BUFFER_NUM){
			selectBufferID = 0;
		}
		
		if(imgBuffer[selectBufferID] != null){
			imgBuffer[selectBufferID].clear();
			imgBuffer[selectBufferID] = null;
		}
		if(vertexBuffer[selectBufferID] != null){
			vertexBuffer[selectBufferID].clear();
			vertexBuffer[selectBufferID] = null;
		}
		if(textureBuffer[selectBufferID] != null){
			textureBuffer[selectBufferID].clear();
			textureBuffer[selectBufferID] = null;
		}
		
		imgValuable[selectBufferID] = 1;
				
		// Rejects missing data, non-positive sizes, images wider or taller than the screen or the
		// texture, displayY outside (0, 1], and an unset screen.
		if( buffer == null ||
			sw <= 0 || sh <= 0 ||
			w <= 0 || h <= 0 || w > screenWidth || h > screenHeight || w > MAXWIDTH || h > MAXHEIGHT ||
			displayY <= 0.0f || displayY > 1.0f || screenWidth <= 0 || screenHeight <= 1){
			imgValuable[selectBufferID] = 0;
		}
		
		imgWidth[selectBufferID] = w;
		imgHeight[selectBufferID] = h;
		
		int ww = screenWidth / 2;
		int hh = screenHeight / 2;
		
		float scaleWidth = (float)(imgWidth[selectBufferID]) / MAXWIDTH;	// 目前解析度跟貼圖解析度的比例
		float scaleHeight = (float)(imgHeight[selectBufferID]) / MAXHEIGHT; // 目前解析度跟貼圖解析度的比例
		
		// Centers a source frame of width sw: on an 800-pixel screen with sw 640, difX is 80 and x
		// shifts right by 80.
		int difX = (screenWidth-sw)/2;
		
		imgPosX[selectBufferID] = x+difX;
		// With screen height 480 and displayY 0.9 the bottom edge is at 432, so an image 48 high
		// starts at y 384.
		imgPosY[selectBufferID] = (int)(screenHeight*displayY) - imgHeight[selectBufferID];
		
		// Also rejects an image that would fall partly off screen after placement.
		if( imgPosX[selectBufferID] < 0 || imgPosX[selectBufferID] + imgWidth[selectBufferID] > screenWidth ||
			imgPosY[selectBufferID] < 0 || imgPosY[selectBufferID] + imgHeight[selectBufferID] > screenHeight){
			imgValuable[selectBufferID] = 0;
		}
		
		if(imgValuable[selectBufferID] == 1){
			
			// Converts pixels to normalized coordinates with y flipped: on 800x480 (ww 400, hh
			// 240), posX 200, width 400, posY 384 and height 48 give x from -0.5 to 0.5 and y from
			// -0.6 down to -0.8.
			vertices[0] = ((float) (imgPosX[selectBufferID])) / ww - 1.0f;    // x1      0│1
			vertices[1] = 1.0f - ((float)(imgPosY[selectBufferID])) / hh;      // y1      ├──┤
			vertices[2] = 0;                                          // z1      2│3
		    
		    vertices[3] = ((float) (imgPosX[selectBufferID] + imgWidth[selectBufferID])) / ww - 1.0f;// x2
			vertices[4] = 1.0f - ((float) (imgPosY[selectBufferID])) / hh; // y2
			vertices[5] = 0;                                          // z2
			
			vertices[6] = ((float) (imgPosX[selectBufferID])) / ww - 1.0f;    // x3
			vertices[7] = 1.0f - ((float) (imgPosY[selectBufferID] + imgHeight[selectBufferID])) / hh; // y3
			vertices[8] = 0;                                          // z3
			
			vertices[9] = ((float) (imgPosX[selectBufferID] + imgWidth[selectBufferID])) / ww - 1.0f;// x4
			vertices[10] = 1.0f - ((float) (imgPosY[selectBufferID] + imgHeight[selectBufferID])) / hh; // y4
			vertices[11] = 0;    
			
			// Crops the 1024x256 texture to the image: width 400 gives 400/1024 = 0.390625 and
			// height 48 gives 48/256 = 0.1875.
			texture[0] = 0;
			texture[1] = 0;
			texture[2] = scaleWidth;
			texture[3] = 0;
			texture[4] = 0;
			texture[5] = scaleHeight;
			texture[6] = scaleWidth;
			texture[7] = scaleHeight;						
						
			// 設定訊息Buffer			
			ByteBuffer byteBuf = ByteBuffer.allocateDirect(imgWidth[selectBufferID] * imgHeight[selectBufferID] * 4);			
			// Sized for w by h RGBA pixels of 4 bytes each; put throws BufferOverflowException if
			// buffer is longer than that.
			imgBuffer[selectBufferID] = byteBuf;
			imgBuffer[selectBufferID].put(buffer);
			imgBuffer[selectBufferID].position(0);
															
			// 設定頂點Buffer
			byteBuf = ByteBuffer.allocateDirect(vertices.length * 4);
			// Native byte order is required because GL reads these floats directly from the
			// buffer.
			byteBuf.order(ByteOrder.nativeOrder());
			
			vertexBuffer[selectBufferID] = byteBuf.asFloatBuffer();
			vertexBuffer[selectBufferID].put(vertices);
			vertexBuffer[selectBufferID].position(0);
			
			// 設定貼圖位置Buffer			 
			byteBuf = ByteBuffer.allocateDirect(texture.length * 4);
			byteBuf.order(ByteOrder.nativeOrder());
			
			textureBuffer[selectBufferID] = byteBuf.asFloatBuffer();
			textureBuffer[selectBufferID].put(texture);
			textureBuffer[selectBufferID].position(0);
		}
		
		// Switching only after the slot is fully built means draw never sees a half-filled slot.
		bufferID = selectBufferID;
	}
	
	private static byte[] InitVacantColors(){
		// 8 x 8 RGBA pixels of 4 bytes each for the placeholder.
		byte[] vacantColors = new byte[VACANT_WIDTH * VACANT_HEIGHT * 4];
		
 		for(int i = 0; i < vacantColors.length; i++) {
 			vacantColors[i] = 0;

 		}
 		
 		return vacantColors;
	}
	
	private int screenWidth = 800;
	private int screenHeight = 480;
	
	private FloatBuffer[] vertexBuffer;
	private FloatBuffer[] textureBuffer;
	private ByteBuffer[] imgBuffer;
	/**
	 * 1 when the slot passed validation and its buffers are filled, 0 otherwise; draw renders a
	 * slot only when this is 1.
	 */
	private int[] imgValuable;

	private int[] imgWidth;
	private int[] imgHeight;
	private int[] imgPosX;
	private int[] imgPosY;
	private int[] textures = new int[1];
	private byte[] indices = { 0, 1, 3, 0, 3, 2 };
	private ByteBuffer indexBuffer = null;

	/**
	 * Scratch array that each valid setDrawBuffer call rewrites and copies into a new direct
	 * buffer, so the slots never share it.
	 */
	private float vertices[] = { -1.0f,1.0f,0, // 0, top left
	        					 1.0f,1.0f,0, // 1, top right
	        					-1.0f,-1.0f,0, // 2, bottom left
	        					 1.0f,-1.0f,0 // 3, bottom right
							};
	
	private float texture[] = {  0f,0f, 
								 1f,0f, 
								 0f,1f, 
								 1f,1f
							};
	
		
	private byte[] vacantColors = null;
	
	private static final int MAXWIDTH = 1024;
	private static final int MAXHEIGHT = 256;
	
	private static final int VACANT_WIDTH = 8;
	private static final int VACANT_HEIGHT = 8;
	
	/**
	 * Index of the slot that draw shows; setDrawBuffer always writes the other one.
	 */
	private int bufferID = 0;
	
	private static final int BUFFER_NUM = 2;
}
