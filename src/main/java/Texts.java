/**
 * Text ids of the game screen: each is an entry of /res/text.scr, read through
 * GameCanvas.getText. font is the wrap width in pixels, not an id.
 */
public final class Texts
{
	public static final int font = 220;

	public static final int historyTitle = 84;
	public static final int scoreLabel = 85;
	public static final int gameTitle = 86;
	public static final int menuItem = 87; // resume, sound, vibration, help, main menu, exit
	public static final int exitConfirm = 93;
	public static final int menuConfirm = 94;
	public static final int helpCategory = 95; // 3 categories
	public static final int helpPage = 98; // pages 0 to 3
	public static final int helpExtraPage = 100; // page 4 reads helpExtraPage + 2
	public static final int helpLastPage = 103;
	public static final int introHintType0 = 104;
	public static final int introHintType1 = 105;
	public static final int introHintMode0 = 106;
	public static final int introHintMode1 = 107;
	public static final int introHintMode2 = 108;
	public static final int introHintMode3 = 109;
	public static final int introHintMode4 = 110;
	public static final int introHintMode5 = 111;
	public static final int playHintType0 = 112;
	public static final int playHintType1 = 113;
	public static final int playHintMode = 114;
	public static final int pauseNotice = 115;
}
