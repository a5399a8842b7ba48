/*
 * Camera barcode scanner that builds up a set of chosen goods. A decoded code reaches
 * handleDecode, which pushes an HTTP event posting the barcode and cli_id to /report/scan. When
 * the lookup ends, onEventRunEnd shows the outcome: a single new match is added at once and asks
 * for a quantity, while several matches open a multi-select dialog. Decoding resumes five seconds
 * after each lookup. Chosen goods and their quantities are keyed by goods id and returned as
 * "result" and "counts" when the user confirms.
 */
package com.garbenor.waiqing.ui.report;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XBaseActivity;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.ui.report.scan.camera.CameraManager;
import com.garbenor.waiqing.ui.report.scan.decoding.CaptureActivityHandler;
import com.garbenor.waiqing.ui.report.scan.decoding.InactivityTimer;
import com.garbenor.waiqing.ui.report.scan.view.ViewfinderView;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class ScanActivity extends XBaseActivity implements SurfaceHolder.Callback,View.OnClickListener,AdapterView.OnItemClickListener{


	/**
	 * Reads the barcode from parameter 0 and cli_id from parameter 1, which must match the order
	 * used in handleDecode. The "list" array is returned as Goods for onEventRunEnd to read.
	 */
	private static class GetBarCodeGoodsDetail extends XHttpRunner {

		@SuppressWarnings("unchecked")
		@Override
		public void onEventRun(Event event) throws Exception {
			String barCode = (String) event.getParamAtIndex(0);
			String cli_id = (String) event.getParamAtIndex(1);
			RequestParams params = new RequestParams();
			params.add("cli_id", cli_id);
			params.add("barcode", barCode);

			JSONObject jo = doPost(event, "/report/scan",params);
				event.addReturnParam(JsonParseUtils.parseArrays(jo, "list", Goods.class));
				event.setSuccess(true);
		}
	}

	@ViewInject(id=R.id.tvTipF)
	TextView tvTipF;
	@ViewInject(id=R.id.tvTipT)
	TextView tvTipT;
	@ViewInject(id=R.id.btCancle)
	Button btCancle;
	@ViewInject(id=R.id.btEnsure)
	Button btEnsure;
	@ViewInject(id=R.id.tvAddTip)
	TextView tvAddTip;

	/**
	 * Holds the pending resume-decoding task so onDestroy can cancel it.
	 */
	private Runnable temprunnable = null;

	/**
	 * True while the preview surface exists; it decides whether onResume opens the camera at once
	 * or waits for surfaceCreated.
	 */
	private boolean hasSurface;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	/**
	 * 0.10f plays the beep at 10% of the stream volume on both channels.
	 */
	private final float BEEP_VOLUME = 0.10f;
	private boolean vibrate = true;
	/**
	 * Created in initCamera and set to null in onPause, so getHandler can return null.
	 */
	private CaptureActivityHandler handler;

	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;

	private static final long VIBRATE_DURATION = 200L;
	private boolean playBeep = true;

	@ViewInject(id = R.id.viewfinder_view)
	ViewfinderView viewfinderView;

	/**
	 * Keyed by goods id, so scanning the same goods again does not add a duplicate.
	 */
	protected HashMap<String, Goods> mMapChooseIds = new HashMap<String, Goods>();
	/**
	 * Quantities as strings, keyed by the same ids as mMapChooseIds.
	 */
	HashMap<String,String> mMapGoodsNum = new HashMap<String, String>();

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.scan_title;
		ba.mActivityLayoutId = R.layout.goods_activity_scan;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The runner must be registered before handleDecode pushes this event, and the listener
		// delivers the result to onEventRunEnd.
		mEventManager.registerEventRunner(WQEventCode.HTTP_GetBarCodeGoodsDetail, new GetBarCodeGoodsDetail());
		addAndManageEventListener(WQEventCode.HTTP_GetBarCodeGoodsDetail, false);

		// Views must be injected before the button and tip fields below are used.
		FinalActivity.initInjectedView(this);

		// Must run before any CameraManager.get() call in onResume or initCamera.
		CameraManager.init(getApplication());

		btEnsure.setText(getString(R.string.scan_ensure, 0));
		tvAddTip.setText(getString(R.string.scan_add, 0));

		btCancle.setOnClickListener(this);
		btEnsure.setOnClickListener(this);

		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);

		FindActivity.FindResult findResult = (FindActivity.FindResult) getIntent().getSerializableExtra("data");
		// If the "data" extra is missing or is not a goods collection, the exception is caught and
		// the selection starts empty with both counters at 0.
		try{
			Collection<Goods> goods = (Collection<Goods>) findResult.object;
			for (Goods g: goods) {
				mMapChooseIds.put(g.getId(), g);
			}
			
			updateGoodsCountUI();
		}catch (Exception e) {
			e.printStackTrace();
		}

		// The "counts" extra is optional and seeds the quantities for goods already chosen.
		HashMap<String,String> map = (HashMap<String, String>) getIntent().getSerializableExtra("counts");
		if(map != null)
			mMapGoodsNum.putAll(map);
	}
	
	/**
	 * With three goods chosen, both labels are formatted with 3.
	 */
	protected void updateGoodsCountUI(){
		btEnsure.setText(getString(R.string.scan_ensure, mMapChooseIds.size()));
		tvAddTip.setText(getString(R.string.scan_add, mMapChooseIds.size()));
	}

	@Override
	protected void onResume() {
		super.onResume();

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();

		// The surface survives a pause without being destroyed, so the camera can reopen now;
		// otherwise surfaceCreated opens it.
		if (hasSurface) {
			try {
				initCamera(surfaceHolder);
			} catch (IOException e) {
				mToastManager.show(R.string.toast_no_camera);
				finish();
				return;
			}
		} else {
			surfaceHolder.addCallback(this);
			// Push buffers are required for camera preview on older Android versions and are
			// ignored on newer ones.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		decodeFormats = null;
		characterSet = null;

		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// In silent or vibrate mode the beep is off, and only vibration signals a scan.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (handler != null) {
			// Stops decoding before the camera driver closes; clearing handler lets initCamera
			// create a fresh one on resume.
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		// Removing the pending task keeps it from firing after the activity is gone.
		inactivityTimer.shutdown();
		if (temprunnable != null)
			viewfinderView.removeCallbacks(temprunnable);
		super.onDestroy();
	}

	/**
	 * A RuntimeException from openDriver returns quietly without a handler, while an IOException
	 * reaches the callers, which show a toast and finish.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) throws IOException {
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (RuntimeException e) {
			return;
		}
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against opening the camera twice, since onResume may already have done so.
		if (!hasSurface) {
			hasSurface = true;
			try {
				initCamera(holder);
			} catch (IOException e) {
				mToastManager.show(R.string.toast_no_camera);
				finish();
			}
		}
	}

	/**
	 * Puts tvTipF 25dp below the scan frame and tvTipT 25dp below that. For example, a frame
	 * bottom of 600px at density 2 gives 650px and 700px.
	 */
	private void setTipTextViewPosition() {
		Rect frame = CameraManager.get().getFramingRect();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tvTipF.getLayoutParams();
		if (params != null) {
			params.topMargin = frame.bottom + SystemUtils.dipToPixel(this, 25);
			tvTipF.setLayoutParams(params);
		}
		FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) tvTipT.getLayoutParams();
		if (params1 != null) {
			params1.topMargin = params.topMargin + SystemUtils.dipToPixel(this, 25);
			tvTipT.setLayoutParams(params1);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Makes the next onResume register the surface callback again instead of opening the
		// camera.
		hasSurface = false;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btCancle) {
			finish();
		} else if (id == R.id.btEnsure) {
			// Confirming with nothing chosen does nothing.
			if (mMapChooseIds.size() > 0) {
				buildResultAndFinish();
			}
		} else if (id == R.id.btnOK) {
			Dialog d = (Dialog) v.getTag();
			ListView lv = (ListView)d.findViewById(R.id.lv);
			GoodsAdapter adapter = (GoodsAdapter) lv.getTag();
			for(Goods g : adapter.getAllSelectItem()){
				mMapChooseIds.put(g.getId(), g);
				// Goods picked from the dialog get count "0", which overwrites any quantity they
				// already had.
				mMapGoodsNum.put(g.getId(), "0");
			}
			d.cancel();
			updateGoodsCountUI();
		}
	}

	public void buildResultAndFinish(){
		// HashMap values come back in no set order, so the returned list order is not the order of
		// scanning.
		ArrayList<Goods> goods = new ArrayList<Goods>(mMapChooseIds.values());
		Intent data = new Intent();
		data.putExtra("result", goods);
		data.putExtra("counts", mMapGoodsNum);
		setResult(RESULT_OK, data);
		finish();
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	/**
	 * Called by the capture handler on each decode: it resets the inactivity timer, gives
	 * feedback, then looks the code up with the caller's cli_id.
	 */
	public void handleDecode(Result result, Bitmap barcode) {
		inactivityTimer.onActivity();
		playBeepSoundAndVibrate();

		pushEvent(WQEventCode.HTTP_GetBarCodeGoodsDetail,result.getText(), getIntent().getStringExtra("cli_id"));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if(item != null && item instanceof Goods){
			Goods g =  (Goods) item;
			// The list's tag holds its adapter, so the toggle goes to that dialog's selection.
			GoodsAdapter adapter = (GoodsAdapter) parent.getTag();
			adapter.toggleSelectItem(g);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if (event.getEventCode() == WQEventCode.HTTP_GetBarCodeGoodsDetail) {

			// The tips are repositioned after each lookup, once the scan frame's position is
			// known.
			setTipTextViewPosition();

			if (event.isSuccess()) {
				List<Goods> goods = event.findReturnParam(List.class);
				if(goods!=null && goods.size()>0){
					if(goods.size() == 1){
						final Goods g = goods.get(0);
						// An already-chosen match only shows the "added" tip and opens no quantity
						// dialog.
						if (mMapChooseIds.containsKey(g.getId())) {
							tvTipF.setText(g.getDeclaredName());
							tvTipT.setText(R.string.scan_hasadded);
						} else {
							tvTipF.setText(g.getDeclaredName());
							tvTipT.setText(R.string.scan_success);
							mMapChooseIds.put(g.getId(), g);
							updateGoodsCountUI();
							// The quantity is stored only when this dialog is cancelled, through
							// the listener below, which reads getNum().
							FillGoodsNumDialog dialog = new FillGoodsNumDialog(this,getIntent().getStringExtra("min_count"), 99999, 0,getString(R.string.dialog_scan_fill_num),
									String.valueOf(g.price), g.getDeclaredName());
							dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									FillGoodsNumDialog d = (FillGoodsNumDialog) dialog;
									mMapGoodsNum.put(g.getId(), d.getNum());
								}
							});;
							dialog.show();
						}
					}else{
						// Several matches open a multi-select list that touching outside cannot
						// dismiss; OK adds the picked goods.
						Dialog d = new Dialog(this,R.style.dialog);
						d.setContentView(R.layout.goods_scan_dialog);
						d.setCanceledOnTouchOutside(false);
						ListView lv = (ListView)d.findViewById(R.id.lv);
						d.findViewById(R.id.btnOK).setOnClickListener(this);
						d.findViewById(R.id.btnOK).setTag(d);
						// Shows at most five 50dp rows before scrolling; at density 2, eight goods
						// give 5 × 100 = 500px and three give 300px.
						int height = Math.min(goods.size(), 5) * SystemUtils.dipToPixel(this,50);
						WUtils.setViewLayoutParamsHeight(lv, height);
						GoodsAdapter adapter = new GoodsAdapter();
						adapter.setMultiSelectMode();
						adapter.replaceAll(goods);
						WUtils.initListView(lv);
						lv.setTag(adapter);
						lv.setOnItemClickListener(this);
						lv.setAdapter(adapter);
						d.show();
					}
				}else{
					// An empty or missing list is treated like a failed request.
					tvTipF.setText(R.string.scan_fail);
					tvTipT.setText(R.string.scan_failtip);
				}

			} else {
				tvTipF.setText(R.string.scan_fail);
				tvTipT.setText(R.string.scan_failtip);
			}
			
			// resume decoding after a short pause
			temprunnable = new Runnable() {

				@Override
				public void run() {
					// Cleared first so onDestroy does not try to remove a task that has already
					// run.
					temprunnable = null;
					// If the activity paused in the meantime, handler is null and no message is
					// sent.
					if (handler != null) {
						Message message = Message.obtain(handler, 2);
						message.sendToTarget();
					}
				}
			};
			// Runs 5000 ms after every lookup, whether it succeeded or failed and whether or not a
			// dialog is open.
			viewfinderView.postDelayed(temprunnable, 5000);
		}
	}

	/**
	 * Each row's check icon shows whether the adapter has that goods item selected.
	 */
	private static class GoodsAdapter extends SetBaseAdapter<Goods>{
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.goods_scan_adapter);
			}
			ImageView iv = (ImageView) convertView.findViewById(R.id.ivCheck);
			TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
			Goods g  = (Goods) getItem(position);
			iv.setSelected(isSelected(g));
			tvName.setText(g.getDeclaredName());
			return convertView;
		}
	}
	
	private void initBeepSound() {
		// The player is created once; an IOException leaves it null, so playBeepSoundAndVibrate
		// skips the sound.
		if (playBeep && mediaPlayer == null) {
			// Makes the volume keys adjust the music stream the beep plays on.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// Vibrates for 200 ms on every decode, because vibrate is never turned off here.
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};
}
