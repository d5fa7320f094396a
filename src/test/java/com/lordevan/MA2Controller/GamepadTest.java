/*
 * Tests of the gamepad screen, which is flipper child 1, against a running StandInGame. They feed
 * touches, clicks, sensor events and keys, then check the exact command text the game takes, read
 * one message at a time with next(). Each test's connect consumes the settings query. The helper
 * connect also consumes the sensitivity echo. The @After method closes the game, so every test has
 * to start one.
 */
package com.lordevan.MA2Controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import game.StandInGame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class GamepadTest {
	private StandInGame game;
	private MA2Controller app;

	@After
	public void stopGame() throws Exception {
		// No null check here, so a test that never sets game would fail at this point.
		game.close();
	}

	private void connect() throws Exception {
		app=Game.startOnWifi();
		game=Game.start();
		Game.connect(app, game);
		// StandInGame's default sensitivity "3" comes back from the app formatted as "3.0".
		assertEquals("sensitivity 3.0;", game.next());
	}

	private int shown() {
		return ((ViewFlipper) app.findViewById(R.id.viewflipper)).getDisplayedChild();
	}

	/** Touches pad padId at (dx, dy) from its centre, or hotspot's top-left corner for padId 0. */
	private void touch(int action, int padId, float dx, float dy) {
		View hotspot=app.findViewById(R.id.hotspot);
		Rect outer=new Rect(), pad=new Rect();
		hotspot.getGlobalVisibleRect(outer);
		if (padId!=0) app.findViewById(padId).getGlobalVisibleRect(pad);
		else pad.set(outer.left, outer.top, outer.left, outer.top);
		MotionEvent me=MotionEvent.obtain(0, 0, action,
				pad.exactCenterX()-outer.left+dx, pad.exactCenterY()-outer.top+dy, 0);
		hotspot.dispatchTouchEvent(me);
	}

	@Test
	public void movePadSendsOffsetScaledTo255() throws Exception {
		connect();
		// r is half the move pad's width, so offsets below are fractions of the pad's radius.
		int r=app.findViewById(R.id.hotspot_move).getWidth()/2;
		// Worked numbers: 0.4 × 255 = 102 and 0.2 × 255 = 51. The command signs are the opposite
		// of the touch offsets.
		touch(MotionEvent.ACTION_DOWN, R.id.hotspot_move, -0.4f*r, -0.2f*r);
		assertEquals("strafe 102; move 51", game.next());
		// This point is about 1.27 r from the centre, outside the pad, and the test expects it to
		// read as no movement.
		touch(MotionEvent.ACTION_MOVE, R.id.hotspot_move, 0.9f*r, 0.9f*r);
		assertEquals("move 0; strafe 0", game.next());
		touch(MotionEvent.ACTION_UP, R.id.hotspot_move, 0, 0);
		assertEquals("move 0; strafe 0", game.next());
	}

	@Test
	public void lookPadSendsMouseMoveBeyondItsDeadZone() throws Exception {
		connect();
		int r=app.findViewById(R.id.hotspot_look).getWidth()/2;
		// 0.8 r is expected to give a horizontal step of 4. The later 0.2 r offset gives 0 0, so
		// it lies inside the dead zone.
		touch(MotionEvent.ACTION_DOWN, R.id.hotspot_look, 0.8f*r, 0);
		assertEquals("mouse_move 4 0", game.next());
		touch(MotionEvent.ACTION_MOVE, R.id.hotspot_look, 0, 0.2f*r);
		assertEquals("mouse_move 0 0", game.next());
		touch(MotionEvent.ACTION_UP, R.id.hotspot_look, 0, 0.2f*r);
		assertEquals("mouse_move 0 0;", game.next());
	}

	@Test
	public void buttonPadsAndASecondFinger() throws Exception {
		connect();
		touch(MotionEvent.ACTION_DOWN, R.id.hotspot_jump, 0, 0);
		assertEquals("jumpnow;", game.next());
		touch(MotionEvent.ACTION_DOWN, R.id.hotspot_lclick, 0, 0);
		assertEquals("mouse_action 1 1;", game.next());
		touch(MotionEvent.ACTION_UP, R.id.hotspot_lclick, 0, 0);
		assertEquals("mouse_action 1 0;", game.next());
		touch(MotionEvent.ACTION_DOWN, R.id.hotspot_rclick, 0, 0);
		assertEquals("mouse_action 3 1;", game.next());
		touch(MotionEvent.ACTION_DOWN, R.id.hotspot_scrollup, 0, 0);
		// The scroll pads send press and release together in one command.
		assertEquals("mouse_action 5 1; mouse_action 5 0;", game.next());
		touch(MotionEvent.ACTION_DOWN, R.id.hotspot_scrolldown, 0, 0);
		assertEquals("mouse_action 4 1; mouse_action 4 0;", game.next());
		// A touch 1 px from the hotspot's corner hits no pad and is expected to stop movement and
		// look together.
		touch(MotionEvent.ACTION_DOWN, 0, 1, 1);
		assertEquals("move 0; strafe 0; mouse_move 0 0;", game.next());

		View hotspot=app.findViewById(R.id.hotspot);
		Rect outer=new Rect(), move=new Rect(), jump=new Rect();
		hotspot.getGlobalVisibleRect(outer);
		app.findViewById(R.id.hotspot_move).getGlobalVisibleRect(move);
		app.findViewById(R.id.hotspot_jump).getGlobalVisibleRect(jump);
		// The second finger needs its own pointer id, 1. The first finger keeps id 0 and stays on
		// the move pad while the second lands on jump.
		MotionEvent.PointerProperties[] props={new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		props[1].id=1;
		MotionEvent.PointerCoords[] coords={new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		coords[0].x=move.exactCenterX()-outer.left;
		coords[0].y=move.exactCenterY()-outer.top;
		coords[1].x=jump.exactCenterX()-outer.left;
		coords[1].y=jump.exactCenterY()-outer.top;
		touch(MotionEvent.ACTION_DOWN, R.id.hotspot_move, 0, 0);
		assertEquals("strafe 0; move 0", game.next());
		// POINTER_DOWN carries the new pointer's index in the bits above
		// ACTION_POINTER_INDEX_SHIFT, so this event says pointer 1 went down. The other arguments
		// are pointer count 2, then zero meta and button state, precision 1, and zero device, edge
		// flags, source and flags.
		hotspot.dispatchTouchEvent(MotionEvent.obtain(0, 0,
				MotionEvent.ACTION_POINTER_DOWN|(1<<MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		assertEquals("jumpnow;", game.next());
	}

	@Test
	public void topButtons() throws Exception {
		connect();
		app.findViewById(R.id.hotspot_esc).performClick();
		// Escape is sent as key code 27, pressed and then released.
		assertEquals("key_action 0 27 1; key_action 0 27 0;", game.next());
		app.findViewById(R.id.hotspot_respawn).performClick();
		assertEquals("respawn;", game.next());
		app.findViewById(R.id.hotspot_chat).performClick();
		// Chat is expected to show flipper child 3. The test goes back to child 1 itself so the
		// options pad can be reached; options shows child 2.
		assertEquals(3, shown());
		((ViewFlipper) app.findViewById(R.id.viewflipper)).setDisplayedChild(1);
		app.findViewById(R.id.hotspot_options).performClick();
		assertEquals(2, shown());
	}

	@Test
	public void tiltMovesFromTheNeutralTilt() throws Exception {
		SensorManager sensors=(SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before connecting, because the app is expected to check for
		// the sensor when it shows the gamepad.
		Sensor accelerometer=ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		connect();
		CheckBox tilt=(CheckBox) app.findViewById(R.id.tilt);
		assertEquals(View.VISIBLE, tilt.getVisibility());
		tilt.setChecked(true);
		assertEquals(View.VISIBLE, app.findViewById(R.id.tilt_indicator).getVisibility());
		assertEquals(R.drawable.graphite_tilt,
				shadowOf(app.findViewById(R.id.hotspot_move).getBackground()).getCreatedFromResId());
		// One sample is expected to produce a single strafe/move command at once.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {5.0f, -2.2f, 9.8f}).build());
		assertEquals("strafe 45; move -114", game.next());
		// Lifting a finger from the move pad is expected to stop tilt movement as well.
		touch(MotionEvent.ACTION_UP, R.id.hotspot_move, 0, 0);
		assertEquals("strafe 0; move 0", game.next());
	}

	@Test
	public void withoutAccelerometerTiltIsHidden() throws Exception {
		// No sensor is added in this test, so the tilt checkbox has to stay hidden.
		app=Game.startOnWifi();
		game=Game.start();
		Game.connect(app, game);
		assertEquals(View.INVISIBLE, app.findViewById(R.id.tilt).getVisibility());
	}

	@Test
	public void settingsComeFromTheGameAndGoBack() throws Exception {
		app=Game.startOnWifi();
		game=Game.start();
		game.sensitivity="4.5";
		game.aligncamera="1";
		Game.connect(app, game);
		SeekBar sensbar=(SeekBar) app.findViewById(R.id.sensbar);
		CheckBox autocamera=(CheckBox) app.findViewById(R.id.autocamera);
		// Both pairs in this test fit progress = sensitivity × 10 / 3: 4.5 gives 15 and 3.0 gives
		// 10.
		assertEquals(15, sensbar.getProgress());
		// The app sends back each value it read, one command per setting.
		assertEquals("sensitivity 4.5;", game.next());
		assertTrue(autocamera.isChecked());
		assertEquals("aligncamera 1;", game.next());

		autocamera.setChecked(false);
		assertEquals("aligncamera 0;", game.next());
		autocamera.setChecked(true);
		assertEquals("aligncamera 1;", game.next());
		sensbar.setProgress(10);
		assertEquals("sensitivity 3.0;", game.next());
		// StandInGame stored the value from the command the slider sent.
		assertEquals("3.0", game.sensitivity);

		app.findViewById(R.id.hotspot_options).performClick();
		app.findViewById(R.id.closesettings).performClick();
		assertEquals(1, shown());
	}

	@Test
	public void chatSaysEachLine() throws Exception {
		connect();
		app.findViewById(R.id.hotspot_chat).performClick();
		EditText chatmsg=(EditText) app.findViewById(R.id.chatmsg);
		chatmsg.setText("hi");
		app.findViewById(R.id.send).performClick();
		assertEquals("say \"hi\"", game.next());
		// Double quotes are expected to turn into single quotes, and each line becomes its own say
		// command. The field is cleared after sending.
		chatmsg.setText("a \"b\"\nc");
		app.findViewById(R.id.send).performClick();
		assertEquals("say \"a 'b'\"", game.next());
		assertEquals("say \"c\"", game.next());
		assertEquals("", chatmsg.getText().toString());
		// Sending an empty field must send nothing, so the next command the game takes is the
		// respawn.
		app.findViewById(R.id.send).performClick();
		app.findViewById(R.id.hotspot_respawn).performClick();
		assertEquals("respawn;", game.next());
		app.findViewById(R.id.closechat).performClick();
		assertEquals(1, shown());
	}

	@Test
	public void backGoesToGamepadThenConnectScreen() throws Exception {
		connect();
		KeyEvent back=new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		app.findViewById(R.id.hotspot_chat).performClick();
		// Back from chat is consumed and returns to the gamepad. Back from options does the same.
		assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shown());
		app.findViewById(R.id.hotspot_options).performClick();
		app.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shown());
		// With the game closed, back from the gamepad is expected to return to the connect screen
		// with scanning offered.
		game.close();
		app.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(0, shown());
		assertEquals(View.VISIBLE, app.findViewById(R.id.noservers).getVisibility());
		assertEquals(View.VISIBLE, app.findViewById(R.id.scan).getVisibility());
		// On the connect screen, a full back key press and release is expected to finish the
		// activity.
		app.dispatchKeyEvent(back);
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(0, shown());
		assertTrue(app.isFinishing());
	}
}
