/*
 * Draws a dialog screen on a black background: a header image, then one page of wrapped text,
 * either plain or inside a bordered speech box beside an icon. setDialog or setSimpleDialog must
 * run before paint or nextPage. They choose the layout, size the text box (bw, bh), wrap the text
 * through the MIDlet's wrapText and reset paging to the first page. paint shows lines firstLine up
 * to lastLine, and nextPage moves that window forward one page at a time.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DialogPanel {
	private Font f = 
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private int layout;
	private Image icon = null;
	private Image image = null;
	private Image backImage = null;
	private String[] text = null;
	private int firstLine = 0;
	private int lastLine = 0;
	private int maxLines = 0;
	private int width = 0;
	private int height = 0;
	private int bw = 0;
	private int bh = 0;
	private int fh = 0;
	private int margin = 0;
	private int lineSpace = 0;
	
	public DialogPanel(int w, int h) {
		fh = f.getHeight();
		width = w;
		height = h;
		
		lineSpace = 5;
		margin = 10;
	}
	
	public void setDialog(Image i, Image bi, Image si, String t) {
		icon = i;
		image = bi;
		backImage = si;
		layout = 1;
		
		if (icon == null) {
			bw = width - 18;
			text = LoveOfLouLan.instance.wrapText(t, bw - lineSpace, f);
		} else {
			// The box gets the width left after both margins, the icon and 10 pixels; for example
			// 176 - 20 - 30 - 10 = 116 with a 30-pixel icon.
			bw = width - margin * 2 - icon.getWidth() - 5 * 2;
			text = LoveOfLouLan.instance.wrapText(t, bw - lineSpace, f);
		}
		// For example, a height of 208 and a 40-pixel image give bh = 208 - 10 - 18 - 40 = 140.
		bh = height - lineSpace * 2 - 18 - image.getHeight();
		layoutPages();
	}
	
	public void setSimpleDialog(Image i, Image bi, String t) {
		icon = i;
		image = bi;
		layout = 2;
		
		if (icon == null) {
			bw = width - 18;
			text = LoveOfLouLan.instance.wrapText(t, bw - lineSpace, f);
		} else {
			bw = width - margin * 2 - icon.getWidth() - 5 * 2;
			text = LoveOfLouLan.instance.wrapText(t, bw - lineSpace, f);
		}
		bh = height - lineSpace * 2 - 15 - image.getHeight();
		layoutPages();
	}
	
	private void layoutPages() {
		// Each line takes fh + 2 pixels, and the +2 on bh lets the last line skip its gap; bh 140
		// and fh 14 give 142 / 16 = 8 lines.
		maxLines = (bh + 2) / (fh + 2);
		
		firstLine = 0;
		// lastLine is exclusive, so the first page ends at the text's length or one page,
		// whichever is smaller.
		lastLine = (text.length < maxLines)?text.length:maxLines;
	}
	
	public void paint(Graphics g) {
		g.setColor(0x00000000);
		g.fillRect(0, 0, width, height);
		
		int x = margin;
		int y = lineSpace;
		
		if (layout == 1) {
			g.drawImage(image, (x + 23), (y + 6), Graphics.TOP|Graphics.LEFT);
			g.drawImage(backImage, x + 24, y, Graphics.TOP|Graphics.LEFT);
			// Moves y below the header by the image height plus 11.
			y += image.getHeight() + 5 * 2 + 1;
		} else {
			g.drawImage(image, width / 2, y, Graphics.TOP|Graphics.HCENTER);
			y += image.getHeight() + 5 + 3;
		}
		
		if (icon != null) {
			g.drawImage(icon, x, (y + 10), Graphics.TOP|Graphics.LEFT);
			x += icon.getWidth() + 5;
		
			g.setColor(0x00629FC3);
			// The blue box and the white box inset one pixel inside it leave a one-pixel blue
			// border.
			g.fillRoundRect(x, y, bw, bh + 5, 8, 8);
			g.setColor(0x00FFFFFF);
			g.fillRoundRect(x + 1, y + 1, bw - 2, bh + 3, 8, 8);
			// Each white segment is one pixel further left and one pixel shorter, giving a small
			// triangle at two fifths of the box height that points toward the icon.
			for (int i = 0; i < 4; i++) {
				g.drawLine(x - i, (y + 2 * bh / 5) - 3 + i, x - i, y + 2 * bh / 5);
			}
			// Text is black inside the white box, but white straight on the black background when
			// there is no icon.
			g.setColor(0x00000000);
		} else {
			g.setColor(0x00FFFFFF);
		}
		y += 5;
		
		for (int i = firstLine; i < lastLine; i++) {
			g.drawString(text[i], x + 5, y, Graphics.TOP | Graphics.LEFT);
			y += fh + 2;
		}
	}
	
	/**
	 * Returns true, changing nothing, once the last line is already shown. For example, 20 lines
	 * with maxLines 8 show 0–8, then 8–16, then 16–20, and the next call returns true.
	 */
	public boolean nextPage() {
		if (lastLine == text.length) {
			return true;
		} else if (lastLine < text.length) {
			firstLine += maxLines;
			
			if (text.length > firstLine + maxLines) {
				lastLine = firstLine + maxLines;
			} else {
				lastLine = text.length;
			}
		} else {
			lastLine = (text.length < maxLines)?text.length:maxLines;
		}
		return false;
	}
}
