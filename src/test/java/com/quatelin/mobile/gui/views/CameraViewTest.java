/*
 * Tests CameraView against Robolectric's shadow camera. It covers XML-set options, listener
 * events, FAST and NORMAL pictures, thumbnails, focus, video recording through a pausable pipe
 * reader, the grid, reopening after surface recreation, zoom, orientation, size modes, flash and
 * the ringer. Two custom shadows make the camera return a real 64x48 JPEG and make the recorder
 * refuse stop and reset once released. Listener and picture callbacks add strings to a blocking
 * queue, and next() takes them in order, so each test asserts the exact event sequence. setUp
 * resets the orientation sensor and registers one back camera with orientation 90; tearDown stops,
 * destroys and detaches the view.
 */
package com.quatelin.mobile.gui.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quatelin.mobile.R;
import com.quatelin.mobile.gui.views.CameraView.CameraListener;
import com.quatelin.mobile.gui.views.CameraView.FlashMode;
import com.quatelin.mobile.gui.views.CameraView.PictureMode;
import com.quatelin.mobile.gui.views.CameraView.SizeMode;
import com.quatelin.mobile.io.PausableFilePipeReader;
import com.quatelin.mobile.media.VideoFragment;
import com.quatelin.mobile.sensor.AccelerometerOrientationChangeSensor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraViewTest.JpegCamera.class, CameraViewTest.Recorder.class})
public class CameraViewTest {

	/** Robolectric's camera, taking a real JPEG where its own hands over no bytes. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * The Camera being shadowed, passed back to the JPEG callback as its camera.
		 */
		@RealObject
		private Camera real;

		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The 64x48 image shows up as 48x64 in the NORMAL events, swapped by the 90-degree
			// orientation.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			// The shutter fires first, then the JPEG callback; the raw callback is never called.
			s.onShutter();
			jpeg.onPictureTaken(out.toByteArray(), real);
		}
	}

	/** Robolectric's recorder, refusing stop and reset once released, as Android does. */
	@Implements(MediaRecorder.class)
	public static class Recorder extends ShadowMediaRecorder {
		@Implementation
		protected void stop() {
			// A view that stops or resets its recorder after releasing it makes the test fail with
			// this exception.
			if (getState() == STATE_RELEASED) throw new IllegalStateException();
			super.stop();
		}

		@Implementation
		protected void reset() {
			if (getState() == STATE_RELEASED) throw new IllegalStateException();
			super.reset();
		}
	}

	private Activity activity;
	private RelativeLayout parent;
	private CameraView view;
	// A thread-safe queue, because callbacks may arrive off the test thread.
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	private final CameraListener listener = new CameraListener() {
		public void onFlashModeChanged(FlashMode flashMode) { events.add("flash " + flashMode); }
		public void onStateChanged(CameraState state, int cameraId) { events.add(state + " " + cameraId); }
		public void onError(ErrorCode errorCode, String msg) { events.add("error " + errorCode); }
	};

	private final CameraView.PictureCallback pictures = new CameraView.PictureCallback() {
		public void onPicture(Bitmap bitmap, Camera camera, PictureMode mode) {
			events.add(mode + (bitmap == null ? " null" : " " + bitmap.getWidth() + "x" + bitmap.getHeight()));
		}
		public void onError(String msg, Throwable t) { events.add("picture error " + msg); }
	};

	@Before
	public void setUp() {
		// the orientation sensor is a process-wide singleton: start from "not yet known"
		ReflectionHelpers.setStaticField(AccelerometerOrientationChangeSensor.class, "lastOrientationDegree", -1);
		// Clears the stored rotation along with the orientation degree so no earlier test's value
		// carries over.
		ReflectionHelpers.setStaticField(AccelerometerOrientationChangeSensor.class, "lastRotation", 0);
		// The camera and flash features are on by default; one test turns the camera off to reach
		// CAMERA_NOT_AVAILABLE.
		shadowOf(activityPm()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(activityPm()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		// Registers only camera 0, so opening camera 1 fails later on. Its orientation of 90 is
		// the rotation expected after start.
		ShadowCamera.addCameraInfo(0, info);
		activity = Robolectric.setupActivity(Activity.class);
		parent = new RelativeLayout(activity);
		activity.setContentView(parent);
		// A placeholder child, so the view is never the parent's first child; the grid count below
		// includes it.
		parent.addView(new View(activity));
	}

	@After
	public void tearDown() {
		// view stays null when a test never inflates one.
		if (view != null) {
			view.stop();
			view.destroy();
			// The sensor is a process-wide singleton, so the view is detached to keep later tests
			// from notifying a destroyed view.
			AccelerometerOrientationChangeSensor.removeOrientationChangeListener(view);
		}
	}

	private PackageManager activityPm() {
		return org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
	}

	/** A CameraView from XML attributes, as the last child of its parent. */
	private CameraView inflate(String... attrs) {
		org.robolectric.android.AttributeSetBuilder b = Robolectric.buildAttributeSet();
		// attrs holds name/value pairs; each name is turned into its R.attr id by reflection. An
		// odd count would throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < attrs.length; i += 2) {
			b.addAttribute(ReflectionHelpers.getStaticField(R.attr.class, attrs[i]), attrs[i + 1]);
		}
		// Stored in the field for tearDown; each call replaces the previous view, so only the last
		// one is cleaned up.
		view = new CameraView(activity, b.build());
		view.addCameraListener(listener);
		parent.addView(view);
		return view;
	}

	/** Gives the view a surface and starts its preview. */
	private void surface() {
		// The fake holder returns a real Surface and is written into the view's private holder
		// field. surfaceCreated is then followed by surfaceChanged at 320x240, the order Android
		// uses.
		final Surface surface = new Surface(new SurfaceTexture(0));
		ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Surface getSurface() { return surface; }
		};
		ReflectionHelpers.setField(view, "holder", holder);
		view.surfaceCreated(holder);
		view.surfaceChanged(holder, 0, 320, 240);
	}

	private String next() throws InterruptedException {
		// Waits up to 5 s and fails with "no event" instead of hanging.
		String e = events.poll(5, TimeUnit.SECONDS);
		assertNotNull("no event", e);
		return e;
	}

	@Test
	public void takesPicturesAndRecordsVideo() throws Exception {
		// An exact 320x240 preview, the lowest picture resolution and flash on.
		inflate("flashMode", "on", "picturePreviewMode", "exact", "picturePreviewWidth", "320",
				"picturePreviewHeight", "240", "pictureMode", "lowestResolution");
		view.start();
		// Opening reports OPEN 0 before the flash event.
		assertEquals("OPEN 0", next());
		assertEquals("flash ON", next());
		Camera camera = view.getCamera();
		assertEquals(320, view.getPreviewSize().width);
		assertEquals(320, view.getPictureSize().width);
		assertEquals("on", camera.getParameters().getFlashMode());
		assertEquals(90, shadowOf(camera.getParameters()).getRotation());
		surface();
		assertTrue(shadowOf(camera).isPreviewing());
		// A frame sized for NV21 at 320x240 (115200 bytes); the first preview frame produces
		// READY.
		shadowOf(camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
		assertEquals("READY 0", next());

		// fast: the next preview frame, turned by the orientation (90)
		view.setFlashMode(FlashMode.OFF);
		assertEquals("flash OFF", next());
		// FAST waits for the next preview frame, so a 320x240 frame comes out as 240x320.
		view.takePicture(PictureMode.FAST, null, pictures);
		shadowOf(camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
		assertEquals("FAST 240x320", next());
		Camera.Parameters p = camera.getParameters();
		// Sets JPEG as the picture format before the NORMAL picture. A NORMAL picture then gives
		// two events, a null bitmap first and then 48x64.
		p.setPictureFormat(android.graphics.ImageFormat.JPEG);
		camera.setParameters(p);
		view.takePicture(PictureMode.NORMAL, null, pictures);
		assertEquals("NORMAL null", next());
		assertEquals("NORMAL 48x64", next());
		// with a post-picture animation, every picture in a row shows its thumbnail
		view.setPostPictureAnimation(new AlphaAnimation(0, 1));
		// animatedPicture is private; it is cleared before each picture so a drawable proves this
		// picture got its own thumbnail.
		ImageView thumbnail = ReflectionHelpers.getField(view, "animatedPicture");
		for (int i = 0; i < 6; i++) {
			thumbnail.setImageDrawable(null);
			view.takePicture(PictureMode.NORMAL, null, pictures);
			assertEquals("NORMAL null", next());
			assertEquals("NORMAL 48x64", next());
			// Polls up to 50 times at 20 ms, idling the main looper because the thumbnail is set
			// there.
			for (int t = 0; t < 50 && thumbnail.getDrawable() == null; t++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertNotNull("no thumbnail for picture " + i, thumbnail.getDrawable());
		}

		// Focusing requests autofocus; a successful callback is then delivered.
		view.focus();
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);

		File out = new File(activity.getCacheDir(), "video.mp4");
		VideoFragment fragment = new VideoFragment(out.getPath());
		// 320x240 is the profile's video size.
		CamcorderProfile profile = ShadowCamcorderProfile.createProfile(10, 1, 2, 3, 4, 5, 320, 240, 6, 7, 8, 9);
		view.startRecording(fragment, profile, null);
		assertEquals("RECORDING_START 0", next());
		// The fragment stays locked while recording and is unlocked by stopRecording.
		assertTrue(fragment.isLocked());
		MediaRecorder recorder = ReflectionHelpers.getField(view, "recorder");
		// The recorder writes to a file descriptor, the pipe, not to a path.
		assertNotNull(shadowOf(recorder).getOutputFileDescriptor());
		// pausing and resuming are handed to the pipe's reader, which drops what comes while paused
		PausableFilePipeReader reader = ReflectionHelpers.getField(view, "videoReaderWriter");
		view.pauseRecording();
		assertTrue(ReflectionHelpers.<Boolean>getField(reader, "paused"));
		view.resumeRecording();
		assertFalse(ReflectionHelpers.<Boolean>getField(reader, "paused"));
		view.stopRecording();
		assertEquals("RECORDING_STOP 0", next());
		assertFalse(fragment.isLocked());
		// The output file appears asynchronously, so the test waits up to 5 s.
		for (int i = 0; i < 50 && !out.exists(); i++) Thread.sleep(100);
		assertTrue(out.exists());

		view.showGrid();
		// The count includes the placeholder and the view itself.
		assertEquals(5, parent.getChildCount());
		view.hideGrid();
		view.stop();
		// Stopping reports CLOSED and releases the camera.
		assertEquals("CLOSED 0", next());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void withoutCameraPicturesAreEmptyAndOpenFails() throws Exception {
		// With no attributes and no start there is no camera, so both picture modes report a null
		// bitmap at once.
		inflate();
		view.takePicture(PictureMode.NORMAL, null, pictures);
		assertEquals("NORMAL null", next());
		view.takePicture(PictureMode.FAST, null, pictures);
		assertEquals("FAST null", next());
		// Camera 1 is not registered, so OPEN 1 is followed by CAMERA_OPEN_FAILED.
		view.start(1);
		assertEquals("OPEN 1", next());
		assertEquals("error CAMERA_OPEN_FAILED", next());

		view.stop();
		// Clears events left over from stop. With the camera feature off, start reports only
		// CAMERA_NOT_AVAILABLE, with no OPEN first.
		events.clear();
		shadowOf(activityPm()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		view.start();
		assertEquals("error CAMERA_NOT_AVAILABLE", next());

		// a view that never started can be destroyed
		inflate().destroy();
	}

	@Test
	public void reopensAfterSurfaceRecreationAndFocusesAgain() throws Exception {
		inflate("flashMode", "off");
		view.start();
		surface();
		Camera first = view.getCamera();
		view.focus();
		assertTrue(shadowOf(first).hasRequestedAutoFocus());
		// Destroying the surface releases the camera. Creating it again opens a new camera with
		// preview running, and focus works on that new camera.
		view.surfaceDestroyed(view.getHolder());
		assertTrue(shadowOf(first).isReleased());
		view.surfaceCreated(view.getHolder());
		Camera second = view.getCamera();
		assertNotSame(first, second);
		assertTrue(shadowOf(second).isPreviewing());
		view.focus();
		assertTrue(shadowOf(second).hasRequestedAutoFocus());
	}

	@Test
	public void zoomOrientationAndSizeModes() throws Exception {
		inflate("flashMode", "off", "pictureMode", "lowestResolution", "aspectMode", "matchScreenWidth");
		view.start();
		Camera camera = view.getCamera();
		Camera.Parameters p = camera.getParameters();
		// Turns on zoom with a maximum of 2 and adds two wide preview sizes before the size
		// change.
		p.set("zoom-supported", "true");
		p.set("max-zoom", "2");
		shadowOf(p).addSupportedPreviewSize(1280, 720);
		shadowOf(p).addSupportedPreviewSize(800, 480);
		camera.setParameters(p);

		// A 640-wide preview is expected. With matchScreenWidth the measured width is the screen
		// width and the height follows 4:3, so it is width × 3 / 4.
		view.changePreviewSize(CameraView.CameraMode.Picture, SizeMode.CLOSEST_ASPECT_TO_PICTURE_GREATER_THAN, 0, 0);
		assertEquals(640, view.getPreviewSize().width);
		view.measure(0, 0);
		assertEquals(com.quatelin.mobile.gui.GuiMobileUtils.screenWidth, view.getMeasuredWidth());
		assertEquals(view.getMeasuredWidth() * 3 / 4, view.getMeasuredHeight());

		// Three zoomIn calls stop at the maximum of 2, and one zoomOut gives 1.
		view.zoomIn();
		view.zoomIn();
		view.zoomIn();
		assertEquals(2, view.getZoomLevel());
		view.zoomOut();
		assertEquals(1, view.getZoomLevel());

		view.onOrientationChanged(AccelerometerOrientationChangeSensor.Orientation.PORTRAIT, 0, -180, 0);
		// The test expects rotation 270 after this orientation change.
		assertEquals(270, shadowOf(camera.getParameters()).getRotation());
	}

	@Test
	public void autoFlashAfterTorchVideoModeKeepsRingerAndStopEndsRecording() throws Exception {
		inflate("flashMode", "off");
		view.start();
		surface();
		Camera camera = view.getCamera();
		view.setFlashMode(FlashMode.ALWAYS_ON);
		// Switching from ALWAYS_ON to AUTO must leave the camera in "auto" once autofocus
		// completes.
		view.setFlashMode(FlashMode.AUTO);
		// a real camera keeps a copy of the parameters it is given
		Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
				ReflectionHelpers.ClassParameter.from(Camera.class, camera));
		// flatten and unflatten make a separate copy, so the check sees what the camera received,
		// not the view's own parameters object.
		copy.unflatten(camera.getParameters().flatten());
		camera.setParameters(copy);
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertEquals("auto", camera.getParameters().getFlashMode());

		// the warm-up clip of video mode silences the ringer for a while, then gives back the user's mode
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Vibrate is set first so restoring it can be told apart from silent or normal.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		view.switchMode(CameraView.CameraMode.Video);
		// Waits up to 5 s until the recorder exists and the ringer is no longer silent.
		for (int i = 0; i < 100 && (ReflectionHelpers.getField(view, "recorder") == null
				|| audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT); i++) Thread.sleep(50);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

		// Starting recording and then stopping the view gives RECORDING_STOP before CLOSED. The
		// Recorder shadow would throw if recording were stopped after release.
		events.clear();
		VideoFragment fragment = new VideoFragment(new File(activity.getCacheDir(), "stop.mp4").getPath());
		view.startRecording(fragment, ShadowCamcorderProfile.createProfile(10, 1, 2, 3, 4, 5, 320, 240, 6, 7, 8, 9), null);
		assertEquals("RECORDING_START 0", next());
		view.stop();
		assertEquals("RECORDING_STOP 0", next());
		assertEquals("CLOSED 0", next());
		assertFalse(fragment.isLocked());
		assertTrue(shadowOf(camera).isReleased());
	}
}
