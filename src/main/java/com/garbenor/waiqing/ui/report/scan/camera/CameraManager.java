package com.garbenor.waiqing.ui.report.scan.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * The back camera for the barcode scan screen: opens it on the preview surface, hands single
 * preview frames and auto-focus results to handlers, and knows the framing rectangle (the part of
 * the screen, and of the frame, that is decoded). The screen is taken as portrait, with the
 * camera preview turned by 90 degrees; frames are given to the decoder already turned.
 * Without a camera openDriver fails with an IOException and everything else does nothing.
 */
public final class CameraManager {
	
	private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;
	
	private static CameraManager sCameraManager;
	
	private final Context mContext;
	private Camera mCamera;
	/** screen size in pixels, x = width */
	private Point mScreenResolution;
	/** preview frame size as the camera delivers it (landscape) */
	private Point mCameraResolution;
	private Rect mFramingRect;
	private Rect mFramingRectInPreview;
	private boolean mPortrait;
	private boolean mPreviewing;
	
	private Handler mPreviewHandler;
	private int mPreviewMessage;
	private Handler mAutoFocusHandler;
	private int mAutoFocusMessage;
	
	private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			Handler handler = mPreviewHandler;
			mPreviewHandler = null;
			if(handler != null && mCameraResolution != null){
				int width = mCameraResolution.x;
				int height = mCameraResolution.y;
				if(data == null || data.length < width * height){
					// A frame that does not match the preview size cannot be decoded.
					handler.obtainMessage(mPreviewMessage, 0, 0, null).sendToTarget();
					return;
				}
				if(mPortrait){
					data = rotateClockwise(data, width, height);
					int tmp = width;
					width = height;
					height = tmp;
				}
				handler.obtainMessage(mPreviewMessage, width, height, data).sendToTarget();
			}
		}
	};
	
	private final Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			Handler handler = mAutoFocusHandler;
			mAutoFocusHandler = null;
			if(handler != null){
				// The next focus is asked for after a pause, so the lens does not hunt all the time.
				Message message = handler.obtainMessage(mAutoFocusMessage, success);
				handler.sendMessageDelayed(message, AUTO_FOCUS_INTERVAL_MS);
			}
		}
	};
	
	private CameraManager(Context context){
		mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
	}
	
	/**
	 * Creates the single instance once; later calls keep it.
	 */
	public static void init(Context context){
		if(sCameraManager == null){
			sCameraManager = new CameraManager(context);
		}
	}
	
	/**
	 * The instance made by init, or null before init.
	 */
	public static CameraManager get(){
		return sCameraManager;
	}
	
	/**
	 * Opens the back camera (if not open yet) and shows its preview on the holder's surface.
	 * @throws IOException when there is no camera or the surface cannot take the preview
	 */
	public void openDriver(SurfaceHolder holder) throws IOException{
		if(mCamera == null){
			Camera camera = Camera.open();
			if(camera == null){
				throw new IOException("no back camera");
			}
			mCamera = camera;
			try{
				mCamera.setPreviewDisplay(holder);
				configure(mCamera);
			}catch(IOException e){
				closeDriver();
				throw e;
			}
		}
	}
	
	/**
	 * Stops the preview and releases the camera; safe to call when it is not open.
	 */
	public void closeDriver(){
		if(mCamera != null){
			stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
	
	public void startPreview(){
		if(mCamera != null && !mPreviewing){
			mCamera.startPreview();
			mPreviewing = true;
		}
	}
	
	public void stopPreview(){
		if(mCamera != null && mPreviewing){
			mCamera.setOneShotPreviewCallback(null);
			try{
				mCamera.cancelAutoFocus();
			}catch(RuntimeException e){
				// focus not supported or already over
			}
			mCamera.stopPreview();
			mPreviewing = false;
		}
		mPreviewHandler = null;
		mAutoFocusHandler = null;
	}
	
	/**
	 * The next preview frame goes to the handler as message what, with arg1 = width,
	 * arg2 = height and obj = the Y plane first (NV21) data, turned upright.
	 */
	public void requestPreviewFrame(Handler handler, int what){
		if(mCamera != null && mPreviewing){
			mPreviewHandler = handler;
			mPreviewMessage = what;
			mCamera.setOneShotPreviewCallback(mPreviewCallback);
		}
	}
	
	/**
	 * Focuses once; when done the handler gets message what (obj = Boolean success) after a
	 * short pause.
	 */
	public void requestAutoFocus(Handler handler, int what){
		if(mCamera != null && mPreviewing){
			mAutoFocusHandler = handler;
			mAutoFocusMessage = what;
			try{
				mCamera.autoFocus(mAutoFocusCallback);
			}catch(RuntimeException e){
				// fixed-focus cameras: nothing to do
				mAutoFocusHandler = null;
			}
		}
	}
	
	/**
	 * The rectangle of the screen the user should hold the barcode in, in screen pixels; known
	 * also before the camera opens.
	 */
	public Rect getFramingRect(){
		if(mFramingRect == null){
			Point screen = getScreenResolution();
			int width = screen.x * 7 / 10;
			int height = Math.min(width, screen.y / 2);
			int left = (screen.x - width) / 2;
			int top = (screen.y - height) / 4;
			mFramingRect = new Rect(left, top, left + width, top + height);
		}
		return mFramingRect;
	}
	
	/**
	 * A luminance source of the framing rectangle's part of an upright frame of the given size.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height){
		Rect rect = getFramingRectInPreview(width, height);
		return new PlanarYUVLuminanceSource(data, width, height, 
				rect.left, rect.top, rect.width(), rect.height(), false);
	}
	
	private Rect getFramingRectInPreview(int width, int height){
		Rect r = mFramingRectInPreview;
		if(r == null || r.right > width || r.bottom > height){
			Point screen = getScreenResolution();
			Rect frame = getFramingRect();
			r = new Rect(frame.left * width / screen.x, frame.top * height / screen.y, 
					frame.right * width / screen.x, frame.bottom * height / screen.y);
			// Stays inside the frame, whatever the sizes.
			r.intersect(0, 0, width, height);
			if(r.isEmpty()){
				r.set(0, 0, width, height);
			}
			mFramingRectInPreview = r;
		}
		return r;
	}
	
	private Point getScreenResolution(){
		if(mScreenResolution == null){
			DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
			mScreenResolution = new Point(Math.max(1, dm.widthPixels), Math.max(1, dm.heightPixels));
		}
		return mScreenResolution;
	}
	
	private void configure(Camera camera){
		Point screen = getScreenResolution();
		mPortrait = screen.x < screen.y;
		mFramingRectInPreview = null;
		try{
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = findBestPreviewSize(parameters, Math.max(screen.x, screen.y), Math.min(screen.x, screen.y));
			if(size != null){
				parameters.setPreviewSize(size.width, size.height);
			}
			List<String> focusModes = parameters.getSupportedFocusModes();
			if(focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			camera.setParameters(parameters);
		}catch(RuntimeException e){
			// Some devices refuse settings; their defaults are used.
			e.printStackTrace();
		}
		if(mPortrait){
			camera.setDisplayOrientation(90);
		}
		Camera.Size previewSize = null;
		try{
			previewSize = camera.getParameters().getPreviewSize();
		}catch(RuntimeException e){
			e.printStackTrace();
		}
		mCameraResolution = previewSize == null ? new Point(Math.max(screen.x, screen.y), Math.min(screen.x, screen.y)) 
				: new Point(previewSize.width, previewSize.height);
	}
	
	/**
	 * The supported size whose shape is closest to the (landscape) screen, the larger one on a tie.
	 */
	private static Camera.Size findBestPreviewSize(Camera.Parameters parameters, int screenWidth, int screenHeight){
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if(sizes == null || sizes.isEmpty()){
			return null;
		}
		float screenRatio = (float)screenWidth / screenHeight;
		Camera.Size best = null;
		float bestDiff = Float.MAX_VALUE;
		for(Camera.Size s : sizes){
			if(s.width <= 0 || s.height <= 0 || s.width * s.height > screenWidth * screenHeight){
				continue;
			}
			float diff = Math.abs((float)s.width / s.height - screenRatio);
			if(best == null || diff < bestDiff - 0.01f 
					|| (Math.abs(diff - bestDiff) <= 0.01f && s.width * s.height > best.width * best.height)){
				best = s;
				bestDiff = diff;
			}
		}
		return best == null ? sizes.get(0) : best;
	}
	
	/**
	 * Turns the Y (luminance) plane of a width x height frame by 90 degrees clockwise; the
	 * result is height x width. The colour planes are not needed for decoding.
	 */
	private static byte[] rotateClockwise(byte[] data, int width, int height){
		byte[] rotated = new byte[width * height];
		for(int y = 0; y < height; y++){
			for(int x = 0; x < width; x++){
				rotated[x * height + height - y - 1] = data[x + y * width];
			}
		}
		return rotated;
	}
}
