/*
 * Builds, updates and paints the game's HUD and dialog pieces, and keeps all of their state in
 * static fields. loadNext creates three widget groups: the bottom button row, the card row of
 * stars, coins and level, and the dialog controls. The show and scroll methods then push values
 * into the counters those groups made. loadSummary streams in the level-up summary one resource
 * per call and drawSummary paints it. setupItems fills six item slots for paintItemList, and the
 * arrow methods track two arrow pairs with press timers. paintNineSlice and paintSliceBox stretch
 * sprites by tiling their centre slice under clip regions, and many painters need an earlier init
 * or load call first.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Static holder for the game's shared widgets, level-up summary state, info lists, arrow controls
 * and nine-slice painting. Every field is static, so the whole program shares one copy of each
 * panel.
 */
public final class Assets
{
	/**
	 * Returned by getTopBar. The card section of loadNext builds it as the row of badges, boxes
	 * and counters, so it stays null until that section has run.
	 */
	private static Widget cardPanel;

	/**
	 * Returned by getItemBar. The dialog section of loadNext builds it as a right-hand column when
	 * GameEngine.isPaused() is true, and as a top row otherwise.
	 */
	private static Widget dialogPanel;

	/**
	 * The five-button bottom bar returned by getBottomBar. setRootVisible toggles it and expects
	 * it to be built already.
	 */
	private static Widget rootPanel;

	/**
	 * Set only at the end of the dialog section, which is the last of the three, so isLoaded turns
	 * true only once every section exists.
	 */
	private static boolean menuLayoutDone;

	/**
	 * Each of these per-section flags lets loadNext skip a section that is already built, unless
	 * the caller asks for a rebuild.
	 */
	private static boolean rootLayoutDone;

	private static boolean cardLayoutDone;

	private static boolean dialogLayoutDone;

	/**
	 * Read by hasTooltip. setRootVisible clears it whenever the bottom bar is hidden.
	 */
	private static boolean tooltipShown;

	/**
	 * Top y of the bottom button row, so callers can keep content above it.
	 */
	private static int contentY;

	/**
	 * Set together by the bottom-bar section of loadNext and replaced by new objects on every
	 * rebuild.
	 */
	private static Button shopButton;
	private static SkillToggleController plotsButton;
	private static SkillToggleController roadsButton;
	private static SkillToggleController sellButton;
	private static Button goalsButton;

	/**
	 * Loaded with the bottom bar and drawn above the goals button at iconX and iconY.
	 */
	private static Sprite highlightSprite;
	private static int iconX;
	private static int iconY;

	public static int getMinScreenSide()
	{
		return Math.min(Screen.getWidth(), Screen.getHeight());
	}

	/**
	 * Gives the same value as getMinScreenSide. The dialog and screen builders use it as their
	 * width, so dialogs always fit the shorter screen side.
	 */
	private static int computeMinScreenSide()
	{
		return Math.min(Screen.getWidth(), Screen.getHeight());
	}

	/**
	 * Same shorter-side value, used by buildConfirmScreen for both the screen width and the centre
	 * of its title.
	 */
	private static int computeDialogWidth()
	{
		return Math.min(Screen.getWidth(), Screen.getHeight());
	}

	/**
	 * Null until the card section of loadNext has run.
	 */
	public static Widget getTopBar()
	{
		return cardPanel;
	}

	/**
	 * The card panel is shown only when both the caller asks for it and LevelFlow reports
	 * transitioning. Any other call hides it.
	 */
	public static void setCardVisible(boolean visible)
	{
		if (visible && LevelFlow.isTransitioning())
		{
			cardPanel.visible = true;
		}
		else
		{
			cardPanel.visible = false;
		}
	}

	public static Widget getBottomBar()
	{
		return rootPanel;
	}

	public static Widget getItemBar()
	{
		return dialogPanel;
	}

	public static boolean isLoaded()
	{
		return menuLayoutDone;
	}

	/**
	 * Clearing these flags makes the next loadNext calls rebuild each section again, one per
	 * call.
	 */
	public static void resetLayoutFlags()
	{
		menuLayoutDone = false;
		rootLayoutDone = false;
		cardLayoutDone = false;
		dialogLayoutDone = false;
	}

	public static boolean hasTooltip()
	{
		return tooltipShown;
	}

	public static int getContentY()
	{
		return contentY;
	}

	/**
	 * Showing restarts the highlight animation from frame 0. The sprite is null-checked because it
	 * only exists after the bottom bar has been built.
	 */
	public static void setTooltipShown(boolean shown)
	{
		if (shown && highlightSprite != null)
		{
			highlightSprite.play(0, -1, false);
		}
		tooltipShown = shown;
	}

	public static Button getShopButton()
	{
		return shopButton;
	}

	public static SkillToggleController getPlotsButton()
	{
		return plotsButton;
	}

	public static SkillToggleController getRoadsButton()
	{
		return roadsButton;
	}

	public static SkillToggleController getSellButton()
	{
		return sellButton;
	}

	public static Button getGoalsButton()
	{
		return goalsButton;
	}

	/**
	 * The five bottom-bar buttons in the order the tutorial enables them: shop, roads, plots,
	 * sell, goals.
	 */
	public static Widget getFirstPanel()
	{
		return shopButton;
	}

	public static Widget getSecondPanel()
	{
		return roadsButton;
	}

	public static Widget getThirdPanel()
	{
		return plotsButton;
	}

	public static Widget getFourthPanel()
	{
		return sellButton;
	}

	public static Widget getFifthPanel()
	{
		return goalsButton;
	}

	public static boolean selectionActive;

	public static boolean placementActive;

	/**
	 * Needs loadNext to have run at least once, since highlightSprite is only set there.
	 */
	public static void updateTooltip(int dtMs)
	{
		highlightSprite.update(dtMs);
	}

	/**
	 * The position comes from the bottom-bar section of loadNext, which centres the sprite over
	 * the fifth button and sets its bottom edge on the row's top edge.
	 */
	public static void drawTooltip(Graphics g)
	{
		highlightSprite.draw(g, iconX, iconY);
	}

	/**
	 * Hiding the root panel also hides the tooltip, so a hidden bar never keeps it shown.
	 * Showing it refreshes the battle state.
	 */
	public static void setRootVisible(boolean visible)
	{
		rootPanel.visible = visible;
		if (visible) GameEngine.screenRefresh();
		if (!visible) tooltipShown = false;
	}

	/**
	 * With rebuild false, only the first unbuilt section runs: it sets its flag and returns, so
	 * three calls build everything and later calls do nothing. With rebuild true, all three
	 * sections run in one call and replace the old widgets and every field they set. The sections
	 * share nothing except static fields. The dialog section comes last and is the one that marks
	 * the whole menu loaded.
	 */
	public static void loadNext(boolean rebuild)
	{
		// bottom button bar
		if (!rootLayoutDone || rebuild)
		{
			int screenW = Screen.getWidth();
			int screenH = Screen.getHeight();
			int buttonW = ResourceCache.load(196658, true).getWidth();
			int buttonH = ResourceCache.load(196658, true).getHeight();
			// Five buttons and six equal gaps share the width. For example, a 240-wide screen with
			// 40-wide buttons gives (240 - 200) / 6 = 6, so the buttons start at x = 6, 52, 98,
			// 144 and 190.
			int gap = (screenW - buttonW * 5) / 6;
			// The row starts after the first gap.
			int startX = gap;
			// The row sits 20 pixels above the bottom edge. contentY keeps that y for callers.
			int y = screenH - buttonH - 20;
			// The tooltip methods rely on this load: updateTooltip and drawTooltip use
			// highlightSprite without a null check.
			highlightSprite = ResourceCache.load(196661, true);
			contentY = y;
			ContainerNode root = new ContainerNode();
			Button title = new Button(ResourceCache.load(196818, true));
			SkillToggleController first = new SkillToggleController(ResourceCache.load(196652, true));
			SkillToggleController second = new SkillToggleController(ResourceCache.load(196835, true));
			SkillToggleController third = new SkillToggleController(ResourceCache.load(196659, true));
			title.init();
			first.init();
			second.init();
			third.init();
			Button footer = new Button(ResourceCache.load(196763, true));
			footer.init();
			title.setPosition(startX, y);
			int x = startX + (buttonW + gap);
			first.setPosition(x, y);
			x += buttonW + gap;
			second.setPosition(x, y);
			x += buttonW + gap;
			third.setPosition(x, y);
			x += buttonW + gap;
			footer.setPosition(x, y);
			footer.alignment = 18;
			// Frame 0 is set before measuring, so the width and box height used for placement come
			// from that frame. iconX centres the sprite over the fifth slot, and iconY lifts it by
			// the height of its first box.
			highlightSprite.setFrame(0);
			iconX = x + (buttonW - highlightSprite.getWidth()) / 2;
			iconY = y - highlightSprite.getBox(0).height;
			title.alignment = 10;
			first.onSlot = 12;
			first.offSlot = 13;
			second.onSlot = 14;
			second.offSlot = 15;
			third.onSlot = 16;
			third.offSlot = 17;
			// From left to right the screen order is shop, plots, roads, sell, goals. This is not
			// the order that getFirstPanel through getFifthPanel return the buttons in.
			shopButton = title;
			plotsButton = first;
			roadsButton = second;
			sellButton = third;
			shopButton.animated = true;
			plotsButton.animated = true;
			roadsButton.animated = true;
			sellButton.animated = true;
			root.add(title);
			root.add(first);
			root.add(second);
			root.add(third);
			goalsButton = footer;
			goalsButton.animated = true;
			root.add(footer);
			rootPanel = root;

			// Restores the active toggle for the current state after a build: state 4 activates
			// plots, 3 roads and 5 sell. Any other state leaves all three as constructed.
			switch (StateController.getCurrentState())
			{
			case 4:
				plotsButton.active = true;
				break;
			case 3:
				roadsButton.active = true;
				break;
			case 5:
				sellButton.active = true;
				break;
			}

			rootLayoutDone = true;
			// Without a rebuild the call ends here, and the card row waits for the next call.
			if (!rebuild) return;
		}

		// horizontal value row of the card panel
		if (!cardLayoutDone || rebuild)
		{
			// Paused mode widens the spacing between groups from 3 to 6.
			boolean sideLayout = GameEngine.isPaused();
			int screenW = Screen.getWidth();
			int buttonW = ResourceCache.load(196658, true).getWidth();
			ResourceCache.load(196658, true);
			// Each badge overlaps half its width with the box that follows it. gap is a quarter of
			// that overlap and shifts each counter right of its box centre.
			int overlap = buttonW / 2;
			int gap = overlap / 4;
			int spacing;
			if (sideLayout)
			{
				spacing = 6;
			}
			else
			{
				spacing = 3;
			}
			// Width of each stretchable box: the screen width minus four spacings and three
			// visible badge halves, split three ways. With a 240 screen, 40-wide badges and
			// spacing 3, this gives (240 - 12 - 60) / 3 = 56.
			int rowW = (screenW - (spacing << 2) - 3 * (buttonW - overlap)) / 3;
			int totalW = 0;
			// Sums three badge-plus-box pairs and the two spacings between them. With the numbers
			// above, that is 3 * (20 + 56) + 2 * 3 = 234.
			for (int n = 0; n < 3; n++)
			{
				totalW = totalW + (buttonW - overlap) + rowW;
				if (n < 2)
				{
					totalW += spacing;
				}
			}
			// Centres the row: (240 - 234) / 2 = 3. The row then moves left by half the difference
			// between the badge sprite's full width and its first frame width, so the centring
			// follows the visible frame.
			int startX = (screenW - totalW) / 2 - (buttonW - ResourceCache.load(196658, true).getFrameWidth(0)) / 2;
			ContainerNode pairRoot = new ContainerNode();
			pairRoot.setPosition(0, 0);
			pairRoot.setSize(screenW, Screen.getHeight() / 2);
			starsBadge = new Button(ResourceCache.load(196658, true));
			starsBadge.setPosition(startX, 0);
			starsBadge.alignment = 19;
			starsBadge.setPointerCallback(ResourceCache.load(196715, true));
			starsBadge.setBackCallback(ResourceCache.load(196889, true));
			starsBadge.enabled = true;
			// The cursor moves on by the badge width minus the overlap, so the box starts under
			// the right half of its badge.
			startX += starsBadge.getWidth() - overlap;
			starsBox = new Button();
			starsBox.setIcon(new NineSliceBox2(ResourceCache.load(196655, true)));
			starsBox.setWidth(rowW);
			// Centres the box vertically on the badge, using the height of the box's scroller
			// widget and not the button's own height.
			starsBox.setPosition(startX, (starsBadge.height - ((Widget) starsBox.scroller).height) / 2);
			starsBox.alignment = 19;
			starsBox.enabled = true;
			starsCounter = new Icon();
			starsCounter.setHAlign(0);
			starsCounter.setVAlign(3);
			// The counter goes a little right of the box centre, at the box's vertical middle.
			starsCounter.setPosition(starsBox.posX + starsBox.getWidth() / 2 + gap, starsBox.posY + ((Widget) starsBox.scroller).height / 2);
			// The cursor moves past the box plus one spacing to where the next badge starts.
			startX += rowW + spacing;
			coinsBadge = new Button(ResourceCache.load(196658, true));
			coinsBadge.setPosition(startX, 0);
			coinsBadge.alignment = -112;
			coinsBadge.enabled = true;
			coinsBadge.setPointerCallback(ResourceCache.load(196832, true));
			coinsBadge.setBackCallback(ResourceCache.load(196887, true));
			startX += coinsBadge.getWidth() - overlap;
			coinsBox = new Button();
			coinsBox.setIcon(new NineSliceBox2(ResourceCache.load(196743, true)));
			coinsBox.setWidth(rowW);
			coinsBox.setPosition(startX, (coinsBadge.height - ((Widget) coinsBox.scroller).height) / 2);
			coinsBox.alignment = -112;
			coinsBox.enabled = true;
			coinsCounter = new Icon();
			coinsCounter.setHAlign(2);
			coinsCounter.setVAlign(3);
			coinsCounter.setPosition(coinsBox.posX + coinsBox.getWidth() / 2 + gap, coinsBox.posY + ((Widget) coinsBox.scroller).height / 2);
			startX += rowW + spacing;
			levelBadge = new Button(ResourceCache.load(196658, true));
			levelBadge.setPosition(startX, 0);
			levelBadge.alignment = -110;
			levelBadge.setPointerCallback(ResourceCache.load(196813, true));
			levelBadge.setBackCallback(ResourceCache.load(196890, true));
			levelBadge.enabled = true;
			levelCounter = new Icon();
			levelCounter.setVAlign(3);
			// Unlike the stars and coins counters, the level counter sits in the centre of its
			// badge, not in a box.
			levelCounter.setPosition(levelBadge.posX + levelBadge.getWidth() / 2, levelBadge.posY + levelBadge.height / 2);
			startX += levelBadge.getWidth() - overlap;
			NineSliceBox2 minusIcon = new NineSliceBox2(ResourceCache.load(196810, true));
			// The experience bar pairs two nine-slice boxes and takes its height from the first
			// one. showExperience later sets its amount and total.
			experienceBar = new LabelPair(minusIcon, new NineSliceBox2(ResourceCache.load(196702, true)));
			experienceBar.setWidth(rowW);
			experienceBar.setHeight(minusIcon.height);
			experienceBar.setPosition(startX, (levelBadge.height - ((Widget) experienceBar.content).height) / 2);
			experienceCounter = new Icon();
			experienceCounter.setPosition(experienceBar.posX + experienceBar.getWidth() / 2 + gap, experienceBar.posY + experienceBar.height / 2);
			experienceCounter.setVAlign(3);
			pairRoot.add(starsBox);
			pairRoot.add(starsBadge);
			pairRoot.add(starsCounter);
			pairRoot.add(coinsBox);
			pairRoot.add(coinsBadge);
			pairRoot.add(coinsCounter);
			pairRoot.add(experienceBar);
			pairRoot.add(experienceCounter);
			pairRoot.add(levelBadge);
			pairRoot.add(levelCounter);
			cardPanel = pairRoot;

			cardLayoutDone = true;
			if (!rebuild) return;
		}

		// dialog controls: a column at the right side or a row at the top
		if (!dialogLayoutDone || rebuild)
		{
			boolean sideLayout = GameEngine.isPaused();
			int screenW = Screen.getWidth();
			int screenH = Screen.getHeight();
			int buttonW = ResourceCache.load(196658, true).getWidth();
			int buttonH = ResourceCache.load(196658, true).getHeight();
			int overlap = buttonW / 2;
			// Three buttons and four equal gaps fill the height. For example, a 320 screen with
			// 40-high buttons gives (320 - 120) / 4 = 50.
			int rowGap = (screenH - buttonH * 3) / 4;
			int gap = overlap / 4;
			// A fixed 40 takes the place of the card row's four spacings, which matches the
			// spacing of 10 that the row layout below uses.
			int rowW = (screenW - 40 - 3 * (buttonW - overlap)) / 3;
			ContainerNode root = new ContainerNode();

			if (sideLayout)
			{
				// Column height is three buttons and two gaps: 120 + 100 = 220 with the numbers
				// above, centred at (320 - 220) / 2 = 50. The column is one and a half buttons
				// wide and sits 10 from the right edge.
				int columnH = buttonH * 3 + (rowGap << 1);
				root.setPosition(screenW - 10 - buttonW * 3 / 2, (screenH - columnH) / 2);
				root.setSize(buttonW + buttonW / 2, columnH);
			}
			else
			{
				root.setPosition(0, 0);
				root.setSize(Screen.getWidth(), Screen.getHeight() / 2);
			}

			if (sideLayout)
			{
				// Buttons start half a button in from the column's left edge.
				int x = buttonW / 2;
				Button upLabel = new Button(ResourceCache.load(196658, true));
				upLabel.setPosition(x, 0);
				upLabel.setPointerCallback(ResourceCache.load(196715, true));
				starsCounterLower = new Icon();
				starsCounterLower.setHAlign(0);
				starsCounterLower.setVAlign(3);
				starsCounterLower.setPosition(upLabel.posX + upLabel.getWidth() / 2, upLabel.posY + upLabel.height / 2);
				int y = 0 + (upLabel.height + rowGap);
				Button centerLabel = new Button(ResourceCache.load(196658, true));
				centerLabel.setPosition(x, y);
				centerLabel.setPointerCallback(ResourceCache.load(196832, true));
				// The middle icon stays local and is not stored in coinsCounterLower. Only the row
				// layout below assigns that field.
				Icon pageIcon = new Icon();
				pageIcon.setHAlign(2);
				pageIcon.setVAlign(3);
				pageIcon.setPosition(centerLabel.posX + centerLabel.getWidth() / 2, centerLabel.posY + centerLabel.height / 2);
				y += centerLabel.height + rowGap;
				Button downLabel = new Button(ResourceCache.load(196658, true));
				downLabel.setPosition(x, y);
				downLabel.setPointerCallback(ResourceCache.load(196813, true));
				levelCounterLower = new Icon();
				levelCounterLower.setVAlign(3);
				levelCounterLower.setPosition(downLabel.posX + downLabel.getWidth() / 2, downLabel.posY + downLabel.height / 2);
				root.add(upLabel);
				root.add(starsCounterLower);
				root.add(centerLabel);
				root.add(pageIcon);
				root.add(downLabel);
				root.add(levelCounterLower);
			}
			else
			{
				// Same centring sum as the card row, with a fixed spacing of 10 between groups.
				int totalW = 0;
				for (int n = 0; n < 3; n++)
				{
					totalW = totalW + (buttonW - overlap) + rowW;
					if (n < 2)
					{
						totalW += 10;
					}
				}
				int rowStartX = (screenW - totalW) / 2 - (buttonW - ResourceCache.load(196658, true).getFrameWidth(0)) / 2;
				Button leftLabel = new Button(ResourceCache.load(196658, true));
				leftLabel.setPosition(rowStartX, 0);
				leftLabel.setPointerCallback(ResourceCache.load(196715, true));
				rowStartX += leftLabel.getWidth() - overlap;
				Button minimapLeft = new Button();
				minimapLeft.setIcon(new NineSliceBox2(ResourceCache.load(196655, true)));
				minimapLeft.setWidth(rowW);
				minimapLeft.setPosition(rowStartX, (leftLabel.height - ((Widget) minimapLeft.scroller).height) / 2);
				starsCounterLower = new Icon();
				starsCounterLower.setHAlign(0);
				starsCounterLower.setVAlign(3);
				starsCounterLower.setPosition(minimapLeft.posX + minimapLeft.getWidth() / 2 + gap, minimapLeft.posY + ((Widget) minimapLeft.scroller).height / 2);
				rowStartX += rowW + 10;
				Button rightLabel = new Button(ResourceCache.load(196658, true));
				rightLabel.setPosition(rowStartX, 0);
				rightLabel.setPointerCallback(ResourceCache.load(196832, true));
				rowStartX += rightLabel.getWidth() - overlap;
				Button minimapRight = new Button();
				minimapRight.setIcon(new NineSliceBox2(ResourceCache.load(196743, true)));
				minimapRight.setWidth(rowW);
				minimapRight.setPosition(rowStartX, (rightLabel.height - ((Widget) minimapRight.scroller).height) / 2);
				coinsCounterLower = new Icon();
				coinsCounterLower.setHAlign(2);
				coinsCounterLower.setVAlign(3);
				coinsCounterLower.setPosition(minimapRight.posX + minimapRight.getWidth() / 2 + gap, minimapRight.posY + ((Widget) minimapRight.scroller).height / 2);
				rowStartX += rowW + 10;
				Button centerLabel = new Button(ResourceCache.load(196658, true));
				centerLabel.setPosition(rowStartX, 0);
				centerLabel.setPointerCallback(ResourceCache.load(196813, true));
				levelCounterLower = new Icon();
				levelCounterLower.setVAlign(3);
				levelCounterLower.setPosition(centerLabel.posX + centerLabel.getWidth() / 2, centerLabel.posY + centerLabel.height / 2);
				rowStartX += centerLabel.getWidth() - overlap;
				NineSliceBox2 minusIcon = new NineSliceBox2(ResourceCache.load(196810, true));
				experienceBarLower = new LabelPair(minusIcon, new NineSliceBox2(ResourceCache.load(196702, true)));
				experienceBarLower.setWidth(rowW);
				experienceBarLower.setHeight(minusIcon.height);
				experienceBarLower.setPosition(rowStartX, (centerLabel.height - ((Widget) experienceBarLower.content).height) / 2);
				experienceCounterLower = new Icon();
				experienceCounterLower.setPosition(experienceBarLower.posX + experienceBarLower.getWidth() / 2 + gap, experienceBarLower.posY + experienceBarLower.height / 2);
				experienceCounterLower.setVAlign(3);
				root.add(minimapLeft);
				root.add(leftLabel);
				root.add(starsCounterLower);
				root.add(minimapRight);
				root.add(rightLabel);
				root.add(coinsCounterLower);
				root.add(experienceBarLower);
				root.add(experienceCounterLower);
				root.add(centerLabel);
				root.add(levelCounterLower);
			}
			// Done last so the whole set of sections counts as loaded only after this group
			// exists.
			dialogPanel = root;

			dialogLayoutDone = true;
			menuLayoutDone = true;
		}
	}

	/**
	 * Both branches forward the flag unchanged to setTooltipShown, so showing the hint also
	 * restarts the highlight animation.
	 */
	public static void setHintVisible(boolean shown)
	{
		if (shown)
		{
			setTooltipShown(true);
		}
		else
		{
			setTooltipShown(false);
		}
	}

	/**
	 * The bar shows progress within the current band. For example, value 150 with min 100 and max
	 * 200 fills 50 of 100. The upper widgets have no null check, so the card row must already
	 * exist. The lower bar exists only in the row dialog layout.
	 */
	public static void showExperience(int value, int min, int max)
	{
		experienceCounter.setValue(value);
		experienceBar.setAmount(value - min);
		experienceBar.setTotal(max - min);
		if (experienceCounterLower != null)
		{
			experienceCounterLower.setValue(value);
		}
		if (experienceBarLower != null)
		{
			experienceBarLower.setAmount(value - min);
			experienceBarLower.setTotal(max - min);
		}
	}

	private static Button levelBadge;
	private static LabelPair experienceBar;
	private static Icon levelCounter;
	private static Icon experienceCounter;
	private static Icon levelCounterLower;
	private static Icon experienceCounterLower;
	private static LabelPair experienceBarLower;

	public static Button getLevelBadge()
	{
		return levelBadge;
	}

	/**
	 * levelCounter has no null check, so the card row must exist. The lower counter is created in
	 * both dialog layouts.
	 */
	public static void showLevel(int value)
	{
		levelCounter.setValue(value);
		if (levelCounterLower != null)
		{
			levelCounterLower.setValue(value);
		}
	}

	private static Button coinsBadge;
	private static Button coinsBox;
	private static Icon coinsCounter;
	private static Button starsBadge;
	private static Button starsBox;
	private static Icon starsCounter;
	private static Icon coinsCounterLower;
	private static Icon starsCounterLower;

	public static Button getCoinsBadge()
	{
		return coinsBadge;
	}

	public static Button getCoinsBox()
	{
		return coinsBox;
	}

	/**
	 * The shown total is read back from GameConfig after the reward is added, not computed
	 * locally.
	 */
	public static void payReward(int reward)
	{
		GameConfig.addReward(reward);
		scrollCoins(GameConfig.getCoins());
	}

	/**
	 * Both targets are optional. The coins counter exists after the card row is built, and the lower
	 * one only with the row dialog layout.
	 */
	public static void scrollCoins(int x)
	{
		if (coinsCounter != null)
		{
			coinsCounter.target.scrollTo(x);
			coinsCounter.setValue(x);
		}
		if (coinsCounterLower != null)
		{
			if (coinsCounterLower != null)
			{
				coinsCounterLower.target.scrollTo(x);
				coinsCounterLower.setValue(x);
			}
		}
	}

	public static Button getStarsBadge()
	{
		return starsBadge;
	}

	public static Button getStarsBox()
	{
		return starsBox;
	}

	/**
	 * Both counters are optional, so calling this before any section has been built does nothing.
	 */
	public static void showStars(int x)
	{
		if (starsCounter != null)
		{
			starsCounter.setValue(x);
		}
		if (starsCounterLower != null)
		{
			starsCounterLower.setValue(x);
		}
	}

	/**
	 * For example, a 100 by 40 widget on a 240 by 320 screen goes to (70, 140).
	 */
	public static void centerWidget(Widget widget)
	{
		int cx = Screen.getWidth() / 2;
		int cy = Screen.getHeight() / 2;
		widget.setPosition(cx - (widget.getWidth() >> 1), cy - (widget.height >> 1));
	}

	/**
	 * Does nothing until the bottom bar has been built. After that each call forwards to
	 * queueToggle.
	 */
	public static void turnOffPlotsButton()
	{
		if (plotsButton != null)
		{
			plotsButton.queueToggle();
		}
	}

	public static void turnOffRoadsButton()
	{
		if (roadsButton != null)
		{
			roadsButton.queueToggle();
		}
	}

	public static void turnOffSellButton()
	{
		if (sellButton != null)
		{
			sellButton.queueToggle();
		}
	}

	public static void loadItemGrid()
	{
		ItemGridScreen.loadStep(false);
	}

	public static void releaseItemGrid()
	{
		ItemGridScreen.release();
	}

	/**
	 * Set by the final loadSummary step from GameConfig.getDisplayLevel and drawn as digit frames
	 * by drawSummary.
	 */
	private static int summaryLevel;

	private static String levelUpText;

	private static Sprite progressSprite;

	private static Sprite messageSprite;

	private static Sprite counterSprite;

	private static Sprite splashSprite;

	/**
	 * First box of the progress sprite. drawSummary and the block-height sum both use its height.
	 */
	private static Dimensions progressMetrics;

	/**
	 * drawSummary paints nothing while this is false, so a half-loaded summary is never drawn.
	 */
	private static boolean summaryReady;

	public static boolean isSummaryLoaded()
	{
		return summaryReady;
	}

	/**
	 * The total from countSummarySteps. The counting pass of loadSummary always returns 6.
	 */
	private static int summaryStepCount;

	private static int messageBlockHeight;

	/**
	 * Goes up on every non-counting loadSummary call, including calls after loading has finished.
	 * resetLoadState sets it back to 0.
	 */
	private static int summaryStepsDone;

	public static int getSummaryProgress()
	{
		return summaryStepsDone;
	}

	public static int getSummaryTotal()
	{
		return summaryStepCount;
	}

	public static void countSummarySteps()
	{
		// The call with countOnly set loads nothing and returns the total step count.
		summaryStepCount = loadSummary(true);
	}

	// Loads one summary resource per call; with countOnly set it only counts the steps.
	public static int loadSummary(boolean countOnly)
	{
		// Each non-counting call fills the first resource that is still null and returns 0. The
		// order is splash, progress sprite, counter digits, message sprite, level-up text, then a
		// final step that measures the block. Six calls finish loading. In counting mode every
		// stage adds one and the last stage returns the total of 6. Once everything is loaded,
		// further calls repeat only the final step.
		int stepCount = 0;

		if (!countOnly)
		{
			++summaryStepsDone;
		}

		if (countOnly)
		{
			++stepCount;
		}
		else if (splashSprite == null)
		{
			splashSprite = ResourceCache.load(196909, true);
			splashSprite.play(0, -1, true);
			return 0;
		}

		if (countOnly)
		{
			++stepCount;
		}
		else if (progressSprite == null)
		{
			progressSprite = ResourceCache.load(196879, true);
			// Only the first box is kept. Both the height sum below and drawSummary read its
			// height.
			progressMetrics = progressSprite.getBox(0);
			return 0;
		}

		if (countOnly)
		{
			++stepCount;
		}
		else if (counterSprite == null)
		{
			counterSprite = ResourceCache.load(196727, true);
			return 0;
		}

		if (countOnly)
		{
			++stepCount;
		}
		else if (messageSprite == null)
		{
			messageSprite = ResourceCache.load(196837, true);
			return 0;
		}

		if (countOnly)
		{
			++stepCount;
		}
		else if (levelUpText == null)
		{
			levelUpText = Screen.getText(242);
			return 0;
		}

		if (countOnly)
		{
			++stepCount;
			return stepCount;
		}

		// Reads the level shown in the summary. Only the assignment to summaryLevel is kept.
		String.valueOf(summaryLevel = GameConfig.getDisplayLevel());

		Font2 messageFont = (DCmDollars.isAssetsLoading()) ? DCmDollars.getFooterStyle() : DCmDollars.getBodyStyle();
		// The height of the whole message block is summed with the same spacings that drawSummary
		// uses, so the block is centred vertically. The two must change together.
		messageBlockHeight = 0;
		if (!GameEngine.isPaused())
		{
			messageBlockHeight += progressMetrics.height + 20;
		}
		else
		{
			messageBlockHeight += progressMetrics.height / 2 + 10;
		}
		if (!GameEngine.isPaused())
		{
			messageBlockHeight += messageSprite.getHeight() + 30;
		}
		else
		{
			messageBlockHeight += messageSprite.getHeight() + 10;
		}
		// Example when not paused, with progress height 60, message height 40, font height 16 and
		// digit height 30: 80 + 70 + 16 + 10 + 30 = 206.
		messageBlockHeight += messageFont.getHeight() + 10 + counterSprite.getHeight();
		summaryReady = true;
		return 0;
	}

	/**
	 * The message sprite is nulled but its resource is not unloaded, unlike the other three.
	 * loadSummary must run again before painting resumes.
	 */
	public static void resetLoadState()
	{
		ResourceCache.unload(196909);
		ResourceCache.unload(196879);
		ResourceCache.unload(196727);
		levelUpText = null;
		progressSprite = null;
		progressMetrics = null;
		counterSprite = null;
		messageSprite = null;
		splashSprite = null;
		summaryStepsDone = 0;
		summaryLevel = 0;
		summaryReady = false;
		// Asks the VM to reclaim the dropped sprites straight away.
		System.gc();
	}

	public static void updateSummary(int dtMs)
	{
		if (splashSprite != null)
		{
			splashSprite.update(dtMs);
		}

		if (progressSprite != null)
		{
			progressSprite.update(dtMs);
		}
		// messageSprite is not null-checked, so this must only run after loadSummary has loaded it.
		messageSprite.update(dtMs);
	}

	/**
	 * Paints down a single cursor, curY: the progress sprite, the message sprite, the level-up
	 * text and then the level digits. startY centres the block using the height loadSummary
	 * summed. Every resource is read without a null check, so summaryReady guards the whole
	 * method.
	 */
	public static void drawSummary(Graphics g)
	{
		if (!summaryReady) return;

		int w = Screen.getWidth();
		int h = Screen.getHeight();

		// One full-screen fill clears the frame before anything is drawn.
		g.setColor(10667237);
		g.fillRect(0, 0, w, h);

		if (splashSprite != null)
		{
			// If drawing the splash throws, the sprite is released and reloaded from the cache,
			// restarted and drawn again. A second failure inside the catch is not caught here.
			try
			{
				splashSprite.draw(g, w >> 1, h >> 1);
			}
			catch (Exception exc)
			{
				if (splashSprite != null)
				{
					splashSprite.release();
					splashSprite = null;
					System.gc();
				}

				splashSprite = ResourceCache.load(196909, true);
				splashSprite.play(0, -1, true);
				splashSprite.draw(g, w >> 1, h >> 1);
			}
		}

		Font2 font = (DCmDollars.isAssetsLoading()) ? DCmDollars.getFooterStyle() : DCmDollars.getBodyStyle();

		int centerX = w >> 1;
		int startY = (h - messageBlockHeight) / 2;
		int curY;

		// When not paused, the progress sprite is drawn centred at half its height and the cursor
		// moves past its full height. When paused, the canvas scale drops to 512 for the draw and
		// goes back to 1024, and every step is a quarter of the height.
		if (!GameEngine.isPaused())
		{
			curY = startY + progressMetrics.height / 2;
			progressSprite.draw(g, centerX, curY);
			curY += progressMetrics.height / 2;
		}
		else
		{
			curY = startY + progressMetrics.height / 4;
			Canvas target = Screen.getCanvas();
			target.setScale(512, 512);
			progressSprite.draw(g, centerX, curY);
			target.setScale(1024, 1024);
			curY += progressMetrics.height / 4;
		}

		if (!GameEngine.isPaused())
		{
			curY += 20;
		}
		else
		{
			curY += 10;
		}
		messageSprite.draw(g, centerX - (messageSprite.getWidth() >> 1), curY);

		if (!GameEngine.isPaused())
		{
			curY += messageSprite.getHeight() + 30;
		}
		else
		{
			curY += messageSprite.getHeight() + 10;
		}
		font.drawString(g, levelUpText, centerX, curY, 17);
		// The digits start 10 pixels plus two thirds of a font height below the top of the text.
		curY += 10 + (font.getHeight() << 1) / 3;
		// Numbers from 10 up are drawn one frame per digit. The first loop adds up the digit
		// widths, so 42 sums the widths of frames 2 and 4. The second loop starts at the right
		// end, centreX plus half that total, and steps left one digit at a time, so the lowest
		// digit is drawn rightmost.
		if (summaryLevel >= 10)
		{
			// measure all digits first, then draw them right to left
			int digitsWidth = 0;
			int v = summaryLevel;
			do
			{
				counterSprite.setFrame(v % 10);
				digitsWidth += counterSprite.getBox(0).width;
			}
			while ((v /= 10) != 0);
			int left = centerX + (digitsWidth >> 1);
			v = summaryLevel;
			do
			{
				counterSprite.setFrame(v % 10);
				left -= counterSprite.getBox(0).width;
				counterSprite.drawAt(left, curY);
			}
			while ((v /= 10) != 0);
		}
		else
		{
			// Levels below 10 use the frame equal to the level, centred by the sprite's width.
			counterSprite.setFrame(summaryLevel);
			counterSprite.draw(g, centerX - (counterSprite.getWidth() >> 1), curY);
		}
	}

	/**
	 * The row is centred on the group's x = 0, so the caller only has to place the group.
	 */
	public static Widget buildHeaderLabel()
	{
		ContainerNode group = new ContainerNode();
		Button row = buildHeaderRowLeft();
		row.alignment = 4;
		row.setPosition(-(row.getWidth() / 2), 0);
		group.add(row);
		return group;
	}

	/**
	 * Both rows take the wider row's width. rowB then ends 2 pixels left of the group's origin and
	 * rowA starts 2 pixels right of it, so the pair is centred on x = 0 with a 4-pixel gap.
	 */
	public static Widget buildHeaderPair()
	{
		ContainerNode group = new ContainerNode();
		Button rowA = buildHeaderRowLeft();
		Button rowB = buildHeaderRowRight();
		if (rowA.getWidth() > rowB.getWidth())
		{
			rowB.setWidth(rowA.getWidth());
		}
		else
		{
			rowA.setWidth(rowB.getWidth());
		}

		rowA.alignment = 4;
		rowB.alignment = 5;

		rowB.setPosition(-rowB.getWidth() - 2, 0);
		rowA.setPosition(2, 0);
		group.add(rowA);
		group.add(rowB);
		return group;
	}

	/**
	 * The content starts 10 from the top, and layoutSlotContent sets the final height.
	 */
	public static DialogScreen buildSlotScreen(int textId, int amount)
	{
		DialogScreen screen = new DialogScreen();
		screen.setWidth(computeMinScreenSide());
		layoutSlotContent(screen, textId, amount, 10);
		return screen;
	}

	private static Icon amountIcon;

	/**
	 * Updates the amount icon of the screen that layoutSlotContent built most recently. It throws
	 * before any such screen exists.
	 */
	public static void scrollCursorIcon(int value)
	{
		amountIcon.setValue(value);
	}

	/**
	 * Lays out a text block, an icon with the amount over it, and two buttons below. The screen
	 * height is fitted to the content. amountIcon is overwritten on every call, so scrollCursorIcon
	 * updates only the latest screen built.
	 */
	private static void layoutSlotContent(DialogScreen screen, int textId, int amount, int startY)
	{
		Component icon = new Component(ResourceCache.load(196832, true));
		icon.animated = false;
		TextLabel2 text = new TextLabel2(TextStore.get(textId));
		text.setFont(DCmDollars.getBodyStyle());
		amountIcon = new Icon(amount, 1);
		amountIcon.setEncoder(getSharedDigits());
		text.setSize(screen.getWidth() - 20, 50);
		int centerX = screen.getWidth() >> 1;
		text.setPosition(centerX - (text.getWidth() >> 1), startY);
		// The text box is 20 narrower than the screen and 50 high. The icon goes 10 below it, and
		// the buttons go 10 below the icon at the left and right margins. With startY 10, text
		// height 50, icon height 40 and button height 30: icon at 70, buttons at 120, screen
		// height 160.
		int y = startY + (text.height + 10);
		icon.setPosition(centerX, y);
		// The amount is placed a quarter of the icon's height below the icon's top.
		amountIcon.setPosition(centerX, y + (icon.height >> 2));
		y += icon.height + 10;
		Button okButton = buildLabel(TextStore.get(11));
		Button backButton = newTextLabel(TextStore.get(12), 196671);
		okButton.setPosition(10, y);
		backButton.setPosition(screen.getWidth() - backButton.getWidth() - 10, y);
		okButton.alignment = 4;
		backButton.alignment = 6;
		screen.add(okButton);
		screen.add(backButton);
		screen.setHeight(y + okButton.height + 10);
		text.setAlignment(17);
		icon.alignment = 17;
		amountIcon.setVAlign(17);
		screen.add(text);
		screen.add(icon);
		screen.add(amountIcon);
	}

	public static DialogScreen buildDetailScreen(String message, int progress, int progressMax, int amount)
	{
		DialogScreen screen = new DialogScreen();
		screen.setWidth(computeMinScreenSide());
		// The stats row is added only while LevelFlow reports transitioning, and the slot content
		// then moves below it.
		int y = 0 + screen.measure(message, false);
		y += 10;
		if (LevelFlow.isTransitioning())
		{
			// addStatsRow returns the height it took, and the slot content starts 10 below that.
			y += screen.addStatsRow(y, progress, progressMax);
			y += 10;
		}
		layoutSlotContent(screen, 216, amount, y);
		return screen;
	}

	private static DialogScreen slotScreen0;

	private static DialogScreen slotScreen1;

	private static int selectedSlot;

	public static void setSelectedSlot(int index)
	{
		selectedSlot = index;
	}

	/**
	 * Index 0 picks the first screen, and any other index picks the second.
	 */
	public static DialogScreen getSelectedSlotScreen()
	{
		if (selectedSlot == 0)
		{
			return slotScreen0;
		}
		return slotScreen1;
	}

	/**
	 * Builds both screens the same way, differing only in text ids 214 and 215. The progress box
	 * is placed at the height that measuring an empty message returns. The slot content starts 45
	 * below half the screen height reached at that point. The progress box is added last.
	 */
	public static void buildSlotScreens()
	{
		slotScreen0 = new DialogScreen();
		slotScreen0.setWidth(computeMinScreenSide());
		int y = slotScreen0.measure("", false);
		NineSliceBox2 progressIcon0 = new NineSliceBox2(ResourceCache.load(196701, true));
		progressIcon0.setWidth(slotScreen0.getWidth() - 2);
		progressIcon0.setPosition(1, y);
		layoutSlotContent(slotScreen0, 214, 1, (slotScreen0.height >> 1) + 45);
		slotScreen0.add((Widget) progressIcon0);

		slotScreen1 = new DialogScreen();
		slotScreen1.setWidth(computeMinScreenSide());
		y = slotScreen1.measure("", false);
		NineSliceBox2 progressIcon1 = new NineSliceBox2(ResourceCache.load(196701, true));
		progressIcon1.setWidth(slotScreen1.getWidth() - 2);
		progressIcon1.setPosition(1, y);
		layoutSlotContent(slotScreen1, 215, 1, (slotScreen1.height >> 1) + 45);
		slotScreen1.add((Widget) progressIcon1);
	}

	/**
	 * With at least two stars held it shows text 262 and the stars row, otherwise text 261 and the
	 * continue row. When the whole block is shorter than the screen, the image, the text and the
	 * row start all move down to centre it.
	 */
	public static ContainerNode buildPrimaryMenu()
	{
		int screenW = Screen.getWidth();
		int screenH = Screen.getHeight();
		int startY = 30 + ResourceCache.load(196671, true).getHeight();
		startY += 10;
		int completedCount = GameConfig.getStars();

		ContainerNode root = new ContainerNode();
		addHeaderFrame(root, 259, false, true);

		Component image = new Component(ResourceCache.load(196837, true));
		image.alignment = 20;
		image.setPosition(10, startY);
		int buttonH = ResourceCache.load(196677, true).getHeight();
		TextLabel2 text;
		if (completedCount >= 2)
		{
			text = new TextLabel2(TextStore.get(262));
		}
		else
		{
			text = new TextLabel2(TextStore.get(261));
		}
		text.setFont(DCmDollars.getFooterStyle());
		// The text fills the space right of the image, with 10-pixel margins at the left, between
		// the two, and at the right.
		text.setSize(screenW - 30 - image.getWidth(), screenH - startY - 20 - buttonH);
		text.setPosition(image.posX + image.getWidth() + 10, startY);
		text.setAlignment(20);
		int bottomY;
		if (image.height > text.height)
		{
			bottomY = startY + image.height;
		}
		else
		{
			bottomY = startY + text.height;
		}
		bottomY += 10;
		// Adds the icon height and the button height of the row added below, 10 between them and
		// 30 at the bottom. For example, contentH 260 on a 320 screen moves everything down by 30.
		int contentH = bottomY + ResourceCache.load(196724, true).getHeight() + 10 + ResourceCache.load(196679, true).getHeight() + 30;
		if (contentH < screenH)
		{
			int offset = (screenH - contentH) / 2;
			image.setY(image.posY + offset);
			text.setY(text.posY + offset);
			bottomY += offset;
		}

		root.add(image);
		root.add(text);
		if (completedCount >= 2)
		{
			addStarsRow(root, bottomY, 2);
		}
		else
		{
			addContinueRow(root, bottomY);
		}
		return root;
	}

	public static ContainerNode buildListMenu(int completedPercent)
	{
		int screenW = Screen.getWidth();
		int screenH = Screen.getHeight();
		int startY = DCmDollars.getTitleStyle().getHeight() + DCmDollars.getFooterStyle().getHeight() + ResourceCache.load(196671, true).getHeight();
		startY += 10;
		int completedCount = GameConfig.getStars();
		// Rounds the percent divided by the star value to the nearest whole number, and never
		// goes below 2. For example, 50 over a star value of 10 gives 5, while 10 over 10 gives 2.
		double ratio = (double) completedPercent / GameConfig.getStarValue();
		int captionThreshold = Math.max((int) (ratio + 0.5), 2);

		ContainerNode root = new ContainerNode();
		addHeaderFrame(root, 259, false, true);

		Component image = new Component(ResourceCache.load(196837, true));
		image.alignment = 20;
		image.setPosition(10, startY);
		int buttonH = ResourceCache.load(196677, true).getHeight();
		TextLabel2 text3 = null;
		TextLabel2 text1;
		int yOffset;
		// Above the threshold the two texts are stacked and the row starts below both, whatever
		// the image height. Otherwise the row starts below the taller of the image and the single
		// text.
		if (completedCount >= captionThreshold)
		{
			text1 = new TextLabel2(TextStore.get(260));
			text3 = new TextLabel2(TextStore.get(262));
			text1.setFont(DCmDollars.getFooterStyle());
			text3.setFont(DCmDollars.getFooterStyle());
			text1.setSize(screenW - 30 - image.getWidth(), screenH - startY - 20 - buttonH);
			text3.setSize(screenW - 30 - image.getWidth(), screenH - startY - 20 - buttonH);
			text1.setAlignment(20);
			text3.setAlignment(20);
			text1.setPosition(image.posX + image.getWidth() + 10, startY);
			text3.setPosition(image.posX + image.getWidth() + 10, startY + text1.height);
			yOffset = startY + text1.height + text3.height;
		}
		else
		{
			text1 = new TextLabel2(TextStore.get(261));
			text1.setFont(DCmDollars.getFooterStyle());
			text1.setSize(screenW - 30 - image.getWidth(), screenH - startY - 20 - buttonH);
			text1.setAlignment(20);
			text1.setPosition(image.posX + image.getWidth() + 10, startY);
			if (image.height > text1.height)
			{
				yOffset = startY + image.height;
			}
			else
			{
				yOffset = startY + text1.height;
			}
		}
		yOffset += 10;
		int contentH = yOffset + ResourceCache.load(196724, true).getHeight() + 10 + ResourceCache.load(196679, true).getHeight() + 30;
		if (contentH < screenH)
		{
			int offset = (screenH - contentH) / 2;
			image.setY(image.posY + offset);
			text1.setY(text1.posY + offset);
			if (text3 != null)
			{
				text3.setY(text3.posY + offset);
			}
			yOffset += offset;
		}

		root.add(image);
		if (completedCount >= captionThreshold)
		{
			// The stars row shows the threshold value, so the star count and coin amount come from
			// the rounded ratio.
			addStarsRow(root, yOffset, captionThreshold);
			root.add(text1);
			root.add(text3);
		}
		else
		{
			addContinueRow(root, yOffset);
			root.add(text1);
		}
		return root;
	}

	/**
	 * Same layout as buildPrimaryMenu, with fixed text 212 and only the continue row.
	 */
	public static ContainerNode buildConfirmMenu()
	{
		int screenW = Screen.getWidth();
		int screenH = Screen.getHeight();
		int startY = 30 + ResourceCache.load(196671, true).getHeight();
		startY += 10;

		ContainerNode root = new ContainerNode();
		addHeaderFrame(root, 259, false, true);

		Component image = new Component(ResourceCache.load(196837, true));
		image.alignment = 20;
		image.setPosition(10, startY);
		int buttonH = ResourceCache.load(196677, true).getHeight();
		TextLabel2 text = new TextLabel2(TextStore.get(212));
		text.setSize(screenW - 30 - image.getWidth(), screenH - startY - 20 - buttonH);
		text.setAlignment(20);
		text.setFont(DCmDollars.getFooterStyle());
		text.setPosition(image.posX + image.getWidth() + 10, startY);
		int yOffset;
		if (image.height > text.height)
		{
			yOffset = startY + image.height;
		}
		else
		{
			yOffset = startY + text.height;
		}
		yOffset += 10;
		int contentH = yOffset + ResourceCache.load(196724, true).getHeight() + 10 + ResourceCache.load(196679, true).getHeight() + 30;
		if (contentH < screenH)
		{
			int offset = (screenH - contentH) / 2;
			image.setY(image.posY + offset);
			text.setY(text.posY + offset);
			yOffset += offset;
		}

		root.add(image);
		root.add(text);
		addContinueRow(root, yOffset);
		return root;
	}

	private static void addContinueRow(ContainerNode root, int startY)
	{
		// The icon is placed at half the root's width. Position 1 falls to the middle case of
		// addCenteredLabel, so the label is centred too.
		Component icon = new Component(ResourceCache.load(196724, true));
		icon.setPosition(root.getWidth() >> 1, startY);
		icon.alignment = 17;
		root.add(icon);
		addCenteredLabel(root, icon.posY + icon.height + 10, 1, TextStore.get(238), 196655, 19);
	}

	private static NumberEncoder sharedDigits;

	/**
	 * Created on first use and then shared by every amount icon in this class.
	 */
	public static NumberEncoder getSharedDigits()
	{
		if (sharedDigits == null)
		{
			sharedDigits = new NumberEncoder(196860, true);
		}
		return sharedDigits;
	}

	/**
	 * A star count, an arrow and the matching coin amount of stars times the star value, with two
	 * buttons in the two halves below. The buy button's tag carries the star count.
	 */
	private static void addStarsRow(ContainerNode root, int startY, int stars)
	{
		Component starIcon = new Component(ResourceCache.load(196724, true));
		Icon starCount = new Icon(stars, 0);
		starCount.setEncoder(getSharedDigits());
		Component coinIcon = new Component(ResourceCache.load(196677, true));
		coinIcon.animated = false;
		// The coin amount is stars multiplied by the star value. For example, 2 stars at a value of
		// 10 shows 20.
		Icon coinCount = new Icon(stars * GameConfig.getStarValue(), 1);
		coinCount.setEncoder(getSharedDigits());
		Component arrow = new Component(ResourceCache.load(196864, true));
		// half is half the root width. The star group is placed at a quarter of the width, the
		// arrow at half and the coin group at three quarters, so a 240-wide root gives 60, 120 and
		// 180.
		int half = root.getWidth() >> 1;
		starIcon.setPosition(half >> 1, startY);
		// The counts and the arrow sit on the vertical middle of the star icon.
		int rowY = starIcon.posY + (starIcon.height >> 1);
		starCount.setPosition(starIcon.posX, rowY);
		arrow.setPosition(half, rowY);
		coinIcon.setPosition(half + (half >> 1), startY);
		coinCount.setPosition(coinIcon.posX, rowY);
		starIcon.alignment = 17;
		starCount.setVAlign(17);
		coinIcon.alignment = 17;
		coinCount.setVAlign(17);
		arrow.alignment = 17;
		root.add(starIcon);
		root.add(starCount);
		root.add(coinIcon);
		root.add(coinCount);
		root.add(arrow);
		// Two labels share one row, one in the left half and one in the right half. Only the right
		// one's tag carries the star count.
		addCenteredLabel(root, starIcon.posY + starIcon.height + 10, 4, TextStore.get(238), 196655, 19);
		Button buyButton = addCenteredLabel(root, starIcon.posY + starIcon.height + 10, 8, TextStore.get(259), 196679, 3);
		buyButton.tag = stars;
	}

	// widest and tallest of the stat row icons
	private static void measureStatIcons()
	{
		maxLabelWidth = ResourceCache.load(196685, true).getWidth();
		maxLabelHeight = ResourceCache.load(196685, true).getHeight();
		int width = ResourceCache.load(196644, true).getWidth();
		int height = ResourceCache.load(196644, true).getHeight();
		if (width > maxLabelWidth) maxLabelWidth = width;
		if (height > maxLabelHeight) maxLabelHeight = height;
		width = ResourceCache.load(196754, true).getWidth();
		height = ResourceCache.load(196754, true).getHeight();
		if (width > maxLabelWidth) maxLabelWidth = width;
		if (height > maxLabelHeight) maxLabelHeight = height;
		width = ResourceCache.load(196672, true).getWidth();
		height = ResourceCache.load(196672, true).getHeight();
		if (width > maxLabelWidth) maxLabelWidth = width;
		if (height > maxLabelHeight) maxLabelHeight = height;
		width = ResourceCache.load(196857, true).getWidth();
		height = ResourceCache.load(196857, true).getHeight();
		if (width > maxLabelWidth) maxLabelWidth = width;
		if (height > maxLabelHeight) maxLabelHeight = height;
		width = ResourceCache.load(196731, true).getWidth();
		height = ResourceCache.load(196731, true).getHeight();
		if (width > maxLabelWidth) maxLabelWidth = width;
		if (height > maxLabelHeight) maxLabelHeight = height;
		width = ResourceCache.load(196830, true).getWidth();
		height = ResourceCache.load(196830, true).getHeight();
		if (width > maxLabelWidth) maxLabelWidth = width;
		if (height > maxLabelHeight) maxLabelHeight = height;
		width = ResourceCache.load(196814, true).getWidth();
		height = ResourceCache.load(196814, true).getHeight();
		if (width > maxLabelWidth) maxLabelWidth = width;
		if (height > maxLabelHeight) maxLabelHeight = height;
		width = ResourceCache.load(196738, true).getWidth();
		height = ResourceCache.load(196738, true).getHeight();
		if (width > maxLabelWidth) maxLabelWidth = width;
		if (height > maxLabelHeight) maxLabelHeight = height;
		width = ResourceCache.load(196870, true).getWidth();
		height = ResourceCache.load(196870, true).getHeight();
		if (width > maxLabelWidth) maxLabelWidth = width;
		if (height > maxLabelHeight) maxLabelHeight = height;
		width = ResourceCache.load(196680, true).getWidth();
		height = ResourceCache.load(196680, true).getHeight();
		if (width > maxLabelWidth) maxLabelWidth = width;
		if (height > maxLabelHeight) maxLabelHeight = height;
		width = ResourceCache.load(196884, true).getWidth();
		height = ResourceCache.load(196884, true).getHeight();
		if (width > maxLabelWidth) maxLabelWidth = width;
		if (height > maxLabelHeight) maxLabelHeight = height;
		width = ResourceCache.load(196765, true).getWidth();
		height = ResourceCache.load(196765, true).getHeight();
		if (width > maxLabelWidth) maxLabelWidth = width;
		if (height > maxLabelHeight) maxLabelHeight = height;
		// Every row is as tall as this background sprite. addCenteredLabelRow and paintItemList
		// both step and centre by rowHeight and rowHalfHeight.
		rowHeight = ResourceCache.load(196717, true).getHeight();
		rowHalfHeight = rowHeight >> 1;
	}

	// With measureOnly set nothing is added; the return value is the y below the row.
	private static int addCenteredLabelRow(ContainerNode root, int startY, int index, String text, int value, int style, String valueText,
			int iconId, int backgroundId, Font2 font, boolean measureOnly)
	{
		int rootWidth = root.getWidth();
		Sprite iconSprite = ResourceCache.load(iconId, true);
		int startX = 18 + (root.getWidth() - rootWidth >> 1);
		// Rows stack by index. For example, index 2 with rowHeight 30 and startY 100 starts at 160
		// and returns 190.
		int y = index * rowHeight + startY;
		if (!measureOnly)
		{
			// The bullet digit encoder is created on first use and shared with setItem.
			if (bulletImage == null)
			{
				bulletImage = new NumberEncoder(196740, true);
			}
			// A backgroundId of -1 skips the panel. Otherwise the panel spans the root minus 5 on
			// each side.
			if (backgroundId != -1)
			{
				NineSliceBox panel = new NineSliceBox(ResourceCache.load(backgroundId, true));
				panel.setPosition(5, y);
				panel.setWidth(root.getWidth() - 10);
				panel.setHeight(rowHeight);
				root.add((Widget) panel);
			}
			Component label = new Component(iconSprite);
			label.alignment = 17;
			// The icon and the text are both centred vertically within the row.
			label.setPosition(startX, y + rowHalfHeight - (label.height >> 1));
			TextLabel textLabel = new TextLabel(text);
			textLabel.setFont(font);
			textLabel.setAlignment(20);
			textLabel.setPosition(startX + label.getWidth(), y + rowHalfHeight - (font.getHeight() >> 1));
			// The value column: valueText wins if given. Otherwise a number is drawn only when
			// style is not -1. Either one is placed at rootWidth - startX, mirroring the left
			// margin.
			if (valueText == null)
			{
				if (style != -1)
				{
					Icon number = new Icon(value, style);
					number.setEncoder(bulletImage);
					number.setVAlign(24);
					number.setPosition(rootWidth - startX, y + rowHalfHeight - (bulletImage.getHeightLimit() >> 1));
					root.add(number);
				}
			}
			else
			{
				TextLabel auxLabel = new TextLabel(valueText);
				auxLabel.setFont(font);
				auxLabel.setAlignment(24);
				auxLabel.setPosition(rootWidth - startX, y + rowHalfHeight - (font.getHeight() >> 1));
				root.add(auxLabel);
			}
			root.add(label);
			root.add(textLabel);
		}
		return y + rowHeight;
	}

	/**
	 * Works in two passes. First the name text, the stats row and the last row are measured to get
	 * the height, with measureOnly set so nothing is added. Then the size is set, the same offsets
	 * are replayed and the real widgets are added. The OK button sits 10 below the last row. The
	 * ratio is divided by 100 before display, so 2550 shows 25.
	 */
	public static Widget buildDetailedScreen(String nameLabel, int progress, int progressMax, int citizensCurrent, int plantsCurrent, int monstersCurrent, int ratio, int rankId)
	{
		// Row heights must be known before any row is measured. This flag makes sure the icons are
		// measured once.
		if (needsMeasure)
		{
			needsMeasure = false;
			measureStatIcons();
		}
		DialogScreen root = new DialogScreen();
		Button okButton = buildLabel(TextStore.get(308));
		okButton.setFont(DCmDollars.getBodyStyle());
		okButton.pack();
		okButton.alignment = 25;
		int textH = root.measure(nameLabel, true);
		int statsEnd = textH + 20 + root.measureStatsRow(progress, progressMax);
		// The height of the stats row alone, taken back out of the measured end.
		int statsH = statsEnd - textH - 20;
		statsEnd += 10;
		int bottomY = addCenteredLabelRow(root, statsEnd, 4, TextStore.get(302), 0, 0, StageScreen.getSlotName(rankId), StageScreen.getSlotLimit(rankId), 196825, DCmDollars.getFooterStyle(), true);
		bottomY += 10;
		int height = bottomY + okButton.height;
		height += 10;
		root.setSize(computeMinScreenSide(), height);
		root.measure(nameLabel, false);
		int rowsY = textH;
		rowsY += 20;
		root.addStatsRow(rowsY, progress, progressMax);
		rowsY += statsH + 10;
		addCenteredLabelRow(root, rowsY, 0, TextStore.get(292), citizensCurrent, 1, null, 196685, 196717, DCmDollars.getFooterStyle(), false);
		addCenteredLabelRow(root, rowsY, 1, TextStore.get(300), plantsCurrent, 6, null, 196644, 196802, DCmDollars.getFooterStyle(), false);
		addCenteredLabelRow(root, rowsY, 2, TextStore.get(301), monstersCurrent, 0, null, 196754, 196825, DCmDollars.getFooterStyle(), false);
		addCenteredLabelRow(root, rowsY, 3, TextStore.get(295), ratio / 100, 7, null, 196672, 196802, DCmDollars.getFooterStyle(), false);
		int buttonY = addCenteredLabelRow(root, rowsY, 4, TextStore.get(302), 0, 0, StageScreen.getSlotName(rankId), StageScreen.getSlotLimit(rankId), 196825, DCmDollars.getFooterStyle(), false);
		buttonY += 10;
		// A shift binds looser than a minus, so this evaluates to (width - button width) / 2.
		okButton.setPosition(root.getWidth() - okButton.getWidth() >> 1, buttonY);
		root.add(okButton);
		return root;
	}

	/**
	 * Same two-pass pattern. Measuring the second row, index 1, gives the height for both rows.
	 */
	public static Widget buildCollectScreen(String nameLabel, int progress, int progressMax, int citizensCurrent, int timeCurrent)
	{
		if (needsMeasure)
		{
			needsMeasure = false;
			measureStatIcons();
		}
		DialogScreen root = new DialogScreen();
		int textH = root.measure(nameLabel, true);
		int statsEnd = textH + 20 + root.measureStatsRow(progress, progressMax);
		int statsH = statsEnd - textH - 20;
		statsEnd += 10;
		int height = addCenteredLabelRow(root, statsEnd, 1, TextStore.get(297), timeCurrent, 0, null, 196754, 196802, DCmDollars.getFooterStyle(), true);
		height += 10;
		root.setSize(computeMinScreenSide(), height);
		root.measure(nameLabel, false);
		int rowsY = textH;
		rowsY += 20;
		root.addStatsRow(rowsY, progress, progressMax);
		rowsY += statsH;
		rowsY += 10;
		addCenteredLabelRow(root, rowsY, 0, TextStore.get(292), citizensCurrent, 1, null, 196685, 196717, DCmDollars.getFooterStyle(), false);
		addCenteredLabelRow(root, rowsY, 1, TextStore.get(297), timeCurrent, 0, null, 196754, 196802, DCmDollars.getFooterStyle(), false);
		return root;
	}

	/**
	 * A single row starts right under the name text, with no stats row.
	 */
	public static Widget buildSimpleScreen(String nameLabel, int citizensCurrent)
	{
		if (needsMeasure)
		{
			needsMeasure = false;
			measureStatIcons();
		}
		DialogScreen root = new DialogScreen();
		int textH = root.measure(nameLabel, true);
		int height = addCenteredLabelRow(root, textH, 0, TextStore.get(305), citizensCurrent, 7, null, 196672, 196717, DCmDollars.getFooterStyle(), true);
		height += 10;
		root.setSize(computeMinScreenSide(), height);
		root.measure(nameLabel, false);
		addCenteredLabelRow(root, textH, 0, TextStore.get(305), citizensCurrent, 7, null, 196672, 196717, DCmDollars.getFooterStyle(), false);
		return root;
	}

	/**
	 * The value replaces the first placeholder in text 304. Style -1 and background -1 leave only
	 * the icon and the label in the row.
	 */
	public static Widget buildHintScreen(String nameLabel, int value)
	{
		if (needsMeasure)
		{
			needsMeasure = false;
			measureStatIcons();
		}
		DialogScreen root = new DialogScreen();
		String label = replacePlaceholderInt(TextStore.get(304), value);
		int textH = root.measure(nameLabel, true);
		int height = addCenteredLabelRow(root, textH, 0, label, 0, -1, null, 196672, -1, DCmDollars.getBodyStyle(), true);
		height += 10;
		root.setSize(computeMinScreenSide(), height);
		root.measure(nameLabel, false);
		addCenteredLabelRow(root, textH, 0, label, 0, -1, null, 196672, -1, DCmDollars.getBodyStyle(), false);
		return root;
	}

	/**
	 * List fields, set by setupItems and read by paintItemList.
	 */
	private static int listStyle;

	private static boolean needsMeasure = true;

	private static int listWidth;

	private static int listHeight;

	/**
	 * Number of rows paintItemList draws. It must not exceed the six slots.
	 */
	private static int itemCount;

	private static String dialogTitle;

	private static Sprite headerOverlay;

	private static Sprite dividerImage;

	private static Sprite iconRowImage;

	/**
	 * Six parallel slots, one per row, filled by setItem and cleared by resetAll.
	 */
	private static Sprite[] itemBackgrounds;

	private static Sprite[] itemIconsRight;

	private static String[] itemLabels;

	private static String[] itemHints;

	private static Sampler[] itemValueRows;

	private static NumberEncoder bulletImage;

	private static int maxLabelWidth;

	private static int maxLabelHeight;

	/**
	 * Rows 0 and 1 can show a time in place of a value. These fields hold the value and unit that
	 * NumberEncoder.drawTime takes.
	 */
	private static boolean hasTimeValue;

	private static boolean hasItemList;

	private static boolean hasIconRow;

	private static boolean hasHeader;

	private static int timeUnitValue;

	private static int timeUnitIndex;

	private static boolean hasSecondaryTime;

	private static int timeDisplayValue;

	private static int timeDisplayUnit;

	private static int rowHeight;

	private static int rowHalfHeight;

	private static Sprite headerImage;

	private static Sprite separatorImage;

	public static Sprite getHeaderImage()
	{
		return headerImage;
	}

	public static Sprite getHeaderBar()
	{
		return separatorImage;
	}

	public static int getHeaderHeight()
	{
		return headerImage.getHeight();
	}

	/**
	 * Must run before setupItems and paintItemList. It sets rowHeight, creates the six-slot arrays
	 * and loads their sprites. It also stores headerOverlay's slice data in the shared fields that
	 * paintSliceBox reads in store mode.
	 */
	public static void initIcons()
	{
		measureStatIcons();
		itemBackgrounds = new Sprite[6];
		itemIconsRight = new Sprite[6];
		itemLabels = new String[6];
		itemHints = new String[6];
		itemValueRows = new Sampler[6];
		dividerImage = ResourceCache.load(196774, true);
		iconRowImage = ResourceCache.load(196701, true);
		headerImage = ResourceCache.load(196877, true);
		separatorImage = ResourceCache.load(196805, true);
		headerOverlay = ResourceCache.load(196766, true);
		storeSliceData(headerOverlay, true, false, 0);
	}

	/**
	 * Frees the copied icon sprites and clears all six item slots. Before initIcons has made the
	 * arrays there is nothing to free.
	 */
	public static void resetAll()
	{
		// itemLabels is replaced before the early return, so it can be used even before initIcons
		// has created the other arrays.
		itemLabels = null;
		itemLabels = new String[6];
		if (itemBackgrounds == null)
		{
			return;
		}
		for (int i = 0; i < 6; i++)
		{
			if (itemBackgrounds[i] != null)
			{
				itemBackgrounds[i].release();
				itemBackgrounds[i] = null;
			}
			if (itemIconsRight[i] != null)
			{
				itemIconsRight[i].release();
				itemIconsRight[i] = null;
			}
			itemLabels[i] = null;
			itemHints[i] = null;
			itemValueRows[i] = null;
		}
	}

	/**
	 * Centres a listWidth by listHeight box and paints downwards: frame, title, optional icon row,
	 * optional header, and then either the text list or itemCount value rows. The y steps must
	 * match the heights setupItems added up.
	 */
	public static void paintItemList(Canvas target)
	{
		Graphics g = target.getGraphics();
		int screenW = Screen.getWidth();
		int screenH = Screen.getHeight();
		int x = (screenW - listWidth) / 2;
		int y = (screenH - listHeight) / 2;
		paintSliceBox(target, headerOverlay, true, 0, x, y, listWidth, listHeight);
		if (dialogTitle != null)
		{
			Font2 titleFont = DCmDollars.getTitleStyle();
			// The taller of the title font and the divider sets the step, and the shorter one is
			// centred in it. With a 24-high font and a 16-high divider, the divider is drawn 4
			// down and y moves on by 24.
			if (titleFont.getHeight() > dividerImage.getHeight())
			{
				int offset = (titleFont.getHeight() - dividerImage.getHeight()) / 2;
				paintNineSlice(dividerImage, x, y + offset, listWidth);
				titleFont.drawString(target.getGraphics(), dialogTitle, x + listWidth / 2, y, 17);
				y += titleFont.getHeight();
			}
			else
			{
				int offset = (dividerImage.getHeight() - titleFont.getHeight()) / 2;
				paintNineSlice(dividerImage, x, y, listWidth);
				titleFont.drawString(target.getGraphics(), dialogTitle, x + listWidth / 2, y + offset, 17);
				y += dividerImage.getHeight();
			}
		}
		if (hasIconRow)
		{
			int rowX = (screenW - listWidth) / 2;
			if (dialogTitle == null)
			{
				y += 10;
			}
			paintNineSlice(iconRowImage, rowX, y, listWidth);
			y += iconRowImage.getHeight();
		}
		y += 10;
		if (hasHeader)
		{
			int headerY = y;
			int barW = listWidth - 20;
			int barX = (screenW - listWidth) / 2 + 10;
			paintNineSlice(headerImage, barX, y, barW);
			paintNineSliceScaled(separatorImage, barX + 1, y, barW - 2, 0, 0);
			NumberEncoder.drawTime(g, 0, -1, barX + barW / 2, headerY + headerImage.getHeight() / 2, 17, DCmDollars.getBodyStyle());
			y = headerY + headerImage.getHeight();
			y += 10;
		}
		if (hasItemList)
		{
			Font2 font = DCmDollars.getBodyStyle();
			int centerX = (screenW - listWidth) / 2 + listWidth / 2;
			// The text list stops at the first null label.
			for (int i = 0; i < itemLabels.length && itemLabels[i] != null; i++)
			{
				font.drawString(g, itemLabels[i], centerX, y, 17);
				y += font.getHeight();
			}
			return;
		}
		Font2 font = DCmDollars.getFooterStyle();
		// When the font is taller than a row, the rows start higher by the excess so the text
		// stays within the list.
		if (font.getHeight() > rowHeight)
		{
			y -= font.getHeight() - rowHeight;
		}
		int rowY = y;
		for (int i = 0; i < itemCount; i++)
		{
			int rowX = (screenW - listWidth) / 2;
			int textOffset;
			// Half the difference between font and row height, whichever is larger. It pushes the
			// background down when the font is taller and the text down otherwise.
			if (font.getHeight() > rowHeight)
			{
				textOffset = (font.getHeight() - rowHeight) / 2;
			}
			else
			{
				textOffset = (rowHeight - font.getHeight()) / 2;
			}
			rowX += 5;
			int boxY = rowY;
			if (font.getHeight() > rowHeight)
			{
				boxY += textOffset;
			}
			if (itemBackgrounds[i] != null)
			{
				paintNineSlice(itemBackgrounds[i], rowX, boxY, listWidth - 10);
			}
			int valueY = boxY;
			if (listStyle == 4)
			{
				// In style 4 the icon sits left of the centred label, 10 plus the widest icon
				// width from its start.
				rowX = (screenW - listWidth) / 2 + listWidth / 2 - font.stringWidth(itemLabels[i]) / 2 - 10 - maxLabelWidth;
			}
			else
			{
				rowX += 5;
			}
			if (itemIconsRight[i] != null)
			{
				itemIconsRight[i].drawAt(rowX, boxY + (rowHeight - itemIconsRight[i].getHeight()) / 2);
			}
			int textX;
			if (listStyle == 4)
			{
				textX = (screenW - listWidth) / 2 + listWidth / 2;
			}
			else
			{
				// Labels line up in one column by skipping the widest icon, not the icon of each
				// row.
				textX = rowX + (maxLabelWidth + 10);
			}
			int anchor;
			if (listStyle == 4)
			{
				anchor = 17;
			}
			else
			{
				anchor = 20;
			}
			if (font.getHeight() > rowHeight)
			{
				font.drawString(g, itemLabels[i], textX, rowY, anchor);
			}
			else
			{
				font.drawString(g, itemLabels[i], textX, rowY + textOffset, anchor);
			}
			int valueX = (screenW - listWidth) / 2 + listWidth - 10;
			// The value column is chosen in this order: a time on row 0, the secondary time on row
			// 1, a value row, then a hint text.
			if (hasTimeValue && i == 0)
			{
				NumberEncoder.drawTime(g, timeUnitValue, timeUnitIndex, valueX, valueY + rowHalfHeight, 24, font);
			}
			else if (hasSecondaryTime && i == 1)
			{
				NumberEncoder.drawTime(g, timeDisplayValue, timeDisplayUnit, valueX, valueY + rowHalfHeight, 24, font);
			}
			else if (itemValueRows[i] != null)
			{
				// The value row is centred vertically by the height limit of its digit source.
				itemValueRows[i].evaluate(valueX, valueY + (rowHeight - itemValueRows[i].source.getHeightLimit()) / 2);
			}
			else if (itemHints[i] != null)
			{
				font.drawString(g, itemHints[i], valueX, valueY + (rowHeight - font.getHeight()) / 2, 24);
			}
			rowY += rowHeight;
		}
	}

	/**
	 * Sets the title from the actor's handle and the row count from its level (1 gives 2, 2 gives
	 * 5, 3 and 4 give 3, anything else 0). It then adds up listHeight in the order paintItemList
	 * paints and fills the rows per level. Only levels 1 to 4 set rows.
	 */
	public static void setupItems(Actor actor)
	{
		dialogTitle = TextStore.get(actor.getHandle());
		itemCount = 0;
		hasTimeValue = false;
		hasSecondaryTime = false;
		switch (actor.getLevel())
		{
		case 1:
			itemCount = 2;
			break;
		case 2:
			itemCount = 5;
			break;
		case 3:
			itemCount = 3;
			break;
		case 4:
			itemCount = 3;
			break;
		}
		// With style 9, the icon row, header and text list below all turn off, so the height is
		// the title part plus the rows plus 20.
		listStyle = 9;
		listWidth = computeMinScreenSide();
		listHeight = 0;
		if (dialogTitle != null)
		{
			Font2 font = DCmDollars.getTitleStyle();
			Sprite divider = ResourceCache.load(196774, true);
			if (font.getHeight() > divider.getHeight())
			{
				listHeight += font.getHeight();
			}
			else
			{
				listHeight += divider.getHeight();
			}
			listHeight += 10;
		}
		else
		{
			listHeight += 10;
		}
		if (listStyle == 7)
		{
			hasIconRow = true;
			listHeight += iconRowImage.getHeight();
		}
		else
		{
			hasIconRow = false;
		}
		if (LevelFlow.isTransitioning() && (listStyle == 1 || listStyle == 2 || listStyle == 5))
		{
			hasHeader = true;
			listHeight += headerImage.getHeight();
			listHeight += 10;
		}
		else
		{
			hasHeader = false;
		}
		if (listStyle != 4 && listStyle != 5 && listStyle != 6 && listStyle != 8 && listStyle != 7)
		{
			hasItemList = false;
		}
		else
		{
			hasItemList = true;
			for (int i = 0; i < itemLabels.length && itemLabels[i] != null; i++)
			{
				listHeight += DCmDollars.getBodyStyle().getHeight();
			}
		}
		if (itemCount > 0)
		{
			itemLabels = new String[6];
			// For example, level 2 with a 24-high title over a shorter divider and rowHeight 30
			// gives 24 + 10 + 150 + 20 = 204.
			listHeight += itemCount * rowHeight;
		}
		listHeight += 20;
		switch (actor.getLevel())
		{
		case 1:
		{
			hasTimeValue = true;
			splitTime(actor.getTotalTime());
			setItem(0, TextStore.get(310), null, 0, -1, null, 196784, 196747);
			// Draws the actor's width, the separator glyph and its height as one value row.
			int[] values = { actor.getWidth(), NumberEncoder.separatorGlyph, actor.getHeight() };
			setItem(1, TextStore.get(293), new Sampler(values), 0, -1, null, 196720, 196802);
			return;
		}
		case 2:
		{
			hasTimeValue = true;
			splitTime(actor.getTotalTime());
			hasSecondaryTime = true;
			// Splits milliseconds into minutes, hours and days the same way splitTime does, but
			// stores the result in the secondary time fields for row 1.
			int totalMinutes = actor.getLane() / 60000;
			int minutes = totalMinutes % 60;
			int totalHours = totalMinutes / 60;
			int hours = totalHours % 24;
			int days = totalHours / 24;
			if (days > 0)
			{
				timeDisplayValue = days;
				timeDisplayUnit = 0;
			}
			else if (hours > 0)
			{
				timeDisplayValue = hours;
				timeDisplayUnit = 1;
			}
			if (minutes > 0)
			{
				timeDisplayValue = minutes;
				timeDisplayUnit = 2;
			}
			setItem(0, TextStore.get(310), null, 0, -1, null, 196784, 196747);
			setItem(1, TextStore.get(307), null, 0, -1, null, 196784, 196747);
			setItem(2, TextStore.get(292), null, actor.getEffectiveValue(), 1, null, 196685, 196717);
			setItem(3, TextStore.get(298), null, actor.getCost(), 0, null, 196850, 196825);
			int[] values = { actor.getWidth(), NumberEncoder.separatorGlyph, actor.getHeight() };
			setItem(4, TextStore.get(293), new Sampler(values), 0, -1, null, 196720, 196802);
			return;
		}
		case 3:
		{
			// The frame value divided by 100, followed by the percent glyph.
			int[] percent = { actor.getFrame() / 100, NumberEncoder.percentGlyph };
			setItem(0, TextStore.get(295), new Sampler(percent), 0, -1, null, 196672, 196802);
			setItem(1, TextStore.get(298), null, actor.getCost(), 0, null, 196850, 196825);
			int[] values = { actor.getWidth(), NumberEncoder.separatorGlyph, actor.getHeight() };
			setItem(2, TextStore.get(293), new Sampler(values), 0, -1, null, 196720, 196802);
			return;
		}
		case 4:
		{
			hasTimeValue = true;
			splitTime(actor.getTotalTime());
			setItem(0, TextStore.get(310), null, 0, -1, null, 196784, 196747);
			int[] percent = { actor.getFrame() / 100, NumberEncoder.percentGlyph };
			setItem(1, TextStore.get(295), new Sampler(percent), 0, -1, null, 196672, 196802);
			int[] values = { actor.getWidth(), NumberEncoder.separatorGlyph, actor.getHeight() };
			setItem(2, TextStore.get(293), new Sampler(values), 0, -1, null, 196720, 196825);
			break;
		}
		}
	}

	/**
	 * Icons and backgrounds are copied into a new Sprite per slot, which is why resetAll releases
	 * them. An id of -1 leaves that slot's sprite as it was. A given valueRow is used as is.
	 * Otherwise a numeric value row is made from value and style, except when style is -1.
	 */
	private static void setItem(int index, String text, Sampler valueRow, int value, int style, String hint,
			int iconId, int backgroundId)
	{
		if (iconId != -1)
		{
			itemIconsRight[index] = new Sprite();
			ResourceCache.load(iconId, true).copyInto(itemIconsRight[index]);
		}
		itemLabels[index] = text;
		if (bulletImage == null)
		{
			bulletImage = new NumberEncoder(196740, true);
		}
		if (backgroundId != -1)
		{
			itemBackgrounds[index] = new Sprite();
			ResourceCache.load(backgroundId, true).copyInto(itemBackgrounds[index]);
		}
		if (valueRow != null)
		{
			itemValueRows[index] = valueRow;
			itemValueRows[index].setAnchor(24);
			return;
		}
		if (style != -1)
		{
			itemValueRows[index] = new Sampler(value, style);
			itemValueRows[index].setSource(bulletImage);
			itemValueRows[index].setAnchor(24);
		}
	}

	// time in milliseconds, reduced to a single value and unit (0 days, 1 hours, 2 minutes)
	private static void splitTime(int time)
	{
		// 60000 milliseconds make a minute. For example, 5400000 splits into 90 total minutes, so
		// 30 minutes, 1 hour and 0 days.
		int totalMinutes = time / 60000;
		int minutes = totalMinutes % 60;
		int totalHours = totalMinutes / 60;
		int hours = totalHours % 24;
		int days = totalHours / 24;
		if (days > 0)
		{
			timeUnitValue = days;
			timeUnitIndex = 0;
		}
		else if (hours > 0)
		{
			timeUnitValue = hours;
			timeUnitIndex = 1;
		}
		if (minutes > 0)
		{
			timeUnitValue = minutes;
			timeUnitIndex = 2;
		}
	}

	/**
	 * One clock step per call while it is not ready. The call whose step makes it ready also
	 * updates the bars from the game's sprite list once.
	 */
	public static void loadClock(Game game)
	{
		if (!GameClock.isReady())
		{
			GameClock.step(false);
			if (GameClock.isReady())
			{
				GameClock.updateBars(game.getSpriteList());
			}
		}
	}

	public static void resetClock()
	{
		GameClock.reset();
	}

	public static void loadStage()
	{
		if (!StageScreen.isReady())
		{
			StageScreen.advance(false);
		}
	}

	public static void resetStage()
	{
		StageScreen.reset();
	}

	/**
	 * A null actor is ignored.
	 */
	public static void setStageActor(Actor actor)
	{
		if (actor != null)
		{
			StageScreen.refreshSlots(actor);
		}
	}

	/**
	 * The root takes the full screen size, so its position works out to (0, 0). A header row goes
	 * 10 in from the top-left corner. When titleKey is not -1, a title is centred at the top.
	 */
	public static void addHeaderFrame(ContainerNode root, int titleKey, boolean hasFrame, boolean useMinHeight)
	{
		int w = Screen.getWidth();
		int h = Screen.getHeight();
		root.setSize(w, h);
		root.setPosition(w - root.getWidth() >> 1, h - root.height >> 1);
		Button label = buildHeaderRowRight();
		label.setPosition(root.posX + 10, root.posY + 10);
		label.alignment = 7;
		root.add(label);
		if (titleKey != -1)
		{
			TextLabel title = new TextLabel(TextStore.get(titleKey));
			title.setFont(DCmDollars.getTitleStyle());
			title.setPosition(w >> 1, 10);
			title.setAlignment(17);
			root.add(title);
		}
	}

	/**
	 * The left value goes to the first option panel and the right value to the second. The panels
	 * are placed at the left and right margins below the title, and the screen height follows the
	 * first panel.
	 */
	public static DialogScreen buildConfirmScreen(int rightValue, int leftValue)
	{
		DialogScreen screen = new DialogScreen();
		screen.setWidth(computeDialogWidth());
		TextLabel title = new TextLabel(TextStore.get(249));
		title.setPosition(computeDialogWidth() / 2, 10);
		title.setAlignment(17);
		int textY = 10 + (title.font.getHeight() + 10);
		screen.add(title);

		ContainerNode optionOne = buildOptionPanel(screen, textY, leftValue, true);
		ContainerNode optionTwo = buildOptionPanel(screen, textY, rightValue, false);
		optionOne.setPosition(10, textY);
		optionTwo.setPosition(screen.getWidth() - optionTwo.getWidth() - 10, textY);
		screen.add(optionOne);
		screen.add(optionTwo);
		screen.setHeight(textY + optionOne.height + 10);
		return screen;
	}

	/**
	 * Lays out header text, icon and amount down the panel's centre, then a centred button whose
	 * action, 31 or 32, tells the two panels apart. The position set here is overwritten by
	 * buildConfirmScreen.
	 */
	private static ContainerNode buildOptionPanel(ContainerNode root, int startY, int value, boolean first)
	{
		ContainerNode panel = new ContainerNode();
		panel.add(new NineSliceBox(ResourceCache.load(196766, true)));

		int textKey = first ? 250 : 251;
		TextLabel2 header = new TextLabel2(TextStore.get(textKey));
		header.setAlignment(17);
		header.setFont(DCmDollars.getFooterStyle());

		int iconKey = first ? 196715 : 196832;
		Component title = new Component(ResourceCache.load(iconKey, true));
		title.animated = false;
		title.alignment = 17;

		int style = first ? 0 : 1;
		Icon amount = new Icon(value, style);
		amount.setEncoder(getSharedDigits());
		amount.setVAlign(17);

		// A shift binds looser than a minus, so a 240-wide root gives panels (240 - 30) / 2 = 105
		// wide.
		panel.setSize(root.getWidth() - 30 >> 1, root.height - 30);
		header.setSize(panel.getWidth() - 30, panel.height);

		panel.setPosition(0, 50);
		int centerX = panel.getWidth() >> 1;
		header.setPosition(centerX - (header.getWidth() >> 1), 10);
		int y = 10 + (header.height + 10);
		title.setPosition(centerX, y);
		amount.setPosition(centerX, y + title.height);
		// The button starts below the icon, 10 pixels and the height of one digit row.
		int bottomY = y + (title.height + 10 + getSharedDigits().getHeightLimit());
		panel.setHeight(bottomY + 10);

		panel.add(header);
		panel.add(title);
		panel.add(amount);

		int action = first ? 31 : 32;
		addCenteredLabel(panel, bottomY, 17, TextStore.get(299), 196679, action);
		return panel;
	}

	private static Button buildLabel(String text)
	{
		Button row = newTextLabel(text, 196840);
		row.setFont(DCmDollars.getBodyStyle());
		return row;
	}

	// position 4 centers in the left half, 8 in the right half, anything else in the middle
	private static Button addCenteredLabel(ContainerNode root, int y, int position, String text, int spriteId, int action)
	{
		// Besides placing the label, this grows the root's height to 10 below it. For a 240-wide
		// root and a label 70 wide after packing: the middle case is at 85, position 4 at 25 and
		// position 8 at 145.
		Button label = newTextLabel(text, spriteId);
		label.pack();
		int half = root.getWidth() >> 1;
		int labelHalf = label.getWidth() >> 1;
		int left = half - labelHalf;
		if (position == 4)
		{
			left = (half >> 1) - labelHalf;
		}
		else if (position == 8)
		{
			left = half + (half >> 1) - labelHalf;
		}
		label.setPosition(left, y);
		label.alignment = action;
		root.add(label);
		root.setHeight(y + label.height + 10);
		return label;
	}

	/**
	 * Two paths set the same public flags. pressedKey 3 tests keyCode directly. pressedKey 0 with
	 * releasedKey 53 tests the screen's current id against the same back list and menu case. Only
	 * the first path can set actionPressed or clearPressed. Nothing in this class clears these
	 * flags.
	 */
	public static void handleKeyPress(int keyCode, int pressedKey, int releasedKey)
	{
		if (pressedKey == 3)
		{
			if (keyCode == 20 || keyCode == 45 || keyCode == 2 || keyCode == 0 || keyCode == 41 || keyCode == 49 || keyCode == 42 || keyCode == 43)
			{
				backPressed = true;
			}
			else if (keyCode == 1 && LevelFlow.isTransitioning())
			{
				menuPressed = true;
			}
			else if (keyCode == 7 || keyCode == 5)
			{
				actionPressed = true;
			}
			else if (keyCode == 11 && StateController.state == 2)
			{
				clearPressed = true;
			}
		}
		else if (pressedKey == 0 && releasedKey == 53)
		{
			int currentButton = Screen.getCurrentId();
			if (currentButton == 20 || currentButton == 45 || currentButton == 2 || currentButton == 0 || currentButton == 41 || currentButton == 49 || currentButton == 42 || currentButton == 43)
			{
				backPressed = true;
			}
			else if (currentButton == 1 && LevelFlow.isTransitioning())
			{
				menuPressed = true;
			}
		}
	}

	private static Button buildHeaderRowLeft()
	{
		return newIconRow(196679, 196678);
	}

	private static Button buildHeaderRowRight()
	{
		return newIconRow(196671, 196867);
	}

	/**
	 * Kinds 1 to 4 use the same icons as the left, right, scroll-up and scroll-down arrows. Any
	 * other kind returns null.
	 */
	public static Button newSizedRow(int kind)
	{
		Button row = null;
		switch (kind)
		{
		case 1:
			row = newIconRow(196679, 196739);
			break;
		case 2:
			row = newIconRow(196679, 196684);
			break;
		case 3:
			row = newIconRow(196679, 196666);
			break;
		case 4:
			row = newIconRow(196679, 196851);
			break;
		}
		return row;
	}

	private static Button newIconRow(int backgroundId, int iconId)
	{
		Sprite iconSprite = ResourceCache.load(iconId, true);
		FramedPanel row = new FramedPanel(ResourceCache.load(backgroundId, true), iconSprite);
		// The row is the icon's width plus 20.
		row.setWidth(iconSprite.getWidth() + 20);
		return row;
	}

	public static Button newTextLabel(String rawText, int spriteId)
	{
		Button row = new Button();
		row.setIcon(new NineSliceBox2(ResourceCache.load(spriteId, true)));
		row.setTitle(rawText);
		// Starts at 70 wide. Callers such as addCenteredLabel pack it afterwards.
		row.setWidth(70);
		return row;
	}

	public static Sprite loadImage(int spriteId)
	{
		return ResourceCache.load(spriteId, true);
	}

	/**
	 * Reloads every cached text in order and rebuilds the slot screens. It requires the card row
	 * to exist, because coinsCounter is read without a null check.
	 */
	public static void reloadTexts()
	{
		NumberEncoder.initStrings();
		initHeader();
		initButtons();
		UpgradeScreen.refreshTexts();
		Network.refreshLabels();
		// Rebuilt from scratch so the slot screens pick up the reloaded texts.
		slotScreen0 = null;
		buildSlotScreens();
		scrollCoins(coinsCounter.value);
	}

	public static String getString(int textIndex)
	{
		return TextStore.get(textIndex);
	}

	/**
	 * Input flags set by handleKeyPress for other code to read.
	 */
	public static boolean backPressed = false;
	public static boolean actionPressed = false;
	public static boolean menuPressed = false;
	public static boolean clearPressed = false;

	private static String headerLeftText;
	private static String headerRightText;

	private static Sprite headerSprite;

	/**
	 * True until initHeader has run. isHeaderVisible reports it.
	 */
	private static boolean headerNeedsDraw = true;

	private static int headerWidth;

	private static int headerHeight;

	public static boolean isHeaderVisible()
	{
		return headerNeedsDraw;
	}

	public static int getHeaderWidth()
	{
		return headerWidth;
	}

	public static int getHeaderRowHeight()
	{
		return headerHeight;
	}

	/**
	 * The width fits the wider of the two texts, each measured in its own font, plus twice the
	 * width of box 4. For example, texts 100 and 80 wide with a 12-wide box give 124.
	 */
	public static void initHeader()
	{
		headerSprite = ResourceCache.load(196730, true);
		headerLeftText = TextStore.get(246);
		headerRightText = TextStore.get(248);
		Font2 titleFont = DCmDollars.getTitleStyle();
		int leftWidth = titleFont.stringWidth(headerLeftText);
		int rightWidth = DCmDollars.getFooterStyle().stringWidth(headerRightText);
		if (leftWidth > rightWidth)
		{
			rightWidth = leftWidth;
		}
		headerWidth = rightWidth + 2 * headerSprite.getBox(4).width;
		headerHeight = headerSprite.getHeight();
		headerNeedsDraw = false;
	}

	public static void paintHeader(Graphics g, int x, int y)
	{
		paintNineSlice(headerSprite, x, y, headerWidth);
		Dimensions topBox = headerSprite.getBox(2);
		Dimensions bottomBox = headerSprite.getBox(3);
		Font2 titleFont = DCmDollars.getTitleStyle();
		int centerX = x + headerWidth / 2;
		// Each text is centred vertically in its own box, box 2 for the title and box 3 for the
		// second line.
		titleFont.drawString(g, headerLeftText, centerX, y + topBox.top + (topBox.height >> 1) - (titleFont.getHeight() >> 1), 17);
		Font2 footerFont = DCmDollars.getFooterStyle();
		footerFont.drawString(g, headerRightText, centerX, y + bottomBox.top + (bottomBox.height >> 1) - (footerFont.getHeight() >> 1), 17);
	}

	private static Sprite timerSprite;

	private static String timerText;

	private static int timerTextWidth;

	/**
	 * The sprite is loaded once, but the text and its width are read on every call so reloadTexts
	 * can refresh them.
	 */
	public static void initButtons()
	{
		if (timerSprite == null)
		{
			timerSprite = ResourceCache.load(196730, true);
		}
		timerText = TextStore.get(247);
		timerTextWidth = DCmDollars.getTitleStyle().stringWidth(timerText);
	}

	public static void paintTimer(Graphics g, int centerX, int y, NumberEncoder digits, int value)
	{
		// Measuring mode lets digits.measure return the width without drawing. It is switched off
		// again before anything is painted.
		NumberEncoder.setMeasuring(true);
		int valueWidth = digits.measure(value, 0, 0, 3);
		NumberEncoder.setMeasuring(false);
		int textWidth;
		if (timerTextWidth > valueWidth)
		{
			textWidth = timerTextWidth;
		}
		else
		{
			textWidth = valueWidth;
		}
		// Unlike the header, this adds only one box-4 width to the wider of label and number.
		int boxWidth = textWidth + timerSprite.getBox(4).width;
		paintNineSlice(timerSprite, centerX - (boxWidth >> 1), y, boxWidth);
		Dimensions topBox = timerSprite.getBox(2);
		Dimensions bottomBox = timerSprite.getBox(3);
		Font2 titleFont = DCmDollars.getTitleStyle();
		titleFont.drawString(g, timerText, centerX, y + topBox.top + (topBox.height >> 1) - (titleFont.getHeight() >> 1), 17);
		digits.drawAt(centerX, y + bottomBox.top + (bottomBox.height >> 1));
	}

	/**
	 * The top pair are left and right arrows and the bottom pair up and down. An arrow shows only
	 * while its value can still move that way or its press timer is running.
	 */
	private static boolean topArrowsActive;

	private static boolean bottomArrowsActive;

	private static boolean bottomArrowHeld;

	private static boolean topArrowHeld;

	private static boolean topArrowDisabled;

	private static int scrollCenterX;

	private static int scrollTopY;

	private static int scrollCenterX2;

	private static int scrollBottomY;

	private static int arrowHeight;

	private static int topArrowLeftX;

	private static int topArrowY;

	private static int topArrowRightX;

	private static int topArrowY2;

	private static int topArrowValue;

	private static int topArrowMax;

	private static int bottomArrowValue;

	private static int bottomArrowMax;

	/**
	 * Press timers in milliseconds. While one runs, its arrow stays on frame 1 and stays visible.
	 */
	private static int scrollUpTimer;

	private static int scrollDownTimer;

	private static int leftArrowTimer;

	private static int rightArrowTimer;

	private static int arrowTickTime;

	private static Sprite arrowUpSprite;

	private static Sprite arrowDownSprite;

	private static Sprite arrowLeftSprite;

	private static Sprite arrowRightSprite;

	private static Sprite scrollUpIcon;

	private static Sprite scrollDownIcon;

	private static Sprite leftArrowIcon;

	private static Sprite rightArrowIcon;

	/**
	 * Each arrow gets its own copy of one background sprite so each can show its own frame. All
	 * four restart and every timer is cleared. arrowTickTime is the length of frame 1, the frame a
	 * press shows.
	 */
	private static void resetArrowSprites()
	{
		if (arrowUpSprite == null)
		{
			arrowUpSprite = new Sprite();
			ResourceCache.load(196679, true).copyInto(arrowUpSprite);
		}
		if (arrowDownSprite == null)
		{
			arrowDownSprite = new Sprite();
			ResourceCache.load(196679, true).copyInto(arrowDownSprite);
		}
		if (arrowLeftSprite == null)
		{
			arrowLeftSprite = new Sprite();
			ResourceCache.load(196679, true).copyInto(arrowLeftSprite);
		}
		if (arrowRightSprite == null)
		{
			arrowRightSprite = new Sprite();
			ResourceCache.load(196679, true).copyInto(arrowRightSprite);
		}
		arrowUpSprite.play(0, 1, false);
		arrowDownSprite.play(0, 1, false);
		arrowLeftSprite.play(0, 1, false);
		arrowRightSprite.play(0, 1, false);
		scrollUpTimer = 0;
		scrollDownTimer = 0;
		leftArrowTimer = 0;
		rightArrowTimer = 0;
		Dimensions box = arrowUpSprite.getBox(0);
		// Falls back to the sprite height when the first frame has no box.
		if (box != null)
		{
			arrowHeight = box.height;
		}
		else
		{
			arrowHeight = arrowUpSprite.getHeight();
		}
		arrowTickTime = arrowUpSprite.getFrameTable().getFrameDuration(1);
	}

	public static void initArrows(int centerX, int y, int width, int value, int max, boolean nearCenter)
	{
		resetArrowSprites();
		topArrowsActive = true;
		topArrowHeld = false;
		topArrowValue = value;
		topArrowMax = max;
		if (leftArrowIcon == null)
		{
			leftArrowIcon = ResourceCache.load(196739, true);
		}
		if (rightArrowIcon == null)
		{
			rightArrowIcon = ResourceCache.load(196684, true);
		}
		// Near the centre, with centreX 120, width 100 and a 16-wide icon, the arrows go at 48 and
		// 192. Otherwise each sits in the middle of its side margin: a 240 screen with width 100
		// has 70-pixel margins, giving 35 and 205.
		if (nearCenter)
		{
			topArrowLeftX = centerX - width / 2 - 10 - 4 - leftArrowIcon.getWidth() / 2;
			topArrowRightX = centerX + width / 2 + 10 + 4 + rightArrowIcon.getWidth() / 2;
		}
		else
		{
			int sw = Screen.getWidth();
			int sideMargin = (sw - width) / 2;
			topArrowLeftX = sideMargin / 2;
			topArrowRightX = sw - sideMargin / 2;
		}
		topArrowY = y;
		topArrowY2 = y;
	}

	public static void initScrollArrows(int x, int centerY, int unused, int height)
	{
		resetArrowSprites();
		bottomArrowsActive = true;
		bottomArrowHeld = false;
		topArrowDisabled = false;
		// Both bottom arrows stay hidden until setBottomArrowMax raises the maximum, because up
		// needs a value above 0 and down a value below the maximum.
		bottomArrowValue = 0;
		bottomArrowMax = 0;
		if (scrollUpIcon == null)
		{
			scrollUpIcon = ResourceCache.load(196666, true);
		}
		if (scrollDownIcon == null)
		{
			scrollDownIcon = ResourceCache.load(196851, true);
		}
		scrollCenterX = x;
		scrollCenterX2 = x;
		// The arrows sit 4 pixels plus half an arrow sprite above and below the given height. For
		// example, centreY 160, height 200 and a 20-high sprite give 46 and 274.
		scrollTopY = centerY - height / 2 - 4 - arrowUpSprite.getHeight() / 2;
		scrollBottomY = centerY + height / 2 + 4 + arrowDownSprite.getHeight() / 2;
	}

	public static void setTopArrowValue(int value)
	{
		topArrowValue = value;
	}

	public static void setTopArrowMax(int value)
	{
		topArrowMax = value;
	}

	public static void setBottomArrowValue(int value)
	{
		bottomArrowValue = value;
	}

	public static void setBottomArrowMax(int value)
	{
		bottomArrowMax = value;
	}

	public static void activateTopArrows()
	{
		topArrowsActive = true;
	}

	public static void deactivateArrows()
	{
		topArrowsActive = false;
		bottomArrowsActive = false;
		bottomArrowHeld = false;
	}

	public static void decrementBottomArrow()
	{
		// No range check is made here. Frame 1 and the timer keep the arrow visible for
		// arrowTickTime even when the value has just reached its limit.
		if (bottomArrowsActive)
		{
			--bottomArrowValue;
			arrowUpSprite.setFrame(1);
			scrollUpTimer = arrowTickTime;
		}
	}

	public static void incrementBottomArrow()
	{
		if (bottomArrowsActive)
		{
			++bottomArrowValue;
			arrowDownSprite.setFrame(1);
			scrollDownTimer = arrowTickTime;
		}
	}

	public static void decrementTopArrow()
	{
		if (topArrowsActive)
		{
			--topArrowValue;
			arrowLeftSprite.setFrame(1);
			leftArrowTimer = arrowTickTime;
		}
	}

	public static void incrementTopArrow()
	{
		if (topArrowsActive)
		{
			++topArrowValue;
			rightArrowTimer = arrowTickTime;
			arrowRightSprite.setFrame(1);
		}
	}

	// counts down the pressed state of each arrow and resets its animation when it runs out
	public static void tickArrowTimers(int dtMs)
	{
		// A pair's timers count down only while that pair is active, so an inactive pair keeps its
		// pressed state.
		if (topArrowsActive)
		{
			if (leftArrowTimer > 0)
			{
				leftArrowTimer -= dtMs;
				if (leftArrowTimer <= 0)
				{
					leftArrowTimer = 0;
					arrowLeftSprite.play(0, 1, false);
				}
			}

			if (rightArrowTimer > 0)
			{
				rightArrowTimer -= dtMs;
				if (rightArrowTimer <= 0)
				{
					rightArrowTimer = 0;
					arrowRightSprite.play(0, 1, false);
				}
			}
		}
		if (bottomArrowsActive)
		{
			if (scrollUpTimer > 0)
			{
				scrollUpTimer -= dtMs;
				if (scrollUpTimer <= 0)
				{
					scrollUpTimer = 0;
					arrowUpSprite.play(0, 1, false);
				}
			}

			if (scrollDownTimer > 0)
			{
				scrollDownTimer -= dtMs;
				if (scrollDownTimer <= 0)
				{
					scrollDownTimer = 0;
					arrowDownSprite.play(0, 1, false);
				}
			}
		}
	}

	public static void paintArrows(Canvas canvas)
	{
		if (topArrowsActive || bottomArrowsActive)
		{
			Graphics g = canvas.getGraphics();
			if (topArrowsActive)
			{
				if (topArrowValue > 0 || leftArrowTimer > 0)
				{
					// The box is 4 pixels wider than the icon on each side and centred on the
					// arrow point by arrowHeight.
					paintNineSlice(arrowLeftSprite, topArrowLeftX - leftArrowIcon.getWidth() / 2 - 4,
							topArrowY - arrowHeight / 2, 8 + leftArrowIcon.getWidth());
					leftArrowIcon.draw(g, topArrowLeftX, topArrowY);
				}

				if (topArrowValue < topArrowMax || rightArrowTimer > 0)
				{
					paintNineSlice(arrowRightSprite, topArrowRightX - rightArrowIcon.getWidth() / 2 - 4,
							topArrowY2 - arrowHeight / 2, 8 + rightArrowIcon.getWidth());
					rightArrowIcon.draw(g, topArrowRightX, topArrowY2);
				}
			}

			if (bottomArrowsActive)
			{
				if (bottomArrowValue > 0 || scrollUpTimer > 0)
				{
					int bottomScrollUpY = scrollTopY - arrowHeight / 2;
					paintNineSlice(arrowUpSprite,
							scrollCenterX - scrollUpIcon.getWidth() / 2 - 4, bottomScrollUpY,
							8 + scrollUpIcon.getWidth());
					scrollUpIcon.draw(g, scrollCenterX, scrollTopY);
				}

				if (bottomArrowValue < bottomArrowMax || scrollDownTimer > 0)
				{
					int bottomScrollDownY = scrollBottomY - arrowHeight / 2;
					paintNineSlice(arrowDownSprite,
							scrollCenterX2 - scrollDownIcon.getWidth() / 2 - 4, bottomScrollDownY,
							8 + scrollDownIcon.getWidth());
					scrollDownIcon.draw(g, scrollCenterX2, scrollBottomY);
				}
			}
		}
	}

	// draws only the part of the box given by currentFrame / maxFrames
	public static void paintNineSliceScaled(Sprite sprite, int x, int y, int width, int currentFrame, int maxFrames)
	{
		Canvas canvas = Screen.getCanvas();
		int savedClipX = canvas.getClipX();
		int savedClipY = canvas.getClipY();
		int savedClipW = canvas.getClipWidth();
		int savedClipH = canvas.getClipHeight();
		Clip.beginClip(canvas);
		// For example, width 200 with currentFrame 3 and maxFrames 4 clips to the first 150
		// pixels. The saved clip is restored with setClip and not by a matching endClip.
		Clip.clipX(canvas, x, width * currentFrame / maxFrames);
		paintNineSlice(sprite, x, y, width);
		canvas.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
	}

	// horizontal three-part box: fixed left and right caps, tiled centre
	public static void paintNineSlice(Sprite sprite, int x, int y, int width)
	{
		Canvas canvas = Screen.getCanvas();
		Clip.beginClip(canvas);
		// Nothing is drawn when the box lies fully outside the current clip.
		boolean visible = Clip.clipRect(canvas, x, y, width, sprite.getHeight());
		Clip.endClip(canvas);
		if (!visible)
		{
			return;
		}

		// The boxes are read from frame 0, and the caller's frame is put back straight afterwards.
		int savedFrame = sprite.getFrame();
		sprite.setFrame(0);
		Dimensions slice = sprite.getBox(0);
		Dimensions collision = sprite.getBox(1);
		sprite.setFrame(savedFrame);

		int frameX;
		int frameY;
		int frameW;
		int marginLeft;
		int marginRight;
		// Without box 1 the whole sprite is the frame and there are no margins. With it, the
		// margins are the sprite parts left and right of the box.
		if (collision == null)
		{
			frameX = -sprite.getOffsetX();
			frameY = -sprite.getOffsetY();
			frameW = sprite.getWidth();
			marginLeft = 0;
			marginRight = 0;
		}
		else
		{
			frameX = collision.left;
			frameY = collision.top;
			frameW = collision.width;
			marginLeft = sprite.getOffsetX() + frameX;
			marginRight = sprite.getWidth() - marginLeft - frameW;
		}

		int centerX;
		int centerW;
		if (slice != null)
		{
			centerX = slice.left;
			centerW = slice.width;
		}
		else
		{
			System.err.println("[WARNING] NineSliceBox() No slicing collision box found in animation.");
			// Without a slice box the frame is split into thirds, and the middle third takes the
			// remainder. A 31-wide frame gives a 10-wide third and an 11-wide centre.
			int third = frameW / 3;
			centerX = frameX + third - sprite.getOffsetX();
			centerW = third + frameW % 3;
		}
		int leftW = centerX - frameX;
		int rightW = frameX + frameW - (centerX + centerW);
		int middleW = width - leftW - rightW;
		// If the requested width is narrower than the two caps, it grows to their sum and x moves
		// left by half the shortfall. Caps of 20 and 20 at width 30 give width 40 and x shifted by
		// -5.
		if (middleW < 0)
		{
			width -= middleW;
			x += middleW / 2;
			middleW = 0;
		}
		int repeatCount = 1;
		int repeatWidth = middleW;
		// The tile count is rounded up. A 50-wide middle with a 16-wide centre needs 4 tiles, and
		// the clip trims the last one.
		if (middleW > centerW)
		{
			repeatWidth = centerW;
			repeatCount = middleW / centerW + (middleW % centerW > 0 ? 1 : 0);
		}
		int destX = x + leftW;
		for (int i = 0; i < repeatCount; ++i)
		{
			// The last tile also gets the middle-area clip so it does not spill into the right
			// cap.
			if (i == repeatCount - 1)
			{
				Clip.clipX(canvas, x + leftW, middleW);
			}
			Clip.clipX(canvas, destX, repeatWidth);
			sprite.drawAt(destX - centerX, y - frameY);
			Clip.endClip(canvas);
			destX += repeatWidth;
		}
		Clip.endClip(canvas);

		if (Clip.clipX(canvas, x - marginLeft, leftW + marginLeft))
		{
			sprite.drawAt(x - frameX, y - frameY);
		}
		Clip.endClip(canvas);

		if (Clip.clipX(canvas, x + width - rightW, rightW + marginRight))
		{
			// The sprite is shifted so its right end lines up with the right edge of the box.
			sprite.drawAt(x - frameX - frameW + rightW + width - rightW, y - frameY);
		}
		Clip.endClip(canvas);
	}

	/**
	 * initLayout must have run, or this throws on the null array.
	 */
	public static int getSliceSlotCount()
	{
		return sliceIndexUsed.length;
	}

	/**
	 * Slice data of the one sprite stored with forceStore. paintSliceBox reads these when
	 * storeMode is true.
	 */
	private static int sliceCenterX;

	private static int sliceCenterY;

	private static int sliceCenterW;

	private static int sliceCenterH;

	private static int sliceFrameX;

	private static int sliceFrameY;

	private static int sliceFrameW;

	private static int sliceFrameH;

	private static int sliceLeftBorder;

	private static int sliceRightBorder;

	private static int sliceTopBorder;

	private static int sliceBottomBorder;

	private static int sliceMarginLeft;

	private static int sliceMarginRight;

	private static int sliceMarginTop;

	private static int sliceMarginBottom;

	/**
	 * storeSliceData treats a slot as free while its entry is 0. Each slot's geometry is kept as
	 * shorts in the arrays below.
	 */
	private static int[] sliceIndexUsed;

	private static short[] sliceCenterXs;

	private static short[] sliceCenterYs;

	private static short[] sliceCenterWs;

	private static short[] sliceCenterHs;

	private static short[] sliceFrameXs;

	private static short[] sliceFrameYs;

	private static short[] sliceFrameWs;

	private static short[] sliceFrameHs;

	private static short[] sliceLeftBorders;

	private static short[] sliceRightBorders;

	private static short[] sliceTopBorders;

	private static short[] sliceBottomBorders;

	private static short[] sliceMarginLefts;

	private static short[] sliceMarginRights;

	private static short[] sliceMarginTops;

	private static short[] sliceMarginBottoms;

	/**
	 * Ten slots. This must run before storeSliceData stores to a slot or paintSliceBox reads one.
	 */
	public static void initLayout()
	{
		sliceIndexUsed = new int[10];
		sliceCenterXs = new short[10];
		sliceCenterYs = new short[10];
		sliceCenterWs = new short[10];
		sliceCenterHs = new short[10];
		sliceFrameXs = new short[10];
		sliceFrameYs = new short[10];
		sliceFrameWs = new short[10];
		sliceFrameHs = new short[10];
		sliceLeftBorders = new short[10];
		sliceRightBorders = new short[10];
		sliceTopBorders = new short[10];
		sliceBottomBorders = new short[10];
		sliceMarginLefts = new short[10];
		sliceMarginRights = new short[10];
		sliceMarginTops = new short[10];
		sliceMarginBottoms = new short[10];
	}

	// Measures the nine-slice layout of the sprite's first frame; stores it in the shared fields or in a slot.
	public static int storeSliceData(Sprite sprite, boolean forceStore, boolean overrideIndex, int index)
	{
		// Leaves the sprite on frame 0, unlike paintNineSlice, which restores the caller's frame.
		sprite.setFrame(0);
		Dimensions src = sprite.getBox(0);
		Dimensions collision = sprite.getBox(1);
		int csrcX;
		int csrcY;
		int csrcW;
		int csrcH;
		int cmarginLeft;
		int cmarginRight;
		int cmarginTop;
		int cmarginBottom;
		if (collision == null)
		{
			csrcX = -sprite.getOffsetX();
			csrcY = -sprite.getOffsetY();
			csrcW = sprite.getWidth();
			csrcH = sprite.getHeight();
			cmarginLeft = 0;
			cmarginRight = 0;
			cmarginTop = 0;
			cmarginBottom = 0;
		}
		else
		{
			csrcX = collision.left;
			csrcY = collision.top;
			csrcW = collision.width;
			csrcH = collision.height;
			// For example, width 40, offset 0, box 1 at left 4 and 30 wide give a left margin of 4
			// and a right margin of 6.
			cmarginLeft = sprite.getOffsetX() + csrcX;
			cmarginTop = sprite.getOffsetY() + csrcY;
			cmarginRight = sprite.getWidth() - cmarginLeft - csrcW;
			cmarginBottom = sprite.getHeight() - cmarginTop - csrcH;
		}
		int ccenterX;
		int ccenterY;
		int ccenterWidth;
		int ccenterHeight;
		if (src != null)
		{
			ccenterX = src.left;
			ccenterY = src.top;
			ccenterWidth = src.width;
			ccenterHeight = src.height;
		}
		else
		{
			System.err.println("[WARNING] NineSliceBox() No slicing collision box found in animation.");
			int awidth = csrcW / 3;
			int aheight = csrcH / 3;
			ccenterX = csrcX + awidth - sprite.getOffsetX();
			ccenterY = csrcY + aheight - sprite.getOffsetY();
			ccenterWidth = awidth + csrcW % 3;
			ccenterHeight = aheight + csrcH % 3;
		}
		// Borders are the frame parts outside the centre slice. They become the fixed corners and
		// edges when painting.
		int cleftBorder = ccenterX - csrcX;
		int crightBorder = csrcX + csrcW - (ccenterX + ccenterWidth);
		int ctopBorder = ccenterY - csrcY;
		int cbottomBorder = csrcY + csrcH - (ccenterY + ccenterHeight);
		if (forceStore)
		{
			sliceCenterX = ccenterX;
			sliceCenterY = ccenterY;
			sliceCenterW = ccenterWidth;
			sliceCenterH = ccenterHeight;
			sliceFrameX = csrcX;
			sliceFrameY = csrcY;
			sliceFrameW = csrcW;
			sliceFrameH = csrcH;
			sliceLeftBorder = cleftBorder;
			sliceRightBorder = crightBorder;
			sliceTopBorder = ctopBorder;
			sliceBottomBorder = cbottomBorder;
			sliceMarginLeft = cmarginLeft;
			sliceMarginRight = cmarginRight;
			sliceMarginTop = cmarginTop;
			sliceMarginBottom = cmarginBottom;
			return 0;
		}
		int sliceID = 0;
		// Takes the first slot whose used entry is 0, or slot 0 if none is free. overrideIndex
		// picks the slot directly.
		if (!overrideIndex)
		{
			for (int i = 0; i < sliceIndexUsed.length; i++)
			{
				if (sliceIndexUsed[i] == 0)
				{
					sliceID = i;
					break;
				}
				if (i == sliceIndexUsed.length - 1)
				{
					sliceID = 0;
				}
			}
		}
		else
		{
			sliceID = index;
		}
		// Narrowing casts keep only the low 16 bits, so the values must fit in a short.
		sliceCenterXs[sliceID] = (short) ccenterX;
		sliceCenterYs[sliceID] = (short) ccenterY;
		sliceCenterWs[sliceID] = (short) ccenterWidth;
		sliceCenterHs[sliceID] = (short) ccenterHeight;
		sliceFrameXs[sliceID] = (short) csrcX;
		sliceFrameYs[sliceID] = (short) csrcY;
		sliceFrameWs[sliceID] = (short) csrcW;
		sliceFrameHs[sliceID] = (short) csrcH;
		sliceLeftBorders[sliceID] = (short) cleftBorder;
		sliceRightBorders[sliceID] = (short) crightBorder;
		sliceTopBorders[sliceID] = (short) ctopBorder;
		sliceBottomBorders[sliceID] = (short) cbottomBorder;
		sliceMarginLefts[sliceID] = (short) cmarginLeft;
		sliceMarginRights[sliceID] = (short) cmarginRight;
		sliceMarginTops[sliceID] = (short) cmarginTop;
		sliceMarginBottoms[sliceID] = (short) cmarginBottom;
		return sliceID;
	}

	/**
	 * The two-way version of paintNineSlice. The centre tiles in both directions, then the four
	 * corners, then the edges tile along one axis. Slice data comes from the shared fields in
	 * store mode, or from the given slot.
	 */
	public static void paintSliceBox(Canvas canvas, Sprite sprite, boolean storeMode, int index, int x, int y, int width, int height)
	{
		int cx;
		int cy;
		int cw;
		int ch;
		int frameX;
		int frameY;
		int frameW;
		int frameH;
		int lb;
		int rb;
		int tb;
		int bb;
		int ml;
		int mr;
		int mt;
		int mb;
		if (storeMode)
		{
			cx = sliceCenterX;
			cy = sliceCenterY;
			cw = sliceCenterW;
			ch = sliceCenterH;
			frameX = sliceFrameX;
			frameY = sliceFrameY;
			frameW = sliceFrameW;
			frameH = sliceFrameH;
			lb = sliceLeftBorder;
			rb = sliceRightBorder;
			tb = sliceTopBorder;
			bb = sliceBottomBorder;
			ml = sliceMarginLeft;
			mr = sliceMarginRight;
			mt = sliceMarginTop;
			mb = sliceMarginBottom;
		}
		else
		{
			cx = sliceCenterXs[index];
			cy = sliceCenterYs[index];
			cw = sliceCenterWs[index];
			ch = sliceCenterHs[index];
			frameX = sliceFrameXs[index];
			frameY = sliceFrameYs[index];
			frameW = sliceFrameWs[index];
			frameH = sliceFrameHs[index];
			lb = sliceLeftBorders[index];
			rb = sliceRightBorders[index];
			tb = sliceTopBorders[index];
			bb = sliceBottomBorders[index];
			ml = sliceMarginLefts[index];
			mr = sliceMarginRights[index];
			mt = sliceMarginTops[index];
			mb = sliceMarginBottoms[index];
		}
		Clip.beginClip(canvas);
		boolean visible = Clip.clipRect(canvas, x, y, width, height);
		Clip.endClip(canvas);
		if (!visible)
		{
			return;
		}
		// The centre shrinks to zero when the box is smaller than its borders. Unlike
		// paintNineSlice, this method never grows the box.
		int maxCenterW = width - lb - rb;
		int maxCenterH = height - tb - bb;
		if (maxCenterW < 0)
		{
			maxCenterW = 0;
		}
		if (maxCenterH < 0)
		{
			maxCenterH = 0;
		}
		int nL = 1;
		int nT = 1;
		int repeatW = maxCenterW;
		int repeatH = maxCenterH;
		// The tile counts are rounded up. For example, a 100-wide box with borders of 10 and 10
		// and a 25-wide centre needs 80 / 25 rounded up, 4 tiles.
		if (maxCenterW > cw)
		{
			repeatW = cw;
			nL = maxCenterW / cw + (maxCenterW % cw > 0 ? 1 : 0);
		}
		if (maxCenterH > ch)
		{
			repeatH = ch;
			nT = maxCenterH / ch + (maxCenterH % ch > 0 ? 1 : 0);
		}

		// centre tiles
		int absY = y + tb;
		for (int i = 0; i < nT; ++i)
		{
			int absX = x + lb;
			// The last tile row adds a clip to the centre height so the partial tile is trimmed.
			// It is closed right after that row.
			if (i == nT - 1)
			{
				Clip.clipY(canvas, y + tb, maxCenterH);
			}
			for (int j = 0; j < nL; ++j)
			{
				if (j == nL - 1)
				{
					Clip.clipX(canvas, x + lb, maxCenterW);
				}
				Clip.clipRect(canvas, absX, absY, repeatW, repeatH);
				sprite.drawAt(absX - cx, absY - cy);
				Clip.endClip(canvas);
				absX += repeatW;
			}
			Clip.endClip(canvas);
			if (i == nT - 1)
			{
				Clip.endClip(canvas);
			}
			absY += repeatH;
		}

		// corners
		if (Clip.clipRect(canvas, x - ml, y - mt, lb + ml, tb + mt))
		{
			sprite.drawAt(x - frameX, y - frameY);
		}
		Clip.endClip(canvas);

		if (Clip.clipRect(canvas, x + lb + maxCenterW, y - mt, rb + mr, tb + mt))
		{
			sprite.drawAt(x - frameX - frameW + rb + lb + maxCenterW, y - frameY);
		}
		Clip.endClip(canvas);

		if (Clip.clipRect(canvas, x - ml, y + tb + maxCenterH, lb + ml, bb + mb))
		{
			sprite.drawAt(x - frameX, y - frameY - frameH + bb + tb + maxCenterH);
		}
		Clip.endClip(canvas);

		if (Clip.clipRect(canvas, x + lb + maxCenterW, y + tb + maxCenterH, rb + mr, bb + mb))
		{
			sprite.drawAt(x - frameX - frameW + rb + lb + maxCenterW,
					y - frameY - frameH + bb + tb + maxCenterH);
		}
		Clip.endClip(canvas);

		// top edge
		int edgeX = x + lb;
		int edgeY = y - mt;
		for (int i = 0; i < nL; ++i)
		{
			if (i == nL - 1)
			{
				Clip.clipX(canvas, x + lb, maxCenterW);
			}
			Clip.clipRect(canvas, edgeX, edgeY, repeatW, tb + mt);
			sprite.drawAt(edgeX - cx, y - frameY);
			Clip.endClip(canvas);
			edgeX += repeatW;
		}
		Clip.endClip(canvas);

		// bottom edge
		edgeX = x + lb;
		edgeY = y + tb + maxCenterH;
		for (int i = 0; i < nL; ++i)
		{
			if (i == nL - 1)
			{
				Clip.clipX(canvas, x + lb, maxCenterW);
			}
			Clip.clipRect(canvas, edgeX, edgeY, repeatW, bb + mb);
			sprite.drawAt(edgeX - cx, edgeY - frameY - frameH + bb);
			Clip.endClip(canvas);
			edgeX += repeatW;
		}
		Clip.endClip(canvas);

		// left edge
		edgeX = x - ml;
		edgeY = y + tb;
		for (int i = 0; i < nT; ++i)
		{
			if (i == nT - 1)
			{
				Clip.clipY(canvas, y + tb, maxCenterH);
			}
			Clip.clipRect(canvas, edgeX, edgeY, lb + ml, repeatH);
			sprite.drawAt(x - frameX, edgeY - cy);
			Clip.endClip(canvas);
			edgeY += repeatH;
		}
		Clip.endClip(canvas);

		// right edge
		edgeX = x + lb + maxCenterW;
		edgeY = y + tb;
		for (int i = 0; i < nT; ++i)
		{
			if (i == nT - 1)
			{
				Clip.clipY(canvas, y + tb, maxCenterH);
			}
			Clip.clipRect(canvas, edgeX, edgeY, rb + mr, repeatH);
			sprite.drawAt(edgeX - frameX - frameW + rb, edgeY - cy);
			Clip.endClip(canvas);
			edgeY += repeatH;
		}
		Clip.endClip(canvas);
	}

	public static String formatStrings(String input, String[] args)
	{
		return Screen.format(input, args);
	}

	/**
	 * Only the first "%U" is replaced. For example, "Level %U!" with "5" gives "Level 5!". Text
	 * without the marker comes back unchanged.
	 */
	public static String replacePlaceholder(String source, String replacement)
	{
		String result = source;
		int marker = result.indexOf("%U");
		if (marker >= 0)
		{
			result = result.substring(0, marker) + replacement + result.substring(marker + "%U".length());
		}
		return result;
	}

	/**
	 * Same as replacePlaceholder, with the number written in decimal by string concatenation.
	 */
	public static String replacePlaceholderInt(String source, int value)
	{
		String result = source;
		int marker = result.indexOf("%U");
		if (marker >= 0)
		{
			result = result.substring(0, marker) + value + result.substring(marker + "%U".length());
		}
		return result;
	}

	/**
	 * Rebuilds all layouts in one call and resets the arrows, clock panel, stage, item grid and summary. The
	 * displayed values are refreshed last, because that needs the rebuilt widgets.
	 */
	public static void pauseHud()
	{
		loadNext(true);
		deactivateArrows();
		initHeader();
		GameClock.dispose();
		StageScreen.softReset();
		ItemGridScreen.release();
		resetLoadState();
		refreshCounters();
	}

	/**
	 * showLevel and showExperience read the card row's widgets without null checks, so the card
	 * section must be built first.
	 */
	public static void refreshCounters()
	{
		showLevel(GameConfig.getDisplayLevel());
		scrollCoins(GameConfig.getCoins());
		showExperience(GameConfig.getSliderValue(), GameConfig.getSliderMin(), GameConfig.getSliderMax());
		showStars(GameConfig.getStars());
	}

	public static boolean hitTestSprite(Sprite sprite, int px, int py, int x, int y)
	{
		// (px, py) is the sprite's anchor, and subtracting the offset gives its top-left corner.
		// The right and bottom edges are outside the hit area.
		int drawX = px - sprite.getOffsetX();
		int drawY = py - sprite.getOffsetY();
		if (drawX <= x && x < drawX + sprite.getWidth() && drawY <= y && y < drawY + sprite.getHeight())
		{
			return true;
		}
		return false;
	}

	public static boolean containsPoint(int left, int top, int width, int height, int x, int y)
	{
		// Half-open on both axes, so a 10-wide box at 0 takes x from 0 to 9.
		return left <= x && x < left + width && top <= y && y < top + height;
	}

	// 0 none, 1 right arrow, 2 left arrow, 3 scroll up, 4 scroll down
	public static int hitTestArrow(int x, int y)
	{
		if (topArrowsActive || bottomArrowsActive)
		{
			Screen.getWidth();
			Screen.getHeight();

			// Each hit box is the painted box grown by 8 on every side, and an arrow can only be
			// hit while it would be drawn. Left is tested before right, and the top pair before
			// the bottom pair.
			if (topArrowsActive)
			{
				if ((topArrowValue > 0 || leftArrowTimer > 0)
						&& containsPoint(topArrowLeftX - leftArrowIcon.getWidth() / 2 - 4 - 8, topArrowY - arrowLeftSprite.getHeight() / 2 - 8,
								8 + leftArrowIcon.getWidth() + 16, arrowLeftSprite.getHeight() + 16, x, y))
				{
					return 2;
				}

				if ((topArrowValue < topArrowMax || rightArrowTimer > 0)
						&& containsPoint(topArrowRightX - rightArrowIcon.getWidth() / 2 - 4 - 8, topArrowY2 - arrowRightSprite.getHeight() / 2 - 8,
								8 + rightArrowIcon.getWidth() + 16, arrowRightSprite.getHeight() + 16, x, y))
				{
					return 1;
				}
			}

			if (bottomArrowsActive)
			{
				if ((bottomArrowValue > 0 || scrollUpTimer > 0)
						&& containsPoint(scrollCenterX - scrollUpIcon.getWidth() / 2 - 4 - 8, scrollTopY - arrowUpSprite.getHeight() / 2 - 8,
								8 + scrollUpIcon.getWidth() + 16, arrowUpSprite.getHeight() + 16, x, y))
				{
					return 3;
				}

				if ((bottomArrowValue < bottomArrowMax || scrollDownTimer > 0)
						&& containsPoint(scrollCenterX2 - scrollDownIcon.getWidth() / 2 - 4 - 8, scrollBottomY - arrowDownSprite.getHeight() / 2 - 8,
								8 + scrollDownIcon.getWidth() + 16, arrowDownSprite.getHeight() + 16, x, y))
				{
					return 4;
				}
			}
		}

		return 0;
	}
}
