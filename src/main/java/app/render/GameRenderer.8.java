package app.render;

import android.opengl.GLSurfaceView;
import android.widget.TextView;

import com.dalrevan.SangoMj16v2_Lite.SangoMj16v2;
import engine.Bitmap2;
import engine.Config;
import engine.FileStore;
import engine.MenuItem;
import engine.Painter;
import engine.SoundPlayer;
import engine.TextureCache;
import java.util.Random;
import support.ShadeHelper;

public final class GameRenderer implements GLSurfaceView.Renderer {
	static final int PHASE_INIT = 0;
	static final int PHASE_BACKGROUND = 0x01;
	static final int PHASE_BANNER = 0x02;

	public static boolean assetsLoaded = false;
	public static boolean introPlayed = false;
	public static SoundPlayer sfxPlayer = new SoundPlayer();
	public static FileStore input = new FileStore();
	public static Painter canvas = new Painter();
	public static ResourceLoader imageCache = new ResourceLoader();
	public static ShadeHelper cache = new ShadeHelper();
	public static MessageWindow messageWindow = new MessageWindow();
	public static Effect effectPlayer = new Effect();
	public int cellX;
	public int[] rowOffsets;
	public int[] offsetY;
	public int lastKey;
	public int frameTimer;
	public int frameCounter = 0;
	public byte speed = 4;
	public byte[] bufferA = new byte[1];
	public byte[] bufferB = new byte[1];
	public Random random = new Random();
	public int mode = 0;
	public boolean started = false;
	public boolean ready = false;
	public boolean soundOn = true;
	public boolean dirty = false;
	public boolean drawEnabled = true;
	public int selected = 0;
	public int moveCount = 0;
	public int activeCardId = 0;
	public boolean dirtyAll = true;
	public int blockCount = 0;
	public SaveState[] sprites = new SaveState[32];
	public Piece[] players = new Piece[4];
	public MahjongAi board = new MahjongAi();
	public int auxB;
	public int phase;
	public Board ball;
	public int tileWidth;
	public int animFrame2;
	public int animFrame3;
	public int cityCount;
	public int cardCount;
	public int coinCount;
	public int alertCode;
	public int animFrame;
	public int blinkFrame;
	public int currentPlayer;
	public int bufferCount;
	public int deckSize;
	public byte[][] cardKinds;
	public int[] cardFlags;
	public Bitmap2[][] cardImages;
	public Bitmap2[] iconImages;
	public int[][] cardValues;
	public int[] meldOwners;
	public int[] lastScores;
	public int animFrame4;
	public int dialogPhase;
	public int auxA;
	public int idleFrames;
	public int lastValue;
	public int gameMode;
	public Button[] effectSlots;
	public int auxC;
	public SangoMj16v2 game;
	public AdController adController;
	public TextView statusView;

	/**
	 * 1フレーム分の描画を行う。
	 */
	public final void drawFrame() {
		// When assetsLoaded is set, the frame returns before drawing anything, including buttons
		// and transitions.
		if (assetsLoaded) {
			return;
		}
		if (this.started) {
			int n = mode;
			if (n == 15) {
				canvas.fillRect(0, 0, Painter.width, Painter.height, 0);
				Bitmap2 img = imageCache.getImage(111);
				int width;
				if (img != null) {
					width = img.getWidth() - 1;
				} else {
					width = 480;
				}
				// The strip repeats every image width minus 1, or every 480 px without an image.
				// With width 479, frameTimer 1000 and screen width 480, the three copies land at
				// -438, 41 and 520.
				int winX = frameTimer % width - Painter.width;
				for (int idx = 0; idx < 3; idx++) {
					canvas.drawImage(img, winX, 0);
					winX += width;
				}
			} else if (n == 18) {
				if (animFrame3 == 30) {
					drawBoard();
				}
			} else if (n == 20) {
				scrollBackground();
				Bitmap2 t1 = imageCache.getImage(75);
				int t1x = this.animFrame % t1.getWidth() - 64;
				for (int idx = 0; idx < 18; idx++) {
					canvas.drawImage(t1, t1x, 64);
					t1x += 32;
				}
				Bitmap2 t2 = imageCache.getImage(76);
				int t2x = Painter.width - 64;
				int t2y = this.blinkFrame % t2.getHeight() - 64;
				for (int idx = 0; idx < 18; idx++) {
					canvas.drawImage(t2, t2x, t2y);
					t2y += 32;
				}
				int[] offsets = {
						-2, -1, 0, 1, 2
				};
				int cardX = 110;
				// メイン山札
				Bitmap2 t4 = imageCache.getImage(30);
				int cardY = 48;
				for (int slot = 0; slot < 5; slot++) {
					int count = this.deckSize;
					// An empty deck ends the loop before the modulo, which would otherwise divide
					// by zero.
					if (count <= 0) {
						break;
					}
					// Adding count keeps the index non-negative for offsets -1 and -2. With 10
					// cards and currentPlayer 0, slot 0 shows card 8. This assumes currentPlayer
					// lies in 0..count-1.
					int card = (this.currentPlayer + offsets[slot] + count) % count;
					if (slot == 2) {
						for (int idx = 0; idx < 18; idx++) {
							canvas.drawImage(t4, idx * 32, cardY + 6);
						}
						int cursorX = cardX - 16;
						int cursorY = cardY + 12;
						Bitmap2 t3 = imageCache.getImage(24);
						if (t3 != null) {
							// This writes the masked value back to the shared counter. blink >> 2
							// is 0 or 1, so the cursor shifts by one pixel.
							int blink = Config.blinkCounter &= 7;
							cursorX -= 10;
							canvas.drawImage(t3, cursorX + (blink >> 2), cursorY);
						}
					}
					if (this.cardFlags[card] == 0) {
						drawButton(cardX, cardY, this.cardKinds[card][0] - 1, 1);
					} else {
						drawButton(cardX, cardY, this.cardKinds[card][0] - 1, 0);
					}
					cardX += 30;
					cardY += 45;
				}
				int active = this.activeCardId;
				if (active > 0) {
					drawCell(this.sprites[active - 1], 80, Painter.height - 100, 4, 2);
				}
				if (this.alertCode == 50) {
					// This centres a 120x60 box. With width 480, boxX is (480 - 120) >> 1 = 180.
					int boxX = Painter.width - 120 >> 1;
					int boxY = Painter.height - 60 >> 1;
					messageWindow.drawWindow(boxX, boxY, 10, 5, 1, 16);
					int textX = boxX + (120 - Painter.textWidth("無法選擇") >> 1);
					canvas.drawText("無法選擇", textX, boxY + 20, 0xFFFFFF, 0xFF0000);
				}
			} else if (n == 25) {
				drawBoard();
			} else if (n == 30) {
				drawMenu();
			} else if (n == 40) {
				drawStatus();
			} else if (n == 100) {
				drawState();
			} else if (n == 300) {
				drawLoadScreen();
			} else if (n == 1000) {
				drawEndMessage();
			} else if (n == 3000) {
				drawLoadingOverlay();
			} else if (n == 8888) {
				drawConnecting();
			} else if (n != 7777) {
				if (n == 9999) {
					drawFrame2();
				} else if (n > 10) {
					drawScreen2();
				}
			}

			if (dirty) {
				drawScreen();
			} else {
				drawSprites();
				// メッセージウィンドウ
				MessageWindow window = messageWindow;
				int flags = window.flags;
				if ((flags & 0x1000000) == 0) {
					String text = window.text;
					if (text != null) {
						int textColor = window.textColor;
						int shadowColor = window.shadowColor;
						int pos = window.pageStart;
						int left = window.windowX;
						int top = window.windowY;
						if ((flags & 2) != 0) {
							// Shift binds looser than minus, so this is (width - (windowX +
							// pixelWidth)) / 2. With windowX 0, width 480 and pixelWidth 240, the
							// window starts at 120.
							left = Painter.width - (left + window.pixelWidth) >> 1;
						}
						if ((flags & 4) != 0) {
							top = Painter.height - (top + window.pixelHeight) >> 1;
						}
						if ((flags & 0x20000) != 0) {
							window.columns = window.maxColumns;
						}
						// Each of these checks widens the window by 2 columns per frame up to
						// maxColumns, so both can apply in one frame. 0x40 also recentres on
						// 12-pixel columns, and 0x20 shifts right so the right edge stays put.
						if ((flags & 0x30) != 0) {
							int columns = window.columns += 2;
							int maxColumns = window.maxColumns;
							if (columns >= maxColumns) {
								window.columns = maxColumns;
							}
						}
						if ((flags & 0x40) != 0) {
							int columns = window.columns += 2;
							int maxColumns = window.maxColumns;
							if (columns >= maxColumns) {
								window.columns = maxColumns;
							}
							left = Painter.width - window.columns * 12 >> 1;
						}
						if ((flags & 0x20) != 0) {
							left += (window.maxColumns - window.columns) * 12;
						}
						short paddingX = window.paddingX;
						int x = left + paddingX;
						short paddingY = window.paddingY;
						int y = top + paddingY;
						int right = window.pixelWidth + left - (paddingX << 1);
						int bottom = window.pixelHeight + top - paddingY;
						window.nowTime = Config.frameTime;
						int style = window.flags;
						if ((0x8000000 & style) == 0 && (style & 0x80) == 0) {
							if ((style & 0x10) != 0) {
								window.drawWindow(left, top, window.columns, window.rows, 0, 3);
							} else if ((style & 0x20) != 0) {
								window.drawWindow(left, top, window.columns, window.rows, 0, 9);
							} else {
								window.drawWindow(left, top, window.columns, window.rows, 0, 5);
							}
						} else if ((style & 0x10) != 0) {
							window.drawWindow(left, top, window.columns, window.rows, 0, 2);
						} else if ((style & 0x20) != 0) {
							window.drawWindow(left, top, window.columns, window.rows, 0, 8);
						} else {
							window.drawWindow(left, top, window.columns, window.rows, 0, 4);
						}
						char[] chars = text.toCharArray();
						int length = text.length();
						// Each frame the text is redrawn from pageStart. Once pos passes
						// revealEnd, waitCounter counts down, and only when it runs out does
						// revealEnd move to pos and one more character appear. So a page shows one
						// new character every waitFrames frames, and a waitFrames of 1 or less
						// reveals it all in one frame.
						while (true) {
							// 1文字ずつ表示するためのウェイト
							if (pos > window.revealEnd) {
								// With 0x20000 set, the counter goes to -1 at the next decrement,
								// so every remaining character on the page is revealed in this
								// frame.
								if ((window.flags & 0x20000) != 0) {
									window.waitCounter = 0;
								}
								if (--window.waitCounter > 0) {
									break;
								}
								window.waitCounter = window.waitFrames;
								window.revealEnd = pos;
							}
							int state = window.flags;
							// 0x4000000 means the page is full. It always drops 0x20000. If
							// 0x8000000 is also set, the page turns: drawing resumes at revealEnd,
							// the pen goes back to the padded corner, and the 0xf3ffffff mask
							// clears both bits.
							if ((state & 0x4000000) != 0) {
								int cleared = state & ~0x20000;
								window.flags = cleared;
								if ((cleared & 0x8000000) != 0) {
									// 改ページ
									pos = window.revealEnd;
									window.pageStart = pos;
									x = window.paddingX + left;
									y = window.paddingY + top;
									window.startTime = window.nowTime;
									window.flags = 0xf3ffffff & cleared;
								}
							}
							state = window.flags;
							// 0x2000000 is set when the text end is reached. The page is rewound
							// to pageStart, 0x2000000 is cleared, and 0x10000000 (closing) and
							// 0x20000 (show at once) are set, so later frames redraw the finished
							// page whole.
							if ((state & 0x2000000) != 0) {
								window.revealEnd = window.pageStart;
								window.flags = 0xfdffffff & state | 0x10020000;
								break;
							}
							// The window closes only when 0x8000000 is set and 0x200000 is clear.
							// Text and title are dropped, 0x1000000 hides the window, and the
							// 0xe5fdffff mask clears 0x10000000, 0x8000000, 0x2000000 and 0x20000
							// while keeping the hide bit.
							if ((state & 0x10000000) != 0) {
								int closing = state | 0x20000;
								window.flags = closing;
								if ((closing & 0x8000000) != 0 && (closing & 0x200000) == 0) {
									window.text = null;
									window.title = null;
									window.startTime = window.nowTime;
									window.flags = (closing | 0x1000000) & 0xe5fdffff;
									break;
								}
							}
							char ch;
							if (pos < length) {
								ch = chars[pos];
							} else {
								ch = '\0';
							}
							if (ch == '\0') {
								window.flags |= 0x2000000;
							} else if (ch != '\t' && ch != '\b' && ch != '\ufeff') {
								if (ch == '%') {
									// 制御コード
									window.waitCounter = 0;
									int next = pos + 1;
									if (next >= length) {
										break;
									}
									char code = chars[next];
									if (code != 'N' && code != 'Q') {
										if (code != 'T') {
											if (code != 't') {
												if (code == 'C') {
													int colorPos = pos + 2;
													if (colorPos >= length) {
														break;
													}
													int colorIndex = chars[colorPos] - 48;
													textColor = MessageWindow.colorsPrimary[colorIndex];
													shadowColor = MessageWindow.colorsSecondary[colorIndex];
													pos += 3;
													continue;
												}
												// %P marks the page full just after the code, and
												// only the first time. While 0x4000000 stays set it
												// just stops drawing.
												if (code == 'P') {
													int current = window.flags;
													if ((current & 0x4000000) == 0) {
														window.revealEnd = pos + 2;
														window.flags = current | 0x4000000;
													}
													break;
												}
												continue;
											}
											while (chars[pos] != '.') {
												pos++;
											}
										} else {
											// タイトル設定箇所
											chars[next] = 't';
											pos += 2;
											if (chars[pos] == '\ufeff') {
												pos++;
											}
											window.titleColor = MessageWindow.colorsPrimary[chars[pos] - 48];
											pos++;
											MessageWindow.buffer.delete(0, 32);
											while (true) {
												char c = chars[pos];
												if (c == '.') {
													if ((window.title = MessageWindow.buffer.toString()).equals("xxx")) {
														window.title = window.caption;
													}
													// Title width is rounded up to whole 12-pixel
													// columns. A text width of 40 gives 64 px, which is
													// 5 columns with a remainder, so 6.
													int titleWidth = Painter.textWidth(window.title) + 24;
													int titleColumns = titleWidth / 12;
													window.titleColumns = titleColumns;
													if (titleWidth % 12 != 0) {
														titleColumns++;
														window.titleColumns = titleColumns;
													}
													break;
												}
												MessageWindow.buffer.append(c);
												pos++;
											}
										}
										pos++;
									} else {
										// 改行
										x = window.paddingX + left;
										int lineHeight = window.lineHeight;
										y += lineHeight;
										pos += 2;
										if (y >= bottom - lineHeight) {
											window.revealEnd = pos;
											window.flags |= 0x4000000;
											break;
										}
									}
								} else {
									int outline = window.outlineStyle;
									TextureCache tex = MessageWindow.painter.textureCache;
									float fx = x;
									float fy = y;
									tex.load("" + ch);
									int texture = tex.textureIds[0];
									if (!Painter.outlineEnabled) {
										outline = 1;
									}
									if (outline == 3) {
										tex.drawChar(ch, fx, fy + 1.0F, shadowColor, texture);
										tex.drawChar(ch, fx + 1.0F, fy + 1.0F, shadowColor, texture);
										tex.drawChar(ch, fx, fy, textColor, texture);
									}
									if (outline == 6) {
										tex.drawChar(ch, fx, fy - 1.0F, shadowColor, texture);
										tex.drawChar(ch, fx - 1.0F, fy, shadowColor, texture);
										tex.drawChar(ch, fx - 1.0F, fy + 1.0F, shadowColor, texture);
										tex.drawChar(ch, fx, fy + 1.0F, shadowColor, texture);
										tex.drawChar(ch, fx + 1.0F, fy + 1.0F, shadowColor, texture);
										tex.drawChar(ch, fx, fy, textColor, texture);
									}
									// This else belongs only to the style-8 test, so styles 3 and
									// 6 also draw the face once more here, and any other style
									// draws it plain.
									if (outline == 8) {
										tex.drawChar(ch, fx + 1.0F, fy, shadowColor, texture);
										tex.drawChar(ch, fx - 1.0F, fy, shadowColor, texture);
										tex.drawChar(ch, fx - 1.0F, fy + 1.0F, shadowColor, texture);
										tex.drawChar(ch, fx, fy - 1.0F, shadowColor, texture);
										tex.drawChar(ch, fx + 2.0F, fy, shadowColor, texture);
										tex.drawChar(ch, fx, fy + 1.0F, shadowColor, texture);
										tex.drawChar(ch, fx + 1.0F, fy + 1.0F, shadowColor, texture);
										tex.drawChar(ch, fx, fy, textColor, texture);
									} else {
										tex.drawChar(ch, fx, fy, textColor, texture);
									}
									pos++;
									// The pen wraps once x reaches right minus the glyph's
									// advance, and the same fit test as a newline can end the
									// page.
									int advance = (int) Painter.textPaint.measureText("" + ch);
									if (x >= right - advance) {
										x = window.paddingX + left;
										int lineHeight = window.lineHeight;
										y += lineHeight;
										if (y >= bottom - lineHeight) {
											window.revealEnd = pos;
											window.flags |= 0x4000000;
											break;
										}
									} else {
										x += advance;
									}
								}
							} else {
								pos++;
							}
						}
						if (window.title != null) {
							int titleX = left + 12;
							window.drawWindow(titleX, top - 12, window.titleColumns, 2, 0, 0);
							MessageWindow.painter.drawText(window.title, titleX + 10, top + 4 - 12, window.titleColor, 0xFFFFFF);
						}
					}
				}
			}
		} else {
			// These startup phases run once each: init, then sound and banner load, then a wait
			// until logo flag 1 before the ad request. After phase 3 nothing here runs, and only
			// the logo keeps drawing.
			int step = phase;
			if (step != PHASE_INIT) {
				if (step != PHASE_BACKGROUND) {
					if (step == PHASE_BANNER && (Board.flags & 1) != 0) {
						AdController controller = adController;
						if (controller.started && !AdController.requestRunning) {
							AdController.requestRunning = true;
							new AdRequestThread(controller).start();
						}
						if ((Board.flags & 2) != 0) {
							introPlayed = true;
						}
						phase++;
					}
				} else {
					sfxPlayer.play(20, false, false);
					AdController controller = adController;
					if (controller.started && controller.adsEnabled && !AdController.bannerLoading) {
						AdController.bannerLoading = true;
						new BannerLoadThread(controller).start();
					}
					phase = 2;
				}
			} else {
				ball = new Board();
				Board.timer = 0;
				Board.stage = 0;
				Board.flags = 0;
				Board.alpha = 255;
				AdController controller = adController;
				// paused keeps the init thread from starting again if phase 0 recurs.
				if (!controller.paused) {
					controller.paused = true;
					controller.initCount = 1;
					new AdInitThread(controller).start();
				}
				phase = 1;
			}

			// 起動ロゴ
			if (ball != null) {
				Painter painter = canvas;
				ResourceLoader load = imageCache;
				painter.fillArea(0, 0, Painter.surfaceWidth, Painter.surfaceHeight, 0xFFFFFF);
				int stage = Board.stage;
				if (stage != 0) {
					if (stage != 10) {
						if (stage != 20) {
							if (stage != 30) {
								if (stage == 35 && --Board.timer <= 0) {
									Board.stage = 100;
								}
							} else if ((Board.alpha += 30) >= 255) {
								Board.alpha = 255;
								Board.stage = 35;
								Board.timer = 30;
								Board.flags |= 1;
							}
						} else if (--Board.timer <= 0) {
							Board.stage = 30;
						}
					} else if ((Board.alpha -= 30) <= 0) {
						Board.alpha = 0;
						Board.stage = 20;
						Board.timer = 30;
					}
				} else {
					Board.stage = 10;
					Board.alpha = 255;
				}
				Bitmap2 bitmap = load.getImage(1);
				painter.drawImage(bitmap, (Painter.surfaceWidth - bitmap.getWidth()) / 2, (Painter.surfaceHeight - bitmap.getHeight()) / 2);
				painter.setAlpha(Board.alpha);
				painter.drawImage(load.getImage(125), 0, 0);
				painter.setAlpha(255);
				int flags = Board.flags;
				// Until flag 2 is set, a zero entry at tapIndex advances the index and rearms a
				// 30-frame hold, and a non-zero entry lets the hold run out and reset the index.
				// Eight advances in a row set flag 2, which makes phase 2 mark introPlayed.
				if ((flags & 2) == 0) {
					int[] sequence = Board.tapSequence;
					int index = Board.tapIndex;
					if (sequence[index] == 0) {
						int nextIndex = Board.tapIndex = index + 1;
						Board.holdTimer = 30;
						if (nextIndex == 8) {
							Board.flags = flags | 2;
							Board.tapIndex = 0;
						}
					} else {
						int hold = Board.holdTimer;
						if (hold > 0) {
							Board.holdTimer = hold - 1;
						}
						if (Board.holdTimer == 0) {
							Board.tapIndex = 0;
						}
					}
				}
			}
		}

		// Buttons are created on the first frame that finds slot 0 empty. Each input item needs a
		// slot below effectSlots.length.
		if (this.effectSlots[0] == null) {
			for (int slot = 0; slot < this.effectSlots.length; slot++) {
				this.effectSlots[slot] = new Button();
			}
		}

		int slot = 0;
		while (true) {
			FileStore store = input;
			if (slot >= store.count) {
				break;
			}
			MenuItem item = store.items[slot];
			int itemFlags = item.flags;
			if ((0x80000000 & itemFlags) != 0) {
				int spriteId = item.spriteId;
				if (spriteId != 0) {
					Button button = this.effectSlots[slot];
					// These items are drawn twice: first with frame + 10 + frameOffset, then on
					// top with the base frame, or with frame + frameOffset while any of inputs 19
					// to 22 is held.
					if ((itemFlags & 0x1000000) != 0) {
						button.spriteId = spriteId;
						button.frame = item.frameIndex + 10 + item.frameOffset;
						ShadeHelper.apply(button);
						drawObject(button, item.x, item.y);
						button.spriteId = item.spriteId;
						button.frame = item.frameIndex + 0;
						if (input.isPressed(19) || input.isPressed(20) || input.isPressed(21) || input.isPressed(22)) {
							button.spriteId = item.spriteId;
							button.frame = item.frameIndex + item.frameOffset;
						}
						ShadeHelper.apply(button);
						drawObject(button, item.x, item.y);
					} else {
						// This is a break, not a skip, so in mode 40 with dialogPhase 0 every
						// later item goes undrawn as well.
						if (mode == 40 && dialogPhase == 0) {
							break;
						}
						button.spriteId = spriteId;
						button.frame = item.frameIndex;
						if (store.isPressed(item.key)) {
							button.frame++;
						}
						ShadeHelper.apply(button);
						drawObject(button, item.x, item.y);
					}
				}
			}
			slot++;
		}

		// 画面切り替えエフェクト
		Effect effect = effectPlayer;
		int type = effect.type;
		if (type == 14) {
			int sweep = effect.state += 3;
			Effect.screen.fillArea(sweep, 0, Painter.width, Painter.height, 0);
			for (int row = 0; row < Painter.height; row++) {
				// Clearing the sign bit keeps each row's jitter in 0..19. counts needs at least
				// Painter.height entries.
				effect.counts[row] = (Effect.random.nextInt() & 0x7fffffff) % 20;
				Effect.screen.fillArea(effect.state - effect.counts[row], row, Painter.width, row + 1, 0);
			}
		} else if (type == 15) {
			int sweep = effect.state += 3;
			Effect.screen.fillArea(0, 0, sweep, Painter.height, 0);
			for (int row = 0; row < Painter.height; row++) {
				effect.counts[row] = (Effect.random.nextInt() & 0x7fffffff) % 20;
				int edge = effect.state;
				Effect.screen.fillArea(edge, row, edge + effect.counts[row], row + 1, 0);
			}
		} else if (type != 12 && type != 13) {
			if (type >= 5 && type <= 8) {
				Painter painter = Effect.screen;
				int effectPhase = effect.phase;
				int segments;
				if (effectPhase < 5) {
					if (effectPhase == 0) {
						return;
					}
					int duration = effect.duration;
					if (duration == 0) {
						return;
					}
					// Phase 0 means idle, and a zero duration would divide by zero. Both return,
					// and this is the end of the frame anyway. 480 / 40 + 1 gives 13 columns.
					segments = effect.originX / duration + 1;
				} else {
					segments = 0;
				}
				int segment = 0;
				// Set-up phases (1, 3, 7, 10, 12) load stepSize and advance by one. Animating
				// phases move stepSize by limit per frame until it passes offset or drops below 0,
				// then jump to their end phase and set flag 2. Flag 4 freezes them.
				switch (effectPhase) {
					case 1:
					case 3:
						effect.stepSize = 0;
						effect.phase = effectPhase + 1;
						break;
					case 2: {
						int flags = effect.flags;
						if ((flags & 4) != 0) {
							break;
						}
						int size = effect.stepSize += effect.limit;
						int limit = effect.offset;
						if (size > limit) {
							effect.stepSize = limit;
							effect.phase = 15;
							effect.flags = flags | 2;
						}
						break;
					}
					case 4: {
						int flags = effect.flags;
						if ((flags & 4) != 0) {
							break;
						}
						int size = effect.stepSize += effect.limit;
						int limit = effect.offset;
						if (size > limit) {
							effect.stepSize = limit;
							effect.phase = 0;
							effect.flags = flags | 2;
						}
						break;
					}
					case 6: {
						int flags = effect.flags;
						if ((flags & 4) != 0) {
							break;
						}
						int size = effect.stepSize += effect.limit;
						int limit = effect.offset;
						if (size > limit) {
							effect.stepSize = limit;
							effect.phase = 9;
							effect.flags = flags | 2;
						}
						break;
					}
					case 7:
					case 10:
					case 12:
						effect.stepSize = effect.originY;
						effect.phase = effectPhase + 1;
						break;
					case 8:
					case 13: {
						int flags = effect.flags;
						if ((flags & 4) != 0 || (effect.stepSize -= effect.limit) >= 0) {
							break;
						}
						effect.stepSize = 0;
						effect.phase = 0;
						effect.flags = flags | 2;
						break;
					}
					case 11: {
						int flags = effect.flags;
						if ((flags & 4) != 0) {
							break;
						}
						int size = effect.stepSize += effect.limit;
						int limit = effect.offset;
						if (size > limit) {
							effect.stepSize = limit;
							effect.phase = 14;
							effect.flags = 2 | flags;
						}
						break;
					}
					default:
						break;
				}
				switch (effect.phase) {
					case 2:
					case 15:
						for (; segment < segments; segment++) {
							int width = effect.duration;
							int segmentX = width * segment;
							// Later columns start narrower by delay each, and none is wider than
							// duration. With duration 40, delay 4, column 2 and stepSize 10, the
							// width is 13 - 8 + 10 = 15.
							int size = width / 3 - effect.delay * segment + effect.stepSize;
							int clipped = size < width ? size : width;
							painter.fillRect(effect.frame + segmentX, effect.tick, clipped, effect.originY, effect.step);
						}
						break;
					case 4:
						for (int idx = 0; idx < segments; idx++) {
							int width = effect.duration;
							int delayOffset = effect.delay * idx;
							int stepSize = effect.stepSize;
							int size = delayOffset + width - stepSize;
							int clipped = size > 0 ? size : 0;
							painter.fillRect(width * idx - delayOffset + stepSize + effect.frame, effect.tick, clipped, effect.originY, effect.step);
						}
						break;
					case 6:
					case 8:
					case 9: {
						painter.fillRect(effect.frame, effect.tick, effect.originX, effect.stepSize, effect.step);
						if ((effect.flags & 1) != 0) {
							int lineX = effect.frame;
							int lineY = effect.tick + effect.stepSize - 3;
							painter.drawLine(lineX, lineY, effect.originX + lineX, lineY, effect.color);
						}
						int stepSize = effect.stepSize;
						painter.fillRect(effect.frame, effect.alpha - stepSize, effect.originX, stepSize, effect.step);
						if ((effect.flags & 1) != 0) {
							int lineX = effect.frame;
							int lineY = effect.alpha - effect.stepSize + 3;
							painter.drawLine(lineX, lineY, effect.originX, lineY, effect.color);
						}
						break;
					}
					case 11:
					case 13:
					case 14: {
						int stepSize = effect.stepSize;
						// This band is centred by (alpha - stepSize) >> 1. With alpha 320 and
						// stepSize 100, it starts at y 110.
						painter.fillRect(effect.frame, effect.alpha - stepSize >> 1, effect.originX, stepSize, effect.step);
						break;
					}
					default:
						break;
				}
			} else if (type == 11) {
				Effect.screen.fillArea(0, 0, Painter.width, Painter.height, 0);
			} else if (effect.counts != null && type != 10) {
				int row = 0;
				int rows;
				while (true) {
					rows = effect.cellsPerCol;
					if (row >= rows) {
						break;
					}
					int rowY = effect.cellOffsets[row];
					for (int col = 0; col < effect.cellsPerRow; col++) {
						int colX = effect.cellOffsets[col];
						int kind = effect.type;
						int size;
						if (kind != 2 && kind != 4) {
							if (kind != 1 && kind != 3) {
								size = 0;
							} else {
								size = 32 - effect.cellStates[row][col];
							}
						} else {
							size = effect.cellStates[row][col];
						}
						// Squares are centred in 32-pixel cells. Type 1 or 3 with a cell state of
						// 10 gives size 22 and an inset of 5. cellOffsets supplies both x and y.
						int inset = 32 - size >> 1;
						int left = colX + inset;
						int top = rowY + inset;
						Effect.screen.fillArea(left, top, left + size, top + size, 0);
					}
					row++;
				}
				// The bottom-right cell reaching 32 ends the grid. Types 2 and 4 turn into 11, a
				// full black fill every frame, and the others into 10, which draws nothing. At
				// least one row and one column are required.
				if (effect.cellStates[rows - 1][effect.cellsPerRow - 1] >= 32) {
					int kind = effect.type;
					if (kind != 2 && kind != 4) {
						effect.type = 10;
					} else {
						effect.type = 11;
					}
					effect.release();
				}
				return;
			}
		} else {
			Bitmap2 img = Effect.loader.getImage(2);
			for (int col = effect.cellsPerRow - 1; col >= 0; col--) {
				for (int row = effect.cellsPerCol - 1; row >= 0; row--) {
					int[] offsets = effect.cellOffsets;
					Effect.screen.drawTile(img, effect.state, 32, 32, offsets[col], offsets[row]);
				}
			}
		}
	}
}
