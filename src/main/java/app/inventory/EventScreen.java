/*
 * Shows a centered panel with the accepted task's text, wrapped to the screen width less 40, until
 * a confirm or soft key removes this screen from the player's event queue.
 */
package app.inventory;

import javax.microedition.lcdui.Graphics;

/** The notice that a quest was accepted: its title and its text, until a key closes it. */
final class EventScreen extends InventoryView {
	private String[] lines;

	EventScreen(AppContext context) {
		super(context);
		// Only the first two newline-separated lines of the task text are kept, placed after the
		// heading from texts[42].
		String[] text = TextUtil.split(this.data.texts[18 + context.acceptedTask], '\n');
		this.lines = this.data.wrapText(context.texts[42] + text[0] + (text.length > 1 ? "\n" + text[1] : ""),
				TextUtil.screenWidth - 40, false, 0, true);
	}

	final void paint(Graphics g) {
		// The 16 pixels are an 8-pixel margin above and below the lines.
		int h = this.lines.length * this.data.lineHeight + 16;
		int top = (TextUtil.screenHeight - h) / 2;
		this.data.drawPanel(g, 12, top, TextUtil.screenWidth - 24, h, 0xFFE9BD, 12, 12, 1, 5, 1);
		for (int i = 0; i < this.lines.length; ++i) {
			TextUtil.drawOutlinedString(this.lines[i], 20, top + 8 + i * this.data.lineHeight, g, 0x5A362C, 0xD09568, 20);
		}
	}

	final void onIndexChanged(int key) {
		if (key == -5 || key == -6 || key == -7 || key == 53) {
			this.player.eventQueue.removeElement(this);
		}
	}
}
