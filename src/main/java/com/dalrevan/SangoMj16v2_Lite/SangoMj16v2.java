/*
 * Game activity that sets up a fullscreen landscape window, a GLSurfaceView driven by a
 * GameRenderer, and a banner plus a medium-rectangle ad over the game layout through an
 * AdController. onCreate sets the static instance first, because the setup steps after it read
 * instance rather than this. onPause and onResume move the renderer between runState 2 and 0, and
 * pause or resume the GL view, caches, sound and ad views together. onDestroy saves config, chart
 * and event data, destroys the ad views and then kills the process. Touches are shifted and scaled
 * into game coordinates and passed to GameRenderer.input.
 */
package com.dalrevan.SangoMj16v2_Lite;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.engine.FileStore;
import app.engine.Painter;
import app.render.AdController;
import app.render.AdInitThread;
import app.render.GameRenderer;
import app.render.ResourceLoader;

public class SangoMj16v2 extends AppCompatActivity {

  /**
   * Static handle to the running activity, assigned at the start of onCreate.
   */
  public static SangoMj16v2 instance;
  public static AudioManager audioManager;
  public GameRenderer renderer;
  public GLSurfaceView glView; // Surface the renderer draws on
  public RelativeLayout gameLayout = null;  // The base layer for game
  public AdController ads = new AdController();
  /**
   * Real display size in pixels from getRealMetrics, filled in onCreate; it stays 0 until then.
   */
  public int screenWidth = 0;
  public int screenHeight = 0;

  public SangoMj16v2() {
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    instance = this;

    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    // The same visibility value is applied again in onWindowFocusChanged whenever the window
    // regains focus.
    instance.getWindow().getDecorView().setSystemUiVisibility(5894);

    // Real screen size, looked up through reflection
    DisplayMetrics metrics = new DisplayMetrics();
    Display defaultDisplay = instance.getWindowManager().getDefaultDisplay();
    defaultDisplay.getMetrics(metrics);
    DisplayMetrics realMetrics = new DisplayMetrics();
    Point resolution;
    try {
      // getRealMetrics is called through reflection on the default display. If the call throws,
      // the catch still builds the Point from whatever realMetrics holds.
      Class.forName("android.view.Display").getMethod("getRealMetrics", DisplayMetrics.class)
          .invoke(defaultDisplay, realMetrics);
      resolution = new Point(realMetrics.widthPixels, realMetrics.heightPixels);
    } catch (Exception e) {
      resolution = new Point(realMetrics.widthPixels, realMetrics.heightPixels);
    }
    this.screenWidth = resolution.x;
    this.screenHeight = resolution.y;

    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);  //Assign volume control to the music stream

    // The layout must contain game_layout, because the GL view and both ad containers are added to
    // it.
    this.setContentView(R.layout.main);

    this.gameLayout = this.findViewById(R.id.game_layout);
    this.renderer = new GameRenderer(instance);
    this.glView = new GLSurfaceView(instance);
    this.glView.setRenderer(this.renderer);
    // Frames are drawn only when requested, which is why onResume calls requestRender after
    // resuming the view.
    this.glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    this.gameLayout.addView(this.glView);

    // The controller gets the renderer, activity and layout first, because the ad views below are
    // built from adController.activity and added to adController.gameLayout.
    AdController adController = this.ads;
    adController.game = this.renderer;
    adController.activity = instance;
    adController.gameLayout = this.gameLayout;
    // The started flag keeps banner and promo views from being added twice to one controller;
    // sdkInitStarted does the same for the init thread.
    if (!adController.started) {
      adController.started = true;
      if (!adController.sdkInitStarted) {
        adController.sdkInitStarted = true;
        // sdkInitState is set before the thread starts, so the thread sees 1 from its first read.
        adController.sdkInitState = 1;
        new AdInitThread(adController).start();
      }
      adController.adsEnabled = true;

      // Banner at the top centre
      RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      bannerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      bannerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
      RelativeLayout bannerLayout = new RelativeLayout(adController.activity);
      bannerLayout.setLayoutParams(bannerParams);
      adController.bannerView = new AdView(adController.activity);
      adController.bannerView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
      // The pixel height of the banner size from getAdSize is kept in bannerHeight.
      AdSize bannerSize = adController.getAdSize();
      adController.bannerView.setAdSize(bannerSize);
      adController.bannerHeight = bannerSize.getHeightInPixels(adController.activity);
      bannerLayout.addView(adController.bannerView);
      adController.gameLayout.addView(bannerLayout);
      // Bringing the container to the front keeps the banner above the GL view added earlier; the
      // same is done for the rectangle.
      adController.gameLayout.bringChildToFront(bannerLayout);

      // The controller's own screenWidth is filled from getMetrics only while it is still 0; the
      // activity's screenWidth is not copied into it.
      if (adController.screenWidth == 0.0F) {
        Display display = adController.activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        adController.screenWidth = displayMetrics.widthPixels;
      }

      // Rectangle ad at the right edge, vertically centred
      RelativeLayout.LayoutParams promoParams = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      promoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      promoParams.addRule(RelativeLayout.CENTER_VERTICAL);
      promoParams.rightMargin = 60;
      // The right margin starts at 60 and drops to 40 on widths up to 960 px; for example, a width
      // of 800 gives 40 and a width of 1280 keeps 60.
      if (adController.screenWidth <= 960.0F) {
        promoParams.rightMargin = 40;
      }
      AdSize promoSize = AdSize.MEDIUM_RECTANGLE;
      int promoWidth = promoSize.getWidthInPixels(adController.activity);
      float width = adController.screenWidth;
      // This test holds when the rectangle is wider than half the screen. With width 600 and
      // promoWidth 320, 600 - 320 = 280 is less than 300, so the margin becomes 5.
      if (width - promoWidth < width / 2.0F) {
        promoParams.rightMargin = 5;
      }
      RelativeLayout promoLayout = new RelativeLayout(adController.activity);
      promoLayout.setLayoutParams(promoParams);
      adController.promoBannerView = new AdView(adController.activity);
      adController.promoBannerView.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
      adController.promoBannerView.setAdSize(promoSize);
      promoLayout.addView(adController.promoBannerView);
      adController.gameLayout.addView(promoLayout);
      adController.gameLayout.bringChildToFront(promoLayout);
    }

    OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
      @Override
      public final void handleOnBackPressed() {
        // The renderer is checked because the callback can fire only after onCreate has built it,
        // but the check keeps a null from throwing.
        if (renderer != null) {
          // Back does not call finish here; it only sets the renderer's exitRequest to 20.
          renderer.exitRequest = 20;
        }
      }
    };
    // Registering with this as lifecycle owner ties the callback to the activity's lifecycle.
    getOnBackPressedDispatcher().addCallback(this, backCallback);
  }

  @Override
  public final void onDestroy() {

    // Saving and cleanup run only if onCreate got as far as creating the renderer.
    if (renderer != null) {
      GameRenderer.destroyed = true;
      ResourceLoader.clearImageCache();
      renderer.saveConfig();
      GameRenderer.saveChart();
      try {
        byte[] buffer = new byte[64];
        FileStore.openRecord("event_49-0");
        int index = 0;
        int count = 0;

        // eventData is copied byte by byte into the 64-byte buffer. More than 64 bytes throws
        // inside the loop, and the catch skips the write.
        while (index < GameRenderer.eventData.length) {
          buffer[count] = GameRenderer.eventData[index];
          ++count;
          ++index;
        }

        // Data is written only when fewer than 64 bytes were copied, and only count bytes are
        // written.
        if (count < 64) {
          FileStore.writeRecord(count, buffer);
        }
      } catch (Exception e) {
        ;
      }

      GameRenderer.sfxPlayer.stop();
      GameRenderer.initialized = false;
      GameRenderer.paused = false;
    }

    if (ads != null) {  // Destroy Banner
      try {
        if (this.ads.bannerView != null) {
          this.ads.bannerView.destroy();
        }

        if (this.ads.promoBannerView != null) {
          this.ads.promoBannerView.destroy();
        }
      } catch (Exception e) {
        ;
      }
    }

    // The process is killed before super.onDestroy is called.
    Process.killProcess(Process.myPid());
    super.onDestroy();
  }

  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public final void onPause() {
    // This pauses only in runState 2; onResume restores only in runState 0.
    if (this.renderer != null && this.renderer.runState == 2) {
      // Setting runState 0 is what lets onResume recognise a paused game and restore it.
      this.renderer.setRunState(0);
      if (this.renderer.game != null && this.renderer.game.glView != null) { //Pause Renderer
        this.renderer.game.glView.onPause();
      }

      // The image and character caches are dropped on pause; onResume reloads only the tile
      // images.
      ResourceLoader.clearImageCache();
      ResourceLoader.clearCharCache();
      GameRenderer.sfxPlayer.stop();
    }

    // Ad views are paused whatever the renderer state, and any exception is swallowed so that
    // super.onPause still runs.
    try {  //My pause ads
      if (this.ads.bannerView != null) {
        this.ads.bannerView.pause();
      }

      if (this.ads.promoBannerView != null) {
        this.ads.promoBannerView.pause();
      }
    } catch (Exception e) {
      ;
    }

    super.onPause();
  }

  @Override
  public final void onResume() {
    super.onResume();
    if (this.renderer != null && this.renderer.runState == 0) {
      // Tile images are reloaded before runState returns to 2, because onPause cleared the image
      // cache.
      this.renderer.loadTileImages();
      this.renderer.setRunState(2);
      if (this.renderer.game != null && this.renderer.game.glView != null) { //Resume Renderer
        this.renderer.game.glView.onResume();
        // Because of the when-dirty render mode, this explicit request draws the first frame after
        // resume.
        this.renderer.game.glView.requestRender();
      }
    }

    if (this.ads != null) {
      try {
        if (this.ads.bannerView != null) {
          this.ads.bannerView.resume();
        }

        if (this.ads.promoBannerView != null) {
          this.ads.promoBannerView.resume();
        }
      } catch (Exception e) {
        ;
      }
    }
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    int touchX = (int) event.getX();
    int keyIndex = 0;
    // Y is shifted by Painter.offsetY before scaling. With offsetY 40 and scaleY 0.5, a touch at y
    // 240 gives gameY (240 - 40) * 0.5 = 100.
    int touchY = (int) event.getY() - Painter.offsetY;
    // Convert screen coordinates to game coordinates
    int gameX = (int) (touchX * Painter.scaleX);
    int gameY = (int) (touchY * Painter.scaleY);
    // The idle counter is reset on every touch event, including actions that are otherwise
    // ignored.
    GameRenderer.input.idleCounter = 0;
    try {
      int action = event.getAction();
      // DOWN passes 1 to touch and MOVE passes 5. UP releases the first 55 keyCodes with state 2.
      // Other action values only reset the idle counter.
      if (action != MotionEvent.ACTION_DOWN) {
        if (action != MotionEvent.ACTION_UP) {
          if (action == MotionEvent.ACTION_MOVE) {
            GameRenderer.input.touch(gameX, gameY, 5);
          }
        } else {
          FileStore input = GameRenderer.input;
          // keyCodes needs at least 55 entries, or the loop throws into the catch partway through.
          for (; keyIndex < 55; keyIndex++) {
            input.setKey((byte) 2, FileStore.keyCodes[keyIndex]);
          }
        }
      } else {
        GameRenderer.input.touch(gameX, gameY, 1);
      }
    } catch (Exception e) {
      ;
    }
    // The event is always reported as consumed, even when handling it threw.
    return true;
  }

  @Override
  public final void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      instance.getWindow().getDecorView().setSystemUiVisibility(5894);
    }

  }

}
