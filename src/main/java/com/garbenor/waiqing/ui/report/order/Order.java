/*
 * An order report whose price string follows its amount: each setAmount call recomputes price as
 * unit price times amount, and setAll resets the amount to 1.
 */
package com.garbenor.waiqing.ui.report.order;

import android.text.TextUtils;

import com.garbenor.waiqing.ui.report.Goods;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.utils.WUtils;

public class Order extends ReportFillActivity.Report{

	private static final long serialVersionUID = 1L;
	public float amount;
	public String sin_price;
	public String price;
	
	public Order(String id) {
		super(id);
	}
	
	public float getAmount(){
		return amount;
	}
	

	public double getOriginalPrice(){
		// For example, sin_price "2.5" and amount 4 give 10.0.
		return WUtils.safeParseDouble(sin_price) * amount;	
	}
	
	public void setAmount(float amount){
		this.amount = amount;
		calculatePrice();
	}
	
	@Override
	public void setAll(Goods goods) {
		super.setAll(goods);
		setAmount(1);
	}
	
	public void calculatePrice(){
		// An empty unit price leaves price empty instead of a computed number.
		if(TextUtils.isEmpty(sin_price)){
			price = "";
		}else{
			price = String.valueOf(getOriginalPrice());
		}
	}
	
	
}
