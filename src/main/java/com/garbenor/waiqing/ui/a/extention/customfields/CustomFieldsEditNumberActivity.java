package com.garbenor.waiqing.ui.a.extention.customfields;

import com.garbenor.waiqing.editactivity.EditNumberDecimalActivity;

/**
 * Edits the value of a "number" custom field: a signed decimal with up to two decimals.
 */
public class CustomFieldsEditNumberActivity extends EditNumberDecimalActivity{
}
