// Stand-in for the AMap SDK (com.amap.api.maps.CustomRenderer), which Maven Central does not serve.
// A GL renderer hook that draws over the map, told when the map's reference frame changes.
package com.amap.api.maps;

import android.opengl.GLSurfaceView;

public interface CustomRenderer extends GLSurfaceView.Renderer {
	public void OnMapReferencechanged();
}
