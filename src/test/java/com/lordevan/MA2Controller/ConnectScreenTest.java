/*
 * Robolectric tests of the connect screen, which is child 0 of the view flipper: scanning answered
 * over UDP, filling the address from a list row, connecting, and failing. Each test builds the
 * activity through Game. A StandInGame started here is closed after the test so that port 27787 is
 * free for the next one.
 */
package com.lordevan.MA2Controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import game.StandInGame;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectScreenTest {
	private StandInGame game;

	@After
	public void stopGame() throws Exception {
		// Some tests never start a game, so the field can be null. close also waits for the game
		// thread to end.
		if (game!=null) game.close();
	}

	private static void assertButtonsShown(MA2Controller app) {
		assertEquals(View.VISIBLE, app.findViewById(R.id.scan).getVisibility());
		assertEquals(View.VISIBLE, app.findViewById(R.id.connect).getVisibility());
	}

	@Test
	public void scanListsTheGameThatAnswers() throws Exception {
		MA2Controller app=Game.startOnWifi();
		assertEquals(View.VISIBLE, app.findViewById(R.id.noservers).getVisibility());
		// The reply comes from another thread 300 ms after it starts, so it can arrive while the
		// scan that the click starts is still running. The list is checked only after join, once
		// the reply has been sent.
		Thread answer=new Thread(() -> {
			try (DatagramSocket s=new DatagramSocket()) {
				Thread.sleep(300);
				// Ends with a NUL byte, the same framing that StandInGame puts on its own answers.
				byte[] polo="polo\0".getBytes();
				s.send(new DatagramPacket(polo, polo.length, InetAddress.getLoopbackAddress(), 27787));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		answer.start();
		app.findViewById(R.id.scan).performClick();
		answer.join();
		ListView list=(ListView) app.findViewById(R.id.serverlist);
		assertEquals(1, list.getAdapter().getCount());
		// The sender's loopback address becomes the only row and is also copied into the address
		// field.
		assertEquals("127.0.0.1", list.getAdapter().getItem(0));
		assertEquals("127.0.0.1", ((EditText) app.findViewById(R.id.server_ip)).getText().toString());
		assertEquals(View.INVISIBLE, app.findViewById(R.id.noservers).getVisibility());
		assertButtonsShown(app);
	}

	@Test
	public void scanWorksOnceWifiComesOn() {
		// The activity is launched before any Wi-Fi info is set. The scan after setWifi therefore
		// has to read the network at click time, not at start-up.
		MA2Controller app=Robolectric.buildActivity(MA2Controller.class).setup().get();
		assertButtonsShown(app);
		Game.setWifi();
		app.findViewById(R.id.scan).performClick();
		// Nothing answers, so the test expects an empty list with the "no servers" view still
		// shown.
		assertEquals(0, ((ListView) app.findViewById(R.id.serverlist)).getAdapter().getCount());
		assertEquals(View.VISIBLE, app.findViewById(R.id.noservers).getVisibility());
		assertButtonsShown(app);
	}

	@Test
	public void pickingARowFillsTheAddress() {
		MA2Controller app=Game.startOnWifi();
		ListView list=(ListView) app.findViewById(R.id.serverlist);
		// Puts two addresses in the list directly, without a scan. populateItems creates the rows
		// so that performItemClick(1) can pick the second one.
		list.setAdapter(new android.widget.ArrayAdapter<String>(app, R.layout.list_item,
				new String[] {"10.0.0.7", "10.0.0.9"}));
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(1);
		assertEquals("10.0.0.9", ((EditText) app.findViewById(R.id.server_ip)).getText().toString());
	}

	@Test
	public void connectGetsTokenThenGamepad() throws Exception {
		MA2Controller app=Game.startOnWifi();
		game=Game.start();
		Game.connect(app, game);
	}

	@Test
	public void connectFailsWithoutAnswerAndNeedsAnAddress() throws Exception {
		MA2Controller app=Game.startOnWifi();
		ViewFlipper flipper=(ViewFlipper) app.findViewById(R.id.viewflipper);
		game=Game.start();
		// The address field is still empty here, so the click is expected to send nothing. next()
		// gives null after its two-second wait, and the flipper stays on the connect screen.
		app.findViewById(R.id.connect).performClick();
		assertNull(game.next());
		assertEquals(0, flipper.getDisplayedChild());
		// Frees port 27787 so that the silent socket below can bind it.
		game.close();

		// This socket takes the port but never answers, so the connect gets no reply. Idling the
		// main looper runs the tasks posted to it, which includes the failure dialog.
		try (DatagramSocket silent=new DatagramSocket(27787, InetAddress.getLoopbackAddress())) {
			((EditText) app.findViewById(R.id.server_ip)).setText("127.0.0.1");
			app.findViewById(R.id.connect).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Connection failed !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertButtonsShown(app);
		assertEquals(0, flipper.getDisplayedChild());
	}
}
