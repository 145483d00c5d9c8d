/**
 * One goal of the goals screen (UpgradeScreen), with the panel metrics, texts and sprites that
 * every goal panel shares.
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
	int state;
	int id;
	int nameTextId;
	int descTextId;
	int reward;
	int progress;
	int targetCount;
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
		this.id = id;
		this.nameTextId = nameTextId;
		this.descTextId = descTextId;
		this.reward = reward;
		this.targetCount = targetCount;
		this.requiredProgress = requiredProgress;
		this.prereqId = prereqId;
		state = 2;
		text = TextStore.get(nameTextId);
		// The static panel metrics must be set before any TextBlock is built. With panelWidth 200
		// and pad 8, lines wrap at 184.
		lines = DCmDollars.getBodyStyle().wrapText(text, panelWidth - 2 * pad);
		scroller = new Sampler(reward, 1);
		scroller.setSource(Assets.getSharedDigits());
		scroller.setAnchor(17);
		// targetCount is already set above; the label reads it.
		setProgress(0);
		updatePageLabel();
	}

	/**
	 * Stores the progress and rebuilds the "progress / target" label under the bar.
	 */
	public void setProgress(int progress)
	{
		this.progress = progress;
		// For example, progress 3 with target 10 gives "3 / 10".
		progressLabel = progress + " / " + targetCount;
	}

	/**
	 * The label of a waiting goal names the progress level it needs (text 289 with %U).
	 */
	public void updatePageLabel()
	{
		pageLabel = Assets.replacePlaceholderInt(TextStore.get(289), requiredProgress);
	}
}
