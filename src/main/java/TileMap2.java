/*
 * Provides the static drawing, text and map services of a J2ME game: a 6x11 bitmap font with
 * inline icons and word wrap, little-endian byte helpers, a key bitmask, three tile-map layer
 * slots, and a paged dialog box. A text resource is decoded into one shared char array, and its
 * lines are indexed in lines; the text drawing and placeholder routines read that buffer. A map
 * layer is read from a bit-packed resource into a TileMap, the overlay tile bytes, the zone
 * rectangles and a 34-int block of layerInfo. buildCollision turns the zones into a per-cell grid,
 * which the fixed-point queries (8 fraction bits) then read. init must run before any text or
 * number drawing, and initLayers before loadLayer; a dialog starts with startDialog and moves on
 * through updateDialog, handleKey and drawBox.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class TileMap2 {

	/**
	 * Screen offset added to every x and y these routines draw at; drawNumber and the arrow
	 * helpers subtract it again from the x they return.
	 */
	public static int originX;
	public static int originY;
	public static int screenWidth;
	public static int screenHeight;
	// The full display size, at least 240x320; screenWidth and screenHeight are the area drawn in.
	public static int displayWidth;
	public static int displayHeight;
	/**
	 * Bitmask of held directions and fire, written by setKey. handleKey compares it with single
	 * values, so a diagonal such as 20 matches neither up nor left there.
	 */
	public static byte keyState;
	public static int counter = 0;
	public static SpriteSheet auxSheet = null;
	/**
	 * Ten-char scratch buffer that drawNumber fills least significant digit first; fillPlaceholder
	 * reads it back from the end.
	 */
	public static char[] digits;
	public static SpriteSheet iconSheet;
	public static SpriteSheet font;
	/**
	 * Decoded text of the current resource, ended by a '\0' entry.
	 */
	public static char[] text;
	// per line: length in the high 16 bits, start offset in the low 16 bits
	public static int[] lines;
	/**
	 * Set by init. fontHeight matches the 11-pixel glyph cells, and the wrapped dialog advances
	 * fontHeight plus lineSpacing per row.
	 */
	public static int fontHeight;
	public static int lineSpacing;
	public static AnimatedSprite animation = null;
	// 34 ints of layout data per layer
	public static int[] layerInfo;
	/**
	 * One TileMap per layer slot; indexes 0 to 2 match the 34-int blocks of layerInfo.
	 */
	public static TileMap[] layers;
	/**
	 * Two sheets per layer: slot index*2 is the tile sheet given to the TileMap, and slot
	 * index*2+1 is the palette-swapped sheet that drawOverlay draws from.
	 */
	public static SpriteSheet[] layerSheets;
	/**
	 * One byte per cell for a layer loaded with layer flag 2. The top two bits hold the Sprite
	 * transform and the low six the 1-based tile id; 0 means no overlay tile.
	 */
	public static byte[] overlayTiles;
	/**
	 * One byte per cell, built by buildCollision. Low two bits: 0 free, 1 blocked, 2 marker, 3
	 * soft. For markers, bits 2 and up hold the id that findMarkers returns.
	 */
	public static byte[] collision;
	public static byte[] extraData;
	public static int zoneCount;
	// 5 shorts per zone: type and id, left, top, right, bottom
	public static short[] zones;
	/**
	 * Zone ids found by the last findZones call, or -1 when none was found; eventZone also carries
	 * the zone index in its top 16 bits.
	 */
	public static int triggerZone;
	public static int exitZone;
	public static int eventZone;
	/**
	 * Optional message and music bytes from the last layer header, or -1 when the header lacks
	 * that field.
	 */
	public static int mapMessage;
	public static int mapMusic;
	private static short[] spareShorts = null;
	private static Object[] spareObjects = null;
	/**
	 * Dialog state value: 30 loads the text, 32 waits for dialogChoice, 33 pages through the text,
	 * 34 finishes.
	 */
	public static int dialogState;
	public static int dialogFlags;
	public static int dialogTextId;
	public static int dialogLine;
	/**
	 * Packed question state: bits 0-7 hold the option count, bits 8-15 the current option (0 is
	 * the prompt) and bits 16-23 the selected answer (0 left, 1 right). Bit 24 set stops drawPage
	 * from treating the text as a question.
	 */
	public static int dialogPage;
	public static int pageIndex;
	public static int pageCount;
	/**
	 * Letter after an '@' met at the start of a page, with 'a' as 0; startDialog sets it to -1.
	 */
	public static int dialogTag;
	/**
	 * When nonzero, drawWrapped shows only the lines whose bit 1 << line is set.
	 */
	public static int lineMask;
	/**
	 * Answer given from outside while in state 32: 1 ends, 5 goes to state 35, 2 moves to the next
	 * option, and 3 or 4 jump to the first or second branch.
	 */
	public static int dialogChoice;
	public static int dialogWidth;
	public static int dialogHeight;

	/**
	 * Anchor bits 1 (top) and 4 (bottom) together centre the image vertically; 8 (left) and 2
	 * (right) together centre it horizontally. With neither bit of a pair set, that axis stays at
	 * 0. Only the sheet's first image is drawn.
	 */
	public static void drawAligned(Graphics g, SpriteSheet sheet, byte anchor) {
		int width = sheet.images[0].getWidth();
		int height = sheet.images[0].getHeight();
		int x = 0;
		int y = 0;
		// Subtraction binds before the shift: screenHeight 320 and an image 100 high give 220 >> 1
		// = 110.
		if ((anchor & 5) == 5) {
			y = screenHeight - height >> 1;
		} else if ((anchor & 1) != 0) {
			y = 0;
		} else if ((anchor & 4) != 0) {
			y = screenHeight - height;
		}

		if ((anchor & 10) == 10) {
			x = screenWidth - width >> 1;
		} else if ((anchor & 8) != 0) {
			x = 0;
		} else if ((anchor & 2) != 0) {
			x = screenWidth - width;
		}

		x += originX;
		y += originY;
		g.drawImage(sheet.images[0], x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void setKey(int key, boolean pressed) {
		byte state = keyState;
		int mask = 0;
		// Fire sets 1, up 4, down 8, left 16 and right 32.
		if (key == Canvas.FIRE || key == Canvas.KEY_NUM5) {
			mask = 1;
		} else if (key == Canvas.UP) {
			mask = 4;
		} else if (key == Canvas.DOWN) {
			mask = 8;
		} else if (key == Canvas.LEFT) {
			mask = 16;
		} else if (key == Canvas.RIGHT) {
			mask = 32;
		} else if (key == Canvas.KEY_NUM1) {
			// Corner number keys set two directions; for example '1' gives up and left, 4 | 16 =
			// 20.
			mask = 20;
		} else if (key == Canvas.KEY_NUM3) {
			mask = 36;
		} else if (key == Canvas.KEY_NUM7) {
			mask = 24;
		} else if (key == Canvas.KEY_NUM9) {
			mask = 40;
		}

		// Any key other than fire, whether pressed or released, clears the fire bit. So fire stays
		// set only until the next event of another key, and unknown keys, with mask 0, change
		// nothing else.
		if (key != Canvas.FIRE && key != Canvas.KEY_NUM5) {
			state = (byte)(state & ~1);
		}

		byte result;
		if (pressed) {
			result = (byte)(state | mask);
		} else {
			result = (byte)(state & ~mask);
		}

		if (keyState != result) {
			keyState = result;
		}
	}

	/**
	 * Inclusive on both ends: randomRange(3, 5) takes a value mod 3, which gives 0 to 2, and adds
	 * 3.
	 */
	public static int randomRange(int min, int max) {
		return min + Math.abs(AudioManager.random.nextInt()) % (max - min + 1);
	}

	/**
	 * Little-endian: bytes 01 02 03 04 give 0x04030201. readShort reads two bytes the same way as
	 * an unsigned 0 to 65535, and the write methods store the same order.
	 */
	public static int readInt(byte[] data, int offset) {
		return ((data[offset + 3] & 255) << 24) + ((data[offset + 2] & 255) << 16) + ((data[offset + 1] & 255) << 8) + (data[offset] & 255);
	}

	public static int readShort(byte[] data, int offset) {
		return ((data[offset + 1] & 255) << 8) + (data[offset] & 255);
	}

	public static void writeInt(byte[] data, int offset, int value) {
		data[offset + 3] = (byte)(value >> 24 & 255);
		data[offset + 2] = (byte)(value >> 16 & 255);
		data[offset + 1] = (byte)(value >> 8 & 255);
		data[offset] = (byte)(value & 255);
	}

	public static void writeShort(byte[] data, int offset, short value) {
		data[offset] = (byte)(value & 255);
		data[offset + 1] = (byte)(value >> 8 & 255);
	}

	/**
	 * Bits are numbered row-major with stride bits per row, most significant bit first in each
	 * byte. Row 1, col 2, stride 10 is bit 12, which is byte offset + 1 with mask 1 << 3.
	 */
	public static boolean getBit(byte[] data, int row, int col, int stride, int offset) {
		int bit = row * stride + col;
		return (data[offset + (bit >> 3)] & 1 << 7 - bit % 8) != 0;
	}

	public static void setBit(byte[] data, int row, int col, int stride, int offset) {
		int bit = row * stride + col;
		data[offset + (bit >> 3)] |= 1 << 7 - bit % 8;
	}

	/**
	 * Must run before drawing text or numbers, because drawChars needs font and drawNumber needs
	 * the digits buffer.
	 */
	public static void init() {
		lineSpacing = 1;
		font = loadSprite(45, 0);
		fontHeight = 11;
		digits = new char[10];
	}

	public static void dispose() {
		AudioManager.releaseImageSet(font);
		font = null;
		AudioManager.releaseImageSet(iconSheet);
		iconSheet = null;
		digits = null;
		clearText();
	}

	public static void clearText() {
		text = null;
		lines = null;
	}

	/**
	 * Reads the whole resource, drops the reader's buffer, decodes the bytes into text and
	 * rebuilds lines; returns the line count.
	 */
	public static int loadText(int id) {
		ByteReader reader = openReader(id);
		byte[] data = AudioManager.readBytes(reader, AudioManager.sizeOf(reader));
		reader.bytes = null;
		text = decodeText(data, data.length);
		return indexLines();
	}

	/**
	 * Works in two passes. The first counts lines: each '\n' closes one, and the first '\0' closes
	 * the last and stops the count. The second stores length << 16 | start for each line, so
	 * starts must stay below 65536. Text with neither character returns 0 and builds no array.
	 */
	public static int indexLines() {
		if (text == null) {
			return 0;
		}
		int length = text.length;
		int pos = 0;
		int count = 0;
		while (pos < length) {
			char ch = text[pos++];
			if (ch == '\n') {
				count++;
				continue;
			}
			if (ch == '\0') {
				count++;
				break;
			}
		}

		if (count > 0) {
			lines = new int[count];
			int line = 0;
			int index = 0;
			lines[line] = 0;
			while (index < length) {
				char ch = text[index++];
				if (ch != '\n' && ch != '\0') {
					continue;
				}
				lines[line] |= index - lines[line] - 1 << 16;
				if (++line < count) {
					lines[line] = index;
				}
				if (ch == '\0') {
					return count;
				}
			}
			return count;
		}
		return count;
	}

	public static int lineWidth(int line) {
		if (text != null && line < text.length) {
			int len = lines[line] >> 16;
			int start = lines[line] & 0xffff;
			int width = 0;

			for (int i = 0; i < len; i++) {
				int glyph = text[start + i] - 33;
				// Glyph 31 is '@' (64 - 33); the next character names the icon and is skipped.
				if (glyph == 31) {
					i++;
					if (iconSheet != null) {
						width += 25;
					}
				} else if (glyph >= 0) {
					if (glyph < 90 || text[start + i] != '\u00a7' && text[start + i] != '~') {
						width += 5;
					}
				} else if (glyph == -1) {
					width += 5;
				}
			}

			return width;
		}
		return 0;
	}

	/**
	 * layout packs the maximum line count in bits 24-31, a row budget in bits 16-23 and the wrap
	 * width in bits 0-15. format packs the alignment in bits 0-7 (11 centres on x, 15 centres on x
	 * and y) and the row height in bits 8-15. A nonzero value in bits 16-23 makes the result the
	 * end x of the last row instead of the next y. With g null, nothing is drawn and the wrapped
	 * row count is returned.
	 */
	public static int drawTextBlock(Graphics g, int line, int x, int y, int format, int layout, int skip) {
		int maxLines = layout >> 24;
		int linesLeft = layout >> 16 & 255;
		int wrapWidth = layout & 0xffff;

		int endLine;
		// A maxLines of 0, or a range running past the end, covers every line from line onward.
		if (maxLines > 0 && line + maxLines <= lines.length) {
			endLine = maxLines + line;
		} else {
			endLine = lines.length;
		}

		int len = lines[line] >> 16;
		int start = lines[line] & 0xffff;
		int rowCount = 0;
		int result;
		if (wrapWidth != 0) {
			while (true) {
				int from = 0;
				int breakAt = 0;
				result = x;
				// An empty line still takes one row of height and counts toward the row budget.
				if (len == 0) {
					if (g != null && (endLine == 0 || endLine != 0 && rowCount >= skip)) {
						y += format >> 8 & 255;
						if (endLine != 0 && linesLeft != 0 && --linesLeft <= 0) {
							return (format >> 16 & 255) == 0 ? y : result;
						}
					}

					rowCount++;
				}

				while (from < len) {
					int drawY = y;
					int width = 0;
					int breakWidth = 0;
					result = 0;

					int pos;
					// Scans until the row reaches wrapWidth, remembering the last space: breakAt
					// is the character before it, and breakWidth is the width up to it. With
					// wrapWidth 30, "ab cd efgh" reaches 30 at the second space. The row is "ab
					// cd" with breakWidth 25, and the next row starts at "efgh".
					for (pos = from; pos < len; pos++) {
						if (text[start + pos] >= '\u001f') {
							char ch = text[start + pos];
							if (ch != '\u00a7' && ch != '~') {
								if (ch == '@') {
									pos++;
									width += 24;
								} else if (ch == ' ') {
									breakWidth = width;
									breakAt = pos - 1;
									width += 5;
								} else {
									width += 5;
								}

								if (width >= wrapWidth) {
									break;
								}
							}
						}
					}

					// The scan ran off the end, so the rest of the line fits on this row.
					if (pos >= len) {
						breakAt = len - 1;
						breakWidth = width;
					}

					// Rows before skip are measured but not drawn. When linesLeft counts down to
					// zero, the method returns at once.
					if (g != null && (endLine == 0 || endLine != 0 && rowCount >= skip)) {
						int count = breakAt - from + 1;
						int drawX = x;
						switch (format & 255) {
							case 11:
								drawX = x - (breakWidth >> 1);
								break;
							case 15:
								drawX = x - (breakWidth >> 1);
								drawY = y - ((format >> 8 & 255) >> 1);
								break;
							default:
								break;
						}

						result = drawChars(g, text, start + from, count, drawX, drawY);
						y += format >> 8 & 255;
						if (endLine != 0 && linesLeft != 0 && --linesLeft <= 0) {
							return (format >> 16 & 255) == 0 ? y : result;
						}
					}

					// Adding 2 steps over the space that ended the row.
					from = breakAt + 2;
					rowCount++;
				}

				if (++line >= endLine) {
					break;
				}

				len = lines[line] >> 16;
				start = lines[line] & 0xffff;
			}
		} else {
			// Without a wrap width, only this one line is drawn, aligned by its lineWidth, and y
			// advances by fontHeight + 1.
			result = x;
			int width = lineWidth(line);
			switch (format & 255) {
				case 11:
					x -= width >> 1;
					break;
				case 15:
					x -= width >> 1;
					y -= fontHeight + 1 >> 1;
					break;
				default:
					break;
			}

			if (g != null) {
				result = drawChars(g, text, start, len, x, y);
			}

			y += fontHeight + 1;
		}

		if (g != null) {
			return (format >> 16 & 255) == 0 ? y : result;
		}
		return rowCount;
	}

	/**
	 * Draws with 6x11 font cells that advance 5 px, so neighbouring glyphs overlap by one pixel.
	 */
	public static int drawChars(Graphics g, char[] chars, int offset, int count, int x, int y) {
		int drawX = x + originX;
		int drawY = y + originY;
		int end = count + offset;

		for (int i = offset; i < end; i++) {
			// Code 33 ('!') is cell 0. Lower codes other than the space draw nothing and do not
			// advance.
			int glyph = (chars[i] & 255) - 33;
			// '@' plus a letter draws 24x24 icon number (letter - 'a') from iconSheet, 2 px above
			// the text. Without iconSheet the pair is skipped with no advance.
			if (glyph == 31) {
				i++;
				int icon = chars[i] - 97;
				if (iconSheet != null) {
					g.drawRegion(iconSheet.images[0], icon * 24, 0, 24, 24, Sprite.TRANS_NONE, drawX, drawY - 2, Graphics.TOP | Graphics.LEFT);
					drawX += 25;
				}
			} else if (glyph >= 0) {
				if (glyph >= 90) {
					if (chars[i] == '\u00a7' || chars[i] == '~') {
						continue;
					}
					glyph = glyphIndex(chars[i]);
				}

				g.drawRegion(font.images[0], glyph * 6, 0, 6, 11, Sprite.TRANS_NONE, drawX, drawY, Graphics.TOP | Graphics.LEFT);
				drawX += 5;
			} else if (glyph == -1) {
				drawX += 5;
			}
		}

		// The end x is returned in the caller's coordinates, with originX removed.
		return drawX - originX;
	}

	/**
	 * Draws a downward triangle as size / 2 + 1 horizontal lines, each one pixel shorter on both
	 * ends and step pixels lower. With size 6 and step 1 the lines span x to x+6, x+1 to x+5, x+2
	 * to x+4, and the last is a dot at x+3.
	 */
	public static int drawArrowDown(Graphics g, int x, int y, int size, int step, int color) {
		int offset = 0;
		int drawX = x + originX;
		int drawY = y + originY;
		if (g != null) {
			g.setColor(color);
			for (int i = 0; i < (size >> 1) + 1; i++) {
				g.drawLine(drawX + i, drawY + offset, drawX + size - i, drawY + offset);
				offset += step;
			}
		}

		return drawX - originX + size;
	}

	/**
	 * Points right for a positive step: vertical lines shrink toward the middle, each step pixels
	 * further right. The returned x adds |offset|, which is (size / 2) * step when g is null but
	 * (size / 2 + 1) * step after drawing. For size 6, step 1 that is x + 3 or x + 4.
	 */
	public static int drawArrowSide(Graphics g, int x, int y, int size, int step, int color) {
		int offset = (size >> 1) * step;
		int drawX = x + originX;
		int drawY = y + originY;
		if (g != null) {
			g.setColor(color);
			offset = 0;

			for (int i = 0; i < (size >> 1) + 1; i++) {
				g.drawLine(drawX + offset, drawY + i, drawX + offset, drawY + size - i);
				offset += step;
			}
		}

		return drawX - originX + Math.abs(offset);
	}

	/**
	 * Builds the digits least significant first, so 42 becomes '2','4'. Zeros are appended as
	 * padding up to minDigits, but never past 10 digits. Drawing runs from the end, so minDigits 4
	 * shows "0042". Returns the end x when drawing, else the digit count.
	 */
	public static int drawNumber(Graphics g, int value, int x, int y, int minDigits, boolean flag, int centerWidth) {
		int count = 0;
		if (value == 0) {
			digits[count++] = '0';
		} else {
			for (; value > 0; value /= 10) {
				digits[count++] = (char)(48 + value % 10);
			}
		}

		if (minDigits > 0 && minDigits - count > 0) {
			int padding = Math.min(minDigits - count, 10 - count);
			for (int i = 0; i < padding; i++) {
				digits[count++] = '0';
			}
		}

		if (g != null) {
			int drawX = x + originX;
			int drawY = y + originY;
			if (centerWidth != -1) {
				// Centres count * 5 px of digits in centerWidth: 3 digits in 40 px shift right by
				// (40 - 15) >> 1 = 12.
				drawX += centerWidth - count * 5 >> 1;
			}

			while (--count >= 0) {
				// As in drawChars, the digit code minus 33 is the font cell, so '0' is cell 15.
				int sourceX = (digits[count] - 33) * 6;
				g.drawRegion(font.images[0], sourceX, 0, 6, 11, Sprite.TRANS_NONE, drawX, drawY, Graphics.TOP | Graphics.LEFT);
				drawX += 5;
			}

			return drawX - originX;
		}
		return count;
	}

	// Maps characters outside the basic font range to their glyph index
	public static int glyphIndex(char ch) {
		// Cells 90 and up hold accented letters. The default, 30, is the cell drawChars uses for
		// '?' (63 - 33).
		switch (ch) {
			case '~':
				return 114;
			case '\u00a1':
				return 95;
			case '\u00b0':
				return 96;
			case '\u00b1':
				return 97;
			case '\u00b2':
				return 119;
			case '\u00b4':
				return 116;
			case '\u00c0':
				return 126;
			case '\u00c1':
				return 138;
			case '\u00c2':
				return 127;
			case '\u00c4':
				return 122;
			case '\u00c7':
				return 128;
			case '\u00c8':
				return 130;
			case '\u00c9':
				return 129;
			case '\u00ca':
				return 131;
			case '\u00cb':
				return 132;
			case '\u00cc':
				return 98;
			case '\u00cd':
				return 99;
			case '\u00ce':
				return 133;
			case '\u00cf':
				return 100;
			case '\u00d1':
				return 124;
			case '\u00d2':
				return 117;
			case '\u00d3':
				return 134;
			case '\u00d4':
				return 135;
			case '\u00d6':
				return 123;
			case '\u00d9':
				return 139;
			case '\u00da':
				return 136;
			case '\u00db':
				return 137;
			case '\u00dc':
				return 125;
			case '\u00df':
				return 101;
			case '\u00e0':
				return 94;
			case '\u00e1':
				return 120;
			case '\u00e2':
				return 102;
			case '\u00e4':
				return 90;
			case '\u00e7':
				return 103;
			case '\u00e8':
				return 104;
			case '\u00e9':
				return 105;
			case '\u00ea':
				return 106;
			case '\u00eb':
				return 107;
			case '\u00ec':
				return 118;
			case '\u00ed':
				return 110;
			case '\u00ee':
				return 108;
			case '\u00f1':
				return 92;
			case '\u00f2':
				return 115;
			case '\u00f3':
				return 109;
			case '\u00f4':
				return 111;
			case '\u00f6':
				return 91;
			case '\u00f9':
				return 121;
			case '\u00fa':
				return 112;
			case '\u00fb':
				return 113;
			case '\u00fc':
				return 93;
			default:
				return 30;
		}
	}

	// Fills the given run of '~' placeholders with a number or a string
	public static void fillPlaceholder(int firstLine, int slot, int value, String str) {
		int filled = 0;
		int inSlot = 0;
		int pos;
		// With g null, drawNumber only fills digits and returns their count.
		if (str == null) {
			pos = drawNumber(null, value, 0, 0, 0, true, -1);
		} else {
			pos = 0;
		}

		int slotIndex = 0;
		for (int line = firstLine; line < lines.length; line++) {
			int len = lines[line] >> 16;
			int start = lines[line] & 0xffff;

			for (int i = 0; i < len; i++) {
				if (text[start + i] == '~') {
					if (slotIndex == slot) {
						filled = 1;
						if (str == null) {
							if (--pos >= 0) {
								text[start + i] = digits[pos];
							} else {
								text[start + i] = '\u00a7';
							}
						} else if (pos < str.length()) {
							text[start + i] = str.charAt(pos++);
						} else {
							text[start + i] = '\u00a7';
						}
					} else if (inSlot == 0) {
						inSlot = 1;
					}
				} else {
					if (filled != 0) {
						break;
					}

					if (inSlot != 0) {
						slotIndex++;
						inSlot = 0;
					}
				}
			}

			if (filled != 0) {
				return;
			}
		}
	}

	/**
	 * The frame-table resource is read without its 7-byte header; the sheet and the frame data are
	 * read whole.
	 */
	public static void loadAnimation(int spriteId, int framesId, int dataId) {
		animation = new AnimatedSprite();
		animation.sheet = loadSprite(spriteId, 0);
		animation.regionTable = loadRawBytes(framesId);
		animation.frameData = loadBytes(dataId);
	}

	public static void releaseAnimation() {
		if (animation != null) {
			animation.destroy();
			animation = null;
		}
	}

	/**
	 * Only layer 0 gets flags 3, so it reads zones (bit 1) and fills overlayTiles (bit 2). The
	 * zone results and map extras reset to -1.
	 */
	public static void initLayers() {
		layers = new TileMap[3];
		layerSheets = new SpriteSheet[6];
		// Three blocks of 34 ints, one per layer. In each block: base+0 flags, +1 and +2 columns
		// and rows, +3 cell count, +4 and +5 map size in pixels, +6 and +7 tile size, +8 and +9
		// largest view position, +10 and +11 view position, +12 and +13 view size, +14 tiles per
		// sheet row, +15 overlay count plus one, +16 palette resource or -1.
		layerInfo = new int[102];
		layerInfo[0] = 3;
		triggerZone = -1;
		exitZone = -1;
		eventZone = -1;
		mapMessage = -1;
		mapMusic = -1;
	}

	public static void releaseLayers() {
		clearLayers(0);
		layerInfo = null;
		layers = null;
		layerSheets = null;
	}

	/**
	 * A from of 0 also drops the per-map data. Layers from that index up lose both sheets and
	 * their TileMap. A sheet passed to loadLayer without a palette is stored as is, so it is
	 * released here too.
	 */
	public static void clearLayers(int from) {
		if (from == 0) {
			overlayTiles = null;
			zones = null;
			zoneCount = 0;
			collision = null;
			extraData = null;
		}

		if (layerSheets != null) {
			for (int i = from * 2; i < layerSheets.length; i += 2) {
				AudioManager.releaseImageSet(layerSheets[i]);
				AudioManager.releaseImageSet(layerSheets[i + 1]);
				layerSheets[i] = null;
				layerSheets[i + 1] = null;
			}
		}

		if (layers != null) {
			for (int i = from; i < layers.length; i++) {
				if (layers[i] != null) {
					AudioManager.resetLayer(layers[i]);
				}

				layers[i] = null;
			}
		}
	}

	/**
	 * Reads a bit stream in this order: 8-bit columns, rows, overlay count, tile id width and
	 * flags; then tile width and height; a 16-bit palette resource if flag 2; a message byte if
	 * flag 4; a music byte if flag 16; and then the cells row by row. Returns true.
	 */
	public static boolean loadLayer(int index, int resId, SpriteSheet sheet, int paletteIndex) {
		int tile = 0;
		int base = 34 * index;
		ByteReader reader = openReader(resId);
		byte[] buf = AudioManager.readBytes(reader, AudioManager.sizeOf(reader));
		reader.bytes = null;
		AudioManager.useBitBuffer(buf);
		int cols = AudioManager.readBits(8);
		int rows = AudioManager.readBits(8);
		int overlayCount = AudioManager.readBits(8);
		int tileBits = AudioManager.readBits(8);
		int flags = AudioManager.readBits(8);
		layerInfo[base + 6] = AudioManager.readBits(8);
		layerInfo[base + 7] = AudioManager.readBits(8);
		// With flag 1 the stored sizes are exponents, so a stored 4 becomes a 16-pixel tile.
		if ((flags & 1) != 0) {
			layerInfo[base + 6] = 1 << layerInfo[base + 6];
			layerInfo[base + 7] = 1 << layerInfo[base + 7];
		}

		if ((flags & 2) != 0) {
			int paletteRes = AudioManager.readBits(16);
			layerInfo[base + 16] = paletteRes;
			byte[] palette = readPalette(paletteRes);
			layerSheets[index * 2] = AudioManager.applyPalette(sheet, palette, -1);
			// The swapped sheet at index*2+1 is built only when layer flag 2 is set and
			// paletteIndex is not -1.
			if ((layerInfo[base] & 2) != 0 && paletteIndex != -1) {
				layerSheets[index * 2 + 1] = AudioManager.applyPalette(sheet, palette, paletteIndex);
			}
		} else {
			layerInfo[base + 16] = -1;
			layerSheets[index * 2] = sheet;
			if ((layerInfo[base] & 2) != 0 && paletteIndex != -1) {
				layerSheets[index * 2 + 1] = AudioManager.applyPalette(sheet, AudioManager.loadEntryPalette(sheet.firstIndex), paletteIndex);
			}
		}

		if ((flags & 4) != 0) {
			mapMessage = AudioManager.readBits(8);
		} else {
			mapMessage = -1;
		}

		if ((flags & 16) != 0) {
			mapMusic = AudioManager.readBits(8);
		} else {
			mapMusic = -1;
		}

		layerInfo[base + 17] = 0;
		layerInfo[base + 1] = cols;
		layerInfo[base + 2] = rows;
		layerInfo[base + 3] = cols * rows;
		layerInfo[base + 4] = cols * layerInfo[base + 6];
		layerInfo[base + 5] = rows * layerInfo[base + 7];
		layers[index] = new TileMap(layerInfo[base + 1], layerInfo[base + 2], layerSheets[index * 2], layerInfo[base + 6], layerInfo[base + 7]);
		layerInfo[base + 10] = 0;
		layerInfo[base + 11] = 0;
		// setViewSize is given the full map size, so the view starts at 0,0 covering the whole map
		// with nothing to scroll.
		setViewSize(index, layerInfo[base + 4], layerInfo[base + 5]);
		if ((layerInfo[base] & 2) != 0) {
			overlayTiles = new byte[layerInfo[base + 3]];
		}

		// With overlays, every cell carries 3 attribute bits after its id. Bit 0 adds transform 2
		// and bit 1 adds 1, both only for nonzero ids. Bit 2 marks an overlay cell: its id is cut
		// to 6 bits and copied with its transform into overlayTiles.
		if (overlayCount > 0) {
			layerInfo[base] |= 4;
			layerInfo[base + 14] = layerSheets[index * 2].images[0].getWidth() / layerInfo[base + 6];
			int overlayWidth = (overlayCount + 1) * layerInfo[base + 6];
			// (overlayCount + 1) * tile width / tile width is overlayCount + 1, so 5 overlays give
			// 6.
			layerInfo[base + 15] = overlayWidth / layerInfo[base + 6];

			for (int row = 0; row < layerInfo[base + 2]; row++) {
				for (int col = 0; col < layerInfo[base + 1]; col++) {
					int tileId = AudioManager.readBits(tileBits);
					int attributes = AudioManager.readBits(3);
					int transform = 0;
					if (tileId != 0 && (attributes & 3) != 0) {
						if ((attributes & 1) != 0) {
							transform |= 2;
						}

						if ((attributes & 2) != 0) {
							transform |= 1;
						}
					}

					if ((attributes & 4) == 0) {
						AudioManager.setTile(layers[index], col, row, tileId, transform);
					} else {
						AudioManager.setTile(layers[index], col, row, tileId & 63, transform);
					}

					if ((layerInfo[base] & 2) != 0) {
						overlayTiles[tile++] = (attributes & 4) != 0 ? (byte)(transform << 6 | tileId & 63) : (byte)0;
					}
				}
			}
		} else {
			layerInfo[base] &= ~4;

			for (int row = 0; row < layerInfo[base + 2]; row++) {
				for (int col = 0; col < layerInfo[base + 1]; col++) {
					int tileId = AudioManager.readBits(tileBits);
					AudioManager.setTile(layers[index], col, row, tileId, 0);
					if ((layerInfo[base] & 2) != 0) {
						overlayTiles[tile++] = 0;
					}
				}
			}
		}

		if ((layerInfo[base] & 1) != 0) {
			// zone records follow the bit-packed tile data, byte aligned
			int pos = AudioManager.bitPosition + 7 >> 3;
			// One count byte (at most 255 zones), then 7 big-endian bytes per zone: type and id,
			// left, top, then width and height as single bytes. Positions and sizes are doubled,
			// and right and bottom become left + width * 2 and top + height * 2.
			zoneCount = buf[pos++] & 255;
			zones = new short[zoneCount * 5];
			int zone = 0;
			int offset = 0;
			while (zone < zoneCount) {
				int type = (buf[pos++] & 255) << 8 | buf[pos++] & 255;
				zones[offset] = (short)type;
				zones[offset + 1] = (short)(((buf[pos] & 255) << 8 | buf[pos + 1] & 255) << 1);
				pos += 2;
				zones[offset + 2] = (short)(((buf[pos] & 255) << 8 | buf[pos + 1] & 255) << 1);
				pos += 2;
				zones[offset + 3] = (short)(zones[offset + 1] + ((buf[pos++] & 255) << 1));
				zones[offset + 4] = (short)(zones[offset + 2] + ((buf[pos++] & 255) << 1));
				zone++;
				offset += 5;
			}
		}

		AudioManager.useBitBuffer(null);
		return true;
	}

	/**
	 * Clamps the view to the map's pixel size and stores the largest view position, which is map
	 * size minus view size. A 640-wide map with a 240-wide view can scroll from 0 to 400.
	 */
	public static void setViewSize(int index, int width, int height) {
		int base = 34 * index;
		if (width > layerInfo[base + 4]) {
			width = layerInfo[base + 4];
		}

		if (height > layerInfo[base + 5]) {
			height = layerInfo[base + 5];
		}

		layerInfo[base + 12] = width;
		layerInfo[base + 13] = height;
		layerInfo[base + 8] = layerInfo[base + 4] - layerInfo[base + 12];
		layerInfo[base + 9] = layerInfo[base + 5] - layerInfo[base + 13];
	}

	/**
	 * With topLeft false, x and y are the view centre; clamp keeps the position between 0 and the
	 * largest position. For example, centre x 100 with that 240 view gives 100 - 120 = -20,
	 * clamped to 0.
	 */
	public static void setViewPosition(int index, int x, int y, boolean topLeft, boolean clamp) {
		int base = 34 * index;
		layerInfo[base + 10] = x;
		layerInfo[base + 11] = y;
		if (!topLeft) {
			layerInfo[base + 10] -= layerInfo[base + 12] >> 1;
			layerInfo[base + 11] -= layerInfo[base + 13] >> 1;
		}

		if (clamp) {
			if (layerInfo[base + 10] < 0) {
				layerInfo[base + 10] = 0;
			} else if (layerInfo[base + 10] > layerInfo[base + 8]) {
				layerInfo[base + 10] = layerInfo[base + 8];
			}

			if (layerInfo[base + 11] < 0) {
				layerInfo[base + 11] = 0;
			} else if (layerInfo[base + 11] > layerInfo[base + 9]) {
				layerInfo[base + 11] = layerInfo[base + 9];
			}
		}

		AudioManager.setViewport(layers[index], layerInfo[base + 10], layerInfo[base + 11], layerInfo[base + 12], layerInfo[base + 13]);
	}

	/**
	 * With center set, posX and posY are the size of an area, and the view is centred in it: (320
	 * - 240) >> 1 = 40.
	 */
	public static void drawLayer(int index, Graphics g, int posX, int posY, boolean flag, boolean center) {
		int base = 34 * index;
		if (center) {
			posX = posX - layerInfo[base + 12] >> 1;
			posY = posY - layerInfo[base + 13] >> 1;
		}

		AudioManager.paintLayer(layers[index], g, posX, posY);
	}

	/**
	 * Converts map pixels to view-relative pixels.
	 */
	public static int toViewX(int index, int x) {
		return x - layerInfo[34 * index + 10];
	}

	public static int toViewY(int index, int y) {
		return y - layerInfo[34 * index + 11];
	}

	/**
	 * Takes and returns fixed point with 8 fraction bits, dropping the fraction: 0x1280 (18.5)
	 * with the view at 10 gives 8 << 8 = 0x800.
	 */
	public static int toViewXFixed(int index, int x) {
		return (x >> 8) - layerInfo[34 * index + 10] << 8;
	}

	public static int toViewYFixed(int index, int y) {
		return (y >> 8) - layerInfo[34 * index + 11] << 8;
	}

	/**
	 * Redraws overlay tiles under a screen area. left and top move the area into map pixels
	 * through the view position, and the cell range is clamped to the map before drawing from the
	 * swapped sheet at index*2+1.
	 */
	public static void drawOverlay(int index, Graphics g, int screenX, int screenY, int areaX, int areaY, int width, int height) {
		int base = 34 * index;
		int left = layerInfo[base + 10] + areaX - screenX;
		int top = layerInfo[base + 11] + areaY - screenY;
		if (left < 0) {
			left = 0;
		}

		if (top < 0) {
			top = 0;
		}

		int firstCol = left / layerInfo[base + 6];
		int firstRow = top / layerInfo[base + 7];
		int lastCol = (left + width) / layerInfo[base + 6];
		int lastRow = (top + height) / layerInfo[base + 7];
		if (firstCol >= layerInfo[base + 1]) {
			firstCol = layerInfo[base + 1] - 1;
		}

		if (lastCol >= layerInfo[base + 1]) {
			lastCol = layerInfo[base + 1] - 1;
		}

		if (firstRow >= layerInfo[base + 2]) {
			firstRow = layerInfo[base + 2] - 1;
		}

		if (lastRow >= layerInfo[base + 2]) {
			lastRow = layerInfo[base + 2] - 1;
		}

		for (int row = firstRow; row <= lastRow; row++) {
			for (int col = firstCol; col <= lastCol; col++) {
				int transform = 0;
				int tile = overlayTiles[row * layerInfo[base + 1] + col] & 255;
				if (tile != 0) {
					int tileX = col * layerInfo[base + 6];
					int tileY = row * layerInfo[base + 7];
					int offsetX = tileX - layerInfo[base + 10];
					int offsetY = tileY - layerInfo[base + 11];
					// The top two bits are the Sprite transform: 2 is TRANS_MIRROR, 1
					// TRANS_MIRROR_ROT180 and 3 TRANS_ROT180.
					if ((tile & ~63) != 0) {
						transform = (tile & ~63) >> 6;
						tile &= 63;
					}

					// Ids are 1-based and index the sheet row by row. Tile byte 0x45 is transform
					// 1 with id 5, which is cell 4; with 8 tiles per sheet row that is row 0,
					// column 4.
					tile--;
					int sourceRow = tile / layerInfo[base + 14];
					int sourceCol = tile - sourceRow * layerInfo[base + 14];
					g.drawRegion(layerSheets[index * 2 + 1].images[0], sourceCol * layerInfo[base + 6], sourceRow * layerInfo[base + 7], layerInfo[base + 6],
							layerInfo[base + 7], transform, screenX + offsetX, screenY + offsetY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Fills every cell with 1, then paints zones in four passes, each later pass overwriting
	 * earlier ones. Type 0 zones clear to 0. Type 0x2000 zones set 1, or 3 when id bit 0 is set.
	 * Type 0 zones with bit 0x1000 set 1 again. Type 0xC000 zones with bit 0x1000 set 2 plus an
	 * id. Returns true.
	 */
	public static boolean buildCollision(int index) {
		int base = 34 * index;
		collision = new byte[layerInfo[base + 3]];
		for (int i = 0; i < collision.length; i++) {
			collision[i] = 1;
		}

		int value = 0;
		int type = 0;
		for (int pass = 0; pass < 4; pass++) {
			switch (pass) {
				case 0:
					type = 0;
					value = 0;
					break;
				case 1:
					type = 8192;
					value = 1;
					break;
				case 2:
					type = 0;
					value = 1;
					break;
				case 3:
					type = 49152;
					value = 2;
					break;
				default:
					break;
			}

			int offset = 0;
			int zone = 0;
			while (zone < zoneCount) {
				if ((zones[offset] & 0xe000) == type) {
					if (pass == 2 && (zones[offset] & 4096) == 0 || pass == 3 && (zones[offset] & 4096) == 0) {
						offset += 5;
						zone++;
						continue;
					}

					if (pass == 1) {
						if ((zones[offset] & 1) == 0) {
							value = 1;
						} else {
							value = 3;
						}
					}

					int id = zones[offset++] & 8191;
					if (pass == 3) {
						// Bits 6-10 of the zone id move into bits 2-6: id 0x1080 gives 0x80 >> 6 =
						// 2, so the value is 2 | 2 << 2 = 10.
						value = value & 3 | (id & 1984) >> 6 << 2;
					}

					// Left and top round down; right and bottom round to the nearest edge and are
					// exclusive. With 16-pixel tiles, a zone from 0 to 40 covers columns 0 to 2,
					// since (40 + 8) / 16 = 3.
					int left = zones[offset++] / layerInfo[base + 6];
					int top = zones[offset++] / layerInfo[base + 7];
					int right = (zones[offset++] + (layerInfo[base + 6] >> 1)) / layerInfo[base + 6];
					int bottom = (zones[offset++] + (layerInfo[base + 7] >> 1)) / layerInfo[base + 7];
					if (left >= layerInfo[base + 1]) {
						left = layerInfo[base + 1];
					}

					if (right >= layerInfo[base + 1]) {
						right = layerInfo[base + 1];
					}

					if (top >= layerInfo[base + 2]) {
						top = layerInfo[base + 2];
					}

					if (bottom >= layerInfo[base + 2]) {
						bottom = layerInfo[base + 2];
					}

					for (int row = top; row < bottom; row++) {
						for (int col = left; col < right; col++) {
							collision[row * layerInfo[base + 1] + col] = (byte)value;
						}
					}
				} else {
					offset += 5;
				}

				zone++;
			}
		}

		return true;
	}

	public static void setCollision(int index, int x, int y, byte value) {
		int base = 34 * index;
		// x and y are fixed point with 8 fraction bits, and the flat cell index is checked only
		// against the cell count.
		int cell = (y >> 8) / layerInfo[base + 7] * layerInfo[base + 1] + (x >> 8) / layerInfo[base + 6];
		if (cell >= 0 && cell < layerInfo[base + 3]) {
			collision[cell] = value;
		}
	}

	/**
	 * Returns the low two bits; any point off the map reads as 1.
	 */
	public static int getCollision(int index, int x, int y) {
		int base = 34 * index;
		int col = (x >> 8) / layerInfo[base + 6];
		int cell = (y >> 8) / layerInfo[base + 7] * layerInfo[base + 1] + col;
		if (x >= 0 && y >= 0 && col < layerInfo[base + 1] && cell < layerInfo[base + 3]) {
			return collision[cell] & 3;
		}
		return 1;
	}

	// Clears a bit for the cell itself (0x10) and each free neighbour: up 1, right 2, down 4, left 8
	public static int getBlockedDirections(int index, int x, int y, boolean passSoft) {
		// Starts with every bit set, so a set bit means blocked, and neighbours off the map stay
		// blocked. A cell is open when its value is 0, or 3 with passSoft. With every cell open
		// the result is -1 & ~31 = -32.
		int result = -1;
		int base = 34 * index;
		int col = (x >> 8) / layerInfo[base + 6];
		int row = (y >> 8) / layerInfo[base + 7];
		if (col < layerInfo[base + 1] && row < layerInfo[base + 2]) {
			int cell = row * layerInfo[base + 1] + col;
			if ((collision[cell] & 3) == 0 || (collision[cell] & 3) == 3 && passSoft) {
				result &= ~16;
			}
		}

		// The row and column steps visit up, then down, then right and left on the original row.
		if (--row >= 0) {
			int cell = row * layerInfo[base + 1] + col;
			if ((collision[cell] & 3) == 0 || (collision[cell] & 3) == 3 && passSoft) {
				result &= ~1;
			}
		}

		row += 2;
		if (row < layerInfo[base + 2]) {
			int cell = row * layerInfo[base + 1] + col;
			if ((collision[cell] & 3) == 0 || (collision[cell] & 3) == 3 && passSoft) {
				result &= ~4;
			}
		}

		row--;
		col++;
		if (row >= 0 && col < layerInfo[base + 1]) {
			int cell = row * layerInfo[base + 1] + col;
			if ((collision[cell] & 3) == 0 || (collision[cell] & 3) == 3 && passSoft) {
				result &= ~2;
			}
		}

		col -= 2;
		if (row >= 0 && col >= 0 && col < layerInfo[base + 1]) {
			int cell = row * layerInfo[base + 1] + col;
			if ((collision[cell] & 3) == 0 || (collision[cell] & 3) == 3 && passSoft) {
				result &= ~8;
			}
		}

		return result;
	}

	/**
	 * Checks the cells under a fixed-point rectangle, clamped to the map, for marker value 2. Each
	 * hit is stored as cell << 8 | marker id, and storing stops once out is full. With out null,
	 * the break leaves only the current row, so the result counts the rows that hold a marker.
	 */
	public static int findMarkers(int index, int[] out, int x1, int y1, int x2, int y2) {
		int base = 34 * index;
		int left = x1 >> 8;
		int right = x2 >> 8;
		int top = y1 >> 8;
		int bottom = y2 >> 8;
		int firstCol = left / layerInfo[base + 6];
		int firstRow = top / layerInfo[base + 7];
		int lastCol = right / layerInfo[base + 6];
		int lastRow = bottom / layerInfo[base + 7];
		if (firstCol < 0) {
			firstCol = 0;
		} else if (firstCol >= layerInfo[base + 1]) {
			firstCol = layerInfo[base + 1] - 1;
		}

		if (lastCol < 0) {
			lastCol = 0;
		} else if (lastCol >= layerInfo[base + 1]) {
			lastCol = layerInfo[base + 1] - 1;
		}

		if (firstRow < 0) {
			firstRow = 0;
		} else if (firstRow >= layerInfo[base + 2]) {
			firstRow = layerInfo[base + 2] - 1;
		}

		if (lastRow < 0) {
			lastRow = 0;
		} else if (lastRow >= layerInfo[base + 2]) {
			lastRow = layerInfo[base + 2] - 1;
		}

		int count = 0;
		for (int row = firstRow; row <= lastRow; row++) {
			for (int col = firstCol; col <= lastCol; col++) {
				int cell = row * layerInfo[base + 1] + col;
				int value = collision[cell] & 255;
				if ((value & 3) == 2) {
					if (out == null) {
						count++;
						break;
					}

					if (count >= out.length) {
						break;
					}

					out[count++] = cell << 8 | value >> 2;
				}
			}
		}

		return count;
	}

	/**
	 * Takes a fixed-point rectangle and tests it against the zones with inclusive edges. Types 0,
	 * 0x2000, 0x8000 and 0xE000 are skipped. Of the rest, the first overlapping 0x4000 zone
	 * without id bit 0x1000 sets triggerZone, the first 0x6000 zone sets exitZone and the first
	 * 0xA000 zone sets eventZone. Returns how many of the three were found, 0 to 3.
	 */
	public static int findZones(int x1, int y1, int x2, int y2) {
		int left = x1 >> 8;
		int right = x2 >> 8;
		int top = y1 >> 8;
		int bottom = y2 >> 8;
		int offset = 0;
		int zone = 0;
		exitZone = -1;
		triggerZone = -1;
		eventZone = -1;
		int found = 0;

		while (zone < zoneCount) {
			int type = zones[offset] & 0xe000;
			if (type != 0 && type != 8192 && type != 57344 && type != 32768) {
				int id = zones[offset++] & 8191;
				short zoneLeft = zones[offset++];
				short zoneTop = zones[offset++];
				short zoneRight = zones[offset++];
				short zoneBottom = zones[offset++];
				if (right >= zoneLeft && bottom >= zoneTop && left <= zoneRight && top <= zoneBottom) {
					switch (type) {
						case 16384:
							if (triggerZone == -1 && (id & 4096) == 0) {
								triggerZone = id;
								found++;
							}
							break;
						case 24576:
							if (exitZone == -1) {
								exitZone = id;
								found++;
							}
							break;
						case 40960:
							if (eventZone == -1) {
								// Zone index in the high half and id in the low half: zone 3 with
								// id 7 gives 0x30007.
								eventZone = zone << 16 | id & 0xffff;
								found++;
							}
							break;
						default:
							break;
					}
				}

				zone++;
				continue;
			}

			offset += 5;
			zone++;
		}

		return found;
	}

	public static byte[] loadSizedBytes(int id) {
		ByteReader reader = AudioManager.loadStream(id);
		// Skips a 4-byte value, then reads a little-endian 4-byte length straight from the buffer
		// and that many bytes after it.
		AudioManager.readInt(reader);
		byte[] data = AudioManager.readBytes(reader,
				(reader.bytes[reader.position++] & 255) + ((reader.bytes[reader.position++] & 255) << 8) + ((reader.bytes[reader.position++] & 255) << 16)
				+ ((reader.bytes[reader.position++] & 255) << 24));
		reader.bytes = null;
		return data;
	}

	public static ByteReader openReader(int id) {
		return AudioManager.loadStream(id);
	}

	public static byte[] readPalette(int id) {
		ByteReader reader = AudioManager.loadStream(id);
		AudioManager.readInt(reader);
		// 16 colours of 3 bytes each; entries 1 to 15 get full alpha.
		byte[] pal = AudioManager.readBytes(reader, 48);
		byte[] result = new byte[48];
		// the first entry is stored without alpha
		AudioManager.setPaletteEntry(result, 0, (0xff000000 | (pal[0] & 255) << 16 | (pal[1] & 255) << 8 | pal[2] & 255) & 0xffffff);

		for (int i = 1; i < 16; i++) {
			AudioManager.setPaletteEntry(result, i, 0xff000000 | (pal[i * 3] & 255) << 16 | (pal[i * 3 + 1] & 255) << 8 | pal[i * 3 + 2] & 255);
		}

		reader.bytes = null;
		return result;
	}

	public static SpriteSheet loadSprite(int id, int extraImages) {
		return AudioManager.loadImageSet(id, extraImages);
	}

	public static byte[] loadRawBytes(int id) {
		ByteReader reader = AudioManager.loadStream(id);

		// skip the 7-byte header
		for (int i = 0; i < 7; i++) {
			reader.position++;
		}

		byte[] data = AudioManager.readBytes(reader, AudioManager.sizeOf(reader) - 7);
		reader.bytes = null;
		return data;
	}

	public static byte[] loadBytes(int id) {
		ByteReader reader = AudioManager.loadStream(id);
		byte[] data = AudioManager.readBytes(reader, AudioManager.sizeOf(reader));
		reader.bytes = null;
		return data;
	}

	// Decodes plain or bit-packed text; packed text indexes a character table stored after the 4-byte header
	public static char[] decodeText(byte[] data, int length) {
		// Byte 0 is the table size. A size of 0 means plain text: bytes 1 to length - 1 become
		// chars, followed by a '\0'. Otherwise byte 1 is the index width in bits and bytes 2-3 the
		// big-endian character count; the table starts at byte 4, and the bit stream follows right
		// after it.
		int pos = 0;
		int tableStart = 4;
		byte tableSize = data[pos++];
		char[] chars;
		if (tableSize == 0) {
			chars = new char[length + 1];

			for (int i = 0; i < length - 1; i++) {
				chars[i] = (char)(data[pos++] & 255);
			}

			chars[length] = '\0';
		} else {
			byte bits = data[pos++];
			int count = ((data[pos++] & 255) << 8) + (data[pos++] & 255);
			chars = new char[count + 1];
			AudioManager.useBitBuffer(data);
			// + binds before <<, so the stream starts at bit (4 + tableSize) * 8.
			AudioManager.bitPosition = tableStart + tableSize << 3;

			int i;
			for (i = 0; i < count; i++) {
				// A 1 bit is followed by a table index of bits bits. A 0 bit starts a count of
				// further 0 bits, ended by a 1 and capped at bits, and that count picks the entry.
				// After the 0 flag, "001" picks entry 2 and a lone 1 picks entry 0.
				if (AudioManager.readBits(1) != 0) {
					chars[i] = (char)(data[tableStart + AudioManager.readBits(bits)] & 255);
				} else {
					int rank;
					for (rank = 0; rank < bits && AudioManager.readBits(1) == 0; rank++) {
					}

					chars[i] = (char)(data[tableStart + rank] & 255);
				}
			}

			chars[i] = '\0';
		}

		return chars;
	}

	public static void computeBoxHeight() {
		// 8 px of padding (drawBox insets the text by 4 on each side) plus three rows: with font
		// 11 and spacing 1, 8 + 36 = 44. init must run first.
		dialogHeight = 8 + (fontHeight + lineSpacing) * 3;
	}

	/**
	 * State 30 makes the next updateDialog load textId. line is the single line to show, or -1 for
	 * the whole text; a question text ignores it.
	 */
	public static void startDialog(int textId, int line, int width) {
		dialogWidth = width;
		dialogLine = line;
		dialogTextId = textId;
		dialogState = 30;
		dialogFlags = 0;
		dialogTag = -1;
	}

	public static void handleKey(int key) {
		// Acts only in state 33. Fire, key codes -6 or -7, or down while dialogPage is 0 advance a
		// page. Left and right pick the first or second answer unless dialogPage is exactly
		// 0x1000000. Each case sets redraw bit 1 of dialogFlags.
		if (dialogState == 33) {
			if (dialogPage == 0 && keyState == 8 || keyState == 1 || key == -7 || key == -6) {
				pageIndex++;
				dialogFlags |= 1;
			} else if (dialogPage != 16777216 && keyState == 16) {
				dialogPage &= 0xffff;
				dialogFlags |= 1;
			} else if (dialogPage != 16777216 && keyState == 32) {
				dialogPage = 0x10000 | dialogPage & 0xffff;
				dialogFlags |= 1;
			}
		}
	}

	/**
	 * Advances the dialog one step and returns true only when it has just ended.
	 */
	public static boolean updateDialog() {
		switch (dialogState) {
			case 30:
				loadText(dialogTextId);
				dialogPage = 0;
				// Counts the pages with a null Graphics before anything is drawn.
				pageCount = drawPage(null, 0, 0, 0);
				pageIndex = 0;
				dialogFlags |= 1;
				dialogState = 31;
				break;
			case 32:
				if (dialogChoice != 0) {
					int options = dialogPage & 255;
					int option = dialogPage >> 8 & 255;
					int firstBranch = (text[2] | 0x20) - 97;
					int secondBranch = (text[3] | 0x20) - 97;
					if (dialogChoice == 1) {
						dialogState = 34;
						break;
					}

					if (dialogChoice == 5) {
						dialogState = 35;
						break;
					}

					if (dialogChoice == 2) {
						option++;
						dialogPage = 0x10000 | (option & 255) << 8 | options & 255;
					} else {
						dialogPage = 16777216;
						if (dialogChoice == 3 && firstBranch != 0) {
							dialogLine = 3;
						} else if (dialogChoice == 4 && secondBranch != 0) {
							dialogLine = 3 + firstBranch;
						}
					}

					pageCount = drawPage(null, 0, 0, 0);
					pageIndex = 0;
					dialogFlags |= 1;
					dialogState = 33;
					dialogChoice = 0;
				}
				break;
			case 33:
				// After the last page of a question: option 0 (the prompt) moves on to option 1
				// and repaginates; an option within range waits for a choice in state 32;
				// otherwise the dialog ends.
				if (pageIndex >= pageCount) {
					int options = dialogPage & 255;
					if (options != 0) {
						int option = dialogPage >> 8 & 255;
						if (option <= options) {
							if (option == 0) {
								option++;
								dialogPage = 0x10000 | (option & 255) << 8 | options & 255;
								pageCount = drawPage(null, 0, 0, 0);
								pageIndex = 0;
								dialogFlags |= 1;
								break;
							}

							dialogState = 32;
							break;
						}
					}

					dialogState = 34;
				}
				break;
			case 34:
				endDialog();
				return true;
			default:
				break;
		}

		return false;
	}

	public static void endDialog() {
		clearText();
		lineMask = 0;
		dialogFlags = 0;
	}

	public static void drawBox(Graphics g, int unused, int x, int y) {
		// Repaints the frame outside state 33, and in state 33 only when a redraw is pending. The
		// pending page is drawn once and the bit is cleared. pageIndex can pass the last page
		// after the final key press, so the last page is drawn then. The down arrow shows while
		// more pages follow.
		if (dialogState != 33 || (dialogFlags & 1) != 0) {
			g.setColor(0);
			g.fillRect(originX + x, originY + y, dialogWidth, dialogHeight);
			g.setColor(6897408);
			g.drawRect(originX + x, originY + y, dialogWidth - 1, dialogHeight - 1);
		}

		if ((dialogFlags & 1) != 0) {
			dialogFlags &= ~1;
			int page = pageIndex;
			if (page >= pageCount) {
				page = pageCount - 1;
			}

			drawPage(g, x + 4, y + 4, page);
		}

		if (pageCount > 1 && pageIndex < pageCount - 1) {
			drawArrowDown(g, x + dialogWidth - 6 - 2, y + dialogHeight - 6 + 1, 6, 1, 16711680);
		}
	}

	public static int drawPage(Graphics g, int x, int y, int page) {
		int optionCount = 0;
		int option = 0;
		int selected = 0;
		int count;
		int start;
		// a text starting with "@z" holds a question with answer options
		if ((dialogPage & 0x1000000) == 0 && lines[0] >> 16 >= 7 && text[0] == '@' && (text[1] | 0x20) == 122) {
			int firstBranch = (text[2] | 0x20) - 97;
			int secondBranch = (text[3] | 0x20) - 97;
			count = (text[4] | 0x20) - 97;
			optionCount = (text[5] | 0x20) - 97;
			option = dialogPage >> 8 & 255;
			selected = dialogPage >> 16 & 255;
			if (option == 0) {
				start = 3 + firstBranch + secondBranch;
				dialogPage = 0x10000 | optionCount;
			} else {
				if (option > optionCount) {
					return -1;
				}

				start = 3 + count + firstBranch + secondBranch + (option - 1);
				if (4 + option >= lines[0] >> 16) {
					count = 1;
				} else {
					count = (text[6 + option] | 0x20) - 97;
				}
			}
		} else if (dialogLine == -1) {
			start = 0;
			count = -1;
		} else {
			start = dialogLine;
			count = 1;
		}

		int bottom = drawWrapped(g, x, y, page, dialogWidth - 8, start, count);
		// On the option's last page, the two labels are drawn under the text: the first 38 px in
		// from the box edge, the second placed from the right edge by twice its width. An arrow
		// goes before the selected label.
		if (g != null && optionCount != 0 && option > 0 && pageIndex >= pageCount - 1) {
			x -= 4;
			if (selected == 0) {
				drawArrowSide(g, x + 32, bottom + 2, 6, 1, 16711680);
			}

			drawChars(g, text, lines[1] & 0xffff, lines[1] >> 16, x + 32 + 6, bottom);
			int width = lineWidth(2);
			if (selected == 1) {
				drawArrowSide(g, x + dialogWidth - 32 - width * 2 - 6, bottom + 2, 6, 1, 16711680);
			}

			drawChars(g, text, lines[2] & 0xffff, lines[2] >> 16, x + dialogWidth - 32 - width * 2, bottom);
		}

		return bottom;
	}

	// Word-wraps the lines into pages of three rows; returns the page count, or the next y when drawing
	public static int drawWrapped(Graphics g, int x, int y, int page, int maxWidth, int firstLine, int lineCount) {
		// Each character takes 5 px, and a row fits while width + 5 stays below maxWidth. An '@'
		// with a letter on a page's first row sets dialogTag and takes no width; on a later row it
		// ends the page, and that row starts again on the next page.
		int pageDone = 0;
		int line = firstLine;
		int lastLine = lineCount == -1 ? -1 : firstLine + lineCount - 1;
		int pageNo = 0;
		int blocked = 0;
		int rowOnPage = 0;

		do {
			int len = lines[line] >> 16;
			int start = lines[line] & 0xffff;
			int from = 0;
			int breakAt = 0;
			if (lineMask != 0 && (lineMask & 1 << line) == 0) {
				from = len;
			}

			rows:
			while (from < len) {
				pageDone = 0;
				int width = 0;
				int pos = from;
				while (true) {
					if (pos < len) {
						if (text[start + pos] == '@') {
							pos++;
							int advance = 0;
							if (width + advance < maxWidth) {
								width += advance;
								if (rowOnPage == 0) {
									dialogTag = (text[start + pos] | 0x20) - 97;
									pos++;
									continue;
								}

								blocked = 1;
							}
						} else {
							int advance;
							if (text[start + pos] == ' ') {
								advance = 5;
								breakAt = pos - 1;
							} else {
								advance = 5;
							}

							if (width + advance < maxWidth) {
								width += advance;
								pos++;
								continue;
							}
						}
					}

					if (pos >= len) {
						breakAt = len - 1;
					}

					if (blocked == 0) {
						// Only rows of the requested page are drawn; the others are measured to
						// keep the page count in step.
						if (g != null && pageNo == page) {
							drawChars(g, text, start + from, breakAt - from + 1, x, y);
							y += fontHeight + lineSpacing;
						}

						from = breakAt + 2;
					}

					// Three rows make a page. pageDone records that the last row closed a page, so
					// only a partial page adds one at the end: 7 rows give 3 pages, 6 rows give 2.
					if (++rowOnPage < 3 && blocked == 0) {
						continue rows;
					}

					rowOnPage = 0;
					blocked = 0;
					pageNo++;
					pageDone = 1;
					if (g != null && pageNo > page) {
						break;
					}

					continue rows;
				}
				break;
			}

			if (g != null && pageNo > page) {
				break;
			}

			line++;
		} while (lastLine == -1 && line < lines.length || lastLine != -1 && line <= lastLine);

		if (pageDone == 0) {
			pageNo++;
		}

		return g == null ? pageNo : y;
	}
}
