package app.inventory;

/** A full-screen flash that a skill starts (kind 4 white, 6 red), and the scroll of a caption. */
final class ScreenEffect {
	int active;
	int kind;
	int offset;
}
