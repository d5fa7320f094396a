/*
 * Checks a launch without any Wi-Fi info set: the activity opens on the connect screen, flipper
 * child 0, and shows an alert warning that the local network can't be reached.
 */
package com.lordevan.MA2Controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launchShowsConnectScreenAndWifiWarning() {
		MA2Controller app=Robolectric.buildActivity(MA2Controller.class).setup().get();
		assertEquals(0, ((ViewFlipper) app.findViewById(R.id.viewflipper)).getDisplayedChild());
		// With no DHCP info from Game.setWifi, the warning dialog is expected to be showing right
		// after setup.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("Couldn't reach local network !"));
	}
}
