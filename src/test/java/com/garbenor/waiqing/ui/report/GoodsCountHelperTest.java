package com.garbenor.waiqing.ui.report;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The quantity steps that the goods rows of the store reports and orders use. */
@RunWith(RobolectricTestRunner.class)
public class GoodsCountHelperTest {

	@Test
	public void stepsDecimalCountsAndClampsToTheLimits() {
		assertEquals("1", GoodsCountHelper.add("", 10));
		assertEquals("2.5", GoodsCountHelper.add("1.5", 10));
		assertEquals("10", GoodsCountHelper.add("9.5", 10));
		assertEquals("0", GoodsCountHelper.reduce("", 5));
		assertEquals("0", GoodsCountHelper.reduce("0.5", 0));
		assertEquals("2", GoodsCountHelper.floatToString(2.0f));
		assertEquals("2.5", GoodsCountHelper.floatToString(2.5f));
	}

	@Test
	public void typedCountKeepsTwoDecimalsAndTheMaxsDigits() {
		android.widget.EditText et = new android.widget.EditText(org.robolectric.RuntimeEnvironment.getApplication());
		et.addTextChangedListener(new GoodsCountInputTextWatcher(999));
		et.setText("12345");
		assertEquals("123", et.getText().toString());
		et.setText("1.2345");
		assertEquals("1.23", et.getText().toString());
		et.setText(".5");
		assertEquals("0.5", et.getText().toString());
	}
}
