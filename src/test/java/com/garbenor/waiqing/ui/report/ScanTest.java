package com.garbenor.waiqing.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.garbenor.waiqing.ui.report.sale.SaleFillActivity;
import com.garbenor.waiqing.ui.report.sale.SaleTabActivity;
import com.garbenor.waiqing.ui.report.scan.camera.CameraManager;
import com.garbenor.waiqing_dichan.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** Scanning goods from the picker: a camera frame with a barcode picks its goods, a second scan keeps one entry. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest extends ReportScreens {

	@Test
	public void scannedBarcodeAddsItsGoodsToTheReport() throws Exception {
		SaleTabActivity tab = openFunction("14", SaleTabActivity.class);
		SaleFillActivity fill = openFill(tab.getCurrentActivity(), SaleFillActivity.class);
		pickClient(fill, "华联超市");
		tap(fill, string(R.string.report_add_goods));
		ShadowActivity.IntentForResult toPicker = shadowOf(fill).getNextStartedActivityForResult();
		GoodsActivity picker = Robolectric.buildActivity(GoodsActivity.class, toPicker.intent).setup().get();
		tap(picker, string(R.string.scanproduct));
		ShadowActivity.IntentForResult toScan = shadowOf(picker).getNextStartedActivityForResult();
		// the beep is a sound file the player would play: any file plays
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		final ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, toScan.intent).setup().get();

		// the preview surface comes up and the camera opens on it
		SurfaceView preview = (SurfaceView) scan.findViewById(R.id.preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
		}
		Camera camera = ReflectionHelpers.getField(CameraManager.get(), "mCamera");
		ShadowCamera shadowCamera = shadowOf(camera);
		Camera.Size size = camera.getParameters().getPreviewSize();
		byte[] frame = frame(size, "6901000000608");
		final TextView ensure = (TextView) scan.findViewById(R.id.btEnsure);

		// a frame without a barcode adds nothing: the decoder asks for the next frame
		nextFrame(shadowCamera, frame(size, null));
		waitFor(() -> ReflectionHelpers.getField(CameraManager.get(), "mPreviewHandler") != null);
		assertFalse(ShadowDialog.getLatestDialog() instanceof FillGoodsNumDialog);
		assertEquals(scan.getString(R.string.scan_ensure, 0), ensure.getText().toString());

		nextFrame(shadowCamera, frame);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof FillGoodsNumDialog);
		FillGoodsNumDialog count = (FillGoodsNumDialog) ShadowDialog.getLatestDialog();
		((TextView) count.findViewById(R.id.tvInfo)).setText("3");
		click(count.findViewById(R.id.btnOK));
		final TextView tip = (TextView) scan.findViewById(R.id.tvTipT);
		assertEquals(string(R.string.scan_success), tip.getText().toString());

		// decoding goes on after a pause; the same goods again keep one entry
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		nextFrame(shadowCamera, frame);
		waitFor(() -> string(R.string.scan_hasadded).equals(tip.getText().toString()));
		assertEquals(scan.getString(R.string.scan_ensure, 1), ensure.getText().toString());

		click(ensure);
		shadowOf(picker).receiveResult(toScan.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		idle();
		shadowOf(fill).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
		assertEquals("3", ((TextView) goodsRow(fill, "橙汁").findViewById(R.id.tvInfo)).getText().toString());
	}

	/** Hands the camera's preview callback a frame once the decoder has asked for one. */
	private static void nextFrame(ShadowCamera camera, byte[] frame) throws Exception {
		waitFor(() -> ReflectionHelpers.getField(CameraManager.get(), "mPreviewHandler") != null);
		camera.invokePreviewCallback(frame);
	}

	/**
	 * An NV21 frame of the (landscape) preview size; upright (turned clockwise, as CameraManager
	 * turns it for the portrait screen) it shows the EAN-13 code in the framing rect, or nothing.
	 */
	private static byte[] frame(Camera.Size size, String code) throws Exception {
		int w = size.width;
		int h = size.height;
		byte[] data = new byte[w * h * 3 / 2];
		Arrays.fill(data, (byte) 255);
		if (code != null) {
			// the framing rect in the upright frame (h wide, w high)
			DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
			Rect f = CameraManager.get().getFramingRect();
			int left = f.left * h / dm.widthPixels;
			int width = f.width() * h / dm.widthPixels;
			int height = f.height() * w / dm.heightPixels;
			int top = f.top * w / dm.heightPixels + height / 4;
			BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, width, height / 2);
			for (int y = 0; y < bars.getHeight(); ++y) {
				for (int x = 0; x < bars.getWidth(); ++x) {
					if (bars.get(x, y)) {
						// upright (x, y) is the camera's (y, h - 1 - x)
						data[top + y + (h - 1 - left - x) * w] = 0;
					}
				}
			}
		}
		return data;
	}
}
