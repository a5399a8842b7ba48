/*
 * Holds a phone edit-type code and an empty phone subtype.
 */
package com.garbenor.waiqing.ui;

public class EditType{

	public static int Phone = 1;
	
	public static class PhoneEditType extends EditType{
		
	}
}
