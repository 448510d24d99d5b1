/*
 * Runs a vertical-scrolling car racing game inside one Activity. A FastRenderView thread draws no
 * faster than one frame per 20 ms, while onTouch only records the touch position and sets the
 * counters do_event and do_single_event. Each frame the render loop turns those counters into
 * calls through IsButtonPressed and do_button_event, whose effect depends on CurrentMenu, then
 * draws that menu's screen; during a race it also steers the bots, checks collisions and bullet
 * hits, and advances every car along the track. Layout waits for the first canvas, when
 * FitButtonsInView sizes every menu, car and bullet and create_track builds the obstacles. A
 * connectTask loop on a background thread waits on the volatile StartTcpListener flag and sends
 * one stats query or score upload through a TCPClient per pass, and the stats screens draw the
 * text found in that client's LastMessage.
 */
package com.norvotia.android.car_app_game_rat;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

/**
 * The Activity owns all game state as plain fields. onTouch writes them on the UI thread and
 * FastRenderView's thread reads and updates them each frame; only StartTcpListener and the render
 * thread's running flag are volatile.
 */
public class car_app_game_rat extends Activity implements View.OnTouchListener  {

    FastRenderView renderView;
    Button button;

    /**
     * Latest touch position in view pixels, written by onTouch and hit-tested by the render loop
     * on every frame while do_event is above zero.
     */
    int touch_x = 0;
    int touch_y = 0;
    float touch_x_exact = 0;

    /**
     * Speeds are divided by this to get per-frame movement, so a car at speed 60 advances 20 track
     * units per frame; several limits below are also scaled by it.
     */
    int SpeedMultiplier = 3;
	/**
	 * Set to 10 by every touch event, including moves. The render loop dispatches the touch while
	 * it is positive, and do_button_event counts it down only in its final branch (race controls
	 * and steering), so one tap keeps acting for about ten frames.
	 */
	int do_event = 0;
	/**
	 * Set to 1 on ACTION_DOWN and cleared by the menu handlers after they act, so each press fires
	 * at most one menu action even though the touch is re-dispatched on later frames.
	 */
	int do_single_event = 0;
	/**
	 * Zero until the first valid canvas has been measured; the render loop then lays everything
	 * out once and sets it to 1.
	 */
	int init_done = 0;
	int pause = 0;
	int TimerExpires = 10;
	/**
	 * Health cap for every car and the divisor of the health bar, whose filled width is
	 * health*2*length/30 pixels.
	 */
	int CarMaxHealth = 30;
	int HealthDisplayTime = 40;
	/**
	 * MAX_LEVEL_SHOWN bounds the level picked with the main menu arrows, while
	 * MAX_DIFFICULTY_LEVEL caps the level that create_track and do_reset use for gaps, health and
	 * speed.
	 */
	int MAX_LEVEL_SHOWN = 45;
	int MAX_DIFFICULTY_LEVEL = 55;
	/**
	 * Obstacle spacing at level 0; create_track subtracts 20 per level, so level 10 gives 600
	 * before the minimum-gap floor is applied.
	 */
	int MAX_OBSTRUCLE_GAP = 800;
	int init = 0;
	/**
	 * With the multiplier at 3 these come to 2400 for the player's top speed, and 120 and 60 for
	 * the fastest and slowest bot start speeds.
	 */
	int MaxSpeed = SpeedMultiplier*800;
	int MaxBotSpeed = SpeedMultiplier*40;
	int MinBotSpeed = SpeedMultiplier*20;
	/**
	 * Speed change per dispatched brake or speed event; holding a control repeats it on every
	 * frame while do_event stays positive.
	 */
	int BRAKE_POWER = 4;
	int SPEED_POWER = 4;
	/**
	 * Bullets fly at 120 plus the player's speed at the moment of firing.
	 */
	int BULLET_SPEED = SpeedMultiplier*40;
	int MIN_BULLET_POWER = 10;
	/**
	 * do_reset sets the player's bullet power so that this many hits take away the god car's full
	 * health.
	 */
	int GOD_CAR_BULLET_NEEDED = 4;
	/**
	 * Time of the last ACTION_DOWN. onTouch compares it with the current time to tell a drag of
	 * more than 100 ms from a tap.
	 */
	static long startClickTime = 0L; 
	/**
	 * Steering bounds for the player's left edge. FitButtonsInView sets them to 0 and to the track
	 * width minus one car width.
	 */
	int MaxTrackRight = 0;
	int MaxTrackLeft = 0;
	/**
	 * Length of the user name buffer. The on-screen keyboard accepts at most 19 characters, which
	 * leaves the last slot for the terminator written on enter.
	 */
	int MAX_KEYBOARD_STRING_LEN = 20;
	
	/**
	 * create_track overwrites this with the y just past the last obstacle. The drag finish test
	 * and the mini map scale both read it.
	 */
	int DefaultTrackDistance = 800000;
	/**
	 * Bots take no obstacle or bullet damage until their m_distance passes this value, which
	 * spares them the crowded start grid.
	 */
	int MinimumCrashDistance = 100;
	
	String DEFAULT_STATS_MESSAGE = "Connnecting ...";
	String DEFAULT_STATS_UPDATE_MESSAGE = "-- -- -- --   Updating to server...-- --   Please wait";
	int MAX_STATS_WAIT_FROM_SERVER = 1000;
	
	/**
	 * Background shared by the finish, stats update and info screens.
	 */
	Bitmap GameOverMenu;	
	String m_MessageReceived = "";

	int ShowGameOverTimer = 1;
	static int last_x_touch = 0;
	static int last_y_touch = 0;
	int MotionSensitive = 16;
	int TotalButtons = 7;
	/**
	 * Size of the cars array. Index 0 is the player (first_person_car), and GodCar, index 1, is
	 * the opponent that do_reset gives double health and the top bot speed.
	 */
	int TotalCars = 10;
	int GodCar = 1;
	int TotalRacers = 1;
	/**
	 * Number of frames the start help runs; ShowStartHelp counts TrackA.help_menu_showing down
	 * from this value once per race frame.
	 */
	int Total_HELP_MENU_TIME = 400;
	
	/**
	 * Only DRAG and ELIMINATOR can be reached from the main menu, which cycles between two
	 * entries; SURVIVOR is handled only by IsRaceComplete.
	 */
	enum RaceType{
		DRAG,
		ELIMINATOR,
		SURVIVOR,
		
		MAX_RACE_TYPE
	};

	
	enum Area_Type{
		CITY,
		FOREST
	};
	
	/**
	 * Runs forever on a background thread. Each pass creates a fresh TCPClient in mTcpClient,
	 * sleeps in 10 ms steps until StartTcpListener is true, sends one message picked by
	 * m_current_event, and stops the client. While the flag stays set the loop repeats the same
	 * request, so the menus clear the flag to end the exchange.
	 */
	public class connectTask extends AsyncTask<String,String,TCPClient> {
		/**
		 * do_button_event sets this just before it raises StartTcpListener.
		 */
		TCP_EVENTS m_current_event = TCP_EVENTS.GET_STATS;
		@Override
		protected TCPClient doInBackground(String... message) {
			
			while(true)
			{
				// Because the field is replaced on each pass, menus that read mTcpClient
				// afterwards see the new client, not the one that sent the previous message.
				mTcpClient = new TCPClient();
				int sleepTime = 10;
				// wait until a request is made from the menus
				while( StartTcpListener == false)
				{
					if( sleepTime > 0)
					{
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
						}
					}
				}

				// The stats query sends fixed placeholder fields with message type 1 and resets
				// the main menu text to the connecting notice until new text appears.
				if( m_current_event == TCP_EVENTS.GET_STATS)
				{
					short msg_type = 1;
					mTcpClient.send_message("test user", "10", "A", msg_type);
					main_menu.TopStats = DEFAULT_STATS_MESSAGE;
				}
				
				if( m_current_event == TCP_EVENTS.PUSH_MY_STATS)
				{
					// The upload carries the highest completed level, the user name with its '#'
					// padding stripped, and a one-letter race type; every mode other than
					// ELIMINATOR is sent as D.
					String Level = Integer.toString(cars[first_person_car].m_highest_level_completed);
					String user = new String(game_over_menu.m_user).replaceAll("#", "");
					
					String race_type = "D";
					
					if( TrackA.m_race_type== RaceType.ELIMINATOR)
					{
						race_type = "E";
					}
					
					short msg_type = 2;
					mTcpClient.send_message(user, Level, race_type, msg_type);
					
					game_over_menu.TopStats = DEFAULT_STATS_UPDATE_MESSAGE;
				}
				
				// Each request gets its own client, which is stopped right after sending.
				mTcpClient.stopClient();
				
				// If a menu has already cleared the flag, mRun is also cleared on the client that
				// is being dropped.
				if( StartTcpListener == false )
				{
					mTcpClient.mRun = false;
				}
			}
		}

	}    
	
	/**
	 * Volatile because menu code on the render thread writes it while the background task polls
	 * it.
	 */
	volatile boolean StartTcpListener = false;
    private TCPClient mTcpClient;
    
	/**
	 * CurrentMenu selects which screen the render loop draws and which button set IsButtonPressed
	 * tests.
	 */
	enum Menu{
		GAME,
		MAIN,
		FINISH,
		KEYBOARD,
		STATS_UPDATE_PROGRESS,
		PUBLISH_STATS_MENU,
		SHOW_INFO_MENU,
		TOP_STATS_MENU
	};
	
	enum TCP_EVENTS
	{
		GET_STATS,
		PUSH_MY_STATS
	};
	
	Menu CurrentMenu = Menu.MAIN;

	private GLSurfaceView mGLView; 
	
	void FitArenaInView(int width, int height)
	{
	}
	
	/**
	 * Derives every layout from the canvas size on the first frame: the road takes 6/7 of the
	 * width and the stats panel the rest. On a 1080x1920 canvas the track is 925 wide, cars are
	 * 108x192 and MaxTrackRight is 817. It must run after CreateCars has filled cars and the
	 * player's bullets. It rebuilds the track at the end because the minimum obstacle gap depends
	 * on the car height set here.
	 */
	void FitButtonsInView(int area_width, int area_height)
	{
		int button_gap_x = area_width/12;
		int button_pos_x = area_width/2 - button_gap_x;
		int button_pos_y = area_height/15;
		int button_width = area_height*5/7;
		int button_height = area_width/5;
		int car_height = area_height/10;
		int car_width = area_width/10;
		int text_size = area_width/20;

		for(int i=0;i<cars[first_person_car].m_total_bullets;i++)
		{
			cars[first_person_car].m_bullets[i].FitBulletInScreen(area_width, area_height);
		}
		
		main_menu.FitMenuInScreen(area_width, area_height);		
		game_over_menu.FitMenuInScreen(area_width, area_height);
		keyboard_menu.FitMenuInScreen(area_width, area_height);
		stats_update_menu.FitMenuInScreen(area_width, area_height);
		publish_stats_menu.FitMenuInScreen(area_width, area_height);
		show_info_menu.FitMenuInScreen(area_width, area_height);
		top_stats_menu.FitMenuInScreen(area_width, area_height);
		
		// Base is the full canvas; the menus and DrawArena stretch their backgrounds over it.
		game_arena.m_base_x = area_width;
		game_arena.m_base_y = area_height;
		
		game_arena.m_track_x = area_width*6/7;
		game_arena.m_track_y = area_height;
		
		game_arena.m_control_x = game_arena.m_track_x;
		game_arena.m_control_y = game_arena.m_track_y;
		game_arena.m_control_rect.set(0, game_arena.m_control_y, game_arena.m_base_x, game_arena.m_base_y);
		
		MaxTrackRight = game_arena.m_track_x - car_width;
		MaxTrackLeft = 0;
		
		// Every stat label shares one column, one-twentieth of the width to the right of the road
		// edge. The rows sit at sixths of the height: speed, rank, gear, diesel, distance.
		game_stats.m_speed_x = game_arena.m_control_x + area_width/20;
		game_stats.m_distance_x = game_arena.m_control_x + area_width/20;
		game_stats.m_rank_x = game_arena.m_control_x + area_width/20;
		game_stats.m_diesel_x = game_arena.m_control_x + area_width/20;
		game_stats.m_gear_x = game_arena.m_control_x + area_width/20;

		game_stats.m_speed_y = game_arena.m_control_y/6;
		game_stats.m_rank_y = game_arena.m_control_y*2/6;
		game_stats.m_gear_y = game_arena.m_control_y*3/6;
		game_stats.m_diesel_y = game_arena.m_control_y*4/6;
		game_stats.m_distance_y = game_arena.m_control_y*5/6;
		
		game_stats.m_text_size = text_size;
		game_stats.m_gap = game_arena.m_control_y/15;
		

		// Car sizes must be set before create_track, whose minimum gap is twice the player's
		// height plus one obstacle height.
		for(int i=0;i<TotalCars;i++)
		{ 
			cars[i].m_height = car_height;
			cars[i].m_length = car_width;
			
		}
		
		create_track(game_arena.m_track_x, game_arena.m_track_y);
		
		game_menu.FitMenuInScreen(area_width, area_height);
	}
	
	
	/**
	 * Each menu object is built with placeholder button sizes. FitMenuInScreen replaces them once
	 * the canvas size is known, and FastRenderView's constructor assigns the bitmaps.
	 */
	GameMenu game_menu = new GameMenu();
	
	MainMenu main_menu = new MainMenu();
	utility helper_utility = new utility();
	GameOverMenu game_over_menu = new GameOverMenu();
	StatsUpdateMenu stats_update_menu = new StatsUpdateMenu();
	PublishStatsMenu publish_stats_menu = new PublishStatsMenu();
	ShowInfoMenu show_info_menu = new ShowInfoMenu();
	connectTask connect_task = new connectTask();
	TopStatsMenu top_stats_menu = new TopStatsMenu();
	keyboard keyboard_menu = new keyboard();
	arena game_arena = new arena();
	stats game_stats = new stats();
	/**
	 * The entries stay null until CreateCars runs from FastRenderView's constructor.
	 */
	car[] cars = new car[TotalCars];
	int first_person_car = 0;
	int MaxGear = 5;
	
	/**
	 * Finish screen; button index and event type match. Button 0 restarts the race, 1 returns to
	 * the main menu, 2 opens the help text, 3 the publish screen and 4 the name keyboard.
	 */
	class GameOverMenu{
		
		int m_x;
		int m_y;
		int show_info;
		int m_TotalButtons = 5;
		button[] buttons;
		int show_submit_result = 0;
		String TopStats = DEFAULT_STATS_UPDATE_MESSAGE;
		int user_name_length = MAX_KEYBOARD_STRING_LEN;
		/**
		 * Fixed-size name buffer padded with '#'. The keyboard receives this same array as
		 * m_text_ref and writes the typed name straight into it, and every reader strips the '#'
		 * before showing or sending the name.
		 */
		char m_user[] = new char[user_name_length];
		
		
		int show_publish_stats;
		Bitmap m_Publish_Stats_Map;
		Bitmap BackgroundMenu;
		
		/**
		 * Two large square buttons share the top row, each 2/5 of the width: on a 1080-wide canvas
		 * the gap is 90, so they start at 90 and 612 and are 432 wide. The name button sits under
		 * the first one, the info button is a small square in the bottom-right corner, and publish
		 * spans a third of the width three-quarters of the way down.
		 */
		void FitMenuInScreen(int x, int y)
		{	
			m_x = x;
			m_y = y;
			show_info = 0;
			
			int button_gap_X = x/12;
			int button_gap_Y = y/12;
			int button_width = x*2/5;
			int button_row_gap = y/4;
			
			buttons[0].m_x = button_gap_X;
			buttons[0].m_y = button_gap_Y;
			buttons[0].m_height = button_width;
			buttons[0].m_length = button_width;
			buttons[0].show = 1;

			buttons[1].m_x = button_gap_X*2 + button_width;
			buttons[1].m_y = button_gap_Y;
			buttons[1].m_height = button_width;
			buttons[1].m_length = button_width;
			buttons[1].show = 1;

			buttons[4].m_x = button_gap_X;
			buttons[4].m_y = button_gap_Y*3/2 + button_width;	
			
			
			button_width = x/6;
			int button_height = y/20;
			buttons[4].m_height = button_height;
			buttons[4].m_length = button_width;
			buttons[4].show = 1;
			buttons[4].blink = 1;
			buttons[4].is_active = true;

			// The info square is x/20 on each side. The width is used for both offsets, which
			// places its corner against the right and bottom edges.
			button_width = x/20;
			int button_row_height = y/8;
			buttons[2].m_x = x - button_width;
			buttons[2].m_y = y - button_width;
			buttons[2].m_height = button_width;
			buttons[2].m_length = button_width;
			buttons[2].show = 1;
			
			button_width = x/3;
			button_height = y/8;

			buttons[3].m_x = button_width;
			buttons[3].m_y = y*6/8;
			buttons[3].m_length = button_width;
			buttons[3].m_height = button_height;
			buttons[3].show = 1;
			buttons[3].blink = 0;


		}
		
		GameOverMenu()
		{
			// The default name "anonymous" fills 9 of the 20 slots, and the other 11 become '#'.
			String dummy_name = "anonymous";
			
			int i=0;
			for(i=0;i<dummy_name.length();i++)
			{
				m_user[i] = dummy_name.charAt(i);
			}

			// '#' marks unused characters of the user name
			for(int k=i;k<user_name_length;k++)
			{
				m_user[k] = '#';
			}
			
			show_publish_stats = 0; 
			buttons = new button[m_TotalButtons];
			
			buttons[0] = new button(10, 10, 100, 100, 0, "nextgamemode");
			buttons[1] = new button(100, 10, 200, 400, 1, "nextgamemode");
			buttons[2] = new button(100, 10, 200, 400, 2, "info");
			buttons[3] = new button(100, 10, 200, 400, 3, "publish");
			buttons[4] = new button(100, 10, 200, 400, 4, "change");
		}
			

		
		/**
		 * Draws the background and all five buttons. It then stacks the name label, the name, the
		 * completed level and the race mode under the name button, using fixed 100 and 150 pixel
		 * steps.
		 */
		void ShowScreen(Canvas canvas, Paint paint)
		{
			Rect rect = new Rect();

			rect.set(0, 0, game_arena.m_base_x, game_arena.m_base_y);
			
			canvas.drawBitmap(GameOverMenu, null, rect, null);

			int i;
			for(i=0;i<m_TotalButtons;i++)
			{
				buttons[i].DrawButton(canvas);
			}
			paint.setColor(Color.BLACK);
	
			int Survivors = 0;
			for(i=0;i<TrackA.m_Total_Racers;i++)
			{
				if( cars[i].crash == 0)
				{
					Survivors++;
				}
			}

			if( cars[first_person_car].m_highest_level_completed <= 10)
			{
			}

			if( cars[first_person_car].m_highest_level_completed >= 15)
			{
			}

			if( cars[first_person_car].m_highest_level_completed >= 25)
			{
			}


			if( cars[first_person_car].m_highest_level_completed >= 40)
			{
			}

			if( cars[first_person_car].m_highest_level_completed >= 50)
			{
			}
			
			
			int TextSize = 50;
			paint.setTextSize(TextSize);
			String text = "User Name ";

			// The label sits to the right of the name button, with its baseline one text size
			// below the button's top.
			int TextPos = buttons[4].m_y + TextSize;
			int TextPosX = buttons[4].m_x + buttons[4].m_length;
			canvas.drawText(text,0, text.length(), TextPosX, TextPos, paint);

			TextPos += 100;

			String value_text = new String(game_over_menu.m_user);
			value_text = value_text.replaceAll("#", "");
			
			canvas.drawText(value_text,0, value_text.length(), buttons[4].m_x, TextPos, paint);

			value_text = "Level Completed     " + cars[first_person_car].m_highest_level_completed;

			TextPos += 150;

			canvas.drawText(value_text,0, value_text.length(), buttons[4].m_x, TextPos, paint);

			// Concatenating the enum prints its constant name, such as ELIMINATOR.
			value_text = "Game Mode    " + TrackA.m_race_type;
			TextPos += 150;

			canvas.drawText(value_text,0, value_text.length(), buttons[4].m_x, TextPos, paint);

			
			
		}

		
	}

	
	/**
	 * Progress screen shown while an upload runs. Both buttons occupy the same spot: ShowScreen
	 * shows cancel until text arrives with the client's m_status set, then swaps in ok.
	 */
	class StatsUpdateMenu extends MenuBase{
		Bitmap m_BackGroundMap;
		String m_TopStats = DEFAULT_STATS_UPDATE_MESSAGE;
		
		StatsUpdateMenu()
		{
			super();

			m_TotalButtons = 2;
			m_buttons = new button[m_TotalButtons];
			
			m_buttons[0] = new button(10, 10, 100, 100, 0, "cancel");
			m_buttons[1] = new button(10, 10, 100, 100, 1, "ok");

		}
			
		/**
		 * Both buttons are x/3 squares centred horizontally three-quarters of the way down, so
		 * only one of them is shown and active at a time.
		 */
		void FitMenuInScreen(int x, int y)
		{
			m_x = x;
			m_y = y;

			int side_gap = x/6;
			int title_gap = y/15;
			int col_gap = x/12;
			int row_gap = y/12;
			int button_width = x/3;
			int bottom_gap = y/18;

			int button_index = 0;
			
			m_buttons[button_index].m_x = x/2 - button_width/2;
			m_buttons[button_index].m_y = y*6/8;
			m_buttons[button_index].m_height = button_width;
			m_buttons[button_index].m_length = button_width;
			m_buttons[button_index].show = 1;
			m_buttons[button_index].is_active = true;
			m_buttons[button_index].blink = 0;

			button_index = 1;
			
			m_buttons[button_index].m_x = x/2 - button_width/2;
			m_buttons[button_index].m_y = y*6/8;
			m_buttons[button_index].m_height = button_width;
			m_buttons[button_index].m_length = button_width;
			m_buttons[button_index].show = 1;
			m_buttons[button_index].is_active = true;
			m_buttons[button_index].blink = 1;
		}
		
		
		/**
		 * Copies any non-empty mTcpClient.LastMessage into m_TopStats and makes the cancel button
		 * blink while a message is present. The text is drawn one line per "--" separated piece,
		 * each line one text size lower, at size m_x/20 (54 on a 1080-wide canvas).
		 */
		void ShowScreen(Canvas canvas, Paint paint)
		{
			Rect rect = new Rect();

			rect.set(0, 0, game_arena.m_base_x, game_arena.m_base_y);
			
			canvas.drawBitmap(GameOverMenu, null, rect, null);
	
			int TextSize = m_x/20;
			
			paint.setTextSize(TextSize);
			paint.setColor(Color.BLACK);
			
			if(mTcpClient.LastMessage.compareTo("") != 0)
			{
				m_TopStats = "";
				
				m_TopStats = mTcpClient.LastMessage;

				m_buttons[0].blink = 1;
			}
			else
			{
				m_buttons[0].blink = 0;	
			}
			
			if(m_TopStats.compareTo(DEFAULT_STATS_UPDATE_MESSAGE) == 0)
			{
			}
			
			// ok replaces cancel only when the text is no longer the placeholder and the client
			// reports m_status true; otherwise cancel stays.
			if((m_TopStats.compareTo(DEFAULT_STATS_UPDATE_MESSAGE) != 0) && mTcpClient.m_status  )
			{
				m_buttons[0].is_active = false;
				m_buttons[0].show = 0;
				m_buttons[1].is_active = true;
				m_buttons[1].show = 1;
				mTcpClient.m_status = true;
			}
			else
			{
				m_buttons[0].is_active = true;
				m_buttons[0].show = 1;
				m_buttons[1].is_active = false;
				m_buttons[1].show = 0;
			}
			
			String TextStr = m_TopStats;
			int TextX = 0;
			int TextY = game_arena.m_base_y/10;
			
			// server response lines are separated by "--"
			String[] data = m_TopStats.split("--");
			for(int i=0;i<data.length;i++)
			{
				TextStr = data[i];
				paint.setTextSize(TextSize);
				paint.setAlpha(200);
				TextY += TextSize;
				canvas.drawText(TextStr,0, TextStr.length(), TextX, TextY, paint);
			}

			for(int i=0;i<m_TotalButtons;i++)
			{
				m_buttons[i].DrawButton(canvas);
			}
			

			
		}
	}
	
	/**
	 * Confirmation screen before an upload. ok (0) moves to the progress screen and queues
	 * PUSH_MY_STATS, cancel (1) goes back to the finish screen, and set (2) opens the name
	 * keyboard.
	 */
	class PublishStatsMenu extends MenuBase{
		
		Bitmap m_Publish_Stats_Map;

		PublishStatsMenu()
		{
			super();

			m_TotalButtons = 3;
			m_buttons = new button[m_TotalButtons];
			
			m_buttons[0] = new button(10, 10, 100, 100, 0, "ok");
			m_buttons[1] = new button(10, 10, 100, 100, 1, "cancel");
			m_buttons[2] = new button(10, 10, 100, 100, 2, "set");

		}
			
		/**
		 * ok and cancel are quarter-width buttons two-thirds of the way down, at x/6 and 2x/3. set
		 * is a small blinking square near the top-left corner.
		 */
		void FitMenuInScreen(int x, int y)
		{
			m_x = x;
			m_y = y;
			int button_width = x/4;
			int button_height = y/8;
			
			int button_index = 0;
			
			m_buttons[button_index].m_x = x/6;
			m_buttons[button_index].m_y = y*4/6;
			m_buttons[button_index].m_height = button_height;
			m_buttons[button_index].m_length = button_width;
			m_buttons[button_index].show = 1;
			m_buttons[button_index].is_active = true;

			button_index = 1;

			button_width = x/4;
			button_height = y/8;
			
			m_buttons[button_index].m_x = x*2/3;
			m_buttons[button_index].m_y = y*4/6;
			m_buttons[button_index].m_height = button_height;
			m_buttons[button_index].m_length = button_width;
			m_buttons[button_index].show = 1;
			m_buttons[button_index].is_active = true;

			button_index = 2;
			button_width = x/9;
			button_height = button_width;
			
			m_buttons[button_index].m_x = x/15;
			m_buttons[button_index].m_y = y/12;
			m_buttons[button_index].m_height = button_height;
			m_buttons[button_index].m_length = button_width;
			m_buttons[button_index].show = 1;
			m_buttons[button_index].is_active = true;
			m_buttons[button_index].blink = 1;
			
			
		}
		
		
		/**
		 * Draws the background and the buttons, then a column of labels and values starting right
		 * of the set button, alternating 60-pixel labels with smaller values.
		 */
		void ShowScreen(Canvas canvas, Paint paint)
		{
			int TextSize = 60;
			paint.setTextSize(TextSize);
			Rect rect = new Rect();

			
			rect.set(0, 0, game_arena.m_base_x, game_arena.m_base_y);
			
			canvas.drawBitmap(m_Publish_Stats_Map, null, rect, null);
			
			int button_index = 0;
			
			m_buttons[button_index].DrawButton(canvas);

			paint.setColor(Color.WHITE);

			m_buttons[1].DrawButton(canvas);
			m_buttons[2].DrawButton(canvas);

			// The first baseline sits three-quarters of the way down the set button, so the label
			// lines up with it.
			int TextPosY = m_buttons[2].m_y + m_buttons[2].m_height*3/4;
			int TextPosX = m_buttons[2].m_x + m_buttons[2].m_length;

			String text = "User name ";
			canvas.drawText(text,0, text.length(), TextPosX, TextPosY, paint);

			TextPosY += 90;
			

			String value_text = new String(game_over_menu.m_user);
			value_text = value_text.replaceAll("#", "");
			
			paint.setTextSize(40);
			if( value_text.length() > 42)
			{
				int pos_ajust = (value_text.length() - 12)*TextSize/3;
				TextPosX -= pos_ajust;
				canvas.drawText(value_text,0, value_text.length(), TextPosX, TextPosY, paint);

			}
			else
			{
				canvas.drawText(value_text,0, value_text.length(), TextPosX, TextPosY, paint);
			}
			value_text = "Level completed ";
			TextPosY += 180; 
			paint.setTextSize(TextSize);
			canvas.drawText(value_text,0, value_text.length(), TextPosX, TextPosY, paint);

			value_text = ""+cars[first_person_car].m_highest_level_completed;
			TextPosY += TextSize;
			paint.setTextSize(50);

			canvas.drawText(value_text,0, value_text.length(), TextPosX, TextPosY, paint);

			value_text = "Game Mode";
			TextPosY += 180; 
			paint.setTextSize(TextSize);
			canvas.drawText(value_text,0, value_text.length(), TextPosX, TextPosY, paint);

			value_text = "" + TrackA.m_race_type;
			TextPosY += TextSize;
			paint.setTextSize(40);
			canvas.drawText(value_text,0, value_text.length(), TextPosX, TextPosY, paint);
			
		}
	}
	
	
	/**
	 * Static help screen whose one ok button returns to the finish screen.
	 */
	class ShowInfoMenu extends MenuBase{
		
		ShowInfoMenu()
		{
			super();

			m_TotalButtons = 1;
			m_buttons = new button[m_TotalButtons];
			
			m_buttons[0] = new button(10, 10, 100, 100, 0, "ok");

		}
			
		void FitMenuInScreen(int x, int y)
		{
			m_x = x;
			m_y = y;
			int button_width = x/6;
			int button_height = button_width;
			
			int button_index = 0;
			
			m_buttons[button_index].m_x = x/2 - button_width/2;
			m_buttons[button_index].m_y = y*5/6;
			m_buttons[button_index].m_height = button_height;
			m_buttons[button_index].m_length = button_width;
			m_buttons[button_index].show = 1;
			m_buttons[button_index].is_active = true;

			
		}
		
		
		void ShowScreen(Canvas canvas, Paint paint)
		{
			Rect rect = new Rect();

			
			rect.set(0, 0, game_arena.m_base_x, game_arena.m_base_y);
			
			canvas.drawBitmap(GameOverMenu, null, rect, null);

			for(int i=0;i<m_TotalButtons;i++)
			{
				m_buttons[i].DrawButton(canvas);
			}
			
			// The text size is a thirtieth of the width, 36 pixels on a 1080-wide canvas. Topics
			// are separated by LineGap text heights and their follow-up lines by one.
			int TextSize = m_x/30;
			paint.setTextSize(TextSize);
			int TextY = m_y/8;
			int TextX = m_x/20;
			
			int LineGap = 2;
			String text = "SPEED - Drag forward or tap on speed button."; 
			canvas.drawText(text,0, text.length(), TextX, TextY, paint);
		
			TextY = TextY+LineGap*TextSize;
			
			text = "BRAKE - Drag backward or tap on brake button."; 
			canvas.drawText(text,0, text.length(), TextX, TextY, paint);

			TextY = TextY+LineGap*TextSize;
			text = "LEFT TURN - Press or tap at screen to the left of car."; 
			canvas.drawText(text,0, text.length(), TextX, TextY, paint);

			TextY = TextY+LineGap*TextSize;
			text = "RIGHT TURN - Press or tap at screen to the right of car."; 
			canvas.drawText(text,0, text.length(), TextX, TextY, paint);

			TextY = TextY+LineGap*TextSize;
			text = "GAME MODE -- DRAG and ELIMINATOR.";
			canvas.drawText(text,0, text.length(), TextX, TextY, paint);

			TextY = TextY+TextSize;
			text = "Finish top three to qualify in Drag mode."; 
			canvas.drawText(text,0, text.length(), TextX, TextY, paint);

			
			TextY = TextY+TextSize;
			text = "Eliminate opponent before it finishes in Eliminator mode."; 
			canvas.drawText(text,0, text.length(), TextX, TextY, paint);

			TextY = TextY+TextSize;
			text = "Using bullet is more efficient to eliminate opponent."; 
			canvas.drawText(text,0, text.length(), TextX, TextY, paint);
			
			TextY = TextY+LineGap*TextSize;
			text = "CRUISE CONTROL -- Speed remain unchanged unless crashed."; 
			canvas.drawText(text,0, text.length(), TextX, TextY, paint);

			TextY = TextY+TextSize;
			text = "Use speed or brake only to change the speed."; 
			canvas.drawText(text,0, text.length(), TextX, TextY, paint);
			
			TextY = TextY+LineGap*TextSize;
			text = "MULTI TOUCH -- At one time only one button will work.";
			canvas.drawText(text,0, text.length(), TextX, TextY, paint);

			TextY = TextY+TextSize;
			text = "This include left and right direction."; 
			canvas.drawText(text,0, text.length(), TextX, TextY, paint);
	
			TextY = TextY+LineGap*TextSize;
			text = "LEVEL -- Level of game can be changed from main menu.";
			canvas.drawText(text,0, text.length(), TextX, TextY, paint);

			TextY = TextY+TextSize;
			text = "Level of game will also increase on qualifying the active level."; 
			canvas.drawText(text,0, text.length(), TextX, TextY, paint);

			TextY = TextY+LineGap*TextSize;
			text = "To publish score globally. Use Publish button.";
			canvas.drawText(text,0, text.length(), TextX, TextY, paint);
			
			TextY = TextY+TextSize*4;
			text = "For feedback and bugs ";
			canvas.drawText(text,0, text.length(), TextX, TextY, paint);
			
			TextY = TextY+TextSize;
			text = "feedback@mail.example";
			canvas.drawText(text,0, text.length(), TextX, TextY, paint);
			
			int last_text_y = TextY+TextSize;
		}
	}

	
	
	
	/**
	 * Holds the button list and canvas size for the menus that extend it. Each subclass sets
	 * m_TotalButtons and fills m_buttons in its constructor, before FitMenuInScreen is called.
	 */
	class MenuBase{
		Bitmap BackgroundMenu;
		int m_x;
		int m_y;
		int m_TotalButtons;
		button[] m_buttons;
	}
	
	/**
	 * World rank screen reached from the main menu. It shows the text fetched by the GET_STATS
	 * request, and its single button (event 0) returns to MAIN.
	 */
	class TopStatsMenu extends MenuBase
	{
		TopStatsMenu(){
			
			super();
			
			m_TotalButtons = 1;
			m_buttons = new button[m_TotalButtons];
			m_buttons[0] = new button(10, 10, 100, 100,0, "nextgamemode");

		}
		
		void FitMenuInScreen(int x, int y)
		{
			m_x = x;
			m_y = y;

			int button_length = m_x/4;
			int button_height = m_y/15;
			int button_pos_y = m_y/40;

			// The button sits in the top-right quarter, a fortieth of the height down.
			m_buttons[0].FitButtonInView(m_x*3/4, button_pos_y, button_length, button_height);				
			m_buttons[0].blink = 1;
			m_buttons[0].is_active = true;
			m_buttons[0].show = 1;
		}
		
		
		/**
		 * Redraws the latest text every frame, one "--" separated piece per line below the button,
		 * at a twentieth of the main menu width.
		 */
		void ShowScreen(Canvas canvas, Paint paint)
		{
			Rect rect = new Rect();
			int TextSize = main_menu.m_x/20;
			
			rect.set(0, 0, m_x, m_y);
			canvas.drawBitmap(BackgroundMenu, null, rect, null);
			paint.setColor(Color.BLACK);

			paint.setTextSize(TextSize);

			// Non-empty text in LastMessage replaces the placeholder.
			if(mTcpClient.LastMessage.compareTo("") != 0)
			{
				main_menu.TopStats = main_menu.TopStats.replace(DEFAULT_STATS_MESSAGE, "");
				main_menu.TopStats = mTcpClient.LastMessage;
			}

			// stop listening once a complete response has arrived
			if( main_menu.TopStats.length() == mTcpClient.RESPONSE_MSG_LEN)
			{
				// Clearing the flag lets the background loop go back to waiting instead of
				// repeating the query.
				mTcpClient.stopClient();
				StartTcpListener = false;
			}
			
			String[] data = main_menu.TopStats.split("--");
			
			int TextY = m_buttons[0].m_y + m_buttons[0].m_height;

			for(int i=0;i<data.length;i++)
			{
				String TextStr = data[i];
				paint.setTextSize(TextSize);
				paint.setAlpha(200);
				int TextX = m_x/20;
				TextY += TextSize;
				canvas.drawText(TextStr,0, TextStr.length(), TextX, TextY, paint);
			}
			
			m_buttons[0].DrawButton(canvas);
			
		}
	}
	
	/**
	 * On-screen keyboard with 26 letter keys plus del, space and enter, 29 buttons in all. Each
	 * button's event type equals its index, so do_button_event reads the pressed key straight from
	 * m_buttons[event_type].
	 */
	class keyboard{
		
		int blink_cursor_time;
		boolean blink_cursor_state;
		
		int m_TextSize;
		int m_TextPosX;
		int m_TextPosY;
		
		int m_bk_x;
		int m_bk_y;
		
		/**
		 * enter returns to this menu. It starts as FINISH and no code here reassigns it, including
		 * when the keyboard was opened from the publish screen.
		 */
		Menu m_last_menu = Menu.FINISH;
		
		String m_current_text;
		char    m_current_char;
		int m_total_buttons = 29;
		Bitmap m_button_map[] = new Bitmap[2];
		Bitmap m_back_ground;
		
		int m_x;
		int m_y;
		
		button[] m_buttons;
		
		/**
		 * Target buffer for enter; callers point it at game_over_menu.m_user before switching to
		 * KEYBOARD.
		 */
		char[] m_text_ref;
		
		/**
		 * Lays the keys out in rows of 10, 9 and 7, with key width x/12 and gap x/60. On a
		 * 1080-wide canvas the keys are 90 wide with 108 between starts, so the ten keys of the
		 * first row run from 18 to exactly 1080. The second row starts at x/18 and the third row
		 * one key further right.
		 */
		void FitMenuInScreen(int x, int y)
		{
			m_x = x;
			m_y = y;
			
			m_bk_x = x;
			m_bk_y = y;
			
			int button_gap_X = m_x/60;
			int button_gap_Y = m_y/50;
			int button_pos_x = button_gap_X;
			int button_pos_y = m_y/3;
			int button_width = m_x/12;
			int button_height = button_width;
			
			m_TextSize = m_y/25;
			m_TextPosX = m_x/12;
			m_TextPosY = m_y/6;
			
			char text = 'a';
			
			int i=0;
			for(i=0;i<10;i++)
			{
				m_buttons[i].m_x = button_pos_x;
				button_pos_x = button_pos_x + button_width + button_gap_X;
				m_buttons[i].m_y = button_pos_y;
				m_buttons[i].m_height = button_height;
				m_buttons[i].m_length = button_width;
				m_buttons[i].show = 1;
				m_buttons[i].m_text = Character.toString(text);
				
				text++;
			}
			
			button_pos_x = m_x/18;
			button_pos_y = button_pos_y + button_height+button_gap_Y;
			
			for(i=10;i<19;i++)
			{
				m_buttons[i].m_x = button_pos_x;
				button_pos_x = button_pos_x + button_width + button_gap_X;
				m_buttons[i].m_y = button_pos_y;
				m_buttons[i].m_height = button_height;
				m_buttons[i].m_length = button_width;
				m_buttons[i].show = 1;
				m_buttons[i].m_text = Character.toString(text);
				
				text++;
			}
			
			button_pos_x = m_x/18 + button_width + button_gap_X;
			button_pos_y = button_pos_y + button_height+button_gap_Y;
			
			for(i=19;i<26;i++)
			{
				m_buttons[i].m_x = button_pos_x;
				button_pos_x = button_pos_x + button_width + button_gap_X;
				m_buttons[i].m_y = button_pos_y;
				m_buttons[i].m_height = button_height;
				m_buttons[i].m_length = button_width;
				m_buttons[i].show = 1;
				m_buttons[i].m_text = Character.toString(text);
				
				text++;
			}
			
			button_pos_x += button_width;
			button_pos_y = button_pos_y + button_height+button_gap_Y;
			
			for(i=26;i<26;i++)
			{
				m_buttons[i].m_x = button_pos_x;
				button_pos_x = button_pos_x + button_width + button_gap_X;
				m_buttons[i].m_y = button_pos_y;
				m_buttons[i].m_height = button_height;
				m_buttons[i].m_length = button_width;
				m_buttons[i].show = 1;
				m_buttons[i].m_text = Character.toString(text);
				
				text++;
			}
			
			// The a-to-z labels set above are replaced by whatever helper_utility.GetKeyboardChar
			// returns for each index.
			for(i=0;i<26;i++)
			{
				m_buttons[i].m_text = Character.toString(helper_utility.GetKeyboardChar(i));
			}
			
			// The del, space and enter keys are three keys wide and two keys tall, with six times
			// the normal gap: 270x180 with 108 between them on a 1080-wide canvas.
			button_pos_x = button_gap_X;
			button_pos_y = button_pos_y+button_height*2+button_gap_X;
			button_gap_X = button_gap_X*6;
			button_height = button_height*2;
			button_width = button_width*3;
			
			m_buttons[26].m_x = button_pos_x;
			m_buttons[26].m_y = button_pos_y;
			m_buttons[26].m_height = button_height;
			m_buttons[26].m_length = button_width;
			m_buttons[26].show = 1;
			m_buttons[26].m_text = "del";
			
			
			m_buttons[26].m_x = button_pos_x;
			button_pos_x = button_pos_x + button_width + button_gap_X;

			m_buttons[27].m_x = button_pos_x;
			m_buttons[27].m_y = button_pos_y;
			m_buttons[27].m_height = button_height;
			m_buttons[27].m_length = button_width;
			m_buttons[27].show = 1;
			m_buttons[27].m_text = "space";

			button_pos_x = button_pos_x + button_width + button_gap_X;

			m_buttons[28].m_x = button_pos_x;
			m_buttons[28].m_y = button_pos_y;
			m_buttons[28].m_height = button_height;
			m_buttons[28].m_length = button_width;
			m_buttons[28].show = 1;
			m_buttons[28].m_text = "enter";
			
		}
		
		/**
		 * Draws the background, the typed text with a blinking cursor, and every visible key with
		 * its label.
		 */
		void ShowScreen(Canvas canvas,Paint paint)
		{
			paint.setColor(Color.BLACK);
			Rect rect = new Rect();
			rect.set(0, 0, m_bk_x, m_bk_y);
			canvas.drawBitmap(m_back_ground, null, rect, null);

			m_TextSize = 40;
			
			paint.setTextSize(m_TextSize);
			
			
			// The cursor flips every 10 frames; when it is on, "_" is appended to the text.
			if( blink_cursor_time <= 0)
			{
				if( blink_cursor_state )
				{
					blink_cursor_state = false;
				}
				else
				{
					blink_cursor_state = true;
				}
				
				blink_cursor_time = 10;
			}
			
			blink_cursor_time--;
			
			
			String text = m_current_text;
			
			int TextPosX = m_TextPosX; 
			int TextPosY = m_TextPosY; 

			if( blink_cursor_state )
			{
				text = text+"_";
			}
			
			int len = text.length();
			int pos = 0;
			// The text is drawn in slices of up to 20 characters, each slice one text size lower.
			int character_wrap = 20;
			int s_pos, l_pos;
			while( len > 0)
			{
				s_pos = pos;
				l_pos = pos+character_wrap;
				
				if( l_pos > text.length())
				{
					l_pos = text.length();
				}
				
				canvas.drawText(text,s_pos, l_pos, TextPosX, TextPosY, paint);
				
				TextPosY += m_TextSize;
				len = len - (l_pos + s_pos);
				pos = l_pos;
			}
			
			paint.setTextSize(50);
			paint.setColor(Color.BLACK);

			for(int i=0;i<m_total_buttons;i++)
			{
				if( m_buttons[i].show == 1)
				{
					// Labels are inset a seventh of the key width and placed three-quarters of the
					// way down the key.
					m_buttons[i].rect.set(m_buttons[i].m_x, m_buttons[i].m_y, m_buttons[i].m_length+ m_buttons[i].m_x, m_buttons[i].m_height+ m_buttons[i].m_y);
					canvas.drawBitmap(m_button_map[1], null, m_buttons[i].rect, null);
					text = m_buttons[i].m_text;
					int TextPosX1 = m_buttons[i].m_x + m_buttons[i].m_length/7;
					int TextPosY1 = m_buttons[i].m_y + m_buttons[i].m_height*6/8;
					canvas.drawText(text,0, text.length(), TextPosX1, TextPosY1, paint);
				}
					
			}
			
		}
		
	
		/**
		 * Every key shares the "keyboard" label until FitMenuInScreen assigns the real ones.
		 */
		keyboard()
		{
			m_current_text = "";
			m_buttons = new button[m_total_buttons];
			blink_cursor_state = true;
			
			for(int i=0;i<m_total_buttons;i++)
			{
				m_buttons[i] = new button(10, 10, 100, 100, i,"keyboard");
			}
			
		}
		
	}
	
	/**
	 * In-race overlay buttons. Their event types differ from their indices, matching the GAME
	 * branch of do_button_event: exit sends 0, skip help 8, shoot 9, speed 10 and brake 11.
	 */
	class GameMenu{
		int m_TotalButtons = 5;
		button[] buttons;
		int m_x;
		int m_y;
		
		/**
		 * Exit is a square in the top-right corner of the road and skip help is centred an eighth
		 * of the way down. Shoot and speed are stacked at the right edge around mid-height, and
		 * brake sits at the left edge, level with speed.
		 */
		void FitMenuInScreen(int x, int y)
		{
			
			m_x = x;
			m_y = y;

			int button_gap_x = x/12;
			int button_gap_y = y/12;
			int button_width = x/10;
			int button_step_y = y/10;
	
			buttons[0].m_x = game_arena.m_track_x - button_width;
			buttons[0].m_y = 0;
			buttons[0].m_height = button_width;
			buttons[0].m_length = button_width;
			
			button_width = x/3;

			buttons[1].m_x = game_arena.m_track_x/2 - button_width/2;
			buttons[1].m_y = game_arena.m_track_y/8;
			buttons[1].m_height = y/7;
			buttons[1].m_length = button_width;

			button_width = x/6;
			int button_height = y/7;

			buttons[2].m_x = game_arena.m_track_x - button_width;
			buttons[2].m_y = game_arena.m_track_y*4/8 - button_height*2;
			buttons[2].m_height = button_width;
			buttons[2].m_length = button_width;
			buttons[2].show = 0;
			buttons[2].is_active = true;

			buttons[3].m_x = game_arena.m_track_x - button_width;
			buttons[3].m_y = game_arena.m_track_y*4/8 - button_height*1;
			buttons[3].m_height = button_width;
			buttons[3].m_length = button_width;

			buttons[4].m_x = 0;
			buttons[4].m_y = game_arena.m_track_y*4/8 - button_height*1;
			buttons[4].m_height = button_width;
			buttons[4].m_length = button_width;
			
		}
		
		GameMenu(){
			m_TotalButtons = 5;

			buttons = new button[m_TotalButtons];
		
			buttons[0] = new button(10, 10, 100, 100, 0, "reset");
			buttons[1] = new button(10, 10, 100, 100, 8, "skip help");
			buttons[2] = new button(10, 10, 100, 100, 9, "shoot");
			buttons[3] = new button(10, 10, 100, 100, 10, "speed");
			buttons[4] = new button(10, 10, 100, 100, 11, "brake");
		}
		
		/**
		 * Exit and speed are drawn opaque; shoot and brake use a paint with alpha 150 so the road
		 * shows through.
		 */
		void ShowScreen(Canvas canvas, Paint paint)
		{
			buttons[0].DrawButton(canvas);
			Paint tr_paint = new Paint();
			tr_paint.setAlpha(150);
			
			buttons[2].DrawButton(canvas,tr_paint);
			buttons[3].DrawButton(canvas);
			buttons[4].DrawButton(canvas,tr_paint);
			
			int bullets_left = cars[first_person_car].BulletsLeft();
			String bullet_left_str = Integer.toString(bullets_left);
			
			int button_index = 1;
			
			// skip-help button blinks while the help is shown
			if( TrackA.help_menu_showing > 0 && (TrackA.help_menu_showing/8)%2 == 0)
			{
				// While help runs, the button shows whenever help_menu_showing/8 is even. It is
				// drawn at 400 and at 391 down to 384 and hidden from 399 to 392, so it blinks
				// every 8 frames.
				buttons[button_index].rect.set(buttons[button_index].m_x, buttons[button_index].m_y, buttons[button_index].m_length+ buttons[button_index].m_x, buttons[button_index].m_height+ buttons[button_index].m_y);
				canvas.drawBitmap(buttons[button_index].map, null, buttons[button_index].rect, null);
			}

			// In ELIMINATOR the shoot button appears while at least one bullet is idle and shows
			// how many are idle; other modes hide and disable it.
			if( TrackA.m_race_type == RaceType.ELIMINATOR )
			{
				Boolean show_shoot = false;
				for(button_index=0;button_index<cars[first_person_car].m_total_bullets;button_index++)
				{
					if( cars[first_person_car].m_bullets[button_index].m_show == false)
					{
						show_shoot = true;
					}
				}
				
				buttons[2].is_active = true;
				if( show_shoot)
				{
					buttons[2].show = 1;
				}
				else
				{
					buttons[2].show = 0;
				}
				
				int TextSize = m_y/50;
				paint.setTextSize(TextSize);
				paint.setColor(Color.BLACK);
				
				if( bullets_left > 0)
				{
					// The count is roughly centred on the button, four-fifths of the way down.
					canvas.drawText(bullet_left_str,0, bullet_left_str.length(), buttons[2].m_x + buttons[2].m_length/2 - TextSize/3, buttons[2].m_y + buttons[2].m_height*4/5, paint);
				}
			}
			else
			{
				buttons[2].is_active = false;
				buttons[2].show = 0;
			}

		}
		
	};

	/**
	 * Screen geometry shared by all drawing. base is the whole canvas, track is the road on the
	 * left, and Viewer_Car_Pos is the player's screen offset, which DrawCar recomputes every
	 * frame.
	 */
	class arena{
		Bitmap m_conttol_map;
		Bitmap m_stats_map;
		
		int m_base_x;
		int m_base_y;
		int m_control_x;
		int m_control_y;
		int m_track_x;
		int m_track_y;
		int Viewer_Car_Pos;
		int m_DefaultFirstPersonPosY;

		Rect m_control_rect = new Rect();
	};
	
	
	/**
	 * Main menu. Event 0 cycles the race mode, 1 and 2 raise or lower the level, 3 picks the next
	 * road, 4 starts the race and 5 opens world ranks; FitMenuInScreen hides button 6.
	 */
	class MainMenu{
		/**
		 * Only entries 0 and 1 are filled, and current_game_mode wraps at 2, so the other slots
		 * are never read.
		 */
		RaceType game_mode[] = new RaceType[10];
		int m_show_top_stats = 0;
		Bitmap BackgroundMenu;
		
		String TopStats = DEFAULT_STATS_MESSAGE;
		int m_x;
		int m_y;
		
		int m_WaitedForResponse;
		int current_game_mode = 0;
		int m_TotalButtons = 7;
		button[] buttons;
		Bitmap AreaMap;
		
		/**
		 * Rows start a quarter of the way down and step by a fifth of the height. On a 1920-tall
		 * canvas the mode row is at 480, level at 864 and area at 1248; the square start button, a
		 * quarter of the width across, is at 1632*15/16 = 1530.
		 */
		void FitMenuInScreen(int x, int y)
		{
			m_x = x;
			m_y = y;

			
			int front_button_gap = m_x/20;
			int change_button_height = m_y/10;
			int change_button_length = m_x/4;
			int slot_x = m_x/5;
			int slot_y = m_y/5;
			int button_gap_y = m_y/5;
			int button_pos_y = m_y/4;
			
			buttons[0].FitButtonInView(front_button_gap, button_pos_y, change_button_length, change_button_height);
			
			button_pos_y += button_gap_y;
			buttons[1].FitButtonInView(front_button_gap, button_pos_y, change_button_length, change_button_height);
			buttons[2].FitButtonInView(front_button_gap*2 + change_button_length, button_pos_y, change_button_length, change_button_height);

			button_pos_y += button_gap_y;
			buttons[3].FitButtonInView(front_button_gap, button_pos_y, change_button_length, change_button_height);

			button_pos_y += button_gap_y;
			int button_length = m_x/4;
			int button_height = button_length;
			buttons[4].FitButtonInView(m_x/2 - button_length/2, button_pos_y*15/16, button_length, button_height);
			
			button_pos_y += button_gap_y;
			button_length = m_x/6;
			button_height = m_y/9;

			// The ranks and back buttons share the top-right corner, at y of m_y/40 and m_y/30.
			button_pos_y = m_y/40;
			buttons[5].FitButtonInView(m_x*3/4, button_pos_y, button_length, button_height);
			buttons[5].blink = 1;

			button_pos_y = m_y/30;
			buttons[6].FitButtonInView(m_x*3/4, button_pos_y, button_length, button_height);
			buttons[6].blink = 1;
		
			for(int button_index=0;button_index<m_TotalButtons;button_index++)
			{
				buttons[button_index].show = 1;
			}
		
			buttons[6].show = 0;
		}
		
		
		/**
		 * Draws nothing while m_show_top_stats is 1. Otherwise it draws the background, the labels
		 * and current values beside their buttons, and a framed preview of the chosen road.
		 */
		void ShowScreen(Canvas canvas, Paint paint)
			{
				if( m_show_top_stats != 1 )
				{
					Rect rect = new Rect();
					
					rect.set(0, 0, m_x, m_y);
					canvas.drawBitmap(BackgroundMenu, null, rect, null);
					paint.setColor(Color.BLACK);
					
					
					String game_type = "DRAG";
					if( game_mode[current_game_mode] == RaceType.DRAG)
					{
						game_type = "DRAG";
					}
					
					if( game_mode[current_game_mode] == RaceType.ELIMINATOR)
					{
						game_type = "ELIMINATOR";
					}
					
					if( TrackA.m_area[TrackA.m_SelectedArea] == Area_Type.CITY)
					{
					}

					if( TrackA.m_area[TrackA.m_SelectedArea] == Area_Type.FOREST)
					{
					}
					
					String TextStr = "World Rank Stats  -- ";
					
					int TextSize = main_menu.m_x/15;
					paint.setTextSize(TextSize);
					paint.setAlpha(200);
					// The title is pushed left of the ranks button by half the text size per
					// character. On a 1080-wide canvas, 21 characters at size 72 move it 756
					// pixels left of 810, to x 54.
					int TextX = buttons[5].m_x - TextStr.length()*TextSize/2;
					int TextY = buttons[5].m_y+buttons[5].m_height/2;
					canvas.drawText(TextStr,0, TextStr.length(), TextX, TextY, paint);

					TextStr = "Game Mode -- ";
					TextSize = main_menu.m_x/20;
					paint.setTextSize(TextSize);
					paint.setAlpha(200);
					TextX = buttons[0].m_x;
					TextY = buttons[0].m_y -TextSize;
					canvas.drawText(TextStr,0, TextStr.length(), TextX, TextY, paint);
					
					TextStr = game_type;
					// Each value is placed to the right of its button and vertically centred on
					// it.
					TextX = buttons[0].m_x+buttons[0].m_length*2;
					TextY = buttons[0].m_y+buttons[0].m_height/2;
					canvas.drawText(TextStr,0, TextStr.length(), TextX, TextY, paint);

					TextStr = "Level";
					
					TextX = buttons[1].m_x;
					TextY = buttons[1].m_y - TextSize;
					canvas.drawText(TextStr,0, TextStr.length(), TextX, TextY, paint);

					TextStr = "" + TrackA.m_level;
					
					TextX = buttons[2].m_x+buttons[2].m_length*3/2;
					TextY = buttons[1].m_y+buttons[1].m_height/2;
					canvas.drawText(TextStr,0, TextStr.length(), TextX, TextY, paint);

					TextStr = "Area";
					
					TextX = buttons[3].m_x;
					TextY = buttons[3].m_y - TextSize;
					canvas.drawText(TextStr,0, TextStr.length(), TextX, TextY, paint);

					TextStr = "  " + TrackA.m_Current_Road;
					
					TextX = buttons[3].m_x+buttons[3].m_length + buttons[3].m_length/2;
					TextY = buttons[3].m_y+buttons[3].m_height/2;
					canvas.drawText(TextStr,0, TextStr.length(), TextX, TextY, paint);
					
					// white frame around the preview of the selected road
					int Out_Width = 4;
					rect.set(game_arena.m_base_x - buttons[3].m_length-Out_Width, buttons[3].m_y-Out_Width, game_arena.m_base_x - Out_Width, buttons[3].m_height+ buttons[3].m_y);
					paint.setColor(Color.WHITE);
					canvas.drawRect(rect, paint);
					
					// The preview is inset 4 pixels on every side of the white rectangle drawn
					// just before it, so the rectangle shows as a border.
					rect.set(game_arena.m_base_x - buttons[3].m_length, buttons[3].m_y, game_arena.m_base_x-8, buttons[3].m_height+ buttons[3].m_y-Out_Width);
					canvas.drawBitmap(TrackA.m_RoadMaps[TrackA.m_Current_Road], null, rect, null);				
					
					for(int i=0;i<m_TotalButtons;i++)
					{
						buttons[i].DrawButton(canvas);
					}
				}
			}

		
		
		
		MainMenu(){
			
			game_mode[0] = RaceType.DRAG;
			game_mode[1] = RaceType.ELIMINATOR;
			
			
			m_show_top_stats = 0;
			
			buttons = new button[m_TotalButtons];
			
			current_game_mode = 0;
			
			buttons[0] = new button(10, 10, 100, 100, 0, "nextgamemode");
			buttons[1] = new button(10, 10, 100, 100, 1, "LevelUp");
			buttons[2] = new button(10, 10, 100, 100, 2, "LevelDown");
			buttons[3] = new button(10, 10, 100, 100, 3, "Area");
			buttons[4] = new button(10, 10, 100, 100, 4, "Start");
			buttons[5] = new button(10, 10, 100, 100, 5, "showranks");
			buttons[6] = new button(10, 10, 100, 100, 6, "back");
		}
		
	};
	
	/**
	 * A rectangle with a bitmap and an event code for do_button_event. show controls only drawing
	 * and is_active only hit testing; the two flags are independent.
	 */
	class button {
		int m_x;
		int m_y;
		int m_length;
		int m_height;
		
		int m_text_size;
		int m_text_x;
		int m_text_y;
		int m_color;
		int m_event_type;
		String m_text;
		
		int show = 1;
		boolean is_active = true;
		int blink = 0;

		int blink_interval = 10;
		int last_blink_state;
		int m_show_health;
		Rect rect;
		
		Bitmap map;
		
		/**
		 * Sets the rectangle; the same size is used for drawing and for the inclusive hit test in
		 * IsButtonPressed.
		 */
		void FitButtonInView(int x, int y, int length, int height )
		{
			m_x = x;
			m_y = y;

			m_height = height;
			m_length = length;
		}
		
		void DrawButton(Canvas canvas)
		{
			DrawButton(canvas,null);
		}
		
		/**
		 * A blinking button is visible for 10 calls and hidden for 10, counted down by
		 * blink_interval; on that path the paint argument is not passed to drawBitmap.
		 */
		void DrawButton(Canvas canvas,Paint paint)
		{
			
			if( show == 1)
			{
				if( blink == 0)
				{
					rect.set(m_x, m_y, m_length+ m_x, m_height+ m_y);
					canvas.drawBitmap(map, null, rect, paint);
				}
				else
				{
					if( blink_interval <= 0)
					{
						if( last_blink_state == 0)
						{
							last_blink_state = 1;
						}
						else
						{
							last_blink_state = 0;
						}
						
						blink_interval = 10;
					}
					
					if( last_blink_state == 1)
					{
						rect.set(m_x, m_y, m_length+ m_x, m_height+ m_y);
						canvas.drawBitmap(map, null, rect, null);
					}
					
					blink_interval--;
				}
			}
			
			
		}
		
		void SetButtonBitmap(Bitmap b_map){
			
			map = b_map;
		}
		

		/**
		 * rect is allocated once here and reused for every draw.
		 */
		button(int x, int y, int length, int height,int event_type, String text){
			m_x = x;
			m_y = y;
			m_length = length;
			m_height = height;
			m_event_type = event_type;
			
			m_text = new String(text);
			rect = new Rect();
			m_text_size = 0;
			m_text_x = 0;
			m_text_y = 0;
		}
		
	};
	
	/**
	 * Positions of the side panel texts plus each car's running values: m_speed in speed units,
	 * m_distance as the sum of speeds, and m_rank as the player's place.
	 */
	class stats{
		int m_speed_x = 0;
		int m_speed_y = 0;
		int m_gear = 1;
		int m_gear_x = 0;
		int m_gear_y = 0;
		int m_rank_x = 0;
		int m_gap = 0;
		int m_rank_y = 0;
		int m_diesel_x = 0;
		int m_diesel_y = 0;
		int m_distance_x;
		int m_distance_y;
		int m_distance = 0;
		int m_speed= 0;
		int m_rank = 0;
		int m_diesel= 0;
		int m_text_size;
	}

	/**
	 * A player projectile tracked in track coordinates. m_show marks it in flight, m_dis_shown
	 * counts the frames it has flown, and m_show_blast counts down the explosion frames after a
	 * hit.
	 */
	class bullet{
		int m_x;
		int m_y;

		int m_length;
		int m_height;
		
		int blink;
		int blink_interval;
		int last_blink_state;
		Boolean m_show = false;
		int m_speed;
		int m_dis_shown;
		int m_max_dis_shown;
		int m_show_blast = 0;
		
		Bitmap m_map;
		Bitmap m_blast_map;
		
		void reset(){
			m_show = false;
		}
		
		/**
		 * Flight is limited to about 50 frames by m_max_dis_shown.
		 */
		void FitBulletInScreen(int area_width, int area_height)
		{
			m_max_dis_shown = 50;
			m_length = area_width/20;
			m_height = area_width/15;
		}
		
		void SetMap(Bitmap map){
			m_map = map;

		}
		
		/**
		 * Moves the bullet speed/3 track units per frame; a firing speed of 180 gives 60 units.
		 * Once m_dis_shown passes 50 the bullet is hidden and becomes free to fire again.
		 */
		void AdjustBullet()
		{
			if( m_dis_shown > m_max_dis_shown )
			{
				m_show = false;
			}
			else
			{
				m_y=m_y + m_speed/SpeedMultiplier;
				m_dis_shown++;
			}
		}
		
		/**
		 * Centres the bullet horizontally on the player's car and starts it at the car's track
		 * position. Its speed is fixed at BULLET_SPEED plus the player's current speed.
		 */
		void FireBullet(int position_x, int position_y)
		{
			m_x = position_x - m_length/2 + cars[first_person_car].m_length /2;
			m_y = position_y;
			m_dis_shown = 0;
			blink = 0;
			m_show = true;
			last_blink_state = 1;
			blink_interval = 10;
			m_speed = BULLET_SPEED + cars[first_person_car].m_stats.m_speed;
			m_show_blast = 0;
		}
		
		void ShowBullet(Canvas canvas, Paint paint)
		{
			// Converts track y to screen y the same way as DrawCar: a bullet 500 units ahead of
			// the player, with Viewer_Car_Pos 300 on a 1920-tall track, is drawn at 1920 - 800 =
			// 1120.
			int rel_y = m_y - cars[first_person_car].m_y + game_arena.Viewer_Car_Pos;
			rel_y = game_arena.m_track_y - rel_y;
			
			Bitmap bullet_map = null;

			// last frame of the blast hides the bullet
			if( m_show_blast == 1)
			{
				m_show = false;
			}

			if( m_show )
			{

				// A hit sets m_show_blast to 20. Each drawn frame then shows the blast bitmap and
				// counts down, and the check above hides the bullet when the count reaches 1.
				if( blink == 0)
				{
					if( m_show_blast > 0)
					{
						bullet_map = m_blast_map;
						m_show_blast--;
					}
					else
					{
						bullet_map = m_map;
					}
				}
				else
				{
					if( blink_interval <= 0)
					{
						if( last_blink_state == 0)
						{
							last_blink_state = 1;
						}
						else
						{
							last_blink_state = 0;
						}
						
						blink_interval = 10;
					}
					
					if( last_blink_state == 1)
					{
						if( m_show_blast > 0)
						{
							bullet_map = m_blast_map;
							m_show_blast--;
						}
						else
						{
							bullet_map = m_map;
						}
					}
					
					blink_interval--;
				}
			}
			
			if( bullet_map != null)
			{
				Rect rect = new Rect();
				rect.set(m_x, rel_y, m_length+ m_x, m_height+ rel_y);
				
				canvas.drawBitmap(bullet_map, null, rect, null);
			}
			
			// Movement happens after drawing, so each frame draws the position from the previous
			// frame's advance.
			AdjustBullet();

		}
	}
	
	/**
	 * One racer. m_y is the distance along the track, larger meaning further ahead, and m_x is the
	 * left edge across the road. crash and race_complete are 0/1 flags, and show_message and
	 * m_show_health are frame counters that DrawCar counts down.
	 */
	class car{
		
	    int m_height;
	    int m_length;
		int angle;
		int game_over;
		int m_text_size;
		Bitmap m_map;
		Rect m_rect;
		String m_text;
		stats m_stats;
		int m_x;
		int m_y;
		int m_car_type;
		int m_color;
		int m_is_auto;
		int m_health;
		int m_id = 0;
		int m_total_distance_covered = 0;
		int m_highest_level_completed = 0;
		/**
		 * Start position, used by DrawArena to place the start strip.
		 */
		int m_StartPos;
		int show_car;
		int m_show_health;
		bullet [] m_bullets;
		int color_blink_time = 0;
		int m_car_color;
		int m_car_ori_color;
		/**
		 * Extra distance past TrackA.TotalDistance a bot must cover before it counts as finished,
		 * which spreads the finishers out.
		 */
		int m_EndPos;
		/**
		 * do_reset replaces this on every reset.
		 */
		int m_bullet_power = MIN_BULLET_POWER;
		int m_qualified;
		String Message;
		int MessagePos;
		int show_message;
		int crash = 0;
		int race_complete;
		int m_total_bullets = 0;
		int m_message_color = Color.RED;
		
		/**
		 * The third argument is a starting speed, not a position; m_y starts at 0 and CreateCars
		 * sets it afterwards.
		 */
		car(String text, int x_pos, int y_speed)
		{
			m_text = new String(text);
			m_stats = new stats();
			m_is_auto = 0;
			m_rect = new Rect();
			race_complete = 0;
			m_text_size = 0;
			m_text = text;
			m_x = x_pos;
			show_car = 1;
			m_y = 0;
			m_car_type = 0;
			m_color = 0;
			m_StartPos = 0;
			m_health = 0;
			m_stats.m_speed = y_speed;
			m_length = 0;
			m_height = 0;
		}
		
		/**
		 * Launches the first idle bullet; with all bullets in flight a press does nothing.
		 */
		void FireBullet(int position_x, int position_y)
		{
			for(int i=0;i<m_total_bullets;i++)
			{
				if( m_bullets[i].m_show == false)
				{
					m_bullets[i].FireBullet(position_x, position_y);
					m_bullets[i].m_show = true;
					
					break;
				}
			}
		}
		
		/**
		 * Counts the idle bullets; the count is shown on the shoot button.
		 */
		int BulletsLeft()
		{
			int num = 0;
			for(int i=0;i<m_total_bullets;i++)
			{
				if( m_bullets[i].m_show == false)
				{
					num++;
				}
			}
			
			
			return num;
		}
		

	};

	class track_banner{
		int m_x;
		int m_y;
		int m_length;
		int m_height;
		String m_text;
		Bitmap m_map;
		Rect m_rect;
	};

	
	class obstrucle{
		
		int m_x;
		int m_y;
		int m_length;
		int m_height;
		int m_type;
		Bitmap m_map;
		Rect m_rect;

	};
		
	
	
	
	/**
	 * Track state for the current race: the obstacle list and spacing, the road and obstacle
	 * bitmaps, the level and race mode, and the countdowns for the help and the start message.
	 */
	class track{
		
		obstrucle [] obstrucle_list;
		obstrucle [] grass_obs_list;
		track_banner[] banner_list;
		int m_id = 0;
		int obstrucle_size_x;
		int obstrucle_size_y;
		int m_side_x;
		int m_side_y;
		/**
		 * Counts down once per race frame in ShowStartHelp. Cars stay still until it reaches 0,
		 * and the skip-help event sets it to 0 at once.
		 */
		int help_menu_showing = Total_HELP_MENU_TIME;
		int help_drag_hand;
		int m_Total_Racers;
		int m_Racers_Left;

		int TotalDistance;
		int m_TotalBanner;
		int m_TotalObstrucles;
		int m_show_side_obs;
		int m_Current_Road = 0;
		int m_TotalRoadMap = 7;
		int m_TotalPlaneMap = 1;
		int m_total_grass_obs = 4;
		int m_ObstrucleGap;
		int m_TotalObstrculeMaps = 15;
		/**
		 * Start countdown in frames; ShowStartMessage prints it divided by 10. do_reset sets it to
		 * 50, which shows "Start 5" for one frame and then counts down to 0.
		 */
		int m_show_start_flag_message = 100;
		int m_level = 1;
		int m_SelectedArea;
		
		Area_Type m_area[] = new Area_Type[2];
		
		Bitmap hand_map;
		Bitmap m_road_map;
		Bitmap m_side_map;
		Bitmap m_finish_map;
		Bitmap m_RoadMaps[]     = new Bitmap[m_TotalRoadMap];
		Bitmap m_planeMaps[]    = new Bitmap[m_TotalPlaneMap];
		Bitmap m_ObstrucleMaps[]= new Bitmap[20];
		String m_StartMessage = "";
		
		RaceType m_race_type;

		/**
		 * Picks the road bitmap and gives every obstacle a random bitmap from the first 15. CITY
		 * uses the road chosen in the main menu and FOREST always uses road 0; m_SelectedArea is
		 * only ever set to 0, so CITY applies.
		 */
		void SetAreaMap()
		{
			if( m_area[m_SelectedArea] == Area_Type.CITY )
			{
				m_road_map = m_RoadMaps[m_Current_Road];
				for(int i=0;i<m_TotalObstrucles;i++)
				{
					Random rand = new Random();
					// nextInt(15) yields an index from 0 to 14.
					int obstrucle_map_index = rand.nextInt(m_TotalObstrculeMaps);
					
					obstrucle_list[i].m_map = m_ObstrucleMaps[obstrucle_map_index];
				}
			}

			if( m_area[m_SelectedArea] == Area_Type.FOREST )
			{
				m_road_map = m_RoadMaps[0];

				for(int i=0;i<m_TotalObstrucles;i++)
				{
					Random rand = new Random();
					int obstrucle_map_index = rand.nextInt(m_TotalObstrculeMaps);
					
					obstrucle_list[i].m_map = m_ObstrucleMaps[obstrucle_map_index];
				}
			}
		}

		
		/**
		 * Starts every race in DRAG with all cars. The obstacle objects are created here, but
		 * their sizes, rectangles and positions come from create_track.
		 */
		track(int total_obstrucles, int total_banners){
			m_area[0] = Area_Type.CITY;
			m_area[1] = Area_Type.FOREST;
			m_SelectedArea = 0;
			m_ObstrucleGap = 0;
			m_race_type = RaceType.DRAG;
			
			m_Total_Racers = TotalCars;
			m_Racers_Left = TotalCars;
			
			m_TotalObstrucles = total_obstrucles;
			m_side_rect = new Rect();
			m_road_rect = new Rect();
			
			obstrucle_list = new obstrucle[m_TotalObstrucles];

			for(int i=0;i<m_total_grass_obs;i++)
			{
			}

			for(int i=0;i<m_TotalObstrucles;i++)
			{
				obstrucle_list[i] = new obstrucle();
			}

			m_TotalBanner = m_TotalBanner;
		}
		
		Rect m_side_rect;
		Rect m_road_rect;
		Context m_context;
		
		void SaveContext(Context context)
		{

			m_context = context;
		}
		
	};
	
	/**
	 * Each track has 100 obstacles.
	 */
	track TrackA = new track(100,100);
		
	/**
	 * Surface view that owns the game thread: run() locks the canvas, dispatches pending touches,
	 * draws the screen for CurrentMenu and posts it, repeating until pause() clears running.
	 */
	class FastRenderView extends SurfaceView implements Runnable {
		 
		Bitmap map1;
		Bitmap map2;
		Bitmap map3;
		Bitmap map4;
		Bitmap map5;
		
		int last_xpos1 = 0;
		int last_xpos2 = 0;
		
		Thread renderThread = null;
		SurfaceHolder holder;
		volatile boolean running = false;
		int pressA = 0;
		
	    Rect dst  = new Rect(); 
	    Rect dst2 = new Rect(); 
	    Rect dst3 = new Rect(); 
	    Rect dst4 = new Rect(); 
	    Rect dst5 = new Rect();
	    Paint paint;
		
		/**
		 * Loads every bitmap from the app assets and wires them to menus, cars and the track.
		 * CreateButtons must run before the bullet and car bitmaps are set, because it creates
		 * those objects, and SetAreaMap needs the obstacle bitmaps loaded first. An IOException
		 * from any asset skips every assignment after it.
		 */
		public FastRenderView(Context context) {
			super(context);
			TrackA.SaveContext(context);
			paint = new Paint();
			holder = getHolder();
			 
			try {
				  AssetManager assetManager = context.getAssets();
				  
				  TrackA.m_ObstrucleMaps[0] = OpenBitMap(assetManager,"freestone6.png");
				  TrackA.m_ObstrucleMaps[1] = OpenBitMap(assetManager,"freestone3.png");
				  TrackA.m_ObstrucleMaps[2] = OpenBitMap(assetManager,"freestone7.png");
				  TrackA.m_ObstrucleMaps[3] = OpenBitMap(assetManager,"freestone4.png");
				  TrackA.m_ObstrucleMaps[4] = OpenBitMap(assetManager,"freetree01.png");
				  TrackA.m_ObstrucleMaps[5] = OpenBitMap(assetManager,"freetree7.png");
				  TrackA.m_ObstrucleMaps[6] = OpenBitMap(assetManager,"freestone3.png");
				  TrackA.m_ObstrucleMaps[7] = OpenBitMap(assetManager,"freestone7.png");
				  TrackA.m_ObstrucleMaps[8] = OpenBitMap(assetManager,"freetree5.png");
				  TrackA.m_ObstrucleMaps[9] = OpenBitMap(assetManager,"freetree11.png");
				  TrackA.m_ObstrucleMaps[10] = OpenBitMap(assetManager,"freetree3.png");
				  TrackA.m_ObstrucleMaps[11] = OpenBitMap(assetManager,"freestone2.png");
				  TrackA.m_ObstrucleMaps[12] = OpenBitMap(assetManager,"freetree02.png");
				  TrackA.m_ObstrucleMaps[13] = OpenBitMap(assetManager,"freetree6.png");
				  TrackA.m_ObstrucleMaps[14] = OpenBitMap(assetManager,"freetree9.png");

				  // These streams are opened here and decoded further down.
				  InputStream start = assetManager.open("freestart4.png");
				  InputStream next = assetManager.open("freenext4.png");
				  InputStream forest = assetManager.open("freeblackback4.png");
				  InputStream finish = assetManager.open("freefinish3.png");
				  InputStream upkey = assetManager.open("freeup.png");
				  InputStream downkey = assetManager.open("freedown.png");

				  InputStream main_menu_image = assetManager.open("freebackground12.png");

				  main_menu.BackgroundMenu = BitmapFactory.decodeStream(main_menu_image);
				  // The rank screen reuses the main menu background.
				  top_stats_menu.BackgroundMenu = main_menu.BackgroundMenu;
				   
				  InputStream gameover_stream = assetManager.open("freebackground12.png");
				  
				  GameOverMenu = BitmapFactory.decodeStream(gameover_stream);

				  Bitmap map =  BitmapFactory.decodeStream(next);
				  
				  main_menu.buttons[0].SetButtonBitmap(map);
				  main_menu.buttons[3].SetButtonBitmap(map);
				  
				  map =  BitmapFactory.decodeStream(upkey);
				  main_menu.buttons[1].SetButtonBitmap(map);
				  
				  map =  BitmapFactory.decodeStream(downkey);
				  main_menu.buttons[2].SetButtonBitmap(map);
				  
				  map =  BitmapFactory.decodeStream(start);
				  main_menu.buttons[4].SetButtonBitmap(map);
				  
				  map =  BitmapFactory.decodeStream(assetManager.open("freewinner.png"));
				  
				  main_menu.buttons[5].SetButtonBitmap(map);
				  
				  InputStream game_restart_stream = assetManager.open("freestart2.png");
				  InputStream game_reset_stream = assetManager.open("freemainmenu2.png");
				  InputStream button_str = assetManager.open("freebutton5.png");
				  
				  
				  map =  BitmapFactory.decodeStream(button_str);
				  
				  keyboard_menu.m_button_map[0] = map;
				  keyboard_menu.m_button_map[1] = map;
				  
				  InputStream keyboard_bk_stream = assetManager.open("freebackground4.png");
				  
				  keyboard_menu.m_back_ground = BitmapFactory.decodeStream(keyboard_bk_stream);
				  
				  game_over_menu.buttons[0].map = BitmapFactory.decodeStream(game_restart_stream);
				  game_over_menu.buttons[1].map = BitmapFactory.decodeStream(game_reset_stream);
				  InputStream my_info = assetManager.open("freeinfo1.png");
				  game_over_menu.buttons[2].map = BitmapFactory.decodeStream(my_info);
				  
				  my_info = assetManager.open("freepublish2.png");
				  game_over_menu.buttons[3].map = BitmapFactory.decodeStream(my_info);

				  my_info = assetManager.open("freechange3.png");
				  game_over_menu.buttons[4].map = BitmapFactory.decodeStream(my_info);

				  my_info = assetManager.open("freesubmit7.png");
				  show_info_menu.m_buttons[0].map = BitmapFactory.decodeStream(my_info);

				  map =  BitmapFactory.decodeStream(assetManager.open("freereset2.png"));
				  top_stats_menu.m_buttons[0].map = map;
				  
				  // Several buttons share one decoded bitmap instead of decoding the same asset
				  // again.
				  stats_update_menu.m_buttons[1].map = show_info_menu.m_buttons[0].map;

				  my_info = assetManager.open("freecancel5.png");
				  stats_update_menu.m_buttons[0].map = BitmapFactory.decodeStream(my_info);
				  
				  publish_stats_menu.m_buttons[0].map = stats_update_menu.m_buttons[1].map;
				  publish_stats_menu.m_buttons[1].map = stats_update_menu.m_buttons[0].map;
				  publish_stats_menu.m_buttons[2].map = game_over_menu.buttons[4].map;
				  
				  game_reset_stream = assetManager.open("freeexit1.png");
				  game_menu.buttons[0].map = BitmapFactory.decodeStream(game_reset_stream);

				  InputStream help_skip = assetManager.open("freestart3.png");
				  game_menu.buttons[1].map = BitmapFactory.decodeStream(help_skip);

				  InputStream shoot_str = assetManager.open("freeshoot.png");
				  game_menu.buttons[2].map = BitmapFactory.decodeStream(shoot_str);
				  
				  InputStream speed_str = assetManager.open("freespeed4.png");
				  game_menu.buttons[3].map = BitmapFactory.decodeStream(speed_str);
				  
				  InputStream brake_str = assetManager.open("freebrake4.png");
				  game_menu.buttons[4].map = BitmapFactory.decodeStream(brake_str);
				  
				  InputStream publish_stats_stream = assetManager.open("freebackground3.png");
				  
				  publish_stats_menu.m_Publish_Stats_Map = BitmapFactory.decodeStream(publish_stats_stream);
				  
				  publish_stats_stream = assetManager.open("freebackground3.png");
				  game_over_menu.m_Publish_Stats_Map = BitmapFactory.decodeStream(publish_stats_stream);


				  InputStream hand_map_stream = assetManager.open("freehand2.png");
				  
				  TrackA.hand_map = BitmapFactory.decodeStream(hand_map_stream);
				  
				  InputStream RoadStream;
				  
				  RoadStream = assetManager.open("freeroad7.jpg");
				  TrackA.m_RoadMaps[0] = BitmapFactory.decodeStream(RoadStream);
				  RoadStream.close();
				  
				  RoadStream = assetManager.open("freeroad1.jpg");
				  TrackA.m_RoadMaps[1] = BitmapFactory.decodeStream(RoadStream);
				  
				  RoadStream = assetManager.open("freeroad2.jpg");
				  TrackA.m_RoadMaps[2] = BitmapFactory.decodeStream(RoadStream);

				  RoadStream = assetManager.open("freeroad3.jpg");
				  TrackA.m_RoadMaps[3] = BitmapFactory.decodeStream(RoadStream);

				  RoadStream = assetManager.open("freeroad0.png");
				  TrackA.m_RoadMaps[4] = BitmapFactory.decodeStream(RoadStream);

				  RoadStream = assetManager.open("freeroad5.jpg");
				  TrackA.m_RoadMaps[5] = BitmapFactory.decodeStream(RoadStream);

				  RoadStream = assetManager.open("freeroad6.jpg");
				  TrackA.m_RoadMaps[6] = BitmapFactory.decodeStream(RoadStream);
				  RoadStream.close();
				  
				  CreateButtons();
				  
				  InputStream bullet_str = assetManager.open("freebullet.png");

				  InputStream blast_str = assetManager.open("freeblast1.png");

				  cars[first_person_car].m_bullets[0].m_map = BitmapFactory.decodeStream(bullet_str);
				  bullet_str.close();
				  
				  cars[first_person_car].m_bullets[0].m_blast_map = BitmapFactory.decodeStream(blast_str);
				  
				  // Every bullet shares bullet 0's bitmaps.
				  for(int i=1;i<cars[first_person_car].m_total_bullets;i++)
				  {
					  cars[first_person_car].m_bullets[i].m_map = cars[first_person_car].m_bullets[0].m_map;
					  cars[first_person_car].m_bullets[i].m_blast_map = cars[first_person_car].m_bullets[0].m_blast_map;

				  }
				  
				  TrackA.SetAreaMap();
				  
				  TrackA.m_finish_map =  BitmapFactory.decodeStream(finish);
				  
				  game_arena.m_stats_map = BitmapFactory.decodeStream(forest);
				  
				  
				  InputStream carc = assetManager.open("freecar5.png");
		
				  cars[0].m_map = BitmapFactory.decodeStream(carc);
	
				  carc = assetManager.open("freecar2.png");
		
				  cars[1].m_map = BitmapFactory.decodeStream(carc);
		
				  carc = assetManager.open("freecar3.png");
		
				  cars[2].m_map = BitmapFactory.decodeStream(carc);
				  
				  // Cars 1 to 9 take the bitmap of car i%3, so car 3 gets car 0's and car 4 gets
				  // car 1's, plus a mini map colour per remainder: red, yellow or white. This runs
				  // before the player's and god car's bitmaps are replaced below, so the copies
				  // keep the first three car images.
				  for(int i=1;i<TotalCars;i++)
				  {
					  cars[i].m_map = cars[i%3].m_map;
					  
					  if( i%3 == 0)
					  {
						  cars[i].m_car_color = Color.RED;
						  cars[i].m_car_ori_color = Color.RED;
					  }

					  if( i%3 == 1)
					  {
						  cars[i].m_car_color = Color.YELLOW;
						  cars[i].m_car_ori_color = Color.YELLOW;
					  }
					  
					  if( i%3 == 2)
					  {
						  cars[i].m_car_color = Color.WHITE;
						  cars[i].m_car_ori_color = Color.WHITE;
					  }
				  }
				  
				  // The player and the god car are overwritten last with their own bitmaps and
				  // colours.
				  InputStream carmy = assetManager.open("freecar1.png");
		
				  cars[first_person_car].m_map = BitmapFactory.decodeStream(carmy);
				  
				  cars[first_person_car].m_car_color = Color.BLUE;
				  cars[first_person_car].m_car_ori_color = Color.BLUE;
				  
				  
				  InputStream cargod = assetManager.open("freecar6.png");
				  
				  cars[GodCar].m_map = BitmapFactory.decodeStream(cargod);
				  cars[GodCar].m_car_ori_color = Color.WHITE;
				  cars[GodCar].m_car_color = Color.WHITE;
				  
			}catch (IOException e) {
				
			} 

		}
		
		void UpdateTrack(Context context)
		{
			for(int i=0;i<TrackA.m_TotalObstrucles;i++)
			{
				
			}
		}
		
		// Decodes an asset downsampled by powers of two while both sides stay at least 70 pixels
		Bitmap  OpenBitMap(AssetManager assetManager, String imageFile)
		{
			  // A 600x400 image passes the halving test at 300x200 and at 150x100 but stops at
			  // 75x50, so scale becomes 4 and the bitmap decodes at about 150x100. The bounds pass
			  // reads only the size, and the stream is reopened because that pass consumed it.
			  // Returns null on IOException.
			  Bitmap bitmap = null;
			  
			  try
			  {
				  int width_tmp, height_tmp;
				  int min_height;
				  int min_width;
				  int scale;
				  
				  min_height = 70;
				  min_width = 70;

				  InputStream iStream = assetManager.open(imageFile);
				  BitmapFactory.Options options = new BitmapFactory.Options();
				  options.inJustDecodeBounds = true;
				  BitmapFactory.decodeStream(iStream ,null,options);
				  iStream.close();
				  
                   int width = options.outWidth;
                   int height = options.outHeight;
                         
                   width_tmp = width;
                   height_tmp =height;
                           
                   scale = 1;
                         
                   while(true)
                   {
                	   if ((width_tmp/2 < min_width) || (height_tmp/2 < min_height))
                    break;
                    width_tmp /= 2;
                          height_tmp /= 2;
                          scale = scale*2;
                   }
                         
                   BitmapFactory.Options op = new BitmapFactory.Options();
                   op.inSampleSize = scale;
                   iStream = assetManager.open(imageFile);
                   bitmap = BitmapFactory.decodeStream(iStream, null, op);
                   iStream.close();
			   } catch(IOException e) {
					bitmap = null;
				} 
			  
			  return bitmap;
		}

		
		/**
		 * Starts a new render thread on every resume; running must be true before start or the
		 * loop would exit at once.
		 */
		public void resume() {
			
			running = true;
			renderThread = new Thread(this);
			renderThread.start();
		}
	
		/**
		 * Stops the loop and waits for the thread to finish, retrying the join when interrupted,
		 * so no frame is drawn after the activity pauses.
		 */
		public void pause() {
			
			running = false;
			while (true) {
				try {
					renderThread.join();
					break;
				} catch (InterruptedException e) {
				}
			}
		}
		
	    public Bitmap rotate(Bitmap mBitmap, float degrees) {
	        if (mBitmap != null) {
	            final double radians = Math.toRadians(degrees);
	            final int sin = (int) Math.abs(Math.sin(radians));
	            final int cos = (int) Math.abs(Math.cos(radians));
	            final int newWidth = mBitmap.getWidth() * cos + mBitmap.getHeight() * sin;
	            final int newHeight = mBitmap.getWidth() * sin + mBitmap.getHeight() * cos;

	            final Matrix matrix = new Matrix();
	            matrix.reset();
	            matrix.setRotate(degrees);
	            
	            return Bitmap.createBitmap(mBitmap, 0, 0, newWidth, newHeight, matrix, true);
	        }

	        return null;
	    }

		
	    /**
	     * Returns a rotated copy; createBitmap sizes the result to hold the rotated source.
	     */
	    public Bitmap RotateBitmap(Bitmap source, float angle)
	    {
	          Matrix matrix = new Matrix();
	          matrix.postRotate(angle);
	         
	          return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

	    }
	    
	    /**
	     * Returns a mutable copy drawn over itself through a LightingColorFilter that multiplies
	     * each colour channel by the given colour.
	     */
	    public  Bitmap changeBitmapColor(Bitmap sourceBitmap,int colorToReplace){
	        Bitmap resultBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
	        Paint paint = new Paint();
	        ColorFilter filter = new LightingColorFilter(colorToReplace, 1);
	        paint.setColorFilter(filter);
	        Canvas canvas = new Canvas(resultBitmap);
	        canvas.drawBitmap(resultBitmap, 0, 0, paint);
	        return resultBitmap;
	    }
	    
	    /**
	     * Hit-tests the touch against the current menu's buttons, edges inclusive, and passes each
	     * hit's event type to do_button_event. In menus every overlapping hit fires; in a race the
	     * first hit returns, and a touch that hits no button becomes a steering event.
	     */
	    public void IsButtonPressed(int x, int y)
	    {
	    	if( CurrentMenu == Menu.KEYBOARD )
	    	{
		    	for(int i=0;i<keyboard_menu.m_total_buttons;i++)
		    	{
		    		if( keyboard_menu.m_buttons[i].is_active )
		    		{
		    			if( x >= keyboard_menu.m_buttons[i].m_x &&  x <= keyboard_menu.m_buttons[i].m_x + keyboard_menu.m_buttons[i].m_length)
		    			{
		    				if( y >= keyboard_menu.m_buttons[i].m_y &&  y <= keyboard_menu.m_buttons[i].m_y + keyboard_menu.m_buttons[i].m_height)
		    				{
		    					do_button_event(keyboard_menu.m_buttons[i].m_event_type);
		    				}
		    			}
		    		}
		    	}
	    	}
	    	else if( CurrentMenu == Menu.MAIN )
	    	{
		    	for(int i=0;i<main_menu.m_TotalButtons;i++)
		    	{
		    		if( main_menu.buttons[i].is_active )
		    		{
		    			if( x >= main_menu.buttons[i].m_x &&  x <= main_menu.buttons[i].m_x + main_menu.buttons[i].m_length)
		    			{
		    				if( y >= main_menu.buttons[i].m_y &&  y <= main_menu.buttons[i].m_y + main_menu.buttons[i].m_height)
		    				{
		    					do_button_event(main_menu.buttons[i].m_event_type);
		    				}
		    			}
		    		}
		    	}
	    	}
	    	else if( CurrentMenu == Menu.FINISH )
	    	{
		    	for(int i=0;i<game_over_menu.m_TotalButtons;i++)
		    	{
		    		if( game_over_menu.buttons[i].is_active )
		    		{
		    			if( x >= game_over_menu.buttons[i].m_x &&  x <= game_over_menu.buttons[i].m_x + game_over_menu.buttons[i].m_length)
		    			{
		    				if( y >= game_over_menu.buttons[i].m_y &&  y <= game_over_menu.buttons[i].m_y + game_over_menu.buttons[i].m_height)
		    				{
		    					do_button_event(game_over_menu.buttons[i].m_event_type);
		    				}
		    			}
		    		}
		    	}
	    	}
	    	else if( CurrentMenu == Menu.STATS_UPDATE_PROGRESS )
	    	{
		    	for(int i=0;i<stats_update_menu.m_TotalButtons;i++)
		    	{
		    		button button_id = stats_update_menu.m_buttons[i];
		    		
		    		if( button_id.is_active )
		    		{
		    			if( x >= button_id.m_x &&  x <= button_id.m_x + button_id.m_length)
		    			{
		    				if( y >= button_id.m_y &&  y <= button_id.m_y + button_id.m_height)
		    				{
		    					do_button_event(button_id.m_event_type);
		    				}
		    			}
		    		}
		    	}
	    	}
	    	else if( CurrentMenu == Menu.SHOW_INFO_MENU )
	    	{
		    	for(int i=0;i<show_info_menu.m_TotalButtons;i++)
		    	{
		    		button button_id = show_info_menu.m_buttons[i];
		    		if( button_id.is_active )
		    		{
		    			if( x >= button_id.m_x &&  x <= button_id.m_x + button_id.m_length)
		    			{
		    				if( y >= button_id.m_y &&  y <= button_id.m_y + button_id.m_height)
		    				{
		    					do_button_event(button_id.m_event_type);
		    				}
		    			}
		    		}
		    	}
	    	}
	    	else if( CurrentMenu == Menu.TOP_STATS_MENU )
	    	{
		    	for(int i=0;i<top_stats_menu.m_TotalButtons;i++)
		    	{
		    		button button_id = top_stats_menu.m_buttons[i];
		    		
		    		if( button_id.is_active )
		    		{
		    			if( x >= button_id.m_x &&  x <= button_id.m_x + button_id.m_length)
		    			{
		    				if( y >= button_id.m_y &&  y <= button_id.m_y + button_id.m_height)
		    				{
		    					do_button_event(button_id.m_event_type);
		    				}
		    			}
		    		}
		    	}
	    	}
	    	else if( CurrentMenu == Menu.PUBLISH_STATS_MENU )
	    	{
		    	for(int i=0;i<publish_stats_menu.m_TotalButtons;i++)
		    	{
		    		button button_id = publish_stats_menu.m_buttons[i];
		    		
		    		if( button_id.is_active )
		    		{
		    			if( x >= button_id.m_x &&  x <= button_id.m_x + button_id.m_length)
		    			{
		    				if( y >= button_id.m_y &&  y <= button_id.m_y + button_id.m_height)
		    				{
		    					do_button_event(button_id.m_event_type);
		    				}
		    			}
		    		}
		    	}
	    	}
	    	else if( CurrentMenu == Menu.GAME )
	    	{
	    	
		    	for(int i=0;i<game_menu.m_TotalButtons;i++)
		    	{
		    		if( game_menu.buttons[i].is_active )
		    		{
		    			if( x >= game_menu.buttons[i].m_x &&  x <= game_menu.buttons[i].m_x + game_menu.buttons[i].m_length)
		    			{
		    				if( y >= game_menu.buttons[i].m_y &&  y <= game_menu.buttons[i].m_y + game_menu.buttons[i].m_height)
		    				{
		    					do_button_event(game_menu.buttons[i].m_event_type);
		    					return;
		    				}
		    			}
		    		}
		    	}
				
		    	// touches outside the buttons steer the car: 6 turns right, 3 turns left
		    	if( x >= game_arena.m_track_x*3/4)
		    	{
					// On a 925-wide track, touches at x 693 or more steer right and touches below
					// 231 steer left. In between, the side is chosen by comparing the touch with
					// the car's left edge.
					do_button_event(6);
				}
		    	else if( x < game_arena.m_track_x/4)
		    	{
					do_button_event(3);
				}
		    	else if( x >= cars[first_person_car].m_x)
		    	{
					do_button_event(6);
				}
				else if ( x < cars[first_person_car].m_x)
				{
					do_button_event(3);
				}
		    	
	    	}
	    	
	    }
	    
	    /**
	     * Draws the accelerate hint with a hand that moves up 10 pixels per call and jumps back
	     * once it has travelled a quarter of the screen height.
	     */
	    void ShowSppedUpHelp(Canvas canvas)
	    {

			String text = " Drag forward to accelerate";
			
			int hand_width = game_arena.m_base_x/10;
			
			int TextX = 10;
			
			int TextSize = 50;
			int TextPos = game_arena.m_track_y/3;
			
			int hand_height  = game_arena.m_base_y/10;
			
			paint.setColor(Color.BLACK);
			paint.setTextSize(TextSize);
			
			Rect rect = new Rect(game_arena.m_base_x*1/2, game_arena.m_base_y/2-TrackA.help_drag_hand, game_arena.m_base_x*1/2+hand_width, game_arena.m_base_y*2/4+hand_height-TrackA.help_drag_hand);
			
			canvas.drawText(text,0, text.length(), TextX, TextPos, paint);

			TrackA.help_drag_hand += 10;
			
			if( TrackA.help_drag_hand > game_arena.m_base_y/4)
			{
				TrackA.help_drag_hand = 0;
			}
			
			canvas.drawBitmap(TrackA.hand_map, null, rect, null);

			
	    }
		
	    /**
	     * Shows one hint per slice of help time while help_menu_showing counts down from 400:
	     * above 333 turn right, above 266 turn left, above 200 accelerate, above 133 brake, above
	     * 66 the qualifying rule for the mode, and nothing below that.
	     */
	    void ShowStartHelp(Canvas canvas)
	    {
	    	String text = "";
			int TextSize = 50;
			int TextX = 10;
			paint.setTextSize(TextSize);
			paint.setColor(Color.WHITE);
			
			
			text = "Press right side of car to turn right"; 
			int TextPos = game_arena.m_track_y/3;

			int hand_width = game_arena.m_base_x/10;
			int hand_height  = game_arena.m_base_y/10;
			// the help time is split into parts, each showing one hint
			int total_parts = 6;
			int help_step = Total_HELP_MENU_TIME/total_parts;
			if( TrackA.help_menu_showing > Total_HELP_MENU_TIME*5/total_parts)
			{
				Rect rect = new Rect(game_arena.m_base_x*3/4, TextPos, game_arena.m_base_x*3/4+hand_width, TextPos+hand_height);
			
				canvas.drawText(text,0, text.length(), TextX, TextPos, paint);
				
				// The hand blinks on the same (help_menu_showing/8)%2 test as the skip-help
				// button, but it shows on the odd slices.
				if( (TrackA.help_menu_showing/8)%2 != 0)
				{
					canvas.drawBitmap(TrackA.hand_map, null, rect, null);
				}
			}
			else if( TrackA.help_menu_showing > Total_HELP_MENU_TIME*4/total_parts)
			{
				text = "Press left side of car to turn left"; 
				Rect rect = new Rect(game_arena.m_base_x*1/6, TextPos, game_arena.m_base_x*1/6+hand_width, TextPos+hand_height);
			
				canvas.drawText(text,0, text.length(), TextX, TextPos, paint);
				
				if( (TrackA.help_menu_showing/8)%2 != 0)
				{
					canvas.drawBitmap(TrackA.hand_map, null, rect, null);
				}
				
				// Resets the hand so the accelerate animation starts from its base position.
				TrackA.help_drag_hand = 0;
			}
			else if( TrackA.help_menu_showing > Total_HELP_MENU_TIME*3/total_parts)
			{
				text = "Drag forward to accelerate";
				Rect rect = new Rect(game_arena.m_base_x*1/2, TextPos-TrackA.help_drag_hand, game_arena.m_base_x*1/2+hand_width, TextPos+hand_height-TrackA.help_drag_hand);
			
				canvas.drawText(text,0, text.length(), TextX, TextPos, paint);

				TrackA.help_drag_hand += 10;
				
				if( TrackA.help_drag_hand > game_arena.m_base_y/4)
				{
					TrackA.help_drag_hand = 0;
				}
				
				canvas.drawBitmap(TrackA.hand_map, null, rect, null);

			}
			else if( TrackA.help_menu_showing > Total_HELP_MENU_TIME*2/total_parts )
			{
				text = "Drag backward for brake";
				// For the brake hint the hand moves down instead of up.
				Rect rect = new Rect(game_arena.m_base_x*1/2, TrackA.help_drag_hand+TextPos, game_arena.m_base_x*1/2+hand_width, TextPos+hand_height+TrackA.help_drag_hand);
			
				canvas.drawText(text,0, text.length(), TextX, TextPos, paint);

				TrackA.help_drag_hand += 10;
				
				if( TrackA.help_drag_hand > game_arena.m_base_y/4)
				{
					TrackA.help_drag_hand = 0;
				}
				
				canvas.drawBitmap(TrackA.hand_map, null, rect, null);
			}
			else if( TrackA.help_menu_showing > Total_HELP_MENU_TIME*1/total_parts )
			{
				if( TrackA.m_race_type== RaceType.DRAG )
				{
					text = "To qualify for next level, ";
					canvas.drawText(text,0, text.length(), TextX, TextPos, paint);
					text = "finish top 3.";
					canvas.drawText(text,0, text.length(), TextX, TextPos+TextSize, paint);
				}
				
				if( TrackA.m_race_type== RaceType.ELIMINATOR )
				{
					text = "To qualify for next level, ";
					canvas.drawText(text,0, text.length(), TextX, TextPos, paint);
					text = "eliminate the opponent before ";
					canvas.drawText(text,0, text.length(), TextX, TextPos+TextSize, paint);
					text = "it finishes.";
					canvas.drawText(text,0, text.length(), TextX, TextPos+TextSize*2, paint);
				}

			}
			
			// The counter keeps decrementing below zero; callers only test whether it is at most
			// 0.
			TrackA.help_menu_showing--;
			
	    }
		
		/**
		 * Mini map on the right edge: a 50-pixel strip of the road bitmap with one dot per racer.
		 * A car's dot is drawn at track_y - 10 - m_y*LineLength/DefaultTrackDistance, so with a
		 * 1920-tall track, LineLength 1900 and distance 61000, a car at 30500 appears at 960.
		 */
		void ShowPlayersPos(Canvas canvas)
		{
			
			
			int gap_y = 10;
			int gap_x = 30;
			int car_pos_width = 50;
			int LineWidth = 50;
			int PosRadius = LineWidth/8;
			int LineLength = game_arena.m_track_y-20;
			Rect rect;
			paint.setColor(Color.BLACK);
			
			rect = new Rect(game_arena.m_base_x - gap_x - LineWidth, gap_y, game_arena.m_base_x - gap_x, game_arena.m_track_y-gap_y);
			canvas.drawRect(game_arena.m_base_x - gap_x - LineWidth, gap_y, game_arena.m_base_x - gap_x, game_arena.m_track_y-gap_y, paint);
			
			canvas.drawBitmap(TrackA.m_road_map, null, rect, null);
			
			for(int i=0;i<TrackA.m_Total_Racers;i++)
			{
				
				if( i != first_person_car ){
					
					int car_pos = game_arena.m_track_y -gap_y-cars[i].m_y*LineLength/DefaultTrackDistance;
					
					paint.setColor(cars[i].m_car_color);
					
					// crashed cars blink on the mini map
					if( cars[i].crash == 1)
					{
						// Crashed cars swap between black and their original colour every 10
						// frames.
						if( cars[i].color_blink_time <= 0 )
						{
							if( cars[i].m_car_color == Color.BLACK )
							{
								cars[i].m_car_color = cars[i].m_car_ori_color;
							}
							else
							{
								cars[i].m_car_color = Color.BLACK;
							}
							
							cars[i].color_blink_time = 10;
						}
						
						cars[i].color_blink_time--;
					}
					
					paint.setColor(cars[i].m_car_color);

					rect.set(game_arena.m_base_x - gap_x - LineWidth, car_pos, game_arena.m_base_x - gap_x, car_pos+car_pos_width);
					// The dot's x maps the car's position across the road onto the strip width,
					// plus 6 pixels.
					canvas.drawCircle(game_arena.m_base_x - gap_x - LineWidth + 6  + cars[i].m_x * LineWidth / game_arena.m_track_x, car_pos, PosRadius, paint);
				}

			}
			
			int god_car_y = game_arena.m_track_y -gap_y -cars[GodCar].m_y*LineLength/DefaultTrackDistance;
			int god_car_x = game_arena.m_base_x - gap_x - LineWidth + 6  + cars[GodCar].m_x * LineWidth / game_arena.m_track_x;

			int car_pos = game_arena.m_track_y -gap_y-cars[first_person_car].m_y*LineLength/DefaultTrackDistance;

			int x = game_arena.m_base_x - gap_x - LineWidth + 6  + cars[first_person_car].m_x * LineWidth / game_arena.m_track_x;
			int y = car_pos;
			// The player is drawn last, in its original colour, so its dot stays on top.
			paint.setColor(cars[first_person_car].m_car_ori_color);
			canvas.drawCircle(x, y, PosRadius, paint);
			
			
		}
		
		/**
		 * Picks the HUD for the race mode; other modes draw nothing.
		 */
		void ShowTopStats(Canvas canvas)
		{
			if( TrackA.m_race_type == RaceType.DRAG )
			{
				ShowDragStats(canvas);
			}
			
			if( TrackA.m_race_type == RaceType.ELIMINATOR )
			{
				ShowEliminatorStats(canvas);
			}
		}
		
		/**
		 * Eliminator HUD: speed, the god car's health, level and racers left, in 40-pixel rows.
		 */
		void ShowEliminatorStats(Canvas canvas)
		{
			int TextSize = 30;

			int TextX = 10;
			
			paint.setTextSize(TextSize);
			paint.setColor(Color.WHITE);
			String text = "Speed     " + cars[first_person_car].m_stats.m_speed; 
			int TextPos = 40;

			canvas.drawText(text,0, text.length(), TextX, TextPos, paint);

			TextPos += 40;
			text = "Opponent Health    " + cars[GodCar].m_health; 
			
			canvas.drawText(text,0, text.length(), TextX, TextPos, paint);
			TextPos += 40;
			text = "Level    " + TrackA.m_level; 
			canvas.drawText(text,0, text.length(), TextX, TextPos, paint);
			TextPos += 40;
			text = "Racers Left    " + TrackA.m_Racers_Left; 
			canvas.drawText(text,0, text.length(), TextX, TextPos, paint);

		}
		
		
		/**
		 * Drag HUD: speed, race position and level.
		 */
		void ShowDragStats(Canvas canvas)
		{
			int TextSize = 30;

			int TextX = 10;
			
			paint.setTextSize(TextSize);
			paint.setColor(Color.WHITE);
			String text = "Speed     " + cars[first_person_car].m_stats.m_speed; 
			int TextPos = 40;

			canvas.drawText(text,0, text.length(), TextX, TextPos, paint);

			TextPos += 40;
			text = "Position    " + cars[first_person_car].m_stats.m_rank; 
			
			canvas.drawText(text,0, text.length(), TextX, TextPos, paint);
			TextPos += 40;
			text = "Level    " + TrackA.m_level; 
			canvas.drawText(text,0, text.length(), TextX, TextPos, paint);

		}
		
		// Steers a bot car around obstacles and other cars and applies collisions and bullet hits
		void AdjustCarXPos(car t_car)
		{
			// Crashed bots refill m_show_health to 50 whenever it runs out, so DrawCar keeps them
			// blinking for the rest of the race.
			if ( t_car.crash == 1)
			{
				if( t_car.m_show_health <= 0)
				{
					t_car.m_show_health = 50;
				}
			}
			else
			{
				if( t_car.race_complete == 0)
				{
					// A bot finishes once it passes TotalDistance plus its own m_EndPos. In
					// ELIMINATOR any bot finishing ends the player's run with the crash flag and a
					// failure message.
					if( t_car.m_y  > TrackA.TotalDistance + t_car.m_EndPos )
					{
						t_car.m_stats.m_speed = 0;
						t_car.race_complete = 1;
						t_car.show_message = 10;
						t_car.Message = "Car " + t_car.m_id +" Finished";
						t_car.m_message_color = Color.WHITE;
						
						if( TrackA.m_race_type == RaceType.ELIMINATOR)
						{
							cars[first_person_car].crash = 1;
							cars[first_person_car].Message = "Failed To Eliminate";
							cars[first_person_car].MessagePos = game_arena.m_track_y/2;
							cars[first_person_car].m_message_color = Color.BLUE;
							cars[first_person_car].show_message = 50;
						}
					}
				}
				
				// Avoidance: an obstacle ahead, within the gap minus one car height, that overlaps
				// the bot sideways pushes the bot speed/3 away from it, or the other way when
				// moving away would leave the road. A bot at x 400, 108 long, facing an obstacle
				// at 350 that is 154 long is right of it, and 350+154+108 = 612 fits in 925, so it
				// steps right.
				for(int i=0;i<TrackA.m_TotalObstrucles;i++)
				{
					int CarReflectGap = TrackA.m_ObstrucleGap - t_car.m_height;
	
					int diff = TrackA.obstrucle_list[i].m_y - t_car.m_y;
					
					if( diff > 0 && diff <= CarReflectGap)
					{
						if( TrackA.obstrucle_list[i].m_x + TrackA.obstrucle_list[i].m_length > t_car.m_x && t_car.m_x + t_car.m_length > TrackA.obstrucle_list[i].m_x )
						{
							
							
							if( t_car.m_x > TrackA.obstrucle_list[i].m_x )
							{
								if( TrackA.obstrucle_list[i].m_x + TrackA.obstrucle_list[i].m_length  + t_car.m_length > game_arena.m_track_x )
								{
									t_car.m_x -= t_car.m_stats.m_speed/SpeedMultiplier;
								}
								else
								{
									t_car.m_x += t_car.m_stats.m_speed/SpeedMultiplier;
								}
							}
							else
							{
								if( TrackA.obstrucle_list[i].m_x - t_car.m_length > 0 )
								{
									t_car.m_x -= t_car.m_stats.m_speed/SpeedMultiplier;
								}
								else
								{
									t_car.m_x += t_car.m_stats.m_speed/SpeedMultiplier;
								}
							}
						}
					}
				}
				
				
				// A bot less than one car height ahead of the player that overlaps it sideways
				// loses 1 health per frame, and crashes when its health is 0.
				int front_diff = t_car.m_y - cars[first_person_car].m_y; 
				if( front_diff > 0 && front_diff < t_car.m_height  )
				{
					if( cars[first_person_car].m_x + cars[first_person_car].m_length > t_car.m_x && t_car.m_x + t_car.m_length > cars[first_person_car].m_x )
					{
						if( t_car.m_health > 0  )
						{
							t_car.m_show_health = HealthDisplayTime;
							t_car.m_health--;
						}
						else
						{
							t_car.m_stats.m_speed = 0;
							t_car.crash = 1;
							t_car.show_message = 50;
							t_car.Message = "Car " + t_car.m_id +" crashed";
							t_car.m_message_color = Color.WHITE;

							TrackA.m_Racers_Left--;

						}
					}
				}
				
				

				// Bots steer around other cars the same way, looking from one car height behind to
				// 300 minus one car height ahead.
				for(int i=0;i<TrackA.m_Total_Racers;i++)
				{
					
					if( cars[i].m_id != t_car.m_id ){
						
						int CarReflectGap = 300;
						int diff = cars[i].m_y - t_car.m_y + t_car.m_height ;
				
						if( diff >= 0 && diff <= CarReflectGap  )
						{
							if( cars[i].m_x + cars[i].m_length > t_car.m_x && t_car.m_x + t_car.m_length > cars[i].m_x )
							{
								if( t_car.m_x > cars[i].m_x )
								{
									if( cars[i].m_x + cars[i].m_length + t_car.m_length > game_arena.m_track_x )
									{
										t_car.m_x -= t_car.m_stats.m_speed/SpeedMultiplier;
									}
									else
									{
										t_car.m_x += t_car.m_stats.m_speed/SpeedMultiplier;
									}
								}
								else
								{
									if( cars[i].m_x - t_car.m_length > 0 )
									{
										t_car.m_x -= t_car.m_stats.m_speed/SpeedMultiplier;
									}
									else
									{
										t_car.m_x += t_car.m_stats.m_speed/SpeedMultiplier;
									}
								}
							}
						}
					}
				}

				
				// Collision: an obstacle whose band covers the bot's y, or the bot leaving the
				// road, costs 1 health per frame and clamps the bot back onto the road. At 0
				// health the bot crashes and m_Racers_Left drops.
				for(int i=0;i<TrackA.m_TotalObstrucles;i++)
				{
					
					int diff = TrackA.obstrucle_list[i].m_y - t_car.m_y;
					
					if( diff >= 0 && diff < TrackA.obstrucle_list[i].m_height )
					{
						if( ( TrackA.obstrucle_list[i].m_x + TrackA.obstrucle_list[i].m_length > t_car.m_x && t_car.m_x + t_car.m_length > TrackA.obstrucle_list[i].m_x ) || t_car.m_x < 0 || t_car.m_x > game_arena.m_track_x - t_car.m_length )
						{
							if( t_car.m_stats.m_distance > MinimumCrashDistance)
							{
								if( t_car.m_health > 0 )
								{
									t_car.m_show_health = HealthDisplayTime;
									t_car.m_health--;
									
									if( t_car.m_x < 0)
									{
										t_car.m_x = 0;
									}
									
									if( t_car.m_x > game_arena.m_track_x - t_car.m_length)
									{
										t_car.m_x = game_arena.m_track_x - t_car.m_length;
									}
								}
								else
								{
									t_car.m_stats.m_speed = 0;
									t_car.crash = 1;
									t_car.show_message = 50;
									t_car.Message = "Car " + t_car.m_id +" crashed"; 
									t_car.m_message_color = Color.WHITE;

									TrackA.m_Racers_Left--;
								}
							}
							
						}
					}
				}

				// Bullet hits use the same band and overlap test as obstacles, but only in
				// ELIMINATOR. Bullets already showing their blast are skipped, so each bullet hits
				// once.
				if( TrackA.m_race_type == RaceType.ELIMINATOR )
				{
					for(int i=0;i<cars[first_person_car].m_total_bullets;i++)
					{
						if( cars[first_person_car].m_bullets[i].m_show == true && cars[first_person_car].m_bullets[i].m_show_blast == 0)
						{
						
							int diff = cars[first_person_car].m_bullets[i].m_y - t_car.m_y;
							
							if( diff >= 0 && diff < cars[first_person_car].m_bullets[i].m_height )
							{
								if( ( cars[first_person_car].m_bullets[i].m_x + cars[first_person_car].m_bullets[i].m_length > t_car.m_x && t_car.m_x + t_car.m_length > cars[first_person_car].m_bullets[i].m_x ) || t_car.m_x < 0 || t_car.m_x > game_arena.m_track_x - t_car.m_length )
								{
									if( t_car.m_stats.m_distance > MinimumCrashDistance)
									{
										if( t_car.m_health > 0 )
										{
											t_car.m_show_health = HealthDisplayTime;
											// Damage is the player's level-scaled
											// m_bullet_power, then clamped at 0 so the bar width
											// never goes negative.
											t_car.m_health -= cars[first_person_car].m_bullet_power;
											
											if( t_car.m_health < 0 )
											{
												t_car.m_health = 0;
											}
											
											if( t_car.m_x < 0)
											{
												t_car.m_x = 0;
											}
											
											if( t_car.m_x > game_arena.m_track_x - t_car.m_length)
											{
												t_car.m_x = game_arena.m_track_x - t_car.m_length;
											}
										}
										else
										{
											t_car.m_stats.m_speed = 0;
											t_car.crash = 1;
											t_car.show_message = 50;
											t_car.Message = "Car " + t_car.m_id +" crashed"; 
											t_car.m_message_color = Color.WHITE;
											TrackA.m_Racers_Left--;
										}
										
										// A hit stops the bullet and starts its 20-frame blast.
										cars[first_person_car].m_bullets[i].m_speed = 0;
										cars[first_person_car].m_bullets[i].m_show_blast = 20;
									}
								}
							}
						}
					}
				}
			}
		}
		
		/**
		 * Shows the level and the start countdown divided by 10 in the middle of the road.
		 */
		void ShowStartMessage(Canvas canvas)
		{
			paint.setColor(Color.WHITE);
			String text = "Level " + TrackA.m_level + " Start " + TrackA.m_show_start_flag_message/10; 
			int TextSize = 60;
			paint.setTextSize(TextSize);
			
			int TextX = game_arena.m_track_x/4;
			
			canvas.drawText(text,0, text.length(), TextX, game_arena.m_track_y/2, paint);
		}
		
		/**
		 * Places the text so it ends roughly an eighth of the road width from the right edge,
		 * estimating half the text size per character. "Car 3 crashed" at size 50 on a 925-wide
		 * track starts at 925 - 325 - 115 = 485.
		 */
		void ShowMessage(String text, Canvas canvas, int color, int PosY)
		{
			paint.setColor(Color.WHITE);
			int TextSize = 50;
			
			paint.setTextSize(TextSize);
			
			int TextX = game_arena.m_track_x - text.length()*TextSize/2 - game_arena.m_track_x/8;
			
			canvas.drawText(text,0, text.length(), TextX, PosY, paint);
		}
		
		/**
		 * Moves a bot sideways first, then converts track y to screen y relative to the player,
		 * draws the car with its message and health bar, and counts their timers down. The
		 * player's own top edge lands at track_y minus Viewer_Car_Pos.
		 */
		void DrawCar(car t_car, Canvas canvas, int pos_x, int pos_y)
		{
			if( t_car.m_id != cars[first_person_car].m_id)
			{
				AdjustCarXPos(t_car);
			}
			
			if( t_car.m_id == cars[first_person_car].m_id)
			{
			}
			
			t_car.m_total_distance_covered += t_car.m_stats.m_speed;
			
			// The player's screen offset grows with speed: a base of 240 plus a speed of 60 gives
			// 300, so on a 1920-tall track the player is drawn at 1620, and higher up the faster
			// it goes.
			game_arena.Viewer_Car_Pos = game_arena.m_DefaultFirstPersonPosY+ cars[first_person_car].m_stats.m_speed*3/SpeedMultiplier;
			
			// convert track position to screen position relative to the player's car
			int rel_y = t_car.m_y - cars[first_person_car].m_y + game_arena.Viewer_Car_Pos ;
			rel_y = game_arena.m_track_y - rel_y;
			
			t_car.m_rect.set(t_car.m_x, rel_y, t_car.m_x+ t_car.m_length, t_car.m_height+ rel_y);
			
			if( t_car.show_car == 1)
			{
				canvas.drawBitmap(t_car.m_map, null, t_car.m_rect, null);
			}
			
			
			if( t_car.show_message > 0 )
			{
				ShowMessage( t_car.Message, canvas, t_car.m_message_color, t_car.MessagePos);
				
				t_car.show_message--;
			}
			
			if (t_car.m_show_health > 0)
			{
				int BlinkTime = 4;
				

				// While the health bar shows, the car is hidden whenever m_show_health/4 is even,
				// so it flickers 4 frames at a time.
				if( ((t_car.m_show_health/BlinkTime)%2) == 0)
				{
					t_car.show_car = 0;
				}
				else
				{
					t_car.show_car = 1;
				}

				paint.setColor(Color.WHITE);
				int health_width = t_car.m_length*2;
				int health_height = 10;
				
				Rect health_bg = new Rect(t_car.m_x, rel_y-health_height, t_car.m_x+health_width, rel_y);
				

				if( t_car.crash == 0 )
				{
					canvas.drawRect(health_bg, paint);
				}

				// At full health the bar is twice the car length. Health 20 with length 108 gives
				// 20*2*108/30 = 144 pixels, drawn green above 15 and red at or below.
				health_width = (t_car.m_health*2)*t_car.m_length/CarMaxHealth;

				if( t_car.m_health > CarMaxHealth/2 )
				{
					paint.setColor(Color.GREEN);
				}
				else{
					paint.setColor(Color.RED);
				}
				
				Rect health_bar = new Rect(t_car.m_x, rel_y-health_height, t_car.m_x+health_width, rel_y);

				canvas.drawRect(health_bar, paint);
				
				
				t_car.m_show_health--;
			}

			// Makes the car visible again once the timer has run down.
			if( t_car.m_show_health <= 1)
			{
				t_car.show_car = 1;
			}
				
		}
		
		/**
		 * Draws every racer and counts the others that are ahead of the player or have finished; 3
		 * such cars give position 4. The position stops changing once the player completes the
		 * race.
		 */
		void DrawCars(Canvas canvas)
		{
			int rank = 0;
			
			
			for(int i=0;i<TrackA.m_Total_Racers;i++){
				
				DrawCar(cars[i],canvas, 100,300);
				if( i != first_person_car ){
					if( cars[i].m_y > cars[first_person_car].m_y || cars[i].race_complete == 1)
					{
						rank++;
					}
				}
			}
			
			if( cars[first_person_car].race_complete != 1 )
			{
				cars[first_person_car].m_stats.m_rank = rank + 1;
			}
		}
		
		/**
		 * Moves nothing while the help shows or the start countdown runs. After that, every car
		 * still racing advances speed/3 track units and adds its speed to m_distance.
		 */
		void AdjustCarPos(Canvas canvas)
		{
			
			if( TrackA.help_menu_showing <= 0 )
			{
				if( cars[first_person_car].m_stats.m_speed < MinBotSpeed)
				{
				}
			
				if( TrackA.m_show_start_flag_message > 0)
				{
					ShowStartMessage(canvas);
					TrackA.m_show_start_flag_message--;
				}
				else{
					for(int i=0;i<TrackA.m_Total_Racers;i++)
					{
						
						if( cars[i].crash != 1 && cars[i].race_complete != 1 )
						{
							cars[i].m_y= cars[i].m_y+cars[i].m_stats.m_speed/SpeedMultiplier;
							cars[i].m_stats.m_distance += cars[i].m_stats.m_speed;
						}
					}
				}
			}
		}
		
		/**
		 * Side panel stats at the positions set by FitButtonsInView; "Mile Left" is TotalDistance
		 * minus the player's m_distance.
		 */
		void DrawStats(Canvas canvas)
		{
			String speed_text = String.valueOf(cars[first_person_car].m_stats.m_speed);
			
			paint.setColor(Color.BLUE);
			paint.setTextSize(game_stats.m_text_size);
			canvas.drawText("Speed",0, 5, game_stats.m_speed_x, game_stats.m_speed_y, paint);
			canvas.drawText(speed_text,0, speed_text.length(), game_stats.m_speed_x, game_stats.m_speed_y + game_stats.m_gap, paint);
			
			paint.setColor(Color.BLUE);
			paint.setTextSize(game_stats.m_text_size);
			canvas.drawText("Gear", game_stats.m_gear_x, game_stats.m_gear_y, paint);
			String stat_text = String.valueOf(cars[first_person_car].m_stats.m_gear);
			canvas.drawText(stat_text,0, stat_text.length(), game_stats.m_gear_x, game_stats.m_gear_y + game_stats.m_gap, paint);

			paint.setColor(Color.BLUE);
			paint.setTextSize(game_stats.m_text_size);
			canvas.drawText("Position", game_stats.m_rank_x, game_stats.m_rank_y, paint);
			stat_text = String.valueOf(cars[first_person_car].m_stats.m_rank);
			canvas.drawText(stat_text,0, stat_text.length(), game_stats.m_rank_x, game_stats.m_rank_y + game_stats.m_gap, paint);

			paint.setColor(Color.BLUE);
			paint.setTextSize(game_stats.m_text_size);
			canvas.drawText("Diesel", game_stats.m_diesel_x, game_stats.m_diesel_y, paint);
			stat_text = "FULL";
			canvas.drawText(stat_text,0, String.valueOf(cars[first_person_car].m_stats.m_diesel).length(), game_stats.m_diesel_x, game_stats.m_diesel_y + game_stats.m_gap, paint);

			paint.setColor(Color.BLUE);
			paint.setTextSize(game_stats.m_text_size);
			canvas.drawText("Mile Left", game_stats.m_distance_x, game_stats.m_distance_y, paint);
			stat_text = String.valueOf(TrackA.TotalDistance - cars[first_person_car].m_stats.m_distance);
			canvas.drawText(stat_text,0, stat_text.length(), game_stats.m_distance_x, game_stats.m_distance_y + game_stats.m_gap, paint);

		}
		
		/**
		 * DRAG qualifies a finished race in the top 3; ELIMINATOR qualifies when the player has
		 * finished with at most one racer left. Sets m_qualified when it returns true.
		 */
		public Boolean IsQualified()
		{
			Boolean ret = false;
			
			if( TrackA.m_race_type == RaceType.DRAG)
			{
				if( cars[first_person_car].m_stats.m_rank <= 3 )
				{
					if( cars[first_person_car].race_complete == 1)
					{
						cars[first_person_car].m_qualified = 1; 
						ret = true;
					}
				}
			}
			else if( TrackA.m_race_type == RaceType.ELIMINATOR )
			{
				if( TrackA.m_Racers_Left <= 1)
				{
					if( cars[first_person_car].race_complete == 1 )
					{
						cars[first_person_car].m_qualified = 1;
						ret = true;
					}
				}
			}
			
			return ret;
		}
		
		/**
		 * Marks the player's race complete: in DRAG on reaching DefaultTrackDistance, and in
		 * ELIMINATOR and SURVIVOR when at most one racer is left. drawtrack calls it before
		 * IsQualified, so qualification sees the flag in the same frame.
		 */
		public Boolean IsRaceComplete()
		{
			Boolean ret = false;
			if( TrackA.m_race_type == RaceType.DRAG )
			{
				if( cars[first_person_car].race_complete == 0 ){
					if( cars[first_person_car].m_y >= DefaultTrackDistance ){
						cars[first_person_car].race_complete = 1;
						cars[first_person_car].show_message = 50;
						cars[first_person_car].MessagePos = game_arena.m_track_y/4;
						cars[first_person_car].Message = "Preparing Next Level";
						
						ret = true;
					}
				}
			}
			else if( TrackA.m_race_type == RaceType.ELIMINATOR )
			{
				if( cars[first_person_car].race_complete == 0 && TrackA.m_Racers_Left <= 1 )
				{
					cars[first_person_car].race_complete = 1;
					cars[first_person_car].MessagePos = game_arena.m_track_y/4;
					cars[first_person_car].show_message = 50;
					cars[first_person_car].Message = "Preparing Next Level";
					
					ret = true;
				}
			}
			else if( TrackA.m_race_type == RaceType.SURVIVOR )
			{
				if( TrackA.m_Racers_Left <= 1 )
				{
					cars[first_person_car].race_complete = 1;
					cars[first_person_car].MessagePos = game_arena.m_track_y/4;
					cars[first_person_car].show_message = 50;
					cars[first_person_car].Message = "... MISSION ACCOMPLISHED ...";
					
					ret = true;
				}
			}
			
			return ret;
		}
		
		/**
		 * Runs every frame after a qualifying finish. Once the 50-frame message is over, it picks
		 * the next road, records the finished level, raises the level and rebuilds the cars and
		 * obstacles.
		 */
		public void PrepareNextLevel()
		{
			// wait until the completion message is gone
			if( cars[first_person_car].show_message <= 0)
			{
				pause = 0;
				TrackA.m_Current_Road++;
				if( TrackA.m_Current_Road >= TrackA.m_TotalRoadMap )
				{
					TrackA.m_Current_Road = 0;
				}
						
				// The level is recorded before it is incremented, so it holds the level just
				// finished.
				cars[first_person_car].m_highest_level_completed = TrackA.m_level;
				TrackA.m_level++;
				TrackA.SetAreaMap();
				do_reset();
				create_track(game_arena.m_track_x, game_arena.m_track_y);
			}
		}
			
		
		
		/**
		 * Checks completion and qualification first: an unqualified finish sets the crash flag,
		 * switches to FINISH and draws that screen instead of the race. It then draws the
		 * obstacles and handles the player's collisions with them.
		 */
		public void drawtrack(Canvas canvas){
			
			if( pause == 1)
			{
			}
			
			
			IsRaceComplete();
			IsQualified();
			
			if( cars[first_person_car].race_complete == 1)
			{
				if( cars[first_person_car].m_qualified != 1)
				{
					cars[first_person_car].crash = 1;
					CurrentMenu = Menu.FINISH;
					game_over_menu.ShowScreen(canvas, paint);
					
					return;
				}
				
				PrepareNextLevel();
			}
			
			if( cars[first_person_car].crash == 1)
			{
				if( cars[first_person_car].show_message == 0)
				{
					CurrentMenu = Menu.FINISH;
					game_over_menu.ShowScreen(canvas, paint);
				}
			}
						
			cars[first_person_car].m_stats.m_distance = cars[first_person_car].m_stats.m_distance + cars[first_person_car].m_stats.m_speed;
			
			for(int i=0;i<TrackA.m_TotalObstrucles;i++)
			{
				
				int rel_y = TrackA.obstrucle_list[i].m_y - cars[first_person_car].m_y + game_arena.Viewer_Car_Pos;
				rel_y = game_arena.m_track_y - rel_y;
				
				// Obstacles whose top edge is below the bottom of the road are skipped; those far
				// ahead are drawn at negative y, outside the canvas.
				if( rel_y <= game_arena.m_track_y )
				{
					TrackA.obstrucle_list[i].m_rect.set(TrackA.obstrucle_list[i].m_x, rel_y, TrackA.obstrucle_list[i].m_x+ TrackA.obstrucle_list[i].m_length, TrackA.obstrucle_list[i].m_height+ rel_y);
					canvas.drawBitmap(TrackA.obstrucle_list[i].m_map, null,TrackA.obstrucle_list[i].m_rect , null);	
					
					int diff = TrackA.obstrucle_list[i].m_y - cars[first_person_car].m_y;
					if( diff >= 0 && diff < cars[first_person_car].m_height  )
					{
						if( TrackA.obstrucle_list[i].m_x + TrackA.obstrucle_list[i].m_length > cars[first_person_car].m_x && cars[first_person_car].m_x + cars[first_person_car].m_length > TrackA.obstrucle_list[i].m_x )
						{
							// A hit costs 1 health, halves the speed and pushes the car sideways
							// by half the obstacle width, away from the obstacle, doubling back if
							// that leaves the road. With an obstacle 154 wide the push is 77; if
							// moving left would pass 0, the car ends 77 to the right instead.
							if( cars[first_person_car].m_health > 0  )
							{
								cars[first_person_car].m_health--;
								
								cars[first_person_car].m_stats.m_speed = cars[first_person_car].m_stats.m_speed/2;
									
								if( cars[first_person_car].m_stats.m_speed < 0)
								{
									cars[first_person_car].m_stats.m_speed = 0;
								}
								
								cars[first_person_car].m_show_health = HealthDisplayTime;

								// push the car sideways away from the obstacle
								int CarCrashDrag =  TrackA.obstrucle_list[i].m_length/2; 
								
								if( TrackA.obstrucle_list[i].m_x >= cars[first_person_car].m_x)
								{
									cars[first_person_car].m_x= cars[first_person_car].m_x-CarCrashDrag;
									
									if( cars[first_person_car].m_x < 0)
									{
										cars[first_person_car].m_x= cars[first_person_car].m_x+CarCrashDrag*2;
									}
								}
								else
								{
									cars[first_person_car].m_x= cars[first_person_car].m_x+CarCrashDrag;
									
									if( cars[first_person_car].m_x >= game_arena.m_track_x - cars[first_person_car].m_length)
									{
										cars[first_person_car].m_x= cars[first_person_car].m_x-CarCrashDrag*2;
									}
								}
							}
							else
							{
								// At zero health the player crashes with an empty 30-frame
								// message; once that counter reaches 0, the check near the top of
								// this method switches to FINISH.
								if( cars[first_person_car].crash == 0 )
								{
									cars[first_person_car].crash = 1;
									cars[first_person_car].Message = ""; 
									cars[first_person_car].show_message = 30;
								}
							}
						}
					}
					
					
					
				}
			}
		}
		
		/**
		 * Fills the side panel, scrolls two copies of the road by the player's y, and draws the
		 * finish and start strips.
		 */
		void DrawArena(Canvas canvas)
		{
			Rect rect = new Rect();
			rect.set(0, 0, game_arena.m_base_x, game_arena.m_base_y);

			paint.setColor(Color.DKGRAY );
			
			rect.set(game_arena.m_control_x, 0, game_arena.m_base_x, game_arena.m_track_y);
			paint.setColor(Color.GREEN);
			
			canvas.drawRect(rect, paint);
			canvas.drawBitmap(game_arena.m_stats_map, null, rect, null);
			
			// the road image is drawn twice to scroll seamlessly
			int rel_y = cars[first_person_car].m_y % game_arena.m_track_y;
			
			// With m_y 2500 on a 1920-tall track, rel_y is 580: one copy spans -1340 to 580 and
			// the other 580 to 2500.
			rect.set(0, -game_arena.m_track_y+rel_y, game_arena.m_track_x, rel_y);
			canvas.drawBitmap(TrackA.m_road_map, null, rect, null);

			rect.set(0, rel_y, game_arena.m_track_x,   game_arena.m_track_y+rel_y);
			canvas.drawBitmap(TrackA.m_road_map, null, rect, null);
			
			int finish_width = 200;
			
			// The finish strip's bottom edge reaches the bottom of the road when the player's m_y
			// equals TotalDistance.
			int y = cars[first_person_car].m_y - TrackA.TotalDistance + game_arena.m_track_y;

			rect.set(0, y-finish_width, game_arena.m_track_x, y);
			canvas.drawBitmap(TrackA.m_finish_map, null, rect, null);

			// the start strip, relative to the player's own start position
			y = cars[first_person_car].m_y - cars[first_person_car].m_StartPos + game_arena.m_track_y*3/4;

			rect.set(0, y-finish_width, game_arena.m_track_x, y);
			canvas.drawBitmap(TrackA.m_finish_map, null, rect, null);

		}
		
		/**
		 * Measures the text at size 48 and scales the size linearly to the wanted width: text 300
		 * pixels wide at size 48 needs size 96 to fill 600 pixels.
		 */
		private void setTextSizeForWidth(Paint paint, float desiredWidth,String text) {
			
		    final float testTextSize = 48f;
		    paint.setTextSize(testTextSize);
		    Rect bounds = new Rect(10,100,100,200);
		    paint.getTextBounds(text, 0, text.length(), bounds);
		    float desiredTextSize = testTextSize * desiredWidth / bounds.width();
		    paint.setTextSize(desiredTextSize);
		}
		
		/**
		 * Frame loop: lays everything out on the first frame, dispatches touches while do_event is
		 * positive, draws the current menu, posts the canvas, then sleeps so that a frame takes at
		 * least 20 ms. A frame that took 12 ms sleeps 8.
		 */
		@Override
		public void run() {
			while (running) {
				long beginTime = System.currentTimeMillis();
				if(holder.getSurface().isValid()) {
					Canvas canvas = holder.lockCanvas();
					
					if (canvas != null)
					{
						// Layout needs the real canvas size, which is known only once a canvas can
						// be locked.
						if( init_done == 0 )
						{
							FitArenaInView(canvas.getWidth(), canvas.getHeight());
							FitButtonsInView(canvas.getWidth(), canvas.getHeight());
							init_done = 1;
						}
						
						Rect rect = new Rect();
						
						rect.set(10, 100, touch_x, 500);
						
						paint.setColor( Color.BLACK);
						
						if( do_event > 0 )
						{
							IsButtonPressed(touch_x, touch_y);
						}
						else
						{
							// With no pending touch, the player's car angle returns to 0.
							cars[first_person_car].angle = 0;
						}
						
						// Separate ifs rather than else-ifs let a menu switched earlier in this
						// frame also draw in this frame, such as FINISH after drawtrack ends a
						// race.
						if( CurrentMenu == Menu.KEYBOARD )
						{

							keyboard_menu.ShowScreen(canvas,paint);
						}
						
						if( CurrentMenu == Menu.MAIN )
						{

							main_menu.ShowScreen(canvas,paint);
						}
						
						if( CurrentMenu == Menu.STATS_UPDATE_PROGRESS )
						{
							stats_update_menu.ShowScreen(canvas,paint);
						}
						
						if( CurrentMenu == Menu.PUBLISH_STATS_MENU )
						{
							publish_stats_menu.ShowScreen(canvas,paint);
						}
						
													
						if( CurrentMenu == Menu.SHOW_INFO_MENU )
						{
							show_info_menu.ShowScreen(canvas,paint);
						}
						
						if( CurrentMenu == Menu.TOP_STATS_MENU )
						{

							top_stats_menu.ShowScreen(canvas,paint);
						}
						
						if( CurrentMenu == Menu.GAME )
						{

							if( cars[first_person_car].crash != 0 && cars[first_person_car].show_message < 0 )
							{
								CurrentMenu = Menu.FINISH;
							}
							else
							{
							
								// Order matters: road first, then bullets and cars over it, then
								// obstacles and collision checks, HUD and mini map, movement for
								// the next frame, and overlay buttons and help on top.
								DrawArena(canvas);
								
								for(int i=0;i<cars[first_person_car].m_total_bullets;i++)
								{
									cars[first_person_car].m_bullets[i].ShowBullet(canvas,paint);
								}
								
								DrawCars(canvas);
								drawtrack(canvas);
								
								ShowTopStats(canvas);
								
								ShowPlayersPos(canvas);
								AdjustCarPos(canvas);

								game_menu.ShowScreen(canvas,paint);
								
								ShowStartHelp(canvas);
								
								TimerExpires--;
							}
						}
						
						if( CurrentMenu == Menu.FINISH )
						{
							pause = 1;
							game_over_menu.ShowScreen(canvas, paint);
						}
						
						holder.unlockCanvasAndPost(canvas);

						// Sleep for a few millisecond
						long timeDiff = System.currentTimeMillis() - beginTime;
						int sleepTime = (int) (20 - timeDiff);
						
						if (sleepTime > 0) {
							try {
								Thread.sleep(sleepTime);
							} catch (InterruptedException e) {
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Lays out one race: 100 obstacles, each a sixth of the road wide and a seventh of it tall,
	 * placed from y 1000 onward at random x. The gap is 800 minus 20 per level, floored at two car
	 * heights plus one obstacle height. On a 925x1920 road with 192-tall cars the floor is 658, so
	 * level 1 gives 780 and level 8 would give 640 but gets 658. The finish lies just past the
	 * last obstacle, 1000 plus 100 gaps away.
	 */
	void create_track(int track_width,int track_length)
	{
		
		int MinimuObstrucleGap;
		int obs_pos_x = 0;
		int posy = 1000;
		int obs_x = track_width/6;
		int obs_y = track_length/7;
		
		int side_stone_size_x = track_width/20;
		int side_stone_size_y = track_length/20;
		
		// The player's default screen offset is an eighth of the road height, 240 on a 1920-tall
		// road.
		game_arena.m_DefaultFirstPersonPosY	= track_length/8;
		
		MinimuObstrucleGap = cars[first_person_car].m_height*2 + obs_y; 
		
		int Stage_Level = TrackA.m_level;
		
		if( Stage_Level > MAX_DIFFICULTY_LEVEL)
		{
			Stage_Level = MAX_DIFFICULTY_LEVEL;
		}
		
		// obstacles get closer together as the level rises
		int Obstrucle_gap = MAX_OBSTRUCLE_GAP - Stage_Level*20;
		
		if( Obstrucle_gap <  MinimuObstrucleGap)
		{
			Obstrucle_gap = MinimuObstrucleGap;
		}

		TrackA.m_ObstrucleGap = Obstrucle_gap;
		
		TrackA.m_road_rect.set(0, 0, game_arena.m_track_x, game_arena.m_track_y);
		
		posy = 1000;
		
		for(int i=0;i<TrackA.m_TotalObstrucles;i++)
		{
			Random rand = new Random();
			
			// nextInt excludes its bound, so an obstacle never sticks out past the right edge of
			// the road.
			obs_pos_x = rand.nextInt(track_width - obs_x);
			
			TrackA.obstrucle_list[i].m_height = obs_y;
			TrackA.obstrucle_list[i].m_length = obs_x;
			TrackA.obstrucle_list[i].m_rect = new Rect();
			TrackA.obstrucle_list[i].m_x = obs_pos_x;
			TrackA.obstrucle_list[i].m_y = posy;
			
			TrackA.obstrucle_list[i].m_type = 0;

			posy += Obstrucle_gap;
		}
		
		// The drag finish test and the mini map both read DefaultTrackDistance.
		DefaultTrackDistance  = posy;
		TrackA.TotalDistance = DefaultTrackDistance;
		TrackA.obstrucle_size_y = obs_y;
		TrackA.obstrucle_size_x = obs_x;
		
		TrackA.m_side_x = side_stone_size_x;
		TrackA.m_side_y = side_stone_size_y;
		
		MaxTrackRight = MaxTrackRight;
		MaxTrackLeft = MaxTrackLeft;
	}

	/**
	 * Resets all racers for a new race. ELIMINATOR uses only cars 0 and 1, the player and the god
	 * car, while DRAG uses all 10. Bots line up behind the player two car heights apart, alternate
	 * left and right of the track's quarter line, and get start speeds that rise with index; then
	 * every racer's health and speed are scaled by the capped level.
	 */
	void do_reset()
	{
		TrackA.m_Total_Racers = TotalCars;
		
		if( TrackA.m_race_type == RaceType.ELIMINATOR)
		{
			TrackA.m_Total_Racers = 2;
		}
		
		if( TrackA.m_race_type == RaceType.DRAG)
		{
			TrackA.m_Total_Racers = TotalCars;
		}
		
		cars[first_person_car].m_y = 0;
		
		TrackA.m_Racers_Left = TrackA.m_Total_Racers;
		
		for(int i=0;i<TrackA.m_Total_Racers;i++){
			// With 10 racers and 192-tall cars, car 1 starts at -3072 and car 9 at 0, level with
			// the player.
			cars[i].m_y = (TrackA.m_Total_Racers-i-1)*(-2)*cars[i].m_height + cars[first_person_car].m_y;
			cars[i].m_stats.m_distance = 0;
			
			Random rand = new Random();

			// With 10 racers, cars 0 to 3 would get 12 to 48, below 60, so they draw a random
			// speed from 60 to 119 instead; car 4 gets 60 and car 9 gets 120.
			int start_speed = (i+1)*MaxBotSpeed/TrackA.m_Total_Racers;
			
			if( start_speed < MinBotSpeed)
			{
				start_speed = rand.nextInt(MaxBotSpeed-MinBotSpeed)+MinBotSpeed;
			}
			
			int car_span = cars[i].m_length*2;
			
			cars[i].crash = 0;
			cars[i].show_message = 0;
			
			if( i%2 == 0)
			{
				cars[i].m_x = game_arena.m_track_x/4 - cars[i].m_length;
			}
			else
			{
				cars[i].m_x = game_arena.m_track_x/4 + cars[i].m_length;
			}
			
			cars[i].m_StartPos	= cars[i].m_y;
			// Finish offsets cycle every 4 cars: 200, then 200 plus 1.5, 3 and 4.5 car heights.
			cars[i].m_EndPos = ((i%4)*3*cars[i].m_height/2 + 200);
			
			cars[i].m_stats.m_speed= start_speed;
			cars[i].m_stats.m_distance= 0;
			cars[i].race_complete = 0;
			
			// Messages are stacked 50 pixels apart per car so they do not overlap.
			cars[i].MessagePos = i*50 + 100;
			
			cars[i].m_health = 0;
			cars[i].race_complete = 0;
			cars[i].m_qualified = 0;
			cars[i].m_car_color = cars[i].m_car_ori_color;
		}

		TrackA.m_show_start_flag_message = 50;
		
		// The god car and the player get their speeds before the level boost below, so they end at
		// 120 + 3*level and 30 + 3*level.
		cars[GodCar].m_stats.m_speed= MaxBotSpeed;
		cars[GodCar].m_health = CarMaxHealth;

		cars[first_person_car].m_y = 0;
		cars[first_person_car].m_x = game_arena.m_track_x/2;

		cars[first_person_car].m_stats.m_speed= MinBotSpeed/2;
		cars[first_person_car].m_stats.m_distance= 0;
		cars[first_person_car].m_health = CarMaxHealth;
		
		cars[GodCar].m_StartPos = cars[first_person_car].m_y;
		cars[first_person_car].m_StartPos = cars[first_person_car].m_y;
		
		int Stage_Level = TrackA.m_level;
		
		if( Stage_Level > MAX_DIFFICULTY_LEVEL)
		{
			Stage_Level = MAX_DIFFICULTY_LEVEL;
		}
		
		for(int i=0;i<TrackA.m_Total_Racers;i++)
		{
			// Bots get health equal to the level, capped at 30.
			cars[i].m_health = Stage_Level;

			if( cars[i].m_health > CarMaxHealth )
			{
				cars[i].m_health	= CarMaxHealth;
			}
			
			cars[i].m_stats.m_speed += SpeedMultiplier*Stage_Level;
		}
	
		// The god car gets twice the level, also capped at 30.
		cars[GodCar].m_health = Stage_Level*2;
		if( cars[GodCar].m_health > CarMaxHealth )
		{
			cars[GodCar].m_health = CarMaxHealth;
		}
	
		// This is a quarter of the god car's health, rounded up so that four bullets take it all.
		// Level 10 gives 20/4 = 5, level 1 gives 1.
		cars[first_person_car].m_bullet_power = (cars[GodCar].m_health + GOD_CAR_BULLET_NEEDED - 1)/GOD_CAR_BULLET_NEEDED;
		// Player health drops as the level rises, with a floor of 5: level 10 gives 20, and level
		// 28 gives 2, which is raised to 5.
		cars[first_person_car].m_health = CarMaxHealth - Stage_Level;
		
		if( TrackA.m_race_type == RaceType.ELIMINATOR)
		{
		
		}
		
		int MinMyHealth = 5;
		
		if( cars[first_person_car].m_health < MinMyHealth)
		{
			cars[first_person_car].m_health = MinMyHealth;
		}

	}
	
	/**
	 * CreateCars runs once per activity instance.
	 */
	void CreateButtons()
	{
		if( init == 0)
		{
			CreateCars();
			init = 1;
		}
	}

	/**
	 * Creates the 10 cars with ids 1 to 10, one more than their index; the "Car N" messages print
	 * the id. Only the player gets bullets, 8 of them. do_reset runs here before layout, while car
	 * sizes are still 0; FitButtonsInView and the first race start set them properly.
	 */
	void CreateCars()
	{
		int id = 1;
		for(int i=0;i<TotalCars;i++){
			
			Random rand = new Random();

			// Speeds here are i*120/10, floored at 60; do_reset replaces them.
			int maxSpeed = MaxBotSpeed*i/TotalCars;
			
			if( maxSpeed < MinBotSpeed )
			{
				maxSpeed =  MinBotSpeed;
			}

			int bot_speed = maxSpeed;
			  
			int pos = 	rand.nextInt(400);
			cars[i] = new car("", pos, bot_speed);	

			cars[i].m_id = id;
			id++;
			cars[i].m_y = TotalCars*200-i*200;

		}
		
		cars[first_person_car].m_stats.m_speed= MinBotSpeed/2;
		
		int total_bullets = 8; 
		cars[first_person_car].m_total_bullets = total_bullets;
		cars[first_person_car].m_bullets = new bullet[total_bullets];
		
		for(int i=0;i<total_bullets;i++)
		{
			cars[first_person_car].m_bullets[i] = new bullet();
		}
		
		cars[GodCar].m_stats.m_speed= MaxBotSpeed;
		
		do_reset();

	}
	
	
	/**
	 * Applies one event code according to CurrentMenu. The menu branches act only while
	 * do_single_event is set and then clear it, so a press acts once. The final branch handles
	 * race controls and steering, which repeat every frame until do_event counts down.
	 */
	void do_button_event(int event_type)
	{
		if( do_single_event > 0 && CurrentMenu == Menu.KEYBOARD )
		{
			do_single_event = 0;
			
			// the first 26 buttons are letters
			if( event_type < 26 && keyboard_menu.m_current_text.length() < MAX_KEYBOARD_STRING_LEN-1 )
			{
				keyboard_menu.m_current_text = keyboard_menu.m_current_text + keyboard_menu.m_buttons[event_type].m_text;
			}
			else
			{
				// For key indices 26 and above, the key's label decides the action.
				if( keyboard_menu.m_buttons[event_type].m_text .compareTo("space") == 0 && keyboard_menu.m_current_text.length() < MAX_KEYBOARD_STRING_LEN -1)
				{
					keyboard_menu.m_current_text = keyboard_menu.m_current_text + " ";
				}
				
				if( keyboard_menu.m_buttons[event_type].m_text.compareTo("del") == 0)
				{
					int len = keyboard_menu.m_current_text.length();
					
					if( len > 0)
					{
						keyboard_menu.m_current_text = keyboard_menu.m_current_text.substring(0, len-1);
					}
				}
				
				// enter copies the typed text into m_text_ref, pads the rest with '#', writes '\0'
				// into the last slot and returns to m_last_menu. Typing "bob" leaves b, o, b, then
				// 16 '#' and '\0' at index 19; since typing stops at 19 characters, the terminator
				// never overwrites a letter.
				if( keyboard_menu.m_buttons[event_type].m_text.compareTo("enter") == 0)
				{
					CurrentMenu = keyboard_menu.m_last_menu;
					
					int len = keyboard_menu.m_current_text.length();
					
					if( len > MAX_KEYBOARD_STRING_LEN)
					{
						len = MAX_KEYBOARD_STRING_LEN;
					}
					
					int i=0;
					for(i=0;i<len;i++)
					{
						keyboard_menu.m_text_ref[i] = keyboard_menu.m_current_text.charAt(i);
					}

					int k;
					for(k=i;k<MAX_KEYBOARD_STRING_LEN;k++)
					{
						keyboard_menu.m_text_ref[k] = '#';
					}
					
					keyboard_menu.m_text_ref[k-1] = '\0';
				}
			}
			
			do_single_event = 0;
		}
		else if( CurrentMenu == Menu.MAIN )
		{
			// The mode toggles between entries 0 and 1, and the chosen type is copied into the
			// track.
			if( do_single_event > 0 && event_type == 0 )
			{
				main_menu.current_game_mode++;
				
				if( main_menu.current_game_mode >= 2)
				{
					main_menu.current_game_mode = 0;
				}

				if( main_menu.game_mode[main_menu.current_game_mode ] == RaceType.ELIMINATOR )
				{
					TrackA.m_race_type = RaceType.ELIMINATOR;
				}

				if( main_menu.game_mode[main_menu.current_game_mode ] == RaceType.DRAG )
				{
					TrackA.m_race_type = RaceType.DRAG;
				}
				
				do_single_event = 0;

			}
			
			// The level stays between 0 and MAX_LEVEL_SHOWN.
			if( do_single_event > 0 && event_type == 1 )
			{
				
				TrackA.m_level++;
				
				if( TrackA.m_level > MAX_LEVEL_SHOWN )
				{
					TrackA.m_level = MAX_LEVEL_SHOWN;
				}

				do_single_event = 0;

			}
			
			if( do_single_event > 0 && event_type == 2 )
			{
				TrackA.m_level--;

				if( TrackA.m_level < 0)
				{
					TrackA.m_level = 0;
				}

				do_single_event = 0;

			}

			if( do_single_event > 0 && event_type == 3 )
			{
				TrackA.m_Current_Road++;

				if( TrackA.m_Current_Road >= TrackA.m_TotalRoadMap)
				{
					TrackA.m_Current_Road = 0;
				}
				
				do_single_event = 0;

			}

			// Start restores the help countdown, picks bitmaps, resets the cars and rebuilds the
			// track before switching to GAME, so the first race frame already has positions.
			if( do_single_event > 0 && event_type == 4 )
			{
				pause = 0;
				TrackA.SetAreaMap();
				
				TrackA.help_menu_showing = Total_HELP_MENU_TIME;
				do_reset();
				
				create_track(game_arena.m_track_x, game_arena.m_track_y);
				CurrentMenu = Menu.GAME;
				do_single_event = 0;

			}
			
			// Queues the rank query and opens the rank screen, which shows the placeholder until
			// text arrives; clearing LastMessage keeps older text from appearing.
			if( do_single_event > 0 && event_type == 5 )
			{

				connect_task.m_current_event = TCP_EVENTS.GET_STATS;
				main_menu.TopStats = DEFAULT_STATS_MESSAGE;
				mTcpClient.LastMessage = "";
				StartTcpListener = true;
				do_single_event = 0;

				CurrentMenu = Menu.TOP_STATS_MENU;
			}

					
			do_single_event = 0;
			
		}
		else if( CurrentMenu == Menu.PUBLISH_STATS_MENU )
		{
			
			// ok opens the progress screen and releases the background loop with an upload
			// request.
			if( do_single_event > 0 && event_type == 0 )
			{

				CurrentMenu = Menu.STATS_UPDATE_PROGRESS;

				connect_task.m_current_event = TCP_EVENTS.PUSH_MY_STATS;
				mTcpClient.LastMessage = "";
				StartTcpListener = true;
			}
	
			if( do_single_event > 0 && event_type == 1 )
			{

				CurrentMenu = Menu.FINISH;
			}

			if( do_single_event > 0 && event_type == 2 )
			{

				CurrentMenu = Menu.KEYBOARD;
				keyboard_menu.m_text_ref = game_over_menu.m_user;
			}
			
			do_single_event = 0;
			
		}
		else if( CurrentMenu == Menu.STATS_UPDATE_PROGRESS )
		{
			if( do_single_event > 0 && event_type == 0 )
			{

				CurrentMenu = Menu.FINISH;
				StartTcpListener = false;
				
				mTcpClient.stopClient();
				
				stats_update_menu.m_TopStats = DEFAULT_STATS_UPDATE_MESSAGE;
			}
	
			// ok returns to the main menu and zeroes the recorded level when the client reports
			// success, and to the finish screen otherwise. Either way the background loop is
			// stopped.
			if( do_single_event > 0 && event_type == 1 )
			{
				if( mTcpClient.m_status == true )
				{
					CurrentMenu = Menu.MAIN;
					cars[first_person_car].m_highest_level_completed = 0;
				}
				else
				{
					CurrentMenu = Menu.FINISH;
				}
				
				StartTcpListener = false;
				
				mTcpClient.stopClient();

				stats_update_menu.m_TopStats = DEFAULT_STATS_UPDATE_MESSAGE;
			}

			
			do_single_event = 0;
			
		}
		else if( CurrentMenu == Menu.SHOW_INFO_MENU )
		{
			if( do_single_event > 0 && event_type == 0 )
			{
				CurrentMenu = Menu.FINISH;
			}

			do_single_event = 0;

		}
		else if( CurrentMenu == Menu.TOP_STATS_MENU )
		{
			if( do_single_event > 0 && event_type == 0 )
			{
				StartTcpListener = false;
				mTcpClient.stopClient();
				
				CurrentMenu = Menu.MAIN;
			}

			do_single_event = 0;

		}
		else if( CurrentMenu == Menu.FINISH )
		{
			// Restart keeps the current level; the distance counters are cleared.
			if( do_single_event > 0 && event_type == 0 )
			{

				pause = 0;
				do_reset();
				
				for(int i=0;i<TotalCars;i++)
				{
					cars[i].m_total_distance_covered = 0;
				}

				create_track(game_arena.m_track_x, game_arena.m_track_y);
				CurrentMenu = Menu.GAME;
			}
			
			if( do_single_event > 0 && event_type == 1 )
			{

				pause = 0;
				CurrentMenu = Menu.MAIN;
				
				for(int i=0;i<TotalCars;i++)
				{
					cars[i].m_total_distance_covered = 0;
				}
			}

			if( do_single_event > 0 && event_type == 2 )
			{

				CurrentMenu = Menu.SHOW_INFO_MENU;
			}

			if( do_single_event > 0 && event_type == 3 )
			{

				CurrentMenu = Menu.PUBLISH_STATS_MENU;
				game_over_menu.show_publish_stats = 1;
			}

			if( do_single_event > 0 && event_type == 4 )
			{

				CurrentMenu = Menu.KEYBOARD;
				keyboard_menu.m_text_ref = game_over_menu.m_user;
			}

			
			do_single_event = 0;

		}
		else
		{
			if( CurrentMenu == Menu.GAME )
			{

				if( do_single_event > 0 && event_type == 0 )
				{

					pause = 0;
					CurrentMenu = Menu.FINISH;
				}
				
				// Shooting needs do_single_event, so one press fires one bullet even while
				// do_event repeats the touch.
				if( do_single_event > 0 && event_type == 9 )
				{
					cars[first_person_car].FireBullet(cars[first_person_car].m_x, cars[first_person_car].m_y);
					do_single_event = 0;
				}
				
				if( event_type == 8 )
				{
					pause = 0;
					TrackA.help_menu_showing = 0;
					do_single_event = 0;
				}
				
				if( event_type == 10)
				{
					// Speed and brake are refused during the start countdown.
					if( TrackA.m_show_start_flag_message > 0 )
					{
						return;
					}

					// Each dispatched frame adds SPEED_POWER while the speed is below MaxSpeed, so
					// the 10 dispatches of one tap add up to 40.
					if( cars[first_person_car].m_stats.m_speed < MaxSpeed)
					{
						cars[first_person_car].m_stats.m_speed = cars[first_person_car].m_stats.m_speed + SPEED_POWER;
					}
					
				}
				
				if( event_type == 11)
				{
					
					if( TrackA.m_show_start_flag_message > 0 )
					{
						return;
					}

					if( cars[first_person_car].m_stats.m_speed > 0)
					{
						cars[first_person_car].m_stats.m_speed = cars[first_person_car].m_stats.m_speed - BRAKE_POWER;
					}
					
					if( cars[first_person_car].m_stats.m_speed < 0)
					{
						cars[first_person_car].m_stats.m_speed = 0;
					}
				}

			}

			if( event_type == 1 )
			{
				if( cars[first_person_car].m_stats.m_speed < MaxSpeed)
				{
					cars[first_person_car].m_stats.m_speed = cars[first_person_car].m_stats.m_speed + SPEED_POWER;
				}
				
			}
			
			// steering step grows with speed
			int DirectionMotion = MotionSensitive + MotionSensitive*cars[first_person_car].m_stats.m_speed/200;
			// Left steering moves 16 + 16*speed/200 pixels per frame, 40 at speed 300. After a
			// long drag, onTouch sets MotionSensitive to 0, which stops steering until the next
			// press.
			if( event_type == 3 )
			{
				if( cars[first_person_car].m_x > MaxTrackLeft )
				{
					cars[first_person_car].m_x = cars[first_person_car].m_x-DirectionMotion;
				}
				
				if( cars[first_person_car].m_x < MaxTrackLeft )
				{
					cars[first_person_car].m_x = 0;
				}
				
				cars[first_person_car].angle = -45;
			}

			// Right steering is clamped at MaxTrackRight.
			if( event_type == 6 )
			{
				if( cars[first_person_car].m_x < MaxTrackRight )
				{
					cars[first_person_car].m_x = cars[first_person_car].m_x+DirectionMotion;
				}
				
				if( cars[first_person_car].m_x > MaxTrackRight )
				{
					cars[first_person_car].m_x = MaxTrackRight;
				}
				
				cars[first_person_car].angle = 45;
			}
			
			if( event_type == 5 )
			{
				if( cars[first_person_car].m_stats.m_speed > 0)
				{
					cars[first_person_car].m_stats.m_speed = cars[first_person_car].m_stats.m_speed - BRAKE_POWER;
				}
				
				do_single_event = 0;
			}
			
			// Counting down here ends the repetition of a touch after 10 dispatches.
			do_event--;
		}
	}
	
    /**
     * Starts the stats loop on the pool executor so it runs beside other tasks, and requests full
     * screen before setContentView, as the window requires. The render view then becomes the
     * content, with this activity as its touch listener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        connect_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "test send");
        // Full screen
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN, 
            WindowManager.LayoutParams.FLAG_FULLSCREEN);        
        
        button = new Button(this);
        button.setText("test");
             
        renderView = new FastRenderView(this);
        setContentView(renderView);

        renderView.setOnTouchListener(this);

    }

    
    /**
     * Any key, including back, returns to the main menu and clears the recorded level; returning
     * true consumes the key.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		cars[first_person_car].m_highest_level_completed = 0;
		CurrentMenu = Menu.MAIN;
    	return true;

	}
    
    
    /**
     * Records the touch and re-arms do_event for every action, including moves, so a finger
     * dragged across the screen keeps steering. ACTION_DOWN also arms a single menu event and
     * remembers the start point.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	touch_x_exact = event.getX();
    	
        touch_y = Math.round(event.getY());
        touch_x = Math.round(event.getX());

        do_event = 10;
        
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            startClickTime = Calendar.getInstance().getTimeInMillis();
            
            do_single_event = 1;
            
            last_y_touch = touch_y;  
            last_x_touch = touch_x;
           	
            MotionSensitive = 16;
            // falls through

            case MotionEvent.ACTION_UP:
            // a longer press in game changes speed by the vertical drag distance
            if( Calendar.getInstance().getTimeInMillis() - startClickTime > 100 && CurrentMenu == Menu.GAME )
            {
            	// A drag held for more than 100 ms changes speed by a tenth of the vertical
            	// distance. Moving up 300 pixels makes touch_y - last_y_touch equal -300, so speed
            	// rises by 30; moving down lowers it, never below 0.
            	if( TrackA.m_show_start_flag_message <= 0 )
            	{
            		cars[first_person_car].m_stats.m_speed -= (touch_y - last_y_touch)/10;
            		
            		if( cars[first_person_car].m_stats.m_speed < 0)
            		{
            			cars[first_person_car].m_stats.m_speed = 0;
            		}
            	}
            	
            	if( cars[first_person_car].m_x < 0)
            	{
            	}
            	
            	if( cars[first_person_car].m_x > game_arena.m_track_x)
            	{
            	}
            	
            	if( cars[first_person_car].m_stats.m_speed < 0)
            	{
            	}
            	
            	// Zeroing MotionSensitive stops the remaining repeated events of this touch from
            	// steering; the next ACTION_DOWN restores it to 16.
            	MotionSensitive = 0;
            }
            break;

            default:
            break;
        }

        return true;
    }

    /**
     * Stops the render thread along with the activity, and onResume starts a new one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        renderView.pause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        renderView.resume();
    }
}
