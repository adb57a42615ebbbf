package app.render;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.widget.TextView;

import com.dalrevan.SangoMj16v2_Lite.SangoMj16v2;
import engine.Bitmap2;
import engine.Config;
import engine.FileStore;
import engine.MenuItem;
import engine.Painter;
import engine.SpriteSlot;
import engine.TextureCache;
import settings.GameConfig;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Timer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders a fixed 480x320 design space onto the real surface. Touch input, timing and banner
 * handling are also driven from here, through static fields shared with other code.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {
    public static boolean assetsLoaded = false;

    public static FileStore input = new FileStore();
    public static Painter canvas = new Painter();
    public static Config timer = new Config();
    public static ResourceLoader imageCache = new ResourceLoader();
    public static TextureCache textureCache = new TextureCache(canvas);
    public static long lastCheckMillis = 0L;

    public boolean needsRedraw = false;
    public boolean ready = false;
    public boolean netBusy;
    public boolean hintShown;
    public boolean soundOn = true;

    public int drawMode = 1;
    public int idleFrames;
    public int level2;
    public int activeStage;
    public int drawPass;

    public Piece focusedButton;

    public byte speed = 4;
    public int animFrame;
    public int playerCount = 4;
    public int cursorY;

    public int animFrame4;
    public int animX;
    public int effectIndex;
    public boolean effectActive;
    public int flashTimer;

    public SangoMj16v2 game;
    public int lastValue;
    public int rotation;

    public Piece players[] = new Piece[4];

    public int pendingState;
    public int lastIndex;
    public String pendingText;
    public AdController activity2;
    public TextView statusView;

    public int currentVolume;
    public int pulseTimer;
    public int centerX;
    public int centerY;
    public int currentSeat;

    public int animTicks;
    public String[] labelTexts;
    public int[][] grid2;
    public int lives;
    public int bonusPoints;
    public int coinCount;
    public int bufferCount;
    public int[] blockBuffer;

    public int alertCode;
    public int auxA;

    /**
     * A frame runs in a fixed order: timing, touch-to-key mapping, release handling, key polling,
     * game update, drawing, then banner handling. The update sees input gathered earlier in the
     * same frame.
     */
    @Override
    public final void onDrawFrame(GL10 gl) {
        // While assetsLoaded is set the frame does nothing at all, not even the timing update.
        if (assetsLoaded)
            return;

        Config config = timer;
        config.getClass();
        long currentTime = System.currentTimeMillis();
        Config.now = currentTime;
        // Config.ticks advances at most once per frame, however long the gap since lastTick was.
        if (currentTime - Config.lastTick > Config.tickInterval) {
            Config.ticks++;
            Config.lastTick = currentTime;
        }
        int frames = config.frameCount + 1;
        config.frameCount = frames;
        // fps is the frame count of the last window of at least 1000 ms, for example 30 frames in
        // 1003 ms gives 30.
        if (currentTime - config.fpsStart >= 1000L) {
            config.fps = frames;
            config.frameCount = 0;
            config.fpsStart = currentTime;
        }
        canvas.getClass();
        // Timing is still updated when the rest of the frame is skipped. Input and drawing only
        // run in drawMode 2 while no other draw is in progress.
        if (Painter.drawing || drawMode != 2) {
            return;
        }

        float touchY;
        float touchX;
        SpriteSlot sprite2;
        MenuItem menuItem2;
        int buttonAttrs;

        int spriteIndex = 0;

        FileStore fileStore = input;
        // Every touch point is tested against every button. A point counts only when its flags
        // have bit 0 or bit 2 set (mask 5), and a button only when bit 31 is set.
        while (spriteIndex < fileStore.pointCount) {
            sprite2 = fileStore.points[spriteIndex];

            int flags = sprite2.id;
            touchX = sprite2.x;
            touchY = sprite2.y;
            int spriteAttrs = sprite2.flags;

            int menuIndex = 0;
            while (menuIndex < fileStore.buttonCount) {
                menuItem2 = fileStore.buttons[menuIndex];

                buttonAttrs = menuItem2.flags;
                if (((buttonAttrs & 0x80000000) != 0) && ((spriteAttrs & 5) != 0)) {
                    float left2 = menuItem2.x;
                    float top2 = menuItem2.y;
                    float right2 = left2 + menuItem2.width;
                    float bottom2 = top2 + menuItem2.height;
                    boolean hit = false;
                    // Bit 0x1000000 marks a direction pad. Hit boxes include the left and top
                    // edges and exclude the right and bottom edges.
                    if ((buttonAttrs & 0x1000000) != 0) {
                        if (touchX >= left2 && touchY >= top2 && touchX < right2 && touchY < bottom2) {
                            hit = true;

                        }
                        if (hit) {
                            menuItem2.touchX = touchX;
                            // The four direction keys are cleared first so that only the keys for
                            // the current sector stay pressed. Touches above the centre press 19,
                            // below press 20, left press 21 and right press 22.
                            fileStore.keyStates[19] = 0;
                            fileStore.keyStates[20] = 0;
                            fileStore.keyStates[21] = 0;
                            fileStore.keyStates[22] = 0;
                            // The low three bits become 1 and all other button flags are kept.
                            menuItem2.flags = (buttonAttrs & ~0x7) | 0x1;
                            // Direction pad: the angle of the touch around the pad centre
                            // selects one of eight directions and presses the matching keys.
                            float midX = left2 + menuItem2.width / 2;
                            float midY = top2 + menuItem2.height / 2;
                            float dx = touchX - midX;
                            float dy = touchY - midY;
                            float len = (float) Math.sqrt((dx * dx + dy * dy));
                            // A touch exactly on the pad centre gives len 0, so nx and ny are NaN.
                            // Every sector test below is then false, and the else branch picks
                            // direction 1 and key 19.
                            float invLen = 1.0F / len;
                            float nx = dx * invLen;
                            float ny = dy * invLen;
                            // Both square roots are 1, so this is acos(-ny), the angle from the
                            // negative y direction, converted to degrees by 57.2958. A touch
                            // straight to the right (nx 1, ny 0) gives 90, direction 3 and key 22.
                            float angleDeg = (float) ((float) Math
                                    .acos((double) (nx * 0.0F + ny * -1.0F) / (float) Math.sqrt(1.0F)
                                            * (float) Math.sqrt(ny * ny + nx * nx))
                                    * 57.2958);
                            // acos only yields 0 to 180, so touches left of centre are mirrored.
                            // nx -1 gives 90, which becomes 270, direction 7 and key 21.
                            if ((nx - 0.0F) < 0.0F) {
                                angleDeg = 360 - angleDeg;
                            }
                            menuItem2.direction = 0;
                            // The sectors are 45 degrees wide and centred on multiples of 45.
                            // Diagonal sectors press two keys. The sector around 0 (337.5 up to
                            // 22.5) is handled by the final else.
                            if (angleDeg >= 22.5F && angleDeg < 67.5F) {
                                menuItem2.direction = 0x2;
                                fileStore.setKey((byte) 0x1, 22);
                                fileStore.setKey((byte) 0x1, 19);
                            } else if (angleDeg >= 67.5F && angleDeg < 112.5) {
                                menuItem2.direction = 0x3;
                                fileStore.setKey((byte) 0x1, 22);
                            } else if (angleDeg >= 112.5F && angleDeg < 157.5) {
                                menuItem2.direction = 0x4;
                                fileStore.setKey((byte) 0x1, 22);
                                fileStore.setKey((byte) 0x1, 20);
                            } else if (angleDeg >= 157.5F && angleDeg < 202.5) {
                                menuItem2.direction = 0x5;
                                fileStore.setKey((byte) 0x1, 20);
                            } else if (angleDeg >= 202.5F && angleDeg < 247.5) {
                                menuItem2.direction = 0x6;
                                fileStore.setKey((byte) 0x1, 21);
                                fileStore.setKey((byte) 0x1, 20);
                            } else if (angleDeg >= 247.5F && angleDeg < 292.5) {
                                menuItem2.direction = 0x7;
                                fileStore.setKey((byte) 0x1, 21);
                            } else if (angleDeg >= 292.5F && angleDeg < 337.5) {
                                menuItem2.direction = 0x8;
                                fileStore.setKey((byte) 0x1, 21);
                                fileStore.setKey((byte) 0x1, 19);
                            } else {
                                menuItem2.direction = 0x1;
                                fileStore.setKey((byte) 0x1, 19);
                            }
                        }
                    } else {

                        if (touchX >= left2 && touchY >= top2 && touchX < right2 && touchY < bottom2) {
                            hit = true;
                        }
                        // Ordinary buttons press their own keyCode, so two overlapping buttons can
                        // both fire from one touch.
                        if (hit) {
                            menuItem2.touchX = touchX;
                            menuItem2.flags = (buttonAttrs & ~0x7) | 0x1;
                            fileStore.setKey((byte) 0x1, menuItem2.keyCode);
                        }
                    }
                }
                ++menuIndex;
            }
            ++spriteIndex;
        }

        // Released keys are cleared and flagged as released events.
        spriteIndex = 127;
        while (spriteIndex >= 0) {

            int[] keyStates = fileStore.keyStates;
            if ((keyStates[spriteIndex] & 0x2) != 0x0) {

                keyStates[spriteIndex] = 0x0;
                fileStore.keyEvents[spriteIndex] |= 0x4000;
            }
            --spriteIndex;
        }

        FileStore store = input;

        timer.getClass();
        long ts = Config.now;

        // Slots 0 to 54 are polled with one shared timestamp: 29 slots written out here and 26
        // more in the loop below. FileStore.keyCodes needs at least 55 entries.
        int key0 = 0;
        int state0 = store.readKey(FileStore.keyCodes[key0]);
        store.updateKey(ts, 0x0, state0);
        int key1 = 0x1;
        int state1 = store.readKey(FileStore.keyCodes[key1]);
        store.updateKey(ts, key1, state1);
        int key2 = 0x2;
        int state2 = store.readKey(FileStore.keyCodes[key2]);
        store.updateKey(ts, key2, state2);
        int key3 = 0x3;
        int state3 = store.readKey(FileStore.keyCodes[key3]);
        store.updateKey(ts, key3, state3);
        int key4 = 0x4;
        int state4 = store.readKey(FileStore.keyCodes[key4]);
        store.updateKey(ts, key4, state4);
        int key5 = 0x5;
        int state5 = store.readKey(FileStore.keyCodes[key5]);
        store.updateKey(ts, key5, state5);
        int key6 = 0x6;
        int state6 = store.readKey(FileStore.keyCodes[key6]);
        store.updateKey(ts, key6, state6);
        int key7 = 0x7;
        int state7 = store.readKey(FileStore.keyCodes[key7]);
        store.updateKey(ts, key7, state7);
        int key8 = 0x8;
        int state8 = store.readKey(FileStore.keyCodes[key8]);
        store.updateKey(ts, key8, state8);
        int key9 = 0x9;
        int state9 = store.readKey(FileStore.keyCodes[key9]);
        store.updateKey(ts, key9, state9);
        int key10 = 0xa;
        int state10 = store.readKey(FileStore.keyCodes[key10]);
        store.updateKey(ts, key10, state10);
        int key11 = 0xb;
        int state11 = store.readKey(FileStore.keyCodes[key11]);
        store.updateKey(ts, key11, state11);
        int key12 = 0xc;
        int state12 = store.readKey(FileStore.keyCodes[key12]);
        store.updateKey(ts, key12, state12);
        int key13 = 0xd;
        int state13 = store.readKey(FileStore.keyCodes[key13]);
        store.updateKey(ts, key13, state13);
        int key14 = 0xe;
        int state14 = store.readKey(FileStore.keyCodes[key14]);
        store.updateKey(ts, key14, state14);
        int key15 = 0xf;
        int state15 = store.readKey(FileStore.keyCodes[key15]);
        store.updateKey(ts, key15, state15);
        int key16 = 0x10;
        int state16 = store.readKey(FileStore.keyCodes[key16]);
        store.updateKey(ts, key16, state16);
        int key17 = 0x11;
        int state17 = store.readKey(FileStore.keyCodes[key17]);
        store.updateKey(ts, key17, state17);
        int key18 = 0x12;
        int state18 = store.readKey(FileStore.keyCodes[key18]);
        store.updateKey(ts, key18, state18);
        int key19 = 0x13;
        int state19 = store.readKey(FileStore.keyCodes[key19]);
        store.updateKey(ts, key19, state19);
        int key20 = 0x14;
        int state20 = store.readKey(FileStore.keyCodes[key20]);
        store.updateKey(ts, key20, state20);
        int key21 = 0x15;
        int state21 = store.readKey(FileStore.keyCodes[key21]);
        store.updateKey(ts, key21, state21);
        int key22 = 0x16;
        int state22 = store.readKey(FileStore.keyCodes[key22]);
        store.updateKey(ts, key22, state22);
        int key23 = 0x17;
        int state23 = store.readKey(FileStore.keyCodes[key23]);
        store.updateKey(ts, key23, state23);
        int key24 = 0x18;
        int state24 = store.readKey(FileStore.keyCodes[key24]);
        store.updateKey(ts, key24, state24);
        int key25 = 0x19;
        int state25 = store.readKey(FileStore.keyCodes[key25]);
        store.updateKey(ts, key25, state25);
        int key26 = 0x1a;
        int state26 = store.readKey(FileStore.keyCodes[key26]);
        store.updateKey(ts, key26, state26);
        int key27 = 0x1b;
        int state27 = store.readKey(FileStore.keyCodes[key27]);
        store.updateKey(ts, key27, state27);
        int key28 = 0x1c;
        int state28 = store.readKey(FileStore.keyCodes[key28]);
        store.updateKey(ts, key28, state28);
        int offset = 0;
        while (offset < 26) {
            int key = offset + 0x1d;
            int state = store.readKey(FileStore.keyCodes[key]);

            store.updateKey(ts, key, state);
            ++offset;
        }

        // The flag is checked again after the updates, so drawing is skipped if it is set by the
        // time they finish.
        update3();
        updateState2();

        if (assetsLoaded) {
            return;
        }

        Painter painter = canvas;
        painter.gl = gl;
        // Painter.drawing stays true until the block below clears it. While it is set, later
        // frames return before handling input.
        Painter.drawing = true;
        painter.drawCount = 0;
        gl.glLoadIdentity();
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_BLEND);

        if (drawPass == 2) {
            canvas.getClass();
        }

        drawFrame();

        if (drawPass == 1) {
            canvas.getClass();
            drawPass = 2;
        }

        canvas.getClass();
        Painter endPainter = canvas;
        GL10 gl2 = endPainter.gl;
        if (gl2 != null) {
            // These are GL_VERTEX_ARRAY, GL_TEXTURE_COORD_ARRAY and GL_BLEND, undoing the state
            // enabled before drawFrame. Painter.drawing is cleared only when the painter holds a
            // GL handle.
            gl2.glDisableClientState(32884);
            endPainter.gl.glDisableClientState(32888);
            endPainter.gl.glDisable(3042);
            Painter.drawing = false;
        }

        if (activeStage == 0)
            return;

        int bannerHeight = activity2.bannerHeight;
        level2 = bannerHeight;

        currentTime = System.currentTimeMillis();

        // The elapsed seconds are taken modulo 60, so this holds for seconds 11 to 59 of each
        // minute. 15 s passes but 65 s does not, because 65 % 60 = 5. The check time is reset only
        // when no promo is showing.
        if (((currentTime - lastCheckMillis) / 1000) % 60 > 10) {
            AdController ads = activity2;
            boolean promoShowing;
            if (ads.started && ads.promoVisible)
                promoShowing = true;
            else
                promoShowing = false;

            if (!promoShowing) {
                if (ads.bannerState < 3 && !netBusy) {
                    ads.showBannerAsync();
                    canvas.setBannerHeight(level2);
                } else {
                    ads.hideBannerAsync();
                    canvas.setBannerHeight(0);
                }

                lastCheckMillis = System.currentTimeMillis();
            }
        }

        AdController adState = activity2;
        boolean bannerActive;
        if (adState.started && adState.adsEnabled
                && adState.bannerState != 0 && adState.bannerVisible)
            bannerActive = true;
        else
            bannerActive = false;

        if (bannerActive) {
            // Sustained low frame rate hides the banner for good.
            if (timer.fps < 8) {
                ++idleFrames;
            }

            if (idleFrames > 30) {
                hintShown = true;
                idleFrames = 0;
            }

            // netBusy is recomputed here every frame while a banner is active and also gates the
            // periodic show above.
            netBusy = false;
            if (hintShown) {
                netBusy = true;
            }

            AdController banner = activity2;
            // bannerState values below 3 keep the banner area; 3 or more hides it.
            if (banner.bannerState < 3 && !netBusy) {
                canvas.setBannerHeight(level2);
            } else {
                banner.hideBannerAsync();
                canvas.setBannerHeight(0);
            }
        } else {

            canvas.setBannerHeight(0);
        }
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        SangoMj16v2 activity = this.game;
        activity.screenWidth = width;
        activity.screenHeight = height;
        canvas.getClass();

        Painter.screenWidth = width;
        Painter.screenHeight = height;
        int height2 = height;
        Painter.surfaceHeight = height2;

        Painter viewPainter = canvas;
        SangoMj16v2 current = this.game;
        int surfaceWidth = current.screenWidth;
        int surfaceHeight = current.screenHeight;
        viewPainter.getClass();
        Painter.setupView(gl, surfaceWidth, surfaceHeight, 480, 320);
        canvas.getClass();
        Painter.offsetX = 0;
        Painter.offsetY = 0;
        Painter.viewWidth = 480;
        Painter.viewHeight = 320;
        Painter.scaleX = (float) 480 / Painter.screenWidth;
        Painter.scaleY = (float) 320 / Painter.screenHeight;
        // Banner handling mirrors the end of onDrawFrame, and any exception it throws is ignored.
        try {
            if (activity2 == null)
                return;

            Painter painter = canvas;
            painter.setBannerHeight(0);

            AdController ads = activity2;
            if (ads.started && ads.adsEnabled && ads.bannerState != 0 && ads.bannerVisible) {
                if (ads.bannerState < 3) {
                    painter.setBannerHeight(level2);
                    return;
                }

                ads.hideBannerAsync();
                painter = canvas;
            }

            painter.setBannerHeight(0);
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {

        canvas.gl = gl;

        TextureCache cache = textureCache;
        Painter painter = canvas;

        painter.textureCache = cache;

        Painter.textPaint = null;
        Painter.textPaint = new Paint();
        Painter.textPaint.setTextSize(20);
        Painter.textPaint.setAntiAlias(true);
        Painter.textPaint.setTextAlign(Paint.Align.LEFT);
        Painter.textPaint.setStyle(Paint.Style.FILL);

        painter.textBounds = null;
        painter.textBounds = new Rect();

        new Rect();
        new RectF();

        Painter.bitmapPaint = null;
        Painter.bitmapPaint = new Paint();
        Painter.bitmapPaint.setARGB(255, 255, 255, 255);
        Painter.bitmapPaint.setAntiAlias(true);
        Painter.bitmapPaint.setFilterBitmap(true);

        Painter.textColor = 0xFF000000;

        String sample = "A";
        Painter.textPaint.getTextBounds(sample, 0, 1, painter.textBounds);
        Painter.textPaint.getTextBounds("\u6e2c", 0, 1, painter.textBounds);

        Painter.offsetX = 0;
        Painter.offsetY = 0;
        Painter.drawLayer = 0;
        Painter.drawing = false;

        int screenWidth = this.game.screenWidth;
        Painter.screenWidth = screenWidth;

        int screenHeight = this.game.screenHeight;
        Painter.screenHeight = screenHeight;
        Painter.surfaceHeight = screenHeight;

        String tag = "";

        StringBuilder builder = new StringBuilder("480,320real wh:");
        String message = builder
                .append(Painter.screenWidth)
                .append(",")
                .append(Painter.screenHeight)
                .toString();
        Log.d(tag, message);

        Painter.designWidth = 480;
        Painter.designHeight = 320;
        Painter.viewWidth = 480;
        Painter.viewHeight = 320;
        Painter.scaleToWidth = true;
        Painter.scaleToHeight = true;

        // These are standard GL enums: fastest perspective hint, smooth shading, depth test,
        // dithering and lighting off, 2D textures on, blending off until a frame enables it, and
        // source-alpha blending.
        painter.gl.glHint(3152, 4353);
        painter.gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        painter.gl.glShadeModel(7425);
        painter.gl.glDisable(2929);
        painter.gl.glDisable(3024);
        painter.gl.glDisable(2896);
        painter.gl.glEnable(3553);
        painter.gl.glDisable(3042);
        painter.gl.glClear(16384);
        painter.gl.glBlendFunc(770, 771);
        painter.gl.glEnableClientState(32884);
        painter.gl.glEnableClientState(32888);

        painter.gl.glGetString(7938);

        String extensions = painter.gl.glGetString(7939).toString();
        if (extensions.contains("GL_OES_vertex_buffer_object")) {
            Log.d("", "SupportVBO");
        }

        // Four bytes per float, direct and in native order, as GL client arrays need. The
        // byteBuffer field is reused, so only the float views keep the first buffer.
        painter.byteBuffer = ByteBuffer.allocateDirect(painter.vertices.length * 4);
        painter.byteBuffer.order(ByteOrder.nativeOrder());

        painter.vertexBuffer = painter.byteBuffer.asFloatBuffer();
        painter.byteBuffer = ByteBuffer.allocateDirect(painter.texCoords.length * 4);

        painter.byteBuffer.order(ByteOrder.nativeOrder());
        painter.texCoordBuffer = painter.byteBuffer.asFloatBuffer();
        painter.activeVertexBuffer = painter.vertexBuffer;
        painter.activeTexCoordBuffer = painter.texCoordBuffer;
        // The surface size is set to the design size here. GLSurfaceView calls onSurfaceChanged
        // afterwards with the real size.
        Painter.screenWidth = 480;
        Painter.screenHeight = 320;
        Painter.surfaceHeight = 320;
        Painter.setupView(painter.gl, 480, 320, 480, 320);

        canvas.getClass();
        Painter.offsetX = 0;
        Painter.offsetY = 0;
        Painter.viewWidth = 480;
        Painter.viewHeight = 320;
        Painter.scaleX = (float) 480 / Painter.screenWidth;
        Painter.scaleY = (float) 320 / Painter.screenHeight;

        if (drawMode == 1) {
            setRunState(2);
            // needsRedraw ensures a single 34 ms timer per renderer, even when the surface is
            // created again.
            if (!needsRedraw) {
                needsRedraw = true;
                Timer frameTimer = new Timer();
                FrameTask task = new FrameTask(this);
                frameTimer.schedule(task, 0, 34);
            }
        }
    }

    // Lays out the volume slider and the option buttons around the centred panel image.
    public final void setupButtons() {
        this.effectIndex = 0;
        this.effectActive = soundOn;
        this.flashTimer = GameConfig.mode;
        // Stream 3 is the music stream. The slider runs 0 to 240 px. With a maximum of 15 the step
        // is 16, so volume 7 puts the knob at 112, and full volume always gives 240.
        this.currentVolume = SangoMj16v2.audioManager.getStreamVolume(3);
        int volume = SangoMj16v2.audioManager.getStreamMaxVolume(3);
        int step = 241 / volume;
        this.lastValue = step;
        this.pulseTimer = this.currentVolume >= volume ? 240 : this.currentVolume * step;

        Bitmap2 panel = imageCache.getImage(120);
        this.centerX = (Painter.viewWidth - panel.getWidth()) / 2;
        this.centerY = (Painter.viewHeight - panel.getHeight()) / 2;

        MenuItem item = new MenuItem();
        // Existing buttons are dropped so repeated calls do not stack hit areas.
        input.clearButtons();

        FileStore buttonStore = input;

        int left = this.centerX;
        int top = this.centerY;

        item.reset();
        item.flags = 0x80000000;
        item.keyCode = 29;
        // Hit areas are larger than their images and offset from them. Here the image is at (45,
        // 215) and the 130x60 area starts 25 px left of it and 10 px above.
        item.x = left + 45 - 25;
        item.y = top + 215 - 10;
        item.width = 130;
        item.height = 60;
        item.imageScale = 100;
        item.imageId = 62;
        item.imageX = left + 45;
        item.imageY = top + 215;
        buttonStore.addButton(item);
        item.reset();
        item.flags = 0x80000000;
        item.keyCode = 30;
        // This works out to left + 272, with the image 25 px further right.
        item.x = left + 397 - 55 - 45 - 25;
        item.y = top + 215 - 10;
        item.width = 130;
        item.height = 60;
        item.imageScale = 100;
        item.imageId = 64;
        item.imageX = left + 397 - 55 - 45;
        item.imageY = top + 215;
        buttonStore.addButton(item);
        item.reset();
        item.flags = 0x80000000;
        // Key codes 29 to 33 fall inside the slots polled by the loop in onDrawFrame.
        item.keyCode = 31;
        item.x = left + 88;
        item.y = top + 84 - 10;
        item.width = 125;
        item.height = 50;
        buttonStore.addButton(item);
        item.reset();
        item.flags = 0x80000000;
        item.keyCode = 32;
        item.x = left + 215;
        item.y = top + 84 - 10;
        item.width = 125;
        item.height = 50;
        buttonStore.addButton(item);
        item.reset();
        item.flags = 0x80000000;
        item.keyCode = 33;
        // The knob's hit area follows the volume, centred on the knob image at 70 to 310 px from
        // the panel's left edge.
        item.x = left + 70 + pulseTimer - 30;
        item.y = top + 173 - 30;
        item.width = 60;
        item.height = 60;
        item.imageScale = 100;
        item.imageId = 60;
        item.imageX = left + 70 + pulseTimer;
        item.imageY = top + 173;
        buttonStore.addButton(item);
    }

    /**
     * playerCount must not exceed players.length (4), and labelTexts must be non-null.
     */
    public final void setState(int state) {
        pendingState = state;

        int seat = 0;

        // The first seat whose status has bit 0x1000000 becomes currentSeat. If no seat has it,
        // currentSeat keeps its old value.
        while (seat < playerCount) {
            if ((players[seat].status.flags & 0x1000000) != 0) {
                currentSeat = seat;
                break;
            }
            ++seat;
        }
        lastIndex = 0;
        animTicks = 0;
        focusedButton = null;
        int index = labelTexts.length;
        while (true) {
            --index;
            if (index < 0) {
                break;
            }
            labelTexts[index] = null;
        }
        pendingText = null;
        rotation = 0;
    }
}
