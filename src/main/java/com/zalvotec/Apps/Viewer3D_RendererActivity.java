/*
 * Displays a 3DS, OBJ or MD2 model, chosen by the path's last three characters, with the min3d
 * renderer. The camera orbits the origin on its own, and the user can drag to rotate and move the
 * model or pinch to scale it. initScene reads the intent path, parses the file, and centres and
 * fits the object. updateScene advances the camera angle on each frame while no pointer is down.
 * onTouchEvent and ScaleListener share degrees, ROTATION_SPEED, mScaleFactor and mActivePointerId
 * with updateScene. A picker result replaces the intent and reruns initScene, which posts its
 * toasts and title changes through runOnUiThread.
 */
package com.zalvotec.Apps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Toast;

import java.io.File;

import min3d.core.Object3dContainer;
import min3d.core.RendererActivity;
import min3d.parser.IParser;
import min3d.parser.Parser;
import min3d.vos.Light;
import min3d.vos.Number3d;

public class Viewer3D_RendererActivity extends RendererActivity {
	private Object3dContainer ob3D;
	/**
	 * Radius of the camera's orbit around the origin.
	 */
	private float CamDist = 50;
	/**
	 * Degrees added to the camera angle on each updateScene call. A drag replaces it with the drag
	 * speed, and release keeps a part of that speed so the model coasts.
	 */
	private float ROTATION_SPEED = (float) 0.25;
	/**
	 * Accumulated camera angle in degrees, converted to radians wherever it is used.
	 */
	private float degrees = (float) 0;
	String extention;
	private String TAG = "Viewer3D_RendererActivity";

	/**
	 * Set in onCreate and used for toasts and for the ScaleGestureDetector.
	 */
	private static Context mContext;
	private float scale = 1;
	private float last_info_scale = 1;
	private ScaleGestureDetector mScaleDetector;
	/**
	 * Running product of pinch ratios; initScene overwrites it when fitting a model.
	 */
	private float mScaleFactor = 1.f;
	private float mLastTouchX;
	private float mLastTouchY;
	/**
	 * Equals INVALID_POINTER_ID while no finger is down, and updateScene only auto-rotates then.
	 */
	private int mActivePointerId;
	private static final int INVALID_POINTER_ID = -1;
	
	private static final int REQ_SYSTEM_SETTINGS = 0;
	private static final int REQ_OPENFILE = 1;
	private static final int REQ_SAVEFILE = 2;
	/**
	 * Set for an unknown suffix; updateScene then stops moving the camera.
	 */
	private boolean unsupported_file = false;

	 @Override
	    public void onCreate(Bundle savedInstanceState) { 
		 super.onCreate(savedInstanceState); 
		 mContext = this;
		 msg("Loading. Please wait...");
	 }
	 
	@Override public void initScene() {
		Log.i(TAG,"initScene()");
		// onTouchEvent feeds every event to the detector created here.
		mScaleDetector = new ScaleGestureDetector(mContext, new ScaleListener());
		mActivePointerId = INVALID_POINTER_ID;

		Intent intent = getIntent();
		if(intent == null || intent.getData() == null){
			remote_msg("Use Menu > Open to open a 3D object file");
			return;
		}
        String filepath = intent.getData().getPath();
        File f = new File(filepath);
        remote_setTitle(f.getName()+" - 3D Viewer");
        // Removing the previous object keeps only one model in the scene across reloads.
        if(ob3D != null){
        	scene.removeChild(ob3D);
        	ob3D = null;
        }
        // Resets the scene to a single default light.
        scene.lights().removeAll();
        scene.lights().add(new Light());	
		extention = filepath.substring(Math.max(0, filepath.length()-3)).toLowerCase();
		
		Parser.Type filetype = null;
		// For example, "car.OBJ" gives "obj", which maps to OBJ, while "a.mesh" gives "esh" and is
		// reported as unsupported.
		if(extention.equals("3ds")) filetype=Parser.Type.MAX_3DS;
		if(extention.equals("obj")) filetype=Parser.Type.OBJ;
		if(extention.equals("md2")) filetype=Parser.Type.MD2;
		if(filetype == null){
			  unsupported_file = true;
			  remote_msg("Unsupported file format: "+extention);
	   	}
		else {
		  unsupported_file = false;
		  IParser parser = Parser.createParser(filetype, null, filepath, false);			  
		  parser.parse();
		  ob3D = parser.getParsedObject();
		  if(ob3D != null){
			  Object3dContainer.Bounds b = ob3D.getBounds();
			  Log.i(TAG,"b="+b.max.x+" x "+b.min.x+" | "+b.max.y+" x "+b.min.y+" | "+b.max.z+" x "+b.min.z );
			  float maxX = b.max.x-b.min.x;
			  float maxY = b.max.y-b.min.y;
			  float maxZ = b.max.z-b.min.z;
			  Float maxW = Math.max(maxX,Math.max(maxY,maxZ));
			  Log.i(TAG,"maxW="+maxW);
			  // Shifts the model by the sum of its y bounds divided by 7.5; with min.y 0 and max.y
			  // 15, y becomes -2.
			  ob3D.position().y = -( (b.max.y+b.min.y)/7.5f );
			  Log.i(TAG,"ob3D.position().y="+ob3D.position().y); 
			  // Fits the largest extent to 20 units, so maxW 40 gives a factor of 0.5. Models no
			  // wider than 1 are left unscaled, and mScaleFactor keeps its previous value.
			  if(maxW > 1){
				  mScaleFactor = 20/maxW;
				  setScale(mScaleFactor);
			  }
			  scene.addChild(ob3D);
			  // Aims the camera at the origin at height 0; updateScene and onTouchEvent set its x
			  // and z.
			  scene.camera().target = new Number3d(0, 0, 0);
			  scene.camera().position.y = 0;
			  Log.e(TAG,"Object loaded");
		  } else{
			  remote_msg("Error loading object");
		  }
		}
	}
	
	/**
	 * Stores the scale even when no object exists, so show_zoom still reports it.
	 */
	private void setScale(float new_scale) {
	  scale = new_scale;
   	  Log.i(TAG,"scale="+scale); 
	  if(ob3D != null){
		  ob3D.scale().x = scale;
		  ob3D.scale().y = scale;
		  ob3D.scale().z = scale;
	  }
	}
	
	
	@Override
	public void updateScene() {
		if(unsupported_file==true) return;
		
	  if(mActivePointerId== INVALID_POINTER_ID){
		degrees += ROTATION_SPEED;
		// Multiplying by pi/180 converts to radians, so degrees 90 puts the camera at x 50 and z
		// near 0.
		float dg = degrees * 0.017453292f;
		scene.camera().position.x = (float) Math.sin(dg) * CamDist;
		scene.camera().position.z = (float) Math.cos(dg) * CamDist;
	  }
	}


	private void msg(String msg){
        Log.i(TAG, "msg()");
		Log.i(TAG, "message="+msg);
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}
	private void remote_msg(final String msg){
		 this.runOnUiThread(new Runnable() {
		 public void run() {
			 msg(msg);
			 }  
		 });
	}
	private void changeTitle(final String msg){
        Log.i(TAG, "changeTitle()");
		Log.i(TAG, "message="+msg);
		setTitle(msg);
	}
	private void remote_setTitle(final String msg){
		 this.runOnUiThread(new Runnable() {
		 public void run() {
			 changeTitle(msg);
			 } 
		 });
	}
	
	private void show_zoom(){
		// Toasts only when the scale changed since the last report; a scale of 0.5 shows "Zoom:
		// 50%".
		if(last_info_scale != scale)
			msg("Zoom: "+Math.round(scale * 100)+"%");
		last_info_scale = scale;
	}

	@Override 
	public boolean onTouchEvent(MotionEvent ev) {
		if(ev == null) return false;
		// Let the ScaleGestureDetector inspect all events.
		mScaleDetector.onTouchEvent(ev);
		
		final int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			final float x = ev.getX();
			final float y = ev.getY();
			mLastTouchX = x;
			mLastTouchY = y;
			mActivePointerId = ev.getPointerId(0);
			// Stops auto-rotation while the finger is down.
			ROTATION_SPEED = 0;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			final int pointerIndex = ev.findPointerIndex(mActivePointerId);
			final float x = ev.getX(pointerIndex);
			final float y = ev.getY(pointerIndex);

			// Only move if the ScaleGestureDetector isn't processing a gesture.
			if (!mScaleDetector.isInProgress()) {
				final float dx = x - mLastTouchX;
				final float dy = y - mLastTouchY;
				// Gives 0.75 degrees per pixel, so a 40 px drag to the right turns the camera by
				// -30 degrees. The value stays in ROTATION_SPEED for coasting after release.
				ROTATION_SPEED = -dx*360/480;
				degrees += ROTATION_SPEED;
				float dg = degrees * 0.017453292f;
				scene.camera().position.x = (float) Math.sin(dg) * CamDist;
				scene.camera().position.z = (float) Math.cos(dg) * CamDist;

				if(ob3D != null){
					Number3d f = ob3D.position();
					// Vertical drag moves the model, damped by the scale factor; dy 30 with factor
					// 1 lowers y by 2.
					f.y -= dy/Math.pow(mScaleFactor,.1)/15;
				}
				
			}
			// Updated even during a pinch, so the drag does not jump when the pinch ends.
			mLastTouchX = x;
			mLastTouchY = y;
			break;
		}
		case MotionEvent.ACTION_UP: {
			mActivePointerId = INVALID_POINTER_ID;
			// A hold longer than 500 ms stops the spin. A shorter flick keeps one eighth of the
			// last move speed, so -30 becomes -3.75 degrees per frame.
			if (ev.getEventTime() - ev.getDownTime() > 500) {
				ROTATION_SPEED = 0;
			} else {
				ROTATION_SPEED = ROTATION_SPEED / 8;
			}
			show_zoom();
			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			mActivePointerId = INVALID_POINTER_ID;
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			// Pulls the index of the lifted pointer out of the action bits.
			final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			final int pointerId = ev.getPointerId(pointerIndex);
			if (pointerId == mActivePointerId) {
				// This was our active pointer going up.
				// Choose a new active pointer and adjust accordingly.
				final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
				mLastTouchX = ev.getX(newPointerIndex);
				mLastTouchY = ev.getY(newPointerIndex);
				mActivePointerId = ev.getPointerId(newPointerIndex);
			}
			break;
		}
		}       
		return true;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(TAG,"onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.viewer3d_options, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    Log.i(TAG,"onPrepareOptionsMenu");
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i(TAG,"onOptionsItemSelected");
		boolean handled = false;
		if (item.getItemId() == R.id.open) {
			handled = true;
            Intent intent = new Intent(this, Computer_Activity.class);
            intent.setAction(Intent.ACTION_GET_CONTENT);  
            intent.setDataAndType(Uri.fromFile(new File("/sdcard")), "openfile");  
			// The picked file returns under REQ_OPENFILE and rebuilds the scene.
			startActivityForResult(intent, REQ_OPENFILE);
		} else if (item.getItemId() == R.id.settings) {
			handled = true;
			startActivityForResult(new Intent(this, Viewer3D_PreferenceActivity.class), REQ_SYSTEM_SETTINGS);
		} else if (item.getItemId() == R.id.exit) {
			handled = true;
			finish();
		}
		return handled;
	}
	
	@Override
	protected void onActivityResult(int requestCode,
	        int resultCode, Intent data) {	    
		Log.i(TAG,"onActivityResult()");
		Log.e(TAG,"resultCode = "+resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Only the open-file request is handled here.
		if(requestCode != REQ_OPENFILE) return;
		if(resultCode != RESULT_OK){
			Toast.makeText(this,"Open file canceled", Toast.LENGTH_SHORT).show();
			return;
		}
		
	    Log.e(TAG,"data = "+data.getData().getPath());
		setIntent(data);
    	// initScene reads getIntent, so the picker's intent has to be set first.
    	initScene();
	}

		
	/**
	 * Multiplies the running factor by each event's ratio, so 1.0 times 1.1 gives 1.1, then
	 * applies it through setScale. Returning true marks the event handled, so the next ratio is
	 * measured from this one.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			mScaleFactor *= detector.getScaleFactor();
			setScale(mScaleFactor);
			return true;
		}
	}


}
