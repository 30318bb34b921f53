//存档时主角的位置 (读档后主角回到这里)
public final class SavePoint {
	short roleId;
	short sceneId;
	short pointX;
	short pointY;
	byte pointDirection;

	/**
	 * The casts narrow the ids and coordinates to short and the direction to byte, so larger
	 * values wrap.
	 */
	public SavePoint(int roleId, int sceneId, int x, int y, int direction) {
		this.roleId = (short) roleId;
		this.sceneId = (short) sceneId;
		this.pointX = (short) x;
		this.pointY = (short) y;
		this.pointDirection = (byte) direction;
	}
}
