package com.garbenor.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.garbenor.core.http.HttpCommonParamsIntercepter;
import com.garbenor.core.http.HttpInterceptHandler;
import com.garbenor.core.http.HttpResultErrorHandler;
import com.garbenor.core.http.HttpResultHandler;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.module.ActivityCreateListener;
import com.garbenor.core.module.ActivityPauseListener;
import com.garbenor.core.module.ActivityResumeListener;
import com.garbenor.core.module.HttpLoginListener;
import com.garbenor.core.module.UserInitialListener;
import com.garbenor.core.module.UserReleaseListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Base application: global access to the app, main thread handler, server time, screen size,
 * image loading, and the managers that follow user and activity life cycles.
 */
public class XApplication extends Application {

	/**
	 * Static map picture; format args: lat, lng, zoom, width, height, marker lat, marker lng.
	 */
	public static String URL_GetLocationImage = "https://maps.googleapis.com/maps/api/staticmap?"
			+ "center=%f,%f&zoom=%d&size=%dx%d&markers=%f,%f&sensor=false";

	private static XApplication	sApplication;
	private static Handler		sMainThreadHandler;
	private static Logger		sLogger = Logger.getLogger("XApplication");

	// server time minus local time, in milliseconds
	private static long			sTimeDifference;

	private static int			sScreenWidth;
	private static int			sScreenHeight;

	private static XUIProvider	sUIProvider;

	private static volatile String	sUserId;

	private final List<UserInitialListener>		mUserInitialListeners = new ArrayList<UserInitialListener>();
	private final List<UserReleaseListener>		mUserReleaseListeners = new ArrayList<UserReleaseListener>();
	private final List<HttpLoginListener>		mHttpLoginListeners = new ArrayList<HttpLoginListener>();
	private final List<ActivityCreateListener>	mActivityCreateListeners = new ArrayList<ActivityCreateListener>();
	private final List<ActivityResumeListener>	mActivityResumeListeners = new ArrayList<ActivityResumeListener>();
	private final List<ActivityPauseListener>	mActivityPauseListeners = new ArrayList<ActivityPauseListener>();

	public XApplication() {
		sApplication = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sApplication = this;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		sScreenWidth = Math.min(dm.widthPixels, dm.heightPixels);
		sScreenHeight = Math.max(dm.widthPixels, dm.heightPixels);
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(createImageLoaderConfiguration(this));
		}
	}

	public static XApplication getApplication() {
		return sApplication;
	}

	public static synchronized Handler getMainThreadHandler() {
		if (sMainThreadHandler == null) {
			sMainThreadHandler = new Handler(Looper.getMainLooper());
		}
		return sMainThreadHandler;
	}

	public static Logger getLogger() {
		return sLogger;
	}

	/**
	 * Current time in milliseconds, corrected by the server time difference.
	 */
	public static long getFixSystemTime() {
		return System.currentTimeMillis() + sTimeDifference;
	}

	public static long getTimeDifference() {
		return sTimeDifference;
	}

	/**
	 * Sets the difference from the server's time, serverTime - System.currentTimeMillis() (XHttpRunner,
	 * from the replies that carry it).
	 */
	public static void setTimeDifference(long difference) {
		sTimeDifference = difference;
	}

	/**
	 * Width of the screen in portrait, in pixels.
	 */
	public static int getScreenWidth() {
		if (sScreenWidth == 0 && sApplication != null) {
			DisplayMetrics dm = sApplication.getResources().getDisplayMetrics();
			sScreenWidth = Math.min(dm.widthPixels, dm.heightPixels);
		}
		return sScreenWidth;
	}

	public static int getScreenHeight() {
		if (sScreenHeight == 0 && sApplication != null) {
			DisplayMetrics dm = sApplication.getResources().getDisplayMetrics();
			sScreenHeight = Math.max(dm.widthPixels, dm.heightPixels);
		}
		return sScreenHeight;
	}

	public static ImageLoader getImageLoader() {
		ImageLoader il = ImageLoader.getInstance();
		if (!il.isInited() && sApplication != null) {
			il.init(createImageLoaderConfiguration(sApplication));
		}
		return il;
	}

	/**
	 * The loader's configuration: besides uris, it takes local files by their plain path
	 * (e.g. "/sdcard/.../camera/x.jpg"), as the app passes photo paths.
	 */
	private static ImageLoaderConfiguration createImageLoaderConfiguration(Context context) {
		return new ImageLoaderConfiguration.Builder(context)
				.imageDownloader(new BaseImageDownloader(context) {
					@Override
					protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
						if (imageUri.startsWith("/")) {
							return new BufferedInputStream(new FileInputStream(imageUri));
						}
						return super.getStreamFromOtherSource(imageUri, extra);
					}
				})
				.build();
	}

	public static void pauseImageLoader() {
		getImageLoader().pause();
	}

	public static void resumeImageLoader() {
		getImageLoader().resume();
	}

	/**
	 * Loads the picture at url into the view; an empty url shows the default resource
	 * (0 = none), which is also shown while loading and on failure.
	 */
	public static void setBitmap(ImageView iv, String url, int defaultResId) {
		if (iv == null) {
			return;
		}
		if (TextUtils.isEmpty(url)) {
			getImageLoader().cancelDisplayTask(iv);
			if (defaultResId != 0) {
				iv.setImageResource(defaultResId);
			} else {
				iv.setImageDrawable(null);
			}
			return;
		}
		DisplayImageOptions.Builder b = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true);
		if (defaultResId != 0) {
			b.showImageOnLoading(defaultResId)
				.showImageForEmptyUri(defaultResId)
				.showImageOnFail(defaultResId);
		}
		getImageLoader().displayImage(url, iv, b.build());
	}

	/**
	 * Shows a local picture file in the view.
	 */
	public static void setBitmapFromFile(ImageView iv, String path) {
		if (iv == null) {
			return;
		}
		if (TextUtils.isEmpty(path)) {
			iv.setImageDrawable(null);
			return;
		}
		String uri = path.startsWith("file://") ? path : "file://" + path;
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.considerExifParams(true)
				.build();
		getImageLoader().displayImage(uri, iv, options);
	}

	public static synchronized XUIProvider getUIProvider() {
		if (sUIProvider == null) {
			sUIProvider = sApplication == null ? new XUIProvider() : sApplication.onCreateUIProvider();
		}
		return sUIProvider;
	}

	/**
	 * Override to supply the app's own XUIProvider.
	 */
	protected XUIProvider onCreateUIProvider() {
		return new XUIProvider();
	}

	/**
	 * Creates the screen (title bar, dialogs, fail view) of each BaseActivity; override to supply
	 * the app's own ActivityScreen.
	 */
	public BaseScreen onCreateScreen(Activity activity, BaseActivity.BaseAttribute attribute) {
		return new ActivityScreen(activity, attribute);
	}

	/**
	 * Registers a manager for every framework callback interface it implements: the module
	 * listeners and the http intercepters/handlers.
	 */
	public void addManager(Object manager) {
		if (manager instanceof UserInitialListener) {
			mUserInitialListeners.add((UserInitialListener) manager);
		}
		if (manager instanceof UserReleaseListener) {
			mUserReleaseListeners.add((UserReleaseListener) manager);
		}
		if (manager instanceof HttpLoginListener) {
			mHttpLoginListeners.add((HttpLoginListener) manager);
		}
		if (manager instanceof ActivityCreateListener) {
			mActivityCreateListeners.add((ActivityCreateListener) manager);
		}
		if (manager instanceof ActivityResumeListener) {
			mActivityResumeListeners.add((ActivityResumeListener) manager);
		}
		if (manager instanceof ActivityPauseListener) {
			mActivityPauseListeners.add((ActivityPauseListener) manager);
		}
		if (manager instanceof HttpCommonParamsIntercepter) {
			XHttpRunner.addHttpCommonParamsIntercepter((HttpCommonParamsIntercepter) manager);
		}
		if (manager instanceof HttpInterceptHandler) {
			XHttpRunner.addHttpInterceptHandler((HttpInterceptHandler) manager);
		}
		if (manager instanceof HttpResultHandler) {
			XHttpRunner.addHttpResultHandler((HttpResultHandler) manager);
		}
		if (manager instanceof HttpResultErrorHandler) {
			XHttpRunner.addHttpResultErrorHandler((HttpResultErrorHandler) manager);
		}
	}

	/**
	 * Tells the managers that a user is set up (at start when already logged in, or after login).
	 */
	public void notifyUserInitial(String userId, boolean bAlreadyLogined) {
		sUserId = userId;
		for (UserInitialListener l : new ArrayList<UserInitialListener>(mUserInitialListeners)) {
			l.onUserInitial(userId, bAlreadyLogined);
		}
	}

	/**
	 * Tells the managers that the user logs out.
	 */
	public void notifyUserRelease(String userId) {
		for (UserReleaseListener l : new ArrayList<UserReleaseListener>(mUserReleaseListeners)) {
			l.onUserRelease(userId);
		}
		sUserId = null;
	}

	/**
	 * The user last passed to notifyUserInitial; null before that and after notifyUserRelease.
	 */
	public static String getLoginUserId() {
		return sUserId;
	}

	/**
	 * Tells the managers about a successful login request and its reply.
	 */
	public void notifyHttpLogin(Event event, JSONObject joRet) {
		for (HttpLoginListener l : new ArrayList<HttpLoginListener>(mHttpLoginListeners)) {
			l.onHttpLogined(event, joRet);
		}
	}

	void notifyActivityCreate(BaseActivity activity) {
		for (ActivityCreateListener l : new ArrayList<ActivityCreateListener>(mActivityCreateListeners)) {
			l.onActivityCreate(activity);
		}
	}

	void notifyActivityResume(BaseActivity activity) {
		for (ActivityResumeListener l : new ArrayList<ActivityResumeListener>(mActivityResumeListeners)) {
			l.onActivityResume(activity);
		}
	}

	void notifyActivityPause(BaseActivity activity) {
		for (ActivityPauseListener l : new ArrayList<ActivityPauseListener>(mActivityPauseListeners)) {
			l.onActivityPause(activity);
		}
	}
}
