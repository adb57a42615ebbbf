package app.render;

import android.opengl.GLSurfaceView;

import anim.ShadeHelper;
import codec.PngUtil;
import com.dalrevan.SangoMj16v2_Lite.SangoMj16v2;
import engine.Bitmap2;
import engine.Config;
import engine.FileStore;
import engine.MenuItem;
import engine.Painter;
import engine.SoundPlayer;
import util.ColorUtil;

public final class GameRenderer implements GLSurfaceView.Renderer
{
	public static SoundPlayer sfxPlayer = new SoundPlayer();
	public static FileStore input = new FileStore();
	public static Painter canvas = new Painter();
	public static ResourceLoader imageCache = new ResourceLoader();
	public static ShadeHelper cache = new ShadeHelper();
	public static MessageWindow board2 = new MessageWindow();
	public static final int[] menuKeyMasks = {32, 16, 8, 4, 1, 65535};
	public int menuPullWidth;
	public int fontType;
	public int[] layoutValues;
	public int[] layoutOffsets;
	public int colorIndex;
	public int fontIndex;
	public byte speed = 4;
	public byte[] byteBuffer = new byte[1];
	public boolean paused = false;
	public boolean firstRun = true;
	public boolean loadingStore = false;
	public boolean flash = true;
	public boolean serving = false;
	public int selected = 0;
	public int currentStage = 0;
	public int listMode = 0;
	public boolean wantSplit = true;
	public int spriteCount = 0;
	public SaveState[] sprites = new SaveState[32];
	public Piece[] players = new Piece[4];
	public Layout cursor = new Layout();
	public Button[] backgrounds;
	public int rowCount;
	public int columnCount;
	public Bitmap2 cachedImage;
	public int introState;
	public int chartIndex;
	public int introTimer;
	public int renderState;
	public int[] renderValues;
	public boolean autoStart;
	public int itemCount;
	public int dealerIndex;
	public int idleTimer;
	public int level;
	public int centerIndex;
	public int cityCount;
	public int[] blockBuffer;
	public int cardCount;
	public int coinCount;
	public int alertCode;
	public int frameCounter;
	public int currentPlayer;
	public int deckSize;
	public byte[][] entryTable;
	public int[] cardFlags;
	public int[] slotWeights;
	public int slotLeft;
	public int slotRight;
	public Piece activePiece;
	public int cursorIndex;
	public int saveSlot;
	public boolean dontDraw;
	public SangoMj16v2 game;

	public final void drawBoard() {
		scrollBackground();
		int screenWidth = Painter.width;
		int dx = (screenWidth - 84) / 2;
		// At level 30 and up the lower carousel is not drawn, so the board rises 15 px.
		int dy = level >= 30 ? 80 - 15 : 80;
		if (selected == 0) {
			board2.drawWindow(dx, dy, 7, 7, 3, 0);
			if (cityCount > 0) {
				// Slots hold 1-based sprite indices; 0 marks an empty slot.
				Button cardStruct2 = sprites[blockBuffer[0]-1].blockState;
				cardStruct2.frame = 8;
				ShadeHelper.update(cardStruct2);
				dy += 84;
				drawObject(cardStruct2, dx + 42, dy - 2);
				board2.drawWindow(dx, dy, 7, 2, 3, 0);
				final Bitmap2 img2 = imageCache.getImage(sprites[blockBuffer[0]-1].iconIndex+228);
				canvas.drawImage(img2, dx + (84 - img2.getWidth()) / 2, dy + 6);
			}
		} else {
			// Four smaller slots side by side.
			dx = (screenWidth - 256 + 4) / 2;
			for (int slot = 0; slot < 4; slot++, dx += 64) {
				board2.drawWindow(dx, dy, 5, 5, 3, 0);
				if (blockBuffer[slot] > 0) {
					Button cardStruct = sprites[blockBuffer[slot]-1].blockState;
					cardStruct.frame = 8;
					ShadeHelper.update(cardStruct);
					// dy drops for the name box and is restored so every slot starts on the same
					// row.
					dy += 60;
					drawObject(cardStruct, dx + 32, dy - 2);
					board2.drawWindow(dx, dy, 5, 2, 3, 0);
					final Bitmap2 img = imageCache.getImage(sprites[blockBuffer[slot]-1].iconIndex+228);
					canvas.drawImage(img, dx + (64 - img.getWidth()) / 2, dy + 6);
					dy -= 60;
				}
			}
		}

		Bitmap2 titleImage = imageCache.getImage(60);
		if (titleImage != null) {
			int width = titleImage.getWidth();
			int height = titleImage.getHeight();
			// Centres the title, e.g. width 201 on a 480-px screen gives x 139.
			final int titleX = (width + Painter.width) / 2 - width;

			// Title panel centred at the top.
			canvas.drawImage(titleImage, titleX, 10);

			// Caption centred on the title panel.
			Bitmap2 captionImage = imageCache.getImage(61);
			if (cityCount >= 1 && selected == 1) {
				captionImage = imageCache.getImage(62);
			}
			if (captionImage != null) {
				int subW = captionImage.getWidth();
				int subH = captionImage.getHeight();
				// Shift binds looser than minus, so this halves the size difference.
				canvas.drawImage(captionImage, titleX + (width - subW >> 1), 10 + (height - subH >> 1));
			}
		}

		if (level < 30) {
			final Bitmap2 gui = imageCache.getImage(70);
			int y = Painter.height - 130;
			int guiY = y + 9;
			// One extra 16-px tile covers the remainder when the width is not a multiple of 16.
			for (int i = 0, x2 = 0; i < Painter.width / 16 + 1; i++, x2 += 16) {
				canvas.drawImage(gui, x2, guiY);
			}

			final int[] offsets = {-2, -1, 0, 1, 2};
			int drawY = y + 70;
			for (int pos = 0; pos < offsets.length; pos++, drawY = y + 70) {
				// Cards sit 70 px apart around the screen centre and slide left by coinCount *
				// cardCount while scrolling.
				int drawX = Painter.width / 2 + offsets[pos] * 70 - coinCount * cardCount;
				// Adding spriteCount - 2 keeps the index non-negative for offsets down to -2; the
				// last two sprites never appear here. With 10 sprites, centre 0 and offset -2
				// gives 6. spriteCount must exceed 2.
				final int cardIndex = (spriteCount - 2 + centerIndex + offsets[pos]) % (spriteCount - 2);
				Button card = sprites[cardIndex].blockState;
				card.frame = 0;
				ShadeHelper.update(card);
				// Only the centre card goes through drawObject; the others are composed inline
				// from their .chr data.
				if (pos == 2) {
					drawObject(card, drawX, drawY);
				} else {
					drawX += card.offsetX;
					drawY += card.offsetY;
					final int spriteId = card.spriteId;
					// Ids above 1000 are character sprites; the character id is cached at slot id
					// + 128.
					if (spriteId > 1000) {
						final ResourceLoader ic = imageCache;
						final int charId = spriteId - 1000;
						final byte pose = card.pose;
						final int flip = card.flip;
						CharDataSet charData;
						if (charId > 0) {
							final int cacheSlot = charId + 128;
							final CharDataSet[] charCache = ResourceLoader.charCache;
							charData = charCache[cacheSlot];
							if (charData == null) {
								final String path = ResourceLoader.pathBuilder.delete(0, 16).append("/pak/").append(charId).append(".chr").toString();
								final byte[] data = FileStore.load(path);
								if (data == null) {
									charData = null;
								} else {
									charData = new CharDataSet();
									// The set is cached before parsing finishes, so later frames
									// reuse it.
									charCache[cacheSlot] = charData;
									// The .chr header keeps the entry count at byte 10; the
									// entries follow from byte 11 at 8 bytes each, read as four
									// shorts.
									charData.entryData = new short[(charData.entryCount = data[10]) * 4];
									for (int entry = 0; entry < charData.entryCount; entry++) {
										final short[] entries = charData.entryData;
										final int base = entry * 4;
										final int src = entry * 8 + 11;
										entries[base] = FileStore.readShort(src, data);
										charData.entryData[base + 1] = FileStore.readShort(src + 2, data);
										charData.entryData[base + 2] = FileStore.readShort(src + 4, data);
										charData.entryData[base + 3] = FileStore.readShort(src + 6, data);
									}
									// The pose table starts right after the entries, e.g. 3
									// entries put it at byte 35.
									int offset = charData.entryCount * 8 + 11;
									final byte countByte = data[offset];
									if (countByte <= 0) {
										data[offset] = countByte;
									}
									// Reads the pose count as an unsigned byte, so a stored -2
									// gives 254 poses.
									final int poseCount = data[offset] + 256 & 0xff;
									charData.poseCount = poseCount;
									offset++;
									charData.frameIds = new short[poseCount][];
									charData.offsetX = new short[poseCount][];
									charData.offsetY = new short[poseCount][];
									for (int p = 0; p < charData.poseCount; p++) {
										// Part counts are signed bytes, so a pose holds at most
										// 127 parts.
										final byte partCount = data[offset];
										final short[] ids = charData.frameIds[p] = new short[partCount];
										final short[] xs = charData.offsetX[p] = new short[partCount];
										final short[] ys = charData.offsetY[p] = new short[partCount];
										offset++;
										// Each part takes 6 bytes: frame id, x offset, y offset.
										for (int part = 0; part < partCount; part++) {
											ids[part] = FileStore.readShort(offset, data);
											offset += 2;
											xs[part] = FileStore.readShort(offset, data);
											offset += 2;
											ys[part] = FileStore.readShort(offset, data);
											offset += 2;
										}
									}
									final short imageSize = FileStore.readShort(offset, data);
									offset += 2;
									// The palette is rewritten in this copy, so the loaded file
									// bytes keep their colours.
									final byte[] png = new byte[imageSize];
									System.arraycopy(data, offset, png, 0, imageSize);
									Bitmap2 sheet;
									if (imageSize > 1) {
										// The CRC-32 table is built once and shared through
										// PngUtil.
										if (PngUtil.crcTable == null) {
											PngUtil.crcTable = new long[256];
											for (int n = 0; n < 256; n++) {
												long c = n;
												for (int bit = 0; bit < 8; bit++) {
													if ((c & 1L) == 1L) {
														c = c >> 1 ^ 0xedb88320L;
													} else {
														c >>= 1;
													}
												}
												PngUtil.crcTable[n] = c;
											}
										}
										// Find the palette chunk tag.
										final String[] paletteTag = {"50", "4c", "54", "45"};
										int at = 0;
										while (true) {
											if (at >= imageSize) {
												at = 0;
												break;
											}
											if (Integer.toHexString(png[at]).equals(paletteTag[0])
													&& Integer.toHexString(png[at + 1]).equals(paletteTag[1])
													&& Integer.toHexString(png[at + 2]).equals(paletteTag[2])
													&& Integer.toHexString(png[at + 3]).equals(paletteTag[3])) {
												break;
											}
											at++;
										}
										// Step back from the chunk type to its 4-byte big-endian
										// length; length / 3 gives the palette entries, e.g. 768
										// bytes gives 256 colours.
										at -= 4;
										final int colorCount = (png[at] << 24 & ~0xffffff | png[at + 1] << 16 & 0xff0000
												| png[at + 2] << 8 & 0xff00 | png[at + 3] & 0xff) / 3;
										final int[] colors = new int[colorCount];
										// Colour data starts 8 bytes after the length field, past
										// the length and type.
										int out = at + 8;
										int read = out;
										for (int c = 0; c < colorCount; c++) {
											final int red = (png[read + 0] & 0xff) << 16;
											colors[c] = (png[read + 1] & 0xff) << 8 | red | png[read + 2] & 0xff;
											read += 3;
										}
										// Turn the palette to grey.
										for (int c = 0; c < colorCount; c++) {
											final int rgb = colors[c];
											// Weights of 30, 59 and 11 per hundred for red, green
											// and blue make the grey level.
											final int gray = ColorUtil.scaleAdd((rgb & 0xff0000) >> 16, 30, 100,
													ColorUtil.scaleAdd((rgb & 0xff00) >> 8, 59, 100, (rgb & 0xff) * 11 / 100));
											final int grayRgb = gray | (gray << 16 | gray << 8);
											int green = (0xff00 & grayRgb) >> 8;
											int blue = grayRgb & 0xff;
											int red = ((0xff0000 & grayRgb) >> 16) + 0;
											// Each channel is held to 255 so it fits its byte.
											if (red >= 255) {
												red = 255;
											}
											green += 0;
											if (green >= 255) {
												green = 255;
											}
											blue += 0;
											colors[c] = red << 16 | green << 8 | (blue >= 255 ? 255 : blue);
										}
										for (int c = 0; c < colorCount; c++) {
											final int rgb = colors[c];
											png[out] = (byte) (rgb >> 16);
											png[out + 1] = (byte) (rgb >> 8);
											png[out + 2] = (byte) rgb;
											out += 3;
										}
										// Recompute the chunk's CRC.
										at += 4;
										final int end = colorCount * 3 + (at + 4);
										long crc = 4294967295L;
										for (; at < end; at++) {
											crc = crc >> 8 ^ PngUtil.crcTable[(int) ((png[at] ^ crc) & 0xffL)];
										}
										final int crcValue = (int) (crc ^ 0xffffffffL);
										// The new CRC is written big-endian straight after the
										// palette data, where out now points; a decoder that
										// checks CRCs would reject the altered chunk without it.
										png[out + 0] = (byte) (crcValue >> 24 & 0xff);
										png[out + 1] = (byte) (crcValue >> 16 & 0xff);
										png[out + 2] = (byte) (crcValue >> 8 & 0xff);
										out += 3;
										png[out] = (byte) (crcValue & 0xff);
										sheet = new Bitmap2(png, 0, imageSize);
									} else {
										sheet = null;
									}
									charData.image = sheet;
									sheet.getWidth();
									charData.image.getHeight();
								}
							}
						} else {
							charData = null;
						}
						if (charData != null) {
							final short[] entries = charData.entryData;
							final short[] partIds = charData.frameIds[pose];
							final short[] partX = charData.offsetX[pose];
							final short[] partY = charData.offsetY[pose];

							for (int part = 0; part < partIds.length; part++) {
								// Ids of 128 and up name a separate image at id + 384; lower ids
								// pick a 4-short row of the entry table, and id 0 draws nothing.
								final int partId = FileStore.unsigned(partIds[part]);
								if (partId >= 128) {
									final short partOffX = partX[part];
									final short partOffY = partY[part];
									final int imageId = partId + 384;
									final Bitmap2 partImage = ic.getImage(imageId);
									if (flip == 1) {
										final int partWidth = partImage.getWidth();
										ic.screen.drawRegion(partImage, partWidth * 0, 0, partWidth, partImage.getWidth(), drawX, drawY, flip);
									} else if (flip != 0) {
										ic.screen.drawRegion(partImage, 0, 0, partImage.getWidth(), partImage.getHeight(), drawX + partOffX, drawY + partOffY, flip);
									} else {
										ic.screen.drawImage(partImage, drawX, drawY);
									}
								} else {
									final int entry = FileStore.unsigned(partIds[part]) << 2;
									if (entry > 0) {
										final short srcX = entries[0 + entry];
										final short srcY = entries[1 + entry];
										final int srcW = FileStore.unsigned(entries[2 + entry]);
										final int srcH = FileStore.unsigned(entries[3 + entry]);
										int offX = partX[part];
										final short offY = partY[part];
										if (flip == 1) {
											// Mirrors the part around the anchor, e.g. offset 5
											// with width 20 becomes -25.
											offX = -(offX + srcW);
										}
										ic.screen.drawRegion(charData.image, srcX, srcY, srcW, srcH, drawX + offX, drawY + offY, flip);
									}
								}
							}
						}
					}
				}
			}

			// Arrows at both edges, animated while scrolling.
			int arrowFrame = coinCount > 0 ? Config.tick & 3 : 0;
			final Bitmap2 leftArrow = imageCache.getImage(71);
			canvas.drawFrame(leftArrow, arrowFrame, 17, 89, 0, y);
			final Bitmap2 rightArrow = imageCache.getImage(72);
			canvas.drawFrame(rightArrow, arrowFrame, 17, 89, Painter.width - 16, y);

			int labelX = (Painter.width - 48) / 2;
			int labelY = y + 90;
			{
				final Bitmap2 label = imageCache.getImage(sprites[centerIndex].iconIndex+228);
				canvas.drawImage(label, labelX + (48 - label.getWidth()) / 2, labelY);
			}
			drawIcon(labelX - 12, labelY, 2);
			drawIcon(labelX + 48, labelY, 3);
		}
	}

	public final void resetSelection() {
		this.addMenuSprites();
		for (int i = 0; i < this.blockBuffer.length; i++) {
			this.blockBuffer[i] = 0;
		}
		this.cityCount = 0;
		this.level = 0;
	}

	public final void drawButton(final int x, final int y, final int index, final int flags) {
		if ((flags & 0x4) != 0x0 && index >= 0) {
			canvas.drawImage(imageCache.getImage(57), x + 110, y + 8);
			// Flag 4 shows player 0's saved value for this index beside the button.
			drawNumber(x + 110 + 70, y + 8 + 3, this.players[0].saveState.values[index], 2, 2);
		}

		final Bitmap2 img = imageCache.getImage(60);
		if (img != null) {
			canvas.drawImage(img, x, y);
			if ((flags & 1) != 0x0) {
				// Flag 1 draws character 19 in place of the index.
				imageCache.drawChar(18, 19, x, y - 2, 0);
			} else {
				imageCache.drawChar(18, index, x, y - 2, 0);
			}
		}
	}

	public final void prepareLevel() {
		int i = 0;
		// currentPlayer becomes the first entry whose id equals currentStage + 1, else stays 0.
		deckSize = countEntries(listMode, entryTable);
		currentPlayer = 0;
		while (i < deckSize) {
			if (entryTable[i][0] == (byte) (1 + currentStage)) {
				currentPlayer = i;
				break;
			}
			i++;
		}

		// Entry 0 is always open; entry i opens when the save value for entry i - 1's 1-based id
		// is positive.
		cardFlags[0] = 1;
		for (i = 1; i < deckSize; i++) {
			Piece p2 = players[0];
			// Without a save state no further entries open.
			if (p2.saveState == null) {
				break;
			}
			if (p2.saveState.values[entryTable[i - 1][0]-1] > 0) {
				cardFlags[i] = 1;
			}
		}

		sfxPlayer.playSound(2, true, false);
		alertCode = 0;
	}

	public final void drawItems() {
		final int[] image = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		// Without the split layout frames are remapped and rows are 60 px apart instead of 50.
		final int[] image2 = { 0, 5, 3, 4, 2, 0, 6, 7, 8, 9 };

		Button cardStruct = new Button();
		for (int i = 0; i < itemCount; i++) {
			if (dealerIndex == i) {
				final Button cardStruct2 = this.backgrounds[0];
				cardStruct2.group = 100;
				// After 80 idle ticks the highlighted item uses frames 20 up, else 10 up.
				if (idleTimer >= 80) {
					if (wantSplit) {
						cardStruct2.frame = image[i] + 20;
					} else {
						cardStruct2.frame = image2[i] + 20;
					}
				} else if (wantSplit) {
					cardStruct2.frame = image[i] + 10;
				} else {
					cardStruct2.frame = image2[i] + 10;
				}
				ShadeHelper.update(cardStruct2);
				if (wantSplit) {
					drawObject(backgrounds[0], 320, i * 50 + 24);
				} else {
					drawObject(backgrounds[0], 320, i * 60 + 24);
				}
			} else {
				cardStruct.group = 100;
				if (wantSplit) {
					cardStruct.frame = image[i];
				} else {
					cardStruct.frame = image2[i];
				}
				ShadeHelper.update(cardStruct);
				if (wantSplit) {
					drawObject(cardStruct, 320, i * 50 + 24);
				} else {
					drawObject(cardStruct, 320, i * 60 + 24);
				}
			}
		}
	}

	public final void layoutMenu(Piece p) {
		// First enabled menu entry; 6 when none is.
		int first;
		// The last mask, 65535, matches any flag set by the earlier masks.
		for (first = 0; first < 6 && (cursor.menuFlags & menuKeyMasks[first]) == 0; first++) {}
		p.menuIndex = first;
		menuPullWidth = 70;

		int vNum = 0;
		for (int i2 = 0; i2 < 6; i2++) {
			if ((cursor.menuFlags & menuKeyMasks[i2]) != 0) {
				vNum++;
			}
		}

		int scrollBase_x = 0;
		int menuStartX = Painter.width + scrollBase_x - 70;
		int menuStartY = 250;
		// Items stack upward so the last ends at y 250, e.g. 3 items start at 130.
		menuStartY -= (40 * vNum);

		final MenuItem menuItem = new MenuItem();
		input.clearItems();
		for (int i = 0; i < 6; i++) {
			if ((cursor.menuFlags & menuKeyMasks[i]) != 0) {
				menuItem.reset();
				menuItem.state = Integer.MIN_VALUE;
				// Menu item ids run 7 to 12 in mask order.
				menuItem.id = i+7;
				menuItem.x = menuStartX + Painter.originX - 10;
				menuItem.y = menuStartY + Painter.originY;
				menuItem.width = 120;
				menuItem.height = 40;
				input.addItem(menuItem);
				menuStartY += 40;
			}
		}
		addFooterSprite();
	}

	public final boolean updateIntro() {
		switch (introState) {
			case 0:
				introState = 10;
				break;
			case 10:
				introState = 15;
				break;
			case 15:
				// The timer drops by 2 per call; states 20 to 70 wait for another caller to change
				// introState.
				introTimer -= 2;
				if (introTimer <= 0) {
					introState = 20;
				}
				break;
			case 20:
			case 30:
			case 40:
			case 50:
			case 60:
			case 70:
			default:
				break;
			case 80:
				introState = 100;
				break;
			// introState stays 100, so each later call saves and plays again and returns true.
			case 100:
				if (chartIndex >= 0){
					saveChart();
				}
				if (autoStart) {
					sfxPlayer.playSound(0, true, false);
				}
				return true;
		}
		return false;
	}
}
