/*
 * Helpers shared by the test classes. They set fake Wi-Fi info, start a game on loopback, run the
 * whole connect handshake while checking each message in order, and wait for the flipper to change
 * screens by idling the main looper.
 */
package com.lordevan.MA2Controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import game.StandInGame;

import java.net.InetSocketAddress;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared setup: the app on Wi-Fi at 127.0.0.1/8, and the stand-in game on 127.0.0.1:27787. */
class Game {
	static MA2Controller startOnWifi() {
		setWifi();
		return Robolectric.buildActivity(MA2Controller.class).setup().get();
	}

	static void setWifi() {
		DhcpInfo dhcp=new DhcpInfo();
		dhcp.ipAddress=0x0100007f;
		dhcp.netmask=0x000000ff;
		shadowOf((WifiManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
	}

	static StandInGame start() throws Exception {
		StandInGame game=new StandInGame(new InetSocketAddress("127.0.0.1", StandInGame.PORT));
		game.start();
		return game;
	}

	/** Connects the app to the game; on the gamepad screen the app asks for the settings. */
	static void connect(MA2Controller app, StandInGame game) throws Exception {
		((EditText) app.findViewById(R.id.server_ip)).setText("127.0.0.1");
		app.findViewById(R.id.connect).performClick();
		// The handshake has to reach the game in this order: connect request, then token request.
		assertEquals("connect_remote_client", game.next());
		assertEquals("communication_token", game.next());
		// The progress bar is expected to stay visible until the gamepad screen appears.
		assertEquals(View.VISIBLE, app.findViewById(R.id.progressbar).getVisibility());
		idleUntil(app, 1);
		assertEquals(View.INVISIBLE, app.findViewById(R.id.progressbar).getVisibility());
		// The first token-prefixed command is the settings query. StandInGame answers it with
		// "sensitivity aligncamera".
		assertEquals("(concatword $sensitivity \" \" $aligncamera)", game.next());
	}

	static void idleUntil(MA2Controller app, int child) throws InterruptedException {
		ViewFlipper flipper=(ViewFlipper) app.findViewById(R.id.viewflipper);
		// Tries at most 200 times, sleeping 10 ms each time, so about two seconds. Each pass idles
		// the main looper so that UI work posted by the network side can run.
		for (int i=0; i<200 && flipper.getDisplayedChild()!=child; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(child, flipper.getDisplayedChild());
	}
}
