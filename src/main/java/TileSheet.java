/*
 * Loads a sprite-sheet image on demand and splits it into a grid of equal tiles. It draws one tile
 * by clipping to the tile's screen rectangle and drawing the whole sheet shifted so that tile
 * lands in the clip. load must run before drawing, because it sets the tile sizes.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TileSheet {
	private String path;
	private Image image;
	private int imageWidth;

	int tileWidth;
	int tileHeight;
	int columns;
	int rows;

	TileSheet(String path, int columns, int rows) {
		this.path = path;
		this.columns = columns;
		this.rows = rows;
	}

	void unload() {
		image = null;
	}

	void load() {
		if (image != null) {
			return;
		}
		try {
			image = Image.createImage(path);
			// Integer division drops leftover pixels at the right and bottom edges.
			tileWidth = image.getWidth() / columns;
			tileHeight = image.getHeight() / rows;
			imageWidth = image.getWidth();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void drawTile(Graphics g, int i, int x, int y) {
		if (x >= 0 && y >= 0) {
			g.setClip(x, y, tileWidth, tileHeight);
		} else {
			int x2 = x;
			int y2 = y;
			int cw = tileWidth;
			int ch = tileHeight;
			// An off-screen edge shrinks the clip and starts it at 0; x = -5 with a 16-pixel tile
			// clips from 0 with width 11.
			if (x < 0) {
				cw += x;
				x2 = 0;
			}
			if (y < 0) {
				ch += y;
				y2 = 0;
			}
			g.setClip(x2, y2, cw, ch);
		}
		// Tiles are numbered row by row; with 8 per row, tile 10 is column 2, row 1, so the sheet
		// is drawn at x - 32, y - tileHeight.
		int line = imageWidth / tileWidth;
		int j = i / line;

		int x1 = x - i % line * tileWidth;
		int y1 = y - j * tileHeight;
		g.drawImage(image, x1, y1, Graphics.LEFT | Graphics.TOP);
	}

	void clipTile(Graphics g, int i, int x, int y) {
		if (x >= 0 && y >= 0) {
			// Unlike drawTile, this intersects with the existing clip instead of replacing it.
			g.clipRect(x, y, tileWidth, tileHeight);
		} else {
			int x2 = x;
			int y2 = y;
			int cw = tileWidth;
			int ch = tileHeight;
			if (x < 0) {
				cw += x;
				x2 = 0;
			}
			if (y < 0) {
				ch += y;
				y2 = 0;
			}
			g.clipRect(x2, y2, cw, ch);
		}
		int line = imageWidth / tileWidth;
		int j = i / line;

		int x1 = x - i % line * tileWidth;
		int y1 = y - j * tileHeight;
		g.drawImage(image, x1, y1, Graphics.LEFT | Graphics.TOP);
	}
}
