/*
 * Checks the main menu through the posted frame's pixels and the game state after each tap: the
 * mode toggle, the level limits, the road preview, the back key, and the render thread across
 * pause, resume and recreation.
 */
package com.norvotia.android.car_app_game_rat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.norvotia.android.car_app_game_rat.car_app_game_rat.Menu;
import com.norvotia.android.car_app_game_rat.car_app_game_rat.RaceType;

import org.junit.Test;

public class MainMenuTest extends GameTest {

	int centre(car_app_game_rat.button b) {
		return screen.pixel(b.m_x + b.m_length / 2, b.m_y + b.m_height / 2);
	}

	@Test
	public void startDrawsTheMainMenu() {
		assertEquals(Menu.MAIN, game.CurrentMenu);
		int background = screen.pixel(5, 5);
		for (int i = 0; i < 5; i++) {
			assertNotEquals("button " + i, background, centre(game.main_menu.buttons[i]));
		}
		// the level's number beside the level buttons
		car_app_game_rat.button up = game.main_menu.buttons[1];
		boolean text = false;
		// Scans one row, 10 pixels above the up button's centre, from the down button's x plus one
		// button length to the screen's edge; any non-background pixel there counts as the level's
		// number.
		for (int x = game.main_menu.buttons[2].m_x + up.m_length; x < ShadowScreen.WIDTH; x++) {
			text |= screen.pixel(x, up.m_y + up.m_height / 2 - 10) != background;
		}
		assertTrue(text);
	}

	@Test
	public void gameModeAlternates() {
		tap(game.main_menu.buttons[0]);
		assertEquals(RaceType.ELIMINATOR, game.TrackA.m_race_type);
		tap(game.main_menu.buttons[0]);
		assertEquals(RaceType.DRAG, game.TrackA.m_race_type);
	}

	@Test
	public void levelStaysWithinItsRange() {
		tap(game.main_menu.buttons[1]);
		assertEquals(2, game.TrackA.m_level);
		// From 2, three taps give 1, 0 and 0: the level stops at 0.
		for (int i = 0; i < 3; i++) {
			tap(game.main_menu.buttons[2]);
		}
		assertEquals(0, game.TrackA.m_level);
		game.TrackA.m_level = game.MAX_LEVEL_SHOWN;
		tap(game.main_menu.buttons[1]);
		assertEquals(game.MAX_LEVEL_SHOWN, game.TrackA.m_level);
	}

	@Test
	public void areaShowsTheNextRoadAndWraps() {
		car_app_game_rat.button area = game.main_menu.buttons[3];
		// A pixel of the preview half an area-button length in from the right edge; it must change
		// with the road.
		int preview = screen.pixel(ShadowScreen.WIDTH - area.m_length / 2, area.m_y + area.m_height / 2);
		tap(area);
		assertEquals(1, game.TrackA.m_Current_Road);
		assertNotEquals(preview, screen.pixel(ShadowScreen.WIDTH - area.m_length / 2, area.m_y + area.m_height / 2));
		// Seven taps in all: roads 1 to 6, then back to 0.
		for (int i = 1; i < 7; i++) {
			tap(area);
		}
		assertEquals(0, game.TrackA.m_Current_Road);
	}

	@Test
	public void anyKeyReturnsToTheMainMenu() {
		tap(game.main_menu.buttons[4]);
		// Set during the race so that the back key can be seen to reset it.
		player().m_highest_level_completed = 3;
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		frames(2);
		assertEquals(Menu.MAIN, game.CurrentMenu);
		assertEquals(0, player().m_highest_level_completed);
	}

	@Test
	public void pauseResumeAndRecreate() {
		controller.pause();
		assertFalse(game.renderView.renderThread.isAlive());
		int frames = screen.frames;
		controller.resume();
		frames(2);
		assertTrue(screen.frames > frames);

		controller.recreate();
		attach(controller.get());
		// the new activity's connect task answers World Rank Stats: no server here
		TCPClient.SERVER_PORT = 1;
		tap(game.main_menu.buttons[5]);
		waitFor(() -> game.main_menu.TopStats.startsWith("Stats server not reachable"));
	}
}
