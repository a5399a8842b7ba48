package com.garbenor.waiqing.ui.report.scan.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.garbenor.waiqing.ui.report.ScanActivity;
import com.garbenor.waiqing.ui.report.scan.camera.CameraManager;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Runs the scanning on the scan screen's camera: preview frames are decoded one by one on a
 * worker thread until a barcode is found, which goes to ScanActivity.handleDecode. Decoding then
 * rests until a HandleEventCode.restart_preview message arrives. Created once the camera is
 * open; quitSynchronously must run before the camera closes.
 */
public final class CaptureActivityHandler extends Handler{
	
	private enum State{
		PREVIEW, SUCCESS, DONE
	}
	
	private final ScanActivity mActivity;
	private final DecodeThread mDecodeThread;
	private State mState;
	
	/**
	 * @param decodeFormats the formats to look for; null for the usual goods barcodes and QR codes
	 * @param characterSet the text encoding of the codes; null to let the reader guess
	 */
	public CaptureActivityHandler(ScanActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet){
		super(Looper.getMainLooper());
		mActivity = activity;
		mDecodeThread = new DecodeThread(this, decodeFormats, characterSet);
		mDecodeThread.start();
		mState = State.SUCCESS;
		CameraManager.get().startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message msg) {
		switch(msg.what){
		case HandleEventCode.auto_focus:
			// Focus keeps going while a frame is looked for, and stops once a code was found.
			if(mState == State.PREVIEW){
				CameraManager.get().requestAutoFocus(this, HandleEventCode.auto_focus);
			}
			break;
		case HandleEventCode.restart_preview:
			restartPreviewAndDecode();
			break;
		case HandleEventCode.decode_succeeded:
			if(mState == State.PREVIEW){
				mState = State.SUCCESS;
				mActivity.handleDecode((Result)msg.obj, mDecodeThread.takeBarcodeBitmap());
			}
			break;
		case HandleEventCode.decode_failed:
			// Nothing found in that frame: the next one is tried.
			if(mState == State.PREVIEW){
				requestDecode();
			}
			break;
		}
	}
	
	/**
	 * Stops decoding and waits (briefly) for the worker thread to end.
	 */
	public void quitSynchronously(){
		mState = State.DONE;
		CameraManager.get().stopPreview();
		Handler decodeHandler = mDecodeThread.getHandler();
		if(decodeHandler != null){
			Message.obtain(decodeHandler, HandleEventCode.quit).sendToTarget();
		}
		try{
			mDecodeThread.join(500L);
		}catch(InterruptedException e){
			Thread.currentThread().interrupt();
		}
		removeMessages(HandleEventCode.decode_succeeded);
		removeMessages(HandleEventCode.decode_failed);
		removeMessages(HandleEventCode.auto_focus);
		removeMessages(HandleEventCode.restart_preview);
	}
	
	private void restartPreviewAndDecode(){
		if(mState == State.SUCCESS){
			mState = State.PREVIEW;
			requestDecode();
			CameraManager.get().requestAutoFocus(this, HandleEventCode.auto_focus);
			mActivity.drawViewfinder();
		}
	}
	
	private void requestDecode(){
		Handler decodeHandler = mDecodeThread.getHandler();
		if(decodeHandler != null){
			CameraManager.get().requestPreviewFrame(decodeHandler, HandleEventCode.decode);
		}
	}
	
	/**
	 * The worker thread with its own looper; its handler decodes the frames.
	 */
	private static final class DecodeThread extends Thread{
		
		private final CaptureActivityHandler mResultHandler;
		private final Map<DecodeHintType, Object> mHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		private Handler mHandler;
		private volatile Bitmap mBarcodeBitmap;
		private final Object mLock = new Object();
		
		DecodeThread(CaptureActivityHandler resultHandler, Vector<BarcodeFormat> decodeFormats, String characterSet){
			super("ScanDecode");
			mResultHandler = resultHandler;
			if(decodeFormats == null || decodeFormats.isEmpty()){
				decodeFormats = new Vector<BarcodeFormat>();
				decodeFormats.add(BarcodeFormat.EAN_13);
				decodeFormats.add(BarcodeFormat.EAN_8);
				decodeFormats.add(BarcodeFormat.UPC_A);
				decodeFormats.add(BarcodeFormat.UPC_E);
				decodeFormats.add(BarcodeFormat.CODE_128);
				decodeFormats.add(BarcodeFormat.CODE_39);
				decodeFormats.add(BarcodeFormat.ITF);
				decodeFormats.add(BarcodeFormat.QR_CODE);
			}
			mHints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
			if(characterSet != null){
				mHints.put(DecodeHintType.CHARACTER_SET, characterSet);
			}
		}
		
		/**
		 * Waits until the thread's looper runs, so frames can be sent to it.
		 */
		Handler getHandler(){
			synchronized(mLock){
				while(mHandler == null && isAlive()){
					try{
						mLock.wait(100L);
					}catch(InterruptedException e){
						Thread.currentThread().interrupt();
						break;
					}
				}
				return mHandler;
			}
		}
		
		Bitmap takeBarcodeBitmap(){
			Bitmap b = mBarcodeBitmap;
			mBarcodeBitmap = null;
			return b;
		}
		
		@Override
		public void run() {
			Looper.prepare();
			final MultiFormatReader reader = new MultiFormatReader();
			reader.setHints(mHints);
			synchronized(mLock){
				mHandler = new Handler(Looper.myLooper()){
					@Override
					public void handleMessage(Message msg) {
						if(msg.what == HandleEventCode.decode){
							decode(reader, (byte[])msg.obj, msg.arg1, msg.arg2);
						}else if(msg.what == HandleEventCode.quit){
							Looper.myLooper().quit();
						}
					}
				};
				mLock.notifyAll();
			}
			Looper.loop();
		}
		
		private void decode(MultiFormatReader reader, byte[] data, int width, int height){
			Result result = null;
			PlanarYUVLuminanceSource source = null;
			if(data != null && width > 0 && height > 0){
				try{
					source = CameraManager.get().buildLuminanceSource(data, width, height);
					result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
				}catch(ReaderException e){
					// no code in this frame
				}catch(RuntimeException e){
					e.printStackTrace();
				}finally{
					reader.reset();
				}
			}
			if(result != null){
				mBarcodeBitmap = renderBitmap(source);
				Message.obtain(mResultHandler, HandleEventCode.decode_succeeded, result).sendToTarget();
			}else{
				Message.obtain(mResultHandler, HandleEventCode.decode_failed).sendToTarget();
			}
		}
		
		private static Bitmap renderBitmap(PlanarYUVLuminanceSource source){
			try{
				int[] pixels = source.renderThumbnail();
				int width = source.getThumbnailWidth();
				int height = source.getThumbnailHeight();
				return Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
			}catch(RuntimeException e){
				return null;
			}
		}
	}
}
