/*
 * Runs a tile-based puzzle game on one full-screen canvas: run calls runFrame about every 62 ms,
 * runFrame dispatches on state to an update method, and paint dispatches on the same state to the
 * matching draw method. Key events only set or clear flags (and track the title-screen cheat
 * sequence), and the update methods read and clear those flags. A level is a 16x16 byte grid read
 * from a resource into tileMap and drawn through a wrapping off-screen tile buffer, which must be
 * refreshed whenever tileMap or the camera changes. Settings, per-set records and saved progress
 * live in one six-record RecordStore, and the load and save methods share its record numbers.
 * Loading the title or end image drops the map buffer, and preparing the map buffer drops the
 * title image.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends FullCanvas implements Runnable {
    private EB midlet;
    
    // Runtime state variables
    private Image splashImage;
    /**
     * Public so the owner can end the game: once it is true, run leaves its loop, stops the music
     * and calls notifyDestroyed on the midlet.
     */
    public boolean stopping = false;
    /**
     * Current STATE_ value. runFrame picks the update step from it and paint picks the drawing, so
     * both switches must handle the same states.
     */
    private int state;
    /**
     * State that cancelling the pause menu returns to: STATE_GAME or STATE_PAUSED, whichever was
     * current when showPauseMenu ran.
     */
    private int savedState;
    private Random random;
    /**
     * Cleared by hideNotify and set by showNotify. While it is false, run does no frame work but
     * still sleeps 62 ms per pass.
     */
    public boolean running = false;
    private int screenWidth;
    private int screenHeight;
    
    // Game resources
    private Font boldFont;
    private Font plainFont;
    private Image tilesetImage;
    private Image blendImage;
    private Image miscImage;
    private Image titleImage;
    private Image endImage;
    /**
     * Level grid indexed [row][column], at least 16x16. The 16x16 level is centred in it and the
     * rest is filled with tile 0. A tile id also picks the tileset cell that is drawn for it.
     */
    private byte[][] tileMap;
    /**
     * Map width in 32-px tiles: the screen width rounded up, but never below 16. Example: 240 px
     * gives 8, which is raised to 16, while 600 px gives 19.
     */
    private int mapColumns;
    private int mapRows;
    private Image clearedImage;
    private Image arrowsImage;
    
    // Sound
    private Player player = null;
    /**
     * Persisted as the first field of the settings record. Callers check it before they start
     * music.
     */
    private boolean soundEnabled;
    
    // Animation
    private Image[] bobbyFrames = null;
    /**
     * Column within the current strip. Death and exit start it at -1, so the first advance shows
     * frame 0. Level entry starts it at 9 and counts down.
     */
    private int animFrame;
    /**
     * Counting direction. For idle (4) it flips at each end. For direction 6, true counts up to 8
     * and then finishes the level, and false counts down and then hands over to walking.
     */
    private boolean animReverse;
    /**
     * Flipped on each advanceAnimation call, so the animation steps on every second frame.
     */
    private boolean animSkip;
    /**
     * Exit animation step 0..3, advanced only while itemCount is 0. Step 0 draws the plain exit
     * tile.
     */
    private int exitFrame;
    private Image numbersImage;
    /**
     * Arrow-tile animation step 0..2. Step 0 draws the plain tileset cell, and 1 and 2 pick a
     * column of tideImage.
     */
    private int tideFrame;
    private Image tideImage;
    private Image hudImage;
    /**
     * Makes animateTiles act on every second call.
     */
    private boolean animToggle;
    /**
     * 0..7 frame counter that runs only while shieldTimer is above 0. The shield warning shows
     * during counts 4..7, so it blinks every four frames.
     */
    private byte animTick;
    /**
     * Set to 4 when a slide is refused for lack of a shield. It drops by one each time animTick
     * wraps to 0, so the warning lasts 32 game frames.
     */
    private byte shieldTimer;
    
    // Menu
    private boolean titleMusicOn = false;
    /**
     * Level set 0..3 chosen in the level menu, or -1 for a game started by the cheat sequence.
     * With -1, loadLevel reads "00.dat", nothing is saved and the header shows string 58.
     */
    private int selectedSlot;
    /**
     * Highlighted item index. menuTop is the first shown item and menuCount the number of valid
     * entries in menuItems.
     */
    private int menuIndex;
    private int menuTop;
    private int menuCount;
    private String[] menuItems;
    /**
     * Text lines per help page or score list: the usable height (screen less 20 px) divided by the
     * bold font height plus 2, less one. Example: 320 px with a 16-px font gives 300 / 18 = 16, so
     * 15.
     */
    private int visibleRows;
    /**
     * Menu row height: the bold font height, but at least 20 px so the 20-px icons in drawMenu
     * fit.
     */
    private int lineHeight;
    /**
     * Text lines below the tile strip on a tile-help page, which reserves 46 px in total instead
     * of the 20 px of plain help pages.
     */
    private int listRows;
    /**
     * Menu rows that fit on screen. drawMenu shows the lesser of this and menuCount, and
     * keepCursorVisible scrolls against it.
     */
    private int visibleLines;
    /**
     * Purpose of the level menu: 0 starts a set, 1 continues saved progress, 3 views records.
     */
    private int menuMode;
    /**
     * Per level-menu row: the level set it stands for. menuEnabled says whether that row may be
     * chosen.
     */
    private byte[] menuSlots = new byte[10];
    private boolean[] menuEnabled = new boolean[10];
    
    // Input
    private boolean upPressed;
    private boolean downPressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean firePressed;
    private boolean leftSoftPressed;
    private boolean rightSoftPressed;
    
    // Cheat code detection
    private boolean cheatArmed = false;
    private int cheatIndex = 0;
    private int cheatLength;
    /**
     * Keys to press in order while cheatArmed. keyPressed advances cheatIndex on a match and
     * resets it on any other key, and updateAttract starts a game once all of them have matched.
     */
    private int[] cheatSequence = {KEY_NUM4, KEY_NUM6, KEY_NUM5, KEY_NUM6, KEY_NUM8, KEY_NUM3};
    
    // Enemies
    private byte enemyCount;
    /**
     * Direction per enemy: 0 left, 1 right, 2 up, 3 down, 4 at rest.
     */
    private byte[] enemyDirs;
    /**
     * Pixels left in each enemy's current 32-px step, counting down by 2 per frame. 0 means the
     * enemy picks its next step.
     */
    private byte[] enemySteps;
    /**
     * Top-left pixel of each enemy's 32x32 box, unlike playerX and playerY, which hold the
     * player's centre.
     */
    private short[] enemyX;
    private short[] enemyY;
    
    // Player name, per-level records and unlocked sets
    private byte[] playerName = new byte[6];
    /**
     * Per level of the current set: recordTimes holds packed times as packTime builds them, with 0
     * meaning no record, and recordMoves holds the move count used to break ties.
     */
    private int[] recordTimes = new int[10];
    private int[] recordMoves = new int[10];
    private byte[][] recordNames = new byte[10][6];
    /**
     * Per level set: whether it can be started, and whether all its levels have been cleared. Set
     * 0 starts unlocked.
     */
    private boolean[] levelUnlocked = new boolean[4];
    private boolean[] levelCompleted = new boolean[4];
    
    // Saved progress per level set
    private byte[] levelProgress = new byte[4];
    private int[] savedTimes = new int[4];
    private int[] savedScores = new int[4];
    /**
     * Index 0..3 into the language menu and the .lng file name. It is -1 until the player has
     * chosen a language.
     */
    private byte languageIndex;
    
    // Scrolling
    private int maxScrollX;
    private int maxScrollY;
    private int scrollX;
    private int scrollY;
    
    // Player
    private int playerDirection;
    /**
     * Walking direction kept when the exit is reached, so slideStep can finish the move while
     * playerDirection is 6.
     */
    private int exitDirection;
    /**
     * Tile the player occupies or is moving into. It changes as soon as a move starts, while
     * playerX and playerY catch up 2 px per frame.
     */
    private int playerTileX;
    private int playerTileY;
    /**
     * Pixel centre of the player: tile * 32 + 16, so tile 3 gives 112.
     */
    private int playerX;
    private int playerY;
    /**
     * Pixels left in the current move. 32 starts a one-tile move and slideStep takes 2 per frame,
     * so the half-tile point is reached at 16.
     */
    private int moveSteps;
    
    // Score tracking
    private int totalScore;
    /**
     * Counts direction changes during this attempt, not tiles walked. It is shown on the result
     * screen and breaks record ties.
     */
    private int moveCount;
    
    // Player inventory
    private int keyCount;
    private int gemCount;
    private int coinCount;
    
    // Game state
    private int levelNumber;
    /**
     * 0 confirms quitting the level (playfield behind), 1 confirms leaving the game (title
     * behind), 2 is a notice with only a back key (black behind).
     */
    private int dialogKind;
    /**
     * Item tiles (24 and 52) still to collect. scanMap counts them, and the exit works only at 0.
     */
    private int itemCount;
    private boolean showHud;
    private boolean cameraFree;
    /**
     * While true, the left soft key opens the pause menu and drawPlayfield shows the key hint. It
     * is false during death and exit sequences and while a menu is open.
     */
    private boolean paused;
    /**
     * Set at level start. drawPlayfield clears it once 2.5 s have passed since sessionStart.
     */
    private boolean showLevelTitle;
    
    // Time tracking
    private long sessionStart;
    private long elapsedMillis;
    /**
     * Raw milliseconds summed across every attempt of this run. It is saved in savedTimes.
     */
    private int elapsedTime;
    
    // Dialogs and text pages
    private String dialogLeftText;
    private String dialogRightText;
    private String helpText;
    private String aboutText;
    private String pageText;
    /**
     * Chars of the page text for drawChars. pageBreaks holds the end index of each wrapped line,
     * pageTop is the first line shown and pageLines the number of lines.
     */
    private char[] pageChars;
    private Vector pageBreaks;
    private int pageTop;
    private int pageLines;
    /**
     * What the right soft key does on a help page: 0 returns to the main menu.
     */
    private int helpMode;
    /**
     * For each cell of the 3x3 end-screen grid, row by row, the level set whose completion
     * uncovers it. Every value must be a valid levelCompleted index.
     */
    private byte[] cellCodes = {0, 3, 1, 1, 3, 2, 3, 2, 0};
    
    // Localization
    public String[] localeStrings = null;
    
    /**
     * Shared scratch buffer. Each user empties it before appending.
     */
    private StringBuffer textBuffer;
    /**
     * True once the player has moved onto an enemy. drawPlayer lifts the sprite 8 px while it is
     * set.
     */
    private boolean enemyPushed;
    /**
     * Enemy the player stands on, or -1. moveEnemies moves the player along with it.
     */
    private byte pushedEnemy;
    
    // Tile cache
    private int viewColumns;
    private int viewRows;
    private int cacheRows;
    private int cacheColumns;
    private int viewWidthPx;
    private int viewHeightPx;
    private int cacheWidthPx;
    private int cacheHeightPx;
    /**
     * Off-screen ring buffer of tiles: map cell (x, y) is drawn into buffer cell (x mod
     * cacheColumns, y mod cacheRows).
     */
    private Image mapBuffer;
    private Graphics bufferGraphics;
    /**
     * Tile id currently drawn in each buffer cell, or -1 when unknown, so cacheTile redraws only
     * the cells whose map tile differs.
     */
    private byte[][] tileCache;
    /**
     * With fixedCamera the cache has one spare row and column and the refresh range has no extra
     * border. initGame sets it true through setViewSize.
     */
    private boolean fixedCamera;
    
    // Loading screen
    private int loadProgress;
    private int loadFrame;
    private boolean blinkOn = true;
    
    private int idleTicks;
    /**
     * Frames during which updateGame only animates tiles: 16 at level start and 32 after a death
     * animation, after which pendingAction runs.
     */
    private int transitionTicks;
    /**
     * Action taken when transitionTicks reaches 0: -1 none, 0 reload the level, 1 return to the
     * title.
     */
    private int pendingAction;
    private boolean hasShield;
    /**
     * True while a swimming move is driven by the arrow tile under the player. Such moves keep the
     * walk frame fixed and add nothing to moveCount.
     */
    private boolean drifting;
    /**
     * Tile 34 the player last entered, turned into 35 at the next interactTile call, or -1 when
     * there is none. crackY is its row.
     */
    private int crackX;
    private int crackY;
    /**
     * Rotating tile (26..31) the player last entered, rotated at the next interactTile call, or -1
     * when there is none.
     */
    private int turnX;
    private int turnY;
    /**
     * Title-screen timer: frames to stand before the next walk. -1 means a new delay is picked
     * first.
     */
    private int idleDelay;
    private int randomX;
    /**
     * Set when a move starts, so interactTile runs once, at the half-tile point.
     */
    private boolean moveQueued;
    /**
     * True while the player moves over 44..52 tiles. swimmingNext is the value it takes at the
     * next half-tile point.
     */
    private boolean swimming;
    private boolean swimmingNext;
    /**
     * Set by findEnemyAt when a move targets a resting enemy. updateGame then tries to push that
     * enemy once the move ends.
     */
    private boolean pushPending;
    /**
     * Tile of the exit (19), found by scanMap and used to redraw its animation.
     */
    private int exitX;
    private int exitY;
    
    // Menu layout
    private int menuWidth;
    /**
     * x of the left icon column in the level menu.
     */
    private int arrowLeftX;
    private int languageArrowX;
    
    // Name entry
    private int nameCursor;
    /**
     * 0..7 counter. Values below 4 draw the cursor white and the rest in a darker colour, which
     * makes it blink.
     */
    private int blinkCounter;
    /**
     * Character-grid geometry for name entry, set by startNameEntry.
     */
    private int cellWidth;
    private int cellHeight;
    private int cursorRow;
    private int cursorCol;
    private int prevCursorCol;
    private int prevCursorRow;
    private int gridLeft;
    private int gridTop;
    /**
     * State restored when name entry is left with the left soft key.
     */
    private int returnState;
    /**
     * Result-screen stage: 0 shows the time, 1 announces a new record, and 2 or more stores it
     * after name entry.
     */
    private int entryStage;
    private int gridColumns;
    private boolean entryStarted;
    /**
     * Requests one full redraw of the entry screen. Later frames redraw only the old and new
     * cursor cells and the name line.
     */
    private boolean needsRedraw;
    
    // Scoreboard
    private int scoreScroll;
    private int scoreCount;
    private int scoreFrame;
    
    /**
     * Whether the language menu returns to the main menu (true) or to the title (false).
     */
    private boolean languageFromMenu;
    private int pageIndex;
    /**
     * Number of valid tile ids in the current pageTiles row, counted up to the first -1.
     */
    private int pageTileCount;
    private byte[][] pageTiles;
    private String[] pageTexts;
    private int pageTotal;
    /**
     * Packed time of the latest finished attempt, set by updateElapsedTime.
     */
    private int timeScore;
    
    // Game states
    private static final int STATE_SPLASH = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_TITLE = 2;
    private static final int STATE_MENU = 3;
    private static final int STATE_GAME = 4;
    private static final int STATE_PAUSED = 5;
    private static final int STATE_IN_MENU = 6;
    private static final int STATE_RESULT = 7;
    private static final int STATE_HIGHSCORE = 8;
    private static final int STATE_ENDING = 11;
    private static final int STATE_HELP = 12;
    private static final int STATE_TILE_HELP = 13;
    private static final int STATE_DIALOG = 14;
    private static final int STATE_SELECT_LEVEL = 15;
    private static final int STATE_SELECT_LANGUAGE = 16;
    private static final int STATE_ENTER_NAME = 17;
    
    /**
     * Only records the screen size and sets STATE_SPLASH. Resources are read later by initGame,
     * and the first runFrame moves on to the loading state.
     */
    public GameScreen(EB midlet) {
        this.midlet = midlet;
        cheatLength = cheatSequence.length;
        this.loadProgress = 0;
        this.loadFrame = 0;
        // Full-screen mode is set before the size is read, so screenWidth and screenHeight
        // describe the whole display.
        this.setFullScreenMode(true);
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.state = STATE_SPLASH;
    }

    /**
     * Alert.FOREVER keeps the alert up until dismissed, after which this canvas
     * returns.
     */
    public final void showErrorAlert() {
        Alert alert = new Alert(
                "Program error", "An error has occurred. Please close the game and restart.", null,
                AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        this.midlet.display.setCurrent(alert, this);
    }
    
    /**
     * Names the device's keys for the game actions UP, DOWN, LEFT, RIGHT and FIRE.
     * It needs textBuffer and localeStrings and must be rebuilt after a language change.
     */
    private final void buildHelpText() {
        helpText = null;
        aboutText = null;
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(this.localeStrings[14]);
        textBuffer.append(this.localeStrings[15]);
        textBuffer.append(this.getKeyName(this.getKeyCode(UP)));
        textBuffer.append(", ");
        textBuffer.append(this.getKeyName(this.getKeyCode(DOWN)));
        textBuffer.append(", ");
        textBuffer.append(this.getKeyName(this.getKeyCode(LEFT)));
        textBuffer.append(this.localeStrings[16]);
        textBuffer.append(this.getKeyName(this.getKeyCode(RIGHT)));
        textBuffer.append(".\n");
        textBuffer.append(this.localeStrings[17]);
        textBuffer.append(this.getKeyName(this.getKeyCode(FIRE)));
        textBuffer.append(this.localeStrings[18]);
        helpText = textBuffer.toString();
        
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(this.localeStrings[19]);
        textBuffer.append("1.0.3");
        textBuffer.append(this.localeStrings[20]);
        aboutText = textBuffer.toString();
    }
    
    /**
     * Ten tile-help texts from strings 21..30, in pageTiles row order. They are copies, so a
     * language change has to rebuild them.
     */
    private final void buildPageTexts() {
        pageTexts = new String[]{this.localeStrings[21], this.localeStrings[22], this.localeStrings[23], this.localeStrings[24], this.localeStrings[25], this.localeStrings[26], this.localeStrings[27], this.localeStrings[28], this.localeStrings[29], this.localeStrings[30]};
    }
    
    /**
     * Loads resources in order, moving loadProgress along for the loading bar. The records must
     * exist before settings are read, and the settings supply languageIndex before the strings
     * load. buildHelpText needs the strings, textBuffer and key names first. Any exception shows
     * the error alert and leaves the remaining steps undone.
     */
    public final void initGame() {
        try {
            ensureRecords();
            this.loadProgress = 5;
            loadSettings();
            this.loadProgress = 8;
            // An unset language (-1) reads "1.lng"; languageIndex 2 reads "2.lng".
            String lang = new StringBuffer().append(languageIndex != -1 ? languageIndex : 1).append(".lng").toString();
            loadStrings(lang);
            this.loadProgress = 10;
            this.boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
            this.plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            this.loadProgress = 15;
            this.random = new Random();
            this.loadProgress = 16;
            this.textBuffer = new StringBuffer(128);
            buildHelpText();
            // Line counts derived from the bold font, each less one. Example: a 320-px screen with
            // a 16-px font gives visibleRows 300 / 18 = 16, so 15; listRows 274 / 18 = 15, so 14;
            // lineHeight 20; and visibleLines 300 / 22 = 13, so 12.
            this.visibleRows = (this.screenHeight - 20) / (this.boldFont.getHeight() + 2);
            this.listRows = (this.screenHeight - 14 - 32) / (this.boldFont.getHeight() + 2);
            this.lineHeight = Math.max(this.boldFont.getHeight(), 20);
            this.visibleLines = (this.screenHeight - 20) / (this.lineHeight + 2);
            this.listRows--;
            this.visibleRows--;
            this.visibleLines--;
            this.loadProgress = 17;
            this.menuItems = new String[12];
            this.bobbyFrames = new Image[8];
            // Map size in tiles is the screen size rounded up and at least 16 each way, so on
            // large screens a level sits centred with empty margins.
            this.mapColumns = (this.screenWidth + 32 - 1) >> 5;
            this.mapRows = (this.screenHeight + 32 - 1) >> 5;
            if (this.mapColumns < 16) {
                this.mapColumns = 16;
            }
            if (this.mapRows < 16) {
                this.mapRows = 16;
            }
            this.tileMap = new byte[this.mapRows][this.mapColumns];
            // One row per tile-help page, in pageTexts order: up to four tile ids, padded with -1.
            this.pageTiles = new byte[][]{{24, 52, -1, -1}, {19, -1, -1, -1}, {36, 39, 38, 41}, {34, 35, -1, -1}, {26, 27, 28, 30}, {32, 33, -1, -1}, {45, -1, -1, -1}, {42, -1, -1, -1}, {48, 49, 50, 51}, {47, 46, -1, -1}};
            buildPageTexts();
            this.pageTotal = this.pageTexts.length;
            this.loadProgress = 18;
            // Frame strips go into the slots that drawPlayer indexes by playerDirection.
            this.bobbyFrames[1] = Image.createImage("/bobby_right.png");
            this.loadProgress = 20;
            this.bobbyFrames[0] = Image.createImage("/bobby_left.png");
            this.loadProgress = 24;
            this.bobbyFrames[2] = Image.createImage("/bobby_up.png");
            this.loadProgress = 28;
            this.bobbyFrames[3] = Image.createImage("/bobby_down.png");
            this.loadProgress = 32;
            this.blendImage = Image.createImage("/blend.png");
            this.loadProgress = 36;
            this.bobbyFrames[4] = Image.createImage("/bobby_idle.png");
            this.loadProgress = 40;
            this.bobbyFrames[5] = Image.createImage("/bobby_death.png");
            this.loadProgress = 44;
            this.bobbyFrames[6] = Image.createImage("/bobby_fade.png");
            this.loadProgress = 48;
            this.bobbyFrames[7] = Image.createImage("/bobby_dive.png");
            this.loadProgress = 52;
            this.miscImage = Image.createImage("/misc.png");
            this.loadProgress = 56;
            this.arrowsImage = Image.createImage("/arrows.png");
            this.loadProgress = 62;
            this.numbersImage = Image.createImage("/numbers.png");
            this.tideImage = Image.createImage("/tile_tide.png");
            this.loadProgress = 66;
            this.hudImage = Image.createImage("/hud.png");
            this.loadProgress = 70;
            this.tilesetImage = Image.createImage("/tileset.png");
            this.clearedImage = Image.createImage("/cleared.png");
            this.loadProgress = 80;
            // The view is the whole screen with a fixed camera, and the scroll limits follow from
            // the map size in pixels. Example: 16 columns are 512 px, so a 240-px view can scroll
            // 272 px.
            setViewSize(this.screenWidth, this.screenHeight, true);
            this.maxScrollX = (this.mapColumns << 5) - this.viewWidthPx;
            this.maxScrollY = (this.mapRows << 5) - this.viewHeightPx;
            if (this.maxScrollX < 0) {
                this.maxScrollX = 0;
            }
            if (this.maxScrollY < 0) {
                this.maxScrollY = 0;
            }
            this.loadProgress = 88;
            // Collects garbage before the large title image loads.
            System.gc();
            this.loadProgress = 92;
            loadTitleImage();
            this.loadProgress = 96;
            layoutMenuLabels();
            this.loadProgress = 100;
            // Without a saved language the first screen is the language menu, and choosing one
            // there leads on to the title.
            if (this.languageIndex != -1) {
                showTitle(true);
            } else {
                showLanguageMenu(false);
            }
        } catch (Exception e) {
            showErrorAlert();
        }
    }

    /**
     * Lines the level-menu icons up around the widest of the four set names (strings 0..3).
     * Example: on 240 px with a widest name of 100 px, the left column starts at 70 - 2 - 27 = 41
     * and the right one at 170 + 2 = 172.
     */
    private final void layoutMenuLabels() {
        this.menuWidth = -1;
        for (int i = 0; i < 4; i++) {
            int w = this.boldFont.stringWidth(this.localeStrings[i]);
            if (w > this.menuWidth) {
                this.menuWidth = w;
            }
        }
        this.arrowLeftX = ((this.screenWidth - this.menuWidth) >> 1) - 2 - 27;
        this.menuWidth = ((this.screenWidth + this.menuWidth) >> 1) + 2;
        // Language icons sit 32 px left of a reference width of eight characters.
        this.languageArrowX = ((this.screenWidth - this.boldFont.stringWidth("XXXXXXXX")) >> 1) - 2 - 30;
    }
    
    /**
     * Does nothing if the title image is loaded and no map buffer exists. Otherwise it drops the
     * map buffer and the end image and collects garbage before loading title.png.
     */
    private final void loadTitleImage() {
        if (this.mapBuffer == null && this.titleImage != null) {
            return;
        }
        this.mapBuffer = null;
        this.bufferGraphics = null;
        this.endImage = null;
        this.titleImage = null;
        System.gc();
        try {
            this.titleImage = Image.createImage("/title.png");
        } catch (Exception e) {
            showErrorAlert();
        }
    }
    
    /**
     * Same as loadTitleImage but for end.png: the map buffer and the title image are dropped
     * first.
     */
    private final void loadEndImage() {
        if (this.mapBuffer == null && this.endImage != null) {
            return;
        }
        this.mapBuffer = null;
        this.bufferGraphics = null;
        this.endImage = null;
        this.titleImage = null;
        System.gc();
        try {
            this.endImage = Image.createImage("/end.png");
        } catch (Exception e) {
            showErrorAlert();
        }
    }
    
    /**
     * Keeps an existing map buffer when no title image is loaded. Otherwise it frees the title
     * image and builds a new buffer from the sizes setViewSize set.
     */
    private final void prepareMapBuffer() {
        if (this.titleImage == null && this.mapBuffer != null) {
            return;
        }
        this.titleImage = null;
        System.gc();
        try {
            createMapBuffer();
        } catch (Exception e) {
            showErrorAlert();
        }
    }

    /**
     * Turns key codes into the action flags the update methods read. Number keys 2, 8, 4, 6 and 5
     * and the codes -1..-5 set the same five flags, and -6 and -7 set the two soft-key flags. Code
     * 0 is ignored.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == 0) {
            return;
        }
        // While armed, every non-zero key is checked against the cheat sequence before any flag is
        // set. A wrong key resets progress to 0 even if it matches the first entry. Example: 4, 6,
        // 4 fails at the second 4, since 5 was expected.
        if (this.cheatArmed && this.cheatIndex < this.cheatLength) {
            if (keyCode == this.cheatSequence[this.cheatIndex]) {
                this.cheatIndex++;
            } else {
                this.cheatIndex = 0;
            }
        }
        if (keyCode == -6) {
            this.leftSoftPressed = true;
            return;
        }
        if (keyCode == -7) {
            this.rightSoftPressed = true;
            return;
        }
        if (keyCode == KEY_NUM2) {
            this.upPressed = true;
            return;
        }
        if (keyCode == KEY_NUM8) {
            this.downPressed = true;
            return;
        }
        if (keyCode == KEY_NUM4) {
            this.leftPressed = true;
            return;
        }
        if (keyCode == KEY_NUM6) {
            this.rightPressed = true;
            return;
        }
        if (keyCode == KEY_NUM5) {
            this.firePressed = true;
            return;
        }
        if (keyCode == -1) {
            this.upPressed = true;
            return;
        }
        if (keyCode == -2) {
            this.downPressed = true;
            return;
        }
        if (keyCode == -3) {
            this.leftPressed = true;
            return;
        }
        if (keyCode == -4) {
            this.rightPressed = true;
            return;
        }
        if (keyCode == -5) {
            this.firePressed = true;
        }
    }

    /**
     * Clears the flags keyPressed sets. Releases missed while hidden are covered by showNotify
     * clearing every flag.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode == 0) {
            return;
        }
        if (keyCode == -6) {
            this.leftSoftPressed = false;
            return;
        }
        if (keyCode == -7) {
            this.rightSoftPressed = false;
            return;
        }
        if (keyCode == KEY_NUM2) {
            this.upPressed = false;
            return;
        }
        if (keyCode == KEY_NUM8) {
            this.downPressed = false;
            return;
        }
        if (keyCode == KEY_NUM4) {
            this.leftPressed = false;
            return;
        }
        if (keyCode == KEY_NUM6) {
            this.rightPressed = false;
            return;
        }
        if (keyCode == KEY_NUM5) {
            this.firePressed = false;
            return;
        }
        if (keyCode == -1) {
            this.upPressed = false;
            return;
        }
        if (keyCode == -2) {
            this.downPressed = false;
            return;
        }
        if (keyCode == -3) {
            this.leftPressed = false;
            return;
        }
        if (keyCode == -4) {
            this.rightPressed = false;
            return;
        }
        if (keyCode == -5) {
            this.firePressed = false;
        }
    }

    /**
     * Only draws. Each state's drawing matches the runFrame update for that state. Menu and dialog
     * states draw their background first and then reset the clip, because the background drawing
     * can leave a small clip set.
     */
    public final void paint(Graphics graphics) {
        switch (this.state) {
            case STATE_SPLASH:
                if (this.splashImage != null) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    // Anchor 3 (HCENTER | VCENTER) centres the splash image on a white background.
                    graphics.drawImage(this.splashImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
                }
                return;
            case STATE_LOADING:
                drawLoading(graphics);
                return;
            case STATE_TITLE:
                drawScene(graphics, true);
                return;
            case STATE_MENU:
                drawScene(graphics, false);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                drawMenuScreen(graphics, false);
                return;
            case STATE_GAME:
            case STATE_PAUSED:
                drawPlayfield(graphics, true);
                return;
            case STATE_IN_MENU:
                drawPlayfield(graphics, false);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                drawMenuScreen(graphics, false);
                return;
            case STATE_RESULT:
                drawResultScreen(graphics);
                return;
            case STATE_HIGHSCORE:
                drawScoreScreen(graphics);
                return;
            case STATE_ENDING:
                drawEndScreen(graphics);
                return;
            case STATE_HELP:
                drawHelpPage(graphics);
                return;
            case STATE_TILE_HELP:
                drawTileHelp(graphics);
                return;
            case STATE_DIALOG:
                // The dialog background depends on dialogKind: the dimmed playfield, the title
                // scene, or plain black.
                switch (this.dialogKind) {
                    case 0:
                        drawPlayfield(graphics, false);
                        break;
                    case 1:
                        drawScene(graphics, false);
                        break;
                    default:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                        break;
                }
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                drawDialog(graphics);
                return;
            case STATE_SELECT_LEVEL:
                drawMenuScreen(graphics, true);
                return;
            case STATE_SELECT_LANGUAGE:
                drawMenuScreen(graphics, true);
                return;
            // Name entry draws in parts across frames, so the screen is not cleared here.
            case STATE_ENTER_NAME:
                drawNameEntry(graphics);
            default:
                return;
        }
    }
    
    /**
     * With active set, draws the scrolled map, the player and enemies, the shield warning, the HUD
     * and the overlays. Otherwise it draws the map covered by blend tiles as a backdrop for a
     * menu.
     */
    private final void drawPlayfield(Graphics graphics, boolean active) {
        drawMapBuffer(graphics, this.scrollX, this.scrollY);
        if (active) {
            // While swimming the player is drawn first so enemies cover it; otherwise the player is
            // drawn on top.
            if (this.swimming) {
                drawPlayer(graphics, this.scrollX, this.scrollY);
                drawEnemies(graphics, this.scrollX, this.scrollY);
            } else {
                drawEnemies(graphics, this.scrollX, this.scrollY);
                drawPlayer(graphics, this.scrollX, this.scrollY);
            }
            // Shield warning over the player, blinking with animTick. It sits 73 px above the
            // player's centre, or 9 px below it when that would be off the top. Example: a player
            // centre 40 px below the view top gives -33, which moves to 49.
            if (this.shieldTimer > 0 && this.animTick >= 4) {
                int shieldScreenX = this.playerX - this.scrollX - 13;
                int shieldScreenY = this.playerY - this.scrollY - 1 - 40 - 32;
                if (shieldScreenY < 0) {
                    shieldScreenY += 82;
                }
                graphics.setClip(shieldScreenX, shieldScreenY, 27, 32);
                // Source offset 97 picks the same 27x32 piece the HUD uses for hasShield.
                graphics.drawImage(this.hudImage, shieldScreenX - 97, shieldScreenY, 20);
            }
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            if (this.showHud) {
                drawHud(graphics);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            }
            if (this.state == STATE_PAUSED) {
                drawPausedText(graphics);
            } else if (this.showLevelTitle) {
                drawLevelHeader(graphics);
                // The header stays up for 2.5 s after sessionStart.
                if (System.currentTimeMillis() - this.sessionStart > 2500L) {
                    this.showLevelTitle = false;
                }
            }
            if (this.paused) {
                drawFooterHints(graphics);
                return;
            }
        } else {
            drawBackgroundTiles(graphics);
        }
    }

    /**
     * Reads one level into tileMap. The file name is selectedSlot + 1 as two digits (slot 0 reads
     * "01.dat"). The file holds levels back to back, 260 bytes each: a 4-byte header that is
     * skipped, then 16 rows of 16 tile bytes. Example: levelNumber 3 skips 520 bytes, then 4. On a
     * read error it shows the alert and returns false.
     */
    private final boolean loadLevel() {
        try {
            InputStream dataStream = this.getClass().getResourceAsStream(new StringBuffer().append(this.selectedSlot + 1 < 10 ? "0" : "").append(this.selectedSlot + 1).append(".dat").toString());
            DataInputStream dataIn = new DataInputStream(dataStream);
            int col = 0;
            int row = 0;
            // Each level is a 4-byte header followed by 16x16 tiles
            for (int skipIndex = 1; skipIndex < this.levelNumber; skipIndex++) {
                dataIn.skip(260L);
            }
            dataIn.skip(4L);
            // On maps larger than 16 tiles the level is centred and the margin rows and columns
            // are set to 0. Example: 20 columns give a 2-column left margin.
            if (this.mapRows > 16 || this.mapColumns > 16) {
                col = (this.mapColumns - 16) >> 1;
                int rowTop = (this.mapRows - 16) >> 1;
                for (row = 0; row < rowTop; row++) {
                    for (int i = 0; i < this.mapColumns; i++) {
                        this.tileMap[row][i] = 0;
                    }
                }
            }
            // For each level row: zero the left margin, read 16 tiles, then zero the right margin.
            for (int i = 0; i < 16; i++) {
                int col2;
                for (col2 = 0; col2 < col; col2++) {
                    this.tileMap[row][col2] = 0;
                }
                dataIn.readFully(this.tileMap[row], col2, 16);
                col2 += 16;
                for (; col2 < this.mapColumns; col2++) {
                    this.tileMap[row][col2] = 0;
                }
                row++;
            }
            // The remaining rows below the level are cleared.
            for (; row < this.mapRows; row++) {
                for (int i = 0; i < this.mapColumns; i++) {
                    this.tileMap[row][i] = 0;
                }
            }
            dataStream.close();
            return true;
        } catch (Exception e) {
            showErrorAlert();
            return false;
        }
    }
    
    /**
     * Finds the player start (18) and the exit (19), counts items (24 and 52) into itemCount, and
     * turns each enemy tile (45) into an entry of the enemy arrays. itemCount is only increased
     * here, so resetLevel clears it first.
     */
    private final void scanMap() {
        this.enemyCount = 0;
        for (int row = 0; row < this.mapRows; row++) {
            for (int col = 0; col < this.mapColumns; col++) {
                byte tile = this.tileMap[row][col];
                if (tile == 18) {
                    this.playerTileX = col;
                    this.playerTileY = row;
                    // The player's position is the centre of the start tile.
                    this.playerX = (this.playerTileX << 5) + 16;
                    this.playerY = (this.playerTileY << 5) + 16;
                } else if (tile == 19) {
                    this.exitX = col;
                    this.exitY = row;
                } else if (tile == 24 || tile == 52) {
                    this.itemCount++;
                } else if (tile == 45) {
                    this.enemyCount++;
                }
            }
        }
        // A second pass fills the arrays in the same row-major order and replaces each enemy tile
        // with 44. Enemies are then drawn from their own arrays over plain 44 tiles.
        if (this.enemyCount > 0) {
            this.enemyDirs = new byte[this.enemyCount];
            this.enemySteps = new byte[this.enemyCount];
            this.enemyX = new short[this.enemyCount];
            this.enemyY = new short[this.enemyCount];
            this.enemyCount = 0;
            for (int row = 0; row < this.mapRows; row++) {
                for (int col = 0; col < this.mapColumns; col++) {
                    if (this.tileMap[row][col] == 45) {
                        this.enemyX[this.enemyCount] = (short) (col << 5);
                        this.enemyY[this.enemyCount] = (short) (row << 5);
                        this.enemyDirs[this.enemyCount] = 4;
                        this.enemySteps[this.enemyCount] = 0;
                        this.enemyCount++;
                        this.tileMap[row][col] = 44;
                    }
                }
            }
        }
    }
    
    /**
     * Makes sure the store holds its six records. Any other count deletes and recreates the store,
     * then writes default settings, four level-record blocks and the progress record in that
     * order. A new store numbers records from 1, so they become 1 settings, 2..5 set records and 6
     * progress, which is what the readers expect.
     */
    private final void ensureRecords() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("EBData", true);
            if (store.getNumRecords() != 6) {
                closeStore(store);
                try {
                    RecordStore.deleteRecordStore("EBData");
                } catch (Exception e) {
                }
                store = RecordStore.openRecordStore("EBData", true);
                this.soundEnabled = true;
                // Default name for new records. languageIndex -1 sends the first start to the
                // language menu.
                this.playerName = new byte[]{76, 79, 86, 69, 32, 32};
                this.languageIndex = -1;
                this.levelUnlocked[0] = true;
                for (int i = 1; i < 4; i++) {
                    this.levelUnlocked[i] = false;
                }
                for (int i = 0; i < 4; i++) {
                    this.levelCompleted[i] = false;
                }
                saveSettings(store);
                // All ten record names start as the default name, while recordTimes and
                // recordMoves are still 0, meaning no record.
                for (int i = 0; i < 10; i++) {
                    System.arraycopy(this.playerName, 0, this.recordNames[i], 0, 6);
                }
                for (int i = 0; i < 4; i++) {
                    saveLevelRecords(i, store);
                }
                saveProgressRecord(store);
            }
        } catch (Exception e) {
            showErrorAlert();
        }
        closeStore(store);
    }

    /**
     * Closes a store if one was opened. A failure to close shows the error alert.
     */
    private final void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                showErrorAlert();
            }
        }
    }

    /**
     * Reads record 1: the sound flag, languageIndex, six name bytes, then four unlocked and four
     * completed flags, in the order saveSettings writes them.
     */
    private final void loadSettings() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("EBData", false);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream dataIn = new DataInputStream(byteIn);
            this.soundEnabled = dataIn.readBoolean();
            this.languageIndex = dataIn.readByte();
            for (int i = 0; i < 6; i++) {
                this.playerName[i] = dataIn.readByte();
            }
            for (int i = 0; i < 4; i++) {
                this.levelUnlocked[i] = dataIn.readBoolean();
            }
            for (int i = 0; i < 4; i++) {
                this.levelCompleted[i] = dataIn.readBoolean();
            }
            dataIn.close();
        } catch (Exception e) {
            showErrorAlert();
        }
        closeStore(store);
    }
    
    /**
     * Writes the settings in loadSettings order. With a store passed in, as ensureRecords does,
     * the data is appended as a new record and the caller keeps the store open. With null it opens
     * the store, overwrites record 1 and closes the store again.
     */
    private final void saveSettings(RecordStore store) {
        boolean storePassed = store != null;
        if (!storePassed) {
            try {
                store = RecordStore.openRecordStore("EBData", false);
            } catch (Exception e) {
                showErrorAlert();
            }
        }
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.writeBoolean(this.soundEnabled);
            dataOut.writeByte(this.languageIndex);
            for (int i = 0; i < 6; i++) {
                dataOut.writeByte(this.playerName[i]);
            }
            for (int i = 0; i < 4; i++) {
                dataOut.writeBoolean(this.levelUnlocked[i]);
            }
            for (int i = 0; i < 4; i++) {
                dataOut.writeBoolean(this.levelCompleted[i]);
            }
            dataOut.flush();
            byte[] data = byteOut.toByteArray();
            if (storePassed) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            dataOut.close();
        } catch (Exception e) {
            showErrorAlert();
        }
        if (!storePassed) {
            closeStore(store);
        }
    }
    
    /**
     * Record 6 holds, for each of the four sets, the level as a byte, then the saved time and
     * score as ints: 36 bytes in all.
     */
    private final void loadProgressRecord() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("EBData", false);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(store.getRecord(6));
            DataInputStream dataIn = new DataInputStream(byteIn);
            for (int i = 0; i < 4; i++) {
                this.levelProgress[i] = dataIn.readByte();
                this.savedTimes[i] = dataIn.readInt();
                this.savedScores[i] = dataIn.readInt();
            }
            dataIn.close();
        } catch (Exception e) {
            showErrorAlert();
        }
        closeStore(store);
    }
    
    /**
     * Same layout as loadProgressRecord. With a store passed in it appends instead of overwriting
     * record 6.
     */
    private final void saveProgressRecord(RecordStore store) {
        boolean storePassed = store != null;
        if (!storePassed) {
            try {
                store = RecordStore.openRecordStore("EBData", false);
            } catch (Exception e) {
                showErrorAlert();
            }
        }
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            for (int i = 0; i < 4; i++) {
                dataOut.writeByte(this.levelProgress[i]);
                dataOut.writeInt(this.savedTimes[i]);
                dataOut.writeInt(this.savedScores[i]);
            }
            dataOut.flush();
            byte[] data = byteOut.toByteArray();
            if (storePassed) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(6, data, 0, data.length);
            }
            dataOut.close();
        } catch (Exception e) {
            showErrorAlert();
        }
        if (!storePassed) {
            closeStore(store);
        }
    }
    
    /**
     * Record slot + 2 holds the set's level records. Set 0 has 5 levels and the others 10, and
     * each entry is an int time, an int move count and six name bytes. Loading set 0 leaves
     * entries 5..9 as they were.
     */
    private final void loadLevelRecords(int slot) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("EBData", false);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(store.getRecord(slot + 2));
            DataInputStream dataIn = new DataInputStream(byteIn);
            int limit = slot == 0 ? 5 : 10;
            for (int i = 0; i < limit; i++) {
                this.recordTimes[i] = dataIn.readInt();
                this.recordMoves[i] = dataIn.readInt();
                for (int j = 0; j < 6; j++) {
                    this.recordNames[i][j] = dataIn.readByte();
                }
            }
            dataIn.close();
        } catch (Exception e) {
            showErrorAlert();
        }
        closeStore(store);
    }
    
    /**
     * Writes the layout loadLevelRecords reads. It appends when a store is passed in and otherwise
     * overwrites record slot + 2.
     */
    private final void saveLevelRecords(int slot, RecordStore store) {
        boolean storePassed = store != null;
        if (!storePassed) {
            try {
                store = RecordStore.openRecordStore("EBData", false);
            } catch (Exception e) {
                showErrorAlert();
            }
        }
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            int limit = slot == 0 ? 5 : 10;
            for (int i = 0; i < limit; i++) {
                dataOut.writeInt(this.recordTimes[i]);
                dataOut.writeInt(this.recordMoves[i]);
                for (int j = 0; j < 6; j++) {
                    dataOut.writeByte(this.recordNames[i][j]);
                }
            }
            dataOut.flush();
            byte[] data = byteOut.toByteArray();
            if (storePassed) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(slot + 2, data, 0, data.length);
            }
            dataOut.close();
        } catch (Exception e) {
            showErrorAlert();
        }
        if (!storePassed) {
            closeStore(store);
        }
    }
    
    /**
     * Starts a set from level 1 with time and score cleared. Continuing calls resetLevel directly,
     * so the saved values are kept.
     */
    private final void startLevel() {
        this.levelNumber = 1;
        this.elapsedTime = 0;
        this.totalScore = 0;
        resetLevel();
    }
    
    /**
     * Reloads the current level and resets every per-attempt value. Order matters: scanMap needs
     * the fresh tileMap and a zeroed itemCount, updateCamera needs the player's position, and the
     * tile cache is cleared before being refilled for that camera.
     */
    private final void resetLevel() {
        this.moveCount = 0;
        this.itemCount = 0;
        this.showHud = true;
        this.cameraFree = false;
        loadLevel();
        scanMap();
        updateCamera();
        System.gc();
        // Direction 6 with animFrame 9 counting down plays the entry animation, after which
        // advanceAnimation hands over to facing down.
        this.playerDirection = 6;
        this.animReverse = false;
        this.animSkip = false;
        this.animFrame = 9;
        this.moveSteps = 0;
        this.moveQueued = false;
        this.drifting = false;
        this.hasShield = false;
        this.pushPending = false;
        this.swimmingNext = false;
        this.swimming = false;
        this.shieldTimer = 0;
        this.idleTicks = 0;
        this.pushedEnemy = -1;
        this.enemyPushed = false;
        // The first 16 frames only animate tiles before play starts.
        this.transitionTicks = 16;
        this.pendingAction = -1;
        this.keyCount = 0;
        this.gemCount = 0;
        this.coinCount = 0;
        // No pending crack or rotation is carried over from the previous attempt.
        this.crackX = -1;
        this.turnX = -1;
        this.exitFrame = 0;
        this.tideFrame = 0;
        this.animToggle = false;
        clearTileCache();
        cacheVisibleTiles(this.scrollX, this.scrollY);
        if (this.soundEnabled) {
            stopMusic();
            playMusic("/ingame.mid", true);
        }
        this.elapsedMillis = 0L;
        // Timing restarts for this attempt, and paused true lets the left soft key open the pause
        // menu.
        this.sessionStart = System.currentTimeMillis();
        this.paused = true;
        this.showLevelTitle = true;
    }
    
    /**
     * Moves each enemy 2 px along its step. When the step runs out in the same frame, the enemy
     * picks its next step. On an arrow tile (48 down, 49 up, 50 right, 51 left) it tries that
     * direction; elsewhere it keeps its current one. A step starts only if canStep allows the next
     * tile and no other enemy is in the way; otherwise the enemy comes to rest (4). Example: a
     * resting enemy on tile 50 with a free tile to its right gets 32 steps rightwards.
     */
    private final void moveEnemies() {
        byte enemyDir = 0;
        for (int i = 0; i < this.enemyCount; i++) {
            enemyDir = this.enemyDirs[i];
            int enemyX = this.enemyX[i];
            int enemyY = this.enemyY[i];
            int steps = this.enemySteps[i];
            if (steps > 0) {
                int dx = 0;
                int dy = 0;
                switch (enemyDir) {
                    case 0:
                        dx = -2;
                        break;
                    case 1:
                        dx = 2;
                        break;
                    case 2:
                        dy = -2;
                        break;
                    case 3:
                        dy = 2;
                        break;
                }
                enemyX += dx;
                enemyY += dy;
                this.enemyX[i] = (short) enemyX;
                this.enemyY[i] = (short) enemyY;
                // The player standing on this enemy moves with it, and the player's tile follows.
                if (this.pushedEnemy == i) {
                    this.playerX += dx;
                    this.playerY += dy;
                    this.playerTileX = this.playerX >> 5;
                    this.playerTileY = this.playerY >> 5;
                }
                steps -= 2;
            }
            if (steps <= 0) {
                int tileY = enemyY >> 5;
                int tileX = enemyX >> 5;
                byte tile = this.tileMap[tileY][tileX];
                steps = 0;
                if (tile == 51) {
                    if (canStep(tileX - 1, tileY, 0) && !collidesWithEnemy(enemyX - 32, enemyY, i, 0)) {
                        enemyDir = 0;
                        steps += 32;
                    }
                } else if (tile == 50) {
                    if (canStep(tileX + 1, tileY, 1) && !collidesWithEnemy(enemyX + 32, enemyY, i, 1)) {
                        enemyDir = 1;
                        steps += 32;
                    }
                } else if (tile == 49) {
                    if (canStep(tileX, tileY - 1, 2) && !collidesWithEnemy(enemyX, enemyY - 32, i, 2)) {
                        enemyDir = 2;
                        steps += 32;
                    }
                } else if (tile == 48) {
                    if (canStep(tileX, tileY + 1, 3) && !collidesWithEnemy(enemyX, enemyY + 32, i, 3)) {
                        enemyDir = 3;
                        steps += 32;
                    }
                } else {
                    // A resting enemy (4) matches no case here, so it stays at rest.
                    switch (enemyDir) {
                        case 0:
                            if (canStep(tileX - 1, tileY, 0) && !collidesWithEnemy(enemyX - 32, enemyY, i, 0)) {
                                steps += 32;
                            }
                            break;
                        case 1:
                            if (canStep(tileX + 1, tileY, 1) && !collidesWithEnemy(enemyX + 32, enemyY, i, 1)) {
                                steps += 32;
                            }
                            break;
                        case 2:
                            if (canStep(tileX, tileY - 1, 2) && !collidesWithEnemy(enemyX, enemyY - 32, i, 2)) {
                                steps += 32;
                            }
                            break;
                        case 3:
                            if (canStep(tileX, tileY + 1, 3) && !collidesWithEnemy(enemyX, enemyY + 32, i, 3)) {
                                steps += 32;
                            }
                    }
                }
                if (steps == 0) {
                    enemyDir = 4;
                }
            }
            this.enemySteps[i] = (byte) steps;
            this.enemyDirs[i] = (byte) enemyDir;
        }
    }
    
    /**
     * Checks a 32x32 box at (px, py) against the other enemies. For an enemy's own step
     * (ignoreIndex set) it tests current positions and skips enemies already moving in the given
     * direction. For the player (ignoreIndex -1) it tests where each enemy will end its step: its
     * position plus its remaining steps along its direction. Example: an enemy at x 64 moving
     * right with 10 steps left is tested at 74.
     */
    private final boolean collidesWithEnemy(int px, int py, int ignoreIndex, int direction) {
        for (int j = 0; j < this.enemyCount; j++) {
            if (j != ignoreIndex) {
                if (ignoreIndex != -1) {
                    if (this.enemyDirs[j] != direction && rectsOverlap(px, py, this.enemyX[j], this.enemyY[j])) {
                        return true;
                    }
                } else {
                    byte steps = this.enemySteps[j];
                    short ex = this.enemyX[j];
                    short ey = this.enemyY[j];
                    byte dir = this.enemyDirs[j];
                    switch (dir) {
                        case 0:
                            ex -= steps;
                            break;
                        case 1:
                            ex += steps;
                            break;
                        case 2:
                            ey -= steps;
                            break;
                        case 3:
                            ey += steps;
                            break;
                    }
                    if (rectsOverlap(px, py, ex, ey)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Overlap of two 32x32 boxes given by their top-left corners, edges included. Example: boxes
     * at x 0 and 31 overlap; boxes at x 0 and 32 do not.
     */
    private final boolean rectsOverlap(int ax, int ay, int bx, int by) {
        int ar = ax + 32 - 1;
        int br = bx + 32 - 1;
        int ab = ay + 32 - 1;
        int bb = by + 32 - 1;
        if (ab < by) {
            return false;
        }
        if (ay > bb) {
            return false;
        }
        if (ar < bx) {
            return false;
        }
        if (ax > br) {
            return false;
        }
        return true;
    }
    
    /**
     * Step test for enemies and swimming movement. The target must lie in 0..15 on both axes and be
     * a 44..52 tile, and an arrow tile refuses the direction opposite its own. While swimming or
     * swimmingNext, the player's tile also blocks. Direction codes are 0 left, 1 right, 2 up, 3
     * down.
     */
    private final boolean canStep(int x, int y, int dir) {
        if (x >= 0 && y >= 0 && x < 16 && y < 16) {
            byte tile = this.tileMap[y][x];
            if (tile < 44 || tile > 52) {
                return false;
            }
            if (tile >= 48 && tile <= 51) {
                if (tile == 48 && dir == 2) {
                    return false;
                }
                if (tile == 49 && dir == 3) {
                    return false;
                }
                if (tile == 50 && dir == 0) {
                    return false;
                }
                if (tile == 51 && dir == 1) {
                    return false;
                }
            }
            if (this.swimming || this.swimmingNext) {
                if (rectsOverlap(x << 5, y << 5, this.playerTileX << 5, this.playerTileY << 5)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Game loop. Each pass calls runFrame twice and repaints after the first call if that call or
     * the previous pass asked for it; the second call's result carries over to the next pass. A
     * pass aims at 62 ms and counts 10 ms extra for its own work. Example: 20 ms of work is
     * followed by a 32 ms sleep. Once stopping is set, it stops the music and ends the midlet.
     */
    public final void run() {
        long timeUsed = 0L;
        boolean dirty = true;
        while (!this.stopping) {
            if (this.running) {
                long start = System.currentTimeMillis();
                // runFrame returns whether the screen changed. With two calls per pass, the game
                // advances two frames for each repaint.
                boolean needsDraw = dirty | runFrame();
                if (needsDraw) {
                    needsDraw = false;
                    repaint();
                    serviceRepaints();
                }
                dirty = needsDraw | runFrame();
                timeUsed = System.currentTimeMillis() - start + 10L;
            } else {
                timeUsed = 0L;
            }
            if (timeUsed < 62L) {
                try {
                    Thread.sleep(62L - timeUsed);
                } catch (Exception e) {
                }
            }
        }
        stopMusic();
        this.midlet.notifyDestroyed();
    }
    
    /**
     * One frame of play. During a transition only the tiles animate, and pendingAction runs when
     * it ends. Otherwise it handles the pause key, finishes a pending push, starts a move when the
     * player is between tiles and not riding a moving enemy, advances animation and movement, runs
     * tile effects at the half-tile point, and moves the camera, refreshing the cache edges if it
     * scrolled.
     */
    private final void updateGame() {
        if (this.transitionTicks > 0) {
            animateTiles();
            this.transitionTicks--;
            if (this.transitionTicks == 0) {
                switch (this.pendingAction) {
                    case 0:
                        waitForMusic();
                        resetLevel();
                        return;
                    case 1:
                        returnToTitle();
                        break;
                }
            }
            return;
        }
        // Camera position before this frame, compared at the end to decide whether the cache needs
        // new edge cells.
        int oldCameraX = this.scrollX;
        int oldCameraY = this.scrollY;
        if (this.paused && this.leftSoftPressed) {
            this.leftSoftPressed = false;
            showPauseMenu();
            return;
        }
        // New actions are taken only between tiles and while playerDirection is walking or idle.
        if (this.playerDirection <= 4 && this.moveSteps == 0) {
            // The player has just stepped onto a resting enemy. The enemy is pushed on in the
            // player's direction if that is not against the arrow tile under it and canStep and
            // collidesWithEnemy allow its next tile.
            if (this.pushPending) {
                this.pushPending = false;
                boolean pushed = false;
                boolean pushAllowed = true;
                int nextX = this.enemyX[this.pushedEnemy];
                int nextY = this.enemyY[this.pushedEnemy];
                int pushTileY = nextY >> 5;
                int pushTileX = nextX >> 5;
                byte pushTile = this.tileMap[pushTileY][pushTileX];
                // An arrow tile refuses a push against its own direction; for example, an enemy on
                // 48 cannot be pushed up.
                if (pushTile >= 48 && pushTile <= 51) {
                    if (pushTile == 48 && this.playerDirection == 2) {
                        pushAllowed = false;
                    } else if (pushTile == 49 && this.playerDirection == 3) {
                        pushAllowed = false;
                    } else if (pushTile == 50 && this.playerDirection == 0) {
                        pushAllowed = false;
                    } else if (pushTile == 51 && this.playerDirection == 1) {
                        pushAllowed = false;
                    }
                }
                if (pushAllowed) {
                    switch (this.playerDirection) {
                        case 0:
                            if (canStep(pushTileX - 1, pushTileY, this.playerDirection) && !collidesWithEnemy(nextX - 32, nextY, this.pushedEnemy, 0)) {
                                pushed = true;
                            }
                            break;
                        case 1:
                            if (canStep(pushTileX + 1, pushTileY, this.playerDirection) && !collidesWithEnemy(nextX + 32, nextY, this.pushedEnemy, 1)) {
                                pushed = true;
                            }
                            break;
                        case 2:
                            if (canStep(pushTileX, pushTileY - 1, this.playerDirection) && !collidesWithEnemy(nextX, nextY - 32, this.pushedEnemy, 2)) {
                                pushed = true;
                            }
                            break;
                        case 3:
                            if (canStep(pushTileX, pushTileY + 1, this.playerDirection) && !collidesWithEnemy(nextX, nextY + 32, this.pushedEnemy, 3)) {
                                pushed = true;
                            }
                            break;
                    }
                }
                if (pushed) {
                    this.enemySteps[this.pushedEnemy] = 32;
                    this.enemyDirs[this.pushedEnemy] = (byte) this.playerDirection;
                }
            }
            // While the enemy under the player is still moving, the player cannot start a move.
            if (this.pushedEnemy == -1 || this.enemyDirs[this.pushedEnemy] == 4) {
                if (tryPlayerMove()) {
                    // pushedEnemy is kept when the new move lands on another enemy.
                    if (!this.pushPending) {
                        this.pushedEnemy = -1;
                    }
                    this.moveQueued = true;
                    // Frame 1 while drifting, 3 while walking.
                    this.animFrame = this.drifting ? 1 : 3;
                } else if (this.idleTicks == 0) {
                    this.animFrame = 3;
                }
            }
        }
        advanceAnimation();
        if (this.moveSteps != 0) {
            // Tile effects run once per move, halfway into the new tile, and the swimming state
            // switches at the same point.
            if (this.moveQueued && this.moveSteps == 16) {
                this.swimming = this.swimmingNext;
                this.moveQueued = false;
                interactTile();
                this.enemyPushed = this.pushedEnemy != -1;
            }
            this.idleTicks = 0;
            slideStep();
        } else if (this.playerDirection < 4 && !this.swimming) {
            this.idleTicks++;
            // After 160 steps standing still the idle animation starts; this does not happen while
            // swimming.
            if (this.idleTicks >= 160) {
                this.playerDirection = 4;
                this.animFrame = 0;
                this.animReverse = true;
            }
        }
        updateCamera();
        moveFreeCamera();
        animateTiles();
        // As long as the camera moves less than a tile per frame, only cells at the edges of the
        // visible range can be new, and those are what this overload refreshes.
        if (this.scrollX != oldCameraX || this.scrollY != oldCameraY) {
            cacheVisibleTiles(this.scrollX, this.scrollY, 999);
        }
    }
    
    /**
     * Centres the camera on the player unless the free camera is on, clamped to 0..maxScroll.
     * Example: playerX 48 in a 240-px view gives -72, which is clamped to 0.
     */
    private final void updateCamera() {
        if (!this.cameraFree) {
            this.scrollX = this.playerX - (this.viewWidthPx >> 1);
            this.scrollY = this.playerY - (this.viewHeightPx >> 1);
            if (this.scrollX < 0) {
                this.scrollX = 0;
            } else if (this.scrollX > this.maxScrollX) {
                this.scrollX = this.maxScrollX;
            }
            if (this.scrollY < 0) {
                this.scrollY = 0;
            } else if (this.scrollY > this.maxScrollY) {
                this.scrollY = this.maxScrollY;
            }
        }
    }
    
    /**
     * Draws number as length digits, right to left, from numbersImage, where digit d sits at
     * source x d * 12 and digits are 13 px apart on screen. Example: 7 with length 2 at x 2 draws
     * 7 at x 15, then 0 at x 2. Digits above length are dropped.
     */
    private final void drawNumber(Graphics graphics, int x, int y, int number, int length) {
        int divisor = 1;
        int posX = x + 13 * (length - 1);
        int factor = 10;
        for (int i = 0; i < length; i++) {
            graphics.setClip(posX, y, 12, 13);
            int digit = number % factor / divisor;
            graphics.drawImage(this.numbersImage, posX - digit * 12, y, 20);
            posX -= 13;
            divisor = factor;
            factor *= 10;
        }
    }
    
    /**
     * The clock runs live in STATE_GAME and is frozen at elapsedMillis otherwise. Example: 125,340
     * ms shows 02 and 05.
     */
    private final void drawHud(Graphics graphics) {
        long currentTime = 0L;
        int x;
        if (this.state == STATE_GAME) {
            currentTime = System.currentTimeMillis() - this.sessionStart + this.elapsedMillis;
        } else {
            currentTime = this.elapsedMillis;
        }
        int minutes = (int) currentTime / 60000;
        long remainder = currentTime % 60000L;
        drawNumber(graphics, 2, 2, minutes, 2);
        int seconds = (int) remainder / 1000;
        drawNumber(graphics, 34, 2, seconds, 2);
        // The separator is the glyph at source x 120, just after the ten digits. It is hidden on
        // odd seconds during play and stays on otherwise.
        if (this.state != STATE_GAME || seconds % 2 == 0) {
            graphics.setClip(28, 2, 5, 13);
            graphics.drawImage(this.numbersImage, -92, 2, 20);
        }
        // Item counter: the icon at the right edge, with two digits 28 px to its left.
        x = this.screenWidth - 23 - 2;
        graphics.setClip(x, 2, 23, 23);
        graphics.drawImage(this.hudImage, x, 2, 20);
        x -= 28;
        drawNumber(graphics, x, 7, this.itemCount, 2);
        // A centred icon marks the free camera.
        if (this.cameraFree) {
            int centerX = (this.screenWidth - 29) >> 1;
            graphics.setClip(centerX, 2, 29, 27);
            graphics.drawImage(this.hudImage, centerX - 23, 2, 20);
        }
        // Inventory icons stack leftwards from the right edge, 29 px for hasShield and 17 px for
        // each other icon, each drawn only when present.
        x = this.screenWidth;
        if (this.hasShield) {
            x -= 29;
            graphics.setClip(x, 27, 27, 32);
            graphics.drawImage(this.hudImage, x - 97, 27, 20);
        }
        if (this.keyCount > 0) {
            x -= 17;
            graphics.setClip(x, 27, 15, 25);
            graphics.drawImage(this.hudImage, x - 52, 27, 20);
        }
        if (this.gemCount > 0) {
            x -= 17;
            graphics.setClip(x, 27, 15, 25);
            graphics.drawImage(this.hudImage, x - 67, 27, 20);
        }
        if (this.coinCount > 0) {
            x -= 17;
            graphics.setClip(x, 27, 15, 25);
            graphics.drawImage(this.hudImage, x - 82, 27, 20);
        }
    }
    
    // Packs a millisecond time as minutes << 16 | seconds << 8 | hundredths
    private final int packTime(int elapsed) {
        // Example: 125,340 ms gives 2 minutes, 5 seconds and (125340 - 120000 - 5000) / 10 = 34
        // hundredths, so the result is 2 << 16 | 5 << 8 | 34. Comparing packed values orders times
        // correctly, since seconds and hundredths stay below 256.
        long minutes = elapsed / 60000;
        long remainder = elapsed % 60000;
        long seconds = remainder / 1000L;
        remainder = seconds * 1000L;
        long centiseconds = (elapsed - minutes * 60000L - remainder) / 10L;
        return (int) ((minutes << 16) | (seconds << 8) | centiseconds);
    }
    
    /**
     * Frames are 32 px wide and laid out side by side. Normal strips are 48 px tall, drawn from 40
     * px above playerY. While swimming, strip 7 (38 px tall) is used with two frames per direction:
     * direction * 2 + animFrame / 4, so down (3) with animFrame 5 gives 7. The sprite is lifted 8
     * px while enemyPushed.
     */
    private final void drawPlayer(Graphics graphics, int cameraX, int cameraY) {
        int frameIndex = this.playerDirection;
        int frameColumn = this.animFrame;
        int sliceHeight;
        int yOffset;
        if (this.playerDirection == 5) {
            sliceHeight = 48;
            yOffset = 40;
        } else if (this.swimming) {
            sliceHeight = 38;
            yOffset = 22;
            frameIndex = 7;
            frameColumn = (this.playerDirection << 1) + (this.animFrame >> 2);
        } else {
            sliceHeight = 48;
            yOffset = 40;
        }
        int drawX = this.playerX - 16 - cameraX;
        int drawY = this.playerY - yOffset - cameraY - (this.enemyPushed ? 8 : 0);
        graphics.setClip(drawX, drawY, 32, sliceHeight);
        graphics.drawImage(this.bobbyFrames[frameIndex], drawX - frameColumn * 32, drawY, 20);
    }
    
    /**
     * Enemies use the tileset cell at (160, 160), which drawTile's layout gives to tile 45, the
     * enemy tile scanMap replaces.
     */
    private final void drawEnemies(Graphics graphics, int cameraX, int cameraY) {
        int enemyY = 0;
        int enemyX = 0;
        for (int i = 0; i < this.enemyCount; i++) {
            enemyX = this.enemyX[i] - cameraX;
            enemyY = this.enemyY[i] - cameraY;
            graphics.setClip(enemyX, enemyY, 32, 32);
            graphics.drawImage(this.tilesetImage, enemyX - 160, enemyY - 160, 20);
        }
    }

    /**
     * Applies the effect of the tile the player has reached, halfway into it. A crack (34) or
     * rotating tile (26..31) entered on the previous move is changed first, so those tiles change
     * only after the player has left them. Each branch that changes tileMap refreshes the tile
     * cache.
     */
    private final void interactTile() {
        byte currentTile = this.tileMap[this.playerTileY][this.playerTileX];
        if (this.crackX != -1) {
            this.tileMap[this.crackY][this.crackX] = 35;
            cacheVisibleTiles(this.scrollX, this.scrollY);
            this.crackX = -1;
        } else if (this.turnX != -1) {
            byte newTurn = rotateTile(this.tileMap[this.turnY][this.turnX]);
            this.tileMap[this.turnY][this.turnX] = newTurn;
            cacheVisibleTiles(this.scrollX, this.scrollY);
            this.turnX = -1;
        }
        // 32 rotates the whole map and 47 mirrors it. The trigger tile is part of the map too, so
        // 32 becomes 33 and 47 becomes 46.
        if (currentTile == 32) {
            rotateAllTiles();
            return;
        }
        if (currentTile == 47) {
            mirrorAllTiles();
            return;
        }
        // 42 grants hasShield, which lets tiles 20..23 slide onto 44..52; it becomes tile 7.
        if (currentTile == 42) {
            this.shieldTimer = 0;
            this.hasShield = true;
            this.tileMap[this.playerTileY][this.playerTileX] = 7;
            cacheVisibleTiles(this.scrollX, this.scrollY);
            return;
        }
        // 36..41 are the item and barrier tiles handled by collectItem.
        if (currentTile >= 36 && currentTile <= 41) {
            collectItem(currentTile);
            return;
        }
        // An item becomes 25 (from 24) or 44 (from 52).
        if (currentTile == 24 || currentTile == 52) {
            this.itemCount--;
            this.tileMap[this.playerTileY][this.playerTileX] = (byte) (currentTile == 24 ? 25 : 44);
            cacheVisibleTiles(this.scrollX, this.scrollY);
            return;
        }
        if (currentTile == 34) {
            this.crackX = this.playerTileX;
            this.crackY = this.playerTileY;
            return;
        }
        if (currentTile >= 26 && currentTile <= 31) {
            this.turnX = this.playerTileX;
            this.turnY = this.playerTileY;
            return;
        }
        // Stepping onto 35 ends the attempt. The player stops halfway into the tile (moveSteps 0),
        // the death strip plays from frame 0, and pendingAction 0 reloads the level after the
        // transition that follows.
        if (currentTile == 35) {
            this.paused = false;
            this.showHud = false;
            updateElapsedTime();
            this.moveSteps = 0;
            this.playerDirection = 5;
            this.pendingAction = 0;
            this.animFrame = -1;
            if (this.soundEnabled) {
                playMusic("/death.mid", false);
            }
            return;
        }
        // The exit works only once itemCount is 0. Moves are added to totalScore, and exitDirection
        // keeps the walking direction for slideStep.
        if (this.itemCount == 0 && currentTile == 19) {
            this.paused = false;
            this.showHud = false;
            updateElapsedTime();
            this.totalScore += this.moveCount;
            this.exitDirection = this.playerDirection;
            this.playerDirection = 6;
            this.animFrame = -1;
            this.animReverse = true;
            if (this.soundEnabled) {
                playMusic("/cleared.mid", false);
            }
            return;
        }
    }
    
    /**
     * Applies rotateTile to every map cell, then redraws the visible tiles.
     */
    private final void rotateAllTiles() {
        for (int y = 0; y < this.mapRows; y++) {
            for (int x = 0; x < this.mapColumns; x++) {
                this.tileMap[y][x] = rotateTile(this.tileMap[y][x]);
            }
        }
        cacheVisibleTiles(this.scrollX, this.scrollY);
    }
    
    /**
     * Applies mirrorTile to every map cell, then redraws the visible tiles.
     */
    private final void mirrorAllTiles() {
        for (int y = 0; y < this.mapRows; y++) {
            for (int x = 0; x < this.mapColumns; x++) {
                this.tileMap[y][x] = mirrorTile(this.tileMap[y][x]);
            }
        }
        cacheVisibleTiles(this.scrollX, this.scrollY);
    }
    
    /**
     * Swaps 46 and 47, 48 and 49, and 50 and 51. Each arrow tile therefore turns to the opposite
     * direction: tryPlayerMove moves down on 48, up on 49, right on 50 and left on 51.
     */
    private final byte mirrorTile(byte type) {
        if (type == 46) {
            return 47;
        }
        if (type == 47) {
            return 46;
        }
        if (type == 48) {
            return 49;
        }
        if (type == 49) {
            return 48;
        }
        if (type == 50) {
            return 51;
        }
        if (type == 51) {
            return 50;
        }
        return type;
    }
        
    /**
     * Swaps 32 and 33, swaps 30 and 31, and steps 26..29 round, so 29 becomes 26. tryMove's exit
     * and entry rules for 26..29 turn along with them.
     */
    private final byte rotateTile(byte type) {
        if (type == 33) {
            return 32;
        }
        if (type == 32) {
            return 33;
        }
        if (type == 30) {
            return 31;
        }
        if (type == 31) {
            return 30;
        }
        if (type >= 26 && type <= 29) {
            byte next = (byte) (type + 1);
            if (next > 29) {
                next = 26;
            }
            return next;
        }
        return type;
    }
    
    /**
     * 37, 38 and 36 raise keyCount, gemCount and coinCount, and 40, 41 and 39 each use one up. In
     * every case the tile becomes 7.
     */
    private final void collectItem(byte type) {
        if (type == 37) {
            this.keyCount++;
        } else if (type == 38) {
            this.gemCount++;
        } else if (type == 36) {
            this.coinCount++;
        } else if (type == 40) {
            this.keyCount--;
        } else if (type == 41) {
            this.gemCount--;
        } else if (type == 39) {
            this.coinCount--;
        }
        this.tileMap[this.playerTileY][this.playerTileX] = 7;
        cacheVisibleTiles(this.scrollX, this.scrollY);
    }
    
    /**
     * Finds a resting enemy exactly on the tile and marks it as the push target. Moving enemies
     * are not matched.
     */
    private final boolean findEnemyAt(int tileX, int tileY) {
        int cx = tileX << 5;
        int cy = tileY << 5;
        for (int j = 0; j < this.enemyCount; j++) {
            if (this.enemyDirs[j] == 4 && this.enemyX[j] == cx && this.enemyY[j] == cy) {
                this.pushPending = true;
                this.pushedEnemy = (byte) j;
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether the player may move by (dx, dy), with the target inside 0..15 on both axes.
     * First the current tile may limit the exit: rotating tiles (26..31) open certain sides and
     * one-way tiles (20..23) open one. While swimming or sliding, only 20..23 and 44..52 can be
     * entered. While walking, a resting enemy is pushed and tiles 7..42 can be entered, subject to
     * the rotating-tile and barrier checks. It may set swimmingNext, pushPending and shieldTimer.
     */
    private final boolean tryMove(int dx, int dy) {
        int nextX = this.playerTileX + dx;
        int nextY = this.playerTileY + dy;
        boolean sliding = false;
        if (nextX >= 0 && nextY >= 0 && nextX < 16 && nextY < 16) {
            boolean allowed = true;
            byte currentTile = this.tileMap[this.playerTileY][this.playerTileX];
            byte nextTile = this.tileMap[nextY][nextX];
            if (!this.swimming) {
                // Rotating-tile exits: 30 left or right, 31 up or down, 26 right or down, 27 left
                // or down, 28 left or up, 29 right or up.
                if (currentTile >= 26 && currentTile <= 31) {
                    if (currentTile == 30) {
                        allowed = dx != 0;
                    } else if (currentTile == 31) {
                        allowed = dy != 0;
                    } else if (currentTile == 26) {
                        allowed = dx == 1 || dy == 1;
                    } else if (currentTile == 27) {
                        allowed = dx == -1 || dy == 1;
                    } else if (currentTile == 28) {
                        allowed = dx == -1 || dy == -1;
                    } else if (currentTile == 29) {
                        allowed = dx == 1 || dy == -1;
                    }
                    if (!allowed) {
                        return false;
                    }
                } else if (currentTile >= 20 && currentTile <= 23) {
                    if (currentTile == 20) {
                        allowed = dy == 1;
                    } else if (currentTile == 21) {
                        allowed = dx == -1;
                    } else if (currentTile == 22) {
                        allowed = dy == -1;
                    } else if (currentTile == 23) {
                        allowed = dx == 1;
                    }
                    if (allowed) {
                        if (findEnemyAt(this.playerTileX + dx, this.playerTileY + dy)) {
                            return true;
                        }
                        // Sliding onto 44..52 needs hasShield. Without it the shield icon flashes
                        // (shieldTimer 4) and the move faces the ordinary checks, which refuse
                        // those tiles.
                        if (this.hasShield) {
                            sliding = true;
                        } else {
                            this.shieldTimer = 4;
                        }
                    }
                }
            } else if (currentTile >= 48 && currentTile <= 51) {
                if (currentTile == 51) {
                    allowed = dx == -1;
                } else if (currentTile == 50) {
                    allowed = dx == 1;
                } else if (currentTile == 49) {
                    allowed = dy == -1;
                } else if (currentTile == 48) {
                    allowed = dy == 1;
                }
                if (!allowed) {
                    return false;
                }
            }
            // While swimming or sliding, 20..23 can be entered from one side only, and reaching one
            // clears swimmingNext. A 44..52 target must be clear of every enemy's destination, and
            // arrow tiles cannot be entered against their direction. Anything else is refused.
            if (this.swimming || sliding) {
                if (nextTile >= 20 && nextTile <= 23) {
                    if (nextTile == 20) {
                        allowed = dy == -1;
                    } else if (nextTile == 21) {
                        allowed = dx == 1;
                    } else if (nextTile == 22) {
                        allowed = dy == 1;
                    } else if (nextTile == 23) {
                        allowed = dx == -1;
                    }
                    if (allowed) {
                        this.swimmingNext = false;
                    }
                    return allowed;
                }
                if (nextTile >= 44 && nextTile <= 52) {
                    if (collidesWithEnemy((this.playerTileX + dx) << 5, (this.playerTileY + dy) << 5, -1, -1)) {
                        return false;
                    }
                    if (nextTile >= 48 && nextTile <= 51) {
                        if (nextTile == 51) {
                            allowed = dx != 1;
                        } else if (nextTile == 50) {
                            allowed = dx != -1;
                        } else if (nextTile == 49) {
                            allowed = dy != 1;
                        } else if (nextTile == 48) {
                            allowed = dy != -1;
                        }
                    }
                    // swimmingNext becomes swimming at the next half-tile point in updateGame.
                    if (allowed && sliding) {
                        this.swimmingNext = true;
                    }
                    return allowed;
                }
                return false;
            }
            // Walking into a resting enemy is allowed; updateGame handles the push itself after
            // the move ends.
            if (findEnemyAt(this.playerTileX + dx, this.playerTileY + dy)) {
                return true;
            }
            // Tiles 7..42 are walkable apart from the checks below; every other id blocks.
            if (nextTile >= 7 && nextTile <= 42) {
                // Rotating tiles are entered only from a side they open to: moving left or up
                // enters 26, right or up enters 27, right or down enters 28, left or down enters
                // 29. Example: stepping right (dx 1) into 26 is refused.
                if (nextTile >= 26 && nextTile <= 31) {
                    if (nextTile == 30) {
                        if (dx != 0) {
                            return true;
                        }
                        return false;
                    } else if (nextTile == 31) {
                        if (dy != 0) {
                            return true;
                        }
                        return false;
                    } else if (nextTile == 26) {
                        if (dx != -1 && dy != -1) {
                            return false;
                        }
                        return true;
                    } else if (nextTile == 27) {
                        if (dx != 1 && dy != -1) {
                            return false;
                        }
                        return true;
                    } else if (nextTile == 28) {
                        if (dx != 1 && dy != 1) {
                            return false;
                        }
                        return true;
                    } else if (nextTile == 29) {
                        if (dx != -1 && dy != 1) {
                            return false;
                        }
                        return true;
                    }
                    return false;
                } else if (nextTile >= 39 && nextTile <= 41) {
                    if (nextTile == 40) {
                        if (this.keyCount > 0) {
                            return true;
                        }
                        return false;
                    } else if (nextTile == 41) {
                        if (this.gemCount > 0) {
                            return true;
                        }
                        return false;
                    } else if (nextTile == 39) {
                        if (this.coinCount > 0) {
                            return true;
                        }
                        return false;
                    }
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    /**
     * In free-camera mode one held direction scrolls 8 px per frame, clamped to the map, and the
     * cache is refreshed. Fire toggles the mode, and switching back re-centres the camera on the
     * player.
     */
    private final void moveFreeCamera() {
        if (this.cameraFree) {
            int oldX = this.scrollX;
            int oldY = this.scrollY;
            int step = 8;
            if (this.leftPressed) {
                this.scrollX -= step;
            } else if (this.rightPressed) {
                this.scrollX += step;
            } else if (this.upPressed) {
                this.scrollY -= step;
            } else if (this.downPressed) {
                this.scrollY += step;
            }
            if (this.scrollX < 0) {
                this.scrollX = 0;
            } else if (this.scrollX > this.maxScrollX) {
                this.scrollX = this.maxScrollX;
            }
            if (this.scrollY < 0) {
                this.scrollY = 0;
            } else if (this.scrollY > this.maxScrollY) {
                this.scrollY = this.maxScrollY;
            }
            if (oldX != this.scrollX || oldY != this.scrollY) {
                cacheVisibleTiles(this.scrollX, this.scrollY);
            }
        }
        if (this.firePressed) {
            this.firePressed = false;
            this.cameraFree = !this.cameraFree;
            if (!this.cameraFree) {
                updateCamera();
                cacheVisibleTiles(this.scrollX, this.scrollY);
            }
        }
    }
    
    /**
     * Starts the next move. While swimming, the 48..51 tile under the player drives the move
     * regardless of keys and without counting it. If that move is blocked, keys are read as usual.
     * moveCount rises only when the direction changes, so it counts turns, not tiles. moveSteps 32
     * is one tile at 2 px per step.
     */
    private final boolean tryPlayerMove() {
        byte currentTile = this.tileMap[this.playerTileY][this.playerTileX];
        if (this.swimming) {
            this.drifting = true;
            if (currentTile == 51 && tryMove(-1, 0)) {
                this.playerTileX--;
                this.playerDirection = 0;
            } else if (currentTile == 50 && tryMove(1, 0)) {
                this.playerTileX++;
                this.playerDirection = 1;
            } else if (currentTile == 49 && tryMove(0, -1)) {
                this.playerTileY--;
                this.playerDirection = 2;
            } else if (currentTile == 48 && tryMove(0, 1)) {
                this.playerTileY++;
                this.playerDirection = 3;
            } else {
                this.drifting = false;
            }
            if (this.drifting) {
                this.moveSteps = 32;
                return true;
            }
        } else {
            this.drifting = false;
        }
        // Arrow keys drive the player only while the free camera is off. One direction is read per
        // frame, in the order left, right, up, down.
        if (!this.cameraFree) {
            if (this.leftPressed) {
                if (tryMove(-1, 0)) {
                    if (this.playerDirection != 0) {
                        this.moveCount++;
                    }
                    this.playerTileX--;
                    this.playerDirection = 0;
                    this.moveSteps = 32;
                    return true;
                }
            } else if (this.rightPressed) {
                if (tryMove(1, 0)) {
                    if (this.playerDirection != 1) {
                        this.moveCount++;
                    }
                    this.playerTileX++;
                    this.playerDirection = 1;
                    this.moveSteps = 32;
                    return true;
                }
            } else if (this.upPressed) {
                if (tryMove(0, -1)) {
                    if (this.playerDirection != 2) {
                        this.moveCount++;
                    }
                    this.playerTileY--;
                    this.playerDirection = 2;
                    this.moveSteps = 32;
                    return true;
                }
            } else if (this.downPressed && tryMove(0, 1)) {
                if (this.playerDirection != 3) {
                    this.moveCount++;
                }
                this.playerTileY++;
                this.playerDirection = 3;
                this.moveSteps = 32;
                return true;
            }
        }
        return false;
    }

    /**
     * Moves 2 px per call and counts moveSteps down. During the exit animation (6) it keeps moving
     * along exitDirection, so the player finishes entering the exit tile. Directions 4 and 5 only
     * count down.
     */
    private final void slideStep() {
        int direction = this.playerDirection;
        this.moveSteps -= 2;
        if (this.playerDirection == 6) {
            direction = this.exitDirection;
        }
        switch (direction) {
            case 0:
                this.playerX -= 2;
                return;
            case 1:
                this.playerX += 2;
                return;
            case 2:
                this.playerY -= 2;
                return;
            case 3:
                this.playerY += 2;
                return;
        }
    }
    
    /**
     * Advances the player animation on every second call. Directions 0..3 loop frames 0..7 only
     * while walking and not drifting. Idle (4) bounces between frames 0 and 2. Death (5) runs to 7
     * and then starts a 32-step transition. Direction 6 counts down from 9 to enter a level, or up
     * to 8 to leave it, and then calls finishLevel.
     */
    private final void advanceAnimation() {
        if (!this.animSkip) {
            switch (this.playerDirection) {
                case 0:
                case 1:
                case 2:
                case 3:
                    if (this.moveSteps != 0 && !this.drifting) {
                        // Walk frames cycle 0..7: (7 + 1) & 7 is 0.
                        this.animFrame = this.animFrame + 1 & 7;
                    }
                    break;
                case 4:
                    if (this.animReverse) {
                        this.animFrame = this.animFrame + 1;
                        if (this.animFrame >= 3) {
                            this.animFrame = 1;
                            this.animReverse = false;
                        }
                    } else {
                        this.animFrame--;
                        if (this.animFrame < 0) {
                            this.animFrame = 1;
                            this.animReverse = true;
                        }
                    }
                    break;
                case 5:
                    this.animFrame++;
                    // The death strip stops on frame 7 and starts the 32-frame transition that
                    // then runs pendingAction.
                    if (this.animFrame >= 8) {
                        this.animFrame = 7;
                        this.transitionTicks = 32;
                    }
                    break;
                case 6:
                    if (this.animReverse) {
                        this.animFrame++;
                        if (this.animFrame >= 8) {
                            finishLevel();
                        }
                    } else {
                        this.animFrame--;
                        // Entry ends facing down on frame 3.
                        if (this.animFrame < 0) {
                            this.playerDirection = 3;
                            this.animFrame = 3;
                        }
                    }
                    break;
            }
            this.animSkip = true;
        } else {
            this.animSkip = false;
        }
    }
    
    /**
     * Acts on every second call. Once all items are collected it advances the exit animation and
     * redraws the exit, but only if the exit's buffer cell currently holds it. It also advances
     * the arrow-tile animation and redraws every cached arrow tile.
     */
    private final void animateTiles() {
        if (!this.animToggle) {
            if (this.itemCount == 0) {
                this.exitFrame = exitFrame + 1 & 3;
                // Maps the exit's map cell to its ring-buffer cell, the same way cacheVisibleTiles
                // does.
                int ctx = exitX % cacheColumns;
                int cty = exitY % cacheRows;
                if (tileCache[cty][ctx] == 19) {
                    drawTile((byte) 19, ctx << 5, cty << 5);
                }
            }
            this.tideFrame = (this.tideFrame + 1) % 3;
            redrawTileType((byte) 48);
            redrawTileType((byte) 49);
            redrawTileType((byte) 50);
            redrawTileType((byte) 51);
            this.animToggle = true;
        } else {
            this.animToggle = false;
        }
    }
    
    /**
     * Draws one tile into the map buffer at a pixel position. The tileset holds 8 tiles per row,
     * so tile t is at row t >> 3, column t & 7; for example, 19 is at source (96, 64). The
     * animated exit uses columns 5..7 of row 6 for frames 1..3, and arrow tiles use tideImage
     * column tideFrame - 1, row tile - 48.
     */
    private final void drawTile(byte tile, int drawX, int drawY) {
        this.bufferGraphics.setClip(drawX, drawY, 32, 32);
        if (tile == 19 && this.itemCount == 0 && this.exitFrame != 0) {
            int exitFrameOffset = exitFrame - 1 + 5 << 5;
            this.bufferGraphics.drawImage(this.tilesetImage, drawX - exitFrameOffset, drawY - 192, 20);
        } else if (this.tideFrame != 0 && tile >= 48 && tile <= 51) {
            int tideOffset = (this.tideFrame - 1) << 5;
            this.bufferGraphics.drawImage(this.tideImage, drawX - tideOffset, drawY - ((tile - 48) << 5), 20);
        } else {
            int row = tile >> 3;
            int rowOffset = row << 5;
            int column = tile - (row << 3);
            int columnOffset = column << 5;
            this.bufferGraphics.drawImage(this.tilesetImage, drawX - columnOffset, drawY - rowOffset, 20);
        }
    }
    
    /**
     * Sets both the view and the ring cache. viewColumns and viewRows hold the view size in tiles,
     * and cacheColumns and cacheRows the cache size in tiles (view plus padding). Example: a
     * 240x320 view with fixedCam gives an 8x10 tile view and a 9x11 tile cache, which is 288x352
     * px.
     */
    private final void setViewSize(int width, int height, boolean fixedCam) {
        this.viewWidthPx = width;
        this.viewHeightPx = height;
        this.fixedCamera = fixedCam;
        this.viewColumns = width + 32 - 1 >> 5;
        this.viewRows = height + 32 - 1 >> 5;
        int padding;
        if (!this.fixedCamera) {
            padding = 3;
        } else {
            padding = 1;
        }
        this.cacheColumns = this.viewColumns + padding;
        this.cacheRows = this.viewRows + padding;
        this.cacheWidthPx = this.cacheColumns << 5;
        this.cacheHeightPx = this.cacheRows << 5;
    }
    
    /**
     * Allocates the ring-buffer image and marks every cache cell unknown (-1), so the first
     * refresh draws all of them.
     */
    private final void createMapBuffer() {
        this.mapBuffer = Image.createImage(this.cacheWidthPx, this.cacheHeightPx);
        this.bufferGraphics = this.mapBuffer.getGraphics();
        this.tileCache = new byte[this.cacheRows][this.cacheColumns];
        for (int row = 0; row < this.cacheRows; row++) {
            for (int col = 0; col < this.cacheColumns; col++) {
                this.tileCache[row][col] = -1;
            }
        }
    }

    private final void clearTileCache() {
        for (int row = 0; row < this.cacheRows; row++) {
            for (int col = 0; col < this.cacheColumns; col++) {
                this.tileCache[row][col] = -1;
            }
        }
    }

    /**
     * Redraws into the ring buffer every map cell in the view range that differs from the cache,
     * for a camera at (cameraX, cameraY). The range spans viewColumns + 1 columns, or + 2 without
     * fixedCamera, which fits in cacheColumns, so no two of its cells share a buffer cell.
     * Example: 8 view columns, 9 cache columns and camera x 100 send map columns 3..8 to buffer
     * columns 3..8 and 9..11 to 0..2.
     */
    private final void cacheVisibleTiles(int cameraX, int cameraY) {
        int extra;
        if (!this.fixedCamera) {
            extra = 1;
        } else {
            extra = 0;
        }
        int left = (cameraX >> 5) - extra;
        int top = (cameraY >> 5) - extra;
        int right = left + this.viewColumns + extra;
        int bottom = top + this.viewRows + extra;
        if (left < 0) {
            left = 0;
        }
        if (right >= this.mapColumns) {
            right = this.mapColumns - 1;
        }
        if (top < 0) {
            top = 0;
        }
        if (bottom >= this.mapRows) {
            bottom = this.mapRows - 1;
        }
        int drawX = left % cacheColumns;
        int drawY = top % cacheRows;
        for (int y = top; y <= bottom; y++) {
            int rowX = drawX;
            for (int x = left; x <= right; x++) {
                cacheTile(x, y, rowX, drawY);
                rowX++;
                if (rowX >= cacheColumns) {
                    rowX = 0;
                }
            }
            drawY++;
            if (drawY >= cacheRows) {
                drawY = 0;
            }
        }
    }

    // Refreshes only the border rows and columns of the view, stopping after maxChanges redrawn tiles
    private final void cacheVisibleTiles(int cameraX, int cameraY, int maxChanges) {
        int extra;
        if (!this.fixedCamera) {
            extra = 1;
        } else {
            extra = 0;
        }
        int left = (cameraX >> 5) - extra;
        int top = (cameraY >> 5) - extra;
        int right = left + this.viewColumns + extra;
        int bottom = top + this.viewRows + extra;
        int startX = left >= 0 ? left : 0;
        int endX = right < this.mapColumns ? right : this.mapColumns - 1;
        int topIndex = top % cacheRows;
        int bottomIndex = bottom % cacheRows;
        int x = startX % cacheColumns;
        int changed = 0;
        // The top and bottom rows of the range come first, skipping a row that lies outside the
        // map. If the limit is not reached, the left and right columns follow.
        for (int mapX = startX; mapX <= endX; mapX++) {
            if (top >= 0) {
                changed += cacheTile(mapX, top, x, topIndex);
            }
            if (changed >= maxChanges) {
                break;
            }
            if (bottom < this.mapRows) {
                changed += cacheTile(mapX, bottom, x, bottomIndex);
            }
            if (changed >= maxChanges) {
                break;
            }
            x++;
            if (x >= cacheColumns) {
                x = 0;
            }
        }
        if (changed < maxChanges) {
            int startY = top >= 0 ? top : 0;
            int endY = bottom < this.mapRows ? bottom : this.mapRows - 1;
            int leftIndex = left % cacheColumns;
            int rightIndex = right % cacheColumns;
            int y = startY % cacheRows;
            for (int mapY = startY; mapY <= endY; mapY++) {
                if (left >= 0) {
                    changed += cacheTile(left, mapY, leftIndex, y);
                }
                if (changed >= maxChanges) {
                    return;
                }
                if (right < this.mapColumns) {
                    changed += cacheTile(right, mapY, rightIndex, y);
                }
                if (changed >= maxChanges) {
                    return;
                }
                y++;
                if (y >= cacheRows) {
                    y = 0;
                }
            }
        }
    }
    
    /**
     * Redraws one buffer cell only if its cached tile differs. It returns 1 when it drew and 0
     * otherwise, which is what the change limit counts.
     */
    private final int cacheTile(int mapX, int mapY, int cacheX, int cacheY) {
        byte tile = this.tileMap[mapY][mapX];
        if (this.tileCache[cacheY][cacheX] == tile) {
            return 0;
        }
        this.tileCache[cacheY][cacheX] = tile;
        drawTile(tile, cacheX << 5, cacheY << 5);
        return 1;
    }
    
    /**
     * Redraws every buffer cell that holds the given tile; used for the animated arrow tiles.
     */
    private final void redrawTileType(byte type) {
        for (int y = 0; y < this.cacheRows; y++) {
            for (int x = 0; x < this.cacheColumns; x++) {
                if (this.tileCache[y][x] == type) {
                    drawTile(type, x << 5, y << 5);
                }
            }
        }
    }

    /**
     * Copies the ring buffer to the screen in up to four draws, so the view can straddle the
     * buffer's wrap. Example: a 288-px buffer, a 240-px view and camera x 272 give offset 272. The
     * first copy shows buffer x 272..287, and a second copy starts at screen x 16.
     */
    private final void drawMapBuffer(Graphics graphics, int cameraX, int cameraY) {
        if (this.mapBuffer != null) {
            boolean wrapX = false;
            boolean wrapY = false;
            int bufferX = cameraX % this.cacheWidthPx;
            int bufferY = cameraY % this.cacheHeightPx;
            if (bufferX + this.viewWidthPx > this.cacheWidthPx) {
                wrapX = true;
            }
            if (bufferY + this.viewHeightPx > this.cacheHeightPx) {
                wrapY = true;
            }
            graphics.drawImage(this.mapBuffer, -bufferX, -bufferY, 20);
            if (wrapX) {
                graphics.drawImage(this.mapBuffer, this.cacheWidthPx - bufferX, -bufferY, 20);
            }
            if (wrapY) {
                graphics.drawImage(this.mapBuffer, -bufferX, this.cacheHeightPx - bufferY, 20);
            }
            if (wrapX && wrapY) {
                graphics.drawImage(this.mapBuffer, this.cacheWidthPx - bufferX, this.cacheHeightPx - bufferY, 20);
            }
        }
    }
    
    /**
     * Runs one frame of the current state and returns whether it needs a repaint: true for states
     * that change every frame, false for states whose update methods repaint themselves when
     * something changes. Exceptions show the error alert.
     */
    public final boolean runFrame() {
        try {
            switch (this.state) {
                case STATE_SPLASH:
                    // The first frame drops the splash image and starts a LoaderThread for this
                    // canvas while the loading screen animates.
                    this.state = STATE_LOADING;
                    this.splashImage = null;
                    System.gc();
                    new LoaderThread(this).start();
                    return true;
                case STATE_LOADING:
                    return toggleBlink();
                case STATE_TITLE:
                    updateAttract();
                    return true;
                case STATE_MENU:
                    handleMenuSelect();
                    return false;
                case STATE_GAME:
                    // shieldTimer counts down once per eight frames. updateGame runs before
                    // moveEnemies in each frame.
                    if (this.shieldTimer > 0) {
                        this.animTick = (byte) ((this.animTick + 1) % 8);
                        if (this.animTick == 0) {
                            this.shieldTimer--;
                        }
                    }
                    updateGame();
                    moveEnemies();
                    return true;
                case STATE_PAUSED:
                    updatePaused();
                    return false;
                case STATE_IN_MENU:
                    updatePauseMenu();
                    return false;
                case STATE_RESULT:
                    updateScoreEntry();
                    return true;
                case STATE_HIGHSCORE:
                    updateScoreboard();
                    return false;
                case STATE_ENDING:
                    updateEndScreen();
                    return false;
                case STATE_HELP:
                    updateHelpPage();
                    return false;
                case STATE_TILE_HELP:
                    updateTileHelp();
                    return false;
                case STATE_DIALOG:
                    updateDialog();
                    return false;
                case STATE_SELECT_LEVEL:
                    updateLevelSelect();
                    return false;
                case STATE_SELECT_LANGUAGE:
                    updateLanguageMenu();
                    return false;
                case STATE_ENTER_NAME:
                    updateNameEntry();
                    return true;
                default:
                    return false;
            }
        } catch (Exception e) {
            showErrorAlert();
            return false;
        }
    }
    
    /**
     * Lays out a grid of 37 cells (A..Z, a space, then 0..9) centred on screen, with two rows
     * above it for the name line and one row below for the label. The cursor starts after the last
     * non-space character of playerName, so "AB    " gives 2.
     */
    private final void startNameEntry() {
        this.cellWidth = this.plainFont.charWidth('X') + 4;
        this.cellHeight = this.plainFont.getHeight() + 4;
        this.gridColumns = (this.screenWidth - 16) / this.cellWidth;
        this.gridLeft = this.screenWidth - this.gridColumns * this.cellWidth >> 1;
        // Rows needed: ceil(37 / gridColumns) + 3. Example: 16 columns need 3 grid rows, so 6 rows
        // are centred.
        this.gridTop = this.screenHeight - ((37 + this.gridColumns - 1) / this.gridColumns + 3) * this.cellHeight >> 1;
        this.nameCursor = 6;
        while (this.nameCursor > 0 && this.playerName[this.nameCursor - 1] == 32) {
            this.nameCursor--;
        }
        this.needsRedraw = true;
        this.cursorRow = 0;
        this.cursorCol = 0;
        this.prevCursorCol = -1;
        this.returnState = this.state;
        this.state = STATE_ENTER_NAME;
    }
    
    /**
     * Handles one key per frame. Arrows move the cursor, wrapping over the 37 cells. Fire types
     * the cell's character at nameCursor, up to six characters. Right soft deletes the last
     * character, and left soft returns to returnState. prevCursorCol and prevCursorRow let
     * drawNameEntry repaint only the old cursor cell.
     */
    private final void updateNameEntry() {
        if (this.leftPressed) {
            this.leftPressed = false;
            this.prevCursorCol = this.cursorCol;
            this.prevCursorRow = this.cursorRow;
            this.cursorCol--;
            if (this.cursorCol < 0) {
                this.cursorCol = this.gridColumns - 1;
                this.cursorRow--;
                if (this.cursorRow < 0) {
                    // Left from the first cell jumps to the last one, index 36: with 16 columns
                    // that is row 2, column 4.
                    this.cursorRow = 36 / this.gridColumns;
                    this.cursorCol = 36 - this.cursorRow * this.gridColumns;
                }
            }
        } else if (this.rightPressed) {
            this.rightPressed = false;
            this.prevCursorCol = this.cursorCol;
            this.prevCursorRow = this.cursorRow;
            this.cursorCol++;
            if (this.cursorCol >= this.gridColumns) {
                this.cursorCol = 0;
                this.cursorRow++;
            }
            if (this.cursorRow * this.gridColumns + this.cursorCol >= 37) {
                this.cursorRow = 0;
                this.cursorCol = 0;
            }
        } else if (this.downPressed) {
            this.downPressed = false;
            this.prevCursorCol = this.cursorCol;
            this.prevCursorRow = this.cursorRow;
            this.cursorRow++;
            // Down past the last cell of a column wraps to row 0. Up from row 0 goes to the last
            // row that has a cell in this column.
            if (this.cursorRow * this.gridColumns + this.cursorCol >= 37) {
                this.cursorRow = 0;
            }
        } else if (this.upPressed) {
            this.upPressed = false;
            this.prevCursorCol = this.cursorCol;
            this.prevCursorRow = this.cursorRow;
            this.cursorRow--;
            if (this.cursorRow < 0) {
                this.cursorRow = 36 / this.gridColumns;
                if (this.cursorRow * this.gridColumns + this.cursorCol >= 37) {
                    this.cursorRow--;
                }
            }
        } else if (this.firePressed) {
            this.firePressed = false;
            if (this.nameCursor < 6) {
                int cellIndex = this.cursorRow * this.gridColumns + this.cursorCol;
                // Cell index to character: 0..25 give 65 + index (A..Z), 26 gives 32 (space), and
                // 27..36 give 48 + index - 27 (0..9).
                if (cellIndex < 26) {
                    this.playerName[this.nameCursor] = (byte) (65 + cellIndex);
                } else if (cellIndex == 26) {
                    this.playerName[this.nameCursor] = 32;
                } else {
                    this.playerName[this.nameCursor] = (byte) (48 + (cellIndex - 27));
                }
                this.nameCursor++;
            }
        } else if (this.rightSoftPressed) {
            this.rightSoftPressed = false;
            if (this.nameCursor > 0) {
                this.nameCursor--;
                this.playerName[this.nameCursor] = 32;
            }
        } else if (this.leftSoftPressed) {
            this.leftSoftPressed = false;
            this.state = this.returnState;
            return;
        }
        this.blinkCounter = (this.blinkCounter + 1) % 8;
    }
    
    /**
     * Flips blinkOn and returns true on every second call, advancing loadFrame through 0..7 at
     * those calls, so the loading screen repaints at half the frame rate.
     */
    private final boolean toggleBlink() {
        this.blinkOn = !this.blinkOn;
        if (!this.blinkOn) {
            this.loadFrame = this.loadFrame + 1 & 7;
            return true;
        }
        return false;
    }
    
    /**
     * Draws the entry screen in parts: the whole grid and the soft-key labels only when
     * needsRedraw is set, then the old cursor cell in the normal colour, the current cell in the
     * blink colour, and the name line. The space cell is shown as '_' while it is the cursor and
     * drawn black once the cursor leaves it.
     */
    private final void drawNameEntry(Graphics graphics) {
        graphics.setFont(this.plainFont);
        if (this.needsRedraw) {
            this.needsRedraw = false;
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(5413601);
            int charCount = 0;
            int drawX = this.gridLeft;
            int drawY = this.gridTop + (this.cellHeight << 1);
            for (int i = 0; i < 37; i++) {
                char ch;
                if (i < 26) {
                    ch = (char) (65 + i);
                } else if (i == 26) {
                    ch = 32;
                } else {
                    ch = (char) (48 + (i - 27));
                }
                graphics.drawChar(ch, drawX + (this.cellWidth - this.plainFont.charWidth(ch) >> 1), drawY + 2, 20);
                if (i < 37) {
                    charCount++;
                    if (charCount >= this.gridColumns) {
                        charCount = 0;
                        drawX = this.gridLeft;
                        drawY += this.cellHeight;
                    } else {
                        drawX += this.cellWidth;
                    }
                }
            }
            graphics.drawString(this.localeStrings[53], this.screenWidth >> 1, drawY + this.cellHeight, 17);
            graphics.setFont(this.boldFont);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(0);
            graphics.drawString(this.localeStrings[6], 3, this.screenHeight - 2, 36);
            graphics.setColor(16777215);
            graphics.drawString(this.localeStrings[6], 2, this.screenHeight - 3, 36);
            graphics.setColor(0);
            graphics.drawString(this.localeStrings[8], this.screenWidth - 4, this.screenHeight - 2, 40);
            graphics.setColor(16777215);
            graphics.drawString(this.localeStrings[8], this.screenWidth - 3, this.screenHeight - 3, 40);
            graphics.setFont(this.plainFont);
        }
        if (this.prevCursorCol != -1) {
            graphics.setColor(5413601);
            char ch;
            int cellIndex = this.prevCursorRow * this.gridColumns + this.prevCursorCol;
            if (cellIndex < 26) {
                ch = (char) (65 + cellIndex);
            } else if (cellIndex == 26) {
                ch = 95;
                graphics.setColor(0);
            } else {
                ch = (char) (48 + (cellIndex - 27));
            }
            int drawX = this.gridLeft + this.prevCursorCol * this.cellWidth;
            int baseY = this.gridTop + (this.cellHeight << 1);
            int drawY = baseY + this.prevCursorRow * this.cellHeight;
            graphics.drawChar(ch, drawX + (this.cellWidth - this.plainFont.charWidth(ch) >> 1), drawY + 2, 20);
            this.prevCursorCol = -1;
        }
        if (this.blinkCounter < 4) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(873369);
        }
        char ch;
        int cellIndex = this.cursorRow * this.gridColumns + this.cursorCol;
        if (cellIndex < 26) {
            ch = (char) (65 + cellIndex);
        } else if (cellIndex == 26) {
            ch = 95;
        } else {
            ch = (char) (48 + (cellIndex - 27));
        }
        int drawX = this.gridLeft + this.cursorCol * this.cellWidth;
        int baseY = this.gridTop + (this.cellHeight << 1);
        int drawY = baseY + this.cursorRow * this.cellHeight;
        graphics.drawChar(ch, drawX + (this.cellWidth - this.plainFont.charWidth(ch) >> 1), drawY + 2, 20);
        graphics.setColor(0);
        // The two name rows are cleared each time, then the label and the six characters are
        // redrawn, with the underline under nameCursor blinking.
        graphics.fillRect(0, this.gridTop, this.screenWidth, this.cellHeight << 1);
        int nameY = this.gridTop;
        int labelWidth = this.plainFont.stringWidth(this.localeStrings[52]);
        int nameX = (this.screenWidth - labelWidth - (this.cellWidth - 2) * 6) >> 1;
        int nameXRight = nameX + this.plainFont.stringWidth(this.localeStrings[52]);
        graphics.setColor(5413601);
        graphics.drawString(this.localeStrings[52], nameX, nameY, 20);
        int charXPos = nameXRight;
        for (int i = 0; i < 6; i++) {
            graphics.setColor(5413601);
            graphics.drawChar((char) this.playerName[i], charXPos + (this.cellWidth - 2 - this.plainFont.charWidth((char) this.playerName[i]) >> 1), nameY, 20);
            if (i == this.nameCursor) {
                if (this.blinkCounter < 4) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(873369);
                }
            }
            graphics.drawLine(charXPos, nameY + this.cellHeight - 4, charXPos + this.cellWidth - 4, nameY + this.cellHeight - 4);
            charXPos += this.cellWidth - 2;
        }
    }
    
    /**
     * Title-screen frame. It starts a game once the cheat sequence is complete and opens the main
     * menu on the left soft key. Otherwise it walks the sprite along the bottom at random: after
     * the entry animation the sprite waits idleDelay frames, then walks to a random x, and after
     * 64 standing frames it switches to the idle animation.
     */
    private final void updateAttract() {
        if (this.cheatIndex >= this.cheatLength) {
            this.cheatArmed = false;
            this.cheatIndex = 0;
            stopMusic();
            this.titleMusicOn = false;
            this.selectedSlot = -1;
            prepareMapBuffer();
            startLevel();
            this.state = STATE_GAME;
            return;
        }
        if (this.leftSoftPressed) {
            this.leftSoftPressed = false;
            showMainMenu();
            return;
        }
        advanceAnimation();
        // Direction 6 (the entry animation) is left to advanceAnimation.
        if (this.playerDirection <= 4) {
            // moveSteps holds the pixel distance. An odd distance overshoots below 0 and is reset
            // here.
            if (this.moveSteps > 0) {
                slideStep();
                return;
            }
            this.moveSteps = 0;
            if (this.idleDelay <= 0) {
                if (this.idleDelay == -1) {
                    // The delay is (r % 6 + 1) << 5 with its sign removed, so 0..192 in steps of
                    // 32.
                    this.idleDelay = random.nextInt() % 6 + 1 << 5;
                    if (this.idleDelay < 0) {
                        this.idleDelay = -this.idleDelay;
                    }
                    this.animFrame = 3;
                    this.playerDirection = 3;
                } else {
                    // Target x is 16..screenWidth - 17: the sign of the remainder is removed and
                    // 16 is added.
                    this.randomX = random.nextInt() % (this.screenWidth - 32);
                    if (this.randomX < 0) {
                        this.randomX = -this.randomX;
                    }
                    this.randomX += 16;
                    if (this.playerX < this.randomX) {
                        this.playerDirection = 1;
                        this.moveSteps = this.randomX - this.playerX;
                    } else {
                        this.playerDirection = 0;
                        this.moveSteps = this.playerX - this.randomX;
                    }
                    this.animFrame = 3;
                    this.idleDelay = -1;
                    this.idleTicks = 0;
                }
            } else {
                this.idleDelay--;
                if (this.playerDirection != 4) {
                    this.idleTicks++;
                    if (this.idleTicks >= 64) {
                        this.playerDirection = 4;
                        this.animFrame = 0;
                        this.animReverse = true;
                    }
                }
            }
        }
    }
    
    /**
     * loadProgressRecord refreshes levelProgress, which the continue item and updateLevelSelect
     * rely on. Items are matched by text, not position. There are 7 items, or 8 when some slot can
     * continue.
     */
    private final void showMainMenu() {
        this.cheatArmed = false;
        this.cheatIndex = 0;
        loadProgressRecord();
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (this.levelProgress[i] > 0) {
                this.menuItems[0] = this.localeStrings[31];
                count++;
                break;
            }
        }
        // Example with no saved progress: the seven items run from string 32 at index 0 to string
        // 39 at index 6.
        this.menuItems[0 + count] = this.localeStrings[32];
        this.menuItems[1 + count] = this.localeStrings[33];
        this.menuItems[2 + count] = this.soundEnabled ? this.localeStrings[35] : this.localeStrings[36];
        count++;
        this.menuItems[2 + count] = this.localeStrings[40];
        count++;
        this.menuItems[2 + count] = this.localeStrings[37];
        this.menuItems[3 + count] = this.localeStrings[38];
        this.menuItems[4 + count] = this.localeStrings[39];
        this.menuTop = 0;
        this.menuIndex = 0;
        this.menuCount = 5 + count;
        this.state = STATE_MENU;
        repaint();
        serviceRepaints();
    }
    
    /**
     * Acts on the chosen item by comparing its text with the locale strings; cancel returns to the
     * title without restarting it. The sound item is found by its prefix, string 34, so strings 35
     * and 36 must both start with it.
     */
    private final void handleMenuSelect() {
        int selected = updateMenuCursor();
        if (selected == -1) {
            showTitle(false);
            return;
        }
        if (selected >= 0) {
            if (this.menuItems[selected].equals(this.localeStrings[31])) {
                showLevelSelect(1);
                return;
            }
            if (this.menuItems[selected].equals(this.localeStrings[32])) {
                showLevelSelect(0);
                return;
            }
            if (this.menuItems[selected].equals(this.localeStrings[33])) {
                showLevelSelect(3);
                return;
            }
            // Toggling sound saves the settings and swaps the item's label.
            if (this.menuItems[selected].startsWith(this.localeStrings[34])) {
                this.soundEnabled = !this.soundEnabled;
                if (!this.soundEnabled) {
                    stopMusic();
                    this.titleMusicOn = false;
                } else {
                    playMusic("/title.mid", true);
                    this.titleMusicOn = true;
                }
                saveSettings(null);
                this.menuItems[selected] = this.soundEnabled ? this.localeStrings[35] : this.localeStrings[36];
                repaint();
                serviceRepaints();
                return;
            }
            if (this.menuItems[selected].startsWith(this.localeStrings[40])) {
                showLanguageMenu(true);
                return;
            }
            if (this.menuItems[selected].equals(this.localeStrings[37])) {
                showHelpPage(this.helpText, 0);
                return;
            }
            if (this.menuItems[selected].equals(this.localeStrings[38])) {
                showHelpPage(this.aboutText, 0);
                return;
            }
            if (this.menuItems[selected].equals(this.localeStrings[39])) {
                showDialog(1, this.localeStrings[12]);
                return;
            }
        }
    }
    
    // Returns the chosen index, -1 when cancelled, -2 while still selecting
    private final int updateMenuCursor() {
        int previous = this.menuIndex;
        if (this.upPressed) {
            if (this.menuIndex > 0) {
                this.menuIndex--;
            } else {
                this.menuIndex = this.menuCount - 1;
            }
            this.upPressed = false;
        } else if (this.downPressed) {
            if (this.menuIndex < this.menuCount - 1) {
                this.menuIndex++;
            } else {
                this.menuIndex = 0;
            }
            this.downPressed = false;
        } else {
            // Fire counts as the left soft key and selects the current item.
            if (this.leftSoftPressed || this.rightSoftPressed || this.firePressed) {
                if (this.firePressed) {
                    this.firePressed = false;
                    this.leftSoftPressed = true;
                }
                if (this.leftSoftPressed) {
                    this.leftSoftPressed = false;
                    return this.menuIndex;
                }
                this.rightSoftPressed = false;
                return -1;
            }
            keepCursorVisible();
            if (this.menuIndex != previous) {
                repaint();
                serviceRepaints();
            }
            return -2;
        }
        keepCursorVisible();
        if (this.menuIndex != previous) {
            repaint();
            serviceRepaints();
        }
        return -2;
    }
    
    /**
     * Scrolls the shown window of visibleLines items just far enough to include menuIndex.
     */
    private final void keepCursorVisible() {
        if (this.menuIndex < this.menuTop) {
            this.menuTop = this.menuIndex;
            return;
        } else if (this.menuIndex >= this.menuTop + this.visibleLines) {
            this.menuTop = this.menuIndex - this.visibleLines + 1;
        }
    }
    
    /**
     * The four languages in file order: menu index i loads "i.lng". The cursor starts on the
     * current language, or on 1 when none is set.
     */
    private final void showLanguageMenu(boolean fromMainMenu) {
        this.languageFromMenu = fromMainMenu;
        this.menuItems[0] = "Deutsch";
        this.menuItems[1] = "English";
        this.menuItems[2] = "Fran\u00e7ais";
        this.menuItems[3] = "Espa\u00f1ol";
        this.menuCount = 4;
        this.menuIndex = this.languageIndex != -1 ? this.languageIndex : 1;
        this.menuTop = 0;
        keepCursorVisible();
        this.state = STATE_SELECT_LANGUAGE;
        repaint();
        serviceRepaints();
    }
    
    private final void updateLanguageMenu() {
        int selected = updateMenuCursor();
        if (selected == -2) {
            return;
        }
        // Choosing the current language again skips reloading. Otherwise everything built from the
        // strings is rebuilt and the choice is saved.
        if (selected >= 0 && this.languageIndex != selected) {
            this.languageIndex = (byte) selected;
            loadStrings(new StringBuffer().append(this.languageIndex).append(".lng").toString());
            layoutMenuLabels();
            buildHelpText();
            buildPageTexts();
            saveSettings(null);
        }
        if (this.languageFromMenu) {
            showMainMenu();
        } else {
            showTitle(true);
        }
    }
    
    /**
     * Fills the level menu. Modes 0 and 3 list all four sets, each enabled when unlocked; mode 1
     * lists only sets with saved progress, all enabled.
     */
    private final void showLevelSelect(int mode) {
        int count = 0;
        this.menuMode = mode;
        switch (mode) {
            case 0:
            case 3:
                for (int i = 0; i < 4; i++) {
                    this.menuSlots[count] = (byte) i;
                    this.menuEnabled[count] = this.levelUnlocked[i];
                    this.menuItems[count++] = this.localeStrings[i];
                }
                break;
            case 1:
                for (int i = 0; i < 4; i++) {
                    if (this.levelProgress[i] > 0) {
                        this.menuSlots[count] = (byte) i;
                        this.menuEnabled[count] = true;
                        this.menuItems[count++] = this.localeStrings[i];
                    }
                }
                break;
        }
        this.menuTop = 0;
        this.menuIndex = 0;
        this.menuCount = count;
        this.state = STATE_SELECT_LEVEL;
        repaint();
        serviceRepaints();
    }
    
    /**
     * Mode 0 starts an unlocked set at level 1. Mode 1 restores the saved level, time and score
     * and calls resetLevel, so they are kept. Mode 3 shows the records. A locked set brings up a
     * notice (kind 2) that returns here.
     */
    private final void updateLevelSelect() {
        int selected = updateMenuCursor();
        if (selected == -1) {
            showMainMenu();
            return;
        }
        if (selected >= 0) {
            this.selectedSlot = this.menuSlots[selected];
            switch (this.menuMode) {
                case 0:
                    if (this.menuEnabled[selected]) {
                        stopMusic();
                        this.titleMusicOn = false;
                        prepareMapBuffer();
                        loadLevelRecords(this.selectedSlot);
                        startLevel();
                        this.state = STATE_GAME;
                        return;
                    }
                    showDialog(2, this.localeStrings[13]);
                    return;
                case 1:
                    this.levelNumber = this.levelProgress[this.selectedSlot];
                    this.elapsedTime = this.savedTimes[this.selectedSlot];
                    this.totalScore = this.savedScores[this.selectedSlot];
                    stopMusic();
                    this.titleMusicOn = false;
                    prepareMapBuffer();
                    loadLevelRecords(this.selectedSlot);
                    resetLevel();
                    this.state = STATE_GAME;
                    break;
                case 3:
                    if (this.menuEnabled[selected]) {
                        loadLevelRecords(this.selectedSlot);
                        showScoreboard();
                    } else {
                        showDialog(2, this.localeStrings[13]);
                    }
                    return;
            }
        }
    }
    
    /**
     * Stops the frame loop's work while the canvas is hidden and banks the running game time.
     */
    public final void hideNotify() {
        if (this.running) {
            this.running = false;
            pauseTimer();
        }
    }
    
    /**
     * Resumes frame work. The game timer restarts only if play was running.
     */
    public final void showNotify() {
        if (!this.running) {
            this.leftSoftPressed = false;
            this.rightSoftPressed = false;
            this.firePressed = false;
            this.leftPressed = false;
            this.rightPressed = false;
            this.upPressed = false;
            this.downPressed = false;
            this.running = true;
            resumeTimer();
        }
    }
    
    /**
     * Adds the time since sessionStart to elapsedMillis, but only during play. resumeTimer
     * restarts sessionStart to match.
     */
    public final void pauseTimer() {
        if (this.state == STATE_GAME) {
            this.elapsedMillis += System.currentTimeMillis() - this.sessionStart;
        }
    }

    public final void resumeTimer() {
        if (this.state == STATE_GAME) {
            this.sessionStart = System.currentTimeMillis();
        }
    }

    /**
     * Banks the time and opens the five-item pause menu. The first item is string 41 in STATE_GAME
     * and string 42 in STATE_PAUSED. The current state is saved so that cancelling can return to
     * it.
     */
    private final void showPauseMenu() {
        pauseTimer();
        this.paused = false;
        if (this.state == STATE_GAME) {
            this.menuItems[0] = this.localeStrings[41];
        } else {
            this.menuItems[0] = this.localeStrings[42];
        }
        this.menuItems[1] = this.localeStrings[43];
        this.menuItems[2] = this.localeStrings[44];
        this.menuItems[3] = this.soundEnabled ? this.localeStrings[35] : this.localeStrings[36];
        this.menuItems[4] = this.localeStrings[45];
        this.menuTop = 0;
        this.menuIndex = 0;
        this.menuCount = 5;
        this.savedState = this.state;
        this.state = STATE_IN_MENU;
        repaint();
        serviceRepaints();
    }
    
    /**
     * Wraps the text as a page and sets the soft keys: kinds 0 and 1 get strings 9 (left) and 10
     * (right), and other kinds get only string 7 on the right.
     */
    private final void showDialog(int kind, String text) {
        this.dialogKind = kind;
        this.pageText = text;
        wrapPageText();
        this.dialogRightText = null;
        this.dialogLeftText = null;
        switch (this.dialogKind) {
            case 0:
            case 1:
                this.dialogLeftText = this.localeStrings[9];
                this.dialogRightText = this.localeStrings[10];
                break;
            default:
                this.dialogRightText = this.localeStrings[7];
                break;
        }
        this.state = STATE_DIALOG;
        repaint();
        serviceRepaints();
    }
    
    /**
     * Left soft confirms: kind 0 plays the death sequence with pendingAction 1, which returns to
     * the title afterwards, and kind 1 stops the music and destroys the app. Right soft goes back
     * to the pause menu, main menu or level menu, depending on kind. A key with no label does
     * nothing.
     */
    private final void updateDialog() {
        if (this.leftSoftPressed) {
            this.leftSoftPressed = false;
            if (this.dialogLeftText == null) {
                return;
            }
            this.dialogLeftText = this.dialogRightText = null;
            switch (this.dialogKind) {
                case 0:
                    this.playerDirection = 5;
                    this.animFrame = -1;
                    this.moveSteps = 0;
                    this.swimming = false;
                    this.pendingAction = 1;
                    // sessionStart is reset so that updateElapsedTime counts only the time banked
                    // before the menu opened.
                    this.sessionStart = System.currentTimeMillis();
                    this.showHud = false;
                    updateElapsedTime();
                    if (this.soundEnabled) {
                        playMusic("/death.mid", false);
                    }
                    this.state = STATE_GAME;
                    break;
                case 1:
                    if (this.soundEnabled) {
                        stopMusic();
                    }
                    this.midlet.destroyApp(true);
                    break;
            }
        } else {
            if (this.rightSoftPressed) {
                this.rightSoftPressed = false;
                if (this.dialogRightText == null) {
                    return;
                }
                this.dialogRightText = this.dialogLeftText = null;
                switch (this.dialogKind) {
                    case 0:
                        this.state = STATE_IN_MENU;
                        break;
                    case 1:
                        this.state = STATE_MENU;
                        break;
                    case 2:
                        this.state = STATE_SELECT_LEVEL;
                        break;
                }
            }
        }
        repaint();
        serviceRepaints();
    }
    
    /**
     * Cancel and the first item both resume, but differently. Cancel restores the saved state,
     * while the first item switches between STATE_GAME and STATE_PAUSED, where play is frozen and
     * the paused text shows.
     */
    private final void updatePauseMenu() {
        int selected = updateMenuCursor();
        if (selected == -1) {
            this.paused = true;
            if (this.savedState == STATE_GAME) {
                this.sessionStart = System.currentTimeMillis();
            }
            this.state = this.savedState;
            repaint();
            serviceRepaints();
            return;
        }
        if (selected >= 0) {
            if (this.menuItems[selected].equals(this.localeStrings[41]) || this.menuItems[selected].equals(this.localeStrings[42])) {
                this.paused = true;
                if (this.savedState == STATE_GAME) {
                    this.state = STATE_PAUSED;
                    repaint();
                    serviceRepaints();
                    return;
                }
                this.sessionStart = System.currentTimeMillis();
                this.state = STATE_GAME;
                return;
            }
            // Restart plays the death sequence, and pendingAction 0 reloads the level after it,
            // with this attempt's time added to elapsedTime.
            if (this.menuItems[selected].equals(this.localeStrings[43])) {
                this.playerDirection = 5;
                this.animFrame = -1;
                this.moveSteps = 0;
                this.pendingAction = 0;
                this.swimming = false;
                this.sessionStart = System.currentTimeMillis();
                this.showHud = false;
                updateElapsedTime();
                if (this.soundEnabled) {
                    playMusic("/death.mid", false);
                }
                this.state = STATE_GAME;
                return;
            }
            if (this.menuItems[selected].equals(this.localeStrings[44])) {
                showTileHelp();
                return;
            }
            if (this.menuItems[selected].startsWith(this.localeStrings[34])) {
                this.soundEnabled = !this.soundEnabled;
                saveSettings(null);
                if (this.soundEnabled) {
                    playMusic("/ingame.mid", true);
                } else {
                    stopMusic();
                }
                this.menuItems[selected] = this.soundEnabled ? this.localeStrings[35] : this.localeStrings[36];
                repaint();
                serviceRepaints();
                return;
            }
            // Leaving the level asks for confirmation in a kind 0 dialog.
            if (this.menuItems[selected].equals(this.localeStrings[45])) {
                showDialog(0, this.localeStrings[11]);
                return;
            }
        }
    }
    
    /**
     * timeScore is this attempt's packed time, used for the result screen and the records.
     * elapsedTime adds raw milliseconds across attempts, deaths and restarts included, and is what
     * finishLevel saves in savedTimes.
     */
    private final void updateElapsedTime() {
        int millis = (int) (System.currentTimeMillis() - this.sessionStart + this.elapsedMillis);
        this.timeScore = this.packTime(millis);
        this.elapsedTime += millis;
    }
    
    /**
     * In STATE_PAUSED only the left soft key acts, reopening the pause menu.
     */
    private final void updatePaused() {
        if (this.leftSoftPressed) {
            this.leftSoftPressed = false;
            showPauseMenu();
        }
    }

    /**
     * Result-screen steps. Stage 0 waits for left soft or fire, then goes to stage 1 for a new
     * record or moves on to the next level, ending the set after 5 levels in set 0 and 10 in the
     * others; a cheat game (-1) goes back to the title. Stage 1 waits again and opens name entry.
     * When name entry returns, the default branch stores the record and moves on the same way.
     */
    private final void updateScoreEntry() {
        switch (this.entryStage) {
            case 0:
                if (!this.leftSoftPressed && !this.firePressed) {
                    break;
                }
                waitForMusic();
                this.firePressed = false;
                this.leftSoftPressed = false;
                if (this.selectedSlot != -1) {
                    // A record is new when none exists (0), when the packed time is lower, or when
                    // the time is equal with fewer moves.
                    if (this.recordTimes[this.levelNumber - 1] == 0 || this.recordTimes[this.levelNumber - 1] > this.timeScore || this.recordTimes[this.levelNumber - 1] == this.timeScore && this.recordMoves[this.levelNumber - 1] > this.moveCount) {
                        this.entryStage = 1;
                        this.blinkCounter = 0;
                        this.nameCursor = 0;
                        this.entryStarted = false;
                        return;
                    }
                    this.levelNumber++;
                    if (this.levelNumber > (this.selectedSlot == 0 ? 5 : 10)) {
                        finishCampaign();
                    } else {
                        resetLevel();
                        this.state = STATE_GAME;
                    }
                    return;
                }
                showTitle(true);
                return;
            case 1:
                if (!this.entryStarted) {
                    if (!this.leftSoftPressed && !this.firePressed) {
                        break;
                    }
                    this.firePressed = false;
                    this.leftSoftPressed = false;
                    this.entryStarted = true;
                    this.entryStage++;
                    startNameEntry();
                    return;
                }
            // Reached with entryStage 2 once name entry has returned to STATE_RESULT.
            default:
                waitForMusic();
                this.firePressed = false;
                this.leftSoftPressed = false;
                this.recordTimes[this.levelNumber - 1] = this.timeScore;
                this.recordMoves[this.levelNumber - 1] = this.moveCount;
                System.arraycopy(this.playerName, 0, this.recordNames[this.levelNumber - 1], 0, 6);
                saveLevelRecords(this.selectedSlot, null);
                this.levelNumber++;
                if (this.levelNumber > (this.selectedSlot == 0 ? 5 : 10)) {
                    finishCampaign();
                    return;
                }
                resetLevel();
                this.state = STATE_GAME;
                return;
        }
    }
    
    /**
     * Loads the end image and plays the title music once before showing the end screen.
     */
    private final void finishCampaign() {
        loadEndImage();
        if (this.soundEnabled) {
            playMusic("/title.mid", false);
        }
        this.state = STATE_ENDING;
        repaint();
        serviceRepaints();
    }
    
    /**
     * Left soft stops the music and returns to the title.
     */
    private final void updateEndScreen() {
        if (this.leftSoftPressed) {
            this.leftSoftPressed = false;
            stopMusic();
            returnToTitle();
        }
    }
    
    /**
     * Shows wrapped text with a back key; mode 0 returns to the main menu.
     */
    private final void showHelpPage(String text, int mode) {
        this.pageText = text;
        this.helpMode = mode;
        wrapPageText();
        this.state = STATE_HELP;
        repaint();
        serviceRepaints();
    }
    
    /**
     * Right soft frees the page text and leaves. The left soft key is consumed and ignored, and up
     * and down scroll.
     */
    private final void updateHelpPage() {
        if (this.rightSoftPressed) {
            this.rightSoftPressed = false;
            this.pageChars = null;
            this.pageBreaks = null;
            switch (this.helpMode) {
                case 0:
                    showMainMenu();
                    break;
            }
        } else {
            if (this.leftSoftPressed) {
                this.leftSoftPressed = false;
            }
        }
        scrollPage();
    }
    
    /**
     * Scrolls by one line per key press within 0..pageLines - visibleRows and repaints only when
     * the position changed.
     */
    private final void scrollPage() {
        int oldTop = this.pageTop;
        if (this.upPressed) {
            this.upPressed = false;
            if (this.pageTop > 0) {
                this.pageTop--;
            }
        } else if (this.downPressed) {
            this.downPressed = false;
            if (this.pageTop < this.pageLines - this.visibleRows) {
                this.pageTop++;
            }
        }
        if (this.pageTop != oldTop) {
            this.repaint();
            this.serviceRepaints();
        }
    }
    
    /**
     * Draws one piece of arrows.png: mode 0 is the 9x5 piece at the top left, 1 the 9x5 piece
     * below it, 2 and 3 the 5x9 pieces at x 9 and 14, and any other mode the 17x9 piece at x 19.
     * Callers use 0 above and 1 below scrollable content, 2 and 3 at the left and right, and 4 for
     * the footer hint.
     */
    private final void drawArrow(Graphics graphics, int mode, int x, int y) {
        int srcWidth = 0;
        int srcHeight = 0;
        int offsetX = 0;
        int offsetY = 0;
        switch (mode) {
            case 0:
                srcWidth = 9;
                srcHeight = 5;
                offsetX = 0;
                offsetY = 0;
                break;
            case 1:
                srcWidth = 9;
                srcHeight = 5;
                offsetX = 0;
                offsetY = 5;
                break;
            case 2:
                srcWidth = 5;
                srcHeight = 9;
                offsetX = 9;
                offsetY = 0;
                break;
            case 3:
                srcWidth = 5;
                srcHeight = 9;
                offsetX = 14;
                offsetY = 0;
                break;
            default:
                srcWidth = 17;
                srcHeight = 9;
                offsetX = 19;
                offsetY = 0;
                break;
        }
        graphics.setClip(x, y, srcWidth, srcHeight);
        graphics.drawImage(this.arrowsImage, x - offsetX, y - offsetY, 20);
    }
    
    /**
     * Black page with the gradient frame, the visible lines from y 16, scroll arrows when more
     * text lies above or below, and the back-key label.
     */
    private final void drawHelpPage(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawGradientFrame(0, 0, this.screenWidth - 1, this.screenHeight - 1, 130, 186, 243, 13, 83, 153, graphics);
        drawPageText(graphics, 16, this.visibleRows, false);
        if (this.pageTop > 0) {
            drawArrow(graphics, 0, this.screenWidth - 9 >> 1, 6);
        }
        if (this.pageTop < this.pageLines - this.visibleRows) {
            drawArrow(graphics, 1, this.screenWidth - 9 >> 1, this.screenHeight - 6 - 5);
        }
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(16777215);
        switch(this.helpMode) {
            case 0:
                graphics.drawString(this.localeStrings[7], this.screenWidth - 6, this.screenHeight - 6, 40);
                break;
        }
    }
    
    // Splits pageText into lines that fit the screen width; stores each line's end index
    private final void wrapPageText() {
        // Reuses the break list when it exists. A line ends at the last space or newline that
        // keeps it within screenWidth - 24 px of bold text, or at a newline. A single word that is
        // too wide is cut character by character, and the next line starts at the cut instead of
        // after a separator. Example, if everything fits: "AB CD\nEF" breaks at 5 (the newline)
        // and at 8.
        if (this.pageBreaks == null) {
            System.gc();
            this.pageBreaks = new Vector(100, 50);
        } else {
            this.pageBreaks.removeAllElements();
        }
        this.pageChars = this.pageText.toCharArray();
        this.pageLines = 0;
        this.pageTop = 0;
        boolean more = true;
        int maxWidth = 0;
        int hyphenPos = 0;
        maxWidth = this.screenWidth - 24;
        if (this.pageText.length() <= 0) {
            this.pageLines = this.pageBreaks.size();
            return;
        }
        int start = 0;
        while (more) {
            // Separators at the start of a line are skipped.
            while (start < this.pageText.length() && this.pageText.charAt(start) == ' ') {
                start++;
            }
            if (start >= this.pageText.length()) {
                break;
            }
            int end = 0;
            hyphenPos = 0;
            int nextSpace = this.pageText.indexOf(" ", start);
            int nextNewline = this.pageText.indexOf("\n", start);
            // Nearest space or newline; if only one exists, that one; if neither exists, the end
            // of the text.
            end = Math.min(nextSpace, nextNewline);
            if (end < 0) {
                end = Math.max(nextSpace, nextNewline);
            }
            if (end < 0) {
                end = this.pageText.length();
            }
            if (this.boldFont.substringWidth(this.pageText, start, end - start) > maxWidth) {
                hyphenPos = 1;
                end--;
                for (; this.boldFont.substringWidth(this.pageText, start, end - start) > maxWidth; end--) {
                }
            } else if (end < this.pageText.length() && this.pageText.charAt(end) != '\n') {
                int prevEnd = end;
                while (this.boldFont.substringWidth(this.pageText, start, end - start) < maxWidth && end < this.pageText.length() && this.pageText.charAt(end) != '\n') {
                    prevEnd = end;
                    nextSpace = this.pageText.indexOf(" ", end + 1);
                    nextNewline = this.pageText.indexOf("\n", end + 1);
                    end = Math.min(nextSpace, nextNewline);
                    if (end < 0) {
                        end = Math.max(nextSpace, nextNewline);
                    }
                    if (end < 0) {
                        end = this.pageText.length();
                    }
                }
                // If the last word made the line too wide, the line ends at the last word end that
                // fitted.
                if (this.boldFont.substringWidth(this.pageText, start, end - start) > maxWidth) {
                    end = prevEnd;
                }
            }
            this.pageBreaks.addElement(new Integer(end));
            // After a normal break the separator is skipped, so the next search starts after it.
            if (hyphenPos == 0) {
                end++;
            }
            start = end;
            if (end >= this.pageText.length()) {
                more = false;
            }
        }
        this.pageLines = this.pageBreaks.size();
    }
    
    /**
     * Draws up to maxLines lines from pageTop, centred. Each line runs from the previous break to
     * its own, skipping one leading space or newline. With shadow, each line is first drawn in
     * black 1 px down and right.
     */
    private final void drawPageText(Graphics graphics, int y, int maxLines, boolean shadow) {
        int count = 0;
        int line = this.pageTop;
        int fontHeight = this.boldFont.getHeight();
        int start = 0;
        if (line >= this.pageLines) {
            return;
        }
        if (line > 0) {
            start = ((Integer) this.pageBreaks.elementAt(line - 1)).intValue();
        }
        if (!shadow) {
            graphics.setColor(16777215);
        }
        graphics.setFont(this.boldFont);
        while (line < this.pageLines && count < maxLines) {
            int end = ((Integer) this.pageBreaks.elementAt(line)).intValue();
            char first = this.pageText.charAt(start);
            if (first == '\n' || first == ' ') {
                start++;
            }
            if (end > start) {
                if (shadow) {
                    graphics.setColor(0);
                    graphics.drawChars(this.pageChars, start, end - start, (this.screenWidth >> 1) + 1, y + 1, 17);
                    graphics.setColor(16777215);
                }
                graphics.drawChars(this.pageChars, start, end - start, this.screenWidth >> 1, y, 17);
            }
            y += fontHeight + 2;
            count++;
            line++;
            start = end;
        }
    }
    
    /**
     * Two rows per level: 10 rows for set 0 and 20 for the others.
     */
    private final void showScoreboard() {
        this.scoreScroll = 0;
        this.scoreCount = this.selectedSlot == 0 ? 5 : 10;
        this.scoreCount <<= 1;
        this.scoreFrame = 0;
        this.state = STATE_HIGHSCORE;
        this.repaint();
        this.serviceRepaints();
    }
    
    private final void updateScoreboard() {
        if (this.rightSoftPressed) {
            this.rightSoftPressed = false;
            showMainMenu();
        }
        scrollScoreboard();
    }
    
    /**
     * Scrolling is checked on one frame in four, so a held key moves about one row per four
     * frames; the flags are not cleared here.
     */
    private final void scrollScoreboard() {
        if (this.scoreFrame == 0) {
            int oldScroll = this.scoreScroll;
            if (this.upPressed) {
                if (this.scoreScroll > 0) {
                    this.scoreScroll--;
                }
            } else if (this.downPressed && this.scoreScroll < this.scoreCount - this.visibleRows) {
                this.scoreScroll++;
            }
            if (this.scoreScroll != oldScroll) {
                this.repaint();
                this.serviceRepaints();
            }
        }
        this.scoreFrame++;
        if (this.scoreFrame >= 4) {
            this.scoreFrame = 0;
        }
    }
    
    /**
     * Appends a packed time as MM:SS:hh, or as MM:SS when compact. Example: 2 << 16 | 5 << 8 | 34
     * appends "02:05:34".
     */
    private final void appendTime(int packed, boolean compact) {
        int minutes = packed >> 16;
        if (minutes < 10) {
            this.textBuffer.append('0');
        }
        this.textBuffer.append(minutes);
        this.textBuffer.append(":");
        int seconds = (packed & 0xffff) >> 8;
        if (seconds < 10) {
            this.textBuffer.append('0');
        }
        this.textBuffer.append(seconds);
        if (!compact) {
            this.textBuffer.append(":");
            int hundredths = packed & 0xff;
            if (hundredths < 10) {
                this.textBuffer.append('0');
            }
            this.textBuffer.append(hundredths);
        }
    }
    
    /**
     * Arms the cheat sequence and shows the title. With restart, it reloads the title image, puts
     * the sprite at mid-width near the bottom and starts the entry animation, and it starts the
     * title music if that is not already on. Example: a 240x320 screen places the sprite at x 120,
     * y 310.
     */
    private final void showTitle(boolean restart) {
        this.cheatArmed = true;
        this.cheatIndex = 0;
        this.enemyPushed = false;
        this.swimmingNext = false;
        this.swimming = false;
        if (restart) {
            loadTitleImage();
            this.scrollY = 0;
            this.scrollX = 0;
            this.playerX = this.randomX = this.screenWidth >> 2 << 1;
            this.playerY = this.screenHeight - 8 - 2;
            this.idleDelay = -1;
            this.playerDirection = 6;
            this.animReverse = false;
            this.animSkip = false;
            this.animFrame = 9;
            this.moveSteps = 0;
            this.idleTicks = 0;
            if (this.soundEnabled && !this.titleMusicOn) {
                playMusic("/title.mid", true);
                this.titleMusicOn = true;
            }
        }
        this.state = STATE_TITLE;
    }
    
    /**
     * Opens the tile help at page 0 with that page's tiles counted.
     */
    private final void showTileHelp() {
        this.pageIndex = 0;
        this.pageText = this.pageTexts[this.pageIndex];
        wrapPageText();
        this.pageTileCount = 0;
        while (this.pageTileCount < 4 && this.pageTiles[this.pageIndex][this.pageTileCount] != -1) {
            this.pageTileCount++;
        }
        this.state = STATE_TILE_HELP;
        this.repaint();
        this.serviceRepaints();
    }
    
    /**
     * Up and down scroll the text, left and right change page (rewrapping the text and recounting
     * its tiles), and right soft returns to the pause menu.
     */
    private final void updateTileHelp() {
        int oldPage = this.pageIndex;
        int oldTop = this.pageTop;
        if (this.downPressed) {
            this.downPressed = false;
            if (this.pageTop < this.pageLines - this.listRows) {
                this.pageTop++;
            }
        } else if (this.upPressed) {
            this.upPressed = false;
            if (this.pageTop > 0) {
                this.pageTop--;
            }
        } else if (this.rightPressed) {
            this.rightPressed = false;
            if (this.pageIndex < this.pageTotal - 1) {
                this.pageIndex++;
            }
        } else if (this.leftPressed) {
            this.leftPressed = false;
            if (this.pageIndex > 0) {
                this.pageIndex--;
            }
        } else if (this.rightSoftPressed) {
            this.rightSoftPressed = false;
            this.state = STATE_IN_MENU;
            this.repaint();
            this.serviceRepaints();
            return;
        }
        if (oldPage != this.pageIndex) {
            this.pageText = this.pageTexts[this.pageIndex];
            wrapPageText();
            this.pageTileCount = 0;
            while (this.pageTileCount < 4 && this.pageTiles[this.pageIndex][this.pageTileCount] != -1) {
                this.pageTileCount++;
            }
            this.repaint();
            this.serviceRepaints();
            return;
        }
        if (oldTop != this.pageTop) {
            this.repaint();
            this.serviceRepaints();
        }
    }
    
    /**
     * Draws the page's tiles centred at y 7 with a 34-px pitch, then the text from y 49, then
     * arrows for scrolling and paging. Example: two tiles on 240 px need 68 px, so they start at x
     * 86.
     */
    private final void drawTileHelp(Graphics graphics) {
        int i = 0;
        int x = 0;
        byte tile = 0;
        int cellSize = 0;
        graphics.setFont(this.boldFont);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawGradientFrame(0, 0, this.screenWidth - 1, this.screenHeight - 1, 130, 186, 243, 13, 83, 153, graphics);
        cellSize = (this.pageTileCount << 5) + (this.pageTileCount << 1);
        x = this.screenWidth - cellSize >> 1;
        for (i = 0; i < this.pageTileCount; i++) {
            tile = this.pageTiles[this.pageIndex][i];
            graphics.setClip(x, 7, 32, 32);
            int row = tile >> 3;
            int rowOffset = row << 5;
            int column = tile - (row << 3);
            int columnOffset = column << 5;
            graphics.drawImage(this.tilesetImage, x - columnOffset, 7 - rowOffset, 20);
            x += 34;
        }
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        drawPageText(graphics, 49, this.listRows, false);
        if (this.pageTop > 0) {
            drawArrow(graphics, 0, this.screenWidth - 9 >> 1, 40);
        }
        if (this.pageTop < this.pageLines - this.listRows) {
            drawArrow(graphics, 1, this.screenWidth - 9 >> 1, this.screenHeight - 6 - 5);
        }
        if (this.pageIndex > 0) {
            drawArrow(graphics, 2, 6, 18);
        }
        if (this.pageIndex < this.pageTotal - 1) {
            drawArrow(graphics, 3, this.screenWidth - 6 - 5, 18);
        }
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(16777215);
        graphics.drawString(this.localeStrings[7], this.screenWidth - 6, this.screenHeight - 6, 40);
    }
    
    /**
     * Blocks the game thread while the player is STARTED, polling every 25 ms. With no
     * player, the exception ends the wait.
     */
    private final void waitForMusic() {
        if (this.soundEnabled) {
            try {
                while (this.player.getState() == Player.STARTED) {
                    Thread.sleep(25L);
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
    }
    
    /**
     * Runs when the exit animation ends. For a real set it saves progress: the next level with
     * time and score, or, after the last level, it clears progress, marks the set completed,
     * unlocks the next set and saves the settings. Then it shows the result screen, blocks until
     * the level music ends, and sets paused so the result screen shows its key label.
     */
    private final void finishLevel() {
        if (this.selectedSlot != -1) {
            if (this.levelNumber < (this.selectedSlot == 0 ? 5 : 10)) {
                this.levelProgress[this.selectedSlot] = (byte) (this.levelNumber + 1);
                this.savedTimes[this.selectedSlot] = this.elapsedTime;
                this.savedScores[this.selectedSlot] = this.totalScore;
            } else {
                this.levelProgress[this.selectedSlot] = 0;
                this.levelCompleted[this.selectedSlot] = true;
                if (this.selectedSlot < 3) {
                    this.levelUnlocked[this.selectedSlot + 1] = true;
                }
                saveSettings(null);
            }
            saveProgressRecord(null);
        }
        this.entryStage = 0;
        this.state = STATE_RESULT;
        this.paused = false;
        this.repaint();
        this.serviceRepaints();
        waitForMusic();
        this.paused = true;
    }
    
    /**
     * Waits for the current music to end before showing the title.
     */
    private final void returnToTitle() {
        waitForMusic();
        this.showTitle(true);
    }

    /**
     * Lists the set's records in two rows per level: the level number, time and name, then an
     * indented row with the moves. If the full line is wider than the screen less 12 px, the name
     * moves to the second row. Empty records show 00:00:00 and string 48 or 49.
     */
    private final void drawScoreList(Graphics graphics) {
        boolean compact = false;
        boolean noRecord = false;
        graphics.setFont(this.boldFont);
        int rowHeight = this.boldFont.getHeight();
        int contentWidth = this.boldFont.stringWidth("88 88:88:88 XXXXXX");
        if (contentWidth > this.screenWidth - 12) {
            compact = true;
            contentWidth = this.boldFont.stringWidth("88 88:88:88 XXX");
        }
        int lineInset = this.boldFont.stringWidth("88 ");
        int xBase = (this.screenWidth - contentWidth) / 2;
        if (xBase < 6) {
            xBase = 6;
        }
        int lineCount;
        if (this.visibleRows > this.scoreCount) {
            lineCount = this.scoreCount;
        } else {
            lineCount = this.visibleRows;
        }
        int y = (this.screenHeight - lineCount * (rowHeight + 2)) >> 1;
        graphics.setColor(5413601);
        for (int i = 0; i < lineCount; i++) {
            // Row r belongs to level r >> 1; even rows hold the time and odd rows the moves.
            // Example: scroll 3 and i 0 give row 3, the moves of level 2 (index 1).
            int level = this.scoreScroll + i >> 1;
            noRecord = false;
            this.textBuffer.delete(0, this.textBuffer.length());
            if ((this.scoreScroll + i & 1) == 0) {
                if (this.recordTimes[level] == 0) {
                    noRecord = true;
                }
                if (level + 1 < 10) {
                    this.textBuffer.append('0');
                }
                this.textBuffer.append(level + 1);
                this.textBuffer.append(" ");
                if (!noRecord) {
                    appendTime(this.recordTimes[level], false);
                } else {
                    this.textBuffer.append("00:00:00");
                }
                this.textBuffer.append(" ");
                if (!compact) {
                    this.textBuffer.append(new String(this.recordNames[level]));
                }
                graphics.drawString(this.textBuffer.toString(), xBase, y + 1, 20);
            } else {
                if (this.recordTimes[level] == 0) {
                    noRecord = true;
                }
                if (!noRecord) {
                    if (!compact) {
                        this.textBuffer.append(this.localeStrings[46]);
                        this.textBuffer.append(this.recordMoves[level]);
                    } else {
                        this.textBuffer.append(this.localeStrings[47]);
                        this.textBuffer.append(this.recordMoves[level]);
                        this.textBuffer.append(' ');
                        this.textBuffer.append(new String(this.recordNames[level]));
                    }
                } else if (!compact) {
                    this.textBuffer.append(this.localeStrings[48]);
                } else {
                    this.textBuffer.append(this.localeStrings[49]);
                }
                graphics.drawString(this.textBuffer.toString(), xBase + lineInset, y + 1, 20);
            }
            y += rowHeight + 2;
        }
        if (this.scoreScroll > 0) {
            this.drawArrow(graphics, 0, this.screenWidth - 9 >> 1, 6);
        }
        if (this.scoreScroll + lineCount < this.scoreCount) {
            this.drawArrow(graphics, 1, this.screenWidth - 9 >> 1, this.screenHeight - 6 - 5);
        }
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    // Draws five nested rectangles, shading from the edge color toward the middle color and back
    private final void drawGradientFrame(int x1, int y1, int x2, int y2, int midR, int midG, int midB, int edgeR, int edgeG, int edgeB, Graphics graphics) {
        int r = edgeR;
        // Each colour step is half the distance, added twice and then taken off twice. Example
        // with edge (13, 83, 153) and middle (130, 186, 243): steps of (58, 51, 45) give (13, 83,
        // 153), (71, 134, 198), (129, 185, 243), (71, 134, 198), (13, 83, 153).
        int gradientR = (midR - edgeR) / 2;
        int g = edgeG;
        int gradientG = (midG - edgeG) / 2;
        int b = edgeB;
        int gradientB = (midB - edgeB) / 2;
        int width = x2 - x1;
        int height = y2 - y1;
        for (int i = 0; i < 5; i++) {
            graphics.setColor(r, g, b);
            graphics.drawRect(x1, y1, width, height);
            if (i < 2) {
                r += gradientR;
                g += gradientG;
                b += gradientB;
            } else {
                r -= gradientR;
                g -= gradientG;
                b -= gradientB;
            }
            x1++;
            y1++;
            x2--;
            y2--;
            width -= 2;
            height -= 2;
        }
    }
        
    /**
     * The list is drawn before the frame, so the frame stays on top at the edges.
     */
    private final void drawScoreScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawScoreList(graphics);
        drawGradientFrame(0, 0, this.screenWidth - 1, this.screenHeight - 1, 130, 186, 243, 13, 83, 153, graphics);
        graphics.setColor(16777215);
        graphics.drawString(this.localeStrings[7], this.screenWidth - 6, this.screenHeight - 6, 40);
    }

    /**
     * Stage 0 shows the map with the cleared banner, the attempt time and the move count, plus the
     * key label once paused is set. Stage 1 announces a new record with the time. Later stages
     * clear to black while name entry takes over.
     */
    private final void drawResultScreen(Graphics graphics) {
        int fontHeight = this.boldFont.getHeight();
        graphics.setFont(this.boldFont);
        switch (this.entryStage) {
            case 0: {
                drawMapBuffer(graphics, this.scrollX, this.scrollY);
                int y = screenHeight - ((fontHeight + 4) << 2) >> 1;
                graphics.drawImage(clearedImage, screenWidth >> 1, y, 33);
                y += (fontHeight + 4) << 1;
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(localeStrings[50]);
                appendTime(timeScore, false);
                graphics.setColor(0x000000);
                graphics.drawString(textBuffer.toString(), (screenWidth >> 1) + 1, y + 1, 65);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(textBuffer.toString(), screenWidth >> 1, y, 65);
                y += fontHeight + 4;
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(localeStrings[46]);
                textBuffer.append(moveCount);
                graphics.setColor(0x000000);
                graphics.drawString(textBuffer.toString(), (screenWidth >> 1) + 1, y + 1, 65);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(textBuffer.toString(), screenWidth >> 1, y, 65);
                if (paused) {
                    graphics.setFont(boldFont);
                    graphics.setColor(0x000000);
                    graphics.drawString(localeStrings[6], 3, screenHeight - 2, 36);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(localeStrings[6], 2, screenHeight - 3, 36);
                }
                break;
            }
            case 1: {
                int y = (screenHeight >> 1) - fontHeight - (fontHeight >> 1);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(5413601);
                graphics.drawString(localeStrings[51], screenWidth >> 1, y, 17);
                y = (screenHeight >> 1) + fontHeight - (fontHeight >> 1);
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(localeStrings[50]);
                appendTime(timeScore, false);
                graphics.drawString(textBuffer.toString(), screenWidth >> 1, y, 17);
                graphics.setFont(boldFont);
                graphics.setColor(0x000000);
                graphics.drawString(localeStrings[6], 3, screenHeight - 2, 36);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(localeStrings[6], 2, screenHeight - 3, 36);
                break;
            }
            default:
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Centred paused text with a 1-px black shadow.
     */
    private final void drawPausedText(Graphics graphics) {
        graphics.setFont(boldFont);
        graphics.setColor(0x000000);
        graphics.drawString(localeStrings[54], (screenWidth >> 1) + 1, (screenHeight >> 1) + 1, 65);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(localeStrings[54], screenWidth >> 1, screenHeight >> 1, 65);
    }

    /**
     * The header is string 55 followed by set-level; for example, set 1, level 3 gives string 55
     * then "2-3". A cheat game shows string 58.
     */
    private final void drawLevelHeader(Graphics graphics) {
        graphics.setFont(boldFont);
        graphics.setColor(0x000000);
        graphics.drawString(
            selectedSlot != -1 
                ? new StringBuffer().append(localeStrings[55])
                    .append(selectedSlot + 1).append('-').append(levelNumber).toString() 
                : localeStrings[58], 
            (screenWidth >> 1) + 1, 
            (screenHeight >> 1) + 1, 
            65
        );
        
        graphics.setColor(0xFFFFFF);
        graphics.drawString(
            selectedSlot != -1 
                ? new StringBuffer().append(localeStrings[55])
                    .append(selectedSlot + 1).append('-').append(levelNumber).toString() 
                : localeStrings[58], 
            screenWidth >> 1, 
            screenHeight >> 1, 
            65
        );
    }

    /**
     * Menu with string 5 on the left soft key and string 7 on the right. clearScreen paints black
     * first for menus that have no backdrop.
     */
    private final void drawMenuScreen(Graphics graphics, boolean clearScreen) {
        if (clearScreen) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        drawMenu(graphics, menuItems);
        
        // Draw left soft key label
        graphics.setColor(0);
        graphics.drawString(localeStrings[5], 3, screenHeight - 2, 36);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(localeStrings[5], 2, screenHeight - 3, 36);
        
        // Draw right soft key label
        graphics.setColor(0);
        graphics.drawString(localeStrings[7], screenWidth - 2, screenHeight - 2, 40);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(localeStrings[7], screenWidth - 3, screenHeight - 3, 40);
    }
    
    /**
     * Centres the wrapped text vertically with a shadow, then draws whichever soft-key labels the
     * dialog kind set.
     */
    private final void drawDialog(Graphics graphics) {
        int fontHeight = boldFont.getHeight();
        
        // Calculate vertical center position for text lines
        int centerY = (screenHeight - fontHeight - 4 - pageLines * fontHeight) >> 1;
        
        drawPageText(graphics, centerY, visibleRows, true);
        
        graphics.setFont(boldFont);
        
        // Draw left soft key label if present
        if (dialogLeftText != null) {
            graphics.setColor(0x000000);
            graphics.drawString(dialogLeftText, 3, screenHeight - 2, 36);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(dialogLeftText, 2, screenHeight - 3, 36);
        }
        
        // Draw right soft key label if present
        if (dialogRightText != null) {
            graphics.setColor(0x000000);
            graphics.drawString(dialogRightText, screenWidth - 2, screenHeight - 2, 40);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(dialogRightText, screenWidth - 3, screenHeight - 3, 40);
        }
    }

    /**
     * Draws the shown window of items centred, with the current one on a bevelled bar. In the
     * level menu the text colour shows whether a row is enabled, and each row gets two icons from
     * misc.png: its lock state on the left and a per-set piece on the right. In the language menu
     * each row gets a 30x20 icon at source x 103 + row * 30. Arrows mark items above and below the
     * window.
     */
    private final void drawMenu(Graphics graphics, String[] items) {
        int i = 0;
        int drawY = 0;
        boolean isLevelSelect = state == STATE_SELECT_LEVEL;
        graphics.setFont(boldFont);
        int textOffset = lineHeight - boldFont.getHeight() >> 1;
        int visibleItems;
        if (visibleLines > menuCount) {
            visibleItems = menuCount;
        } else {
            visibleItems = visibleLines;
        }
        int startY = (screenHeight - visibleItems * (lineHeight + 2)) >> 1;
        drawY = startY;
        i = menuTop;
        for (int j = 0; j < visibleItems; j++) {
            if (menuIndex == i) {
                graphics.setColor(5413601);
                graphics.fillRect(1, drawY - 1, screenWidth - 2, lineHeight + 2);
                graphics.setColor(8567539);
                graphics.drawLine(1, drawY - 1, screenWidth - 2, drawY - 1);
                graphics.drawLine(1, drawY - 1, 1, drawY + lineHeight + 1);
                graphics.setColor(873369);
                graphics.drawLine(2, drawY + lineHeight + 1, screenWidth - 2, drawY + lineHeight + 1);
                graphics.drawLine(screenWidth - 2, drawY, screenWidth - 2, drawY + lineHeight + 1);
                if (!isLevelSelect) {
                    graphics.setColor(0);
                } else {
                    graphics.setColor(menuEnabled[i] ? 4259648 : 8421504);
                }
            } else {
                // Rows off the bar first get a shadow drawn 1 px right and down.
                graphics.setColor(!isLevelSelect ? 0 : 4210752);
                graphics.drawString(items[i], (screenWidth >> 1) + 1, drawY + 2 + textOffset, 17);
                if (!isLevelSelect) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(menuEnabled[i] ? 4259648 : 8421504);
                }
            }
            graphics.drawString(items[i], screenWidth >> 1, drawY + 1 + textOffset, 17);
            i++;
            drawY += lineHeight + 2;
        }
        if (isLevelSelect) {
            i = menuTop;
            drawY = startY;
            for (int j = 0; j < visibleItems; j++) {
                int iconIndex;
                int width;
                // Left icon: source x 0 (18 px) when locked, 18 (19 px) when unlocked, 37 (27 px)
                // when completed, centred in a 27-px column.
                if (levelUnlocked[menuSlots[i]]) {
                    if (levelCompleted[menuSlots[i]]) {
                        iconIndex = 37;
                        width = 27;
                    } else {
                        iconIndex = 18;
                        width = 19;
                    }
                } else {
                    iconIndex = 0;
                    width = 18;
                }
                int x = arrowLeftX + (27 - width >> 1);
                int y = drawY + (lineHeight - 20 >> 1);
                graphics.setClip(x, y, width, 20);
                graphics.drawImage(miscImage, x - iconIndex, y, 20);
                int clipY;
                int clipWidth;
                int clipHeight;
                // Right icon from source x 64: 11x9 for sets 0 and 1, 23x9 for set 2, 23x19 for
                // set 3.
                if (menuSlots[i] <= 1) {
                    clipY = 10;
                    clipWidth = 11;
                    clipHeight = 9;
                } else if (menuSlots[i] <= 2) {
                    clipY = 10;
                    clipWidth = 23;
                    clipHeight = 9;
                } else {
                    clipY = 0;
                    clipWidth = 23;
                    clipHeight = 19;
                }
                int x2 = menuWidth + (23 - clipWidth >> 1);
                int y2 = drawY + (lineHeight - clipHeight >> 1);
                graphics.setClip(x2, y2, clipWidth, clipHeight);
                graphics.drawImage(miscImage, x2 - 64, y2 - clipY, 20);
                i++;
                drawY += lineHeight + 2;
            }
        } else if (state == STATE_SELECT_LANGUAGE) {
            int row = menuTop;
            drawY = startY;
            for (int j = 0; j < visibleItems; j++) {
                int iconIndex = 103 + row * 30;
                int y = drawY + (lineHeight - 20 >> 1);
                graphics.setClip(languageArrowX, y, 30, 20);
                graphics.drawImage(miscImage, languageArrowX - iconIndex, y, 20);
                row++;
                drawY += lineHeight + 2;
            }
        }
        if (menuTop > 0) {
            drawArrow(graphics, 0, screenWidth - 9 >> 1, 1);
        }
        // i is now one past the last shown item, so a down arrow appears while items remain below.
        if (i < menuCount) {
            drawArrow(graphics, 1, screenWidth - 9 >> 1, screenHeight - 1 - 5);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * Handles one corner of one end-screen cell. An 8x8 corner piece from misc.png (x 87 or 95, y
     * 0 or 8) is drawn at the cell's corner when that corner is an outer corner of the grid. For
     * an uncovered cell it is drawn when both neighbours toward the corner are outside or still
     * covered. For a covered cell it is drawn when either neighbour is outside or still covered.
     */
    private final void drawBorderCell(Graphics graphics, int cellWidth, int cellHeight, int col, int row, int deltaX, int deltaY) {
        int sourceX = cellWidth;
        int sourceY = cellHeight;
        int offsetX = col;
        int offsetY = row;
        boolean drawCorner = false;
        boolean outsideX = false;
        boolean outsideY = false;
        if (col + deltaX < 0 || col + deltaX >= 3) {
            outsideX = true;
        }
        if (row + deltaY < 0 || row + deltaY >= 3) {
            outsideY = true;
        }
        if (outsideX && outsideY) {
            drawCorner = true;
        } else if (levelCompleted[cellCodes[row * 3 + col]]) {
            if ((outsideY || !levelCompleted[cellCodes[(row + deltaY) * 3 + col]]) && (outsideX || !levelCompleted[cellCodes[row * 3 + col + deltaX]])) {
                drawCorner = true;
            }
        } else if (outsideY || !levelCompleted[cellCodes[(row + deltaY) * 3 + col]] || outsideX || !levelCompleted[cellCodes[row * 3 + col + deltaX]]) {
            drawCorner = true;
        }
        if (drawCorner) {
            if (deltaX == -1) {
                offsetX = col * cellWidth;
                sourceX = 87;
                if (deltaY == -1) {
                    offsetY = row * cellHeight;
                    sourceY = 0;
                } else {
                    offsetY = row * cellHeight + cellHeight - 8;
                    sourceY = 8;
                }
            } else {
                offsetX = col * cellWidth + cellWidth - 8;
                sourceX = 95;
                if (deltaY == -1) {
                    offsetY = row * cellHeight;
                    sourceY = 0;
                } else {
                    offsetY = row * cellHeight + cellHeight - 8;
                    sourceY = 8;
                }
            }
        }
        graphics.setClip(offsetX, offsetY, 8, 8);
        graphics.drawImage(miscImage, offsetX - sourceX, offsetY - sourceY, 20);
    }

    /**
     * Title scene: the title image, then either the sprite with the footer hint or the blend-tile
     * backdrop for menus.
     */
    private final void drawScene(Graphics graphics, boolean drawPlayer) {
        if (titleImage != null) {
            graphics.drawImage(titleImage, 0, 0, 20);
        }
        if (drawPlayer) {
            drawPlayer(graphics, scrollX, scrollY);
            drawFooterHints(graphics);
        } else {
            drawBackgroundTiles(graphics);
        }
    }
    
    /**
     * Footer hint uses the 17x9 arrow piece at the bottom left.
     */
    private final void drawFooterHints(Graphics graphics) {
        drawArrow(graphics, 4, 2, screenHeight - 1 - 9);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * Tiles blend.png over the whole screen in 32-px steps.
     */
    private final void drawBackgroundTiles(Graphics graphics) {
        int y = 0;
        while (y < screenHeight) {
            for (int x = 0; x < screenWidth; x += 32) {
                graphics.drawImage(blendImage, x, y, 20);
            }
            y += 32;
        }
    }
    
    /**
     * Draws the end image with a 3x3 grid over it. Cells whose level set in cellCodes is not
     * completed are covered with black rounded rectangles, and every cell gets its four corners.
     * Example: a 240x320 screen gives 80x107-px cells.
     */
    private final void drawEndScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (endImage != null) {
            graphics.drawImage(endImage, screenWidth >> 1, screenHeight - 1, 33);
            int cellWidth = (screenWidth + 2) / 3;
            int cellHeight = (screenHeight + 2) / 3;
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    if (!levelCompleted[cellCodes[row * 3 + col]]) {
                        graphics.fillRoundRect(col * cellWidth, row * cellHeight, cellWidth, cellHeight, 16, 16);
                    }
                    drawBorderCell(graphics, cellWidth, cellHeight, col, row, -1, -1);
                    drawBorderCell(graphics, cellWidth, cellHeight, col, row, 1, -1);
                    drawBorderCell(graphics, cellWidth, cellHeight, col, row, 1, 1);
                    drawBorderCell(graphics, cellWidth, cellHeight, col, row, -1, 1);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
            }
        }
        graphics.setFont(boldFont);
        graphics.setColor(0);
        graphics.drawString(localeStrings[57], (screenWidth >> 1) + 1, 3, 17);
        graphics.setColor(16777215);
        graphics.drawString(localeStrings[57], screenWidth >> 1, 2, 17);
        graphics.setColor(0);
        graphics.drawString(localeStrings[6], 3, screenHeight - 2, 36);
        graphics.setColor(16777215);
        graphics.drawString(localeStrings[6], 2, screenHeight - 3, 36);
    }
    
    /**
     * Loading bar (screenWidth - 32) * loadProgress / 100 px long, with the walking sprite at its
     * end once its frames are loaded. Example: 240 px at 50% gives 104 px.
     */
    private final void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int width = (screenWidth - 32) * loadProgress / 100;
        int y = screenHeight - 48 >> 1;
        graphics.setColor(8567539);
        graphics.drawLine(0, y + 48 - 16, width - 1, y + 48 - 16);
        graphics.setColor(5413601);
        graphics.fillRect(0, y + 48 - 16 + 1, width, 16);
        if (boldFont != null) {
            graphics.setFont(boldFont);
            graphics.drawString("Loading...", screenWidth >> 1, y - 5, 65);
        }
        graphics.setColor(873369);
        graphics.drawLine(0, y + 48, width - 1, y + 48);
        if (bobbyFrames != null && bobbyFrames[1] != null) {
            graphics.setClip(width, y, 32, 48);
            graphics.drawImage(bobbyFrames[1], width - loadFrame * 32, y, 20);
        }
    }

    /**
     * Reads a .lng resource: a short count, then that many UTF strings. On failure the alert
     * shows; localeStrings stays null if the count could not be read, and is partly filled after a
     * later failure.
     */
    public final void loadStrings(String fileName) {
        int count = 0;
        DataInputStream input = null;
        localeStrings = null;
        try {
            InputStream stream = this.getClass().getResourceAsStream(fileName);
            input = new DataInputStream(stream);
            count = input.readShort();
            this.localeStrings = new String[count];
            for (int i = 0; i < count; ++i) {
                localeStrings[i] = input.readUTF();
            }
        } catch (Exception e) {
            showErrorAlert();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Replaces the current player with a MIDI player for the resource that loops forever (-1) or
     * plays once, at volume 75 when a VolumeControl exists. It sleeps 250 ms after starting. Any
     * failure is ignored, and the game runs without music.
     */
    private final void playMusic(String fileName, boolean loop) {
        stopMusic();
        try {
            InputStream input = this.getClass().getResourceAsStream(fileName);
            this.player = Manager.createPlayer(input, "audio/midi");
            this.player.realize();
            this.player.setLoopCount(loop ? -1 : 1);
            try {
                VolumeControl volume = (VolumeControl) this.player.getControl("VolumeControl");
                if (volume != null) {
                    volume.setLevel(75);
                }
            } catch (Exception e) {
            }
            this.player.prefetch();
            this.player.start();
            
            try {
                Thread.sleep(250L);
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Stops, frees and closes the player, pausing 250 ms before closing, and clears the field so
     * that playMusic and waitForMusic see no player.
     */
    private final void stopMusic() {
        if (this.player != null) {
            try {
                this.player.stop();
                this.player.deallocate();
                
                try {
                    Thread.sleep(250L);
                } catch (Exception e) {
                }
                this.player.close();
            } catch (Exception e) {
            }
            this.player = null;
        }
    }
}
