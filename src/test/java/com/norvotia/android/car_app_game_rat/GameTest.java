package com.norvotia.android.car_app_game_rat;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.util.function.BooleanSupplier;

/**
 * Starts the game as Android does, with its own render thread drawing on the test screen, and
 * drives it by touch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTest {
	ActivityController<car_app_game_rat> controller;
	car_app_game_rat game;
	ShadowScreen screen;

	@Before
	public void launch() {
		TCPClient.LastMessage = "";
		controller = Robolectric.buildActivity(car_app_game_rat.class).setup();
		attach(controller.get());
	}

	void attach(car_app_game_rat activity) {
		game = activity;
		screen = Shadow.extract(game.renderView);
		frames(2);
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	/** Waits until the render thread has posted n more frames. */
	void frames(int n) {
		int target = screen.frames + n;
		waitFor(() -> screen.frames >= target);
	}

	void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		game.onTouch(game.renderView, event);
		event.recycle();
	}

	/** A short press and release at one point. */
	void press(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** A tap at the middle of a button, then the frames that act on it. */
	void tap(car_app_game_rat.button b) {
		press(b.m_x + b.m_length / 2, b.m_y + b.m_height / 2);
		frames(3);
	}

	/** Changes or checks the game between two frames: the render thread stops for it. */
	void between(Runnable change) {
		controller.pause();
		change.run();
		controller.resume();
	}

	car_app_game_rat.car player() {
		return game.cars[game.first_person_car];
	}

	/** Starts a race from the main menu, skips the help and waits for the start countdown. */
	void race() {
		tap(game.main_menu.buttons[4]);
		tap(game.game_menu.buttons[1]);
		waitFor(() -> game.TrackA.m_show_start_flag_message <= 0);
	}

	/** Leaves a race by its exit button: the game over screen. */
	void gameOver() {
		race();
		tap(game.game_menu.buttons[0]);
	}
}
