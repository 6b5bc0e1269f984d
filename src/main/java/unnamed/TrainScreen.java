/*
 * Runs the overlays shown over a race: a pause list, a results view, and a training flow. The
 * results view counts experience up and then lets the player spend stat points. The training flow
 * has a menu, item pages and drift lesson pages. Widgets and sprites are looked up by hashed
 * string keys on first use and cached in fields until reset clears them. onShow, showResults and
 * setMode choose the overlay and set screenState; onTick then reads keys each frame and steps that
 * state, while paintSelf draws the tiles, digits and stat bars for the same state. Point spending
 * edits the player's kartDef through adjustStat and is saved when the player confirms or backs out
 * of the results.
 */
package unnamed;

/**
 * Drives three overlays on one screen: the pause list (pauseComposite), the results with stat
 * point allocation (overComposite) and training (trainComposite). onShow, showResults and setMode
 * each make one of them visible and hide the other two.
 */
public final class TrainScreen extends MenuScreen2 {

  /**
   * The list that up, down and confirm act on. onShow points it at the pause list and setMode at
   * the train menu, so buttonCount, selectedIndex and the highlight helpers all follow whichever
   * list was set last.
   */
  private ItemList menuList;
  private ContainerNode pauseComposite;
  private ContainerNode overComposite;
  private SceneNode continueButton;
  private SceneNode restartButton;
  private SceneNode backMenuButton;
  private SceneNode alertWidget;

  /**
   * Entry count of menuList and the wrap bound for moveUp and moveDown. It keeps its previous
   * value when the list or its children are missing.
   */
  private int buttonCount;
  /**
   * Backgrounds that unhighlightItem and highlightItem put on child 0 of a list entry's group.
   */
  private Spawn buttonBg;
  private Spawn buttonBgSelected;
  /**
   * Audio icons in selected and plain forms for sound on and off; updateAudioIcon picks one of the
   * four.
   */
  private Spawn offSelectedChar, onSelectedChar;
  private Spawn offChar, onChar;

  /**
   * moveUp and moveDown set previousIndex to the index held before the move, so onTick can
   * unhighlight it after the selection has moved.
   */
  private int selectedIndex, previousIndex;

  /**
   * Shared timer. The results count-up and the item page arrow animation both tick it, and onShow,
   * showResults and setMode reset it, so whichever flow is showing owns it.
   */
  private Stopwatch stopwatch;

  /**
   * Tile repeated over the screen by paintSelf in states 1 and 21. tileWidth and tileHeight are
   * its size and must be nonzero, because initWidgets divides by them.
   */
  private ImageAsset pauseBg;
  private int tileWidth, tileHeight;

  private ImageAsset yellowZeroNumTile;
  /**
   * Source x, y, width and height of the zero tile in the digit strip. Digit d is read d tile
   * widths to the right of it, so the strip holds the digits 0 to 9 side by side.
   */
  private int[] digitRects = new int[4];

  /**
   * Row marker in the point allocation view; onTick moves its y to the child y of the selected
   * carProPanel row.
   */
  private SceneNode arrowWidget;

  private WidgetGroup carProPanel;

  /**
   * Screen positions copied from placeholder widgets in showResults. A field left at 0 means its
   * widget was never found, and paintSelf tests for that on some of them.
   */
  private int rankingX, rankingY;
  private int draftCountX, draftCountY;
  private int itemCountX, itemCountY;
  private int expX, expY;
  private int levelX, levelY;
  private int totalExpX, totalExpY;
  private int proPointX, proPointY;
  /**
   * statRow is the selected row in carProPanel, and statRowCount is its child count, used as the
   * wrap bound for up and down.
   */
  private int statRow, statRowCount;
  private ImageAsset powerTile;
  /**
   * Source x, y, width and height of the full power bar. Each stat bar draws the left part of it,
   * statBarX pixels wide.
   */
  private int[] powerTileRect = new int[4];
  /**
   * proViewY1 to proViewY5 are the five bar rows, spaced one carProPanel.spacing apart.
   */
  private int proViewX, proViewY1, proViewY2, proViewY3, proViewY4, proViewY5;
  /**
   * Drawn widths of the five stat bars, set by showBars and adjustStat from the car's current stat
   * values.
   */
  private int statBarX0, statBarX1, statBarX2, statBarX3, statBarX4;

  /**
   * Screen size in pixels and the tile counts needed to cover it. They are set once, when pausebg
   * is first found.
   */
  private int screenWidthPx, screenHeightPx;
  private int tilesAcross, tilesDown;

  /**
   * Result sprites that showResults places on overComposite.child for results 3, 4 and 5.
   */
  private Spawn overWinChar;
  private Spawn overLoseChar;
  private Spawn overFinishChar;

  /**
   * screenState is the screen state read by onTick and paintSelf. subState steps the results flow:
   * 0 count-up, 1 point allocation, 2 pending action. pendingAction is 100 for exit, 101 for
   * the next race and 102 for a restart.
   */
  private byte screenState, subState, pendingAction;

  /**
   * game comes from the registry's graph and controller from game.hud. Both are kept until reset
   * nulls them.
   */
  private LevelState game;
  private RaceHud controller;

  /**
   * Guards initWidgets, so that onShow, showResults and setMode run it at most once between
   * resets.
   */
  private boolean widgetsLoaded = false;

  private ContainerNode trainComposite;
  private ContainerNode trainBoardComposite;
  /**
   * Texts for the item pages, indexed by itemIndex. itemCount fixes the array size at eight.
   */
  private String[] itemTrainTexts;
  /**
   * Drift lesson texts. startTraining chooses one by trainSubMode and trainMode, and
   * handleTrainInput sets driftText2 and driftText3 directly.
   */
  private String driftText1, driftText2, driftText3, driftText4, driftText5, driftText6;

  private BorderedPanel backGround;
  private BorderedPanel driftTextBoard;
  private PagedTextBox itemTextBoard;
  private ContainerNode trainControlBoard;
  private ContainerNode trainButtons;
  /**
   * Child count of trainControlBoard. The last child is the control shown on the item pages.
   */
  private int trainControlCount;
  /**
   * Number of item pages. It sizes itemTrainTexts and is the wrap bound for up and down in state
   * 22.
   */
  private int itemCount = 8;
  private int itemIndex;
  /**
   * Child count of itemTextBoard's group. Children 0 and 1 are the bobbing arrows and child 2 is
   * the item icon; each is used only when the count reaches it.
   */
  private int itemTextCount;
  /**
   * Rest offsets of the two arrows, recorded when itemTextBoard is first found and restored by
   * animateItemText.
   */
  private int firstArrowY, secondArrowY;
  /**
   * trainMode is the drift lesson page that startTraining and handleTrainInput step through.
   * trainSubMode is the page kind: 0 for the lesson, and 1, 2 and 3 as set by setMode modes 15, 16
   * and 17.
   */
  private byte trainMode;
  private byte trainSubMode;

  /**
   * Loads the shared sprites and the three overlays, hiding all of them. widgetsLoaded is set even
   * when lookups fail, so missing entries are not retried until reset.
   */
  private void initWidgets() {
    // The cast requires the registry's current graph to be a LevelState. A null graph leaves game
    // null and controller unset.
    game = (LevelState) ObjectRegistry.instance.graph;

    // controller is filled only while it is unset, so a hud taken from an earlier game stays until
    // reset nulls it.
    if (controller == null && game != null)
      controller = game.hud;

    if (stopwatch == null)
      stopwatch = new Stopwatch();

    if (buttonBg == null)
      buttonBg = (Spawn) getEntry("buttonbg".hashCode());

    if (buttonBgSelected == null)
      buttonBgSelected = (Spawn) getEntry("buttonbgSelected".hashCode());

    // Each overlay is looked up once and then hidden; the caller shows the one it wants
    // afterwards.
    if (pauseComposite == null) {
      pauseComposite = (ContainerNode) findChildById("pauseGame".hashCode());
    }

    if (pauseComposite != null)
      pauseComposite.visible = false;

    if (overComposite == null) {
      overComposite = (ContainerNode) findChildById("overGame".hashCode());
    }
    if (overComposite != null)
      overComposite.visible = false;

    if (trainComposite == null)
      trainComposite = (ContainerNode) findChildById("trainComposite".hashCode());

    if (trainComposite != null)
      trainComposite.visible = false;

    // pausebg is resolved only once. If the entry is missing, the tile counts stay 0 and paintSelf
    // draws no background.
    if (pauseBg == null) {
      Spawn spawn = (Spawn) getEntry("pausebg".hashCode());
      if (spawn != null) {
        pauseBg = spawn.model;
        tileWidth = spawn.width;
        tileHeight = spawn.height;

        screenWidthPx = GameContext.screenWidth;
        screenHeightPx = GameContext.screenHeight;

        // Ceiling division, so a partial tile covers the last strip. With a width of 240 and tiles
        // 64 wide, 240 % 64 = 48, which gives 240 / 64 + 1 = 4 tiles.
        tilesAcross = screenWidthPx % tileWidth != 0 ? (screenWidthPx / tileWidth + 1) : (screenWidthPx / tileWidth);
        tilesDown = screenHeightPx % tileHeight != 0 ? (screenHeightPx / tileHeight + 1) : (screenHeightPx / tileHeight);
      }
    }

    widgetsLoaded = true;
  }

  @Override
  protected void onShow() {
    // super.onShow runs first; the pause overlay is made visible after it.
    super.onShow();

    if (!widgetsLoaded)
      initWidgets();

    // The four audio icons are loaded here rather than in initWidgets, so each call retries any
    // that are still null.
    if (offSelectedChar == null)
      offSelectedChar = (Spawn) getEntry("offSelectedChar".hashCode());
    if (onSelectedChar == null)
      onSelectedChar = (Spawn) getEntry("onSelectedChar".hashCode());
    if (offChar == null)
      offChar = (Spawn) getEntry("offChar".hashCode());
    if (onChar == null)
      onChar = (Spawn) getEntry("onChar".hashCode());

    // Everything in this block depends on pauseComposite. Without it, menuList keeps its previous
    // value and no overlay visibility changes.
    if (pauseComposite != null) {
      menuList = (ItemList) pauseComposite.findChildById("pauseButtonList".hashCode());
      if (menuList != null && menuList.children != null) {
        // buttonCount comes from the pause list, so up and down wrap over its entries.
        buttonCount = menuList.children.size();
      }

      // The audio icon starts in its plain form. onTick switches it to the selected form only
      // while the selection is on the audio entry.
      if (RaceSaveState.hasBgm)
        updateAudioIcon(false);

      if (pauseComposite != null)
        pauseComposite.visible = true;

      if (overComposite != null)
        overComposite.visible = false;

      if (trainComposite != null)
        trainComposite.visible = false;
    }

    // Selection restarts at the first entry and highlights it. highlightItem dereferences
    // menuList, so pauseComposite and its list must exist by this point.
    selectedIndex = 0;
    highlightItem(selectedIndex);

    // State 1 makes onTick run the pause list and makes paintSelf tile the pause background.
    screenState = 1;

    if (stopwatch != null)
      stopwatch.reset();
  }

  /**
   * Opens the results overlay. result selects the state: 3, 4 and 5 put overWinChar, overLoseChar
   * and overFinishChar on overComposite.child, while 2 and 6 clear it. It needs overComposite and
   * game to be set. Buttons, arrow and panel end up hidden, and only the alert shows during the
   * count-up.
   */
  @Override
  protected void showResults(byte result) {
    // The child lookups below call overComposite directly, so initWidgets must have found it.
    super.showResults(result);

    if (!widgetsLoaded)
      initWidgets();

    // Digit and power tiles are cached on the first call, together with their source rectangles.
    if (yellowZeroNumTile == null) {
      Spawn spawn = (Spawn) getEntry("yellowZeroNumTile".hashCode());
      if (spawn != null) {
        yellowZeroNumTile = spawn.model;
        digitRects[0] = spawn.x;
        digitRects[1] = spawn.y;
        digitRects[2] = spawn.width;
        digitRects[3] = spawn.height;
      }
    }

    if (powerTile == null) {
      Spawn spawn = (Spawn) getEntry("powerTile".hashCode());
      if (spawn != null) {
        powerTile = spawn.model;
        powerTileRect[0] = spawn.x;
        powerTileRect[1] = spawn.y;
        powerTileRect[2] = spawn.width;
        powerTileRect[3] = spawn.height;
      }
    }

    // Each control is looked up once and hidden. The count-up keeps them hidden, and onTick shows
    // them when point allocation starts.
    if (alertWidget == null) {
      alertWidget = overComposite.findChildById("alertWidget".hashCode());
    }

    if (alertWidget != null)
      alertWidget.visible = false;

    if (continueButton == null) {
      continueButton = overComposite.findChildById("continueButton".hashCode());
    }

    if (continueButton != null)
      continueButton.visible = false;

    if (restartButton == null) {
      restartButton = overComposite.findChildById("restartButton".hashCode());
    }

    if (restartButton != null)
      restartButton.visible = false;

    if (backMenuButton == null) {
      backMenuButton = overComposite.findChildById("backMenuButton".hashCode());
    }

    if (backMenuButton != null)
      backMenuButton.visible = false;

    if (arrowWidget == null) {
      arrowWidget = overComposite.findChildById("arrowWidget".hashCode());
    }

    if (arrowWidget != null)
      arrowWidget.visible = false;

    if (carProPanel == null) {
      carProPanel = (WidgetGroup) overComposite.findChildById("carProPanel".hashCode());
      if (carProPanel != null) {
        // statRowCount is taken only when carProPanel is first found.
        statRowCount = carProPanel.children.size();
      }
    }

    if (carProPanel != null)
      carProPanel.visible = false;

    OptionalDataRecord widget;

    // Placeholder positions are read again on every call. A missing widget leaves the previous or
    // default value in place.
    widget = overComposite.findChildById("rankingWidget".hashCode());
    if (widget != null) {
      rankingX = widget.x;
      rankingY = widget.y;
    }

    widget = overComposite.findChildById("draftCountWidget".hashCode());
    if (widget != null) {
      draftCountX = widget.x;
      draftCountY = widget.y;
    }

    widget = overComposite.findChildById("itemCountWidget".hashCode());
    if (widget != null) {
      itemCountX = widget.x;
      itemCountY = widget.y;
    }

    widget = overComposite.findChildById("expWidget".hashCode());
    if (widget != null) {
      expX = widget.x;
      expY = widget.y;
    }

    widget = overComposite.findChildById("levelWidget".hashCode());
    if (widget != null) {
      levelX = widget.x;
      levelY = widget.y;
    }

    widget = overComposite.findChildById("totalExpWidget".hashCode());
    if (widget != null) {
      totalExpX = widget.x;
      totalExpY = widget.y;
    }

    widget = overComposite.findChildById("proPointWidget".hashCode());
    if (widget != null) {
      proPointX = widget.x;
      proPointY = widget.y;
    }

    // Rows are stacked by carProPanel.spacing, so carProPanel must be set whenever proViewWidget
    // exists. With y 100 and spacing 12, the rows sit at 100, 112, 124, 136 and 148.
    widget = overComposite.findChildById("proViewWidget".hashCode());
    if (widget != null) {
      int rowSpacing = carProPanel.spacing;

      proViewX = widget.x;
      proViewY1 = widget.y;
      proViewY2 = widget.y + rowSpacing;
      proViewY3 = widget.y + rowSpacing * 2;
      proViewY4 = widget.y + rowSpacing * 3;
      proViewY5 = widget.y + rowSpacing * 4;
    }

    if (overWinChar == null)
      overWinChar = (Spawn) getEntry("overWinChar".hashCode());
    if (overLoseChar == null)
      overLoseChar = (Spawn) getEntry("overLoseChar".hashCode());
    if (overFinishChar == null)
      overFinishChar = (Spawn) getEntry("overFinishChar".hashCode());

    if (overComposite != null)
      overComposite.visible = true;

    if (pauseComposite != null)
      pauseComposite.visible = false;

    if (trainComposite != null)
      trainComposite.visible = false;

    // Any result other than 2 to 6 leaves screenState and the result sprite unchanged. Results 3
    // to 5 call updateButtons, which shows continueButton, but the visibility pass at the end
    // hides it again until the count-up ends.
    switch (result) {
      case 2:
        screenState = 2;
        RenderableSprite resultSprite = (RenderableSprite) overComposite.child;
        if (resultSprite != null)
          resultSprite.sprite = null;
        break;
      case 3:
        screenState = 3;

        resultSprite = (RenderableSprite) overComposite.child;
        if (resultSprite != null)
          resultSprite.sprite = overWinChar;

        updateButtons();
        break;
      case 4:
        screenState = 4;

        resultSprite = (RenderableSprite) overComposite.child;
        if (resultSprite != null)
          resultSprite.sprite = overLoseChar;

        updateButtons();
        break;
      case 5:
        screenState = 5;

        resultSprite = (RenderableSprite) overComposite.child;
        if (resultSprite != null)
          resultSprite.sprite = overFinishChar;

        updateButtons();
        break;
      case 6:
        screenState = 6;

        resultSprite = (RenderableSprite) overComposite.child;
        if (resultSprite != null)
          resultSprite.sprite = null;
        break;
    }

    // game must be set. A null player leaves the previous values in place, except scrollPos, which
    // restarts at 0.
    WindLevel player = game.player;

    scrollPos = 0;
    if (player != null) {
      // draftValue, rankValue and itemTrainCount are shown during the count-up. scrollMax is the
      // experience figure that the counter rises to.
      draftValue = (int) player.driftTotal;
      rankValue = player.rank;
      itemTrainCount = player.itemCount;
      scrollMax = (int) player.expGained;

      ObjectDef def = player.kartDef;
      // advance() runs before frameIndex, accumulated and elapsed are read, so the values shown
      // are the ones after it.
      def.advance();

      // levelValue, pointsLeft and expValue feed the allocation view. pointsLeft starts at the
      // stored count of unspent points.
      levelValue = def.frameIndex;
      pointsLeft = def.accumulated;
      expValue = def.elapsed;

      int levelIndex = levelValue;

      if (levelValue >= ObjectDef.tableSize)
        levelIndex = ObjectDef.tableSize - 1;

      // The thresholds index is clamped to the last entry: with tableSize 10, level 12 reads index
      // 9.
      expThreshold = ObjectDef.thresholds[levelIndex];
    }

    // Resetting the stopwatch and setting subState to 0 begins the count-up that onTick advances.
    stopwatch.reset();
    subState = 0;

    // Final visibility pass: every control is hidden and only the alert is shown during the
    // count-up.
    if (arrowWidget != null && arrowWidget.visible)
      arrowWidget.visible = false;

    if (carProPanel != null && carProPanel.visible)
      carProPanel.visible = false;

    if (continueButton != null && continueButton.visible)
      continueButton.visible = false;

    if (restartButton != null && restartButton.visible)
      restartButton.visible = false;

    if (backMenuButton != null && backMenuButton.visible)
      backMenuButton.visible = false;

    if (alertWidget != null && !alertWidget.visible)
      alertWidget.visible = true;
  }

  /**
   * Shows the training overlay, loads the train widgets and texts on first use, then opens the
   * page for mode. Mode 8 opens the train menu. Modes 15, 16 and 17 open a drift page with
   * trainSubMode 1, 2 and 3, reusing the current trainMode. Any other value leaves the overlay up
   * with both the menu and the board hidden. trainComposite must be set, since its children are
   * looked up directly.
   */
  public void setMode(byte mode) {
    if (!widgetsLoaded)
      initWidgets();

    // get list of menu for train mode
    menuList = (ItemList) trainComposite.findChildById("trainMenu".hashCode());
    // buttonCount now follows the train menu, which replaces the pause list as menuList.
    if (menuList != null && menuList.children != null) {
      buttonCount = menuList.children.size();
    }

    if (trainBoardComposite == null) {
      trainBoardComposite = (ContainerNode) trainComposite.findChildById("trainBoardComposite".hashCode());
    }

    // The texts are read once. Each of the eight keys must resolve to a LabelHeader entry, because
    // its label is read directly.
    if (itemTrainTexts == null) {
      itemTrainTexts = new String[itemCount];

      itemTrainTexts[0] = ((LabelHeader) getEntry("itemTrainText1".hashCode())).label;
      itemTrainTexts[1] = ((LabelHeader) getEntry("itemTrainText2".hashCode())).label;
      itemTrainTexts[2] = ((LabelHeader) getEntry("itemTrainText3".hashCode())).label;
      itemTrainTexts[3] = ((LabelHeader) getEntry("itemTrainText4".hashCode())).label;
      itemTrainTexts[4] = ((LabelHeader) getEntry("itemTrainText5".hashCode())).label;
      itemTrainTexts[5] = ((LabelHeader) getEntry("itemTrainText6".hashCode())).label;
      itemTrainTexts[6] = ((LabelHeader) getEntry("itemTrainText7".hashCode())).label;
      itemTrainTexts[7] = ((LabelHeader) getEntry("itemTrainText8".hashCode())).label;
    }

    // Each drift text is loaded only while its field is null, so a reload happens only after
    // reset.
    if (driftText1 == null) {
      driftText1 = ((LabelHeader) getEntry("driftTrainText1".hashCode())).label;
    }
    if (driftText2 == null) {
      driftText2 = ((LabelHeader) getEntry("driftTrainText2".hashCode())).label;
    }
    if (driftText3 == null) {
      driftText3 = ((LabelHeader) getEntry("driftTrainText3".hashCode())).label;
    }
    if (driftText4 == null) {
      driftText4 = ((LabelHeader) getEntry("driftTrainText4".hashCode())).label;
    }

    if (driftText5 == null) {
      driftText5 = ((LabelHeader) getEntry("driftTrainText5".hashCode())).label;
    }

    if (driftText6 == null) {
      driftText6 = ((LabelHeader) getEntry("driftTrainText6".hashCode())).label;
    }

    // Only the training overlay stays visible. The menu list inside it is hidden until
    // enterTrainMenu shows it.
    if (pauseComposite != null)
      pauseComposite.visible = false;

    if (overComposite != null)
      overComposite.visible = false;

    if (trainComposite != null)
      trainComposite.visible = true;

    if (menuList != null)
      menuList.visible = false;

    if (trainBoardComposite != null) {

      // Each panel gets its border style once, when first found. Both panels must exist under
      // trainBoardComposite, because setBorder is called on the lookup result.
      if (backGround == null) {
        backGround = (BorderedPanel) trainBoardComposite.findChildById("backGround".hashCode());
        backGround.setBorder(0, 0xFFFFFF, 0x86E6E4, false);
      }

      if (driftTextBoard == null) {
        driftTextBoard = (BorderedPanel) trainBoardComposite.findChildById("driftTextBoard".hashCode());
        driftTextBoard.setBorder(0, 0xD6DD7D, 0xE8F0C7, true);
      }

      if (trainButtons == null) {
        trainButtons = (ContainerNode) trainBoardComposite.findChildById("trainButtons".hashCode());
        trainButtons.visible = false;
      }

      // The item page board starts hidden. Its arrow rest offsets are recorded here, before
      // animateItemText moves them.
      if (itemTextBoard == null) {
        itemTextBoard = (PagedTextBox) trainBoardComposite.findChildById("itemTextBoard".hashCode());
        itemTextBoard.visible = false;

        ChildGroup group = (ChildGroup) itemTextBoard.child;
        itemTextCount = group.children.length;

        if (itemTextCount > 1) {
          firstArrowY = ((RenderableSprite) group.children[0]).offsetY;
          secondArrowY = ((RenderableSprite) group.children[1]).offsetY;
        }

      }

      // trainControlCount is read once; showTrainControl loops over that many children.
      if (trainControlBoard == null) {
        trainControlBoard = (ContainerNode) trainBoardComposite.findChildById("trainControlBoard".hashCode());
        trainControlCount = trainControlBoard.children.size();
      }

      // The board is hidden here; startTraining or the item page path in onTick shows it again.
      trainBoardComposite.visible = false;
    }

    if (mode == 8) {
      enterTrainMenu(0);

    } else if (mode == 15) {
      trainSubMode = 1;
      startTraining(trainMode);
    }

    else if (mode == 16) {
      trainSubMode = 2;
      startTraining(trainMode);

    }

    else if (mode == 17) {
      trainSubMode = 3;
      startTraining(trainMode);
    }

    // The stopwatch restarts, so the item arrow animation is timed from this point.
    stopwatch.reset();
  }

  /**
   * Shows the train menu in state 21 with the entry at index highlighted. It unhighlights nothing,
   * so the entry shown before must already be unhighlighted, as the confirm path in state 21 does
   * before it leaves.
   */
  private void enterTrainMenu(int index) {
    screenState = 21;

    if (menuList != null)
      menuList.visible = true;

    if (trainBoardComposite != null)
      trainBoardComposite.visible = false;

    selectedIndex = index;
    highlightItem(selectedIndex);
  }

  /**
   * Opens a drift page in state 23. It marks training as waiting, hides the menu and the item
   * board, shows the board, and then picks the text, control and buttons from trainSubMode and
   * trainMode. menuList, itemTextBoard and trainBoardComposite must already be loaded by setMode.
   * With sub-mode 0 and a trainMode outside 0 to 2, no branch matches and text stays null.
   */
  private void startTraining(byte trainMode) {
    game.training.markWaiting();

    screenState = 23;

    if (menuList.visible)
      menuList.visible = false;

    if (itemTextBoard.visible)
      itemTextBoard.visible = false;

    if (!trainBoardComposite.visible)
      trainBoardComposite.visible = true;

    if (driftTextBoard != null) {
      String text = null;
      // Sub-mode 1 shows the control for trainMode. It uses buttons 0 and 2 when trainMode is 2,
      // and buttons 0 and 1 otherwise.
      if (trainSubMode == 1) {
        text = driftText4;

        showTrainControl(trainMode);
        if (trainMode == 2)
          selectTrainButtons(0, 2);
        else
          selectTrainButtons(0, 1);
      } else if (trainSubMode == 0) {
        if (trainMode == 0) {
          text = driftText1;

          showTrainControl(trainMode);
          selectTrainButtons(0, 1);
        } else if (trainMode == 1) {
          text = driftText2;

          showTrainControl(trainMode);
          selectTrainButtons(0, 1);
        } else if (trainMode == 2) {
          text = driftText3;

          showTrainControl(trainMode);
          selectTrainButtons(0, 2);
        }
      } else if (trainSubMode == 2) {
        // Sub-modes 2 and 3 share control 3. They differ only in text and buttons: 3 and 1 for
        // sub-mode 2, or 4 and 2 for sub-mode 3.
        text = driftText5;

        showTrainControl((byte) 3);
        selectTrainButtons(3, 1);
      } else if (trainSubMode == 3) {
        text = driftText6;

        showTrainControl((byte) 3);
        selectTrainButtons(4, 2);
      }

      // setText runs once, with whichever text the branches picked.
      driftTextBoard.setText(text);
    }
  }

  /**
   * Shows continueButton and hides restartButton. showResults calls it for results 3 to 5.
   */
  private void updateButtons() {
    if (continueButton != null)
      continueButton.visible = true;
    if (restartButton != null)
      restartButton.visible = false;

  }

  @Override
  public void paintSelf(GraphicsWrapper g) {
    // Tiles drawn before super.paintSelf sit under the children. tilesAcross and tilesDown cover
    // the whole screen, so the last row and column can run past its edge.
    if (screenState == 1 || screenState == 21) {
      if (pauseBg != null) {
        for (int x = 0; x < tilesAcross; x++) {
          for (int y = 0; y < tilesDown; y++) {
            g.drawImage(pauseBg, x * tileWidth, y * tileHeight, 0);
          }
        }
      }
    }

    super.paintSelf(g);

    switch (screenState) {
      case 2:
      case 3:
      case 4:
      case 5:
      case 6: {
        // Results drawing runs only while overComposite is visible, so hiding the overlay in
        // onTick also stops the digits and bars.
        if (overComposite.visible) {

          // Count-up view: rank, drift total, the item count when it is positive, and the rising
          // experience figure scrollPos. expX and expY both at 0 means that widget was never
          // found.
          if (subState == 0) {
            if (yellowZeroNumTile != null) {
              drawDigits3(g, rankValue, rankingX, rankingY);
              drawDigits5(g, draftValue, draftCountX, draftCountY, true);
              if (itemTrainCount > 0)
                drawDigits3(g, itemTrainCount, itemCountX, itemCountY);

              if (expX != 0 || expY != 0) {
                drawDigits5(g, scrollPos, expX, expY, true);
              }
            }
          }

          else if (subState == 1) {
            if (yellowZeroNumTile != null) {
              if (totalExpX != 0 || totalExpY != 0) {
                // The current total is right-aligned in five columns. The threshold is drawn
                // left-aligned, 20 pixels right of screen centre, on the same line.
                drawDigits5(g, expValue, totalExpX, totalExpY, false);
                drawDigits5(g, expThreshold, GameContext.centerX + 20, totalExpY, true);
              }

              // proPointX at 0 marks a missing widget. The level is drawn in either case.
              if (proPointX != 0)
                drawDigits3(g, pointsLeft, proPointX, proPointY);
              drawDigits3(g, levelValue, levelX, levelY);
            }

            if (powerTile != null) {
              if (proViewX != 0) {
                // Each bar copies statBarX pixels of the power tile's width from its source
                // corner, so a lower stat shows a shorter bar.
                g.drawImageRegion(powerTile, powerTileRect[0], powerTileRect[1],
                    statBarX0, powerTileRect[3], 0, proViewX, proViewY1,
                    0);

                g.drawImageRegion(powerTile, powerTileRect[0], powerTileRect[1],
                    statBarX1, powerTileRect[3], 0, proViewX, proViewY2,
                    0);

                g.drawImageRegion(powerTile, powerTileRect[0], powerTileRect[1],
                    statBarX2, powerTileRect[3], 0, proViewX, proViewY3,
                    0);

                g.drawImageRegion(powerTile, powerTileRect[0], powerTileRect[1],
                    statBarX3, powerTileRect[3], 0, proViewX, proViewY4,
                    0);

                g.drawImageRegion(powerTile, powerTileRect[0], powerTileRect[1],
                    statBarX4, powerTileRect[3], 0, proViewX, proViewY5,
                    0);
              }
            }
          }
        }
      }
        ;
        break;

      case 21:
        break;

      case 23:
        // driftTextBoard's child is painted once more after super.paintSelf, so it lands over
        // anything the superclass drew.
        if (driftTextBoard != null) {
          driftTextBoard.paintChild(g);
        }
        break;

    }
  }

  /**
   * Draws num left-aligned at (px, py) without leading zeros, after clamping it to 0..999.
   * Example: 42 gives d0 0, d1 4 and d2 2, so tiles 4 and 2 go at px and px + w. A value of 0
   * draws a single 0 tile.
   */
  private void drawDigits3(GraphicsWrapper g, int num, int px, int py) {
    if (num < 0)
      num = 0;
    else {
      if (num >= 999)
        num = 999;
    }

    // Digit tile d sits d tile widths to the right of the zero tile, so srcX + d * tileWidth
    // selects it.
    int d0 = num / 100;
    int d1 = (num % 100) / 10;
    int d2 = (num % 100) % 10;

    int srcX = digitRects[0];
    int srcY = digitRects[1];
    int tileWidth = digitRects[2];
    int tileHeight = digitRects[3];

    if (d0 > 0) {
      g.drawImageRegion(yellowZeroNumTile, srcX + d0 * tileWidth, srcY, tileWidth,
          tileHeight, 0, px, py, 0);
      g.drawImageRegion(yellowZeroNumTile, srcX + d1 * tileWidth, srcY, tileWidth,
          tileHeight, 0, px + tileWidth, py, 0);
      g.drawImageRegion(yellowZeroNumTile, srcX + d2 * tileWidth, srcY, tileWidth,
          tileHeight, 0, px + tileWidth * 2, py, 0);

    } else {
      if (d1 > 0) {
        g.drawImageRegion(yellowZeroNumTile, srcX + d1 * tileWidth, srcY, tileWidth,
            tileHeight, 0, px, py, 0);
        g.drawImageRegion(yellowZeroNumTile, srcX + d2 * tileWidth, srcY, tileWidth,
            tileHeight, 0, px + tileWidth, py, 0);
      } else {
        g.drawImageRegion(yellowZeroNumTile, srcX + d2 * tileWidth, srcY, tileWidth,
            tileHeight, 0, px, py, 0);
      }
    }
  }

  /**
   * Draws num clamped to 0..99999 without leading zeros. With ex true the digits start at px; with
   * ex false they end in the fifth column, at px + 4w, so the number is right-aligned. Example,
   * 345: d2 3, d3 4, d4 5. With ex true they go at px, px + w and px + 2w, and the method returns.
   * With ex false, 3 and 4 go at px + 2w and px + 3w, and the shared call at the end draws 5.
   */
  private void drawDigits5(GraphicsWrapper g, int num, int px, int py, boolean ex) {
    if (num < 0)
      num = 0;
    else {
      if (num >= 99999)
        num = 99999;
    }

    int d0 = num / 10000;
    int d1 = (num % 10000) / 1000;
    int d2 = (num % 1000) / 100;
    int d3 = (num % 100) / 10;
    int d4 = (num % 100) % 10;

    int srcX = digitRects[0];
    int srcY = digitRects[1];
    int tileWidth = digitRects[2];
    int tileHeight = digitRects[3];

    // Five-digit values fill columns 0 to 3 here, and the shared final call adds d4 in column 4.
    if (d0 > 0) {
      g.drawImageRegion(yellowZeroNumTile, srcX + d0 * tileWidth, srcY, tileWidth,
          tileHeight, 0, px, py, 0);
      g.drawImageRegion(yellowZeroNumTile, srcX + d1 * tileWidth, srcY, tileWidth,
          tileHeight, 0, px + tileWidth, py, 0);
      g.drawImageRegion(yellowZeroNumTile, srcX + d2 * tileWidth, srcY, tileWidth,
          tileHeight, 0, px + tileWidth * 2, py, 0);
      g.drawImageRegion(yellowZeroNumTile, srcX + d3 * tileWidth, srcY, tileWidth,
          tileHeight, 0, px + tileWidth * 3, py, 0);
    } else {
      // Branches with ex true draw every digit themselves and return. Branches with ex false draw
      // all but the last digit and fall through to the final call.
      if (d1 > 0) {
        if (ex) {
          g.drawImageRegion(yellowZeroNumTile, srcX + d1 * tileWidth, srcY, tileWidth,
              tileHeight, 0, px, py, 0);
          g.drawImageRegion(yellowZeroNumTile, srcX + d2 * tileWidth, srcY, tileWidth,
              tileHeight, 0, px + tileWidth, py, 0);
          g.drawImageRegion(yellowZeroNumTile, srcX + d3 * tileWidth, srcY, tileWidth,
              tileHeight, 0, px + tileWidth * 2, py, 0);
          g.drawImageRegion(yellowZeroNumTile, srcX + d4 * tileWidth, srcY, tileWidth,
              tileHeight, 0, px + tileWidth * 3, py, 0);
          return;
        } else {
          g.drawImageRegion(yellowZeroNumTile, srcX + d1 * tileWidth, srcY, tileWidth,
              tileHeight, 0, px + tileWidth * 1, py, 0);
          g.drawImageRegion(yellowZeroNumTile, srcX + d2 * tileWidth, srcY, tileWidth,
              tileHeight, 0, px + tileWidth * 2, py, 0);
          g.drawImageRegion(yellowZeroNumTile, srcX + d3 * tileWidth, srcY, tileWidth,
              tileHeight, 0, px + tileWidth * 3, py, 0);
        }
      } else {
        if (d2 > 0) {
          if (ex) {
            g.drawImageRegion(yellowZeroNumTile, srcX + d2 * tileWidth, srcY, tileWidth,
                tileHeight, 0, px, py, 0);
            g.drawImageRegion(yellowZeroNumTile, srcX + d3 * tileWidth, srcY, tileWidth,
                tileHeight, 0, px + tileWidth, py, 0);
            g.drawImageRegion(yellowZeroNumTile, srcX + d4 * tileWidth, srcY, tileWidth,
                tileHeight, 0, px + tileWidth * 2, py, 0);
            return;
          } else {
            g.drawImageRegion(yellowZeroNumTile, srcX + d2 * tileWidth, srcY, tileWidth,
                tileHeight, 0, px + tileWidth * 2, py, 0);
            g.drawImageRegion(yellowZeroNumTile, srcX + d3 * tileWidth, srcY, tileWidth,
                tileHeight, 0, px + tileWidth * 3, py, 0);
          }
        } else {
          if (d3 > 0) {
            if (ex) {
              g.drawImageRegion(yellowZeroNumTile, srcX + d3 * tileWidth, srcY,
                  tileWidth, tileHeight, 0, px, py, 0);
              g.drawImageRegion(yellowZeroNumTile, srcX + d4 * tileWidth, srcY,
                  tileWidth, tileHeight, 0, px + tileWidth, py, 0);
              return;
            } else {
              g.drawImageRegion(yellowZeroNumTile, srcX + d3 * tileWidth, srcY,
                  tileWidth, tileHeight, 0, px + tileWidth * 3, py,
                  0);
            }
          } else {
            // Single digit: with ex false nothing is drawn here and the final call places it in
            // column 4, so 0 still draws one tile.
            if (ex) {
              g.drawImageRegion(yellowZeroNumTile, srcX + d4 * tileWidth, srcY,
                  tileWidth, tileHeight, 0, px, py, 0);
              return;
            }
          }
        }
      }
    }

    // Units digit for every path that did not return, drawn in column 4.
    g.drawImageRegion(yellowZeroNumTile, srcX + d4 * tileWidth, srcY, tileWidth,
        tileHeight, 0, px + tileWidth * 4, py, 0);
  }

  /**
   * Moves one point into (delta +1) or out of (delta -1) the stat row and returns whether
   * anything changed. Rows 2 and 3 use padBottom/curBottom and padRight/curRight, matching
   * showBars. Any index outside 0..4 returns false. For each row: points never go below 0, and
   * points may be taken back only while this screen's spent counter for the row is positive. A
   * point may be added only while the stat value is under 120; at exactly 120 only removal is
   * allowed.
   */
  private boolean adjustStat(int row, byte delta) {
    // All five cases follow the same pattern on a different pad and cur pair, so a rule change
    // must be made in every case. game.player and its kartDef must be set.
    ObjectDef def = game.player.kartDef;

    switch (row) {
      case 0: {
        // The byte cast wraps at 127, so adding to 127 gives -128 and the newPad >= 0 test rejects it.
        byte newPad = (byte) (def.padLeft + delta);

        // Example: padLeft 5 with delta +1 gives newPad 6. With curLeft at 100 the first branch
        // stores 6, stat0Spent rises by 1 and the bar is resized. With curLeft at 120 only delta
        // -1 passes. Above 120 neither branch runs, so the method returns false.
        if (newPad >= 0) {
          // Refunds are limited to points spent on this row since allocation began, so earlier
          // values cannot be taken back.
          if (stat0Spent <= 0 && delta < 0)
            return false;

          if (def.curLeft < 120) {
            def.padLeft = newPad;
            stat0Spent += delta;
            // setFrame runs before the bar is resized, so the width reads curLeft after the
            // point change.
            def.setFrame(def.frameIndex);
            // Maps the stat's 0..120 range onto 0..powerTileRect[2] pixels. With a bar 60 pixels
            // wide, a stat of 90 gives 45.
            statBarX0 = (int) VectorMath.mapLinearClamped(0, 0, 120, powerTileRect[2],
                def.curLeft);
            return true;
          } else if (def.curLeft == 120 && delta < 0) {
            def.padLeft = newPad;
            stat0Spent += delta;
            def.setFrame(def.frameIndex);
            statBarX0 = (int) VectorMath.mapLinearClamped(0, 0, 120, powerTileRect[2],
                def.curLeft);
            return true;
          }
        }
      }
        break;

      case 1: {
        byte newPad = (byte) (def.padTop + delta);

        if (newPad >= 0) {
          if (stat1Spent <= 0 && delta < 0)
            return false;

          if (def.curTop < 120) {
            def.padTop = newPad;
            stat1Spent += delta;
            def.setFrame(def.frameIndex);
            statBarX1 = (int) VectorMath.mapLinearClamped(0, 0, 120, powerTileRect[2],
                def.curTop);
            return true;
          } else if (def.curTop == 120 && delta < 0) {
            def.padTop = newPad;
            stat1Spent += delta;
            def.setFrame(def.frameIndex);
            statBarX1 = (int) VectorMath.mapLinearClamped(0, 0, 120, powerTileRect[2],
                def.curTop);
            return true;
          }
        }
      }
        break;

      case 2: {
        byte newPad = (byte) (def.padBottom + delta);
        if (newPad >= 0) {
          if (stat2Spent <= 0 && delta < 0)
            return false;

          if (def.curBottom < 120) {
            def.padBottom = newPad;
            stat2Spent += delta;
            def.setFrame(def.frameIndex);
            statBarX2 = (int) VectorMath.mapLinearClamped(0, 0, 120, powerTileRect[2],
                def.curBottom);
            return true;
          } else if (def.curBottom == 120 && delta < 0) {
            def.padBottom = newPad;
            stat2Spent += delta;
            def.setFrame(def.frameIndex);
            statBarX2 = (int) VectorMath.mapLinearClamped(0, 0, 120, powerTileRect[2],
                def.curBottom);
            return true;
          }
        }
      }
        break;

      case 3: {
        byte newPad = (byte) (def.padRight + delta);
        if (newPad >= 0) {
          if (stat3Spent <= 0 && delta < 0)
            return false;

          if (def.curRight < 120) {
            def.padRight = newPad;
            stat3Spent += delta;
            def.setFrame(def.frameIndex);
            statBarX3 = (int) VectorMath.mapLinearClamped(0, 0, 120, powerTileRect[2],
                def.curRight);
            return true;
          } else if (def.curRight == 120 && delta < 0) {
            def.padRight = newPad;
            stat3Spent += delta;
            def.setFrame(def.frameIndex);
            statBarX3 = (int) VectorMath.mapLinearClamped(0, 0, 120, powerTileRect[2],
                def.curRight);
            return true;
          }
        }
      }
        break;

      case 4: {
        byte newPad = (byte) (def.padOrigin + delta);
        if (newPad >= 0) {
          if (stat4Spent <= 0 && delta < 0)
            return false;

          if (def.curOrigin < 120) {
            def.padOrigin = newPad;
            stat4Spent += delta;
            def.setFrame(def.frameIndex);
            statBarX4 = (int) VectorMath.mapLinearClamped(0, 0, 120, powerTileRect[2],
                def.curOrigin);
            return true;
          } else if (def.curOrigin == 120 && delta < 0) {
            def.padOrigin = newPad;
            stat4Spent += delta;
            def.setFrame(def.frameIndex);
            statBarX4 = (int) VectorMath.mapLinearClamped(0, 0, 120, powerTileRect[2],
                def.curOrigin);
            return true;
          }
        }
      }
        break;
    }

    return false;
  }

  /**
   * Puts the selected background on child 0 of the entry's group and swaps the icon in child 1.
   * menuList must be set. A null entry, group or children array leaves the entry unchanged.
   */
  private void highlightItem(int index) {
    SizedEntry selected = (SizedEntry) menuList.getItem(index);

    if (selected != null) {
      ChildGroup group = (ChildGroup) selected.child;

      if (group != null && group.children != null) {

        RenderableSprite bg = (RenderableSprite) group.children[0];
        if (buttonBgSelected != null) {
          bg.sprite = buttonBgSelected;
        }

        if (group.children.length > 1) {
          RenderableSprite icon = (RenderableSprite) group.children[1];

          if (icon != null) {
            // The icon swap is a toggle. altIconId holds the key of the other icon, and each call
            // shows that icon while storing the key of the one it replaced. Calling this twice on
            // an item restores it. So every highlight here must be paired with exactly one
            // unhighlightItem call on the same item, or the icons drift out of step with the
            // backgrounds.
            Spawn altIcon = (Spawn) getEntry(selected.altIconId);
            if (altIcon != null) {
              selected.altIconId = icon.sprite.headerId;
              icon.sprite = altIcon;
            }

          }
        }
      }
    }
  }

  private void unhighlightItem(int index) {
    SizedEntry selected = (SizedEntry) menuList.getItem(index);

    if (selected != null) {
      ChildGroup group = (ChildGroup) selected.child;

      if (group != null && group.children != null) {

        RenderableSprite bg = (RenderableSprite) group.children[0];
        if (buttonBg != null) {
          bg.sprite = buttonBg;
        }

        if (group.children.length > 1) {
          RenderableSprite icon = (RenderableSprite) group.children[1];

          if (icon != null) {
            // This is the same toggle as in highlightItem; only the background differs. This
            // call undoes the icon swap made when the item was highlighted.
            Spawn altIcon = (Spawn) getEntry(selected.altIconId);
            if (altIcon != null) {
              selected.altIconId = icon.sprite.headerId;
              icon.sprite = altIcon;
            }

          }
        }
      }
    }
  }

  /**
   * Sets the audio entry's icon, child 2 of its group, to the on or off form from the current
   * sound state. on picks the selected variant, used while the audio entry is highlighted. Nothing
   * changes without menuList, the entry or a third child.
   */
  private void updateAudioIcon(boolean on) {
    boolean soundOn = GameApp.sound.isSoundOn();

    SceneNode audioControl;
    ChildGroup group;
    RenderableSprite icon;

    if (menuList != null) {
      audioControl = menuList.findChildById("audioControl".hashCode());

      if (audioControl != null) {

        group = (ChildGroup) audioControl.child;

        if (group != null && group.children != null) {

          if (group.children.length > 2) {
            icon = (RenderableSprite) group.children[2];

            if (icon != null) {

              if (on) {
                if (soundOn)
                  icon.sprite = onSelectedChar;
                else
                  icon.sprite = offSelectedChar;
              } else {
                if (soundOn)
                  icon.sprite = onChar;
                else
                  icon.sprite = offChar;
              }

            }
          }
        }
      }
    }
  }

  /**
   * Points added to each stat row since allocation began. onTick zeroes them when subState 1
   * starts, and adjustStat allows a refund only while the row's count is positive.
   */
  private byte stat0Spent = 0, stat1Spent = 0, stat2Spent = 0, stat3Spent = 0, stat4Spent = 0;

  @Override
  public boolean onTick() {
    // screenState values: 1 is the pause list, 2..6 the results, 21 the train menu, 22 the item pages
    // and 23 the training text. This method always returns true.
    switch (screenState) {
      case 1:
        // Pause list. Keys are cleared only when one of the handled groups matched; otherwise the
        // break leaves them for the next tick.
        if ((GameApp.keysPressed & LinkedPanel.upKeys) != 0) {
          moveUp();
          // The audio icon takes its selected form only while the audio entry is the selection.
          if (RaceSaveState.hasBgm) {
            SizedEntry selected = (SizedEntry) menuList.getItem(selectedIndex);

            if (selected.actionId == MenuScreen2.audioId)
              updateAudioIcon(true);
            else
              updateAudioIcon(false);
          }
          // Unhighlight runs before the highlight on the new index, so the icon toggle stays
          // paired. With a single entry both indices are 0 and the two icon swaps cancel, leaving
          // the selected background.
          unhighlightItem(previousIndex);
          highlightItem(selectedIndex);
        } else if ((GameApp.keysPressed & LinkedPanel.downKeys) != 0) {
          moveDown();
          if (RaceSaveState.hasBgm) {
            SizedEntry selected = (SizedEntry) menuList.getItem(selectedIndex);

            if (selected.actionId == MenuScreen2.audioId)
              updateAudioIcon(true);
            else
              updateAudioIcon(false);
          }

          unhighlightItem(previousIndex);
          highlightItem(selectedIndex);
        } else if ((GameApp.keysPressed & LinkedPanel.confirmKeys) != 0) {
          SizedEntry selected = (SizedEntry) menuList.getItem(selectedIndex);

          int id = 0;
          if (selected != null)
            id = selected.actionId;

          // Every action needs controller; without it a confirm does nothing except clear the
          // keys.
          if (controller != null) {
            if (id == MenuScreen2.continueId) {
              // The entry is unhighlighted before leaving, so its icon toggle is undone when the
              // list is shown again.
              unhighlightItem(selectedIndex);
              controller.onBack();
            } else if (id == MenuScreen2.restartId) {
              unhighlightItem(selectedIndex);
              controller.restartRace();
            } else if (id == MenuScreen2.audioId) {
              // Sound is toggled and the icon refreshed in its selected form, since the audio
              // entry stays highlighted.
              GameApp.sound.toggle();
              updateAudioIcon(true);
            } else if (id == MenuScreen2.goMainMenuId) {
              exitGame();
            }

            else if (id == MenuScreen2.quitGameId) {
              GameApp app = (GameApp) ObjectRegistry.instance;
              if (app != null)
                GameApp.quit();
            }
          }
        } else
          break;

        GameApp.clearKeys();
        break;

      case 2:
      case 3:
      case 4:
      case 5:
      case 6:

        // Count-up: scrollPos rises by 13 per tick until it reaches scrollMax or the time passes
        // scrollLimit - scrollThreshold (2000). It then snaps to scrollMax and the stopwatch
        // restarts. Once more than scrollThreshold (1000) has passed at the final value,
        // allocation begins.
        if (subState == 0) {
          if (stopwatch != null) {
            stopwatch.tick();

            int millis = (int) stopwatch.elapsed;

            // The snap catches an overshoot: scrollMax 20 gives 13 and then 26, and the next tick
            // sees 26 >= 20 and sets 20. A scrollMax of 0 is already equal, so only the 1000 wait
            // runs.
            if (scrollPos == scrollMax) {

              if (millis > scrollThreshold) {
                subState = 1;

                if (alertWidget != null && alertWidget.visible)
                  alertWidget.hide();

                if (backMenuButton != null && !backMenuButton.visible)
                  backMenuButton.show();

                // Results 2 and 6 offer restart; the others offer continue.
                if (screenState != 2 && screenState != 6) {
                  if (continueButton != null && !continueButton.visible)
                    continueButton.show();
                } else {
                  if (restartButton != null && !restartButton.visible)
                    restartButton.show();
                }

                statRow = 0;

                // The arrow is placed on carProPanel's first row, so carProPanel must exist
                // whenever arrowWidget does.
                if (arrowWidget != null) {
                  SceneNode rowNode = carProPanel.getItem(0);
                  arrowWidget.y = rowNode.child.y;
                  arrowWidget.show();
                }

                if (carProPanel != null && !carProPanel.visible)
                  carProPanel.show();

                // The spent counters restart here, so refunds are bounded by points spent in this
                // allocation.
                stat0Spent = 0;
                stat1Spent = 0;
                stat2Spent = 0;
                stat3Spent = 0;
                stat4Spent = 0;

                // The bars are sized from the car's values before any change is made.
                showBars();
              }
            } else {
              if (millis > (scrollLimit - scrollThreshold) || scrollPos >= scrollMax) {
                scrollPos = scrollMax;
                stopwatch.restart();

              } else {
                scrollPos += 13;
              }

            }
          }
        } else if (subState == 1) {

          if ((GameApp.keysPressed & LinkedPanel.confirmKeys) != 0) {
            // Unspent points are written back before saving, so the save holds the allocation made
            // here. A goes on to the next race or a restart; B exits.
            game.player.kartDef.accumulated = pointsLeft;
            ((RaceSaveState) ObjectRegistry.instance).saveKarts();
            game.saveStage();

            subState = 2;
            // States 2 and 6 restart rather than race on, matching the restart button they
            // were given. The stored action runs on the next call, through subState 2.
            if (screenState != 2 && screenState != 6) {
              pendingAction = 101;
            } else {
              pendingAction = 102;
            }

            GameApp.clearKeys();
          }

          else if ((GameApp.keysPressed & LinkedPanel.backKeys) != 0) {
            // Backing out saves the same way as confirming and stores action 100, exit.
            game.player.kartDef.accumulated = pointsLeft;
            ((RaceSaveState) ObjectRegistry.instance).saveKarts();
            game.saveStage();

            subState = 2;
            pendingAction = 100;

            GameApp.clearKeys();
          }

          else if ((GameApp.keysPressed & LinkedPanel.upKeys) != 0) {
            // Row selection wraps within the statRowCount entries of carProPanel.
            if (statRow > 0)
              statRow--;
            else
              statRow = statRowCount - 1;

            if (carProPanel != null) {
              SceneNode rowNode = carProPanel.getItem(statRow);

              if (rowNode != null) {
                arrowWidget.y = rowNode.child.y;
              }
            }

            GameApp.clearKeys();
          }

          else if ((GameApp.keysPressed & LinkedPanel.downKeys) != 0) {
            // Down wraps from the last row to row 0 and moves the arrow to that row's child y.
            if (statRow < statRowCount - 1)
              statRow++;
            else
              statRow = 0;

            if (carProPanel != null) {
              SceneNode rowNode = carProPanel.getItem(statRow);

              if (rowNode != null) {
                arrowWidget.y = rowNode.child.y;
              }
            }

            GameApp.clearKeys();
          }

          else if ((GameApp.keysPressed & LinkedPanel.leftKeys) != 0) {
            // pointsLeft is the count of unspent points. LEFT refunds a point, up to the stored
            // accumulated value; RIGHT spends one, down to 0. Example: with accumulated 3, two
            // RIGHT presses leave 1, and LEFT can bring it back to 3.
            int max = game.player.kartDef.accumulated;

            // The refund counts only if adjustStat accepted it; a rejected row leaves pointsLeft
            // unchanged.
            if (pointsLeft < max) {
              if (adjustStat(statRow, (byte) -1))
                pointsLeft++;
            } else
              pointsLeft = max;

            GameApp.clearKeys();
          }

          else if ((GameApp.keysPressed & LinkedPanel.rightKeys) != 0) {
            // Example: with pointsLeft 1 on a row at 119, RIGHT spends the point and leaves 0. A
            // further RIGHT finds pointsLeft at 0 and is ignored.
            if (pointsLeft > 0) {
              if (adjustStat(statRow, (byte) +1))
                pointsLeft--;
            } else
              pointsLeft = 0;

            GameApp.clearKeys();
          }
        } else if (subState == 2) {
          // Acts on the choice stored in subState 1; the exit path saves once more through
          // game.view.
          if (pendingAction == 100) {
            game.player.kartDef.accumulated = pointsLeft;
            ((RaceSaveState) game.view).saveKarts();
            hide();   // hidden like the other two actions leave it, so this runs once
            exitGame();
          } else if (pendingAction == 101) {
            // Without controller the overlay stays up and subState 2 repeats on every tick.
            if (controller != null) {
              overComposite.hide();
              controller.startNextRace();
            }
          } else if (pendingAction == 102) {
            if (controller != null) {
              overComposite.hide();
              controller.restartRace();
            }
          }
        }

        break;

      case 21:
        // Train menu: the same selection handling as the pause list, without the audio icon. Keys
        // are cleared only when handled.
        if ((GameApp.keysPressed & LinkedPanel.upKeys) != 0) {
          moveUp();
          unhighlightItem(previousIndex);
          highlightItem(selectedIndex);
        } else if ((GameApp.keysPressed & LinkedPanel.downKeys) != 0) {
          moveDown();
          unhighlightItem(previousIndex);
          highlightItem(selectedIndex);
        } else if ((GameApp.keysPressed & LinkedPanel.confirmKeys) != 0) {
          SizedEntry selected = (SizedEntry) menuList.getItem(selectedIndex);

          int id = 0;
          if (selected != null)
            id = selected.actionId;

          // The entry is unhighlighted before any action, so enterTrainMenu can highlight again on
          // return.
          unhighlightItem(selectedIndex);

          if (id == draftTrainHash) {
            // switch (draft) train
            trainSubMode = 0;
            trainMode = 0;
            startTraining(trainMode);
          } else if (id == itemTrainIntrHash) {
            // switch to item train
            game.training.markDone();
            screenState = 22;

            if (menuList != null)
              menuList.hide();

            if (trainBoardComposite != null)
              trainBoardComposite.show();

            // Item pages show the last control child and only train button 2, since -1 matches no
            // button index.
            showTrainControl((byte) (trainControlCount - 1));
            itemIndex = 0;

            showItemText(itemIndex);
            selectTrainButtons(-1, 2);
          } else if (id == exitTrainHash) {
            // This path needs controller when trainFlag is set.
            if (RaceSaveState.trainFlag)
              controller.startSavedRace();
            else
              exitGame();
          }
        } else
          break;

        GameApp.clearKeys();

        break;

      case 22:
        // The arrows animate on every tick, whatever the input.
        animateItemText();

        // Up and down wrap over the itemCount pages, and each move rewrites the page text and
        // icon. Back returns to the train menu with index 1 highlighted.
        if ((GameApp.keysPressed & LinkedPanel.upKeys) != 0) {
          if (itemIndex > 0)
            itemIndex--;
          else
            itemIndex = itemCount - 1;

          showItemText(itemIndex);

          GameApp.clearKeys();
        } else if ((GameApp.keysPressed & LinkedPanel.downKeys) != 0) {
          if (itemIndex < itemCount - 1)
            itemIndex++;
          else
            itemIndex = 0;

          showItemText(itemIndex);

          GameApp.clearKeys();
        } else if ((GameApp.keysPressed & LinkedPanel.backKeys) != 0) {
          // scroll back to previous list
          enterTrainMenu(1);
          GameApp.clearKeys();
        }
        break;
      case 23:
        handleTrainInput();
        break;

    }
    return true;
  }

  // sizes the stat bars from the car's current stat values
  private void showBars() {
    // Rows 2 and 3 take curBottom and curRight, the same swap adjustStat uses, so each bar
    // follows the row it edits.
    ObjectDef def = game.player.kartDef;
    // setFrame runs first, so the cur values are current. Each bar uses the same 0..120 mapping as
    // adjustStat.
    if (def != null) {
      def.setFrame(def.frameIndex);
      statBarX0 = (int) VectorMath.mapLinearClamped(0, 0, 120, powerTileRect[2], def.curLeft);
      statBarX1 = (int) VectorMath.mapLinearClamped(0, 0, 120, powerTileRect[2], def.curTop);
      statBarX2 = (int) VectorMath.mapLinearClamped(0, 0, 120, powerTileRect[2], def.curBottom);
      statBarX3 = (int) VectorMath.mapLinearClamped(0, 0, 120, powerTileRect[2], def.curRight);
      statBarX4 = (int) VectorMath.mapLinearClamped(0, 0, 120, powerTileRect[2], def.curOrigin);
    }
  }

  /**
   * Wraps from the first entry to the last. Example: with buttonCount 4, index 0 moves to 3.
   */
  private void moveUp() {
    previousIndex = selectedIndex;

    if (selectedIndex > 0) {
      selectedIndex--;
    } else {
      selectedIndex = buttonCount - 1;
    }
  }

  /**
   * Wraps from the last entry to the first. Example: with buttonCount 4, index 3 moves to 0.
   */
  private void moveDown() {
    previousIndex = selectedIndex;

    if (selectedIndex < buttonCount - 1) {
      selectedIndex++;
    } else {
      selectedIndex = 0;
    }
  }

  /**
   * Shows only the control child whose index equals selection and hides the rest. A selection
   * outside 0..trainControlCount - 1 hides them all.
   */
  private void showTrainControl(byte selection) {
    if (trainControlBoard == null)
      return;

    for (int i = 0; i < trainControlCount; i++) {
      SceneNode node = (SceneNode) trainControlBoard.children.elementAt(i);

      if (i == selection) {
        if (!node.visible)
          node.visible = true;
      } else {
        if (node.visible)
          node.visible = false;
      }
    }
  }

  /**
   * Shows the train button container and only the buttons at i0 and i1. Passing -1 or equal
   * indices shows a single button.
   */
  private void selectTrainButtons(int i0, int i1) {
    if (trainButtons == null)
      return;

    int count = trainButtons.children.size();

    if (!trainButtons.visible)
      trainButtons.visible = true;

    for (int i = 0; i < count; i++) {
      SceneNode node = (SceneNode) trainButtons.children.elementAt(i);

      if (i == i0 || i == i1) {
        if (!node.visible)
          node.visible = true;
      } else {
        if (node.visible)
          node.visible = false;
      }
    }
  }

  /**
   * Writes the page text and, when the group has a third child, sets that child to
   * controller.itemIcons[index]. index must lie within 0..itemCount - 1.
   */
  private void showItemText(int index) {
    if (itemTextBoard == null)
      return;

    if (!itemTextBoard.visible)
      itemTextBoard.visible = true;

    itemTextBoard.setText(itemTrainTexts[index]);
    ChildGroup group = (ChildGroup) itemTextBoard.child;

    RenderableSprite icon;
    if (itemTextCount > 2) {
      icon = (RenderableSprite) group.children[2];

      if (icon != null) {
        icon.sprite = controller.itemIcons[index];
      }
    }
  }

  /**
   * After more than 400 stopwatch units, toggles the first two children between their rest values
   * and one step outward (firstArrowY - 1, secondArrowY + 1). From rest it steps out, and the next
   * toggle returns.
   */
  private void animateItemText() {

    if (itemTextBoard == null)
      return;

    if (!itemTextBoard.visible)
      itemTextBoard.visible = true;

    stopwatch.tick();
    if (stopwatch.elapsed > 400) {
      ChildGroup group = (ChildGroup) itemTextBoard.child;

      RenderableSprite firstArrow, secondArrow;
      if (itemTextCount > 1) {
        firstArrow = (RenderableSprite) group.children[0];
        secondArrow = (RenderableSprite) group.children[1];

        if (firstArrow != null) {
          if (firstArrow.offsetY < firstArrowY) {
            firstArrow.offsetY = firstArrowY;
            secondArrow.offsetY = secondArrowY;
          } else {
            firstArrow.offsetY = firstArrowY - 1;
            secondArrow.offsetY = secondArrowY + 1;
          }
        }
      }

      // Resetting after each toggle means the arrows flip once per 400 elapsed units.
      stopwatch.reset();
    }
  }

  /**
   * Reads keysPressed with the raw masks 1 and 2. On mask 1, sub-modes 1 and 2 return to the
   * sub-mode 0 page and sub-mode 0 passes trainMode to controller.showAlert. Sub-mode 3 starts
   * the saved race when trainFlag is set and otherwise returns to the menu.
   */
  private void handleTrainInput() {
    if ((GameApp.keysPressed & 1) != 0) {
      if (trainSubMode == 1) {
        trainSubMode = 0;
        startTraining(trainMode);
      } else if (trainSubMode == 0) {
        controller.showAlert(trainMode);
      } else if (trainSubMode == 2) {
        trainSubMode = 0;
        startTraining(trainMode);
      } else if (trainSubMode == 3) {
        if (RaceSaveState.trainFlag)
          controller.startSavedRace();
        else
          enterTrainMenu(0);
      }

      // Clearing keysPressed consumes the press for any later check of it.
      GameApp.keysPressed = 0;
    } else if ((GameApp.keysPressed & 2) != 0) {
      // In sub-mode 2, mask 2 moves to the next lesson page with sub-mode 0. Sub-modes 0 and 1
      // step trainMode from 0 to 1 to 2 and then back to the menu, keeping trainSubMode as it is.
      if (trainSubMode == 3) {
        enterTrainMenu(0);
      } else if (trainSubMode == 2) {

        trainMode++;
        trainSubMode = 0;
        startTraining(trainMode);
      }

      else if (trainMode == 0) {
        trainMode = 1;

        showTrainControl(trainMode);
        driftTextBoard.setText(driftText2);
        selectTrainButtons(0, 1);
      } else if (trainMode == 1) {
        trainMode = 2;

        showTrainControl(trainMode);
        driftTextBoard.setText(driftText3);
        selectTrainButtons(0, 2);
      } else if (trainMode == 2) {
        enterTrainMenu(0);
      }

      GameApp.keysPressed = 0;
    }
  }

  private static void exitGame() {
    GameApp app = (GameApp) ObjectRegistry.instance;
    if (app != null) {
      // The race stops stepping first (state 11 only draws): returnToMainMenu clears the registry's graph,
      // which the karts read each step until the race screen is torn down a frame later.
      app.graph.setState(11);
      app.returnToMainMenu();
    }
  }

  /**
   * Drops cached widgets and sprites and clears widgetsLoaded, so the next use reloads them.
   * super.reset runs last.
   */
  @Override
  public void reset() {
    menuList = null;
    buttonBg = null;
    buttonBgSelected = null;
    offSelectedChar = null;
    onSelectedChar = null;
    offChar = null;
    onChar = null;
    stopwatch = null;
    pauseBg = null;
    yellowZeroNumTile = null;
    arrowWidget = null;
    carProPanel = null;
    powerTile = null;
    controller = null;
    backMenuButton = null;
    alertWidget = null;
    overFinishChar = null;
    overLoseChar = null;
    overWinChar = null;
    restartButton = null;
    continueButton = null;
    overComposite = null;
    pauseComposite = null;
    game = null;
    widgetsLoaded = false;
    trainComposite = null;
    trainBoardComposite = null;
    backGround = null;
    driftTextBoard = null;
    trainControlBoard = null;
    trainButtons = null;
    itemTextBoard = null;
    itemTrainTexts = null;

    driftText1 = null;
    driftText2 = null;
    driftText3 = null;
    driftText4 = null;
    driftText5 = null;
    driftText6 = null;

    super.reset();
  }

  /**
   * Values the results view draws. scrollPos is the counting experience figure and scrollMax is
   * its target.
   */
  private int rankValue, draftValue, itemTrainCount, scrollPos;
  private int levelValue, pointsLeft, expThreshold, expValue, scrollMax;
  /**
   * Count-up timing in stopwatch units. The climb is cut short after scrollLimit -
   * scrollThreshold, and the final value holds for scrollThreshold before allocation opens.
   */
  private int scrollLimit = 3000;
  private int scrollThreshold = 1000;
  /**
   * Compared with the selected train menu entry's actionId in state 21.
   */
  private final static int draftTrainHash = "draftTrain".hashCode(),
      itemTrainIntrHash = "itemTrainIntr".hashCode(), exitTrainHash = "exitTrain".hashCode();

}
