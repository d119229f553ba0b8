/**
 * Text ids of the menu screens: each is an entry of /res/text.scr, read through
 * GameCanvas.getText. Where a screen reads ID + k, entries ID to ID + k follow one another.
 * TEXT_WIDTH and pauseTextStyle are wrap widths in pixels, not ids.
 */
public final class Strings
{
	public static final int TEXT_WIDTH = 210;
	public static final int pauseTextStyle = 110;

	public static final int pauseText = 0;
	public static final int ABOUT = 1; // 4 pages
	public static final int MORE_GAMES = 5;
	public static final int CHARSET = 6; // 36 characters, then the confirm label
	public static final int NAME_ENTRY = 43; // prompt, -, before the rank, before the total, around-you heading
	public static final int BONUS_TITLE = 48;
	public static final int BONUS_TEXT = 49;
	public static final int CONNECTING = 50; // connecting, access refused, connection failed
	public static final int SUBMIT_RESULT = 53;
	public static final int ITEM_BONUS = 54;
	public static final int NO_ITEM = 55;
	public static final int NOT_ENOUGH_COINS = 56;
	public static final int ITEM_NAMES = 57; // 6 items
	public static final int ITEM_LOCKED = 63;
	public static final int MODE_NAMES = 64; // 5 modes, then mode 3 once all is cleared
	public static final int MODE_INFO = 70; // the same
	public static final int HELP = 76; // 4 slides
	public static final int CONTROLS = 80;
	public static final int INFO = 81;
	public static final int RESET_CONFIRM = 82;
	public static final int RESET_HINT = 83;
}
