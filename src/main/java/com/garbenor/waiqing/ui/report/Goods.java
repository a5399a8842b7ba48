/*
 * Goods model parsed from JSON by JsonParseUtils, holding barcode, standard, prices, a typed list
 * of named custom prices and storage fields. Both the name constructor and the JSON constructor
 * copy name into BaseUser's mName. isDept reports true only when isType is "1", and
 * getDeclaredName joins name and standard for display.
 */
package com.garbenor.waiqing.ui.report;

import android.text.TextUtils;

import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.model.BaseUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Goods extends BaseUser{
	
	private static final long serialVersionUID = 1L;
	
	public static class CustomPrice implements Serializable{
	    private static final long serialVersionUID = 1L;
		public String name;
		public double price;
	}

	public Goods(String id) {
		super(id);
	}
	
	public Goods(String id,String name){
		super(id);
		this.name = name;
		// mName mirrors name so BaseUser's getName returns it.
		mName = name;
	}
	
	public Goods(JSONObject jo) throws JSONException{
		super(jo.getString("id"));
		JsonParseUtils.parse(jo, this);
		mName = name;
	}
	
	public String barcode;
	public String name;
	public String standard = "";//XXX:规格可能为空，XXX:null.lengh 会空指针
	public String cli_price;
	public int sort_key;
	String isType;
	
	public int 		price_type;
	public double 	price;
	public String 	price_range;
	
	/**
	 * Tells JsonParseUtils which class to build for each element of the list.
	 */
	@JsonAnnotation(listItem=CustomPrice.class)
    public List<CustomPrice> price_list = new ArrayList<CustomPrice>();
	
	@Override
	public boolean isDept() {
		return "1".equals(isType);
	}
	
	boolean show_storage;
	int storage_num;
	public double getPrice(){
		return price;
	}

	@Override
	public String getInfo() {
		return "";
	}
	
	double sale_price;
	
	public String getDeclaredName(){
		// Example: name "Tea" with standard "500g" gives "Tea  500g"; an empty standard gives "Tea
		// " with the two spaces kept; both empty gives "".
		String result = getName() + "  " + standard;
		if(TextUtils.isEmpty(standard)&&TextUtils.isEmpty(getName())){
			result = "";
		}
		return result;
	}
	
}
