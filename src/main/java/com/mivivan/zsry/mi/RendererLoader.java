/*
 * Opens a GL surface only to read the GPU's extension string once the surface exists, stores it
 * under "EXTENSIONS" in the "GPUinfo" preferences, and then closes itself.
 */
package com.mivivan.zsry.mi;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

/**
 * 读取GPU扩展信息，保存到"GPUinfo"后关闭
 */
public class RendererLoader extends Activity implements GLSurfaceView.Renderer
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		GLSurfaceView view = new GLSurfaceView(this);
		view.setRenderer(this);
		setContentView(view);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{
		String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
		// commit() writes synchronously, so the value is stored before finish() and
		// A_GetExtensions can read it afterwards.
		getSharedPreferences("GPUinfo", Context.MODE_PRIVATE).edit()
				.putString("EXTENSIONS", extensions).commit();
		finish();
	}

	/**
	 * Nothing is drawn, so the size and frame callbacks have no work to do.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) 
	{
	}

	@Override
	public void onDrawFrame(GL10 gl) 
	{
	}
}
