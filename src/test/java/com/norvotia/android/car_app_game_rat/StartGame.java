package com.norvotia.android.car_app_game_rat;

import org.junit.Test;

/**
 * The start: launches the game, taps the screen at each "x,y" of the taps property, and writes
 * the last frame to target/screen.png.
 */
public class StartGame extends GameTest {

	@Test
	public void start() throws Exception {
		for (String at : System.getProperty("taps", "").trim().split("\\s+")) {
			if (!at.isEmpty()) {
				String[] xy = at.split(",");
				press(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
				frames(25);
			}
		}
		// a frame where the blinking buttons show
		car_app_game_rat.button ranks = game.main_menu.buttons[5];
		waitFor(() -> game.CurrentMenu != car_app_game_rat.Menu.MAIN
				|| screen.pixel(ranks.m_x + ranks.m_length / 2, ranks.m_y + ranks.m_height / 2) != screen.pixel(5, 5));
		screen.save("target/screen.png");
	}
}
