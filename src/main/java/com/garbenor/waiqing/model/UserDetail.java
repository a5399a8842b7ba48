package com.garbenor.waiqing.model;

import android.text.TextUtils;

import com.garbenor.core.PicUrlObject;
import com.garbenor.utils.JsonParseUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's card from /index/info: {"uid","name","avatar","gender","dept_name","duty_name",
 * "phone","telephone","email"}. gender is kept as a {@link Sex} constant name.
 */
public class UserDetail extends BaseUser implements PicUrlObject{

	private static final long serialVersionUID = 1L;
	
	public String gender = Sex.MALE.name();
	public String dept_name;
	public String phone;
	public String telephone;
	public String email;

	public UserDetail(JSONObject jo) throws JSONException {
		super(jo);
		JsonParseUtils.parse(jo, this, UserDetail.class);
		gender = normalizeGender(gender);
	}
	
	/**
	 * Accepts the constant names and the usual server forms ("1"/"2", "m"/"f" and the Chinese characters);
	 * anything else counts as male.
	 */
	private static String normalizeGender(String value){
		if(value != null){
			String v = value.trim();
			if(Sex.FEMALE.name().equalsIgnoreCase(v) || "2".equals(v)
					|| "f".equalsIgnoreCase(v) || "\u5973".equals(v)){
				return Sex.FEMALE.name();
			}
		}
		return Sex.MALE.name();
	}
	
	/**
	 * Department and duty, separated by a space when both are known.
	 */
	@Override
	public String getInfo() {
		if(TextUtils.isEmpty(dept_name)){
			return duty_name == null ? "" : duty_name;
		}
		if(TextUtils.isEmpty(duty_name)){
			return dept_name;
		}
		return dept_name + " " + duty_name;
	}

	@Override
	public String getPicUrl() {
		return avatar;
	}
}
