/*
 * Draws the in-race overlay: the lap time, speed, rank, power bar, item icon, the start-light
 * countdown, blinking lap notices, item tips that rise up the screen, and a story scene whose text
 * appears one character at a time before the race. onInit and bindWidgets look up images and
 * widgets by hashed ids; they must run first, because they set levelState and create the shared
 * timer. Each onTick copies the player's values into fields, and renderOverlay and paintSelf draw
 * from those fields. One SystemTimer is shared by the story hold times, the countdown and the lap
 * blinking, so only one of these can be timed at once. finishRace records which race to play next,
 * and onPause writes that choice back into RaceSaveState.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * hud, state, pauseMenu and progressScreen are not declared here, so they are inherited from
 * GameScreen.
 */
public final class RaceHud extends GameScreen {
    private ImageAsset timeNumImage;
    private ImageAsset rankingNumImage;
    private ImageAsset powerBarImage;
    /**
     * Source rectangle (x, y, width, height) of the zero glyph in the time digit strip. Digit n is
     * read from x + n * width. The speed readout uses the same strip.
     */
    private int[] timeNumRect = new int[4];
    /**
     * Same layout as timeNumRect, for the rank digit strip.
     */
    private int[] rankingNumRect = new int[4];
    /**
     * Source rectangle of the full power bar. Only its bottom part is drawn, in proportion to
     * power.
     */
    private int[] powerBarRect = new int[4];
    /**
     * Screen position of the first time digit. It is taken from the first child's offset in
     * bindWidgets.
     */
    private int timeX;
    private int timeY;
    /**
     * Screen position of the leftmost of the three speed digit cells.
     */
    private int speedX;
    private int speedY;
    /**
     * Five bars that setSpeedLevel switches on or off by speed level.
     */
    private SceneNode speedStep1;
    private SceneNode speedStep2;
    private SceneNode speedStep3;
    private SceneNode speedStep4;
    private SceneNode speedStep5;
    private int rankingX;
    private int rankingY;
    private int powerX;
    private int powerY;
    /**
     * Cleared when bindWidgets finds no hud node. renderOverlay then draws only the inherited
     * overlay.
     */
    private boolean hasHud = true;
    /**
     * 0 means no story, 1 means intro text and 2 means dialogue. It picks the branch that onTick
     * and paintSelf take.
     */
    private byte storyPhase;
    /**
     * speed through power hold the values onTick last copied from the player, and renderOverlay
     * draws them.
     */
    private int speed = 0;
    private int speedLevel = 0;
    private long timeMillis = 0L;
    /**
     * Starts at 1, then onStart and resetPhase replace it with the kart count.
     */
    private int rank = 1;
    private int power = 0;
    private ContainerNode startLight;
    private SceneNode startLight1;
    private SceneNode startLight2;
    private SceneNode startLight3;
    private SceneNode startLight4;
    private SceneNode lastLapWidget;
    private SceneNode secondLapWidget;
    private SceneNode replayLapWidget;
    private SceneNode itemWidget;
    private LevelState levelState;
    /**
     * Shared by countdown, story hold times and lap blinking. Resetting it for one purpose
     * restarts the others' timing.
     */
    public SystemTimer timer;
    /**
     * Paces the text: at most one more character appears each time more than 150 ms have passed.
     */
    private SystemTimer textTimer;
    /**
     * Indexed by the item kind that setItemIcon receives. The indices are assigned out of name
     * order on purpose, so index 2 holds the wall icon.
     */
    public Spawn[] itemIcons;
    private ContainerNode storyComposite;
    private PagedTextBox storyIntroductionText;
    private PagedTextBox otherPlayerTalkText;
    private PagedTextBox playerTalkText;
    private Spawn playerHeadTile;
    private Spawn otherPlayerHeadTile;
    private ImageAsset playerHeadImage;
    private ImageAsset otherPlayerHeadImage;
    private SceneNode studySkipWidget;
    private Spawn[] studyTitleChars;
    public int mapX;
    public int mapY;
    /**
     * While true, onTick returns at once and nothing in the HUD advances.
     */
    private boolean suspended = false;
    /**
     * 2 picks secondLapWidget, 3 picks lastLapWidget and 4 picks replayLapWidget. It stays -1
     * until the first lap event.
     */
    private byte lapNotice = -1;
    public boolean itemsMissing;
    public SmsPurchaseScreen smsPurchaseScreen;
    private SceneNode[] tipWidgets;
    /**
     * Characters of the text now being shown. The textX through textFont fields below are its
     * layout, which startText sets up.
     */
    private char[] textChars;
    private int textX;
    private int textY;
    /**
     * Extra pixels between character cells and between lines.
     */
    private int charSpacing = 1;
    private int lineSpacing = 1;
    /**
     * Count of characters drawn so far. drawText caps it at textChars.length.
     */
    private int visibleChars;
    private int charWidth;
    private int charHeight;
    /**
     * Fixed top of the clip area. textY moves up from here as the text scrolls.
     */
    private int textTop;
    private int textWidth;
    private int textHeight;
    /**
     * Number of fixed-width cells that fit in one line of the box.
     */
    private int charsPerLine;
    private boolean textComplete = false;
    private int textColor;
    private TextFont textFont;
    private boolean hudHidden = true;   // the HUD starts hidden; onShow reveals it
    /**
     * Tip motion shared by all instances. A tip's y starts at tipStart and drops by the scaled
     * tipSpeed each tick until it passes tipEnd. bindWidgets replaces these defaults with
     * tipWidget0's x, y and width.
     */
    public static int tipStart = 180;
    public static int tipEnd = 90;
    public static int tipSpeed = 80;
    private boolean tipsActive;
    /**
     * Three tip slots. nextTip picks the slot that the next showItemTip fills.
     */
    private WidgetState[] tipStates;
    private Spawn[] itemWords;
    private Spawn itemGetWord;
    private SceneNode dirTips;
    private int nextTip;
    /**
     * The dialogue closes once talkStep passes talkSteps, or earlier on key bit 128.
     */
    private int talkStep;
    private int talkSteps = 2;
    /**
     * True while a lap widget is blinking. blinkWidget clears it after 2000 ms.
     */
    private boolean showingLapNotice = false;
    /**
     * Race selection that onPause writes back into RaceSaveState. All three stay 0 until
     * startSavedRace or finishRace sets them.
     */
    private int resumeTrackId;
    private int resumePlayerId;
    private int resumeMode;
    /**
     * Set by onShow and cleared by hideStartLights. While it is set and raceStarted is false,
     * onTick runs the start lights.
     */
    public boolean countdownStarted = false;
    /**
     * Set when the countdown passes 2000 ms. Until then the kart rank is not copied.
     */
    private boolean raceStarted = false;
    /**
     * Characters of the player's kart title. startStory sets them only when it shows the intro.
     */
    private char[] nameChars;
    private SceneNode trainAlert;
    private Spawn alertOneChar;
    private Spawn alertTwoChar;
    private Spawn alertThreeChar;

    /**
     * Copies x, y, width and height of a sprite entry into rect. If the container or entry is
     * missing, or rect has fewer than four slots, rect keeps its previous values (zeros from the
     * initialiser).
     */
    private static void loadRect(Container container, int key, int[] rect) {
        if(container != null && rect != null && rect.length >= 4) {
            Spawn sprite;
            if((sprite = (Spawn)container.getEntry(key)) != null) {
                rect[0] = sprite.x;
                rect[1] = sprite.y;
                rect[2] = sprite.width;
                rect[3] = sprite.height;
            }
        }
    }

    /**
     * levelState comes from the registry here. bindWidgets and onStart both read it, so this must
     * run before them.
     */
    protected final void onInit() {
        super.onInit();
        ResourceRef ref;
        // The null check keeps an image that an earlier call already loaded.
        if((ref = (ResourceRef)this.getEntry("timenum_pic".hashCode())) != null && this.timeNumImage == null) {
            this.timeNumImage = ref.texture;
        }

        loadRect(this, "timeNumZero".hashCode(), this.timeNumRect);
        this.levelState = (LevelState)ObjectRegistry.instance.graph;
    }

    /**
     * Binds every widget by hashed id. Most lookups are guarded by null checks, so a second bind
     * keeps earlier references. startLight, dirTips, itemWords and tipWidgets are looked up again
     * on every call. With no hud node the method stops early, and the story and HUD widgets stay
     * unbound.
     */
    public final void bindWidgets(Container container) {
        super.bindWidgets(container);
        // The purchase screen is read from its resource only once, but it is initialised, resumed
        // and registered on every bind.
        if(this.smsPurchaseScreen == null) {
            this.smsPurchaseScreen = (SmsPurchaseScreen)SceneNode.readNodeFrom("/sp_sms/chargeSms.xma");
        }

        if(this.smsPurchaseScreen != null) {
            this.smsPurchaseScreen.init(this);
            this.smsPurchaseScreen.onResume();
            this.smsPurchaseScreen.register();
        }

        OptionalDataRecord mapPos;
        // mapX and mapY are public and are only stored here.
        if((mapPos = container.findChildById("mapPos".hashCode())) != null) {
            this.mapX = mapPos.x;
            this.mapY = mapPos.y;
        }

        // The timer comes from levelState, which onInit sets. Every timed HUD path later ticks
        // this timer without a null check.
        if(this.timer == null) {
            this.timer = this.levelState.createTimer();
        }

        // A fresh bind shows nothing until resetPhase or onShow clears this.
        this.hudHidden = true;
        ResourceRef rankingRef;
        if((rankingRef = (ResourceRef)container.getEntry("rankingnum_pic".hashCode())) != null && this.rankingNumImage == null) {
            this.rankingNumImage = rankingRef.texture;
        }

        Spawn powerBar;
        if((powerBar = (Spawn)container.getEntry("powerbar".hashCode())) != null && this.powerBarImage == null) {
            this.powerBarImage = powerBar.model;
        }

        // Icons are filled once. itemsMissing reflects only whether the banana icon (index 0) was
        // found.
        if(this.itemIcons == null) {
            this.itemIcons = new Spawn[8];
            this.itemIcons[0] = (Spawn)container.getEntry("banana_item".hashCode());
            this.itemIcons[1] = (Spawn)container.getEntry("shield_item".hashCode());
            this.itemIcons[3] = (Spawn)container.getEntry("bomb_item".hashCode());
            this.itemIcons[4] = (Spawn)container.getEntry("missile_item".hashCode());
            this.itemIcons[2] = (Spawn)container.getEntry("wall_item".hashCode());
            this.itemIcons[5] = (Spawn)container.getEntry("n2o_item".hashCode());
            this.itemIcons[6] = (Spawn)container.getEntry("small_item".hashCode());
            this.itemIcons[7] = (Spawn)container.getEntry("invincible_item".hashCode());
            if(this.itemIcons[0] == null) {
                this.itemsMissing = true;
            }
        }

        // Thirteen slots are allocated, but only indices 0 to 6 are filled, from the entries
        // numbered 1 to 7.
        if(this.studyTitleChars == null) {
            this.studyTitleChars = new Spawn[13];

            for(int i = 0; i < 7; ++i) {
                this.studyTitleChars[i] = (Spawn)container.getEntry((new StringBuffer()).append("studytitlechar").append(i + 1).toString().hashCode());
            }
        }

        loadRect(container, "rankingNumZero".hashCode(), this.rankingNumRect);
        loadRect(container, "powerbar".hashCode(), this.powerBarRect);
        // Without a hud node the overlay has nothing to draw digits into, so the rest of the
        // binding is skipped.
        if(this.hud == null) {
            this.hasHud = false;
            return;
        }

        if(this.storyComposite == null) {
            this.storyComposite = (ContainerNode)container.findChildById("storyComposite".hashCode());
        }

        if(this.otherPlayerHeadTile == null) {
            this.otherPlayerHeadTile = (Spawn)container.getEntry("otherPlayerHeadTile".hashCode());
        }

        if(this.playerHeadTile == null) {
            this.playerHeadTile = (Spawn)container.getEntry("playerHeadTile".hashCode());
        }

        // The story overlay and its three text boxes start hidden. startStory and startDialogue
        // reveal them.
        if(this.storyComposite != null) {
            this.storyComposite.visible = false;
            if(this.storyIntroductionText == null) {
                this.storyIntroductionText = (PagedTextBox)this.storyComposite.findChildById("storyIntroduction".hashCode());
            }

            if(this.playerTalkText == null) {
                this.playerTalkText = (PagedTextBox)this.storyComposite.findChildById("playerTalk".hashCode());
            }

            if(this.otherPlayerTalkText == null) {
                this.otherPlayerTalkText = (PagedTextBox)this.storyComposite.findChildById("otherPlayerTalk".hashCode());
            }
        }

        if(this.storyIntroductionText != null) {
            this.storyIntroductionText.visible = false;
        }

        if(this.playerTalkText != null) {
            this.playerTalkText.visible = false;
        }

        if(this.otherPlayerTalkText != null) {
            this.otherPlayerTalkText.visible = false;
        }

        SceneNode timeWidget;
        ChildGroup timeGroup;
        // Time digits start at the first child's offset, without adding the widget's own position.
        if((timeWidget = this.hud.findChildById("timeWidget".hashCode())) != null && (timeGroup = (ChildGroup)timeWidget.child) != null && timeGroup.children.length > 0) {
            this.timeX = timeGroup.children[0].offsetX;
            this.timeY = timeGroup.children[0].offsetY;
        }

        ContainerNode speedIndicator;
        if((speedIndicator = (ContainerNode)this.hud.findChildById("speedIndicator".hashCode())) != null) {
            ChildGroup speedGroup;
            if((speedGroup = (ChildGroup)speedIndicator.child) != null && speedGroup.children.length > 1) {
                // Speed digits use the indicator's position plus its second child's offset. Time
                // and ranking use their first child's offset alone (the overlay is not laid out
                // yet, so the children's x and y are still unset here).
                this.speedX = speedIndicator.x + speedGroup.children[1].offsetX;
                this.speedY = speedIndicator.y + speedGroup.children[1].offsetY;
            }

            if(this.speedStep1 == null) {
                this.speedStep1 = speedIndicator.findChildById("speedStep1".hashCode());
            }

            if(this.speedStep2 == null) {
                this.speedStep2 = speedIndicator.findChildById("speedStep2".hashCode());
            }

            if(this.speedStep3 == null) {
                this.speedStep3 = speedIndicator.findChildById("speedStep3".hashCode());
            }

            if(this.speedStep4 == null) {
                this.speedStep4 = speedIndicator.findChildById("speedStep4".hashCode());
            }

            if(this.speedStep5 == null) {
                this.speedStep5 = speedIndicator.findChildById("speedStep5".hashCode());
            }
        }

        SceneNode rankingWidget;
        ChildGroup rankingGroup;
        // The lookup needs at least two children, but the rank digit is placed at the first
        // child's offset.
        if((rankingWidget = this.hud.findChildById("rankingWidget".hashCode())) != null && (rankingGroup = (ChildGroup)rankingWidget.child) != null && rankingGroup.children.length > 1) {
            this.rankingX = rankingGroup.children[0].offsetX;
            this.rankingY = rankingGroup.children[0].offsetY;
        }

        OptionalDataRecord powerWidget;
        // The power bar is drawn upward from this point, so powerY is the bar's bottom edge.
        if((powerWidget = this.hud.findChildById("powerWidget".hashCode())) != null) {
            this.powerX = powerWidget.x;
            this.powerY = powerWidget.y;
        }

        // The countdown lights are looked up on every bind. onTick uses all five without null
        // checks once the countdown starts.
        this.startLight = (ContainerNode)this.hud.findChildById("startLight".hashCode());
        if(this.startLight != null) {
            this.startLight1 = this.startLight.findChildById("startLight1Widget".hashCode());
            this.startLight2 = this.startLight.findChildById("startLight2Widget".hashCode());
            this.startLight3 = this.startLight.findChildById("startLight3Widget".hashCode());
            this.startLight4 = this.startLight.findChildById("startLight4Widget".hashCode());
        }

        // Each lap notice starts hidden. blinkWidget toggles it later.
        if(this.lastLapWidget == null) {
            this.lastLapWidget = this.hud.findChildById("lastLapWidget".hashCode());
        }

        if(this.lastLapWidget != null) {
            this.lastLapWidget.visible = false;
        }

        if(this.secondLapWidget == null) {
            this.secondLapWidget = this.hud.findChildById("secondLapWidget".hashCode());
        }

        if(this.secondLapWidget != null) {
            this.secondLapWidget.visible = false;
        }

        if(this.replayLapWidget == null) {
            this.replayLapWidget = this.hud.findChildById("replayLapWidget".hashCode());
        }

        if(this.replayLapWidget != null) {
            this.replayLapWidget.visible = false;
        }

        if(this.itemWidget == null) {
            this.itemWidget = this.hud.findChildById("itemWidget".hashCode());
        }

        if(this.trainAlert == null) {
            this.trainAlert = this.hud.findChildById("trainAlert".hashCode());
        }

        if(this.alertOneChar == null) {
            this.alertOneChar = (Spawn)this.hud.getEntry("alertOneChar".hashCode());
        }

        if(this.alertTwoChar == null) {
            this.alertTwoChar = (Spawn)this.hud.getEntry("alertTwoChar".hashCode());
        }

        if(this.alertThreeChar == null) {
            this.alertThreeChar = (Spawn)this.hud.getEntry("alertThreeChar".hashCode());
        }

        if(this.trainAlert != null) {
            this.trainAlert.visible = false;
        }

        if(this.studySkipWidget == null) {
            this.studySkipWidget = this.hud.findChildById("studySkipWidget".hashCode());
        }

        if(this.studySkipWidget != null) {
            this.studySkipWidget.visible = false;
        }

        // Three tip states are created once. resetPhase resets them without reallocating.
        if(this.tipStates == null) {
            this.tipStates = new WidgetState[3];

            for(int i = 0; i < this.tipStates.length; ++i) {
                this.tipStates[i] = new WidgetState(this);
            }
        }

        this.dirTips = this.hud.findChildById("dirtips".hashCode());
        // Item words are indexed by the item number that showItemTip receives.
        this.itemWords = new Spawn[8];
        this.itemWords[0] = (Spawn)container.getEntry("banana_word".hashCode());
        this.itemWords[1] = (Spawn)container.getEntry("shield_word".hashCode());
        this.itemWords[2] = (Spawn)container.getEntry("star_word".hashCode());
        this.itemWords[3] = (Spawn)container.getEntry("bomb_word".hashCode());
        this.itemWords[4] = (Spawn)container.getEntry("missile_word".hashCode());
        this.itemWords[5] = (Spawn)container.getEntry("n2o_word".hashCode());
        this.itemWords[6] = (Spawn)container.getEntry("small_word".hashCode());
        this.itemWords[7] = (Spawn)container.getEntry("wudi_word".hashCode());
        this.itemGetWord = (Spawn)container.getEntry("item_get_word".hashCode());
        if(this.tipWidgets == null) {
            this.tipWidgets = new SceneNode[3];
        }

        // Besides being tip slot 0, tipWidget0 carries the tip motion: its x becomes tipStart, its
        // y tipEnd and its width tipSpeed. Because these fields are static, the values apply to
        // every instance.
        this.tipWidgets[0] = this.hud.findChildById("tipWidget0".hashCode());
        if(this.tipWidgets[0] != null) {
            tipStart = this.tipWidgets[0].x;
            tipEnd = this.tipWidgets[0].y;
            tipSpeed = this.tipWidgets[0].width;
            this.tipWidgets[0].visible = false;
        }

        this.tipWidgets[1] = this.hud.findChildById("tipWidget1".hashCode());
        if(this.tipWidgets[1] != null) {
            this.tipWidgets[1].visible = false;
        }

        this.tipWidgets[2] = this.hud.findChildById("tipWidget2".hashCode());
        if(this.tipWidgets[2] != null) {
            this.tipWidgets[2].visible = false;
        }
    }

    /**
     * Lays out the box's text on a fixed grid: a 5 px inset on the left and top, and charsPerLine
     * = (width - 10) / (charWidth + charSpacing). For example, width 200 with 12 px glyphs gives
     * 190 / 13 = 14 cells. A null box, text or font keeps the previous values. The visible count
     * and completion flag are reset in every case.
     */
    private void startText(PagedTextBox box) {
        if(box != null) {
            if(box.text != null) {
                this.textChars = box.text.toCharArray();
            }

            if(box.font != null) {
                // Every cell is as wide as this one sample glyph, so each character takes the same
                // space.
                this.charWidth = box.font.stringWidth("好");
                this.charHeight = box.font.getHeight();
            }

            this.textX = box.x + 5;
            this.textY = box.y + 5;
            this.textWidth = box.width;
            // The clip height leaves out one line gap at the bottom.
            this.textHeight = box.height - this.lineSpacing;
            this.charsPerLine = (this.textWidth - 10) / (this.charWidth + this.charSpacing);
            this.textTop = this.textY;
            if(box.hasTextColor) {
                this.textColor = box.textColor;
            } else {
                this.textColor = 0;
            }

            this.textFont = box.font;
        }

        this.visibleChars = 0;
        this.textComplete = false;
    }

    /**
     * Draws the first visibleChars characters into the box's clipped area, one more character each
     * time textTimer passes 150 ms. Characters are placed on the grid that startText set up.
     */
    private void drawText(GraphicsWrapper g) {
        // The timer is reset after each step, so a slow frame still adds only one character.
        if(this.textTimer != null && !this.textTimer.paused) {
            this.textTimer.tick();
            if(this.textTimer.elapsed > 150L) {
                this.textTimer.reset();
                ++this.visibleChars;
            }
        }

        // Completion is flagged only once. It resets the shared timer so that onTick can
        // measure its hold time from the moment the last character appeared. The clamp keeps
        // visibleChars at the length of textChars on later frames.
        if(this.visibleChars >= this.textChars.length) {
            if(!this.textComplete) {
                this.textComplete = true;
                this.timer.reset();
            }

            this.visibleChars = this.textChars.length;
        }

        g.setClip(this.textX, this.textTop, this.textWidth, this.textHeight);
        g.setColor(this.textColor);
        g.setFont(this.textFont);

        for(int i = 0; i < this.visibleChars; ++i) {
            char c;
            // full-width placeholders stand for the characters of the player's name
            if((c = this.textChars[i]) == '＠') {
                c = this.nameChars[0];
            } else if(c == '＆') {
                c = this.nameChars[1];
            }

            // Cell column is i % charsPerLine and row is i / charsPerLine. With 14 cells per line,
            // i = 20 lands in column 6 of row 1, at x = textX + 6 * (charWidth + 1).
            int x = this.textX + (this.charWidth + this.charSpacing) * (i % this.charsPerLine);
            int y = this.textY + (this.charHeight + this.lineSpacing) * (i / this.charsPerLine);
            g.drawChar(c, x, y, 0);
            // scroll up one line once the text reaches the bottom of the box
            if(y >= this.textHeight + this.textTop - (this.charHeight << 1) && i % this.charsPerLine == this.charsPerLine - 1) {
                this.textY -= this.charHeight;
            }
        }

        // The clip is restored to the whole screen so later drawing is not cut to the text box.
        g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
    }

    /**
     * Hides all start lights but, unlike hideStartLights, leaves the timer and countdown flag
     * alone.
     */
    public final void onStart() {
        super.onStart();
        if(this.startLight != null) {
            this.startLight.visible = false;
        }

        if(this.startLight1 != null) {
            this.startLight1.visible = false;
        }

        if(this.startLight2 != null) {
            this.startLight2.visible = false;
        }

        if(this.startLight3 != null) {
            this.startLight3.visible = false;
        }

        if(this.startLight4 != null) {
            this.startLight4.visible = false;
        }

        // Rank starts at the number of racers, which is last place. onStart runs right after
        // onOpen, before the loading thread has spawned the karts.
        if(this.levelState.karts != null) this.rank = this.levelState.karts.length;
    }

    /**
     * Returns the HUD to its pre-race state: readouts zeroed, speed bars at level 0, item icon
     * cleared, lights off, tips and lap notices hidden. In champion mode it also closes the story
     * boxes and hides the HUD until startStory or onShow.
     */
    protected final void resetPhase() {
        super.resetPhase();
        this.hudHidden = false;
        this.speed = 0;
        this.timeMillis = 0L;
        this.power = 0;
        if(this.studySkipWidget != null) {
            this.studySkipWidget.visible = false;
        }

        if(this.replayLapWidget != null) {
            this.replayLapWidget.visible = false;
        }

        this.speedLevel = 0;
        // Level 0 lights only the first speed bar and hides the other four.
        this.setSpeedLevel(this.speedLevel);
        // Unlike onStart, this reads the kart count without a null check.
        this.rank = this.levelState.karts.length;
        // -1 is out of range, so setItemIcon clears the icon.
        this.setItemIcon(-1);
        // This also stops the timer and clears countdownStarted. The next onShow then starts a
        // fresh countdown.
        this.hideStartLights();
        this.showingLapNotice = false;
        this.tipsActive = false;
        if(this.tipWidgets != null) {
            for(int i = 0; i < this.tipWidgets.length; ++i) {
                if(this.tipWidgets[i] != null) {
                    this.tipWidgets[i].visible = false;
                }
            }
        }

        if(this.tipStates != null) {
            for(int i = 0; i < this.tipStates.length; ++i) {
                WidgetState tip;
                (tip = this.tipStates[i]).reset();
                tip.widget = null;
            }
        }

        if(this.dirTips != null) {
            this.dirTips.visible = false;
        }

        if(this.levelState.isChampionMode()) {
            if(this.storyIntroductionText != null) {
                this.storyIntroductionText.visible = false;
            }

            if(this.otherPlayerTalkText != null) {
                this.otherPlayerTalkText.visible = false;
            }

            if(this.playerTalkText != null) {
                this.playerTalkText.visible = false;
            }

            this.storyPhase = 0;
            this.hudHidden = true;
        }

        this.suspended = false;
    }

    /**
     * This restores the race selection that startSavedRace or finishRace captured.
     */
    public final void onPause() {
        // Besides restoring the selection, this stops any lap notice and hides the HUD. It also
        // clears the suspended flag, so onTick runs again.
        super.onPause();
        this.showingLapNotice = false;
        RaceSaveState saveData;
        (saveData = (RaceSaveState)ObjectRegistry.instance).modeHash = this.resumeMode;
        // The mode hash is written before selectTrack runs.
        saveData.selectTrack(this.resumePlayerId, this.resumeTrackId);
        this.hudHidden = true;
        this.suspended = false;
    }

    /**
     * Shows the hud node and lets onTick run again. resetState below does the reverse.
     */
    public final void onResume() {
        super.onResume();
        if(this.hud != null) {
            this.hud.visible = true;
        }

        this.suspended = false;
    }

    public final void resetState() {
        super.resetState();
        if(this.hud != null) {
            this.hud.visible = false;
        }

        this.suspended = true;
    }

    /**
     * Draws the digit readouts, only in state 4 while the HUD is shown. The inherited overlay is
     * drawn first, and the digits are skipped when there is no hud node.
     */
    public final void renderOverlay(GraphicsWrapper g) {
        if(this.state == 4 && !this.hudHidden) {
            super.renderOverlay(g);
            if(!this.hasHud) {
                return;
            }

            long time = this.timeMillis;
            int timeX = this.timeX;
            int timeY = this.timeY;
            if(this.timeNumImage != null) {
                int srcX = this.timeNumRect[0];
                int srcY = this.timeNumRect[1];
                int digitWidth = this.timeNumRect[2];
                int digitHeight = this.timeNumRect[3];
                long clampedTime;
                int totalSeconds;
                // A negative time is clamped to 0. For example, 83 456 ms gives 83 whole seconds,
                // which is minutes 1, seconds 23 and millis 456. The cells then read 0 1, 2 3, 4
                // 5, where the last pair is hundreds and tens of milliseconds.
                int minutes = (totalSeconds = (int)((clampedTime = time < 0L ? 0L : time) / 1000L)) / 60;
                int seconds = totalSeconds % 60;
                int millis = (int)(clampedTime % 1000L);
                // The minute tens digit stops at 9, so times from 100 minutes on keep a 9 while
                // the ones digit wraps.
                int minuteTens = minutes / 10 > 9 ? 9 : minutes / 10;
                int minuteOnes = minutes % 10;
                // Digits go in cells 0, 1, 3, 4, 6 and 7. Cells 2 and 5 are left blank.
                g.drawImageRegion(this.timeNumImage, srcX + minuteTens * digitWidth, srcY, digitWidth, digitHeight, 0, timeX, timeY, 0);
                g.drawImageRegion(this.timeNumImage, srcX + minuteOnes * digitWidth, srcY, digitWidth, digitHeight, 0, timeX + digitWidth, timeY, 0);
                int secondTens = seconds / 10;
                int secondOnes = seconds % 10;
                g.drawImageRegion(this.timeNumImage, srcX + secondTens * digitWidth, srcY, digitWidth, digitHeight, 0, timeX + 3 * digitWidth, timeY, 0);
                g.drawImageRegion(this.timeNumImage, srcX + secondOnes * digitWidth, srcY, digitWidth, digitHeight, 0, timeX + 4 * digitWidth, timeY, 0);
                int millisHundreds = millis / 100;
                int millisTens = millis % 100 / 10;
                g.drawImageRegion(this.timeNumImage, srcX + millisHundreds * digitWidth, srcY, digitWidth, digitHeight, 0, timeX + digitWidth * 6, timeY, 0);
                g.drawImageRegion(this.timeNumImage, srcX + millisTens * digitWidth, srcY, digitWidth, digitHeight, 0, timeX + digitWidth * 7, timeY, 0);
            }

            int speedValue = this.speed;
            int speedX = this.speedX;
            int speedY = this.speedY;
            if(this.timeNumImage != null) {
                int clampedSpeed;
                // Speed is clamped to 0 to 999 and drawn right-aligned in three cells with leading
                // zeros left out. For example, 7 draws only the ones cell, 45 draws tens and ones,
                // and 105 draws all three.
                int hundreds = (clampedSpeed = speedValue < 0 ? 0 : speedValue > 999 ? 999 : speedValue) / 100;
                int srcX = this.timeNumRect[0];
                int srcY = this.timeNumRect[1];
                int digitWidth = this.timeNumRect[2];
                int digitHeight = this.timeNumRect[3];
                if(hundreds > 0) {
                    g.drawImageRegion(this.timeNumImage, srcX + hundreds * digitWidth, srcY, digitWidth, digitHeight, 0, speedX, speedY, 0);
                }

                int tens = clampedSpeed % 100 / 10;
                // A middle zero is still drawn when hundreds are present, as with 105.
                if(hundreds > 0) {
                    g.drawImageRegion(this.timeNumImage, srcX + tens * digitWidth, srcY, digitWidth, digitHeight, 0, speedX + digitWidth, speedY, 0);
                } else if(tens > 0) {
                    g.drawImageRegion(this.timeNumImage, srcX + tens * digitWidth, srcY, digitWidth, digitHeight, 0, speedX + digitWidth, speedY, 0);
                }

                int ones = clampedSpeed % 10;
                g.drawImageRegion(this.timeNumImage, srcX + ones * digitWidth, srcY, digitWidth, digitHeight, 0, speedX + 2 * digitWidth, speedY, 0);
            }

            // Rank is a single glyph, clamped to 9, and is drawn only when it is positive.
            if(this.rank > 0) {
                ImageAsset rankImage = this.rankingNumImage;
                int rankValue = this.rank;
                if(rankImage != null) {
                    int srcX = this.rankingNumRect[0];
                    int srcY = this.rankingNumRect[1];
                    int digitWidth = this.rankingNumRect[2];
                    g.drawImageRegion(rankImage, srcX + (rankValue > 9 ? 9 : rankValue < 0 ? 0 : rankValue) * digitWidth, srcY, digitWidth, this.rankingNumRect[3], 0, this.rankingX, this.rankingY, 0);
                }
            }

            int powerValue = this.power;
            if(this.powerBarImage != null) {
                // Power is clamped to 0 and the player's maxPower, but the fraction is always
                // power / 100. For example, with a 40 px bar and power 50, barHeight is 20.
                int clampedPower = powerValue > this.levelState.player.maxPower ? this.levelState.player.maxPower : powerValue < 0 ? 0 : powerValue;
                int barHeight = (int)VectorMath.lerp(0.0F, this.powerBarRect[3], clampedPower / 100.0F);
                // The bottom barHeight pixels of the source are drawn with their bottom edge at
                // powerY, so the bar grows upward.
                g.drawImageRegion(this.powerBarImage, this.powerBarRect[0], this.powerBarRect[1] + this.powerBarRect[3] - barHeight, this.powerBarRect[2], barHeight, 0, this.powerX, this.powerY - barHeight, 0);
            }
        }
    }

    /**
     * Fills the next tip slot with the "get" word, followed by the word for the given item, and
     * starts it rising from tipStart. bindWidgets must have run, because tipStates and tipWidgets
     * are read without null checks. A slot that is still active is simply taken over.
     */
    public final void showItemTip(int item) {
        this.tipsActive = true;
        this.tipStates[this.nextTip].reset();
        if(this.tipWidgets[this.nextTip] != null) {
            ChildGroup group = (ChildGroup)this.tipWidgets[this.nextTip].child;
            // All eight item cases are the same. Any other value leaves the slot's previous
            // sprites in place but still starts the tip.
            switch(item) {
            case 0: {
                ((RenderableSprite)group.children[0]).sprite = this.itemGetWord;
                RenderableSprite word = (RenderableSprite)group.children[1];
                word.sprite = this.itemWords[item];
                // The item word is placed just right of the "get" word, and the third child is
                // cleared.
                word.x = this.itemGetWord.width;
                ((RenderableSprite)group.children[2]).sprite = null;
                break;
            }
            case 1: {
                ((RenderableSprite)group.children[0]).sprite = this.itemGetWord;
                RenderableSprite word = (RenderableSprite)group.children[1];
                word.sprite = this.itemWords[item];
                word.x = this.itemGetWord.width;
                ((RenderableSprite)group.children[2]).sprite = null;
                break;
            }
            case 2: {
                ((RenderableSprite)group.children[0]).sprite = this.itemGetWord;
                RenderableSprite word = (RenderableSprite)group.children[1];
                word.sprite = this.itemWords[item];
                word.x = this.itemGetWord.width;
                ((RenderableSprite)group.children[2]).sprite = null;
                break;
            }
            case 3: {
                ((RenderableSprite)group.children[0]).sprite = this.itemGetWord;
                RenderableSprite word = (RenderableSprite)group.children[1];
                word.sprite = this.itemWords[item];
                word.x = this.itemGetWord.width;
                ((RenderableSprite)group.children[2]).sprite = null;
                break;
            }
            case 4: {
                ((RenderableSprite)group.children[0]).sprite = this.itemGetWord;
                RenderableSprite word = (RenderableSprite)group.children[1];
                word.sprite = this.itemWords[item];
                word.x = this.itemGetWord.width;
                ((RenderableSprite)group.children[2]).sprite = null;
                break;
            }
            case 5: {
                ((RenderableSprite)group.children[0]).sprite = this.itemGetWord;
                RenderableSprite word = (RenderableSprite)group.children[1];
                word.sprite = this.itemWords[item];
                word.x = this.itemGetWord.width;
                ((RenderableSprite)group.children[2]).sprite = null;
                break;
            }
            case 6: {
                ((RenderableSprite)group.children[0]).sprite = this.itemGetWord;
                RenderableSprite word = (RenderableSprite)group.children[1];
                word.sprite = this.itemWords[item];
                word.x = this.itemGetWord.width;
                ((RenderableSprite)group.children[2]).sprite = null;
                break;
            }
            case 7: {
                ((RenderableSprite)group.children[0]).sprite = this.itemGetWord;
                RenderableSprite word = (RenderableSprite)group.children[1];
                word.sprite = this.itemWords[item];
                word.x = this.itemGetWord.width;
                ((RenderableSprite)group.children[2]).sprite = null;
                break;
            }
            default:
                break;
            }

            // The slot is bound to its widget here. onTick moves only slots that are active and
            // have a widget.
            this.tipStates[this.nextTip].widget = this.tipWidgets[this.nextTip];
            WidgetState tip;
            (tip = this.tipStates[this.nextTip]).active = true;
            tip.widget.visible = true;
            tip.y = tipStart;
            ++this.nextTip;
            // nextTip is advanced, then passed through VectorMath2.wrapAdd with the number of
            // slots. If the slot's widget is null, the slot is only reset and nextTip stays where
            // it is.
            this.nextTip = VectorMath2.wrapAdd(this.nextTip, this.tipStates.length);
        }
    }

    /**
     * Hides the light container and all four lights, ends the countdown and stops the shared
     * timer. Calling it before bindWidgets has created the timer fails.
     */
    private void hideStartLights() {
        if(this.startLight != null) {
            this.startLight.visible = false;
        }

        if(this.startLight1 != null) {
            this.startLight1.visible = false;
        }

        if(this.startLight2 != null) {
            this.startLight2.visible = false;
        }

        if(this.startLight3 != null) {
            this.startLight3.visible = false;
        }

        if(this.startLight4 != null) {
            this.startLight4.visible = false;
        }

        this.countdownStarted = false;
        this.timer.stop();
    }

    /**
     * Matches the hud node's visibility to hudHidden before the inherited paint, so one flag
     * controls both the node tree and renderOverlay.
     */
    protected final void paintSelf(GraphicsWrapper g) {
        if(this.hud != null) {
            if(this.hudHidden) {
                if(this.hud.visible) {
                    this.hud.visible = false;
                }
            } else if(!this.hud.visible) {
                this.hud.visible = true;
            }
        }

        super.paintSelf(g);
        // Story text is drawn after the inherited paint, so it sits on top of the story overlay.
        // Phases 1 and 2 draw the same way.
        switch(this.storyPhase) {
        case 1:
            this.drawText(g);
            return;
        case 2:
            this.drawText(g);
            break;
        default:
            break;
        }
    }

    /**
     * This always returns true. A suspended screen, or one that the pause key has just paused,
     * returns before any story, countdown or HUD update runs.
     */
    public final boolean onTick() {
        if(this.suspended) {
            return true;
        }

        if(this.checkPauseKey()) {
            return true;
        }

        switch(this.storyPhase) {
        // Intro phase. The hold time starts when drawText resets the timer as the last character
        // appears.
        case 1:
            // The intro ends either when bit 128 of GameApp.keysPressed is set or 1000 ms after the
            // text has fully appeared. Either way it moves on to the opponent's line via
            // startDialogue.
            if((GameApp.keysPressed & 128) != 0) {
                if(this.storyIntroductionText != null) {
                    this.storyIntroductionText.visible = false;
                }

                this.startDialogue();
                break;
            }

            if(this.textComplete) {
                this.timer.tick();
                if(this.timer.elapsed > 1000L) {
                    if(this.storyIntroductionText != null) {
                        this.storyIntroductionText.visible = false;
                    }

                    this.startDialogue();
                }
            }
            break;
        case 2:
            // For example, the opponent's line completes and drawText resets the timer. After 1500
            // ms talkStep goes to 1, the player's line starts and talkStep becomes 2. Restarting
            // the text clears textComplete, so the timer pauses until that line completes too.
            // 1500 ms later talkStep becomes 3, which is past talkSteps, and the scene closes.
            if(this.textComplete) {
                this.timer.tick();
                if(this.timer.elapsed > 1500L) {
                    ++this.talkStep;
                }

                if(this.talkStep == 1) {
                    if(this.playerTalkText != null) {
                        this.playerTalkText.visible = true;
                    }

                    if(this.otherPlayerTalkText != null) {
                        this.otherPlayerTalkText.visible = false;
                    }

                    this.startText(this.playerTalkText);
                    ++this.talkStep;
                }
            }

            // While bit 128 of GameApp.keysPressed is clear and steps remain, the dialogue keeps
            // running. Otherwise the story overlay closes, storyPhase returns to 0 and onShow
            // starts the countdown.
            if((GameApp.keysPressed & 128) == 0 && this.talkStep <= this.talkSteps) {
                break;
            }

            if(this.textTimer != null) {
                this.textTimer.stop();
            }

            // These three widgets are used here without null checks, unlike elsewhere in this
            // class.
            this.storyComposite.visible = false;
            this.otherPlayerTalkText.visible = false;
            this.playerTalkText.visible = false;
            this.storyPhase = 0;
            // With storyPhase back at 0, onShow shows the HUD and starts the countdown.
            this.onShow();
            break;
        default:
            break;
        }

        // While the countdown runs it drives the start lights. Otherwise, once the race has
        // started or before any countdown, it updates the lap notices, readouts and tips.
        if(this.state == 4 && !this.hudHidden) {
            if(!this.raceStarted && this.countdownStarted) {
                if(this.timer != null) {
                    this.timer.tick();
                    if(!this.startLight.visible) {
                        this.startLight.visible = true;
                    }

                    int elapsed;
                    // Each 500 ms band switches on one more light and earlier lights stay lit. At
                    // 1500 ms all four show, and at 2000 ms they all go off and the race begins.
                    if((elapsed = (int)this.timer.elapsed) < 500) {
                        if(!this.startLight1.visible) {
                            this.startLight1.visible = true;
                        }
                    } else if(elapsed < 1000) {
                        if(!this.startLight2.visible) {
                            this.startLight2.visible = true;
                        }
                    } else if(elapsed < 1500) {
                        if(!this.startLight3.visible) {
                            this.startLight3.visible = true;
                        }
                    } else if(elapsed < 2000) {
                        if(!this.startLight4.visible) {
                            this.startLight4.visible = true;
                        }
                    } else {
                        this.hideStartLights();
                        this.raceStarted = true;
                        LevelState level = this.levelState;

                        // Every stopwatch in the level's event queue is reset so they count from
                        // the start signal. The race clock (marquee) starts and each kart is
                        // released.
                        for(int i = level.eventQueue.timers.size() - 1; i >= 0; --i) {
                            ((Stopwatch)level.eventQueue.timers.elementAt(i)).reset();
                        }

                        level.marquee.start();
                        level.player.state = 2;
                        int count = level.karts.length;

                        for(int i = 0; i < count; ++i) {
                            level.karts[i].startRace();
                        }
                    }
                }
            } else {
                WindLevel player;
                boolean lapEvent;
                // Crossing the finish takes priority over lap counts. lapCount 1 selects notice 2
                // and lapCount 2 selects notice 3. Any other lap change shows nothing.
                if((player = this.levelState.player).lapChanged) {
                    if(player.crossedFinish) {
                        this.lapNotice = 4;
                        lapEvent = true;
                    } else if(player.lapCount == 1) {
                        this.lapNotice = 2;
                        lapEvent = true;
                    } else if(player.lapCount == 2) {
                        this.lapNotice = 3;
                        lapEvent = true;
                    } else {
                        lapEvent = false;
                    }
                } else {
                    lapEvent = false;
                }

                if(lapEvent) {
                    this.showingLapNotice = true;
                    // The shared timer restarts, so the 2000 ms blink is measured from this lap
                    // event.
                    this.timer.reset();
                }

                if(this.showingLapNotice) {
                    if(this.lapNotice == 2) {
                        this.blinkWidget(this.secondLapWidget);
                    } else if(this.lapNotice == 3) {
                        this.blinkWidget(this.lastLapWidget);
                    } else if(this.lapNotice == 4) {
                        this.blinkWidget(this.replayLapWidget);
                    }
                } else {
                    if(this.lastLapWidget != null && this.lastLapWidget.visible) {
                        this.lastLapWidget.visible = false;
                    }

                    if(this.secondLapWidget != null && this.secondLapWidget.visible) {
                        this.secondLapWidget.visible = false;
                    }

                    if(this.replayLapWidget != null && this.replayLapWidget.visible) {
                        this.replayLapWidget.visible = false;
                    }
                }

                // Once the player has finished, the readouts and tips stop updating, so the final
                // time stays on screen.
                if(!this.levelState.player.crossedFinish) {
                    this.speed = (int)this.levelState.player.speed;
                    if(this.speed < 0) {
                        this.speed = -this.speed;
                    }

                    // speed is the absolute value, but the level uses the signed speed. For
                    // example, 130 gives level 2, which lights bars 1 to 3. A negative level turns
                    // off bars 2 to 5 and leaves bar 1 as it was.
                    this.speedLevel = (int)this.levelState.player.speed / 50;
                    this.setSpeedLevel(this.speedLevel);
                    if(this.levelState.marquee != null) {
                        this.timeMillis = this.levelState.marquee.getRaceTime();
                    }

                    // During the countdown the rank stays at the kart count set by onStart or
                    // resetPhase.
                    if(this.raceStarted) {
                        this.rank = this.levelState.player.rank;
                    }

                    this.power = this.levelState.player.boostLevel;
                    int itemType = -1;
                    if(this.levelState.player.item != null) {
                        // No item gives -1, which clears the icon.
                        itemType = this.levelState.player.item.kind;
                    }

                    this.setItemIcon(itemType);
                    if(this.tipsActive) {
                        for(int i = 0; i < this.tipStates.length; ++i) {
                            WidgetState tip;
                            if((tip = this.tipStates[i]).active) {
                                // Active tips rise by tipSpeed, scaled through
                                // RenderScreen.normalize, each frame. Once above tipEnd, a tip is
                                // hidden and deactivated, which frees its slot.
                                tip.y = (int)(tip.y - RenderScreen.normalize(tipSpeed));
                                // The widget is put back at tipStart as soon as it is hidden,
                                // ready for its next use.
                                if(tip.y < tipEnd) {
                                    if(tip.widget != null) {
                                        tip.widget.visible = false;
                                        tip.widget.y = tipStart;
                                    }

                                    tip.active = false;
                                }

                                // anchor 17: horizontally centred, top aligned
                                if(tip.widget != null && tip.anchor == (Graphics.HCENTER | Graphics.TOP)) {
                                    int totalWidth = 0;

                                    for(int j = 0; j < 3; ++j) {
                                        ChildGroup group;
                                        Spawn sprite;
                                        if((group = (ChildGroup)tip.widget.child) != null && group.children[j] != null
                                                && (sprite = ((RenderableSprite)group.children[j]).sprite) != null) {
                                            totalWidth += sprite.width;
                                        }
                                    }

                                    // Shift binds looser than minus, so this is
                                    // (GameContext.screenWidth - totalWidth) / 2. For example, a 240 px screen with a 80 px
                                    // "get" sprite and a 40 px item word gives x = 60, which
                                    // centres the tip.
                                    tip.x = GameContext.screenWidth - totalWidth >> 1;
                                    tip.widget.x = tip.x;
                                    tip.widget.y = tip.y;
                                }
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * The last mode, player and track are captured before reloading, and onPause writes them back
     * into RaceSaveState.
     */
    public final void startSavedRace() {
        // The mode and player come from the saved fields of the same name. The track id is taken
        // from savedOpponentCar.
        this.resumeMode = RaceSaveState.savedGameMode;
        this.resumePlayerId = RaceSaveState.savedPlayerCar;
        this.resumeTrackId = RaceSaveState.savedOpponentCar;
        this.startNextRace();
    }

    /**
     * onPause writes the captured mode, player and track back, and reloadRace then reloads the
     * race with them.
     */
    public final void startNextRace() {
        this.onPause();
        this.reloadRace();
    }

    /**
     * Ticks the shared timer and flips the widget's visibility on every call, so it blinks once
     * per tick. After 2000 ms it ends the notice and leaves the widget hidden. A null widget still
     * times out.
     */
    private void blinkWidget(SceneNode widget) {
        this.timer.tick();
        if(widget != null) {
            if(widget.visible) {
                widget.visible = false;
            } else {
                widget.visible = true;
            }
        }

        if(this.timer.elapsed > 2000L) {
            this.showingLapNotice = false;
            if(widget != null) {
                widget.visible = false;
            }
        }
    }

    /**
     * Freezes and hides the HUD, works out the next race to record, and passes an action code to
     * showResults. In champion mode a rank below 3 advances the story and a worse rank repeats the
     * same map. Training mode gives code 6 and every other mode gives 2.
     */
    public final void finishRace() {
        this.suspended = true;
        this.hudHidden = true;
        int action;
        if(this.levelState.isChampionMode()) {
            int playerRank = this.levelState.player.rank;
            RaceSaveState saveData = (RaceSaveState)ObjectRegistry.instance;
            if(playerRank < 3) {
                byte progress = saveData.getUnlockCount();
                byte opponentIndex;
                // The opponent index moves up one unless it is already the last kart. For example,
                // index 1 of 4 karts becomes 2.
                if((opponentIndex = saveData.getStoryFlags()) < saveData.karts.length - 1) {
                    ++opponentIndex;
                }

                // While unlocks remain, progress goes up by one and the action is 3. For example,
                // progress 2 with 5 tracks becomes 3. When all tracks are unlocked the action is
                // 5, and an opponent index at the last kart wraps to 0.
                if(progress < saveData.tracks.length) {
                    ++progress;
                    action = 3;
                } else {
                    action = 5;
                    if(opponentIndex >= saveData.karts.length - 1) {
                        opponentIndex = 0;
                    }
                }

                this.resumeMode = saveData.modeHash;
                // The resume track id is read from stages at the new opponent index, so that
                // index must also be valid for stages.
                this.resumeTrackId = saveData.tracks[opponentIndex].id;
                this.resumePlayerId = this.levelState.player.kartDef.typeId;
                // The new story progress and opponent are saved with the player's kart type before
                // the results are shown.
                saveData.writeStory(this.resumePlayerId, progress, opponentIndex);
            } else {
                this.resumeMode = saveData.modeHash;
                this.resumeTrackId = this.levelState.mapId;
                this.resumePlayerId = this.levelState.player.kartDef.typeId;
                // With storyReset cleared, the next startStory skips the intro and goes straight
                // to the dialogue.
                RaceSaveState.storyReset = false;
                action = 4;
            }
        } else if(this.levelState.isTrainingMode()) {
            action = 6;
        } else {
            action = 2;
        }

        this.showResults((byte)action);
    }

    /**
     * Hides the skip prompt and the replay notice and ends any lap blinking. The other lap widgets
     * are left as they are.
     */
    public final void hideWidgets() {
        if(this.studySkipWidget != null && this.studySkipWidget.visible) {
            this.studySkipWidget.visible = false;
        }

        if(this.replayLapWidget != null) {
            this.replayLapWidget.visible = false;
        }

        this.showingLapNotice = false;
    }

    /**
     * An out-of-range item, such as -1, clears the icon. A valid item sets its icon only when the
     * icon differs from the current one. The widget's child is expected to be a RenderableSprite.
     */
    private void setItemIcon(int item) {
        if(this.itemWidget != null && this.itemIcons != null) {
            if(item >= this.itemIcons.length || item < 0) {
                RenderableSprite icon;
                if((icon = (RenderableSprite)this.itemWidget.child) != null && icon.sprite != null) {
                    icon.sprite = null;
                }

                return;
            }

            RenderableSprite icon;
            if((icon = (RenderableSprite)this.itemWidget.child) != null) {
                Spawn current = icon.sprite;
                Spawn wanted = this.itemIcons[item];
                if(current != wanted) {
                    icon.sprite = wanted;
                }
            }
        }
    }

    /**
     * Bar 1 is shown for any level of 0 or more and is never hidden here. Bar 2 needs level 1 or
     * more, bar 3 needs 2, bar 4 needs 3 and bar 5 needs 4. For example, level 3 lights bars 1 to
     * 4.
     */
    private void setSpeedLevel(int level) {
        if(this.speedStep1 != null && level >= 0 && !this.speedStep1.visible) {
            this.speedStep1.visible = true;
        }

        if(this.speedStep2 != null) {
            if(level > 0) {
                if(!this.speedStep2.visible) {
                    this.speedStep2.visible = true;
                }
            } else if(this.speedStep2.visible) {
                this.speedStep2.visible = false;
            }
        }

        if(this.speedStep3 != null) {
            if(level >= 2) {
                if(!this.speedStep3.visible) {
                    this.speedStep3.visible = true;
                }
            } else if(this.speedStep3.visible) {
                this.speedStep3.visible = false;
            }
        }

        if(this.speedStep4 != null) {
            if(level >= 3) {
                if(!this.speedStep4.visible) {
                    this.speedStep4.visible = true;
                }
            } else if(this.speedStep4.visible) {
                this.speedStep4.visible = false;
            }
        }

        if(this.speedStep5 != null) {
            if(level >= 4) {
                if(!this.speedStep5.visible) {
                    this.speedStep5.visible = true;
                }
            } else if(this.speedStep5.visible) {
                this.speedStep5.visible = false;
            }
        }
    }

    public final void startStory() {
        // The story reads its save data from levelState.view, whereas finishRace uses the registry
        // instance.
        RaceSaveState saveData = (RaceSaveState)this.levelState.view;
        if(this.playerHeadImage == null) {
            this.playerHeadImage = GameContext.getCachedResource(this.levelState.player.kartDef.imagePath);
        }

        // The opponent portrait comes from the kart at the story index, or from kart 1 when
        // useAltOpponent is set. Both portraits are loaded only once.
        if(this.otherPlayerHeadImage == null) {
            byte opponentIndex = saveData.getStoryFlags();
            ObjectDef opponent;
            if(RaceSaveState.useAltOpponent) {
                opponent = saveData.karts[1];
            } else {
                opponent = saveData.karts[opponentIndex];
            }

            if(opponent != null) {
                this.otherPlayerHeadImage = GameContext.getCachedResource(opponent.imagePath);
            }
        }

        if(this.textTimer == null) {
            this.textTimer = this.levelState.createTimer();
        }

        if(this.otherPlayerHeadTile != null) {
            this.otherPlayerHeadTile.model = this.otherPlayerHeadImage;
        }

        if(this.playerHeadTile != null) {
            this.playerHeadTile.model = this.playerHeadImage;
        }

        // The text timer restarts so the first character appears a full interval after the story
        // opens.
        if(this.textTimer != null) {
            this.textTimer.reset();
        }

        // With storyReset set, the intro text shows first, with the player's kart title filling
        // the name placeholders. Otherwise the opponent's dialogue starts at once.
        if(RaceSaveState.storyReset) {
            this.storyPhase = 1;
            if(this.storyComposite != null && !this.storyComposite.visible) {
                this.storyComposite.visible = true;
            }

            if(this.storyIntroductionText != null) {
                this.storyIntroductionText.visible = true;
            }

            this.nameChars = this.levelState.player.kartDef.title.toCharArray();
            this.startText(this.storyIntroductionText);
        } else {
            this.startDialogue();
        }

        this.suspended = false;
    }

    /**
     * Shows the HUD and starts the countdown unless one is already running. A second call during
     * the countdown leaves the timer alone. Any tips left over are stopped.
     */
    public final void onShow() {
        this.tipsActive = false;
        this.hudHidden = false;
        this.suspended = false;
        if(!this.countdownStarted) {
            this.raceStarted = false;
            this.countdownStarted = true;
            this.timer.reset();
        }
    }

    /**
     * Opens the dialogue with the opponent's line. onTick switches to the player's line later.
     */
    private void startDialogue() {
        this.storyPhase = 2;
        if(this.storyComposite != null && !this.storyComposite.visible) {
            this.storyComposite.visible = true;
        }

        if(this.otherPlayerTalkText != null) {
            this.otherPlayerTalkText.visible = true;
        }

        this.talkStep = 0;
        this.startText(this.otherPlayerTalkText);
    }

    /**
     * Drops every widget, image and timer reference and unregisters the purchase screen.
     * levelState and timer are cleared, so onInit and bindWidgets must run again before onTick,
     * onShow or the countdown.
     */
    public final void reset() {
        super.reset();
        this.timeNumImage = null;
        this.rankingNumImage = null;
        this.powerBarImage = null;
        this.startLight = null;
        this.startLight1 = null;
        this.startLight2 = null;
        this.startLight3 = null;
        this.startLight4 = null;
        this.levelState = null;
        this.timer = null;
        this.textTimer = null;
        if(this.itemIcons != null) {
            for(int i = 0; i < this.itemIcons.length; ++i) {
                this.itemIcons[i] = null;
            }

            this.itemIcons = null;
        }

        this.nameChars = null;
        this.storyComposite = null;
        this.storyIntroductionText = null;
        this.otherPlayerTalkText = null;
        this.playerTalkText = null;
        this.playerHeadTile = null;
        this.otherPlayerHeadTile = null;
        this.playerHeadImage = null;
        this.otherPlayerHeadImage = null;
        this.itemWidget = null;
        this.lastLapWidget = null;
        this.secondLapWidget = null;
        this.replayLapWidget = null;
        this.textChars = null;
        if(this.studyTitleChars != null) {
            for(int i = 0; i < this.studyTitleChars.length; ++i) {
                this.studyTitleChars[i] = null;
            }

            this.studyTitleChars = null;
        }

        if(this.tipStates != null) {
            for(int i = 0; i < this.tipStates.length; ++i) {
                if(this.tipStates[i] != null) {
                    this.tipStates[i].widget = null;
                    this.tipStates[i] = null;
                }
            }
        }

        // The itemWords array is emptied but kept. bindWidgets allocates a new one anyway.
        if(this.itemWords != null) {
            for(int i = 0; i < this.itemWords.length; ++i) {
                this.itemWords[i] = null;
            }
        }

        this.dirTips = null;
        this.itemGetWord = null;
        if(this.tipWidgets != null) {
            for(int i = 0; i < this.tipWidgets.length; ++i) {
                this.tipWidgets[i] = null;
            }

            this.tipWidgets = null;
        }

        this.timeNumRect = null;
        this.rankingNumRect = null;
        this.powerBarRect = null;
        this.speedStep1 = null;
        this.speedStep2 = null;
        this.speedStep3 = null;
        this.speedStep4 = null;
        this.speedStep5 = null;
        this.textFont = null;
        this.trainAlert = null;
        this.alertOneChar = null;
        this.alertTwoChar = null;
        this.alertThreeChar = null;
        if(this.smsPurchaseScreen != null) {
            this.smsPurchaseScreen.hide();
            this.smsPurchaseScreen.unregister();
            this.smsPurchaseScreen = null;
        }

        super.reset();
    }

    /**
     * Suspending makes onTick return at once, which freezes HUD updates (and holds the
     * countdown) while the training overlay is open.
     */
    public final void openTraining(byte mode) {
        this.suspended = true;
        // The training menu opens only once progressScreen reports done. Before that, the call
        // only suspends the HUD.
        if(this.progressScreen.isDone()) {
            TrainScreen menu;
            if((menu = (TrainScreen)this.pauseMenu) != null) {
                menu.register();
                menu.onResume();
                menu.setMode(mode);
            }

            if(this.trainAlert != null) {
                this.trainAlert.visible = false;
            }
        }
    }

    /**
     * Starts the training of the given type and shows the HUD and alert. The alert's second child
     * gets the glyph for type 0, 1 or 2. Any other type leaves the glyph unchanged.
     */
    public final void showAlert(byte type) {
        this.levelState.training.start(type);
        this.onResume();
        if(this.trainAlert != null) {
            this.trainAlert.visible = true;
            RenderableSprite digit;
            if((digit = (RenderableSprite)((ChildGroup)this.trainAlert.child).children[1]) != null) {
                if(type == 0) {
                    digit.sprite = this.alertOneChar;
                    return;
                }

                if(type == 1) {
                    digit.sprite = this.alertTwoChar;
                    return;
                }

                if(type == 2) {
                    digit.sprite = this.alertThreeChar;
                }
            }
        }
    }

    /**
     * Returns the race time onTick last copied. It stops changing once the player crosses the
     * finish.
     */
    public final long getTime() {
        return this.timeMillis;
    }
}
