package com.garbenor.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.garbenor.core.http.XHttpException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * BaseActivity that works with events: pushEvent runs an event with a progress dialog and
 * gets its end in onEventRunEnd; failures are shown to the user; handlers and listeners
 * registered here are dropped with the activity.
 */
public abstract class XBaseActivity extends BaseActivity implements EventManager.OnEventListener {

	/**
	 * Gets the end of events of a code registered with registerActivityEventHandler(Ex).
	 */
	public static interface ActivityEventHandler {
		public void onHandleEventEnd(Event event, XBaseActivity activity);
	}

	/**
	 * A plugin that may change the params of every event the activity pushes.
	 */
	public static interface OnEventParamInterceptActivityPlugin {
		public Object[] onInterceptEventParam(Object[] eventParams);
	}

	protected AndroidEventManager	mEventManager = AndroidEventManager.getInstance();
	protected ToastManager			mToastManager;

	/** finish this activity when the login screen is launched (logout, session expired) */
	protected boolean				mDestroyWhenLoginActivityLaunch = true;
	/** whether a touch outside the registered edit views, which hides the keyboard, is swallowed */
	protected boolean				mIsEditTextClickOutSideSwallowTouch = true;
	/** hide the keyboard only on a tap outside (finger up without moving), not on every touch */
	protected boolean				mIsEditTextClickOutSideHideWhenClick = false;

	private boolean					mIsForbidPushEvent;
	private float					mTouchDownX, mTouchDownY;

	/** whether the photo being chosen is cropped before onPictureChoosed */
	protected boolean				mIsChoosePhotoCrop;
	/** crop to a square */
	protected boolean				mIsCropPhotoSquare;

	private static final int		RequestCode_LaunchCamera = 0xff01;
	private static final int		RequestCode_ChoosePicture = 0xff02;
	private static final int		RequestCode_CropPhoto = 0xff03;
	private static final String		STATE_CAMERA_PATH = "xbase_camera_path";
	private static final String		STATE_CROP = "xbase_photo_crop";
	private static final String		STATE_CROP_PATH = "xbase_crop_path";
	private String					mCameraPath;
	private String					mCropPath;

	// events pushed by this activity, and the toast shown when one of them succeeds and finishes
	private final Map<Event, Integer>	mSuccessFinishEvents = new HashMap<Event, Integer>();
	// events pushed by this activity, and those of them that show the progress dialog
	private final Set<Event>		mPushedEvents = new HashSet<Event>();
	private final Set<Event>		mProgressEvents = new HashSet<Event>();

	private final Map<Integer, List<ActivityEventHandler>>	mMapCodeToHandlers = new HashMap<Integer, List<ActivityEventHandler>>();
	private final Set<Integer>		mExHandlerCodes = new HashSet<Integer>();
	private final Set<Integer>		mManagedCodes = new HashSet<Integer>();
	private final Set<Integer>		mOnceCodes = new HashSet<Integer>();

	private final List<View>		mHideIMMViews = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mToastManager = ToastManager.getInstance(this);
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mCameraPath = savedInstanceState.getString(STATE_CAMERA_PATH);
			mCropPath = savedInstanceState.getString(STATE_CROP_PATH);
			mIsChoosePhotoCrop = savedInstanceState.getBoolean(STATE_CROP, mIsChoosePhotoCrop);
		}
		if (mDestroyWhenLoginActivityLaunch) {
			addAndManageEventListener(EventCode.LoginActivityLaunched);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (Integer code : mManagedCodes) {
			mEventManager.removeEventListener(code, this);
		}
		mManagedCodes.clear();
		for (Event e : mPushedEvents) {
			mEventManager.cancelEvent(e);
		}
		mPushedEvents.clear();
		mProgressEvents.clear();
	}

	// ---- events ----

	/**
	 * Pushes an event and shows the progress dialog until it ends; the end comes to
	 * onEventRunEnd.
	 */
	public Event pushEvent(int eventCode, Object... params) {
		return pushEventInternal(eventCode, true, params);
	}

	/**
	 * pushEvent without the progress dialog.
	 */
	public Event pushEventNoProgress(int eventCode, Object... params) {
		return pushEventInternal(eventCode, false, params);
	}

	/**
	 * true: pushEvent and its variants do nothing (return null) from now on, e.g. once a form
	 * was sent.
	 */
	public void setIsForbidPushEvent(boolean bForbid) {
		mIsForbidPushEvent = bForbid;
	}

	private Event pushEventInternal(int eventCode, boolean bShowProgress, Object... params) {
		if (mIsForbidPushEvent) {
			return null;
		}
		for (OnEventParamInterceptActivityPlugin p : getPlugins(OnEventParamInterceptActivityPlugin.class)) {
			params = p.onInterceptEventParam(params);
		}
		if (bShowProgress) {
			showXProgressDialog();
		}
		Event e = mEventManager.pushEventEx(eventCode, this, params);
		mPushedEvents.add(e);
		if (bShowProgress) {
			mProgressEvents.add(e);
		}
		return e;
	}

	/**
	 * pushEvent; when the event succeeds, shows the toast (0 = none), sets RESULT_OK and finishes.
	 */
	public Event pushEventSuccessFinish(int eventCode, int toastResId, Object... params) {
		Event e = pushEvent(eventCode, params);
		if (e != null) {
			mSuccessFinishEvents.put(e, toastResId);
		}
		return e;
	}

	/**
	 * Listens to every event of the code until the activity is destroyed; the ends come to
	 * onEventRunEnd.
	 */
	public void addAndManageEventListener(int eventCode) {
		addAndManageEventListener(eventCode, false);
	}

	/**
	 * @param bOnce true: stop listening after the first end of the code
	 */
	public void addAndManageEventListener(int eventCode, boolean bOnce) {
		mManagedCodes.add(eventCode);
		if (bOnce) {
			mOnceCodes.add(eventCode);
		} else {
			mOnceCodes.remove(eventCode);
		}
		mEventManager.addEventListener(eventCode, this);
	}

	/**
	 * The handler gets the end of the events of the code that this activity pushes.
	 */
	public void registerActivityEventHandler(int eventCode, ActivityEventHandler handler) {
		List<ActivityEventHandler> hs = mMapCodeToHandlers.get(eventCode);
		if (hs == null) {
			hs = new ArrayList<ActivityEventHandler>();
			mMapCodeToHandlers.put(eventCode, hs);
		}
		if (!hs.contains(handler)) {
			hs.add(handler);
		}
	}

	/**
	 * Like registerActivityEventHandler, but for the events of the code pushed by anyone.
	 */
	public void registerActivityEventHandlerEx(int eventCode, ActivityEventHandler handler) {
		registerActivityEventHandler(eventCode, handler);
		mExHandlerCodes.add(eventCode);
		if (!mManagedCodes.contains(eventCode)) {
			addAndManageEventListener(eventCode);
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		final int code = event.getEventCode();
		final boolean bMine = mPushedEvents.remove(event);
		// a code listened to for good (addAndManageEventListener) brings others' events to the handlers too
		final boolean bListening = mManagedCodes.contains(code) && !mOnceCodes.contains(code);
		if (mProgressEvents.remove(event) && mProgressEvents.isEmpty()) {
			dismissXProgressDialog();
		}
		if (mOnceCodes.remove(code)) {
			mManagedCodes.remove(code);
			mEventManager.removeEventListener(code, this);
		}
		if (code == EventCode.LoginActivityLaunched && mDestroyWhenLoginActivityLaunch) {
			finish();
			return;
		}
		final boolean bSuccessFinish = mSuccessFinishEvents.containsKey(event);
		if (bMine && !event.isSuccess()) {
			handleEventFail(event);
		}
		List<ActivityEventHandler> hs = mMapCodeToHandlers.get(code);
		if (hs != null && (bMine || bListening || mExHandlerCodes.contains(code))) {
			for (ActivityEventHandler h : new ArrayList<ActivityEventHandler>(hs)) {
				h.onHandleEventEnd(event, this);
			}
		}
		if (bSuccessFinish) {
			onSuccessFinishEventEnd(event);
			mSuccessFinishEvents.remove(event);
		}
	}

	/**
	 * An event pushed with pushEventSuccessFinish ended (successfully or not). On success the
	 * toast is shown, RESULT_OK set and the activity finished.
	 */
	protected void onSuccessFinishEventEnd(Event event) {
		Integer toastId = mSuccessFinishEvents.remove(event);
		if (event.isSuccess()) {
			if (toastId != null && toastId != 0) {
				mToastManager.show(toastId);
			}
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Shows the failure of an event to the user: XHttpException -> onHandleXHttpException,
	 * other XException -> onHandleXException, any other exception -> the network toast.
	 */
	protected void handleEventFail(Event event) {
		Exception e = event.getFailException();
		if (e instanceof XHttpException) {
			onHandleXHttpException(event, (XHttpException) e);
		} else if (e instanceof XException) {
			onHandleXException(event, (XException) e);
		} else if (e != null) {
			mToastManager.show(com.garbenor.library.R.string.toast_disconnect);
		}
	}

	/**
	 * A failed event of this activity with a server error; shows it by default.
	 */
	protected void onHandleXHttpException(Event event, XHttpException e) {
		onHandleXException(event, e);
	}

	/**
	 * A failed event of this activity with a message for the user; shows it as a toast.
	 */
	protected void onHandleXException(Event event, XException e) {
		mToastManager.show(e.getMessage());
	}

	// ---- photos ----

	/**
	 * Lets the user take a photo or pick one from the albums; the result comes to
	 * onPictureChoosed.
	 */
	/**
	 * Lets the user take or pick a photo that is then cropped (e.g. an avatar).
	 */
	public void choosePhoto() {
		choosePhoto(true, null);
	}

	public void choosePhoto(boolean bCrop) {
		choosePhoto(bCrop, null);
	}

	public void choosePhoto(boolean bCrop, String title) {
		mIsChoosePhotoCrop = bCrop;
		AlertDialog.Builder b = new AlertDialog.Builder(getDialogContext());
		if (title != null) {
			b.setTitle(title);
		}
		b.setItems(new String[] {
				getString(com.garbenor.library.R.string.photograph),
				getString(com.garbenor.library.R.string.choose_from_albums) },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							launchCameraPhoto(mIsChoosePhotoCrop);
						} else if (which == 1) {
							launchPictureChoose(mIsChoosePhotoCrop);
						}
					}
				});
		b.setNegativeButton(com.garbenor.library.R.string.cancel, null);
		b.create().show();
	}

	/**
	 * Takes a photo with the camera into the camera temp folder.
	 */
	public void launchCameraPhoto(boolean bCrop) {
		mIsChoosePhotoCrop = bCrop;
		mCameraPath = FilePaths.getCameraTempFolderPath() + System.currentTimeMillis() + ".jpg";
		try {
			XApplication.getUIProvider().launchCameraPhoto(this, mCameraPath, RequestCode_LaunchCamera);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks a picture from the albums.
	 */
	public void launchPictureChoose(boolean bCrop) {
		mIsChoosePhotoCrop = bCrop;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		try {
			startActivityForResult(intent, RequestCode_ChoosePicture);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A photo was taken or picked (and cropped when asked for): filePath is a local file.
	 */
	protected void onPictureChoosed(String filePath, String displayName) {
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_CAMERA_PATH, mCameraPath);
		outState.putString(STATE_CROP_PATH, mCropPath);
		outState.putBoolean(STATE_CROP, mIsChoosePhotoCrop);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RequestCode_LaunchCamera) {
			if (resultCode == RESULT_OK && mCameraPath != null && new File(mCameraPath).exists()) {
				handlePicture(mCameraPath);
			}
		} else if (requestCode == RequestCode_ChoosePicture) {
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				String path = readPicturePath(data.getData());
				if (path != null) {
					handlePicture(path);
				}
			}
		} else if (requestCode == RequestCode_CropPhoto) {
			if (resultCode == RESULT_OK && mCropPath != null && new File(mCropPath).exists()) {
				onPictureChoosed(mCropPath, new File(mCropPath).getName());
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void handlePicture(String path) {
		if (mIsChoosePhotoCrop) {
			mCropPath = FilePaths.getCameraTempFolderPath() + "crop_" + System.currentTimeMillis() + ".jpg";
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
			onSetCropExtra(intent);
			intent.putExtra("return-data", false);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCropPath)));
			try {
				startActivityForResult(intent, RequestCode_CropPhoto);
				return;
			} catch (Exception e) {
				// no crop screen on this device: use the picture as it is
				e.printStackTrace();
			}
		}
		onPictureChoosed(path, new File(path).getName());
	}

	/**
	 * Fills the extras of the crop screen's intent (a square frame when mIsCropPhotoSquare);
	 * subclasses add e.g. the output size ("outputX", "outputY").
	 */
	protected void onSetCropExtra(Intent intent) {
		intent.putExtra("crop", "true");
		if (mIsCropPhotoSquare) {
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
		}
	}

	// a file path for a picked picture: the media store's, else a copy in the camera temp folder
	private String readPicturePath(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor c = null;
		try {
			c = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (c != null && c.moveToFirst()) {
				String path = c.getString(0);
				if (path != null && new File(path).exists()) {
					return path;
				}
			}
		} catch (Exception e) {
			// not a media store uri
		} finally {
			if (c != null) {
				c.close();
			}
		}
		try {
			File f = new File(FilePaths.getCameraTempFolderPath() + "pick_" + System.currentTimeMillis() + ".jpg");
			InputStream is = getContentResolver().openInputStream(uri);
			if (is == null) {
				return null;
			}
			OutputStream os = new FileOutputStream(f);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = is.read(buf)) != -1) {
					os.write(buf, 0, n);
				}
			} finally {
				is.close();
				os.close();
			}
			return f.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// ---- keyboard ----

	/**
	 * A touch outside all registered views hides the soft keyboard.
	 */
	public void registerEditTextForClickOutSideHideIMM(View view) {
		if (view != null && !mHideIMMViews.contains(view)) {
			mHideIMMViews.add(view);
		}
	}

	public void setIsEditTextClickOutSideSwallowTouch(boolean bSwallow) {
		mIsEditTextClickOutSideSwallowTouch = bSwallow;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			mTouchDownX = ev.getRawX();
			mTouchDownY = ev.getRawY();
		}
		boolean bCheck;
		if (mIsEditTextClickOutSideHideWhenClick) {
			float slop = 10 * getResources().getDisplayMetrics().density;
			bCheck = action == MotionEvent.ACTION_UP && Math.abs(ev.getRawX() - mTouchDownX) < slop
					&& Math.abs(ev.getRawY() - mTouchDownY) < slop;
		} else {
			bCheck = action == MotionEvent.ACTION_DOWN;
		}
		if (bCheck && mHideIMMViews.size() > 0) {
			View focus = getCurrentFocus();
			if (focus != null && mHideIMMViews.contains(focus) && !isTouchInViews(ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null && imm.hideSoftInputFromWindow(focus.getWindowToken(), 0)
						&& mIsEditTextClickOutSideSwallowTouch && action == MotionEvent.ACTION_DOWN) {
					return true;
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean isTouchInViews(MotionEvent ev) {
		int x = (int) ev.getRawX();
		int y = (int) ev.getRawY();
		Rect r = new Rect();
		int[] location = new int[2];
		for (View v : mHideIMMViews) {
			if (v.getVisibility() != View.VISIBLE) {
				continue;
			}
			v.getLocationOnScreen(location);
			r.set(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
			if (r.contains(x, y)) {
				return true;
			}
		}
		return false;
	}
}
