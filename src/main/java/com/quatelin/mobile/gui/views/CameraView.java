/*
 * A SurfaceView that opens an android.hardware.Camera, shows its live preview, takes still
 * pictures and records video, and reports to registered CameraListeners. start() marks the camera
 * as requested and opens it. The SurfaceHolder callbacks then reopen the camera, restart the
 * preview or release the camera as the surface comes and goes. Full captures and single preview
 * frames both go into fastPictureQueue, and FastPictureThread decodes, crops, rotates and mirrors
 * each one before its PictureCallback gets a Bitmap. Reads of camera parameters go through
 * getParameters, which waits while the lag-elimination thread holds the camera for a throwaway
 * recording. Focus, zoom and flash calls share state with the camera's callback threads through
 * flags such as focusing and smoothZoomInProcess.
 */
package com.quatelin.mobile.gui.views;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources.NotFoundException;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.OnZoomChangeListener;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quatelin.gui.Dimension;
import com.quatelin.mobile.Device;
import com.quatelin.mobile.R;
import com.quatelin.mobile.application.AndroidApplication;
import com.quatelin.mobile.audio.AudioPlayer;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.graphics.GraphicsUtils;
import com.quatelin.mobile.graphics.GraphicsUtils.AspectMode;
import com.quatelin.mobile.graphics.GraphicsUtils.Direction;
import com.quatelin.mobile.gui.GuiMobileUtils;
import com.quatelin.mobile.gui.gestures.PinchZoomDetector;
import com.quatelin.mobile.gui.gestures.PinchZoomListener;
import com.quatelin.mobile.gui.views.CameraView.CameraListener.CameraState;
import com.quatelin.mobile.gui.views.CameraView.CameraListener.ErrorCode;
import com.quatelin.mobile.io.MobilePipe;
import com.quatelin.mobile.io.PausableFilePipeReader;
import com.quatelin.mobile.media.VideoFragment;
import com.quatelin.mobile.sensor.AccelerometerOrientationChangeListener;
import com.quatelin.mobile.sensor.AccelerometerOrientationChangeSensor;
import com.quatelin.mobile.sensor.AccelerometerOrientationChangeSensor.Orientation;
import com.quatelin.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Acts as the holder's surface callback, as a listener of the shared accelerometer orientation
 * sensor, and as the smooth-zoom listener. changePreviewSize registers it for smooth zoom only
 * when the camera supports smooth zoom.
 */
@SuppressWarnings("deprecation")
public class CameraView extends SurfaceView implements SurfaceHolder.Callback, AccelerometerOrientationChangeListener, OnZoomChangeListener {

	/**
	 * Fraction of the light sensor's maximum range at or below which a reading sets useFlash. For
	 * example, a maximum of 10000 gives a threshold of 1000.
	 */
	private static final float USE_FLASH_PERCENTAGE = .10F;
	// GLOBALS
	private SurfaceHolder holder = null;
	/**
	 * Null until startCamera opens a camera. It is released, but not cleared, by stopCamera, so
	 * code must check active rather than null before using it.
	 */
	protected Camera camera = null;
	/**
	 * Set by start and cleared by stop. surfaceCreated uses it to decide whether a newly created
	 * surface should open the camera.
	 */
	protected boolean requestedOn = false;
	/**
	 * True from a successful open until stopCamera. Most public methods do nothing, or return a
	 * default, while it is false.
	 */
	protected boolean active = false;
	protected int cameraId = 0;
	/**
	 * Rotation in degrees computed in onOrientationChanged. It feeds Parameters.setRotation, the
	 * recorder's orientation hint and the rotation applied in FastPictureThread.
	 */
	protected int orientation = 0;
	/**
	 * The fragment being recorded. It is locked for the length of a recording and unlocked in
	 * stopRecording.
	 */
	protected VideoFragment currentFragment = null;
	protected boolean recording = false;
	protected CameraMode cameraMode = CameraMode.Picture;

	// LOCALS
	private MediaRecorder recorder = null;
	private FlashMode flashMode = FlashMode.AUTO;
	/**
	 * Set before each autoFocus call and cleared in its callback, which runs on another thread.
	 * While it is set, setFlashMode and focus do nothing and canFocus returns false.
	 */
	private volatile boolean focusing = false;
	/**
	 * The flash mode in effect when turnFlashLedOn switched to torch. turnFlashLedOff puts it
	 * back.
	 */
	private String lastFlashMode = Camera.Parameters.FLASH_MODE_OFF;
	private Bitmap.Config preferredConfig = Bitmap.Config.RGB_565;
	private boolean flashSupported = false;
	/**
	 * The last clamped level passed to zoom. zoomIn and zoomOut step it by one, and
	 * changePreviewSize resets it to 0.
	 */
	private int zoomLevel = 0;
	private Vector<CameraListener> listeners = new Vector<CameraListener>();
	private boolean zoomEnabled = true;
	private boolean focusEnabled = true;
	private boolean flashEnabled = true;
	private boolean keepOriented = true;
	/**
	 * Size-selection modes for the video preview, picture preview and captured picture.
	 * loadAttributes replaces these defaults with the XML values, and changePreviewSize and
	 * setPictureSize update them.
	 */
	private SizeMode videoPreviewMode = SizeMode.EXACT;
	private SizeMode picturePreviewMode = SizeMode.EXACT;
	private SizeMode pictureMode = SizeMode.EXACT;
	/**
	 * Target dimensions from XML. They are -1 when the attribute is absent and are only consulted
	 * by the modes that compare against a width and height.
	 */
	private int requestedPicturePreviewWidth = 0;
	private int requestedPicturePreviewHeight = 0;
	private int requestedVideoWidth = 0;
	private int requestedVideoHeight = 0;
	private int requestedPictureWidth = 0;
	private int requestedPictureHeight = 0;
	/**
	 * Degrees passed to Camera.setDisplayOrientation in startPreview. The post-picture thumbnail
	 * is also rotated by it.
	 */
	private int displayOrientation = 0;
	private AudioPlayer audioPlayer = null;
	/**
	 * Sound ids returned by AudioPlayer.loadSoundResource. -1 means no sound is played.
	 */
	private int focusStartAudio = -1;
	private int focusEndAudio = -1;
	private int pictureAudio = -1;
	private int fastPictureAudio = -1;
	private boolean screenFlashInProgress = false;
	private View screenFlashView = null;
	private ImageView animatedPicture = null;
	/**
	 * How long the white overlay stays up on a picture. -1 disables the overlay.
	 */
	private int screenFlashDuration = -1;
	private Animation postPictureAnimation = null;
	private PinchZoomDetector gestureDetector = null;
	private PinchZoomListener gestureDetectorListener = null;
	private AspectMode aspectMode = null;
	private FastPictureThread fastPictureThread = null;
	private boolean fastPictureThreadOn = false;
	/**
	 * Fair, bounded queue of captured frames waiting for FastPictureThread. With 20 pending, put
	 * blocks the camera callback thread that is adding a picture until the thread takes one.
	 */
	private ArrayBlockingQueue<Picture> fastPictureQueue = new ArrayBlockingQueue<Picture>(20, true);
	private boolean animationInProgress = false;
	private float lightSensorMax = 0.0F;
	/**
	 * Written by the light sensor listener and read by takeFastPicture when the flash mode is
	 * AUTO.
	 */
	private boolean useFlash = false;
	private SensorManager sensorManager = null;
	private Sensor lightSensor = null;
	private OnClickListener onClickListener = null;
	private View horizontalGrid = null;
	private View verticalGrid = null;
	private Animation horizontalGridAnimationOn = null;
	private Animation horizontalGridAnimationOff = null;
	private Animation verticalGridAnimationOn = null;
	private Animation verticalGridAnimationOff = null;
	private boolean surfaceCreated = false;
	private boolean gridShown = false;
	private boolean autoCrop = false;
	/**
	 * True from startSmoothZoom until onZoomChange reports the target reached or the zoom stopped.
	 * While it is set, further smooth zoom requests are dropped.
	 */
	private boolean smoothZoomInProcess = false;
	private int requestedZoomLevel = 0;
	/**
	 * Limits the throwaway recording in eliminateLag to one run. destroy and useCamera reset it.
	 */
	private boolean lagEliminated = false;
	/**
	 * Set once startPreview has started the preview and cleared when the preview stops. The lag
	 * thread waits on previewLockObject until it becomes true.
	 */
	private boolean previewAvailable = false;
	private Object previewLockObject = new Object();
	private Object blockForCameraMonitor = new Object();
	/**
	 * While true, getParameters blocks on blockForCameraMonitor. The lag thread sets it around its
	 * throwaway recording and clears it in its finally block.
	 */
	private volatile boolean blockForCamera = false;
	private boolean requestEliminateLag = true;
	/**
	 * The reader end of the recording pipe, which writes to the fragment's file, and the pipe
	 * itself. Both exist only while recording.
	 */
	private PausableFilePipeReader videoReaderWriter = null;
	private MobilePipe videoPipe = null;
	// END LOCALS

	/**
	 * Constructs an instance of the CameraView 
	 * @param context
	 * @param attrs
	 */
	public CameraView(Context context, AttributeSet attrs) {
		// The construction steps can throw: loadAttributes raises a RuntimeException for a size
		// mode that lacks the width or height it needs.
		super(context, attrs);

		holder = getHolder();
		holder.addCallback(this);
		// Push buffers are the surface type the camera preview requires on older Android versions.
		// The setting is ignored on newer ones.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		audioPlayer = new AudioPlayer(getContext());

		// Default configuration
		attachListeners();
		loadAttributes(context, attrs);

		sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

		// Without a light sensor, lightSensorMax stays 0 and the listener is never registered, so
		// useFlash stays false.
		if( lightSensor != null ) {
			lightSensorMax = lightSensor.getMaximumRange();
		}
	
	}

	/**
	 * listeners is a Vector, so adding and removing are synchronized against the notification
	 * loops. Those loops run on camera callback threads as well as the UI thread.
	 */
	public void addCameraListener(CameraListener listener) {
		listeners.add(listener);
	}

	public void removeCameraListener(CameraListener listener) {
		listeners.remove(listener);
	}
	
	@Override
	public void setOnClickListener(OnClickListener listener) {
		onClickListener = listener;
	}

	/**
	 * Begins camera
	 */
	public void start() {
		start(0);
	}

	public void start(int cameraId) {
		// Only the first call after construction or after stop does anything, so a different
		// cameraId passed while already on is ignored. loadAdditionalViews needs the view to be
		// attached to a parent by now.
		if (requestedOn == false) {
			this.cameraId = cameraId;
			Log.i("INFO", "Camera start requested");
			requestedOn = true;
			loadAdditionalViews();
			AccelerometerOrientationChangeSensor.start();
			startFastPictureThread();
			// When the surface doesn't exist yet, startCamera still opens the camera, and
			// startPreview only logs; surfaceCreated or surfaceChanged later starts the preview.
			startCamera();
		}
	}

	/**
	 * Stops the camera
	 */
	public void stop() {
		Log.i("INFO", "Camera stop requested");
		// Clearing the request stops surfaceCreated from reopening the camera. The fast picture
		// thread keeps running until destroy.
		requestedOn = false;

		// A recording in progress is stopped and its recorder released by stopCamera.
		if( recorder != null && !recording ) recorder.release();
		AccelerometerOrientationChangeSensor.stop();
		stopCamera();
	}

	public void destroy() {
		// Ends the light sensor and the fast picture thread. Pictures already queued are still
		// decoded and delivered before that thread exits.
		stopLightSensor();
		stopFastPictureThread();
		// Resetting the flag lets a later switch to video mode run the lag elimination again.
		lagEliminated = false;
		if( recorder != null ) {
			try {
				recorder.release();
			} catch(Exception ex) {}
		}
	}

	public void setAspectMode(AspectMode aspectMode) {
		this.aspectMode = aspectMode;
	}

	public void disableAspectMode() {
		this.aspectMode = null;
	}

	/**
	 * Enables or disables the autofocus function
	 * 
	 * @param val
	 */
	public void setFocusEnabled(boolean val) {
		focusEnabled = val;
	}

	/**
	 * Enables or disables the pinch to zoom function
	 * 
	 * @param val
	 */
	public void setZoomEnabled(boolean val) {
		zoomEnabled = val;
	}

	/**
	 * Enables the flash
	 * 
	 * @param val
	 */
	public void setFlashEnabled(boolean val) {
		flashEnabled = val;
	}

	/**
	 * Keeps the picture or video oriented
	 * @param val
	 */
	public void keepOriented(boolean val) {
		keepOriented = val;
	}

	/**
	 * Provide screen flashing while the photo is being taken and for the specified millisecond duration set by this value
	 * 
	 * @param millis
	 */
	public void setFlashScreenOnPictureMillis(int millis) {
		// Zero and negative values are ignored, so the previous duration stays. The overlay itself
		// is only created in loadAdditionalViews, so the duration must be set before start for the
		// overlay to exist.
		if( millis > 0 ) {
			screenFlashDuration = millis;
		}
	}

	/**
	 * Sets the animation to be displayed after a picture is taken. 
	 * 
	 * @param resId
	 * @throws NotFoundException
	 */
	public void setPostPictureAnimation(int resId) throws NotFoundException {
		// -1 is what loadAttributes passes when the attribute is absent, so it means no animation.
		if( resId != -1 ) {
			setPostPictureAnimation(AnimationUtils.loadAnimation(getContext(), resId));
		}
	}

	/**
	 * Sets the animation to be displayed after a picture is taken
	 * 
	 * @param animation
	 */
	public void setPostPictureAnimation(Animation animation) {
		postPictureAnimation = animation;
	}

	/**
	 * Sets the animation to be displayed when the horizontal grid is on
	 * 
	 * @param resId
	 * @throws NotFoundException
	 */
	public void setHorizontalGridAnimationOn(int resId) throws NotFoundException {
		if( resId != -1 ) {
			setHorizontalGridAnimationOn(AnimationUtils.loadAnimation(getContext(), resId));
		}
	}

	/**
	 * Sets the animation to be displayed when the horizontal grid is on
	 * 
	 * @param animation
	 */
	public void setHorizontalGridAnimationOn(Animation animation) {
		horizontalGridAnimationOn = animation;
	}

	/**
	 * Sets the animation to be displayed when the horizontal grid is off
	 * 
	 * @param resId
	 * @throws NotFoundException
	 */
	public void setHorizontalGridAnimationOff(int resId) throws NotFoundException {
		if( resId != -1 ) {
			setHorizontalGridAnimationOff(AnimationUtils.loadAnimation(getContext(), resId));
		}
	}

	/**
	 * Sets the animation to be displayed when the horizontal grid is off
	 * 
	 * @param animation
	 */
	public void setHorizontalGridAnimationOff(Animation animation) {
		// The animation must not be null. The listener hides the grid when the off animation
		// finishes, so hideGrid leaves the view GONE either way.
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				horizontalGrid.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {				
			}

			@Override
			public void onAnimationStart(Animation animation) {				
			}
		});
		horizontalGridAnimationOff = animation;
	}

	/**
	 * Sets the animation to be displayed when the vertical grid is on
	 * 
	 * @param resId
	 * @throws NotFoundException
	 */
	public void setVerticalGridAnimationOn(int resId) throws NotFoundException {
		if( resId != -1 ) {
			setVerticalGridAnimationOn(AnimationUtils.loadAnimation(getContext(), resId));
		}
	}

	/**
	 * Sets the animation to be displayed when the vertical grid is on
	 * 
	 * @param animation
	 */
	public void setVerticalGridAnimationOn(Animation animation) {
		verticalGridAnimationOn = animation;
	}

	/**
	 * Sets the animation to be displayed when the vertical grid is off
	 * 
	 * @param resId
	 * @throws NotFoundException
	 */
	public void setVerticalGridAnimationOff(int resId) throws NotFoundException {
		if( resId != -1 ) {
			setVerticalGridAnimationOff(AnimationUtils.loadAnimation(getContext(), resId));
		}
	}

	/**
	 * Sets the animation to be displayed when the vertical grid is off
	 * 
	 * @param animation
	 */
	public void setVerticalGridAnimationOff(Animation animation) {
		// Same as the horizontal version: the end of the animation leaves the vertical grid GONE.
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				verticalGrid.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {				
			}

			@Override
			public void onAnimationStart(Animation animation) {				
			}
		});
		verticalGridAnimationOff = animation;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes to the pinch detector. Pinches become zoom levels and taps become
		// clicks or focus requests through gestureDetectorListener.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Only with an aspect mode and an open camera, because the measurement depends on the
		// current preview size.
		if( aspectMode != null && active ) {
			Parameters params = getParameters();
			Size actualSize = params.getPreviewSize();

			int screenWidth = GuiMobileUtils.screenWidth;
			int screenHeight = GuiMobileUtils.screenHeight;

			// In landscape the screen dimensions are swapped before the comparison. For example, a
			// 1080x1920 screen is measured as 1920x1080.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				Debug.log("OnMeasure adjusting for landscape orientation");
				screenWidth = GuiMobileUtils.screenHeight;
				screenHeight = GuiMobileUtils.screenWidth;
			} else {
				Debug.log("OnMeasure using portrait orientation");
			} 
			Dimension screenSize = new Dimension(screenWidth, screenHeight);
			Dimension deviceSize = new Dimension(actualSize.width, actualSize.height);

			Dimension size = GraphicsUtils.calculateBestAspect(aspectMode, screenSize, deviceSize);

			// With UNSPECIFIED mode the spec's mode bits are zero, so for any real pixel size the
			// spec equals the size and setMeasuredDimension receives plain pixel counts.
			size.width = View.MeasureSpec.makeMeasureSpec(size.width, View.MeasureSpec.UNSPECIFIED);
			size.height = View.MeasureSpec.makeMeasureSpec(size.height, View.MeasureSpec.UNSPECIFIED);
			super.setMeasuredDimension(size.width, size.height);

			Log.i("INFO", "Adjusting Aspect Ratio: " + size.width + "x" + size.height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public boolean gridShown() {
		return gridShown;
	}

	/**
	 * Shows a grid that can be used in centering objects when taking the photo or recording video
	 */
	public void showGrid() {
		// The bands are added just above this view in the parent, which must be a RelativeLayout
		// because of the layout params and centering rules used below.
		gridShown = true;
		ViewGroup parent = (ViewGroup) getParent();

		if( horizontalGrid == null ) {
			horizontalGrid = new View(getContext());
			horizontalGrid.setBackgroundResource(R.drawable.cameraview_grid);
			parent.addView(horizontalGrid, parent.indexOfChild(CameraView.this) + 1);
		}

		if( verticalGrid == null ) {
			verticalGrid = new View(getContext());
			verticalGrid.setBackgroundResource(R.drawable.cameraview_grid);
			parent.addView(verticalGrid, parent.indexOfChild(CameraView.this) + 1);
		}

		RelativeLayout.LayoutParams horizontal = null;
		RelativeLayout.LayoutParams vertical = null;

		// With auto crop, both bands are one third of the shorter screen side, matching the square
		// crop. For example, a 1080x1920 screen gives 360-pixel bands.
		if( autoCrop ) {
			int cropSize = 0;
			if( GuiMobileUtils.screenHeight > GuiMobileUtils.screenWidth ) {
				cropSize = GuiMobileUtils.screenWidth;
			} else {
				cropSize = GuiMobileUtils.screenHeight;
			}

			if( Device.getDeviceDefaultOrientation(AndroidApplication.getContext()) == Configuration.ORIENTATION_LANDSCAPE ) {
				horizontal =  new RelativeLayout.LayoutParams(GuiMobileUtils.screenHeight + 20, cropSize / 3);  
			} else {
				horizontal =  new RelativeLayout.LayoutParams(GuiMobileUtils.screenWidth + 20, cropSize / 3);  
			}

			if( Device.getDeviceDefaultOrientation(AndroidApplication.getContext()) == Configuration.ORIENTATION_LANDSCAPE ) {
				vertical =  new RelativeLayout.LayoutParams(cropSize / 3, GuiMobileUtils.screenWidth + 20);  
			} else {
				vertical =  new RelativeLayout.LayoutParams(cropSize / 3, GuiMobileUtils.screenHeight + 20);  
			}
		} else {
			// Without auto crop, each band is a third of its own axis. For example, a portrait
			// 1080x1920 screen gives a horizontal band of 1100x640 and a vertical band of
			// 360x1940.
			if( Device.getDeviceDefaultOrientation(AndroidApplication.getContext()) == Configuration.ORIENTATION_LANDSCAPE ) {
				horizontal =  new RelativeLayout.LayoutParams(GuiMobileUtils.screenHeight + 20, GuiMobileUtils.screenWidth / 3);  
			} else {
				horizontal =  new RelativeLayout.LayoutParams(GuiMobileUtils.screenWidth + 20, GuiMobileUtils.screenHeight / 3);  
			}

			if( Device.getDeviceDefaultOrientation(AndroidApplication.getContext()) == Configuration.ORIENTATION_LANDSCAPE ) {
				vertical =  new RelativeLayout.LayoutParams(GuiMobileUtils.screenHeight / 3, GuiMobileUtils.screenWidth + 20);  
			} else {
				vertical =  new RelativeLayout.LayoutParams(GuiMobileUtils.screenWidth / 3, GuiMobileUtils.screenHeight + 20);  
			}
		}

		// The extra 20 pixels and the negative margins stretch each band past both screen edges
		// along its length.
		horizontal.setMargins(-5, 0, -5, 0);
		horizontal.addRule(RelativeLayout.CENTER_VERTICAL);
		horizontalGrid.setLayoutParams(horizontal);

		vertical.setMargins(0, -5, 0, -5);
		vertical.addRule(RelativeLayout.CENTER_HORIZONTAL);
		verticalGrid.setLayoutParams(vertical);

		horizontalGrid.setVisibility(View.VISIBLE);
		if( horizontalGridAnimationOn != null ) {
			horizontalGrid.startAnimation(horizontalGridAnimationOn);
		}
		verticalGrid.setVisibility(View.VISIBLE);
		if( verticalGridAnimationOn != null ) {
			verticalGrid.startAnimation(verticalGridAnimationOn);
		}
	}

	/**
	 * Removes the grid
	 */
	public void hideGrid() {
		// Expects showGrid to have created both grid views.
		gridShown = false;
		if( horizontalGridAnimationOff != null ) {
			horizontalGrid.startAnimation(horizontalGridAnimationOff);
		} else {
			horizontalGrid.setVisibility(View.GONE);
		}
		if( verticalGridAnimationOff != null ) {
			verticalGrid.startAnimation(verticalGridAnimationOff);
		} else {
			verticalGrid.setVisibility(View.GONE);
		}
	}

	/**
	 * When auto crop is enabled, all images and videos will be cropped 
	 * @param val
	 */
	public void setAutoCrop(boolean val) {
		autoCrop = val;
		// Running showGrid again resizes the visible bands for the new crop setting.
		if( gridShown ) {
			showGrid();
		}
	}

	/**
	 * Returns true when auto crop is enabled
	 * @return
	 */
	public boolean isAutoCrop() {
		return autoCrop;
	}

	/**
	 * Set the preferred configuration
	 * 
	 * @param preferredConfig
	 */
	public void setPreferredConfig(Bitmap.Config preferredConfig) {
		this.preferredConfig = preferredConfig;
	}

	/**
	 * Gets the preferred configuration
	 * 
	 * @return
	 */
	public Bitmap.Config getPreferredConfig() {
		return preferredConfig;
	}

	/**
	 * This flag allows the user to disable the lag elimination routine
	 * @param val
	 */
	public void setEliminateVideoLag(boolean val) {
		requestEliminateLag = val;
	}

	/**
	 * Returns true if the routine to remove lag on initial video record is enabled
	 * @return
	 */
	public boolean getEliminateVideoLag() {
		return requestEliminateLag;
	}

	/**
	 * Sets the audio to occur before the focusing takes place
	 * 
	 * @param resId
	 * @throws Exception
	 */
	public void setFocusStartAudio(int resId) throws Exception {
		if( resId != -1 ) focusStartAudio = audioPlayer.loadSoundResource(resId);
	}

	/**
	 * Sets the audio to occur after the focusing takes place
	 * 
	 * @param resId
	 * @throws Exception
	 */
	public void setFocusEndAudio(int resId) throws Exception {
		if( resId != -1 ) focusEndAudio = audioPlayer.loadSoundResource(resId);
	}

	/**
	 * Sets the audio to occur before the full picture is taken
	 * 
	 * @param resId
	 * @throws Exception
	 */
	public void setPictureAudio(int resId) throws Exception {
		if( resId != -1 ) pictureAudio = audioPlayer.loadSoundResource(resId);
	}

	/**
	 * Sets the audio to occur before the fast picture is taken
	 * 
	 * @param resId
	 * @throws Exception
	 */
	public void setFastPictureAudio(int resId) throws Exception {
		if( resId != -1 ) fastPictureAudio = audioPlayer.loadSoundResource(resId);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Debug.log("Surface created");
		
		surfaceCreated = true;

		// Opens the camera only if start was requested and it isn't already open. The preview
		// itself starts in startCamera, or later in surfaceChanged.
		if( requestedOn && !active ) {
			startCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Debug.log("Surface changed");
		// The preview is stopped and restarted on each surface change so that the new surface is
		// used.
		if( requestedOn && active) {
			startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Debug.log("Surface destroyed");
		surfaceCreated = false;
		// Losing the surface releases the camera. requestedOn stays set, so the next
		// surfaceCreated reopens it.
		stopCamera();
	}

	/**
	 * Returns a list of available preview sizes for the active camera
	 * @return
	 */
	public List<Size> getAvailablePreviewSizes() {
		Camera.Parameters parameters = getParameters();
		List<Size> sizes = parameters.getSupportedPreviewSizes();
		if( Debug.enabled ) {
			String dbg = "Available Camera Preview Sizes\n";
			for (Size size : sizes) {
				dbg += size.width + "x" + size.height + "\n";
			}
			Debug.log(dbg);
		}

		return sizes;
	}

	/**
	 * Change the preview size
	 * @param previewSizeMode
	 */
	public void changePreviewSize(SizeMode previewSizeMode) {
		// Passes 0 by 0 as the target. The nearest-area modes then compare against an area of 0,
		// so RESOLUTION_LESSTHAN_NEAREST falls back to the lowest resolution and
		// RESOLUTION_GREATERTHAN_NEAREST picks the smallest size.
		changePreviewSize(cameraMode, previewSizeMode, 0, 0);
	}

	/**
	 * Change the preview size
	 * @param width
	 * @param height
	 */
	public void changePreviewSize(CameraMode cameraMode, SizeMode previewSizeMode, int width, int height) {
		// Records the mode for whichever camera mode is given, applies the chosen preview size,
		// then reads the parameters again because the zoom range depends on the applied preview
		// settings.
		if( active ) {
			if( cameraMode == CameraMode.Picture ) {
				picturePreviewMode = previewSizeMode;
			} else {
				videoPreviewMode = previewSizeMode;
			}

			Size size = getOptimalSize(previewSizeMode, getAvailablePreviewSizes(), width, height);
			Log.i("INFO", "Using optimal preview size of: " + size.width + "x" + size.height);

			Camera.Parameters parameters = getParameters();
			parameters.setPreviewSize(size.width, size.height);
			try {
				camera.setParameters(parameters);
			} catch(Exception ex) {
				Debug.log("Problem saving parameters", ex);
			}
			parameters = getParameters();
			// The pinch detector's scale is bounded by this maximum, so pinch values map directly
			// to zoom levels.
			gestureDetectorListener.setMax(parameters.getMaxZoom());
			if( parameters.isSmoothZoomSupported() ) {
				camera.setZoomChangeListener(this);
			}
			// Only the stored level is reset. The camera's own zoom is changed by the next zoom
			// call, such as the one in startCamera.
			zoomLevel = 0;

			if( Debug.enabled ) {
				Debug.log("Setting max zoom to: " + parameters.getMaxZoom());
				Debug.log("Zoom levels: " + parameters.getZoomRatios());
			}
		}
	}

	/**
	 * Gets the current preview size
	 * @return
	 */
	public Size getPreviewSize() {
		return getParameters().getPreviewSize();
	}

	private void updateDisplayOrientation() {
		// Works out the clockwise rotation the preview needs from the sensor mounting and the
		// display rotation. For a front camera the result is negated to undo the mirror. For
		// example, back 90 with display 90 gives 0, and front 270 with display 0 gives 270, then
		// 90.
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int rotation = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;

		switch (rotation) {
		case Surface.ROTATION_0: degrees = 0; break;
		case Surface.ROTATION_90: degrees = 90; break;
		case Surface.ROTATION_180: degrees = 180; break;
		case Surface.ROTATION_270: degrees = 270; break;
		}
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;
		} else {
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}

	/**
	 * Returns a list of available picture sizes for the active camera
	 * @return
	 */
	public List<Size> getAvailablePictureSizes() {
		Camera.Parameters parameters = getParameters();
		List<Size> sizes = parameters.getSupportedPictureSizes();
		if( Debug.enabled ) {
			String dbg = "Available Camera Picture Sizes\n";
			for (Size size : sizes) {
				dbg += size.width + "x" + size.height + "\n";
			}
			Debug.log(dbg);
		}

		return sizes;
	}

	/**
	 * Set the picture size
	 * 
	 * @param pictureSizeMode
	 */
	public void setPictureSize(SizeMode pictureSizeMode) {
		setPictureSize(pictureSizeMode, 0, 0);
	}

	/**
	 * Set the picture size
	 * 
	 * @param width
	 * @param height
	 */
	public void setPictureSize(SizeMode pictureSizeMode, int width, int height) {
		// Records the picture mode and applies the best supported picture size. When the camera
		// isn't open, the call does nothing.
		if( active ) {
			pictureMode = pictureSizeMode;
			Camera.Parameters parameters = getParameters();
			Size size = getOptimalSize(pictureSizeMode, getAvailablePictureSizes(), width, height);
			Log.i("INFO", "Using optimal picture size of: " + size.width + "x" + size.height);
			parameters.setPictureSize(size.width, size.height);
			try {
				camera.setParameters(parameters);
			} catch(Exception ex) {
				Debug.log("Problem saving parameters", ex);
			}
		}
	}

	/**
	 * Returns the active picture size
	 * @return
	 */
	public Size getPictureSize() {
		return getParameters().getPictureSize();
	}

	/**
	 * Set the flash mode
	 * 
	 * @param flashState
	 */
	public synchronized void setFlashMode(FlashMode flashState) {
		// Does nothing while flash is disabled, the camera is closed, or an autofocus is running.
		// Without a camera or flash support the mode isn't changed and listeners aren't told.
		if( flashEnabled && active && !focusing ) {
			calc: {
				if (camera != null && activeCameraSupportsFlash()) {
					final Camera.Parameters params = getParameters();

					// Stop light sensor if running
					stopLightSensor();						

					switch(flashState) {
					case ON:
						params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
						break;
					case OFF:
						params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						break;
					case ALWAYS_ON:
						params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						break;
					// Leaving torch mode goes through OFF and one autofocus cycle, and AUTO is
					// applied only in that callback. Meanwhile focusing blocks other flash and
					// focus requests.
					case AUTO:
						startLightSensor();
						if( flashMode == FlashMode.ALWAYS_ON ) {
							Debug.log("FOCUSING TRUE: AUTO Flash mode");
							focusing = true;
							params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							try {
								camera.autoFocus(new AutoFocusCallback() {

									@Override
									public void onAutoFocus(boolean success, Camera camera) {
										focusing = false;
										params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
										try {
											camera.setParameters(params);
										} catch(Exception ex) {
											Debug.log("Problem setting flash", ex);
										}
									}
								});
							} catch(Exception ex) {
								// If something goes wrong, set flash back to auto
								Debug.log("Problem focusing", ex);
								focusing = false;
								params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
							}
						} else {
							params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
						}						
						break;
					}

					// Listeners hear of the new mode before the parameters are applied. A failure
					// to apply is only logged.
					Debug.log("Setting flash state to: " + flashState);
					flashMode = flashState;
					for(CameraListener listener : listeners) {
						listener.onFlashModeChanged(flashMode);
					}
					try {
						camera.setParameters(params);
					} catch(Exception ex) {
						Debug.log("Problem setting flash", ex);
					}

					// Leaving the labelled block skips the line below, which runs only when there
					// is no camera or flash support.
					break calc;
				}
				flashState = FlashMode.OFF;
			}
		}
	}

	/**
	 * Get the flash mode
	 * 
	 * @return
	 */
	public FlashMode getFlashMode() {
		return flashMode;
	}

	/**
	 * Returns true if the active camera supports a flash false otherwise
	 * @return
	 */
	public boolean activeCameraSupportsFlash() {
		return !active ? false : flashSupported;
	}

	/**
	 * Turns on the flash LED of the camera
	 */
	public void turnFlashLedOn() {
		// Saves the current mode so turnFlashLedOff can put it back, then switches the LED to
		// torch.
		if( active ) {
			Camera.Parameters params = getParameters();
			lastFlashMode = params.getFlashMode();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			try {
				camera.setParameters(params);
			} catch(Exception ex) {
				Debug.log("Problem saving parameters", ex);
			}
		}
	}

	/**
	 * Turns off the flash LED of the camera
	 */
	public void turnFlashLedOff() {
		// Turns the LED off, runs an autofocus, and restores the saved mode in its callback. If
		// autoFocus throws, the mode is restored at once. focusing is set for the whole cycle.
		if( active ) {
			final Camera.Parameters params = getParameters();				
			try {
				Debug.log("FOCUSING TRUE: Turn flash led off");
				focusing = true;
				
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				try {
					camera.setParameters(params);
				} catch(Exception ex) {
					Debug.log("Problem saving parameters", ex);
				}
				
				camera.autoFocus(new AutoFocusCallback() {

					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						try {
							focusing = false;
							params.setFlashMode(lastFlashMode);
							camera.setParameters(params);						
						} catch (Exception ex) {
							Debug.log("A problem occurred setting the flash mode", ex);
						}
					}});
			} catch(Exception ex) {
				try {
					Debug.log("Problem with autofocus",ex);
					focusing = false;
					params.setFlashMode(lastFlashMode);
					camera.setParameters(params);
				} catch (Exception ef) {
					Debug.log("A problem occurred setting the flash mode", ef);
				}
			}
		}
	}

	/**
	 * Focus the camera if it supports it
	 */
	public synchronized void focus() {
		// Starts an autofocus only when focus is enabled and not already running, the camera is
		// open with a focusable mode, and no recording is in progress.
		if( focusEnabled && !focusing && active && canFocus() && !isRecording() ) {
			Debug.log("FOCUSING TRUE: Focus");
			focusing = true;
			Log.i("INFO", "Camera focusing");
			if( focusStartAudio != -1 ) audioPlayer.playLoadedSound(focusStartAudio);
			try {
				camera.autoFocus(new AutoFocusCallback() {

					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						focusing = false;

						// The end sound is skipped if recording began while the focus was running.
						if( !recording && focusEndAudio != -1 ) audioPlayer.playLoadedSound(focusEndAudio);
					}
				});
			} catch(Exception ex) {
				focusing = false;
				Debug.log("Problem focusing", ex);
			}
		}
	}

	/**
	 * Return true if the active camera supports focusing
	 * and is not currently focusing
	 * @return
	 */
	public boolean canFocus() {
		boolean can = false;		

		if( active ) {
			Camera.Parameters params = getParameters();
			String mode = params.getFocusMode();

			// EDOF, fixed and infinity are modes the lens can't be driven in. startRecording may
			// select infinity, so canFocus returns false after such a recording starts.
			if( mode.equals(Camera.Parameters.FOCUS_MODE_EDOF) ||
					mode.equals(Camera.Parameters.FOCUS_MODE_FIXED) ||
					mode.equals(Camera.Parameters.FOCUS_MODE_INFINITY) ||
					focusing
					) {
				can = false;
			} else {
				can = true;
			}
		}

		return can;
	}

	/**
	 * Returns true if the active camera supports zooming
	 * 
	 * @return
	 */
	public boolean isZoomSupported() {
		Camera.Parameters params = getParameters();

		return params.isSmoothZoomSupported() || params.isZoomSupported();
	}

	/**
	 * Zoom to the given zoomLevel
	 * @param zoomLevel
	 */
	public void zoom(int zoomLevel) {
		if( zoomEnabled && active ) {

			Camera.Parameters params = getParameters();

			// Clamps the level to 0 through the maximum. With a maximum of 30, a request of 35
			// becomes 30 and -2 becomes 0.
			if( zoomLevel < 0 ) {
				zoomLevel = 0;
			} else
				if( zoomLevel > params.getMaxZoom() ) {
					zoomLevel = params.getMaxZoom();
				}
			this.zoomLevel = zoomLevel;

			try {
				if( params.isSmoothZoomSupported() ) {
					// Only one smooth zoom runs at a time. A request made while one runs, or equal
					// to the current zoom, is dropped, though this.zoomLevel still holds it.
					synchronized(CameraView.this) {
						if( !smoothZoomInProcess && zoomLevel != params.getZoom() ) {
							Debug.log("ZOOM: " + zoomLevel);
							requestedZoomLevel = zoomLevel;
							smoothZoomInProcess = true;
							camera.startSmoothZoom(zoomLevel);
						} else {
							Debug.log("Smooth zoom in progress or the same, waiting");
						}
					}
				} else
					if( params.isZoomSupported() ) {
						Debug.log("ZOOM: " + zoomLevel);
						requestedZoomLevel = zoomLevel;
						params.setZoom(zoomLevel);
						camera.setParameters(params);
					} else { 
						Debug.log("Zoom is not supported on this device with this camera");
					}
			} catch(Exception ex) {
				Debug.log("Problem zooming", ex);
				// Clears the flag so that a failed startSmoothZoom doesn't block all later zooms.
				smoothZoomInProcess = false;
			}
		}
	}

	/**
	 * Returns the current zoom level
	 * @return
	 */
	public int getZoomLevel() {
		return getParameters().getZoom();
	}

	/**
	 * Zoom in by 1 increment
	 */
	public void zoomIn() {
		// The field is changed first and zoom writes back the clamped value. zoomOut at level 0
		// tries -1 and stores 0.
		zoom(++zoomLevel);
	}

	/**
	 * Zoom out by 1 increment
	 */
	public void zoomOut() {
		zoom(--zoomLevel);
	}

	@Override
	public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
		Debug.log("OnzoomChanged: " + zoomValue);
		// The flag clears when the camera reports the target reached or the zoom stopped early,
		// which allows the next smooth zoom request through.
		if( stopped || zoomValue == requestedZoomLevel ) {
			smoothZoomInProcess = false;
		}
	}

	/**
	 * Sets the initial display orientation in degrees.
	 * This value is sent to the camera configuration 
	 * via Camera.setDisplayOrientation()
	 * 
	 * @param degree
	 */
	public void setDisplayOrientation(int degree) {
		// Only stored. It takes effect at the next startPreview and on the next post-picture
		// thumbnail.
		this.displayOrientation = degree;
	}

	@Override
	public void onOrientationChanged(Orientation orientation, int oldDegree, int newDegree, int degree2Change) {
		// The display rotation is converted to degrees only for the log line. The result comes
		// from the sensor mounting plus the accelerometer angle.
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(getActiveCameraId(), info);

		int rotation = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0: degrees = 0; break;
		case Surface.ROTATION_90: degrees = 90; break;
		case Surface.ROTATION_180: degrees = 180; break;
		case Surface.ROTATION_270: degrees = 270; break;
		}

		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// A front camera adds the change reported by the sensor, and a back camera adds the
			// new absolute angle. For example, a back camera mounted at 90 with newDegree 180
			// gives 270.
			this.orientation = (info.orientation + degree2Change);
		} else { // back-facing
			this.orientation = info.orientation + newDegree;
		}

		Debug.log("INFO: " + info.orientation + " , DEGREES: " + degrees + " , DEGREE: " + newDegree + " , ROTATION: " + degree2Change);
		// Negative values are wrapped and values above 270 are pulled back by 360. For example, 90
		// + 270 = 360 becomes 0, and 300 becomes -60.
		if( this.orientation < 0 ) {
			this.orientation = 360 + this.orientation;
		}
		if( this.orientation > 270 ) {
			this.orientation = this.orientation - 360;
		}

		updateOrientation();
	}

	/**
	 * Switches the camera mode between photo and video
	 * @param cameraMode
	 */
	public void switchMode(CameraMode cameraMode) {
		this.cameraMode = cameraMode;

		// Entering video mode starts the lag elimination, which runs at most once until
		// lagEliminated is reset.
		if( cameraMode == CameraMode.Video ) {
			eliminateLag();
		}
	}

	/**
	 * Returns the camera mode
	 * @return
	 */
	public CameraMode getMode() {
		return this.cameraMode;
	}

	/**
	 * Returns true if the camera is recording
	 * @return
	 */
	public boolean isRecording() {
		return recording;
	}

	/**
	 * Starts recording video into the given fragment
	 * @param file
	 * @throws Exception
	 * @throws IOException
	 */
	public void startRecording(VideoFragment file) throws Exception, IOException {
		startRecording(file, null, null);
	}

	/**
	 * Order: lock the fragment, switch focus for video, unlock the camera, then configure
	 * MediaRecorder. setProfile must come after both sources are set, and prepare must come after
	 * the output file. If any step fails, stopRecording undoes the lock, the recorder and the
	 * focus mode, and the failure is thrown on to the caller.
	 */
	public synchronized void startRecording(VideoFragment file, CamcorderProfile profile, Dimension videoDimensions) throws Exception, IOException {
		// Nothing happens when the camera is closed or a recording is already running.
		if( active && !recording ) {

			currentFragment = file;

			if( currentFragment == null || currentFragment.isLocked() ) {
				throw new Exception("Video fragment null or already locked, cannot record");
			}

			currentFragment.lock();

			// The flag goes up before the recorder exists so that stopRecording's guard passes on
			// the failure path and releases the fragment lock.
			recording = true;

			if( profile == null ) {
				profile = getCamcorderProfile();
			}

			try {
				// Set focus mode for video
				Parameters params = getParameters();

				// Prefers continuous video focus, then infinity. If neither is supported, the
				// current mode stays. A failure here doesn't stop the recording.
				if( params.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) ) { 
					params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				} else
					if( params.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_INFINITY) ) { 
						params.setFocusMode(Parameters.FOCUS_MODE_INFINITY);
					}
				camera.setParameters(params);
			} catch(Exception ex) {
				Debug.log("Problem setting video focus mode", ex);
			}

			try {
				// MediaRecorder can only use the camera after it is unlocked from this process.
				// stopRecording locks it again.
				camera.unlock();
			} catch(Exception ex) {
				Debug.log("Could not unlock camera, attempting to continue");
			}

			try {
				recorder = new MediaRecorder();
				recorder.setCamera(camera);
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
				recorder.setProfile(profile);
				recorder.setPreviewDisplay(holder.getSurface());
				// The video goes through a pipe whose reader writes the fragment's file and drops
				// what arrives while recording is paused.
				videoReaderWriter = new PausableFilePipeReader(file.getLocation());
				videoPipe = new MobilePipe(null, videoReaderWriter);
				recorder.setOutputFile(videoPipe.getOutput());
				try {
					// Failures of the hint are ignored, so the recording may come out unrotated.
					recorder.setOrientationHint(orientation);
				} catch(Exception ex) {
					// Do not care
				}
				recorder.prepare();
				recorder.start();

				notifyListenersStateChanged(CameraState.RECORDING_START);

				Debug.log("Video recording started");
			} catch(Exception ex) {
				Debug.log("Start recording failed, stopping the recording...");
				stopRecording();
				throw ex;
			}
		}
	}

	/**
	 * Pause the video recording
	 */
	public void pauseRecording() {
		// Only the pipe reader is paused, so the recorder keeps running and the reader drops the
		// data.
		if( videoReaderWriter != null ) {
			videoReaderWriter.pause();
		}
	}

	/**
	 * Resume the video recording
	 */
	public void resumeRecording() {
		if( videoReaderWriter != null ) {
			videoReaderWriter.resume();
		}
	}

	/**
	 * Stops recording video
	 */
	public void stopRecording() {
		// The order matters: stop the recorder, notify, unlock the fragment, release the recorder,
		// close the pipe, then relock the camera so this process can use it again. A failed
		// recorder stop is only logged.
		if( recording ) {
			try {
				recorder.stop();
			} catch(Exception ex) {
				Debug.log("Problem stopping video");
			}

			notifyListenersStateChanged(CameraState.RECORDING_STOP);

			if( currentFragment != null ) {
				currentFragment.unlock();
			}
			currentFragment = null;
			recording = false;

			recorder.reset();
			recorder.release();
			try {
				// The reader sees the end of the video once the write end is closed.
				if( videoPipe != null ) videoPipe.close();
			} catch(Exception ex) {
				Debug.log("Problem closing the video pipe", ex);
			}
			videoPipe = null;
			videoReaderWriter = null;

			try {
				camera.lock();
			} catch(Exception ex) {
				Debug.log("Problem relocking the camera");
			}

			// Reset focus mode back to picture
			try {
				// The focus mode goes back to auto whatever it was before the recording.
				Parameters params = getParameters();
				params.setFocusMode(Parameters.FOCUS_MODE_AUTO);
				camera.setParameters(params);
			} catch(Exception ex) {
				Debug.log("Problem setting video focus mode back to picture", ex);
			}
		}
	}

	private CamcorderProfile getCamcorderProfile() {
		CamcorderProfile profile = null;

		// Uses the high-quality profile only when both screen dimensions are at least 720. For
		// example, 720x1280 gets HIGH and 480x800 gets LOW.
		if( GuiMobileUtils.screenWidth >= 720 && GuiMobileUtils.screenHeight >= 720 ) {
			profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
		} else {
			profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW);
		}
		
		return profile;
	}

	private void eliminateLag() {
		// Runs at most once per reset, and only while requestEliminateLag is on. The work happens
		// on a new thread because it waits for the preview and drives MediaRecorder synchronously.
		if( !lagEliminated && requestEliminateLag ) {
			lagEliminated = true;
			new Thread() {
				@Override
				public void run() {

					// Wait for the preview to be active
					while(true) {
						// The thread waits on previewLockObject until startPreview sets
						// previewAvailable and notifies.
						if( previewAvailable ) {

							// Block parameter access and silence the ringer
							blockForCamera = true;
							AudioManager audioMgr = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
							int ringerMode = audioMgr.getRingerMode();
							audioMgr.setRingerMode(AudioManager.RINGER_MODE_SILENT);

							try {
								camera.unlock();
							} catch(Exception ex) {
								Debug.log("Could not unlock camera, attempting to continue");
							}

							File file = null;
							try {
								// The throwaway video goes to a temporary file in the cache
								// directory. The file is deleted in the finally block.
								file = File.createTempFile("fxr", "eilvid-" + System.currentTimeMillis(), getContext().getCacheDir());
								file.deleteOnExit();
								Debug.log("Recorder preparing to eliminate initial recording lag");
								recorder = new MediaRecorder();

								recorder.setCamera(camera);
								recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
								recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
								recorder.setProfile(getCamcorderProfile());
								recorder.setOutputFile(file.getAbsolutePath());
								recorder.setPreviewDisplay(holder.getSurface());

								// A full prepare, start and stop cycle on a temporary recorder.
								// Any failure is logged and the cleanup still runs.
								recorder.prepare();
								recorder.start();
								recorder.stop();

							} catch (Exception ex) {
								// Cannot care about this
								Debug.log("Problem eliminating camera lag", ex);
							} finally {
								// Releases the recorder and locks the camera again. Then it clears
								// the block and wakes any getParameters callers waiting on the
								// monitor.
								try {
									if( recorder != null ) {
										recorder.reset();
										recorder.release();
									}

									if( camera != null ) camera.lock();
								} catch(Exception ex) {
									Debug.log("Problem with lag elimination", ex);
								}
								if( file != null ) file.delete();

								blockForCamera = false;

								// Set the ringer back to the user's mode
								audioMgr.setRingerMode(ringerMode);
								synchronized(blockForCameraMonitor) {
									blockForCameraMonitor.notifyAll();
								}
							}

							// The loop exits after a single throwaway recording.
							break;
						} else {
							synchronized(previewLockObject) {
								try {
									previewLockObject.wait();
								} catch(Exception ex) {

								}
							}
						}

					} // end while

				}
			}.start();
		}
	}

	/**
	 * Take a picture
	 * 
	 * @param shutter
	 * @param callback
	 */
	public void takePicture(PictureMode pictureMode, Camera.ShutterCallback shutter, PictureCallback callback) {

		// FAST grabs the next preview frame, while NORMAL runs a full camera capture. Both end up
		// in fastPictureQueue.
		switch(pictureMode) {
		case FAST: 
			takeFastPicture(shutter, callback);
			break;
		case NORMAL: 
			takePicture(shutter, callback);
			break;
		}

	}

	public void takePicture(final ShutterCallback shutter, final PictureCallback callback) {
		// When the camera is closed, the callback gets a null bitmap at once.
		if( !active ) {
			callback.onPicture(null, camera, PictureMode.NORMAL);
		} else {
			Log.i("INFO", "Taking picture with shutter");
			camera.takePicture(
					new Camera.ShutterCallback() {
						@Override
						public void onShutter() {
							// Runs when the shutter fires: the screen flash, then the picture
							// sound, then the caller's own shutter callback.
							if( screenFlashDuration != -1 ) {
								flashScreen();
							}
							if(pictureAudio != -1) {
								audioPlayer.playLoadedSound(pictureAudio);
							}
							if( shutter != null ) {
								shutter.onShutter();
							}
						}
					}, 
					null, 
					new Camera.PictureCallback() {
						@Override
						public void onPictureTaken(byte[] data, Camera camera) {
							if( data == null ) {
								callback.onError("Null image data, enough memory?", null);
							} else {
								// The callback is called twice for a normal picture: once here
								// with a null bitmap to signal the capture, and again from
								// FastPictureThread with the decoded bitmap.
								callback.onPicture(null, camera, PictureMode.NORMAL);
								try {
									Picture picture = new Picture(data, camera, PictureMode.NORMAL, callback);
									animateNewlyTakenImage(picture);
									// put blocks this camera callback thread if 20 pictures are
									// already waiting.
									fastPictureQueue.put(picture);
								} catch(Exception ex) {
									Log.i("INFO", "Interrupted while waiting to add picture to queue", ex);
								}
							}
						}
					}
					);
		}
	}

	public void takeFastPicture(final Camera.ShutterCallback shutter, final PictureCallback callback) {
		if( !active ) {
			callback.onPicture(null, camera, PictureMode.FAST);
		} else {
			Log.i("INFO", "Taking fast picture");
			boolean flashUsed = false;
			// See if the lighting requires the flash
			if( (activeCameraSupportsFlash() && flashMode == FlashMode.ON) || 
					flashMode == FlashMode.AUTO && useFlash ) {
				// Use the flash led light
				flashUsed = true;
				turnFlashLedOn();
				try {
					// Waits 100 ms on the calling thread so the LED is lit before the frame is
					// grabbed.
					Thread.sleep(100);
				} catch(Exception ex) {}
			}

			if(fastPictureAudio != -1) audioPlayer.playLoadedSound(fastPictureAudio);
			if( screenFlashDuration != -1 ) { 
				flashScreen();
			}
			if( shutter != null ) shutter.onShutter();

			final boolean flashWasUsed = flashUsed;
			// The next preview frame becomes the picture, in the preview format and size. The LED
			// is turned back off after the frame is queued.
			camera.setOneShotPreviewCallback(new PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					try {
						Picture picture = new Picture(data, camera, PictureMode.FAST, callback);
						animateNewlyTakenImage(picture);
						fastPictureQueue.put(picture);
					} catch(Exception ex) {
						Log.i("INFO", "Interrupted while waiting to add picture to queue", ex);
					}
					if( flashWasUsed ) {
						turnFlashLedOff();
					}
				}
			});
		}
	}

	/**
	 * Set the camera to be used
	 * 
	 * @param cameraId
	 */
	public void useCamera(int cameraId) {
		// Choosing the current id does nothing. Otherwise the camera is closed and reopened with
		// the new id, and in video mode lag elimination runs again for it.
		if( cameraId != this.cameraId ) {
			Log.i("INFO", "Using camera " + cameraId);
			this.cameraId = cameraId;
			if( active ) {
				stopCamera();
			}
			startCamera();
			lagEliminated = false;
			// eliminate lag
			if( cameraMode == CameraMode.Video ) {
				eliminateLag();
			}
		}
	}

	/**
	 * Will use the next camera available
	 */
	public void useNextCamera() {
		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD ) {
			// Cycles through the cameras, wrapping to 0. With two cameras, id 1 goes to 0. Below
			// API level 9 nothing happens.
			if( (cameraId + 1) < Camera.getNumberOfCameras() ) {
				useCamera(cameraId+1);
			} else {
				useCamera(0);
			}
		}
	}

	/**
	 * Returns the active id of the camera
	 * @return
	 */
	public int getActiveCameraId() {
		return cameraId;
	}

	/**
	 * Returns the reference to the camera 
	 * 
	 * @return
	 */
	public Camera getCamera() {
		return camera;
	}

	/**
	 * Returns true if the camera is available on this device
	 * 
	 * @return
	 */
	public boolean isCameraAvailable() {
		return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	private void loadAttributes(Context context, AttributeSet attrs) throws RuntimeException {
		// Reads the XML attributes into the fields. It throws a RuntimeException when a size mode
		// lacks its dimensions, and that exception propagates out of the constructor.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CameraView);

		// Focus mode
		setFocusEnabled(attributes.getBoolean(R.styleable.CameraView_focusEnabled, true));

		// Zoom mode
		setZoomEnabled(attributes.getBoolean(R.styleable.CameraView_zoomEnabled, true));

		// Flash mode
		setFlashEnabled(attributes.getBoolean(R.styleable.CameraView_flashEnabled, true));

		// Keep orientation
		keepOriented(attributes.getBoolean(R.styleable.CameraView_keepOrientation, true));

		// Audio files 
		try {
			setFastPictureAudio(attributes.getResourceId(R.styleable.CameraView_fastPictureSound, -1));
		} catch (Exception e) {
			Log.w("WARNING", "Could not load fast picture audio", e);
		}
		try {
			setPictureAudio(attributes.getResourceId(R.styleable.CameraView_pictureSound, -1));
		} catch (Exception e) {
			Log.w("WARNING", "Could not load picture audio", e);
		}
		try {
			setFocusStartAudio(attributes.getResourceId(R.styleable.CameraView_focusStartSound, -1));
		} catch (Exception e) {
			Log.w("WARNING", "Could not load focus audio", e);
		}
		try {
			setFocusEndAudio(attributes.getResourceId(R.styleable.CameraView_focusEndSound, -1));
		} catch (Exception e) {
			Log.w("WARNING", "Could not load focus audio", e);
		}

		// Picture configuration
		switch(attributes.getInt(R.styleable.CameraView_preferredConfig, 0)) {
		case 0:
			setPreferredConfig(Bitmap.Config.RGB_565);
			break;
		case 1: 
			setPreferredConfig(Bitmap.Config.ARGB_8888);
			break;
		}

		// Initial display orientation
		setDisplayOrientation(attributes.getInt(R.styleable.CameraView_displayOrientation, 0));

		// Animation for surface
		setFlashScreenOnPictureMillis(attributes.getInt(R.styleable.CameraView_flashScreenOnPicture, -1));

		// Animation for taken picture
		setPostPictureAnimation(attributes.getResourceId(R.styleable.CameraView_postPictureAnimation, -1));

		// Horizontal grid animation
		setHorizontalGridAnimationOn(attributes.getResourceId(R.styleable.CameraView_horizontalGridAnimationOn, -1));
		setHorizontalGridAnimationOff(attributes.getResourceId(R.styleable.CameraView_horizontalGridAnimationOff, -1));

		// Vertical grid animation
		setVerticalGridAnimationOn(attributes.getResourceId(R.styleable.CameraView_verticalGridAnimationOn, -1));
		setVerticalGridAnimationOff(attributes.getResourceId(R.styleable.CameraView_verticalGridAnimationOff, -1));

		// Enum attributes are stored as ordinals and indexed into values(). The default AUTO is
		// ordinal 1.
		int flashMode  = attributes.getInt(R.styleable.CameraView_flashMode, FlashMode.AUTO.ordinal());
		this.flashMode = FlashMode.values()[flashMode];

		// Picture Preview size
		int sizeMode = attributes.getInt(R.styleable.CameraView_picturePreviewMode, SizeMode.HIGHEST_RESOLUTION.ordinal());
		SizeMode mode = SizeMode.values()[sizeMode];
		requestedPicturePreviewWidth = attributes.getInt(R.styleable.CameraView_picturePreviewWidth, -1);
		requestedPicturePreviewHeight = attributes.getInt(R.styleable.CameraView_picturePreviewHeight, -1);

		// The four area-only modes need no dimensions. The others pass when at least one of width
		// or height is given, so EXACT with only a width is accepted.
		if (mode == SizeMode.HIGHEST_RESOLUTION || 
				mode == SizeMode.LOWEST_RESOLUTION ||
				mode == SizeMode.SCREEN_SIZE_GREATERTHAN ||
				mode == SizeMode.SCREEN_SIZE_LESSTHAN) {
			// No size requirements
		} else if (requestedPicturePreviewWidth != -1 || requestedPicturePreviewHeight != -1) {
			// At least one dimension was provided
		} else {
			throw new RuntimeException("PicturePreviewSizeMode of " + mode + " requires a previewWidth and previewHeight to be set");
		}

		picturePreviewMode = mode;

		// Video Preview size
		sizeMode = attributes.getInt(R.styleable.CameraView_videoPreviewMode, SizeMode.HIGHEST_RESOLUTION.ordinal());
		mode = SizeMode.values()[sizeMode];
		requestedVideoWidth = attributes.getInt(R.styleable.CameraView_videoWidth, -1);
		requestedVideoHeight = attributes.getInt(R.styleable.CameraView_videoHeight, -1);

		// The picture-aspect modes are rejected for video outright.
		if( mode == SizeMode.CLOSEST_ASPECT_TO_PICTURE_GREATER_THAN || 
				mode == SizeMode.CLOSEST_ASPECT_TO_PICTURE_LESS_THAN ) {
			throw new RuntimeException("VideoPreviewMode does not support the requested setting");
		} else
			if (mode == SizeMode.HIGHEST_RESOLUTION || 
				mode == SizeMode.LOWEST_RESOLUTION ||
				mode == SizeMode.SCREEN_SIZE_GREATERTHAN ||
				mode == SizeMode.SCREEN_SIZE_LESSTHAN) {
				// No size requirements
			} else if (requestedVideoWidth != -1 || requestedVideoHeight != -1) {
				// At least one dimension was provided
			} else {
				throw new RuntimeException("VideoSizeMode of " + mode + " requires a videoWidth and videoHeight to be set");
			}

		videoPreviewMode = mode;

		// Aspect Mode 
		int aspectMode = attributes.getInt(R.styleable.CameraView_aspectMode, -1);
		if( aspectMode != -1 ) {
			this.aspectMode = AspectMode.values()[aspectMode];			
		}

		// Picture mode size
		int pictureModeInt = attributes.getInt(R.styleable.CameraView_pictureMode, SizeMode.HIGHEST_RESOLUTION.ordinal());
		SizeMode pictureMode = SizeMode.values()[pictureModeInt];
		requestedPictureWidth = attributes.getInt(R.styleable.CameraView_pictureWidth, -1);
		requestedPictureHeight = attributes.getInt(R.styleable.CameraView_pictureHeight, -1);

		if( pictureMode == SizeMode.HIGHEST_RESOLUTION || 
				pictureMode == SizeMode.LOWEST_RESOLUTION ||
				pictureMode == SizeMode.SCREEN_SIZE_GREATERTHAN ||
				pictureMode == SizeMode.SCREEN_SIZE_LESSTHAN) {
			// No size requirements
		} else if (requestedPictureWidth != -1 || requestedPictureHeight != -1) {
			// At least one dimension was provided
		} else {
			throw new RuntimeException("PictureSizeMode of " + pictureMode + " requires a pictureWidth and pictureHeight to be set");
		}

		this.pictureMode = pictureMode;

		setAutoCrop(attributes.getBoolean(R.styleable.CameraView_autoCrop, false));

		attributes.recycle();
	}

	protected void startCamera() {
		// Opening fails with CAMERA_OPEN_FAILED for any exception along the way, and with
		// CAMERA_NOT_AVAILABLE when the device reports no camera.
		if( active ) {
			Debug.log("Internal startCamera called but already running");
		} else {
			Debug.log("Internal startCamera called");
			if( !isCameraAvailable() ) {
				Debug.log("Internal startCamera called but no camera available");
				notifyListenersofError(ErrorCode.CAMERA_NOT_AVAILABLE, new Exception("No camera available"));
			} else {
				try {

					if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD ) {
						camera = Camera.open(cameraId);
					} else {
						startLegacyCamera();
					}

					Debug.log("Camera opened");
					active = true;
					notifyListenersStateChanged(CameraState.OPEN);

					// Sets the preview size for the current mode first, then the picture size.
					if( cameraMode == CameraMode.Picture ) {
						changePreviewSize(cameraMode, picturePreviewMode, requestedPicturePreviewWidth, requestedPicturePreviewHeight);
					} else {
						changePreviewSize(cameraMode, videoPreviewMode, requestedVideoWidth, requestedVideoHeight);
					}
					setPictureSize(pictureMode, requestedPictureWidth, requestedPictureHeight);

					// The picture-aspect preview modes compare against the picture size, which was
					// only set on the line above, so the preview size is chosen again now that it
					// is known.
					if( picturePreviewMode == SizeMode.CLOSEST_ASPECT_TO_PICTURE_GREATER_THAN || 
							picturePreviewMode == SizeMode.CLOSEST_ASPECT_TO_PICTURE_LESS_THAN ) {
						if( cameraMode == CameraMode.Picture ) {
							changePreviewSize(cameraMode, picturePreviewMode, requestedPicturePreviewWidth, requestedPicturePreviewHeight);
						} else {
							changePreviewSize(cameraMode, videoPreviewMode, requestedVideoWidth, requestedVideoHeight);
						}
					}

					// Gets the orientation sensor to push its state, so orientation and rotation
					// are set for the new camera.
					AccelerometerOrientationChangeSensor.pushUpdate();
					detectFlash();
					if( flashEnabled ) {
						setFlashMode(flashMode);
					}
					// Reapplies the stored zoom level, which changePreviewSize just reset to 0.
					zoom(zoomLevel);
					startPreview();
				} catch (Exception e) {
					Log.w("WARNING", e);
					notifyListenersofError(ErrorCode.CAMERA_OPEN_FAILED, e);
				}
			}
		}
	}

	protected synchronized void stopCamera() {
		if( active ) {
			
			// Any recording is stopped first so the recorder releases the camera before
			// Camera.release.
			if(recording) stopRecording();
			
			Debug.log("Internal stopCamera called");
			// Clearing these makes the lag thread wait for the next preview and lets focus work
			// after reopening.
			previewAvailable = false;
			focusing = false;
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			active = false;
			notifyListenersStateChanged(CameraState.CLOSED);
		} else {
			Debug.log("Internal stopCamera called but camera is not active");
		}
	}

	private void startLegacyCamera() {
		Debug.log("Starting legacy camera");
		// Before API level 9 there is no open(int), so the default camera is opened and the id is
		// passed as a "camera-id" parameter, one higher than cameraId.
		camera = Camera.open();
		active = true;
		Camera.Parameters parameters = getParameters();
		parameters.set("camera-id", cameraId + 1);
		try {
			camera.setParameters(parameters);
		} catch(Exception ex) {
			Debug.log("Problem saving parameters", ex);
		}
	}

	private void startPreview() {
		// Needs both a created surface and an open camera. It is called again from surfaceCreated
		// and surfaceChanged once they are ready.
		if( !surfaceCreated ) {
			Debug.log("startPreview waiting for surface to be created");
		} else
			if( holder.getSurface() == null  || !active ) {
				Debug.log("Camera starting preview but camera is not active or surface is null");
			} else {
				Debug.log("Camera starting preview");
				// Any running preview is stopped first, since this also runs on every surface
				// change.
				previewAvailable = false;
				camera.stopPreview();
				try {
					camera.setDisplayOrientation(displayOrientation);
				} catch(Exception ex) {
					// Non-issue
					Debug.log("Problem setting display orientation", ex);
				}
				try {
					// This is to indicate that the preview has started
					camera.setOneShotPreviewCallback(new PreviewCallback() {
						@Override
						public void onPreviewFrame(byte[] data, Camera camera) {
							notifyListenersStateChanged(CameraState.READY);
						}
					});
					camera.setPreviewDisplay(holder);
					camera.startPreview();
					// Marks the preview as running and wakes a lag thread waiting in eliminateLag.
					previewAvailable = true;

					synchronized(previewLockObject) {
						previewLockObject.notifyAll();
					}

				} catch(Exception ex) {
					notifyListenersofError(ErrorCode.CAMERA_OPEN_FAILED, ex);
				}
			}
	}

	private void updateOrientation() {
		// Sets only the parameters' rotation, which applies to captured pictures. The live preview
		// is unaffected. Nothing happens when keepOriented is off.
		if( active && keepOriented ) {
			Debug.log("Updating camera orientation " + orientation);
			try {
				Parameters parameters = getParameters();
				parameters.setRotation(orientation);
				camera.setParameters(parameters);
			} catch(Exception ex) {
				Debug.log("Problem saving parameters", ex);
			}
		} else {
			Debug.log("Update orientation called but camera is not active or the program " +
					"has requested to not keep the orientation");
		}
	}

	private void detectFlash() {
		if( !active ) {
			Debug.log("This camera does not support a flash");
			flashSupported = false;
		} else {
			boolean hasFlash = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

			// Below API level 9 the device feature decides alone. From 9 on, only back-facing
			// cameras count as having a flash.
			if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD ) {
				flashSupported = hasFlash; 
			} else {								
				if (!hasFlash) {
					flashSupported = false;
				} else {
					Camera.CameraInfo info = new Camera.CameraInfo();
					Camera.getCameraInfo(cameraId, info);

					flashSupported = info.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
				}
			}

			Debug.log("Camera supports flash? " + flashSupported);
		}
	}

	private void flashScreen() {
		// Ignores a second flash while one is showing. The overlay is shown now and hidden after
		// screenFlashDuration milliseconds, both on the UI thread through post.
		if (!screenFlashInProgress) {
			screenFlashInProgress = true;

			// Show the flash view, then hide it after the flash duration
			screenFlashView.post(new Thread() { @Override public void run() { screenFlashView.setVisibility(View.VISIBLE); }});
			screenFlashView.postDelayed(new Thread() { @Override public void run() {
				screenFlashView.setVisibility(View.INVISIBLE);
				screenFlashInProgress = false;
			}
			}, screenFlashDuration);
		}
	}

	private void animateNewlyTakenImage(final Picture picture) {
		if( postPictureAnimation != null ) {
			// The bytes are captured before the picture is queued, because FastPictureThread nulls
			// picture.rawData once it has decoded it.
			final byte[] rawData = picture.rawData;
			new Thread() { @Override public void run() {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(cameraId, info);

				byte[] jdata = null;

				Camera.Parameters params = picture.camera.getParameters();

				Camera.Size size = null;
				int imageFormat = 0;

				if( picture.mode == PictureMode.NORMAL ) {
					size = params.getPictureSize();
				} else {
					size = params.getPreviewSize();
				}
				if( picture.mode == PictureMode.NORMAL ) {
					imageFormat = params.getPictureFormat();
				} else {
					imageFormat = params.getPreviewFormat();
				}

				// The thumbnail needs JPEG-decodable bytes, so NV21 preview frames are compressed
				// to JPEG at quality 75 first.
				switch (imageFormat) {
				case ImageFormat.JPEG:
					jdata = rawData;
					break;
				case ImageFormat.NV21:
					jdata = GraphicsUtils.getJpegFromYUV(rawData, size.width, size.height, 75);
					break;
				case ImageFormat.RGB_565:
					jdata = rawData;
					break; 
				} 

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = preferredConfig;
				// Decodes at one eighth of each side, so 4000x3000 becomes about 500x375 for the
				// animation.
				options.inSampleSize = 8;
				Bitmap bmp = BitmapFactory.decodeByteArray(jdata, 0, jdata.length, options);

				if( autoCrop ) {
					bmp = cropBitmap(bmp);
				}				

				// Front-camera thumbnails are mirrored, matching the full-size picture produced in
				// FastPictureThread.
				if( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
					// Shouldn't ever be null
					if( postPictureAnimation != null ) { animateNewlyTakenImage(GraphicsUtils.flipBitmap(bmp, Direction.HORIZONTAL)); }
				} else
					if( postPictureAnimation != null ) { animateNewlyTakenImage(bmp); }
			}}.start();
		}
	}

	private void animateNewlyTakenImage(final Bitmap bmp) {
		// Needs the image view created by loadAdditionalViews. The bitmap is set and animated on
		// the UI thread.
		if( animatedPicture != null && postPictureAnimation != null ) {
			animatedPicture.post(new Thread() { 
				@Override 
				public void run() { 
					try {
						if( displayOrientation != 0 ) {
							animatedPicture.setImageBitmap(GraphicsUtils.rotateBitmap(bmp, displayOrientation));
						} else {
							animatedPicture.setImageBitmap(bmp);
						}
						animatedPicture.startAnimation(postPictureAnimation); 
					} catch(Exception ex) { 
						Log.w("WARNING", "Problem animating image preview", ex);
					}
				}});
		}
	}

	/**
	 * The parent must accept RelativeLayout params. The flash overlay goes at index +1 and the
	 * thumbnail view after it, so both draw above the camera surface.
	 */
	private void loadAdditionalViews() {
		ViewGroup parent = (ViewGroup) getParent();
		// Position of this view in the parent. The overlays are inserted right after it so they
		// draw on top.
		int me = parent.indexOfChild(this);

		// Create the screen flash if set
		if( screenFlashView == null ) {			
			// The flash overlay is created only if a flash duration was set before start. It is
			// half-transparent white and hidden until flashScreen.
			if( screenFlashDuration != -1 ) {
				screenFlashView = new ImageView(getContext());
				screenFlashView.setBackgroundColor(Color.argb(127,255,255,255));
				screenFlashView.setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				screenFlashView.setLayoutParams(lparams);

				((ViewGroup) getParent()).addView(screenFlashView, me + 1);
			}
		}

		if( animatedPicture == null ) {
			animatedPicture = new ImageView(getContext());
			animatedPicture.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			animatedPicture.setLayoutParams(lparams);

			((ViewGroup) getParent()).addView(animatedPicture, parent.indexOfChild(screenFlashView == null ? this : screenFlashView) + 1);
		}
	}

	private void attachListeners() {
		// Registers with the shared orientation sensor, which start and stop turn on and off.
		AccelerometerOrientationChangeSensor.addOrientationChangeListener(this);

		// Pinch to Zoom
		gestureDetectorListener = new PinchZoomListener() {
			@Override
			public void onScale(float scale) {
				// The pinch scale is rounded to the nearest zoom level. Its range runs from 0 to
				// the maximum set in changePreviewSize.
				zoom(Math.round(scale));
			}
			@Override
			public void onClick() {
				if( onClickListener != null ) {
					onClickListener.onClick(CameraView.this);
				} else {
					focus();
				}				
			}
		};
		gestureDetectorListener.setMin(0.0F);
		gestureDetectorListener.roundValues(true);

		gestureDetector = new PinchZoomDetector(getContext(), gestureDetectorListener);
	}

	private void notifyListenersofError(ErrorCode errorCode, Throwable t) {
		for(CameraListener listener : listeners) {
			// Listeners receive only the message of the throwable.
			listener.onError(errorCode, t.getMessage());
		}
	}

	private void notifyListenersStateChanged(CameraState state) {
		Debug.log("Notifying camera listeners of state change to " + state.toString());
		for(CameraListener listener : listeners) {
			listener.onStateChanged(state, getActiveCameraId());
		}
	}

	/**
	 * Chooses one of the given sizes according to the mode, comparing areas against width times
	 * height. It returns null for EXACT with no match, or for a less-than aspect mode with no size
	 * at or below the area.
	 */
	private Size getOptimalSize(SizeMode pictureSizeMode, List<Size> sizes, int width, int height) {
		Size optimalSize = null;

		int surfaceArea = width * height;
		switch (pictureSizeMode) {
		// For example, with sizes 640x480, 1280x720 and 1920x1080 the highest is 1920x1080 and the
		// lowest is 640x480. On equal areas the first in the list wins.
		case HIGHEST_RESOLUTION:
			int highest = 0;
			for(Size size : sizes) {
				if( size.width * size.height > highest ) {
					highest = size.width * size.height;
					optimalSize = size;
				}
			}
			break;
		case LOWEST_RESOLUTION:
			int lowest = Integer.MAX_VALUE;
			for(Size size : sizes) {
				if( size.width * size.height < lowest ) {
					lowest = size.width * size.height;
					optimalSize = size;
				}
			}
			break;
		// The largest size not above the target area. For example, with a 1000x800 target (800000)
		// the sizes above give 640x480.
		case RESOLUTION_LESSTHAN_NEAREST:
			int nearest = 0;
			for(Size size : sizes) {
				if( size.width * size.height <= surfaceArea && 
						size.width * size.height > nearest ) {
					nearest = size.width * size.height;
					optimalSize = size;
				}
			}
			// If we couldn't find a size less than 
			// the screen size then just set it to the lowest resolution
			if( optimalSize == null ) {
				optimalSize = getOptimalSize(SizeMode.LOWEST_RESOLUTION, sizes, 0, 0);
			}
			break;
		// The smallest size not below the target area. For example, a 1000x800 target gives
		// 1280x720. If nothing is large enough, the highest is used.
		case RESOLUTION_GREATERTHAN_NEAREST:
			int closest = Integer.MAX_VALUE;
			for(Size size : sizes) {
				if( size.width * size.height >= surfaceArea && 
						size.width * size.height < closest ) {
					closest = size.width * size.height;
					optimalSize = size;
				}
			}
			// If we couldn't find a size greater than
			// the screen size then just set it to the highest resolution
			if( optimalSize == null ) {
				optimalSize = getOptimalSize(SizeMode.HIGHEST_RESOLUTION, sizes, 0, 0);
			}
			break;
		case SCREEN_SIZE_GREATERTHAN:
			optimalSize = getOptimalSize(SizeMode.RESOLUTION_GREATERTHAN_NEAREST, sizes, GuiMobileUtils.screenWidth, GuiMobileUtils.screenHeight);
			break;
		case SCREEN_SIZE_LESSTHAN:
			optimalSize = getOptimalSize(SizeMode.RESOLUTION_LESSTHAN_NEAREST, sizes, GuiMobileUtils.screenWidth, GuiMobileUtils.screenHeight);
			break;
		case CLOSEST_ASPECT_TO_PREVIEW_GREATER_THAN:
		case CLOSEST_ASPECT_TO_PICTURE_GREATER_THAN:
			// This is the closest aspect to the preview screen or picture size greater than 
			float closestSize = Integer.MAX_VALUE;
			Size size = null;
			if( pictureSizeMode == SizeMode.CLOSEST_ASPECT_TO_PREVIEW_GREATER_THAN )
				size = getParameters().getPreviewSize();
			else
				size = getParameters().getPictureSize();

			// Aspect ratios are rounded to two decimals before comparing, so 1280x720 gives 1.78.
			float rawAspect = Math.round(((float)size.width / (float)size.height) * 100.0F) / 100.0F;

			// Sort the sizes from high to low with sizes below the 
			// surface area discarded
			List<Size> sorted = new ArrayList<Size>();
			for(Camera.Size s : sizes) {
				// Keeps sizes at or above the target area and inserts them in descending order of
				// area. On equal areas, the one seen first stays ahead.
				if( s.width * s.height >= surfaceArea ) { 
					int insertAt = 0;
					for (int i = 0; i < sorted.size(); i++) {
						if (s.width * s.height > sorted.get(i).width * sorted.get(i).height) {
							break;
						}
						insertAt = i + 1;
					}
					sorted.add(insertAt, s);
				}
			}

			for(Size s : sorted) {
				float thisAspect = Math.abs(rawAspect - Math.round((float)s.width / (float)s.height * 100.0F) / 100.0F);
				// A strict less-than means that among equally close aspects the largest area wins,
				// since the list runs from high to low.
				if( thisAspect < closestSize ) {
					closestSize = thisAspect;
					optimalSize = s;
				}
			}
			// When no size reaches the area, the matching less-than mode is tried with the same
			// target.
			if( optimalSize == null ) {
				if( pictureSizeMode == SizeMode.CLOSEST_ASPECT_TO_PREVIEW_GREATER_THAN ) {
					optimalSize = getOptimalSize(SizeMode.CLOSEST_ASPECT_TO_PREVIEW_LESS_THAN, sizes, width, height);
				} else {
					optimalSize = getOptimalSize(SizeMode.CLOSEST_ASPECT_TO_PICTURE_LESS_THAN, sizes, width, height);
				}
			}
			break;
		case CLOSEST_ASPECT_TO_PREVIEW_LESS_THAN:
		case CLOSEST_ASPECT_TO_PICTURE_LESS_THAN:
			float presentlyClosestSize = Integer.MAX_VALUE;
			Size presentSize = null;
			if( pictureSizeMode == SizeMode.CLOSEST_ASPECT_TO_PREVIEW_LESS_THAN )
				presentSize = getParameters().getPreviewSize();
			else
				presentSize = getParameters().getPictureSize();

			float presentAspect = Math.round(((float)presentSize.width / (float)presentSize.height * 100.0F)) / 100.0F;

			// Sort the sizes from high to low with sizes above the 
			// surface area discarded
			List<Size> presentSorted = new ArrayList<Size>();
			for(Camera.Size s : sizes) {
				// The mirror of the case above, keeping only sizes at or below the target area.
				if( s.width * s.height <= surfaceArea ) { 
					int insertAt = 0;
					for (int i = 0; i < presentSorted.size(); i++) {
						if (s.width * s.height > presentSorted.get(i).width * presentSorted.get(i).height) {
							break;
						}
						insertAt = i + 1;
					}
					presentSorted.add(insertAt, s);
				}
			}

			for(Size s : presentSorted) {

				float thisAspect = Math.abs(presentAspect - Math.round((float)s.width / (float)s.height * 100.0F) / 100.0F);
				if( thisAspect < presentlyClosestSize ) {
					presentlyClosestSize = thisAspect;
					optimalSize = s;
				}
			}
			break;
		case EXACT:
			for(Camera.Size s : sizes) {
				if( s.width == width && s.height == height ) {
					optimalSize = s;
					break;
				}
			}
			break;
		}

		return optimalSize;
	}

	private synchronized void startFastPictureThread() {
		// The flag keeps a single thread running. It is set here before the thread starts so that
		// a quick second call sees it.
		if( fastPictureThreadOn ) {
			Debug.log("FastPictureThread start called but already running");
		} else {
			Debug.log("Starting fast picture thread");
			fastPictureThreadOn = true;
			try {
				fastPictureThread = new FastPictureThread();
				fastPictureThread.start();
			} catch(Exception ex) {
				Log.w("WARNING", "Problem starting fast picture thread", ex);
			}
		}
	}

	/**
	 * Interrupts only when the queue is empty, to free a take that would otherwise block for good.
	 * With items still queued, the thread drains them and then exits through its loop condition.
	 * Before the first start there is no thread.
	 */
	private void stopFastPictureThread() {
		fastPictureThreadOn = false;
		if( fastPictureThread != null && fastPictureQueue.size() == 0 ) {
			fastPictureThread.interrupt();
		}
	}

	private Bitmap cropBitmap(Bitmap bmp) {

		// Takes a centered square with the shorter side. For example, 640x480 becomes 480x480.
		if( bmp.getHeight() > bmp.getWidth() ) {
			return ThumbnailUtils.extractThumbnail(bmp, bmp.getWidth(), bmp.getWidth());
		} else {
			return ThumbnailUtils.extractThumbnail(bmp, bmp.getHeight(), bmp.getHeight());
		}
	}

	protected Parameters getParameters() {
		// Block if we are in the middle of removing lag
		while(blockForCamera) {
			synchronized(blockForCameraMonitor) {
				try {
					if( blockForCamera ) blockForCameraMonitor.wait();
				} catch(Exception ex) {
					/* ignore */
				}
			}
		}

		return camera.getParameters();
	}

	private void startLightSensor() { 
		if(lightSensor != null) {
			// Registered only for AUTO flash. setFlashMode and destroy unregister it.
			sensorManager.registerListener(lightSensorEventListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	private void stopLightSensor() { 
		if(lightSensor != null) {
			sensorManager.unregisterListener(lightSensorEventListener);
		}
	}

	/**
	 * Receives camera events. State changes arrive as OPEN, READY on the first preview frame,
	 * RECORDING_START and RECORDING_STOP around recordings, and CLOSED.
	 */
	public static interface CameraListener {
		public enum ErrorCode {
			UNKNOWN,
			CAMERA_OPEN_FAILED,
			CAMERA_NOT_AVAILABLE
		}

		public enum CameraState {
			OPEN,
			READY,
			RECORDING_START,
			RECORDING_STOP,
			CLOSED
		}

		public void onFlashModeChanged(FlashMode flashMode);
		public void onStateChanged(CameraState state, int cameraId);
		public void onError(ErrorCode errorCode, String msg);
	}

	/**
	 * The single consumer of fastPictureQueue. It turns captured bytes into oriented bitmaps and
	 * delivers them to each picture's callback.
	 */
	private class FastPictureThread extends Thread {
		@Override
		public void run() {

			fastPictureThreadOn = true;

			// Keeps running while it is on, and after it is turned off keeps draining until the
			// queue is empty.
			while(fastPictureThreadOn || fastPictureQueue.size() != 0) {
				Picture picture = null;
				try {
					// An interrupt from stopFastPictureThread leaves picture null, so the loop
					// condition is checked again.
					picture = fastPictureQueue.take();
				} catch(InterruptedException ex) {
					// This is a working thread, do not care
				}

				if( picture != null ) {
					try {
						Camera.CameraInfo info = new Camera.CameraInfo();
						Camera.getCameraInfo(cameraId, info);

						// Get the format
						Bitmap bmp = null;
						// Size and format are read from the camera's current parameters, choosing
						// the picture or preview settings according to the capture mode.
						Camera.Parameters params = picture.camera.getParameters();

						Camera.Size size = null;
						int imageFormat = 0;

						if( picture.mode == PictureMode.NORMAL ) {
							size = params.getPictureSize();
						} else {
							size = params.getPreviewSize();
						}
						if( picture.mode == PictureMode.NORMAL ) {
							imageFormat = params.getPictureFormat();
						} else {
							imageFormat = params.getPreviewFormat();
						}

						// JPEG and RGB_565 go through BitmapFactory, and NV21 preview frames are
						// converted directly at the preview size. Any other format leaves the
						// bitmap null.
						switch (imageFormat) {
						case ImageFormat.RGB_565:
						case ImageFormat.JPEG:
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inPreferredConfig = preferredConfig;
							bmp = BitmapFactory.decodeByteArray(picture.rawData, 0, picture.rawData.length, options);
							break;
						case ImageFormat.NV21:
							bmp = GraphicsUtils.getBitmapImageFromYUV(picture.rawData, size.width, size.height, preferredConfig);
							break;
						} 


						// Drops the reference to the raw bytes once decoded, so the memory isn't
						// held for the rest of the processing.
						picture.rawData = null;

						// The order is crop, then rotate by orientation, then mirror front-camera
						// images.
						if( autoCrop ) {
							bmp = cropBitmap(bmp);
						}					

						if( keepOriented && orientation != 0 ) {
							Debug.log("Rotating image " + orientation);
							bmp = GraphicsUtils.rotateBitmap(bmp, orientation);
						}

						if( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
							// Mirror the image
							bmp = GraphicsUtils.flipBitmap(bmp, Direction.HORIZONTAL);
						}

						picture.callback.onPicture(bmp, camera, picture.mode);
					} catch(Throwable tx) {
						// Any failure, including out-of-memory errors, goes to the callback's
						// onError.
						picture.callback.onError("Problem processing image", tx);
					} finally {
						Utils.freeMemory();
					}
				}
			}

			Debug.log("FastPicture Thread stopping");
		}
	}

	/**
	 * onPicture receives null for the bitmap when the camera is closed and on the capture signal
	 * from a normal picture.
	 */
	public static interface PictureCallback { 
		public void onPicture(Bitmap bitmap, Camera camera, PictureMode mode); 
		public void onError(String msg, Throwable t);
	}

	public static enum PictureMode { 
		FAST,
		NORMAL
	} 

	public static enum SizeMode {
		EXACT,
		HIGHEST_RESOLUTION,
		LOWEST_RESOLUTION,
		RESOLUTION_LESSTHAN_NEAREST,
		RESOLUTION_GREATERTHAN_NEAREST,
		SCREEN_SIZE_LESSTHAN,
		SCREEN_SIZE_GREATERTHAN,
		CLOSEST_ASPECT_TO_PREVIEW_GREATER_THAN,
		CLOSEST_ASPECT_TO_PREVIEW_LESS_THAN,
		CLOSEST_ASPECT_TO_PICTURE_GREATER_THAN,
		CLOSEST_ASPECT_TO_PICTURE_LESS_THAN
	}

	/**
	 * A captured frame waiting in the queue, together with the camera, capture mode and callback
	 * it belongs to.
	 */
	private static class Picture {
		public byte[] rawData = null; 
		public Camera camera = null;
		public PictureCallback callback = null;
		public PictureMode mode = null;

		public Picture(byte[] rawData, Camera camera, PictureMode mode, PictureCallback callback) {
			this.rawData = rawData;
			this.camera = camera;
			this.mode = mode;
			this.callback = callback;
		}
	}

	/**
	 * Maps to the camera's flash modes in setFlashMode: ON to on, OFF to off, ALWAYS_ON to torch,
	 * and AUTO to auto plus the light sensor. Ordinals are the values used by the flashMode XML
	 * attribute.
	 */
	public static enum FlashMode { 
		ON, 
		AUTO,
		OFF,
		ALWAYS_ON
	}

	public static enum CameraMode {
		Picture,
		Video
	}

	private SensorEventListener lightSensorEventListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {				
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// event.values[0] is the light level. Readings at or below a tenth of the sensor's
			// maximum set useFlash, and brighter readings clear it.
			if(lightSensor != null && event.sensor.getType() == Sensor.TYPE_LIGHT) {
				if(event.values[0] <= lightSensorMax * USE_FLASH_PERCENTAGE ) {
					useFlash = true;
				} else {
					useFlash = false;
				}
			}					
		}
	};
}
