/*
 * Runs the game's front-end menus as a state machine keyed on menuState. In states below 100,
 * onTick reads the pressed-key bits for the current screen. To change screens it starts a tile
 * transition into a state from 101 to 115, and once the transition finishes a leave or enter
 * method selects the next container and starts the opposite transition. Every list screen shares
 * one buttonList and selectedIndex pair, and swapButtonIcon marks the highlighted entry, while
 * gameMode, playerCar and trackId collect the race choice that onClose hands to RaceSaveState.
 * paintSelf draws the background, drifting clouds, the help/about backdrop and the car power bars
 * around the container content, and onOpen must run before ticking because it fetches the shared
 * RaceSaveState and its transition.
 */
package unnamed;

public final class MenuScreen extends MainMenu {
    /**
     * Hashes of fixed strings, computed in the static block and compared with button actionId
     * values or used as container ids. storyModeButtonHash and storyModeHash hash the same string,
     * as do settingGameButtonHash and settingGameHash, so each pair holds equal values.
     */
    private static final int freeModeHash;
    private static final int storyModeButtonHash;
    private static final int aloneModeHash;
    private static final int practiceModeHash;
    private static final int newGameHash;
    private static final int continueGameHash;
    private static final int gameHelpHash;
    private static final int gameAboutHash;
    private static final int settingGameButtonHash;
    private static final int modeSelectHash; // mode select
    private static final int mainMenuHash; // main menu
    private static final int carSelectHash; // car select
    private static final int mapSelectHash; // map select
    private static final int storyModeHash; // story mode
    private static final int helpAboutHash; // help and about
    private static final int settingGameHash; // settings
    private static final int openTrainAlertHash; // open train alert
    /**
     * One of the RaceSaveState mode hashes. onOpen sets it to free mode, the confirm paths
     * overwrite it, and onClose passes it to setGameMode.
     */
    private int gameMode;
    /**
     * Kart typeId handed to selectTrack in onClose; set only on the paths that end in startGame or
     * in practice mode.
     */
    private int playerCar;
    /**
     * Id of the chosen track; onClose passes it to selectTrack and, when trainFlag is set, also
     * stores it in savedOpponentCar.
     */
    private int trackId;
    /**
     * Child count of the current buttonList, refreshed on every screen entry; selectNext and
     * selectPrev wrap at buttonCount - 1.
     */
    private int buttonCount;
    private int prevIndex;
    /**
     * Index of the highlighted entry in buttonList; the entry at this index is the one whose icon
     * swapButtonIcon has swapped.
     */
    private int selectedIndex;
    /**
     * Looked up again from each screen's "buttonlist" child when that screen opens, so navigation
     * always acts on the list now shown.
     */
    private ContainerNode buttonList;
    /**
     * Set to modeSelectHash or storyModeHash just before car select opens; it decides whether the
     * lock overlay shows, what confirm does and where the back key returns.
     */
    private int menuMode; // current menu mode: storyMode/modeSelect
    /**
     * Container hash of the screen to open when the current fade-out ends; leaveModeSelect,
     * leaveStoryMenu, leaveCarSelect and state 108 branch on it.
     */
    private int pendingTarget;
    /**
     * Measures the 400 ms step of the arrow bobbing; created in the constructor rather than in
     * onOpen.
     */
    private Stopwatch arrowTimer;
    private RaceSaveState gameState;
    private ImageAsset[] mapPreviews;
    private ImageAsset[] mapIcons;
    private ImageAsset[] carImages;
    /**
     * Drawn widths of the five power bars, recomputed by updateCarPreview from the kart stats and
     * used as source widths in paintSelf.
     */
    private int powerTileX1;
    private int powerTileX2;
    private int powerTileX3;
    private int powerTileX4;
    private int powerTileX5;
    private ImageAsset powerTileImage;
    /**
     * Source region of the power bar image as x, y, width, height; index 2 is the full width that
     * a bar is scaled against.
     */
    private int[] powerTileRects;
    private ItemList carProperty;
    private TileTransition transition;
    private ImageAsset backgroundImage;
    private ImageAsset cloudImage;
    /**
     * Source region of the small cloud inside cloudImage as x, y, width, height; largeCloudRects
     * has the same layout for the large cloud.
     */
    private int[] smallCloudRects = new int[4];
    private int[] largeCloudRects = new int[4];
    /**
     * Screen position of the small cloud. onTick moves x one pixel left on every call; the large
     * cloud fields behave the same way.
     */
    private int smallCloudX;
    private int smallCloudY;
    private int largeCloudX;
    private int largeCloudY;
    private BorderedPanel aboutText;
    /**
     * textY captured on the first lookup of aboutText and written back each time showAbout opens
     * the panel, so it always reopens at its initial scroll position.
     */
    private int aboutScroll;
    private BorderedPanel helpText;
    private int helpScroll;
    private SceneNode ganziWidget;
    /**
     * Rectangle of the panel now shown, as x, y, width, height, filled by showHelp or showAbout
     * and covered by the tiles in paintSelf.
     */
    private int[] bgRect = new int[4];
    private ImageAsset bgTileImage;
    private int[] bgTileRect = new int[4];
    /**
     * bgTileRows and bgTileCols count tiles including a partial last one; bgTileLastW and
     * bgTileLastH are the partial sizes and are 0 when the panel divides evenly.
     */
    private int bgTileRows;
    private int bgTileLastW;
    private int bgTileLastH;
    private int bgTileCols;
    private SceneNode mapWidget;
    private SceneNode mapIconWidget;
    private int soundIndex;
    private Spawn soundOnIcon;
    private Spawn soundOffIcon;
    private SceneNode carWidget;
    private SceneNode lockWidget;
    private SceneNode carSelectArrow;
    /**
     * Resting offsetY of the two selection arrows; -1 until read from a widget with at least two
     * children, and animateArrows moves the arrows one pixel around these values.
     */
    private int firstArrowY;
    private int secondArrowY;
    /**
     * Screen position of the first power bar row; carPropY2 to carPropY5 are the four rows below
     * it.
     */
    private int carPropX;
    private int carPropY;
    private int carPropY2;
    private int carPropY3;
    private int carPropY4;
    private int carPropY5;
    /**
     * Main menu index that was activated last; every return to the main menu passes it to
     * openMainMenu so that button is highlighted again.
     */
    private int confirmedIndex;
    /**
     * Mode-select highlight saved by leaveModeSelect and given back to openModeSelect when the
     * user returns from story or car select; state 103 reads it through enterModeSelect.
     */
    private int pendingIndex;
    /**
     * Set to 1 by the back key on the help list; leaveHelpMenu acts only on that value.
     */
    private int returnTarget;
    /**
     * Cursor and count for car select; carCount is filled from gameState.karts on entry. mapIndex
     * and mapCount play the same role for map select.
     */
    private int carIndex;
    private int carCount;
    private int mapIndex;
    private int mapCount;

    public MenuScreen() {
        // The arrow bases start at -1, which animateArrows keeps using if no arrow widget with two
        // children has been read yet.
        secondArrowY = -1;
        firstArrowY = -1;
        carIndex = 0;
        mapIndex = 0;
        arrowTimer = new Stopwatch();
    }

    /**
     * Prepares the menu when it opens: it fetches shared state, loads the decorations and, if the
     * main menu container is already selected, starts its fade-in.
     */
    public final boolean onOpen() {
        super.onOpen();
        // The registry instance is the running game object; the main menu quit path casts the same
        // instance to GameApp.
        gameState = (RaceSaveState) ObjectRegistry.instance;
        transition = gameState.transition;
        // Free mode is the default, and it stays in effect if the menu closes before any mode is
        // chosen.
        gameMode = RaceSaveState.FREE_MODE_HASH;
        Spawn bgSpawn = (Spawn) getEntry("bg".hashCode());
        if (bgSpawn != null) {
            backgroundImage = bgSpawn.model;
        }
        // The cloud image comes from the small cloud entry when it exists, and the large cloud
        // entry supplies it only as a fallback. Both regions are then cut from that one image.
        Spawn smallCloudSpawn = (Spawn) getEntry("smallcloud".hashCode());
        if (smallCloudSpawn != null) {
            cloudImage = smallCloudSpawn.model;
            smallCloudRects[0] = smallCloudSpawn.x;
            smallCloudRects[1] = smallCloudSpawn.y;
            smallCloudRects[2] = smallCloudSpawn.width;
            smallCloudRects[3] = smallCloudSpawn.height;
        }
        Spawn largeCloudSpawn = (Spawn) getEntry("largecloud".hashCode());
        if (largeCloudSpawn != null) {
            if (cloudImage == null) {
                cloudImage = largeCloudSpawn.model;
            }
            largeCloudRects[0] = largeCloudSpawn.x;
            largeCloudRects[1] = largeCloudSpawn.y;
            largeCloudRects[2] = largeCloudSpawn.width;
            largeCloudRects[3] = largeCloudSpawn.height;
        }
        Container current = getSelected();
        // Only when the main menu is already the selected container does the menu take its list
        // and fade in toward state 101; otherwise menuState keeps whatever value it had.
        if ((current != null) && (current.nodeId == mainMenuHash)) {
            buttonList = (ContainerNode) current
                    .findChildById("buttonlist".hashCode());
            refreshButtonCount();
            selectedIndex = 0;
            beginFadeIn((byte) 101);
        }
        // The clouds start at the placement records' positions; without a record a cloud starts at
        // 0.
        OptionalDataRecord smallcloudPlacement = findChildById("smallCloudWidget"
                .hashCode());
        if (smallcloudPlacement != null) {
            smallCloudX = smallcloudPlacement.x;
            smallCloudY = smallcloudPlacement.y;
        }
        OptionalDataRecord largecloudPlacement = findChildById("largerCloudWidget"
                .hashCode());
        if (largecloudPlacement != null) {
            largeCloudX = largecloudPlacement.x;
            largeCloudY = largecloudPlacement.y;
        }
        return true;
    }

    /**
     * 打开主菜单
     * 
     * @param container
     * @param selectIndex
     */
    private void openMainMenu(Container container, int selectIndex) {
        // Used when returning from mode select, the help list and settings, always with
        // confirmedIndex, so the button that left the main menu is highlighted again on arrival.
        setSelected(container);
        selectedIndex = selectIndex;
        buttonList = (ContainerNode) container.findChildById("buttonlist"
                .hashCode());
        refreshButtonCount();
        // State 101 ends in enterMainMenu, which highlights selectIndex and enters main menu
        // state 1.
        beginFadeIn((byte) 101);
    }

    // recount the number of buttons in the current button list
    private void refreshButtonCount() {
        // With no list found, buttonCount keeps its previous value.
        if (buttonList == null) {
            return;
        }
        buttonCount = buttonList.children.size();
    }

    private void beginFadeOut(byte targetState) {
        // The target is even, and onTick polls growStep for it. Without a transition the target
        // handler runs on the next onTick.
        menuState = targetState;
        if (transition != null) {
            transition.initClose();
            transition.activate();
        }
    }

    private void beginFadeIn(byte targetState) {
        // The target is odd, and onTick polls shrinkStep for it. Without a transition the target's
        // enter method runs on the next onTick.
        menuState = targetState;
        if (transition != null) {
            transition.initOpen();
            transition.activate();
        }
    }

    private void openModeSelect(Container container, int selectIndex) {
        // The selectedIndex set here is replaced in state 103 by pendingIndex, which every caller
        // passes in as selectIndex, so the two agree.
        setSelected(container);
        selectedIndex = selectIndex;
        buttonList = (ContainerNode) container.findChildById("buttonlist"
                .hashCode());
        refreshButtonCount();
        beginFadeIn((byte) 103);
    }

    /**
     * Opens car select. It loads kart icons on first need, caches them in carImages until reset,
     * and re-reads the widgets that map select also writes into the shared fields.
     */
    private void enterCarSelect(Container container) {
        if ((gameState != null) && (gameState.karts != null)) {
            // The local count only sizes the icon loop; the field carCount is set further down.
            int carCount = gameState.karts.length;
            if (carImages == null) {
                // The array is sized on the first visit only, and an icon is loaded only for a
                // slot that is still null, so later visits reuse the earlier loads.
                carImages = new ImageAsset[carCount];
            }
            for (int i = 0; i < carCount; i++) {
                ObjectDef kart = gameState.karts[i];
                String carImagePath = kart.iconPath;
                // A kart with an empty icon path keeps a null slot, and updateCarPreview then puts
                // null into the preview sprite.
                if (!carImagePath.equals("")) {
                    if (carImages[i] == null) {
                        carImages[i] = GameContext
                                .getCachedResource(carImagePath);
                    }
                }
            }
        }
        setSelected(container);
        // Fades in to state 105, which switches to car select input in state 7 once shrinkStep
        // reports done.
        beginFadeIn((byte) 105);
        if (carWidget == null) {
            carWidget = container.findChildById("carWidget".hashCode());
        }
        // lockWidget and carSelectArrow are fetched again on every entry because leaveCarSelect
        // points the same fields at the map screen's lock and arrows.
        lockWidget = container.findChildById("lockWidget".hashCode());
        if (lockWidget != null) {
            lockWidget.visible = false;
        }
        carSelectArrow = container.findChildById("carSelectArrow".hashCode());
        if (carSelectArrow != null) {
            ChildGroup arrowChildren = (ChildGroup) carSelectArrow.child;
            if ((arrowChildren != null) && (arrowChildren.children.length > 1)) {
                firstArrowY = arrowChildren.children[0].offsetY;
                secondArrowY = arrowChildren.children[1].offsetY;
            }
        }
        if ((gameState != null) && (gameState.karts != null)) {
            carCount = gameState.karts.length;
        }
        if (carProperty == null) {
            carProperty = (ItemList) container.findChildById("carProperty"
                    .hashCode());
            carPropX = carProperty.x;
            carPropY = carProperty.y;
            // Rows are spaced by the list's spacing. For example, y 100 with spacing 20 gives rows at
            // 100, 120, 140, 160 and 180, drawn as accel, boost, grip, turn and top speed. These
            // are read only on the first visit.
            int rowOffset = carProperty.spacing;
            carPropY2 = carProperty.y + rowOffset;
            carPropY3 = carProperty.y + (rowOffset * 2);
            carPropY4 = carProperty.y + (rowOffset * 3);
            carPropY5 = carProperty.y + (rowOffset * 4);
        }
        // The power bar image and region are read once and then kept until reset.
        if (powerTileImage == null) {
            Spawn spawn = (Spawn) container.getEntry("powerTile".hashCode());
            if (spawn != null) {
                powerTileImage = spawn.model;
                if (powerTileRects == null) {
                    powerTileRects = new int[4];
                }
                powerTileRects[0] = spawn.x;
                powerTileRects[1] = spawn.y;
                powerTileRects[2] = spawn.width;
                powerTileRects[3] = spawn.height;
            }
        }
        // The cursor always restarts at the first kart. updateCarPreview needs carCount and
        // powerTileRects from the steps above, so this must come last.
        carIndex = 0;
        updateCarPreview();
    }

    private void enterModeSelect(int index) {
        // Completes the fade-in to mode select, enabling its input in state 2 and highlighting the
        // restored index.
        selectedIndex = index;
        menuState = 2;
        swapButtonIcon(selectedIndex);
    }

    private void hideSubPanels() {
        // State 4 is the help/about list. This runs both at the end of the fade-in to that list
        // and on back from a text panel, turning the panels off and the list and ganziWidget back
        // on.
        menuState = 4;
        if (aboutText.visible) {
            aboutText.visible = false;
        }
        if (helpText.visible) {
            helpText.visible = false;
        }
        if (!ganziWidget.visible) {
            ganziWidget.visible = true;
        }
        if (!buttonList.visible) {
            buttonList.visible = true;
        }
    }

    private void showHelp() {
        // State 11 scrolls the help text, and paintSelf tiles its backdrop in that state.
        menuState = 11;
        if (helpText != null) {
            helpText.visible = true;
            helpText.textY = helpScroll;
            bgRect[0] = helpText.x;
            bgRect[1] = helpText.y;
            bgRect[2] = helpText.width;
            bgRect[3] = helpText.height;
            // The tile grid is sized here; for example, a panel 100 wide with 32-pixel tiles gives
            // 3 whole columns and a remainder of 4, so bgTileCols becomes 4 and the last column is
            // drawn 4 pixels wide.
            bgTileRows = bgRect[3] / bgTileRect[3];
            bgTileCols = bgRect[2] / bgTileRect[2];
            bgTileLastW = bgRect[2] % bgTileRect[2];
            bgTileLastH = bgRect[3] % bgTileRect[3];
            if (bgTileLastW > 0) {
                bgTileCols++;
            }
            if (bgTileLastH > 0) {
                bgTileRows++;
            }
        }
        // Hiding the list and ganziWidget leaves only the text panel above the backdrop;
        // hideSubPanels shows them again.
        if (ganziWidget != null) {
            ganziWidget.visible = false;
        }
        if (buttonList != null) {
            buttonList.visible = false;
        }
    }

    private void showAbout() {
        // Mirrors showHelp for the about panel, with state 12 and aboutScroll.
        menuState = 12;
        if (aboutText != null) {
            aboutText.visible = true;
            aboutText.textY = aboutScroll;
            bgRect[0] = aboutText.x;
            bgRect[1] = aboutText.y;
            bgRect[2] = aboutText.width;
            bgRect[3] = aboutText.height;
            bgTileRows = bgRect[3] / bgTileRect[3];
            bgTileCols = bgRect[2] / bgTileRect[2];
            bgTileLastW = bgRect[2] % bgTileRect[2];
            bgTileLastH = bgRect[3] % bgTileRect[3];
            if (bgTileLastW > 0) {
                bgTileCols++;
            }
            if (bgTileLastH > 0) {
                bgTileRows++;
            }
        }
        if (ganziWidget != null) {
            ganziWidget.visible = false;
        }
        if (buttonList != null) {
            buttonList.visible = false;
        }
    }

    private void openStoryMenu(Container container, int selectIndex) {
        setSelected(container);
        // selectIndex is ignored: the story list always starts at 0, and 109 leads to state 10
        // through enterStoryMenu.
        selectedIndex = 0;
        buttonList = (ContainerNode) container.findChildById("buttonlist"
                .hashCode());
        refreshButtonCount();
        beginFadeIn((byte) 109);
    }

    private void enterStoryMenu() {
        // State 10 runs updateStoryMenu on each tick.
        menuState = 10;
        swapButtonIcon(selectedIndex);
    }

    private void enterMainMenu(int index) {
        // State 1 is main menu input. Karts are reloaded here, and the arrow timer restarts.
        menuState = 1;
        selectedIndex = index;
        swapButtonIcon(selectedIndex);
        gameState.loadKarts();
        if (arrowTimer != null) {
            arrowTimer.reset();
        }
    }

    // makes the selection arrows bob every 400 ms
    private void animateArrows() {
        // Returns at once on screens without arrows, so the timer only advances while an arrow
        // widget is known.
        if (carSelectArrow == null) {
            return;
        }
        arrowTimer.tick();
        if (arrowTimer.elapsed <= 400) {
            return;
        }
        ChildGroup arrowChildren = (ChildGroup) carSelectArrow.child;
        if ((arrowChildren != null) && (arrowChildren.children.length > 1)) {
            RenderableSprite firstArrow = (RenderableSprite) arrowChildren.children[0];
            RenderableSprite secondArrow = (RenderableSprite) arrowChildren.children[1];
            if (firstArrow != null) {
                // Flips between base + 1 and base - 1 on each step, with the two arrows moving in
                // opposite directions. With bases 10 and 20 the first step gives 11 and 19,
                // because the arrow starts at its base rather than above it, and the next step
                // gives 9 and 21.
                if (firstArrow.offsetY > firstArrowY) {
                    firstArrow.offsetY = firstArrowY - 1;
                    secondArrow.offsetY = secondArrowY + 1;
                } else {
                    firstArrow.offsetY = firstArrowY + 1;
                    secondArrow.offsetY = secondArrowY - 1;
                }
            }
        }
        // The timer is reset only after a move, so each interval counts from the last bob.
        arrowTimer.reset();
    }

    // swaps the button's shown icon with its stored alternate icon
    private void swapButtonIcon(int index) {
        // Walks from the list entry to its child group and then to the first sprite, stopping
        // quietly if any link is null.
        SizedEntry buttonEntry = (SizedEntry) buttonList.children
                .elementAt(index);
        if (buttonEntry == null) {
            return;
        }
        ChildGroup iconGroup = (ChildGroup) buttonEntry.child;
        if (iconGroup == null) {
            return;
        }
        RenderableSprite sprite = (RenderableSprite) iconGroup.children[0];
        if (sprite == null) {
            return;
        }
        // altIconId holds the alternate sprite id, and after the swap it holds the id of the sprite
        // just replaced, so a second call on the same index restores the first icon. The
        // highlighted button is the swapped one, so each screen change swaps selectedIndex once
        // before leaving and once after arriving.
        int altIconId = buttonEntry.altIconId;
        Spawn altSpawn = (Spawn) getEntry(altIconId);
        if (altSpawn == null) {
            return;
        }
        // The id of the sprite now shown is stored for the next swap before the alternate sprite
        // is installed.
        buttonEntry.altIconId = sprite.sprite.headerId;
        sprite.sprite = altSpawn;
    }

    /**
     * Shows the kart at carIndex. It puts its icon into the preview, turns its five stats into bar
     * widths and shows or hides the lock overlay.
     */
    private void updateCarPreview() {
        // Guards the array reads below, for example when carCount is 0 because no karts are
        // loaded.
        if (carIndex >= carCount) {
            return;
        }
        if (carWidget != null) {
            RenderableSprite carSprite = (RenderableSprite) carWidget.child;
            if ((carSprite != null) && (carSprite.sprite != null)) {
                carSprite.sprite.model = carImages[carIndex];
            }
        }
        ObjectDef kartDef = null;
        if (gameState.karts != null) {
            kartDef = gameState.karts[carIndex];
        }
        int accel = 0;
        int boost = 0;
        int grip = 0;
        int turn = 0;
        int topSpeed = 0;
        // A missing kart definition counts as locked with all stats at 0. For a real kart its
        // visible flag is read as the locked state.
        boolean locked = true;
        if (kartDef != null) {
            accel = kartDef.curLeft;
            boost = kartDef.curTop;
            grip = kartDef.curBottom;
            turn = kartDef.curRight;
            topSpeed = kartDef.curOrigin;
            locked = kartDef.visible;
        }
        // Each stat is passed with the constants 0 and 120 and the full tile width, and the
        // result, cast to int, becomes the width of that bar's slice in paintSelf.
        powerTileX1 = (int) VectorMath.mapLinearClamped(0.0f, 0.0f, 120.0f,
                powerTileRects[2], accel);
        powerTileX2 = (int) VectorMath.mapLinearClamped(0.0f, 0.0f, 120.0f,
                powerTileRects[2], boost);
        powerTileX3 = (int) VectorMath.mapLinearClamped(0.0f, 0.0f, 120.0f,
                powerTileRects[2], grip);
        powerTileX4 = (int) VectorMath.mapLinearClamped(0.0f, 0.0f, 120.0f,
                powerTileRects[2], turn);
        powerTileX5 = (int) VectorMath.mapLinearClamped(0.0f, 0.0f, 120.0f,
                powerTileRects[2], topSpeed);
        if (lockWidget == null) {
            return;
        }
        // Story mode never shows the lock. Elsewhere the overlay follows the kart's locked flag,
        // and only a changed value is written.
        if (menuMode == storyModeHash) {
            if (lockWidget.visible) {
                lockWidget.visible = false;
            }
        } else if (locked) {
            if (!lockWidget.visible) {
                lockWidget.visible = true;
            }
        } else if (lockWidget.visible) {
            lockWidget.visible = false;
        }
    }

    /**
     * Shows the track at mapIndex in both the preview and the icon widget, then sets the lock
     * overlay from the track definition.
     */
    private void updateMapPreview() {
        if (mapIndex >= mapCount) {
            return;
        }
        if (mapWidget != null) {
            RenderableSprite mapSprite = (RenderableSprite) mapWidget.child;
            if ((mapSprite != null) && (mapSprite.sprite != null)) {
                mapSprite.sprite.model = mapPreviews[mapIndex];
            }
        }
        if (mapIconWidget != null) {
            RenderableSprite mapIcon = (RenderableSprite) mapIconWidget.child;
            if ((mapIcon != null) && (mapIcon.sprite != null)) {
                mapIcon.sprite.model = mapIcons[mapIndex];
            }
        }
        ModelDescriptor trackDef = null;
        if (gameState.tracks != null) {
            trackDef = gameState.tracks[mapIndex];
        }
        // Unlike car select, a missing track definition counts as unlocked; a real track's active
        // flag is read as locked.
        boolean locked = false;
        if (trackDef != null) {
            locked = trackDef.active;
        }
        if (lockWidget == null) {
            return;
        }
        if (locked) {
            if (!lockWidget.visible) {
                lockWidget.visible = true;
            }
        } else if (lockWidget.visible) {
            lockWidget.visible = false;
        }
    }

    /**
     * Draw order is background, clouds, base, help or about panel background, overlay, then power
     * bars in state 7, with the tile transition on top.
     */
    protected final void paintSelf(GraphicsWrapper graphics) {
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, 0);
        }
        if (cloudImage != null) {
            // Both clouds are cut from the one cloudImage and drawn at their drifting positions
            // behind the container content.
            graphics.drawImageRegion(cloudImage, smallCloudRects[0],
                    smallCloudRects[1], smallCloudRects[2],
                    smallCloudRects[3], 0, smallCloudX,
                    smallCloudY, 0);
            graphics.drawImageRegion(cloudImage, largeCloudRects[0],
                    largeCloudRects[1], largeCloudRects[2],
                    largeCloudRects[3], 0, largeCloudX,
                    largeCloudY, 0);
        }
        handlePaint(graphics);
        // The backdrop is drawn only while a help or about text panel is open (states 11 and 12),
        // over the area recorded in bgRect.
        if ((menuState == 11) || (menuState == 12)) {
            if (bgTileImage != null) {
                // tile the text panel background, clipping the last row and column
                int row;
                int col;
                int rectW;
                int rectH;
                for (row = 0; row < bgTileRows; row++) {
                    for (col = 0; col < bgTileCols; col++) {
                        // Only the last column and last row use the remainder sizes, so the tiles
                        // end exactly at the panel edge.
                        if ((bgTileLastW > 0)
                                && (col == (bgTileCols - 1))) {
                            rectW = bgTileLastW;
                        } else {
                            rectW = bgTileRect[2];
                        }
                        if ((bgTileLastH > 0)
                                && (row == (bgTileRows - 1))) {
                            rectH = bgTileLastH;
                        } else {
                            rectH = bgTileRect[3];
                        }
                        // Each tile copies its region from the image's top-left corner; with a
                        // panel at x 20 and 32-pixel tiles, column 3 lands at x 116.
                        graphics.drawImageRegion(bgTileImage, 0, 0, rectW,
                                rectH, 0, bgRect[0]
                                        + (bgTileRect[2] * col),
                                bgRect[1] + (bgTileRect[3] * row),
                                0);
                    }
                }
            } else {
                // Without a tile image the panel area is filled with one fixed color instead.
                graphics.setColor(2521472);
                graphics.fillRect(bgRect[0], bgRect[1],
                        bgRect[2], bgRect[3]);
            }
        }
        renderChildren(graphics);
        // The bars are drawn only in car select input (state 7), after the container content so
        // they sit on top. Each is a left slice of the same tile region, as wide as its powerTileX
        // value.
        if (menuState == 7) {
            if (powerTileImage != null) {
                graphics.drawImageRegion(powerTileImage,
                        powerTileRects[0], powerTileRects[1],
                        powerTileX1, powerTileRects[3], 0,
                        carPropX, carPropY, 0);
                graphics.drawImageRegion(powerTileImage,
                        powerTileRects[0], powerTileRects[1],
                        powerTileX2, powerTileRects[3], 0,
                        carPropX, carPropY2, 0);
                graphics.drawImageRegion(powerTileImage,
                        powerTileRects[0], powerTileRects[1],
                        powerTileX3, powerTileRects[3], 0,
                        carPropX, carPropY3, 0);
                graphics.drawImageRegion(powerTileImage,
                        powerTileRects[0], powerTileRects[1],
                        powerTileX4, powerTileRects[3], 0,
                        carPropX, carPropY4, 0);
                graphics.drawImageRegion(powerTileImage,
                        powerTileRects[0], powerTileRects[1],
                        powerTileX5, powerTileRects[3], 0,
                        carPropX, carPropY5, 0);
            }
        }
        if (transition != null) {
            transition.draw(graphics);
        }
    }

    public final boolean onTick() {
        // A cloud moves left one pixel per call and jumps back to the right screen edge once it is
        // more than 10 pixels past its own width off the left edge. For example, a 40-pixel cloud
        // is reset when x reaches -51.
        if (smallCloudX < (-smallCloudRects[2] - 10)) {
            smallCloudX = GameContext.screenWidth;
        } else {
            smallCloudX--;
        }
        if (largeCloudX < (-largeCloudRects[2] - 10)) {
            largeCloudX = GameContext.screenWidth;
        } else {
            largeCloudX--;
        }
        // States under 100 read input every frame. States 101 to 115 are transitions. Odd ones
        // from 101 to 113 come from beginFadeIn and poll shrinkStep, even ones from 102 to 114
        // come from beginFadeOut and poll growStep. Each handler runs only once its step reports
        // done; with no transition it runs on the next call.
        switch (menuState) {
            case 1: {
                // The key checks form one if-else chain, so at most one action happens per frame,
                // with up first, then down, confirm and back.
                if ((GameApp.keysPressed & LinkedPanel.upKeys) != 0) {
                    selectPrev();
                } else if ((GameApp.keysPressed & LinkedPanel.downKeys) != 0) {
                    selectNext();
                } else if ((GameApp.keysPressed & LinkedPanel.confirmKeys) != 0) {
                    SizedEntry entry = (SizedEntry) buttonList.children
                            .elementAt(selectedIndex);
                    if (entry == null) {
                        return false;
                    }
                    int entryId = entry.actionId;
                    // Quit leaves the menu at once. The more-game entry does nothing here.
                    if (entryId == MainMenu.ID_QUIT_GAME) {
                        GameApp game = (GameApp) ObjectRegistry.instance;
                        if (game != null) {
                            GameApp.quit();
                        }
                        return false;
                    }
                    if (entryId != MainMenu.ID_MORE_GAME) {
                        // Every other entry fades out to 102, whose handler activateSelected reads
                        // the same selectedIndex and branches on its action id.
                        beginFadeOut((byte) 102);
                        return false;
                    }
                }
                break;
            }
            case 2: {
                if ((GameApp.keysPressed & LinkedPanel.upKeys) != 0) {
                    selectPrev();
                } else if ((GameApp.keysPressed & LinkedPanel.downKeys) != 0) {
                    selectNext();
                } else if ((GameApp.keysPressed & LinkedPanel.confirmKeys) != 0) {
                    SizedEntry entry = (SizedEntry) buttonList.children
                            .elementAt(selectedIndex);
                    if (entry == null) {
                        return false;
                    }
                    int entryId = entry.actionId;
                    if (entryId == freeModeHash) {
                        gameMode = RaceSaveState.FREE_MODE_HASH;
                        // With this static flag set, each mode skips car and map select and races
                        // on the first track with the first kart.
                        if (RaceSaveState.n7370Mode) {
                            trackId = gameState.tracks[0].id;
                            playerCar = gameState.karts[0].typeId;
                            startGame();
                            return false;
                        }
                        pendingTarget = carSelectHash;
                        beginFadeOut((byte) 104);
                    } else {
                        // storyModeButtonHash equals storyModeHash, so this branch is taken for
                        // the button whose id is the story screen's own hash.
                        if (entryId == storyModeButtonHash) {
                            gameMode = RaceSaveState.CHAMPION_MODE_HASH;
                            if (RaceSaveState.n7370Mode) {
                                trackId = gameState.tracks[0].id;
                                playerCar = gameState.karts[0].typeId;
                                startGame();
                                return false;
                            }
                            pendingTarget = storyModeHash;
                            beginFadeOut((byte) 104);
                        } else if (entryId == aloneModeHash) {
                            gameMode = RaceSaveState.CHALLENGE_MODE_HASH;
                            if (RaceSaveState.n7370Mode) {
                                trackId = gameState.tracks[0].id;
                                playerCar = gameState.karts[0].typeId;
                                startGame();
                                return false;
                            }
                            pendingTarget = carSelectHash;
                            beginFadeOut((byte) 104);
                        } else if (entryId == practiceModeHash) {
                            // Practice fixes the first track and kart and calls onFinish without
                            // the start alert, and trainFlag is cleared first. onClose then keeps
                            // the training mode held in gameMode.
                            RaceSaveState.trainFlag = false;
                            gameMode = RaceSaveState.TRAIN_MODE_HASH;
                            trackId = gameState.tracks[0].id;
                            playerCar = gameState.karts[0].typeId;
                            onFinish();
                            System.out.println("practice ----------");
                        }
                    }
                } else if ((GameApp.keysPressed & LinkedPanel.backKeys) != 0) {
                    // Back returns to the main menu through state 104 and leaveModeSelect.
                    pendingTarget = mainMenuHash;
                    beginFadeOut((byte) 104);
                }
                break;
            }
            case 4: {
                if ((GameApp.keysPressed & LinkedPanel.upKeys) != 0) {
                    selectPrev();
                } else if ((GameApp.keysPressed & LinkedPanel.downKeys) != 0) {
                    selectNext();
                } else if ((GameApp.keysPressed & LinkedPanel.confirmKeys) != 0) {
                    SizedEntry entry = (SizedEntry) buttonList.children
                            .elementAt(selectedIndex);
                    if (entry == null) {
                        return false;
                    }
                    int entryId = entry.actionId;
                    // Help and about open their text panels directly, with no transition.
                    if (entryId == gameHelpHash) {
                        returnTarget = 11;
                        showHelp();
                    } else if (entryId == gameAboutHash) {
                        returnTarget = 12;
                        showAbout();
                    }
                } else if ((GameApp.keysPressed & LinkedPanel.backKeys) != 0) {
                    // Back from the help list fades out to 112, and leaveHelpMenu then reopens the
                    // main menu.
                    returnTarget = 1;
                    beginFadeOut((byte) 112);
                }
                break;
            }
            case 7:
                animateArrows();
                if ((GameApp.keysPressed & LinkedPanel.upKeys) != 0) {
                    // Up and down wrap around the kart list; with 4 karts, up from index 0 goes to
                    // 3 and down from 3 goes to 0.
                    if (carIndex > 0) {
                        carIndex--;
                    } else {
                        carIndex = carCount - 1;
                    }
                    updateCarPreview();
                } else if ((GameApp.keysPressed & LinkedPanel.downKeys) != 0) {
                    if (carIndex < (carCount - 1)) {
                        carIndex++;
                    } else {
                        carIndex = 0;
                    }
                    updateCarPreview();
                } else if ((GameApp.keysPressed & LinkedPanel.confirmKeys) != 0) {
                    // In story mode confirm starts the race at once. The track index is 1 for the
                    // first kart and 0 for any other, so it never equals the kart index; it is
                    // saved with the kart by saveStory.
                    if (menuMode == storyModeHash) {
                        gameMode = RaceSaveState.CHAMPION_MODE_HASH;
                        playerCar = gameState.karts[carIndex].typeId;
                        byte opponentIdx = (byte) ((carIndex == 0) ? 1
                                : 0);
                        trackId = gameState.tracks[opponentIdx].id;
                        gameState.saveStory(playerCar, opponentIdx);
                        startGame();
                    } else {
                        ObjectDef selectedKart = gameState.karts[carIndex];
                        // Outside story mode a kart whose visible flag is set counts as locked, so
                        // confirm on it does nothing; an unlocked kart leads to map select.
                        if ((selectedKart != null) && !selectedKart.visible) {
                            pendingTarget = mapSelectHash;
                            beginFadeOut((byte) 106);
                        }
                    }
                } else if ((GameApp.keysPressed & LinkedPanel.backKeys) != 0) {
                    // B returns to whichever list opened car select; state 106 dispatches in
                    // leaveCarSelect.
                    if (menuMode == modeSelectHash) {
                        pendingTarget = modeSelectHash;
                        beginFadeOut((byte) 106);
                    } else if (menuMode == storyModeHash) {
                        pendingTarget = storyModeHash;
                        beginFadeOut((byte) 106);
                    }
                }
                break;
            case 8:
                animateArrows();
                if ((GameApp.keysPressed & LinkedPanel.upKeys) != 0) {
                    if (mapIndex > 0) {
                        mapIndex--;
                    } else {
                        // Map navigation wraps in the same way as car navigation.
                        mapIndex = mapCount - 1;
                    }
                    updateMapPreview();
                } else if ((GameApp.keysPressed & LinkedPanel.downKeys) != 0) {
                    if (mapIndex < (mapCount - 1)) {
                        mapIndex++;
                    } else {
                        mapIndex = 0;
                    }
                    updateMapPreview();
                } else if ((GameApp.keysPressed & LinkedPanel.confirmKeys) != 0) {
                    ModelDescriptor selectedTrack = gameState.tracks[mapIndex];
                    // A track whose active flag is set counts as locked and ignores confirm;
                    // otherwise the race starts with the kart already chosen at carIndex.
                    if ((selectedTrack != null) && !selectedTrack.active) {
                        trackId = gameState.tracks[mapIndex].id;
                        playerCar = gameState.karts[carIndex].typeId;
                        startGame();
                    }
                } else if ((GameApp.keysPressed & LinkedPanel.backKeys) != 0) {
                    pendingTarget = carSelectHash;
                    beginFadeOut((byte) 108);
                }
                break;
            case 10:
                updateStoryMenu();
                break;
            case 11:
                updateHelpPanel();
                break;
            case 12:
                updateAboutPanel();
                break;
            case 13:
                updateSoundPanel();
                break;
            case 101:
                // Each transition case returns while its step is still running and calls its enter
                // or leave method on the call where the step reports done.
                if ((transition != null)
                        && !transition.shrinkStep()) {
                    return false;
                }
                enterMainMenu(selectedIndex);
                break;
            case 102:
                if ((transition != null)
                        && !transition.growStep()) {
                    return false;
                }
                activateSelected();
                break;
            case 103:
                if ((transition != null)
                        && !transition.shrinkStep()) {
                    return false;
                }
                enterModeSelect(pendingIndex);
                break;
            case 104:
                if ((transition != null) && !transition.growStep()) {
                    return false;
                }
                leaveModeSelect();
                break;
            case 105:
                if ((transition != null)
                        && !transition.shrinkStep()) {
                    return false;
                }
                menuState = 7;
                break;
            case 106:
                if ((transition != null) && !transition.growStep()) {
                    return false;
                }
                leaveCarSelect();
                break;
            case 107:
                if ((transition != null)
                        && !transition.shrinkStep()) {
                    return false;
                }
                menuState = 8;
                break;
            case 108:
                // Unlike the other cases, 108 has no early return; it re-enters car select only
                // when pendingTarget is car select and ignores any other target.
                if (transition != null) {
                    if (transition.growStep()) {
                        if (pendingTarget == carSelectHash) {
                            enterCarSelect(getChild(carSelectHash));
                        }
                    }
                } else if (pendingTarget == carSelectHash) {
                    enterCarSelect(getChild(carSelectHash));
                }
                break;
            case 109:
                if ((transition != null)
                        && !transition.shrinkStep()) {
                    return false;
                }
                enterStoryMenu();
                break;
            case 110:
                if ((transition != null) && !transition.growStep()) {
                    return false;
                }
                leaveStoryMenu();
                break;
            case 111:
                if ((transition != null)
                        && !transition.shrinkStep()) {
                    return false;
                }
                hideSubPanels();
                break;
            case 112:
                if ((transition != null) && !transition.growStep()) {
                    return false;
                }
                leaveHelpMenu();
                break;
            case 113:
                // States 113 and 114 belong to settings, and their helpers poll the transition
                // themselves.
                checkFadeIn();
                break;
            case 114:
                checkFadeOut();
                break;
            case 115:
                updateConfirm();
                break;
            default:
                break;
        }
        return false;
    }

    private void selectNext() {
        // prevIndex keeps the old index so its icon can be restored.
        prevIndex = selectedIndex;
        if (selectedIndex < (buttonCount - 1)) {
            // 现在还不是最后一个，把选中项加1
            selectedIndex++;
        } else {
            // 现在是最后一个，回到第一项
            selectedIndex = 0;
        }
        // Swapping the old index removes its highlight and swapping the new index adds one; with a
        // single button both calls hit index 0 and cancel out, so it stays highlighted.
        swapButtonIcon(prevIndex);
        swapButtonIcon(selectedIndex);
    }

    private void selectPrev() {
        // Mirror of selectNext, wrapping from the first entry to buttonCount - 1.
        prevIndex = selectedIndex;
        if (selectedIndex > 0) {
            // 现在还不是第一个，把选中项减1
            selectedIndex--;
        } else {
            // 现在是第一个，回到最后一项
            selectedIndex = buttonCount - 1;
        }
        swapButtonIcon(prevIndex);
        swapButtonIcon(selectedIndex);
    }

    /**
     * Runs when the main menu fade-out ends. It removes the highlight, remembers the index and
     * opens the screen matching the entry's action id.
     */
    private void activateSelected() {
        int selectedId;
        SizedEntry entry = (SizedEntry) buttonList.children
                .elementAt(selectedIndex);
        if (entry == null) {
            return;
        }
        selectedId = entry.actionId;
        // The highlight is removed before leaving, and confirmedIndex remembers which button to
        // highlight again when the main menu reopens.
        swapButtonIcon(selectedIndex);
        confirmedIndex = selectedIndex;
        if (selectedId == MainMenu.ID_START_GAME) {
            // 快速赛事
            gameMode = RaceSaveState.FREE_MODE_HASH;
            if (RaceSaveState.n7370Mode) {
                trackId = gameState.tracks[0].id;
                playerCar = gameState.karts[0].typeId;
            } else {
                // The random choice is limited to the first unlockCount + 3 entries, capped at the
                // track count and then raised to at least 3. For example, unlockCount 2 with 6
                // tracks gives 5, and unlockCount 0 gives 3.
                int unlockLimit = gameState.unlockCount + 3;
                if (unlockLimit >= gameState.tracks.length) {
                    unlockLimit = gameState.tracks.length;
                }
                if (unlockLimit < 3) {
                    unlockLimit = 3;
                }
                int locationIdx = VectorMath2.randomInt(unlockLimit);
                trackId = gameState.tracks[locationIdx].id;
                // The same limit is used for the kart index, so the kart array is indexed with a
                // bound taken from the track count.
                int playerIdx = VectorMath2.randomInt(unlockLimit);
                playerCar = gameState.karts[playerIdx].typeId;
            }
            startGame();
            return;
        } else if (selectedId == MainMenu.ID_QUICK_GAME) {
            Container modeSelectContainer = getChild(modeSelectHash);
            // Mode select always starts on its first entry when entered from the main menu.
            pendingIndex = 0;
            if (modeSelectContainer != null) {
                openModeSelect(modeSelectContainer, pendingIndex);
            }
        } else if (selectedId == MainMenu.ID_HELP_ABOUT) {
            Container helpContainer = getChild(helpAboutHash);
            if (helpContainer != null) {
                setSelected(helpContainer);
                // The tile image, text panels and ganziWidget are looked up once and kept until
                // reset. Both panels start hidden with their animation off.
                if (bgTileImage == null) {
                    Spawn tileSpawn = (Spawn) helpContainer.getEntry("bgTile"
                            .hashCode());
                    if (tileSpawn != null) {
                        bgTileImage = tileSpawn.model;
                        bgTileRect[0] = tileSpawn.x;
                        bgTileRect[1] = tileSpawn.y;
                        bgTileRect[2] = tileSpawn.width;
                        bgTileRect[3] = tileSpawn.height;
                    }
                }
                if (aboutText == null) {
                    aboutText = (BorderedPanel) helpContainer
                            .findChildById("aboutText".hashCode());
                    aboutScroll = aboutText.textY;
                }
                if (aboutText != null) {
                    aboutText.visible = false;
                    aboutText.animating = false;
                }
                if (helpText == null) {
                    helpText = (BorderedPanel) helpContainer
                            .findChildById("helpText".hashCode());
                    helpScroll = helpText.textY;
                }
                if (helpText != null) {
                    helpText.visible = false;
                    helpText.animating = false;
                }
                if (ganziWidget == null) {
                    ganziWidget = helpContainer
                            .findChildById("ganziWidget".hashCode());
                }
                if ((ganziWidget != null)
                        && !ganziWidget.visible) {
                    ganziWidget.visible = true;
                }
                // The help list is fetched on every visit, shown, and highlighted at index 0
                // before the fade-in to 111, which ends in hideSubPanels and state 4.
                buttonList = (ContainerNode) helpContainer
                        .findChildById("buttonlist".hashCode());
                if (!buttonList.visible) {
                    buttonList.visible = true;
                }
                refreshButtonCount();
                selectedIndex = 0;
                swapButtonIcon(selectedIndex);
                beginFadeIn((byte) 111);
            }
        } else if (selectedId == settingGameButtonHash) {
            Container settingsContainer = getChild(settingGameHash);
            if (settingsContainer != null) {
                setSelected(settingsContainer);
                // Fades in to 113; checkFadeIn then moves to state 13, where updateSoundPanel
                // handles the keys.
                beginFadeIn((byte) 113);
                if (soundOnIcon == null) {
                    soundOnIcon = (Spawn) settingsContainer.getEntry("soundOpen"
                            .hashCode());
                }
                if (soundOffIcon == null) {
                    soundOffIcon = (Spawn) settingsContainer
                            .getEntry("soundClose".hashCode());
                }
                // The sound icon is set from the current sound state, so the settings screen
                // always opens showing the real setting.
                if (GameApp.sound.isSoundOn()) {
                    setSoundIcon(true);
                } else {
                    setSoundIcon(false);
                }
                soundIndex = 0;
            }
        }
    }

    private void leaveModeSelect() {
        // Restores the mode-select button's icon and saves its index, so a return to mode select
        // highlights the same entry.
        swapButtonIcon(selectedIndex);
        pendingIndex = selectedIndex;
        if (pendingTarget == mainMenuHash) {
            openMainMenu(getChild(mainMenuHash), confirmedIndex);
        } else if (pendingTarget == carSelectHash) {
            Container carContainer = getChild(carSelectHash);
            // The car select entered from here uses the mode-select rules, so locked karts cannot
            // be confirmed and back leads to mode select.
            menuMode = modeSelectHash;
            enterCarSelect(carContainer);
        } else if (pendingTarget == storyModeHash) {
            openStoryMenu(getChild(storyModeHash), 0);
        }
    }

    private void leaveStoryMenu() {
        // The story list's highlight is removed, then the user goes either back to mode select at
        // its saved index or on to car select in story mode.
        swapButtonIcon(selectedIndex);
        if (pendingTarget == modeSelectHash) {
            openModeSelect(getChild(modeSelectHash), pendingIndex);
        } else if (pendingTarget == carSelectHash) {
            Container carContainer = getChild(carSelectHash);
            menuMode = storyModeHash;
            enterCarSelect(carContainer);
        }
    }

    private void leaveHelpMenu() {
        // Only the back path sets returnTarget to 1; the help and about entries set 11 and 12,
        // which this method does not act on.
        if (returnTarget == 1) {
            swapButtonIcon(selectedIndex);
            openMainMenu(getChild(mainMenuHash), confirmedIndex);
        }
    }

    private void leaveCarSelect() {
        // Opens map select. It loads previews and icons on first need and points the shared lock
        // and arrow fields at the map screen's widgets.
        if (pendingTarget == mapSelectHash) {
            Container mapContainer = getChild(mapSelectHash);
            if (gameState.tracks != null) {
                int trackCount = gameState.tracks.length;
                if (mapPreviews == null) {
                    mapPreviews = new ImageAsset[trackCount];
                }
                if (mapIcons == null) {
                    mapIcons = new ImageAsset[trackCount];
                }
                for (int t = 0; t < trackCount; t++) {
                    ModelDescriptor track = gameState.tracks[t];
                    String previewPath = track.previewImage;
                    // As with kart icons, an empty path keeps a null slot and an image is loaded
                    // only once per slot until reset.
                    if (!previewPath.equals("")) {
                        if (mapPreviews[t] == null) {
                            mapPreviews[t] = GameContext
                                    .getCachedResource(previewPath);
                        }
                    }
                    String iconPath = track.iconImage;
                    if (!iconPath.equals("")) {
                        if (mapIcons[t] == null) {
                            mapIcons[t] = GameContext
                                    .getCachedResource(iconPath);
                        }
                    }
                }
            }
            setSelected(mapContainer);
            if ((gameState != null) && (gameState.tracks != null)) {
                mapCount = gameState.tracks.length;
            }
            if (mapWidget == null) {
                mapWidget = mapContainer.findChildById("mapWidget"
                        .hashCode());
            }
            if (mapIconWidget == null) {
                mapIconWidget = mapContainer
                        .findChildById("mapIconWidget".hashCode());
            }
            lockWidget = mapContainer.findChildById("lockWidget"
                    .hashCode());
            if (lockWidget != null) {
                lockWidget.visible = false;
            }
            // carSelectArrow now holds the map screen's arrows, and their resting offsets replace
            // the car screen's values, which enterCarSelect reads again on return.
            carSelectArrow = mapContainer
                    .findChildById("mapSelectArrow".hashCode());
            if (carSelectArrow != null) {
                ChildGroup arrowChildren2 = (ChildGroup) carSelectArrow.child;
                if ((arrowChildren2 != null)
                        && (arrowChildren2.children.length > 1)) {
                    firstArrowY = arrowChildren2.children[0].offsetY;
                    secondArrowY = arrowChildren2.children[1].offsetY;
                }
            }
            mapIndex = 0;
            updateMapPreview();
            // Fades in to 107, which enables map input in state 8.
            beginFadeIn((byte) 107);
        } else if (pendingTarget == modeSelectHash) {
            openModeSelect(getChild(modeSelectHash), pendingIndex);
        } else if (pendingTarget == storyModeHash) {
            openStoryMenu(getChild(storyModeHash), 0);
        }
    }

    private void updateAboutPanel() {
        if ((GameApp.keysPressed & LinkedPanel.backKeys) != 0) {
            hideSubPanels();
        } else if ((GameApp.keysPressed & LinkedPanel.upKeys) != 0) {
            // Each frame with the bit set moves 20 pixels; the up direction adds to textY.
            if (aboutText.canScrollUp) {
                // Each frame with the bit set moves 20 pixels, and only while the panel reports
                // room in that direction.
                aboutText.textY += 20;
            }
        } else if ((GameApp.keysPressed & LinkedPanel.downKeys) != 0
                && aboutText.canScrollDown) {
            aboutText.textY -= 20;
        }
    }

    /**
     * Same scrolling and back handling as updateAboutPanel, applied to the help text.
     */
    private void updateHelpPanel() {
        if ((GameApp.keysPressed & LinkedPanel.backKeys) != 0) {
            hideSubPanels();
        } else if ((GameApp.keysPressed & LinkedPanel.upKeys) != 0) {
            if (helpText.canScrollUp) {
                helpText.textY += 20;
            }
        } else if ((GameApp.keysPressed & LinkedPanel.downKeys) != 0
                && helpText.canScrollDown) {
            helpText.textY -= 20;
        }
    }

    private void updateSoundPanel() {
        if ((GameApp.keysPressed & LinkedPanel.backKeys) != 0) {
            // Back fades out to 114, and checkFadeOut reopens the main menu at confirmedIndex.
            beginFadeOut((byte) 114);
        } else if ((GameApp.keysPressed & (LinkedPanel.leftKeys | LinkedPanel.rightKeys)) != 0) {
            // Left and right both toggle sound, and the icon is then set from the resulting state
            // rather than flipped.
            GameApp.sound.toggle();
            if (GameApp.sound.isSoundOn()) {
                setSoundIcon(true);
            } else {
                setSoundIcon(false);
            }
        }
    }

    private void setSoundIcon(boolean isOn) {
        // The sound icon is the first sprite in the settings container's child group.
        ChildGroup iconGroup = (ChildGroup) getChild(settingGameHash).child;
        RenderableSprite icon = (RenderableSprite) iconGroup.children[0];
        if (icon == null) {
            return;
        }
        if (isOn) {
            // Writes the sprite only when it differs from the wanted icon.
            if (icon.sprite != soundOnIcon) {
                icon.sprite = soundOnIcon;
            }
        } else if (icon.sprite != soundOffIcon) {
            icon.sprite = soundOffIcon;
        }
    }

    private void checkFadeIn() {
        // With no transition, the sound panel becomes active at once.
        if ((transition == null) || transition.shrinkStep()) {
            menuState = 13;
        }
    }

    private void checkFadeOut() {
        if ((transition == null) || transition.growStep()) {
            openMainMenu(getChild(mainMenuHash), confirmedIndex);
        }
    }

    /**
     * Handles story list input. New game goes to car select, continue resumes the saved kart on
     * the next track, and back returns to mode select.
     */
    private void updateStoryMenu() {
        int selectedId;
        SizedEntry entry;
        if ((GameApp.keysPressed & LinkedPanel.upKeys) != 0) {
            selectPrev();
        } else if ((GameApp.keysPressed & LinkedPanel.downKeys) != 0) {
            selectNext();
        } else if ((GameApp.keysPressed & LinkedPanel.confirmKeys) != 0) {
            entry = (SizedEntry) buttonList.children
                    .elementAt(selectedIndex);
            if (entry == null) {
                return;
            }
            selectedId = entry.actionId;
            if (selectedId == newGameHash) {
                // 如果是：新游戏
                pendingTarget = carSelectHash;
                beginFadeOut((byte) 110);
            } else if (selectedId == continueGameHash) {
                // 如果是：继续游戏
                int savedKartId = gameState.getStoryScore();
                // -1 means no story progress is saved, so continue behaves like new game.
                if (savedKartId == -1) {
                    pendingTarget = carSelectHash;
                    beginFadeOut((byte) 110);
                    return;
                }
                gameMode = RaceSaveState.CHAMPION_MODE_HASH;
                playerCar = savedKartId;
                byte trackIdx = gameState.getStoryFlags();
                // The track index skips the saved kart's own index and wraps. With 5 tracks, a
                // stored index 4 that equals the kart's index becomes 5, which wraps to 0 and is
                // saved back with setStoryFlags.
                if (trackIdx == gameState.indexOfKart(savedKartId)) {
                    if (++trackIdx >= gameState.tracks.length) {
                        trackIdx = 0;
                    }
                    gameState.setStoryFlags(trackIdx);
                }
                trackId = gameState.tracks[trackIdx].id;
                startGame();
            }
        } else if ((GameApp.keysPressed & LinkedPanel.backKeys) != 0) {
            pendingTarget = modeSelectHash;
            beginFadeOut((byte) 110);
        }
    }

    /**
     * State 115 waits for the answer in updateConfirm while the start alert container is shown.
     * Without that container the menu finishes at once with trainFlag left as it was.
     */
    private void startGame() {
        menuState = 115;
        Container alertContainer = getChild(openTrainAlertHash);
        if (alertContainer != null) {
            setSelected(alertContainer);
        } else {
            onFinish();
        }
    }

    private void updateConfirm() {
        if ((GameApp.keysPressed & LinkedPanel.confirmKeys) != 0) {
            // Both answers close the menu; only the flag differs, and onClose reads it.
            RaceSaveState.trainFlag = true;
            onFinish();
        } else if ((GameApp.keysPressed & LinkedPanel.backKeys) != 0) {
            RaceSaveState.trainFlag = false;
            onFinish();
        }
    }

    /**
     * Hands the menu's choice to RaceSaveState. Practice keeps the training mode; a confirmed
     * start alert stores the chosen mode, kart and track and switches to training; otherwise the
     * chosen mode is set directly.
     */
    public final boolean onClose() {
        super.onClose();
        RaceSaveState game = (RaceSaveState) ObjectRegistry.instance;
        if (gameMode == RaceSaveState.TRAIN_MODE_HASH) {
            RaceSaveState.trainFlag = false;
            game.setGameMode(gameMode);
        } else if (RaceSaveState.trainFlag) {
            RaceSaveState.trainFlag = true;
            RaceSaveState.savedGameMode = gameMode;
            RaceSaveState.savedPlayerCar = playerCar;
            RaceSaveState.savedOpponentCar = trackId;
            game.setGameMode(RaceSaveState.TRAIN_MODE_HASH);
        } else {
            game.setGameMode(gameMode);
        }
        // Every path ends by selecting the kart and track and clearing resumeCount before showHud.
        game.selectTrack(playerCar, trackId);
        RaceSaveState.resumeCount = 0;
        MainMenu.showHud();
        return true;
    }

    public final void reset() {
        // With keepState set, every cached asset and widget is kept and the base reset is skipped
        // as well.
        if (RaceSaveState.keepState) {
            return;
        }
        // Drops the cached images, widgets and the shared state, so the next visit to each screen
        // looks them up and loads them again; the arrays are cleared slot by slot before being
        // released.
        buttonList = null;
        arrowTimer = null;
        gameState = null;
        if (carImages != null) {
            for (int i = 0; i < carImages.length; i++) {
                carImages[i] = null;
            }
            carImages = null;
        }
        if (mapPreviews != null) {
            for (int i = 0; i < mapPreviews.length; i++) {
                mapPreviews[i] = null;
            }
            mapPreviews = null;
        }
        if (mapIcons != null) {
            for (int i = 0; i < mapIcons.length; i++) {
                mapIcons[i] = null;
            }
            mapIcons = null;
        }
        powerTileImage = null;
        powerTileRects = null;
        carProperty = null;
        carWidget = null;
        lockWidget = null;
        carSelectArrow = null;
        mapWidget = null;
        mapIconWidget = null;
        bgTileImage = null;
        ganziWidget = null;
        helpText = null;
        aboutText = null;
        cloudImage = null;
        backgroundImage = null;
        soundOnIcon = null;
        soundOffIcon = null;
        transition = null;
        super.reset();
    }

    static {
        // The ids are Java String hashCode values of fixed names; they are fixed for a given
        // string, which is why equal strings give the equal pairs noted on the fields.
        freeModeHash = "freeMode".hashCode();
        storyModeButtonHash = "storyMode".hashCode();
        aloneModeHash = "aloneMode".hashCode();
        practiceModeHash = "practiceMode".hashCode();
        newGameHash = "newGame".hashCode();
        continueGameHash = "continueGame".hashCode();
        gameHelpHash = "gameHelp".hashCode();
        gameAboutHash = "gameAbout".hashCode();
        settingGameButtonHash = "settingGame".hashCode();
        modeSelectHash = "modeSelect".hashCode(); // mode select
        mainMenuHash = "mainMenu".hashCode(); // main menu
        carSelectHash = "carSelect".hashCode(); // car select
        mapSelectHash = "mapSelect".hashCode(); // map select
        storyModeHash = "storyMode".hashCode(); // story mode
        helpAboutHash = "helpAbout".hashCode(); // help and about
        settingGameHash = "settingGame".hashCode(); // settings
        openTrainAlertHash = "openTrainAlert".hashCode(); // open train alert
    }
}
