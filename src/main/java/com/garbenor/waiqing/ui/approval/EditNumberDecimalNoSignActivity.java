/*
 * Decimal edit screen that, after the parent has set up, refills the field from the input find
 * result's display text.
 */
package com.garbenor.waiqing.ui.approval;

import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.waiqing.activity.FindActivity.FindResult;
import com.garbenor.waiqing.editactivity.EditNumberDecimalActivity;
import com.garbenor.waiqing.utils.WUtils;

/**
 * 获取默认值时去掉显示文本中的货币符号“¥ ”，只保留格式化好的数值字符
 */
public class EditNumberDecimalNoSignActivity extends EditNumberDecimalActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs after super, so this text replaces whatever the parent put in mEditText.
		super.onCreate(savedInstanceState);
		FindResult result = WUtils.getInputFindResult(this);
		if(result != null){
			String show = result.showString;
			// Empty or prefix-free text is set unchanged; for example, ¥ followed by a space and
			// 12.50 becomes 12.50.
			if(!TextUtils.isEmpty(show) && show.contains("¥ ")){
				show = show.replace("¥ ", "");
			}
			mEditText.setText(show);
		}
	}

}
