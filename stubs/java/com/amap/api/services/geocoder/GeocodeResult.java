// Stand-in for the AMap search SDK (com.amap.api.services.geocoder.GeocodeResult), which Maven
// Central does not serve. The result of an address-to-point search; the app starts none, so this
// stand-in never makes one.
package com.amap.api.services.geocoder;

public class GeocodeResult {

	private GeocodeResult() {
	}
}
