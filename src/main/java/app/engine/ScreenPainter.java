/*
 * Draws text, rectangles and images for a frame, either straight onto the screen Graphics or, when
 * init asked for double buffering, into an offscreen image that flush copies to the screen. init
 * runs first; each frame then calls beginPaint, the draw calls and flush, and the draw calls use
 * the Graphics chosen by beginPaint. setClip defines a viewport: the draw calls shift coordinates
 * by its offsets and clip to its size, and flush paints black bands above and below it.
 */
package app.engine;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenPainter {
	public Graphics graphics;

	private Image buffer;

	private Graphics bufferGraphics;

	private Graphics screenGraphics;

	private Font font;

	public int screenWidth;

	public int screenHeight;

	public int fontHeight;

	public int glyphWidth;

	public boolean painting = false;

	/**
	 * Viewport set by setClip; the draw methods add offsetX and offsetY to their coordinates.
	 */
	public int clipHeight;

	public int offsetY;

	public int offsetX;

	public int clipWidth;

	/**
	 * Two rectangles that flush fills black; init empties them, and setClip sets them to the bands
	 * above and below the viewport.
	 */
	public int dirtyH;

	public int dirtyW;

	public int dirtyY;

	public int dirtyX;

	public int dirtyH2;

	public int dirtyW2;

	public int dirtyY2;

	public int dirtyX2;

	public void init(int width, int height, boolean doubleBuffered) {
		painting = false;
		screenWidth = width;
		screenHeight = height;
		offsetX = 0;
		offsetY = 0;
		clipWidth = width;
		clipHeight = height;
		dirtyX = 0;
		dirtyY = 0;
		dirtyW = 0;
		dirtyH = 0;
		dirtyX2 = 0;
		dirtyY2 = 0;
		dirtyW2 = 0;
		dirtyH2 = 0;
		if (doubleBuffered) {
			// buffer exists only with doubleBuffered; otherwise beginPaint draws directly on the
			// screen Graphics.
			buffer = Image.createImage(width, height);
			bufferGraphics = buffer.getGraphics();
		}
		font = Font.getFont(0, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// glyphWidth is the width of the single string "A".
		glyphWidth = font.stringWidth("A");
		fontHeight = font.getHeight();
	}

	public void dispose() {
	}

	/**
	 * Packs components as 0xRRGGBB: 255, 128, 0 gives 0xFF8000. Values above 255 spill into the
	 * next field, since nothing masks them.
	 */
	public int packRgb(int r, int g, int b) {
		return ((r << 16) | (g << 8) | (b));
	}

	/**
	 * Example: setClip(0, 20, 240, 280) on a 320-high screen gives a top band from 0 to 20 and a
	 * bottom band from 300, each 240 wide and 20 tall.
	 */
	public void setClip(int offsetX, int offsetY, int width, int height) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.clipWidth = width;
		this.clipHeight = height;
		dirtyX = 0;
		dirtyY = 0;
		dirtyW = width;
		dirtyH = offsetY;
		dirtyX2 = 0;
		dirtyY2 = offsetY + height;
		dirtyW2 = width;
		dirtyH2 = offsetY;
	}

	/**
	 * Must run before any draw call in a frame. The first clip starts at the viewport offset and
	 * spans screenWidth by screenHeight.
	 */
	public Graphics beginPaint(Graphics graphics) {
		painting = true;
		screenGraphics = graphics;
		Graphics realGraphics = (buffer != null ? bufferGraphics : graphics);
		this.graphics = realGraphics;
		realGraphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
		return realGraphics;
	}

	/**
	 * The shadow is drawn twice, one pixel down and one down-right, before the text goes on top.
	 */
	public void drawShadowText(String text, int x, int y, int color, int shadowColor) {
		x += offsetX;
		y += offsetY;
		graphics.setClip(offsetX, offsetY, clipWidth, clipHeight);
		graphics.setFont(font);
		int tempY = y + 1;
		graphics.setColor(shadowColor);
		graphics.drawString(text, x, tempY, 20);
		graphics.drawString(text, x + 1, tempY, 20);
		graphics.setColor(color);
		graphics.drawString(text, x, y, 20);
	}

	/**
	 * Five outline copies go above, left, lower-left, below and lower-right, then the text is
	 * drawn over them.
	 */
	public void drawOutlineText(String text, int x, int y, int color, int outlineColor) {
		x += offsetX;
		y += offsetY;
		graphics.setClip(offsetX, offsetY, clipWidth, clipHeight);
		graphics.setFont(font);
		graphics.setColor(outlineColor);
		graphics.drawString(text, x, y - 1, 20);
		graphics.drawString(text, x - 1, y, 20);
		graphics.drawString(text, x - 1, y + 1, 20);
		graphics.drawString(text, x, y + 1, 20);
		graphics.drawString(text, x + 1, y + 1, 20);
		graphics.setColor(color);
		graphics.drawString(text, x, y, 20);
	}

	/**
	 * Glow copies surround the text, and the text itself is drawn twice one pixel apart, which
	 * thickens it.
	 */
	public void drawGlowText(String text, int x, int y, int color, int glowColor) {
		x += offsetX;
		y += offsetY;
		graphics.setClip(offsetX, offsetY, clipWidth, clipHeight);
		graphics.setFont(font);
		graphics.setColor(glowColor);
		graphics.drawString(text, x + 1, y, 20);
		graphics.drawString(text, x - 1, y, 20);
		graphics.drawString(text, x - 1, y - 1, 20);
		graphics.drawString(text, x, y - 1, 20);
		graphics.drawString(text, x + 2, y, 20);
		graphics.drawString(text, x, y + 1, 20);
		graphics.drawString(text, x + 1, y + 1, 20);
		graphics.setColor(color);
		graphics.drawString(text, x, y, 20);
		graphics.drawString(text, x + 1, y, 20);
	}

	public void drawText(String text, int x, int y, int color) {
		x += offsetX;
		y += offsetY;
		graphics.setClip(offsetX, offsetY, clipWidth, clipHeight);
		graphics.setColor(color);
		graphics.setFont(font);
		graphics.drawString(text, x, y, 20);
	}

	/**
	 * The clip is reset to the full screen so the bands are not cut by the viewport; the buffer
	 * copy happens only when beginPaint chose the offscreen Graphics.
	 */
	public void flush() {
		graphics.setColor(0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.fillRect(dirtyX, dirtyY, dirtyW, dirtyH);
		graphics.fillRect(dirtyX2, dirtyY2, dirtyW2, dirtyH2);
		if (graphics != screenGraphics) screenGraphics.drawImage(buffer, 0, 0, 20);
		painting = false;
	}

	/**
	 * Takes two corners, swapping them when reversed: (10, 5, 2, 9) fills x 2..10 and y 5..9, an 8
	 * by 4 area.
	 */
	public void fillRect(int x1, int y1, int x2, int y2, int color) {
		x1 += offsetX;
		x2 += offsetX;
		y1 += offsetY;
		y2 += offsetY;
		graphics.setClip(offsetX, offsetY, clipWidth, clipHeight);
		graphics.setColor(color);
		if (x2 < x1) {
			int tempX = x1;
			x1 = x2;
			x2 = tempX;
		}
		if (y2 < y1) {
			int tempY = y1;
			y1 = y2;
			y2 = tempY;
		}
		graphics.fillRect(x1, y1, x2 - x1, y2 - y1);
	}

	/**
	 * Uses the same corner handling as fillRect.
	 */
	public void drawRect(int x1, int y1, int x2, int y2, int color) {
		x1 += offsetX;
		x2 += offsetX;
		y1 += offsetY;
		y2 += offsetY;

		graphics.setClip(offsetX, offsetY, clipWidth, clipHeight);
		graphics.setColor(color);

		if (x2 < x1) {
			int tempX = x1;
			x1 = x2;
			x2 = tempX;
		}
		if (y2 < y1) {
			int tempY = y1;
			y1 = y2;
			y2 = tempY;
		}
		graphics.drawRect(x1, y1, x2 - x1, y2 - y1);
	}

	public void drawImage(Image image, int x, int y) {
		if (image == null) return;
		x += offsetX;
		y += offsetY;
		graphics.setClip(offsetX, offsetY, clipWidth, clipHeight);
		graphics.drawImage(image, x, y, 20);
	}

	/**
	 * Draws frame index from a strip of equal-width frames by shifting the image left by index *
	 * width and clipping to one frame; index 3 and width 16 show image columns 48..63. Frames
	 * wholly off screen are skipped. This clip replaces the viewport clip.
	 */
	public void drawImageRegion(Image image, int index, int width, int height, int x, int y) {
		if (image == null) return;
		int clipX = index * width;
		int clipY = 0;
		x += offsetX;
		y += offsetY;
		if (!(((x + width) > 0) && ((y + height) > 0) && ((x < this.screenWidth) & (y < screenHeight)))) {
			return;
		}
		graphics.setClip(x, y, width, height);
		graphics.drawImage(image, x - clipX, y - clipY, 20);
	}
	
	public int textWidth(String text) {
		return font.stringWidth(text);
	}

	public boolean isPainting() {
		return painting;
	}
}
