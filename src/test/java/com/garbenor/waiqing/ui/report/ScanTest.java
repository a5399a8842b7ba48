package com.garbenor.waiqing.ui.report;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.garbenor.waiqing.ui.report.sale.SaleFillActivity;
import com.garbenor.waiqing.ui.report.sale.SaleTabActivity;
import com.garbenor.waiqing_dichan.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Scanning goods from the picker: the decoded barcode picks its goods, a second scan keeps one entry. */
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

		// the camera's decode path ends here with the text it read
		scan.handleDecode(new Result("6901000000601", null, null, BarcodeFormat.EAN_13), null);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof FillGoodsNumDialog);
		FillGoodsNumDialog count = (FillGoodsNumDialog) ShadowDialog.getLatestDialog();
		((TextView) count.findViewById(R.id.tvInfo)).setText("3");
		click(count.findViewById(R.id.btnOK));
		final TextView tip = (TextView) scan.findViewById(R.id.tvTipT);
		assertEquals(string(R.string.scan_success), tip.getText().toString());

		scan.handleDecode(new Result("6901000000601", null, null, BarcodeFormat.EAN_13), null);
		waitFor(() -> string(R.string.scan_hasadded).equals(tip.getText().toString()));
		assertEquals(scan.getString(R.string.scan_ensure, 1), ((TextView) scan.findViewById(R.id.btEnsure)).getText().toString());

		click(scan.findViewById(R.id.btEnsure));
		shadowOf(picker).receiveResult(toScan.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		idle();
		shadowOf(fill).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
		assertEquals("3", ((TextView) goodsRow(fill, "橙汁").findViewById(R.id.tvInfo)).getText().toString());
	}
}
