// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityBase),
// which Maven Central does not serve. What an activity with a sliding menu offers: its SlidingMenu
// and a way to set the view shown behind the content.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public interface SlidingActivityBase {

	public SlidingMenu getSlidingMenu();

	public void setBehindContentView(View view);
}
