package com.norvotia.android.car_app_game_rat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test stand-in for the screen. Robolectric's SurfaceView gives no Surface and no Canvas; this one
 * gives the game's render thread a valid Surface and a Canvas over a 1080x1920 bitmap, and keeps
 * the last posted frame.
 */
@Implements(SurfaceView.class)
public class ShadowScreen extends ShadowSurfaceView {
	static final int WIDTH = 1080;
	static final int HEIGHT = 1920;

	private final Surface surface = new Surface() {
		@Override
		public boolean isValid() {
			return true;
		}
	};
	private Bitmap drawing = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
	private Bitmap posted = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
	volatile int frames;

	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		@Override
		public Surface getSurface() {
			return surface;
		}

		@Override
		public Canvas lockCanvas() {
			return new Canvas(drawing);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			synchronized (ShadowScreen.this) {
				Bitmap shown = drawing;
				drawing = posted;
				posted = shown;
				frames++;
			}
		}
	};

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** The colour of a pixel of the last posted frame. */
	synchronized int pixel(int x, int y) {
		return posted.getPixel(x, y);
	}

	synchronized void save(String file) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			posted.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
