// Stand-in for the AMap search SDK (com.amap.api.services.help.Tip), which Maven Central does not
// serve. An input suggestion: a place name and the district (city and district) it is in.
package com.amap.api.services.help;

public class Tip {

	private final String mName;
	private final String mDistrict;

	Tip(String name, String district) {
		mName = name;
		mDistrict = district;
	}

	public String getName() {
		return mName;
	}

	public String getDistrict() {
		return mDistrict;
	}

	@Override
	public String toString() {
		return mName;
	}
}
