/*
 * A single-line edit screen with a red confirm button on the right of the title bar and a cancel
 * button on the left. Confirm leaves through onBackPressed and keeps the typed text in the field.
 * Cancel asks a yes/no question first; yes clears the text and finishes, and no just closes the
 * dialog.
 */
package com.garbenor.waiqing.ui.report;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.editactivity.SingleLineEditActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

public class InputStoreNameActivity extends SingleLineEditActivity {

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One dp in pixels, multiplied by 12 for the button's side padding.
		int one_dp = SystemUtils.dipToPixel(this, 1);
		TextView confirm = (TextView) addTextButtonInTitleRight(R.string.report_create_store_confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		confirm.setBackgroundResource(R.drawable.nav_btn_red_60h);
		confirm.setPadding(one_dp * 12, 0, one_dp * 12, 0);
		confirm.setTextColor(0xffffffff);
		
		View v = WUtils.addTextButtonInTitleLeft(mRelativeLayoutTitle, R.string.cancel);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showYesNoDialog(R.string.confirm_cancel_fill, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							// No only closes the dialog, leaving the screen and its text as they
							// were.
							dialog.cancel();
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// The text is cleared before finish(), unlike the confirm path, which
							// leaves it in place.
							mEditText.setText("");
							finish();
							break;
						}
					}
				});
			}
		});
	}

}
