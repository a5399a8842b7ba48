package com.garbenor.waiqing.ui.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.garbenor.waiqing.ui.clientmanage.Company;
import com.garbenor.waiqing_dichan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the offline data screen downloads clients, goods and store plans and shows when. */
@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadTest extends OfflineScreens {

	@Test
	public void downloadAllShowsEachSetCurrent() throws Exception {
		final OfflineActivity a = openFunction("32", OfflineActivity.class);
		assertEquals(a.getString(R.string.offline_no_download), text(a, R.id.tvClientTime));
		assertEquals(a.getString(R.string.offline_download), text(a, R.id.tvGoods));

		click(a.findViewById(R.id.btDownLoad));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// no client is chosen yet, so the purchase records are not offered
		assertEquals(android.view.View.GONE, dialog.findViewById(R.id.viewDialogRecord).getVisibility());
		click(dialog.findViewById(R.id.btnDialogDownload));

		String isNew = a.getString(R.string.offline_isnew);
		waitFor(() -> isNew.equals(text(a, R.id.tvClient)) && isNew.equals(text(a, R.id.tvGoods))
				&& isNew.equals(text(a, R.id.tvStore)));
		assertTrue(text(a, R.id.tvClientTime).startsWith("最近更新："));
		assertTrue(text(a, R.id.tvMyStore).startsWith(a.getString(R.string.offline_my_store) + "（"));
		assertEquals(a.getString(R.string.offline_download), text(a, R.id.tvRecord));
		// the company's clients are kept on the device
		assertEquals(3, OfflineManager.getInstance().readDatas(Company.class, null).size());
	}

	@Test
	public void failedDownloadSaysSoAndOffersItAgain() throws Exception {
		final OfflineActivity a = openFunction("32", OfflineActivity.class);
		stopBackend();
		click(a.findViewById(R.id.btClient));
		waitFor(() -> a.getString(R.string.download_fail).equals(latestToast()));
		assertEquals(a.getString(R.string.offline_download), text(a, R.id.tvClient));
		assertEquals(a.getString(R.string.offline_no_download), text(a, R.id.tvClientTime));
		startBackend();
	}
}
