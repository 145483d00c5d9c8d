/**
 * One goal of the goals screen (UpgradeScreen), with the panel metrics, texts and sprites that
 * every goal panel shares. The field names follow UpgradeScreen: lineCount is the goal state,
 * height the goal id, fontSize and color the title and description text ids, pageIndex the
 * reward, startOffset and width the progress and the target count.
 */
public final class TextBlock
{
	static int pad;
	static int top;
	static int bottom;
	static int panelWidth;
	static int panelHeight;
	static int priceWidth;
	static int costWidth;

	static String levelText;
	static String buyText;
	static String headerText;
	static String costText;

	static Sprite[] frames;
	static Sprite iconSprite;
	static Sprite buyBox;
	static Sprite costBox;

	// 1 in progress, 2 waiting for its required progress, 3 maxed, 4 done
	int lineCount;
	int height;
	int fontSize;
	int color;
	int pageIndex;
	int startOffset;
	int width;
	int requiredProgress;
	int prereqId;

	String text;
	String pageLabel;
	String progressLabel;
	String[] lines;

	Sampler scroller;

	/**
	 * A new goal waits (state 2) until UpgradeScreen moves it on.
	 */
	public TextBlock(int id, int nameTextId, int descTextId, int reward, int targetCount, int requiredProgress, int prereqId)
	{
		height = id;
		fontSize = nameTextId;
		color = descTextId;
		pageIndex = reward;
		width = targetCount;
		this.requiredProgress = requiredProgress;
		this.prereqId = prereqId;
		lineCount = 2;
		text = TextStore.get(nameTextId);
		lines = DCmDollars.getBodyStyle().wrapText(text, panelWidth - 2 * pad);
		scroller = new Sampler(reward, 1);
		scroller.setSource(Assets.getSharedDigits());
		scroller.setStrength(17);
		setProgress(0);
		updatePageLabel();
	}

	/**
	 * Stores the progress and rebuilds the "progress / target" label under the bar.
	 */
	public void setProgress(int progress)
	{
		startOffset = progress;
		progressLabel = progress + " / " + width;
	}

	/**
	 * The label of a waiting goal names the progress level it needs (text 289 with %U).
	 */
	public void updatePageLabel()
	{
		pageLabel = Assets.replacePlaceholderInt(TextStore.get(289), requiredProgress);
	}
}
