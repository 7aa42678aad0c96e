package app.inventory;

/** The view on the map: whom it follows, its shake, and the offsets that scripts give it. */
final class Camera {
	private AppContext world;
	int shakeFrames;
	int shakeMode;
	boolean focusPlayer;
	boolean locked;
	boolean active;
	int mode;
	byte offsetX;
	byte offsetY;

	Camera(AppContext world) {
		this.world = world;
	}

	final void follow(Unit unit) {
		world.centerOn(unit.attrs[0], unit.attrs[1], false, false);
	}
}
