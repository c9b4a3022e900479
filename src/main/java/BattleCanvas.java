/*
 * Runs a whole MIDP game from one full-screen canvas: the byte gameState picks what paint draws,
 * or which LCDUI List or Form it builds and makes current, and keyPressed, keyReleased and
 * commandAction move gameState on. While gameState is STATE_11, each paint runs one game step:
 * speed, fuel, clock and altitude are updated, targets are spawned and moved, the frame is drawn,
 * and the level goal is checked. Targets wait in the fixed enemies array until they are visible,
 * then move into the activeTargets Vector, which holds at most three of them. A RecordStore keeps
 * two ranking tables (records 1 and 2) and the best unlocked level (record 3). Images are loaded
 * lazily into fields and freed by setting them to null, so a state's images must be loaded before
 * the state that draws them.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class BattleCanvas extends FullCanvas implements CommandListener {

	/**
	 * Colours are 0xRRGGBB values as Graphics.setColor takes them.
	 */
	static final int SPARE_LIMIT = 20, WHITE =  0xffffff, BLACK = 0, RED = 0xff0000;

	static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public int screenWidth = 128;
	public int screenHeight = 128;
	/**
	 * Field initialisers run in order, so these use the 128 defaults and both offsets come to 0.
	 */
	public int offsetX = (screenWidth - 128) / 2;
	public int offsetY = (screenHeight - 128) / 2;

	/**
	 * The values that paint, keyPressed and commandAction switch on. From their use: 0 to 2 are
	 * the timed logo, loading and start screens, 3 the main menu, 11 live play, 12 pause, 13 game
	 * over, 20 level complete, 28 saving a ranking, 29 and 31 an upload and its result.
	 */
	protected static final byte
		STATE_0 = 0, 
		STATE_1 = 1,
		STATE_2 = 2,
		STATE_3 = 3,
		STATE_4 = 4,
		STATE_5 = 5,
		STATE_6 = 6,
		STATE_7 = 7,
		STATE_8 = 8,
		STATE_9 = 9,
		STATE_10 = 10,
		STATE_11 = 11,
		STATE_12 = 12,
		STATE_13 = 13,
		STATE_14 = 14,
		STATE_15 = 15,
		STATE_16 = 16,
		STATE_17 = 17,
		STATE_18 = 18,
		STATE_19 = 19,
		STATE_20 = 20,
		STATE_21 = 21,
		STATE_22 = 22,
		STATE_23 = 23,
		STATE_24 = 24,
		STATE_25 = 25,
		STATE_26 = 26,
		STATE_27 = 27,
		STATE_28 = 28,
		STATE_29 = 29,
		STATE_30 = 30,
		STATE_31 = 31;

	/**
	 * Negative values are the device codes of the soft and arrow keys. Positive values are the
	 * character codes of keypad digits, so KEY_1 is '1' (49) and KEY_9 is '9' (57).
	 */
	protected static final byte  KEY_SOFT_LEFT = -6, KEY_SOFT_RIGHT = -7, KEY_UP = -1, KEY_DOWN = -2, 
			KEY_LEFT = -3, KEY_RIGHT = -4, KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_6 = 54,
			KEY_7 = 55, KEY_8 = 56, KEY_9 = 57;

	/**
	 * Cleared while STATE_28 writes the ranking record and set again when the write ends.
	 */
	boolean storeIdle = true;
	
	/**
	 * Set when level 8 is finished; STATE_28 then stores 8 as the best level instead of level - 1.
	 */
	boolean maxLevelReached = false;

	/**
	 * Created by startUpload in STATE_29; STATE_31 polls its getResult until it returns non-null.
	 */
	RankingUploader uploader = null;
	
	/**
	 * When true, the next STATE_29 paint starts an upload. It is set back to true when STATE_29
	 * hands over to STATE_31.
	 */
	boolean uploadPending = true;
	
	/**
	 * Counts STATE_29 paints; once it passes 100 the state moves on to STATE_31.
	 */
	int frameCounter = 0;
	
	/**
	 * Result of the upload. showResultForm treats a length of 3 as success and shows elements 1
	 * and 2.
	 */
	public String[] uploadResult = null;
	
	/**
	 * Chooses where OK on the upload form leads in upload mode: false returns to the main menu,
	 * true reopens the mode menu so the player can try again.
	 */
	boolean uploadFailed = false;

	/**
	 * Set by setMidlet. Every List and Form state calls display.setCurrent, so setMidlet must run
	 * before any of those states is painted.
	 */
	private Display display;

	/**
	 * Each List is rebuilt every time its state is painted and set to null once its command is
	 * handled, so it takes no memory while the canvas is showing.
	 */
	List mainMenu, optionsMenu,  playMenu, effectsMenu, helpMenu, slotMenu, 
					levelMenu, modeMenu;

	Form storyForm, intelForm, controlsForm, infoForm, spareForm, creditsForm,
				 missionForm, endingForm, uploadForm;

	Command backCmd, okCmd, effectsCmd, slotBackCmd, creditsCmd,
					levelCmd, endingCmd, modeCmd, uploadCmd;

	//  STRINGS
	
	// menu items
	public static final String[]
		mainItems = { 
		"", 
		"", 
		"", 
		"",
		"", 
		""
		}, 

		optionsItems =  {
		"", 
		"", 
		"",
		"", 
		""
		}, 

		playItems = { 
		"", 
		"", 
		""
		}, 

		helpItems = {  
		"", 
		"", 
		"",
		""
		}, 

		slotItems = { 
		"", 
		""
		},		

		modeItems = { 			
			"",
			""
		},

		levelItems = { 
		"", 
		"", 
		"", 
		"",
		"", 
		"", 
		"", 
		""
		},	

		effectsItems = {
		"", 
		"", 
		"", 
		""
		};

	// misc	
	public static final String blankText = "", 
	                           storyText = "经过了长时间的艰苦卓绝的斗争，在对抗乙国的侵略中，甲国航空兵捍卫了自己的尊严和荣誉，他们英勇无畏，痛击侵略者，保卫了自己的家园。他们可歌可泣的精神将永远流传下去……";

	public long phaseStart;      // start of an animation phase
	public long fuelTimer;       // time of last fuel reduction
	public long lastHitTime;     // time of last gun hit
	long lastTick;               // time of last timer update
	public long[] starTimes = new long[6];    // times for anim frames
	public long bombTimer;       // time for animation frames
	long frameStart;             // start of the current timed screen
	/**
	 * Has two roles: in the timed splash states it holds the milliseconds spent so far, and during
	 * play spawnTarget keeps the time of the last spawn in it.
	 */
	long elapsedTicks;
	boolean timing = true;       // set when a timed screen starts
	/**
	 * The selection fields keep the last index chosen, so a rebuilt List reopens at the same
	 * entry. playMode 0 plays the levels in order, 1 starts a level picked from levelMenu, and 2
	 * starts level 4 with fuel and the clock left out.
	 */
	byte mainSel, playMode, optionSel, helpSel, effectsSel,	
						spareA, spareB, spareC, spareD, spareE, slotSel, levelSel, modeSel;

	/**
	 * Tells the effects and help menus whether to return to the main menu (true) or to the in-game
	 * options menu STATE_10 (false).
	 */
	boolean returnToMain = true;

	// TEXT
	String introText = "2020年第三次世界大战爆发，甲国遭到来自乙国的海上的疯狂侵略，隶属于甲国海军的航空兵少校托伊奉命驾驶战机率领自己的中队，与乙国敌机展开了激烈的空中搏斗，最终将敌人赶出家园，捍卫国家的荣誉。",
		briefText = "", resultText = "";

	// MISSION TEXTS
	String[][] missionTexts = {
		{ "任务一：空中巡逻", "任务一：空中巡逻\n巡逻两分钟，被击毁则任务失败"},
		{ "", ""},
		{ "任务三：空中防卫", "任务三：空中防卫\n三分钟内至少击落二十架敌机，否则任务失败"},
		{ "", ""},
		{ "任务五：空中搏斗", ""},
		{ "", ""},
		{ "任务七：海面轰炸", "任务七：海面轰炸\n三分钟内击沉十艘敌舰和十架飞机，否则任务失败"},
		{ "", ""}
	};

	//  controlsText
	String controlsText = "左软键：确定/菜单；右软键：暂停/返回；2号键为飞机向下飞的方向键；4号键为飞机向左飞的方向键6号键为向右飞的方向键；8号键为向上飞的方向键；发射子弹时，将准心对准目标，长按1号键即可发射子弹，发射导弹时先按3号键对目标进行锁定再按3号键发射。躲避敌人导弹按2，4，6，8四个键中任意三个，每个按键时间超过1秒即可躲避敌人导弹。躲避子弹只需按四个键中任意一个超过1秒即可躲避。射击飞机与射击舰艇同样。7号键为加速键9号键为减速键。";

	/** 所有排名头信息 */
	String[] rankingEntries=new String[10];
	
	/** 记录存储对象 */
	private RecordStore recordStore=null;

	// //////////////////////////////////////////////////////////////////////
	// 游戏引擎参数
	// //////////////////////////////////////////////////////////////////////

	/** 主程序对象 */
	public TemplateMIDlet midlet=null;


	/** 是否震动 */
	public boolean vibrateEnabled=true;

	/** 是否启用声音 */
	public boolean soundEnabled=true;


	// //////////////////////////////////////////////////////////////////////
	// 界面窗体参数
	// //////////////////////////////////////////////////////////////////////
	// 姓名选项窗体
	Form nameForm=null;

	// 姓名输入区
	TextField nameField=null;
	
	// 口令输入区
	TextField passwordField=null;

	// 确认按钮
	Command confirmCmd=null;

	// 取消按钮
	Command cancelCmd=null;

	// 插入姓名的槽
	int insertSlot=rankingEntries.length - 1;
	
	public static final String emptyText = "";
	
	// //////////////////////////////////////////////////////////////////////
	// 图像参数
	// //////////////////////////////////////////////////////////////////////

	// 辅助特效图像
	DirectGraphics directGraphics=null;
	
	/**
	 * userName and password are copied from nameForm in upload mode, then passed to
	 * RankingUploader by startUpload.
	 */
	String userName = null;
	
	String password = null;

	/**
	 * 后台缓冲
	 */

	Image backBuffer = null;

	/**
	 * Image fields are filled through loadImage, which loads only when the field is null. Setting
	 * a field to null and calling System.gc frees the image, and the next loadImage call reads it
	 * back from the jar.
	 */
	Image logoImage = null;
	Image loadingImage = null;
	Image startImage = null;
	Image overImage;
	Image panelpImage;
	Image panelImage;
	Image panelIcon;
	Image panelhImage;
	Image panelOImage;
	Image fuelBarImage;
	Image digitImage;
	Image countDigitImage;
	Image numeralImage;
	Image crosshairImage;
	Image planeImage;
	Image bulletImage;
	Image unusedImageD;
	Image explodeImage;
	Image pointImage;
	Image frameImage;
	Image unusedImageA;
	Image enemyBImage;
	Image panelsImage;

	Image unusedImageB;
	Image cloudImage, cloudAltImage, spaceImage, seaImage;
	Image  starImage, unusedImageE, unusedImageC, bombImage;
	/**
	 * loadLevelSprites replaces this with an array of 5, 15 or 17 slots for each level. Slots a
	 * level does not load stay null.
	 */
	Image[] enemyImages = new Image[17];

	public Random random = new Random();

	/**
	 * The Graphics handed to paint. It is kept so the back buffer can be copied onto the screen
	 * after drawing.
	 */
	Graphics currentGraphics = null;

	/**
	 * Step 0 to 7 of the drawClouds animation.
	 */
	byte cloudStep = 0;
	int spareCounter = 0;

	/**
	 * Frame 0 to 2 of each star in drawStar.
	 */
	byte[] starStates = new byte[4];

	/**
	 * Set again on every spawnTarget call from spawnIntervals, 300 ms less when speed is 500 or
	 * below.
	 */
	int spawnInterval = 3500;

	/**
	 * Frame 0 to 5 of drawGunfire. It moves on once per drawn frame while KEY_1 is held.
	 */
	byte gunFrame = 0;

	/**
	 * Frame 0 to 2 of drawBombAttack.
	 */
	byte bombFrame = 0;

	// //////////////////////////////////////////////////////////////////////
	// 游戏对象参数
	// //////////////////////////////////////////////////////////////////////
	// game stats
	public byte 	gameState =STATE_0, 
								level =1,
								bankFrame = 1,
								difficulty = 0, 
								gaugeFrame = 0;
	/**
	 * bombing is true while an enemy missile is pending and shooting while enemy gunfire is
	 * pending. drawFrame settles each one, either as a dodge or, after its time runs out, as a
	 * loss of health.
	 */
	public boolean  bombing = false, shooting = false;

	/**
	 * updateAltitude keeps altitude within 500..2000 and updateSpeed keeps speed within 300..800.
	 * ammo and seconds are the minutes and seconds of the mission clock that updateTimer counts
	 * down. fuel is also the width in pixels of the HUD fuel bar, so 24 is a full bar.
	 */
	public int altitude = 1500, speed = 500, 
					score=0, killCount = 0, shipKills = 0, specialKills = 0,
					ammo=0, seconds=0,
								health = 0, bombs=0, fuel=24;
	/**
	 * seaLevel runs from 38 to 58 and is the y of the still sea image; it also limits how high
	 * ships are pushed. seaY is the y of the scrolling sea image.
	 */
	public byte seaLevel = 48, seaY = 45;
	
	public boolean scrolling = false;               // scrolling cloud layer
	public byte  scrollDir = 0;      // forward or reverse
	boolean moving = false; byte moveDir = 0;     // align plane
	boolean throttling = false; byte throttleDir = 0; // increase or decrease speed
	boolean gunFiring = false;                 // gun firing
	boolean targetLocked = false;                // locked onto bombing target
	/**
	 * True while the player's bomb animation runs in drawBombAttack. It is set by the second KEY_3
	 * press on a locked target.
	 */
	boolean bombDropping = false;
     // mission modes
	boolean promoted = false;
	/**
	 * Highest level unlocked, kept in record 3. levelMenu lists exactly this many levels.
	 */
	byte bestLevel = 0;

	// bombing
	static final int AIM_X = 64 - (7/2), AIM_Y = 68;
	/**
	 * Pixels a target moves each frame. updateSpeed sets it from speed: 2 up to 600, 3 for
	 * 601..700, 4 for 701..800. It is static, so it is shared by every target.
	 */
	static byte moveStep=2;
  
	// arcade mode misc
	boolean engaged = false;
	/**
	 * Number of special enemies created on level 2. spawnTarget stops adding them at 4.
	 */
	int specialSpawned = 0;

  // radar
	byte[][] radarPoints = {{72, 106}, {72, 108}, {71, 109}, {70, 111}, {69, 112}, {68, 113}, {66, 114}, {65, 114}, {63, 114}, {62, 114},
		{60, 113}, {59, 112}, {58, 111}, {57, 109}, {56, 108}, {56, 106}, {56, 104}, {57, 103}, {58, 101}, {59, 100},
		{60, 99}, {62, 98}, {63, 98}, {65, 98}, {66, 98}, {68, 99}, {69, 100}, {70, 101}, {71, 103}, {72, 104}};
	/**
	 * Index 0..29 into radarPoints for the radar sweep line.
	 */
	byte lineStep = 0;

	// stars
	byte[][][] starPaths = {};

	/**
	 * Set by keyReleased when a direction key was held longer than LONG_PRESS_MS while enemy fire
	 * was pending. drawFrame reads them to decide whether the player dodged.
	 */
	boolean key8Long=false,key2Long=false,key4Long=false,key6Long=false;

  // timing
  long bombStart=0, shotStart=0,key4Time=0,key6Time=0,key8Time=0,key2Time=0,saveTime=0;
  /**
   * Hold time in milliseconds that counts as a long press.
   */
  static final int LONG_PRESS_MS = 500;
  /**
   * scrollOffset is the horizontal pan of the background. drawSea adds or subtracts 6 for each
   * scrolling frame, and drawBackground wraps it modulo 128.
   */
  int scrollOffset = 0, resetCounter = 0;

  // targets
  Target[] enemies=null;
  /**
   * The targets now on screen, at most three. moveTargets adds to it and drawFrame and
   * updateTargets remove from it.
   */
  Vector activeTargets = null;
  /**
   * Base spawn interval in milliseconds for each level, indexed by level - 1.
   */
  static int[] spawnIntervals = { 3500, 3500, 3500, 3500, 3500, 3500, 3500, 3500 };
  /**
   * Parallel arrays made from rankingEntries: a 3-character score and a 7-character name for each
   * of the six places.
   */
  String nameInput="", passwordInput="", rankingNames[]=new String[6], rankingScores[]=new String[6];
 

	/**
	 * Paints into a private image when the platform does not double-buffer. Then it either creates
	 * the record store with its three records or, if the store already exists, reads the best
	 * level from it.
	 */
	public BattleCanvas()
	{
		try
		{
			// Without platform double buffering, paint draws into backBuffer and copies it to the
			// screen in one step, which stops the screen flickering.
			if (!isDoubleBuffered())
				backBuffer = Image.createImage(screenWidth,screenHeight);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// panelpImage is loaded once here and never set to null; loadLevelImages uses it as
		// panelIcon, and releaseImages clears only panelIcon.
		panelpImage = loadImage(panelpImage, "panelp");
		planeImage = loadImage(planeImage, "plane");

		String temp = "";
		if (!recordStoreExists(""))
		{
			try
			{
				recordStore=RecordStore.openRecordStore("", true);
				if(recordStore!=null)
				{
					// Each entry is 10 characters, a 3-digit score then a 7-character name, so
					// this gives six empty places of 60 characters. That is the layout loadRecord
					// splits.
					for (int count = 0; count < 6; count++)
						temp = temp + "000-------";
					// In a new store the records get ids 1, 2 and 3 in the order they are added,
					// which fixes record 1 and 2 as the two ranking tables and 3 as the best
					// level.
					addRecord(temp);
					addRecord(temp);
					// Byte 0 becomes the text "0". loadRecord reads only the first character, so
					// the best level must stay one digit, and 0..8 does.
					addRecord((new Byte(bestLevel)).toString());
				}
				recordStore.closeRecordStore();
				System.gc();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				recordStore=RecordStore.openRecordStore("", true);
				if(recordStore!=null)
				{
					// Record 3 only sets bestLevel. The ranking tables are read later, when they
					// are needed.
					loadRecord(3);
				}
				recordStore.closeRecordStore();
				System.gc();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/** 设置主窗体 */
	public void setMidlet(TemplateMIDlet midlet)
	{
		this.midlet=midlet;
		// Every menu and form state depends on this Display.
		display=Display.getDisplay(midlet);
	}


	/**
	 * Sets the starting values for the current level and difficulty: the clock gets 2 minutes on
	 * level 1, 5 on levels 4 and 8 and 3 otherwise, and health is 8, 12 or 16 for difficulty 0, 1
	 * or 2. The target storage is rebuilt and all movement, fire and kill state is cleared. It
	 * does not touch level, score or bombs, so callers set those around the call.
	 */
	public void resetLevel()
	 {
		bankFrame = 1;
		bombing = false;
		altitude = 1500;
		speed = 500;
		if (level == 1)
			ammo = 2;
		else if (level == 4 || level == 8) 
			ammo = 5;
		else
			ammo = 3;
		// With seconds at 0, the first updateTimer tick takes a minute, so level 1 shows 2:00 and
		// then 1:59.
		seconds = 0;
		// Gives 2, 3 or 4, the same gauge frame drawFrame derives from health: difficulty 1 has
		// health 12, which is over 8, so the frame is 3.
		gaugeFrame = (byte)(difficulty+2);
		if (difficulty == 0) 
			health = 8;
		else if (difficulty == 1)
			 health = 12;
		else if (difficulty == 2) 
			health = 16;
		
		fuel = 24;
    
		// dynamic release of targets
		activeTargets = null;
		enemies = null;
		System.gc();	
		enemies = new Target[20];
		activeTargets = new Vector();
		
		// states
		engaged = false;
		shooting = false;
		// arcade mode spawn counters
		specialSpawned = 0;
		specialKills = 0;

		scrolling = false; 
		scrollDir = 0;
		moving = false; 
		moveDir = 0;
		throttling = false; 
		gunFiring = false;
		bombDropping = false;
		targetLocked = false;
		maxLevelReached = false;
		scrollOffset = 0; resetCounter = 0;
		// counters
		killCount = 0;
		specialKills = 0;
		shipKills = 0;
	}


	/**
	 * Each call draws the state's screen or shows its Displayable. In STATE_11 it also runs one
	 * step of the game, so the game advances once per paint.
	 */
	protected void paint(Graphics g) 
	{
		currentGraphics = g;

		// From here on g is the buffer's Graphics while currentGraphics still points at the
		// screen. The check at the end copies the buffer only when the two differ.
		if (backBuffer != null)
			g=backBuffer.getGraphics();

		switch (gameState) 
		{
			case STATE_0: // 开机画面
				drawLogo(g);
				// timing marks the first paint of a timed screen. frameStart is recorded once, and
				// each later paint measures against it until 2000 ms have passed.
				if (timing) 
				{
					timing = false;
					frameStart = System.currentTimeMillis();
				}
				lastTick = System.currentTimeMillis();
				elapsedTicks = lastTick - frameStart;
				if (elapsedTicks > 2000) 
				{
					logoImage = null;
					System.gc();
					// The timing fields are reset so that STATE_1 starts its own 2000 ms from its
					// first paint.
					frameStart = 0;
					timing = true;	
					elapsedTicks = 0; 
					lastTick = 0;
					gameState = STATE_1;
				}
			break;			
			case STATE_1:
				drawLoading(g);
				if (timing) 
				{
					timing = false;
					frameStart = System.currentTimeMillis();
				}
				lastTick = System.currentTimeMillis();
				elapsedTicks = lastTick - frameStart;
				if (elapsedTicks > 2000)
				{
					loadingImage = null;
					System.gc();
					// STATE_2 times its 2000 ms against this phaseStart, not against frameStart.
					phaseStart = currentTimeMillis();
					frameStart = 0;
					timing = true;
					elapsedTicks = 0; 
					lastTick = 0;
					playLaunch();
					gameState = STATE_2;
				}
			break;
			case STATE_2:	
				if (currentTimeMillis() - phaseStart < 2000) 
				{
					drawStartScreen(g);
				}
				else 
				{					
					startImage = null;
					System.gc();
					returnToMain = true;
					gameState = STATE_3;
				}
			break;
			case STATE_3: // 主菜单
				// A new List is built on each paint of this state and shown at the last selected
				// index. commandAction reacts to the choice.
				mainMenu = new List("",  List.IMPLICIT, mainItems, null);
				mainMenu.setSelectedIndex(mainSel, true);
				mainMenu.setCommandListener(this);
				display.setCurrent(mainMenu);
			break;
			case STATE_4: // 音效
				effectsMenu = new List("",  List.IMPLICIT, effectsItems, null);  
				effectsMenu.setSelectedIndex(effectsSel, true);
				effectsCmd=new Command("", Command.BACK, 1);
				effectsMenu.addCommand(effectsCmd);
				effectsMenu.setCommandListener(this);
				display.setCurrent(effectsMenu);
			break;
			case STATE_5: // 操作说明
				helpMenu = new List("",  List.IMPLICIT, helpItems, null);
				helpMenu.setSelectedIndex(helpSel, true);
				okCmd=new Command("", Command.BACK, 1);
				helpMenu.addCommand(okCmd);
				helpMenu.setCommandListener(this);
				display.setCurrent(helpMenu);
			break;
			case STATE_6: // 排名槽选项
				slotMenu = new List("",  List.IMPLICIT, slotItems, null);  
				slotMenu.setSelectedIndex(slotSel, true);
				slotBackCmd=new Command("", Command.BACK, 1);
				slotMenu.addCommand(slotBackCmd);
				slotMenu.setCommandListener(this);
				display.setCurrent(slotMenu);
			break;
			case STATE_7: // 背景
				storyForm = new Form(""); 
				storyForm.append(introText); 
				okCmd=new Command("", Command.BACK, 1);
				storyForm.addCommand(okCmd);
				storyForm.setCommandListener(this);
				display.setCurrent(storyForm);
			break;
			case STATE_8:  // 情报
				intelForm = new Form("");
				intelForm.append(briefText);
				okCmd=new Command("", Command.BACK, 1);
				intelForm.addCommand(okCmd);
				intelForm.setCommandListener(this);
				display.setCurrent(intelForm);
			break;
			case STATE_9:  // 说明-> 飞行操纵
				controlsForm = new Form("");
				controlsForm.append(controlsText);
				okCmd=new Command("", Command.BACK, 1);
				controlsForm.addCommand(okCmd);
				controlsForm.setCommandListener(this);
				display.setCurrent(controlsForm);
			break;
			case STATE_10:
				optionsMenu = new List("",  List.IMPLICIT, optionsItems, null);
				optionsMenu.setSelectedIndex(optionSel, true);  
				optionsMenu.setCommandListener(this);
				display.setCurrent(optionsMenu);
			break;
			case STATE_11: { // 游戏时
				// speed is updated before drainFuel reads it. In playMode 2 fuel and the clock are
				// skipped, so that mode cannot end by running out of either.
				updateSpeed();
				if (playMode != 2)
				{
					drainFuel(speed, 1);
					updateTimer();
				}

				updateAltitude();
				spawnTarget();
				moveTargets();
				updateTargets();
				// An exception while drawing is printed rather than thrown out of paint, so
				// checkLevelGoal still runs. It runs last because the hits it counts are scored
				// during drawFrame.
				try
				{
					drawFrame(g);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				checkLevelGoal();
			}
			break;
			case STATE_12:
				drawPause(g);
			break;
			case STATE_13: {
				// Runs on every paint of the game-over screen. Clearing the fields is cheap, and
				// loadImage reads the over image only the first time.
				releaseImages();
				releaseLevelImages();
				overImage = loadImage(overImage, "over");
				drawOverlay(g);
			}
			break;
			case STATE_14: // 游戏模式菜单
				playMenu = new List("",  List.IMPLICIT, playItems, null);
				playMenu.setSelectedIndex(playMode, true);
				backCmd=new Command("", Command.BACK, 1);
				playMenu.addCommand(backCmd);
				playMenu.setCommandListener(this);
				display.setCurrent(playMenu);
			break;
			case STATE_15: // 关于
				creditsForm = new Form("");
				creditsForm.append("");
				creditsCmd=new Command("", Command.BACK, 1);
				creditsForm.addCommand(creditsCmd);
				creditsForm.setCommandListener(this);
				display.setCurrent(creditsForm);
			break;
			case STATE_18:
				infoForm = new Form("");
				infoForm.append(resultText);
				okCmd=new Command("", Command.BACK, 1);
				infoForm.addCommand(okCmd);
				infoForm.setCommandListener(this);
				display.setCurrent(infoForm);
			break;
			case STATE_19:
				drawRankingScreen(g);
			break;
			case STATE_20: // level complete 
			case STATE_26:
				clearScreen(g, WHITE);
				g.setColor(BLACK);
				// Centres the level number: x = (screenWidth - text width) / 2.
				g.drawString(level+"",  (screenWidth - g.getFont().stringWidth(level+""))/2, 20, 0);
				g.setFont(smallFont);
				g.drawString("", 4, 20 + g.getFont().getHeight()*2, 0);
				// Cuts the 13x16 region at x 7 of the plane strip to use as an icon beside each
				// line.
				drawSprite(g, 4 + g.getFont().stringWidth("") + 10, 20 + g.getFont().getHeight()*2, planeImage, 7, 0, 13, 16);
				g.drawString("", 4 + g.getFont().stringWidth("") + 28, 20 + g.getFont().getHeight()*2, 0);
				g.drawString(Integer.toString(killCount), 4 + g.getFont().stringWidth("") + 40, 20 + g.getFont().getHeight()*2, 0);
				g.drawString("", 4, 20 + g.getFont().getHeight()*4, 0);
				drawSprite(g, 4 + g.getFont().stringWidth("") + 10, 20 + g.getFont().getHeight()*4, planeImage, 7, 0, 13, 16);
				g.drawString("", 4 + g.getFont().stringWidth("") + 28, 20 + g.getFont().getHeight()*4, 0);
				g.drawString(Integer.toString(score), 4 + g.getFont().stringWidth("") + 40, 20 + g.getFont().getHeight()*4, 0);
			break;
			case STATE_21: // advance in rank
				drawStats(g);
			break;
			case STATE_22: // game is beaten
				releaseImages();
				releaseLevelImages();
				endingForm = new Form(""); 
				endingForm.append(storyText);
				endingCmd=new Command("", Command.OK, 1);
				endingForm.addCommand(endingCmd);
				endingForm.setCommandListener(this);
				display.setCurrent(endingForm);
			break;
			case STATE_23: // level objectives
				missionForm = new Form(""); 
				missionForm.append(missionTexts[level - 1][1]);
				confirmCmd=new Command("", Command.OK, 1);
				missionForm.addCommand(confirmCmd);
				missionForm.setCommandListener(this);
				display.setCurrent(missionForm);
			break;
			case STATE_24: { // mission levels

				// Lists only the first bestLevel entries of levelItems. With bestLevel 0 the list
				// would be empty, which is why the play menu does not open this state in that
				// case.
				String[] levelNames = new String[bestLevel] ;

				for (int count = 0; count < levelNames.length; count++)
					levelNames[count] = levelItems[count];

				levelMenu = new List("",  List.IMPLICIT, levelNames, null);
				levelMenu.setSelectedIndex(levelSel, true);
				levelCmd=new Command("", Command.BACK, 1);
				levelMenu.addCommand(levelCmd);
				levelMenu.setCommandListener(this);
				display.setCurrent(levelMenu);
			}
			break;
			case STATE_25:  // 输入姓名
				// 确认按钮
				confirmCmd=new Command("", Command.SCREEN, 1);

				// 取消按钮
				cancelCmd=new Command("", Command.SCREEN, 2);

				// 创建并显示一个文本框
				nameForm = new Form("");

				// In upload mode a password field is added, and commandAction reads it as item 1
				// of the form.
				nameField=new TextField("", null, 20, TextField.ANY);

				// 设置姓名的最大长度
				nameField.setMaxSize(10);

				// 添加文本框到输入区
				nameForm.append(nameField);

				if (modeSel==1)
				{
					// 添加文本框到输入区
					passwordField=new TextField("", null, 20, TextField.PASSWORD);

					nameForm.append(passwordField);
				}

				// 确认操作
				nameForm.addCommand(confirmCmd);

				// 取消操作
				nameForm.addCommand(cancelCmd);

				// 设置命令监听
				nameForm.setCommandListener(this);

				// 显示窗体
				display.setCurrent(nameForm);
			break;
			case STATE_27:
				clearScreen(g, WHITE);
				g.setColor(BLACK);

				g.setFont(smallFont);
				g.drawString("", 4, 20 + g.getFont().getHeight()*2, 0);
				drawSprite(g, 4 + g.getFont().stringWidth("") + 10, 20 + g.getFont().getHeight()*2, planeImage, 7, 0, 13, 16);
				g.drawString("", 4 + g.getFont().stringWidth("") + 28, 20 + g.getFont().getHeight()*2, 0);
				g.drawString(Integer.toString(score), 4 + g.getFont().stringWidth("") + 40, 20 + g.getFont().getHeight()*2, 0);
			break;
			// 排名统计中
			case STATE_28: {
				// Joins the six scores and names into one 60-character string, then writes it to
				// record 1 in playMode 0 or record 2 in playMode 2. In playMode 0 it also raises
				// the best level to level - 1, or to 8 once the last level has been beaten, then
				// returns to the main menu.
				storeIdle = false;

				clearScreen(g, WHITE);
				g.setColor(BLACK);
				
				String rankingRecord="";

				for (int count = 0; count < rankingEntries.length; count++)
				{
					rankingRecord = rankingRecord + rankingScores[count] + rankingNames[count];
				}

				try
				{
					recordStore = RecordStore.openRecordStore("", false);

					if (recordStore!=null)
					{
						if (playMode == 0)
						{
							setRecord(1, rankingRecord);
							
							if (!maxLevelReached)
							{
								// level - 1 is the number of the last level cleared. Losing on
								// level 5, for example, stores 4 if that is higher than the saved
								// value.
								if (level - 1 > bestLevel)
								{
									bestLevel = (byte)(level - 1);
									setRecord(3, (new Byte(bestLevel)).toString());
								}
							}
							else
							{
								bestLevel = 8;
								setRecord(3, (new Byte(bestLevel)).toString());
							}
						}
						else if (playMode == 2)
						{
							setRecord(2, rankingRecord);
						}
					}
					recordStore.closeRecordStore();
					recordStore = null;
				}
				catch(Exception e)
				{// 输出错误信息
					e.printStackTrace();
				}
				storeIdle = true;
				gameState = STATE_3;
			}
			break;
			//联网上传中
			case STATE_29: {
				clearScreen(g, WHITE);
				g.setColor(BLACK);
				
				g.drawString("", (screenWidth - g.getFont().stringWidth(""))/2, (screenHeight - g.getFont().getHeight())/2, 0);
				// The upload starts once, on the first paint of this state. After 100 paints the
				// state moves to STATE_31 whatever the upload is doing.
				if (uploadPending) 
				{
					startUpload();
					uploadPending = false;
				}				
				
				frameCounter++;
				if (frameCounter > 100)	
				{
					uploadPending = true;
					gameState = STATE_31;
				}
			}
			break;
			case STATE_30:
				modeMenu = new List("", List.IMPLICIT, modeItems, null);
				modeCmd = new Command("", Command.BACK, 1);
				modeMenu.setSelectedIndex(modeSel, true);
				modeMenu.addCommand(modeCmd);
				modeMenu.setCommandListener(this);
				
				display.setCurrent(modeMenu);
			break;
			case STATE_31: {
				clearScreen(g, WHITE);
				g.setColor(BLACK);
				
				g.drawString("", (screenWidth - g.getFont().stringWidth(""))/2, (screenHeight - g.getFont().getHeight())/2, 0);
				// Polled on each paint. When a result arrives it is kept in uploadResult and the
				// result form replaces the canvas.
				if ((uploadResult = uploader.getResult()) != null)
				{										
					showResultForm(3);																							
				}										
			}
			break;
			default:
			break;
		} // end switch(gameState)
  	
		// The two differ only when g was switched to the back buffer, and then the finished frame
		// is copied to the screen.
		if (!currentGraphics.equals(g))
			currentGraphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);	
	}

	/**
	 * Only handles keys during play. A direction key stops movement or banking, and while enemy
	 * fire is pending it marks the key as held long if it was held longer than LONG_PRESS_MS. For
	 * example, pressed at 1000 ms and released at 1600 ms gives 600 > 500, so the flag is set; a
	 * shorter press only resets the timestamp.
	 */
	protected void keyReleased(int keyCode) 
	{
		switch (gameState)
		{
			case STATE_11:
				switch (keyCode)
				{
					case KEY_2:
					case KEY_UP:
						moving = false;
						if (bombing) 
						{
							if (currentTimeMillis() - key2Time > LONG_PRESS_MS) 
								key2Long=true;
							else 			
								key2Time = currentTimeMillis();	
						}	
						if (shooting) 
						{
							if (currentTimeMillis() - key2Time > LONG_PRESS_MS) 
								key2Long=true;
							else 			
								key2Time = currentTimeMillis();
						}
					break;
					case KEY_8:	
					case KEY_DOWN:
						moving = false;
						if (bombing) 
						{
							if (currentTimeMillis() - key8Time > LONG_PRESS_MS) 
								key8Long=true;
							else 			
								key8Time = currentTimeMillis();	
						}	
						if (shooting) 
						{
							if (currentTimeMillis() - key8Time > LONG_PRESS_MS) 
								key8Long=true;
							else 			
								key8Time = currentTimeMillis();
						}
					break; 
					// Letting go of KEY_1 stops the guns, so gunfire and hit checks run only while
					// the key is held.
					case KEY_1:
            			gunFiring = false;
					break; 
					case KEY_4:
					case KEY_LEFT:
						scrolling = false;
						// Frame 1 is the level plane. A press sets 2 for left and 0 for right, and
						// drawPanel uses the frame to pick the bank icon.
						bankFrame = 1;

						if (bombing) 
						{
							if (currentTimeMillis() - key4Time > LONG_PRESS_MS) 
								key4Long=true;
							else 			
								key4Time = currentTimeMillis();	
						}	
						if (shooting) 
						{
							if (currentTimeMillis() - key4Time > LONG_PRESS_MS) 
								key4Long=true;
							else 			
								key4Time = currentTimeMillis();
						}
					break;
					case KEY_6:
					case KEY_RIGHT:
						scrolling = false;
						bankFrame = 1;

						if (bombing) 
						{
							if (currentTimeMillis() - key6Time > LONG_PRESS_MS) 
								key6Long=true;
							else 			
								key6Time = currentTimeMillis();	
						}	
						if (shooting) 
						{
							if (currentTimeMillis() - key6Time > LONG_PRESS_MS) 
								key6Long=true;
							else 			
								key6Time = currentTimeMillis();
						}
					break;
					case KEY_7:
					case KEY_9:
						// Either throttle key stops the change; updateSpeed keeps the speed
						// reached.
						throttling = false;
					break; 
					default: 
					break; 
				}
			break;
			default:
			break;
		}	
	}


	/**
	 * Lets a key skip the logo and loading screens. During play it turns key presses into
	 * movement, throttle, gun and bomb flags that the next paint uses. On result screens the left
	 * soft key moves on through the level, ranking and menu states.
	 */
	protected void keyPressed(int keyCode) {
		switch (gameState) {	  
			case STATE_0: // enter title screen
				frameStart = 0; 
				timing = true; 
				elapsedTicks = 0; 
				lastTick = 0;
				logoImage = null;
				System.gc();
				gameState = STATE_1;
			break;
			// Does what the timed STATE_1 ending does, so STATE_2 still gets its phaseStart and
			// the launch sound plays.
			case STATE_1:
				loadingImage = null;
				System.gc();
				phaseStart = currentTimeMillis();
				playLaunch();
				gameState = STATE_2;
			break;
			case STATE_11:
				switch (keyCode)
				{
					case KEY_1:
						gunFiring = true;
					break;
					case KEY_7:
						throttling = true;
						throttleDir = 0;
					break;
					case KEY_9:
						throttling = true;
						throttleDir = 1;
					break;
					// The right soft key pauses, and pressing it again in STATE_12 resumes. The
					// left soft key opens the options menu and frees panelImage, which option 0
					// loads again.
					case KEY_SOFT_RIGHT:
						gameState = STATE_12;	
					break;
					case KEY_SOFT_LEFT:
						optionSel = 0;
						panelImage = null;
						System.gc();
						gameState = STATE_10;
					break; 
					case KEY_2:
					case KEY_UP:
						// Press times are kept only while enemy fire is pending, because
						// keyReleased uses them for dodges and nothing else.
						moving = true; moveDir = 0;
						if (bombing || shooting) 
							key2Time = currentTimeMillis();
					break;
					case KEY_8:	
					case KEY_DOWN:
						moving = true;
						moveDir = 1;
						if (bombing || shooting) 
							key8Time = currentTimeMillis();
					break; 
					case KEY_4:
					case KEY_LEFT:
						scrolling = true; bankFrame = 2;
						scrollDir = 0;
						if (bombing || shooting) 
							key4Time = currentTimeMillis();
					break;
					case KEY_6:
					case KEY_RIGHT:
						scrolling = true; bankFrame = 0;
						scrollDir = 1;
						if (bombing || shooting) 
							key6Time = currentTimeMillis();
					break;
					// The first press locks the target under the crosshair through checkBombLock.
					// A later press, made while no bomb animation is running, launches a bomb and
					// uses one up. Nothing happens with no bombs left.
					case KEY_3:
						if (bombs > 0) 
						{
							if (!targetLocked) 
								checkBombLock();	
							else if (!bombDropping)
							{
								bombDropping = true;
								bombTimer = currentTimeMillis();
								bombFrame = 0;
								bombs--;
							} 					
						}				
					break;
					default:	
					break;
				}
			break;
			case STATE_12: // paused
				if (keyCode == KEY_SOFT_RIGHT)
					gameState = STATE_11;
			break;
			case STATE_13:

				if(keyCode==KEY_SOFT_LEFT) 
				{
					overImage = null;
					System.gc();
					returnToMain = true;
					// After game over, playMode 0 and 2 go to their score screens, with planeImage
					// reloaded because releaseImages cleared it. playMode 1 goes straight back to
					// the level list, skipping the ranking.
					if (playMode == 0)
					{
						planeImage = loadImage(planeImage, "plane");
						gameState = STATE_26;
					}
					else if (playMode == 2)
					{
						planeImage = loadImage(planeImage, "plane");
						gameState = STATE_27;
					}
					else if (playMode == 1)
					{
						gameState = STATE_24;
					}
				}
			break;
			case STATE_19:
				if (keyCode == KEY_SOFT_RIGHT)
					gameState = STATE_6;
			break;
			case STATE_20: 
				if (keyCode == KEY_SOFT_LEFT) 
				{
					releaseLevelImages();
					switch (playMode)
					{				
						case 0:
							// In playMode 0 a score high enough for promotion goes to the stats
							// screen first, and its key press moves the level on. Otherwise the
							// level moves on here, and after level 8 the ending is shown.
							promoted = checkDifficulty();
							if (promoted)
								gameState = STATE_21;
							else
							{
								if (level != 8)
								{
									level += 1;

									try
									{
										recordStore = RecordStore.openRecordStore("", false);

										if (recordStore!=null)
										{
											// After the increment, level - 1 is the level just
											// cleared: clearing 3 sets level to 4 and saves 3 if
											// that is higher.
											if (level - 1 > bestLevel)
											{
												bestLevel = (byte)(level - 1);
												setRecord(3, (new Byte(bestLevel)).toString());
											}
										}
										recordStore.closeRecordStore();
										recordStore = null;
									}
									catch(Exception e)
									{
									}
									resetLevel();
									gameState = STATE_23;
								}
								else
								{
									maxLevelReached = true;
									gameState = STATE_22;
								}
							}
						break;
						case 1:
							gameState = STATE_24;
						break;
						default:
						break;
					}// end switch(playMode)
				} // end softleft
			break;
			case STATE_21: 
				if (keyCode == KEY_SOFT_LEFT) 
				{
					promoted = false;
					if (level != 8)
					{
						level++; // goto next level
						resetLevel();
						gameState = STATE_23;
					}
					else
					{
						maxLevelReached = true;
						gameState = STATE_22;
					}
				}
			break;
			case STATE_26:
			case STATE_27:
				if(keyCode == KEY_SOFT_LEFT) 
				{
					// Chooses the ranking record: 1 for playMode 0, 2 for playMode 2.
					int order = 1;
					if (playMode == 0)
					{
						order = 1;
					}
					else if (playMode == 2)
					{
						order = 2;
					}
					
					// A score that makes the table goes to the mode menu for name entry or upload.
					// Otherwise only the best level is saved and the main menu comes back.
					if (updateRanking(order))
					{
						gameState = STATE_30;
					}
					else
					{
						try
						{
							recordStore = RecordStore.openRecordStore("", false);

							if (recordStore!=null)
							{
								if (playMode == 0 && level - 1 > bestLevel)
								{
									bestLevel = (byte)(level - 1);
									setRecord(3, (new Byte(bestLevel)).toString());
								}
							}

							recordStore.closeRecordStore();
							recordStore = null;
						}
						catch(Exception e)
						{
						}
						gameState = STATE_3;
					}
				}
			break;
			default:
			break;
		}
	}
	
	protected long currentTimeMillis()
	{
		return System.currentTimeMillis();
	}

	/** * Clears the screen with the given color. * 
	 * @param color the color to clear the screen * 
	 */
	private void clearScreen(Graphics g, int color)
	{
		// The clip is widened to the whole screen first, so the fill is not cut off by a clip set
		// earlier.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(color);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}


	/**
	 * Draws the w-by-h region at (srcX, srcY) of a strip image at (dstX, dstY). It clips to the
	 * destination and shifts the whole image back by the source offset: digit 3 of a 4-pixel-wide
	 * strip has srcX 12, so the image is drawn at dstX - 12 and its column 12 lands on dstX. The
	 * clip is then reset to the full screen.
	 */
	public void drawSprite(Graphics g, int dstX, int dstY, Image img, int srcX, int srcY, int w, int h)
	{
		g.setClip(dstX, dstY, w, h);
		g.drawImage(img, dstX - srcX, dstY - srcY, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, screenWidth, screenHeight);
	}
	
	/**
	 * The sound methods all go through playSound, so the sound setting applies to each of them.
	 */
	public void playLaunch() 
	{
		playSound(new byte[] { });
	}



	public void playHit() 
	{
		playSound(new byte[] { });
	}



	public void playBoom() 
	{
		playSound(new byte[] { });
	}

  	public void playAlarm() 
	{
		playSound(new byte[] { });
	}


    /**
     * Makes a new SoundPlayer for each sound and plays only when sound is on. Both references are
     * then dropped and the collector is run.
     */
    public void playSound(byte[] track)
	{
        SoundPlayer player = new SoundPlayer();
        if(soundEnabled) 
			player.play(0, track, 1);
        player = null;
		track = null;
        System.gc();
    }
    
    
	/**
	 * Opens the store without creating it. Only RecordStoreNotFoundException gives false; any
	 * other failure still reports that the store exists. The recordStore field is left holding the
	 * closed store.
	 */
	public boolean recordStoreExists(String recordName)
	{
		boolean exist=true;
		
		try
		{
			recordStore=RecordStore.openRecordStore(recordName,false);
			recordStore.closeRecordStore();
		}
		catch(RecordStoreNotFoundException rse)
		{
			exist=false;
		}
		catch(Exception e)
		{
		}
		
		return exist;
	}
	
	
	public void addRecord(String record)
	{
		// getBytes uses the platform's default encoding. Names are limited to ASCII letters,
		// digits and underscore, so each 10-character entry stays 10 bytes.
		byte[] rec=record.getBytes();
		
		try
		{
			recordStore.addRecord(rec,0,rec.length);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		} 	
	}	
	
	
	/**
	 * Overwrites the record with the given id in the store that is open now. Failures are printed
	 * and ignored.
	 */
	public void setRecord(int index, String record)
	{
		byte[] rec=record.getBytes();
		
		try
		{
			recordStore.setRecord(index,rec,0,rec.length);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		} 	
	}	
	

	/**
	 * Reads one record from the open store. Ids 1 and 2 are split into six 10-character entries of
	 * rankingEntries; id 3 sets bestLevel from its first character. Any exception is ignored,
	 * which leaves the new array empty or partly filled.
	 */
	public void loadRecord(int index)
	 {
		 if (rankingEntries != null)
		 {
			rankingEntries=null;
		}
		String recordData = "";
		// rankingEntries is given six slots here, which matches the six places in each ranking
		// record.
		rankingEntries=new String[6];
		
		try 
		{
			recordData = new String(recordStore.getRecord(index));

			if (index != 3)
			{
				for (int count = 0; count<6; count++)
				{
					rankingEntries[count]=recordData.substring(10*count, 10*count+10);
				}
			}
			else if (index == 3)
			{
				bestLevel = Byte.parseByte(recordData.substring(0, 1));
			}
		}
		catch (Exception e) 
		{
		}
	}


	// Loads the ranking table and, if the current score beats the lowest entry,
	// shifts the lower entries down and inserts the score at insertSlot.
	public boolean updateRanking(int order) 
	{
		boolean ranked = false;

		try
		{
			recordStore = RecordStore.openRecordStore("", true);

			if (recordStore!=null)
			{
				// Loads the table for this mode into rankingEntries before it is split below.
				loadRecord(order);
			}

			recordStore.closeRecordStore();
			System.gc();
		}
		catch(Exception e)
		{// 输出错误信息
			e.printStackTrace();
		}
		
		rankingScores=null;
		rankingNames=null;
		System.gc();

		// Unchanged copies of the scores and names, so the shift below reads the old order while
		// it overwrites the new one.
		String[] temp1=new String[6];
		String[] temp2=new String[6];

		rankingScores=new String[rankingEntries.length];
		rankingNames=new String[rankingEntries.length];

		for (int j = 0; j < rankingEntries.length; j++)
		{
			rankingScores[j] = rankingEntries[j].substring(0,3);
			temp1[j]=rankingScores[j];
			rankingNames[j] = rankingEntries[j].substring(3,10);
			temp2[j]=rankingNames[j];
		}

		// The comparison is strict, so a score equal to the lowest entry does not get a place.
		int lowValue = Integer.parseInt(rankingScores[rankingEntries.length - 1]);

		if (score > lowValue) 
		{ 
			ranked = true;
			// insertSlot is the first place whose score is beaten. For the table
			// 090,070,050,030,020,010 and a score of 60, that is slot 2; the old entries 2..4 move
			// down to 3..5 and 010 drops off.
			for (int j = 0; j < rankingEntries.length; j++)
			{
				if ( (score > Integer.parseInt(rankingScores[j])))
				{
					insertSlot = j;
					break;
				}	
			}	
			for (int j = insertSlot + 1; j < rankingEntries.length; j++)
			{
				rankingScores[j] = temp1[j - 1];
				rankingNames[j] = temp2[j - 1];
			}
			// Pads one- and two-digit scores to three characters, so 7 becomes "007" and 42
			// becomes "042". The name for insertSlot is filled in later from nameForm.
			String scoreText = Integer.toString(score);			
			if (scoreText.length() == 1)
				scoreText = "00" + scoreText;
			else if (scoreText.length() == 2)
				scoreText = "0" + scoreText;
			rankingScores[insertSlot] = scoreText;								
			return ranked;
		}
		return ranked;
	}	

	public void vibrate() 
	{
		try 
		{
		// Runs the vibra for 500 ms. Exceptions are ignored, so a device without a vibra plays
		// silently.
		if (vibrateEnabled) DeviceControl.startVibra(20,500);
		} 
		catch (Exception e) 
		{
		}
	}

	/**
	 * Nothing is cleared first, so the red text is drawn over whatever is already there, normally
	 * the last game frame.
	 */
	public void drawPause(Graphics g)
	{
		g.setColor(RED);
		g.drawString("", (screenWidth - g.getFont().stringWidth(""))/2, (screenHeight - g.getFont().getHeight())/2, 0);
	}

	/**
	 * 绘制LOGO用的画面
	 */
	private void drawLogo(Graphics g)
	{
		// The logo is loaded on the first paint and kept until STATE_0 ends and clears the field.
		if (logoImage==null)
		{

			try
			{
				logoImage=Image.createImage("/images/" + "logo" + ".png");
			}
			catch(Exception e)
			{
				;
			}
		}

		g.drawImage(logoImage, 0, 0, Graphics.LEFT | Graphics.TOP);	
	}

	/**
	 * Same lazy pattern as the logo; STATE_1 clears the image when it hands over.
	 */
	public void drawLoading(Graphics g)
	{
		if (loadingImage == null)
			try
			{
				loadingImage=Image.createImage("/images/" + "qq" + ".png");
			}
			catch(Exception e)
			{
				;
			}

		g.drawImage(loadingImage, 0, 0, Graphics.LEFT | Graphics.TOP);	
	}

	
	private void drawStartScreen(Graphics g)
	{

		// Loaded on first use; STATE_2 clears it after its 2000 ms.
		if (startImage == null)
		{
			try
			{
				startImage=Image.createImage("/images/" + "start" + ".png");
			}
			catch(Exception e)
			{
				;
			}
		}

		g.drawImage(startImage, 0, 0, Graphics.LEFT | Graphics.TOP);	
	}


	/**
	 * Returns the image it was given when that is not null, so repeated calls cost nothing.
	 * Otherwise it loads /images/<name>.png and returns null if that fails. Callers assign the
	 * result back to their field.
	 */
	public Image loadImage(Image image, String imageName)
	{
		if (image == null)
		{
			try
			{
				image = Image.createImage("/images/" + imageName + ".png");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		return image;
	}
	
	/**
	 * Gives a number from 0 to value - 1: the remainder of nextInt can be negative (-17 % 10 =
	 * -7), and abs makes it 7. value must be positive, because 0 throws ArithmeticException.
	 */
	public int randomInt(int value)
	{
		return abs(random.nextInt() % value);
	}
	
	/**
	 * The argument is always a remainder smaller than value, so Integer.MIN_VALUE never reaches
	 * it.
	 */
	private int abs(int number)
	{
		if (number < 0)
		{
			number = -1 * number;
		}

		return number;
	}

	   /**

     * 各命令事件处理代码写在这里

     */

	public void commandAction(Command c, Displayable d)
	{
		// Each branch handles one Displayable. It records the choice, sets the next gameState,
		// drops the Displayable, makes the canvas current again and repaints, and paint then
		// builds the next screen.
		if (d == mainMenu && c == List.SELECT_COMMAND)
		{
			mainSel = (byte)mainMenu.getSelectedIndex();
			switch(mainSel)
			{
			case 0: gameState = STATE_14; break; // * start game
			case 1: gameState = STATE_4; break; // * effects 
			case 2: gameState = STATE_5; break; // * help 
			case 3: gameState = STATE_6; break; // * rankings
			case 4: gameState = STATE_15; break; // * credits 
			case 5: TemplateMIDlet.quit(); break;
			default: break;
			}

			mainMenu = null;
			System.gc();
			display.setCurrent(this);

			repaint();
			return;
		}

		if (d == playMenu)
		{
			if (c == List.SELECT_COMMAND)
			{
				playMode = (byte)playMenu.getSelectedIndex();
				switch(playMode)
				{
					case 0: 
						level = 1; score = 0; difficulty = 0;
						// difficulty was just set to 0, so this always gives 20 bombs here.
						if (difficulty == 0) 
							bombs = 20;
						else if (difficulty == 1) 
							bombs = 40; 
						else if (difficulty == 2) 
							bombs = 60; 
						resetLevel();
						gameState = STATE_23;
					break;
					case 1: 
						// With no level cleared the mission list would be empty, so the play menu
						// is shown again.
						if (bestLevel == 0)
							gameState = STATE_14;
						else
							gameState = STATE_24; // * to mission list 
					break;
					case 2:
						// ammo is set to 0 after resetLevel, which would have given level 4 five
						// minutes. Images are loaded here and play starts at once, without the
						// mission form. elapsedTicks is set to now so the first spawn waits a full
						// interval.
						level = 4; difficulty = 0; resetLevel(); ammo = 0;
						score = 0; bombs = 20;
						releaseLevelImages();
						loadLevelImages();
						loadLevelSprites();
						elapsedTicks = currentTimeMillis();
						gameState = STATE_11;
					break;
					default:
					break;
				}
			}
			else if (c == backCmd)
			{
				gameState = STATE_3;
			}
			playMenu = null;
			System.gc();
			display.setCurrent(this);

			repaint();
		}
		else if (d == missionForm && c == confirmCmd)
		{
			// Images are reloaded for the chosen level, after the old level's backgrounds and
			// enemies have been freed, because loadImage would keep any that are still set.
			switch (playMode)
			{
				case 0: 
				case 1: 
				case 2:
					releaseLevelImages();
					loadLevelImages();
					loadLevelSprites();
				break;
				default:
				break;
			}
			// Every play timer restarts now, so the time spent on the menus and the mission text
			// does not count against fuel, the clock, the animations or spawning.
			phaseStart = currentTimeMillis();
			for (int count = 0; count < 6; count++) 
				starTimes[count] = currentTimeMillis();
			fuelTimer = lastTick = currentTimeMillis();
			elapsedTicks = currentTimeMillis();
			gameState = STATE_11;

			missionForm = null;
			System.gc();
			display.setCurrent(this);

			repaint();
		}

		else if(d==this.optionsMenu && c==List.SELECT_COMMAND)	//设置选项
		{
			optionSel = (byte)optionsMenu.getSelectedIndex();
			switch(optionSel)
			{
				case 0: // resume the game
					// Brings back the panel image that was freed when the options menu opened.
					panelImage = loadImage(panelImage, "panel");
					gameState = STATE_11;
				break;
				case 1:
					returnToMain = false;
					gameState = STATE_4;
				break;
				case 2: 
					returnToMain = false;
					gameState = STATE_5;
				break;
				case 3: // back to the main menu
					returnToMain = true;
					// * make sure the saved level is updated after quiting mid game
					if (playMode == 0)
					{
						try
						{
							recordStore = RecordStore.openRecordStore("", false);

							if (recordStore!=null)
							{
								if (level - 1 > bestLevel)
								{
									bestLevel = (byte)(level - 1);
									setRecord(3, (new Byte(bestLevel)).toString());
								}
							}

							recordStore.closeRecordStore();
							recordStore = null;
						}
						catch(Exception e)
						{
						}
					}
					gameState = STATE_3;
				break;	
				case 4:
					TemplateMIDlet.quit();
				break;
				default:
				break;
			}
			optionsMenu = null;
			System.gc();
			display.setCurrent(this);

			repaint();
			return;
		}
		else if (d==this.effectsMenu) 
		{  
			if (c==List.SELECT_COMMAND)
			{
				// Entries 0 to 3 turn sound on or off and vibration on or off. Both the selection
				// and the back command return.
				effectsSel = (byte )effectsMenu.getSelectedIndex();
				switch(effectsSel)
				{
					case 0: soundEnabled = true; break;
					case 1: soundEnabled = false; break;
					case 2: vibrateEnabled = true; break;
					case 3: vibrateEnabled = false; break;
					default: break;
				}			
			}
			else if (c==effectsCmd)
			{
			}

			if (returnToMain)
			{
				gameState = STATE_3;
			}
			else
			{
				gameState = STATE_10;
			}

			effectsMenu = null; 
			System.gc(); 
			display.setCurrent(this);

			repaint();
		}
		else if(d==this.helpMenu) 
		{
			if (c==List.SELECT_COMMAND)
			{
				helpSel= (byte)helpMenu.getSelectedIndex();
				switch(helpSel)
				{		
					case 0: gameState = STATE_7; break; // * story
					case 1: gameState = STATE_8; break; // * intell
					case 2: gameState = STATE_9; break; // * controls
					case 3: gameState = STATE_18; break;
					default: break;
				}
			}
			else if (c==okCmd) 
			{
				if (returnToMain)
				{
					gameState = STATE_3;
				}
				else
				{
					gameState = STATE_10;
				}
			}

			helpMenu=null;
			System.gc();
			display.setCurrent(this);

			repaint();
		}
		else if (d==storyForm|| d==intelForm || d==controlsForm || d==infoForm)
		{
			// okCmd is rebuilt every time one of these forms is painted, so it is always the
			// command of the form now on screen.
			if (c==okCmd)
			{
				gameState = STATE_5;
			}

			storyForm=null;
			intelForm=null;
			controlsForm=null;
			infoForm=null;
			System.gc();
			display.setCurrent(this);

			repaint();
		}
		else if(d==creditsForm && c==creditsCmd)
		{
			gameState = STATE_3;
			creditsForm = null;
			System.gc();
			display.setCurrent(this);

			repaint();
		}
		else if(d==this.slotMenu)
		{
			if (c==List.SELECT_COMMAND)
			{
				slotSel = (byte)slotMenu.getSelectedIndex();			
				try
				{
					recordStore = RecordStore.openRecordStore("", true);

					if (recordStore!=null)
					{
						// slotSel 0 or 1 chooses ranking record 1 or 2; the split arrays are then
						// filled for drawRankingScreen.
						loadRecord(slotSel + 1);
					}

					for (int count = 0; count < rankingEntries.length; count++)
					{
						rankingScores[count] = rankingEntries[count].substring(0,3);
						rankingNames[count] = rankingEntries[count].substring(3,10);
					}

					recordStore.closeRecordStore();
					System.gc();
				}
				catch(Exception e)
				{// 输出错误信息
					e.printStackTrace();
				}

				gameState = STATE_19;
			}
			else if (c==slotBackCmd)
			{
				gameState = STATE_3;
			}

			slotMenu=null;
			System.gc();
			display.setCurrent(this);
			repaint();
		}
		else if (d==levelMenu)
		{
			if (c==List.SELECT_COMMAND)
			{
				levelSel = (byte)levelMenu.getSelectedIndex();
				// (remember that levels are numbered starting at zero)
				level = (byte)(levelSel + 1); 
				if (level < 4) 
				{
					difficulty = 0; bombs = 20;
				}
				else if (level < 7)
				{
					difficulty = 1; bombs = 40;
				}
				else
				{
					difficulty = 2; bombs = 60;
				}
				resetLevel();
				score = 0;
				gameState = STATE_23;	
			}
			else if (c==levelCmd)
			{
				gameState = STATE_14;
			}
			levelMenu=null;
			System.gc();
			display.setCurrent(this);
			repaint();
		}
		else if(d==endingForm && c==endingCmd)
		{
			if (playMode != 1)
			{
				int order = 1;
				if (playMode == 0)
				{
					order = 1;
				}
				else if (playMode == 2)
				{
					order = 2;
				}
				
				if (updateRanking(order))
				{
					gameState = STATE_30;
				}
				else
				{
					try
					{
						recordStore = RecordStore.openRecordStore("", false);

						if (recordStore!=null)
						{
							// The ending is reached only after the last level, so the best level
							// is set to 8.
							bestLevel = 8;
							setRecord(3, (new Byte(bestLevel)).toString());
						}

						recordStore.closeRecordStore();
						recordStore = null;
					}
					catch(Exception e)
					{
					}
					returnToMain = true;
					gameState = STATE_3;		
				}
			}								
			display.setCurrent(this);
				
			repaint();
		}
		else if (d == modeMenu)
		{
			if (c == List.SELECT_COMMAND)
			{
				modeSel = (byte)modeMenu.getSelectedIndex();
				
				// Both choices open the name form; modeSel decides whether it has a password field
				// and how confirm is handled.
				switch (modeSel)
				{
					case 0:
						gameState = STATE_25;
						break;
					case 1:
						gameState = STATE_25;
						break;
					default:
						break;
				}
			}
			else if (c == modeCmd)
			{
				gameState = STATE_3;
			}
			
			modeMenu = null;
			display.setCurrent(this);
			repaint();
		}
		else if (d == uploadForm && c == uploadCmd)
		{
			uploadForm = null;
			uploadCmd = null;
			System.gc();
			
			// In local mode the OK after a rule message returns to name entry. In upload mode it
			// goes to the main menu after success and back to the mode menu after a failure.
			if (modeSel == 0)
			{
				gameState = STATE_25;
			}
			else if (modeSel == 1)
			{
				if (!uploadFailed)
				{
					returnToMain = true;			
					gameState = STATE_3;
				}
				else
				{
					gameState = STATE_30;
				}
			}
			
			display.setCurrent(this);
			repaint();
		}
		else if (d==nameForm) //ranking input panel
		{
			boolean invalid = false;
			if (c==confirmCmd)
			{
				if (modeSel == 0)
				{
					// Local names may be 0 to 6 characters of a-z, A-Z, 0-9 or underscore; any
					// other character marks the entry invalid and shows rule message 1.
					nameInput=((TextField)nameForm.get(0)).getString();
					if (nameInput.length() >= 0 && nameInput.length() <= 6)
					{
						char[] arrayInput = nameInput.toCharArray();
						
						for (int search = 0; search < arrayInput.length; search++)
						{												
							if ( ((arrayInput[search] >= 'a' && arrayInput[search] <= 'z') || (arrayInput[search] == '_')) || (arrayInput[search] >= 'A' && arrayInput[search] <= 'Z') || (arrayInput[search] >= '0' && arrayInput[search] <= '9'))
							{													
								invalid = false;													
							}											
							else
							{
								invalid = true;
								break;
							}
						}
					}	
					else
					{
						invalid = true;
					}
					
					if (!invalid)
					{
						// pad the name to seven characters
						if (nameInput.length() >= 6)
						{
							nameInput = nameInput.substring(0, 6);
							nameInput = nameInput + " ";
						}
						else if (nameInput.length() == 0)
						{
							nameInput = nameInput + "       ";
						}
						else if (nameInput.length() == 1)
						{
							nameInput = nameInput + "      ";
						}
						else if (nameInput.length() == 2)
						{
							nameInput = nameInput + "     ";
						}
						else if (nameInput.length() == 3)
						{
							nameInput = nameInput + "    ";
						}
						else if (nameInput.length() == 4)
						{
							nameInput = nameInput + "   ";
						}
						else if (nameInput.length() == 5)
						{
							nameInput = nameInput + "  ";
						}
						else if (nameInput.length() == 6)
						{
							nameInput = nameInput + " ";
						}
						
						// The name goes into the place updateRanking chose, and STATE_28 writes
						// the table.
						rankingNames[insertSlot] = nameInput;
						
						saveTime = currentTimeMillis();
						storeIdle = true;
						gameState = STATE_28;

						display.setCurrent(this);
						repaint();
					}
					else
					{
						showResultForm(1);	
					}
				}
				else
				{
					nameInput=((TextField)nameForm.get(0)).getString();
					userName = nameInput;
					passwordInput=((TextField)nameForm.get(1)).getString();
					password = passwordInput;
					// Upload names must be 5 to 10 characters from the same alphabet. Passwords
					// must be 6 to 8 characters, all digits as RankingUploader.isDigits judges
					// them.
					if (userName.length() >= 5 && userName.length() <= 10)
					{
						char[] arrayInput = userName.toCharArray();

						for (int search = 0; search < arrayInput.length; search++)
						{												
							if ( ((arrayInput[search] >= 'a' && arrayInput[search] <= 'z') || (arrayInput[search] == '_')) || (arrayInput[search] >= 'A' && arrayInput[search] <= 'Z') || (arrayInput[search] >= '0' && arrayInput[search] <= '9'))
							{													
								invalid = false;													
							}											
							else
							{
								invalid = true;
								break;
							}
						}
					}
					else
					{
						invalid = true;
					}

					if (!invalid)
					{
						if (password.length() < 6 || password.length() > 8 || !RankingUploader.isDigits(password))
						{	
							uploadFailed = true;
							showResultForm(2);
						}
						else
						{
							gameState = STATE_29;														

							display.setCurrent(this);
							repaint();
						}
					}
					else
					{
						uploadFailed = true;
						showResultForm(1);	
					}				
				}		
			}
			else if(c==cancelCmd)
			{
				if (modeSel == 0)
				{
					// Cancelling in local mode still saves the score, under a name of seven
					// spaces.
					nameInput="       ";
					rankingNames[insertSlot] = nameInput;
					
					saveTime = currentTimeMillis();
					storeIdle = true;
					gameState = STATE_28;
					
					display.setCurrent(this);
						
					repaint();
				}
				else
				{
					showResultForm(1);	
				}
			}
		}
	}


	/**
	 * Loads the HUD, panel, plane and effect images for play; each is loaded only if its field is
	 * null. panelIcon shares the image the constructor loaded.
	 */
	public void loadLevelImages()
	{
		crosshairImage = loadImage(crosshairImage, "");
		bulletImage = loadImage(bulletImage, "");
		unusedImageD = loadImage(unusedImageD, "");
		bombImage = loadImage(bombImage, "");
		countDigitImage = loadImage(countDigitImage, "");
		numeralImage = loadImage(numeralImage, "nume");
		fuelBarImage = loadImage(fuelBarImage, "");
		panelImage = loadImage(panelImage, "panel");
		panelhImage = loadImage(panelhImage, "panelh");
		panelOImage = loadImage(panelOImage, "panelo");
		panelIcon = panelpImage;
		panelsImage = loadImage(panelsImage, "panels");
		planeImage = loadImage(planeImage, "plane");
		explodeImage = loadImage(explodeImage, "explode");
		pointImage = loadImage(pointImage, "point");
		frameImage = loadImage(frameImage, "frame");
	}


	/**
	 * Frees the play images except frameImage and panelpImage. planeImage is cleared too, which is
	 * why the game-over key reloads it before the score screens.
	 */
	public void releaseImages()
	{
		crosshairImage = null;
		bulletImage = null;
		unusedImageD = null;
		bombImage = null;
		countDigitImage = null;
		numeralImage = null;
		fuelBarImage = null;
		panelImage = null;
		panelhImage = null;
		panelOImage = null;
		panelIcon = null;
		panelsImage = null;
		planeImage = null;
		explodeImage = null;
		pointImage = null;

		System.gc();
	}


	/**
	 * Loads the background images and enemy sprites for the level. Enemy slots used: 0..4 on
	 * levels 1 to 3, 5..9 on levels 6 to 8, 10..14 on levels 3 to 6, and 15 and 16 on levels 4, 7
	 * and 8. For a level outside 1..8 enemyImages stays null.
	 */
	public void loadLevelSprites()
	{
		if (enemyImages != null) 
		{
			enemyImages = null;
			System.gc();
		}

		enemyBImage = loadImage(enemyBImage, "enemyb");

		// Backgrounds already loaded are kept by loadImage, so callers run releaseLevelImages
		// first to change them.
		switch (level)
		{
			case 1: 
				cloudImage = loadImage(cloudImage, "cloud2");
				cloudAltImage = loadImage(cloudAltImage, "cloud3");
				spaceImage = loadImage(spaceImage, "space2");
				seaImage = loadImage(seaImage, "sspace2");

			// The enemy sprites here are the resources named 1 to 5.
			enemyImages = new Image[5];
			for (int count = 0; count < 5; count++)
				enemyImages[count] = loadImage(enemyImages[count], "" + (count + 1));
			break;
			case 2: 
				cloudImage = loadImage(cloudImage, "cloud1");
				spaceImage = loadImage(spaceImage, "space1");
				seaImage = loadImage(seaImage, "sspace1");
				starImage = loadImage(starImage, "star");
			enemyImages = new Image[5];
			for (int count = 0; count < 5; count++)
				enemyImages[count] = loadImage(enemyImages[count], "" + (count + 1));
			break; 
			case 3: 
				cloudImage = loadImage(cloudImage, "cloud2");
				cloudAltImage = loadImage(cloudAltImage, "cloud3");
				spaceImage = loadImage(spaceImage, "space2");
				seaImage = loadImage(seaImage, "sspace2");
			enemyImages = new Image[15];
			enemyImages[0] = loadImage(enemyImages[0], "");
			enemyImages[1] = loadImage(enemyImages[1], "");
			enemyImages[2] = loadImage(enemyImages[2], "");
			enemyImages[3] = loadImage(enemyImages[3], "");
			enemyImages[4] = loadImage(enemyImages[4], "");
				enemyImages[10] = loadImage(enemyImages[10], "");
				enemyImages[11] = loadImage(enemyImages[11], "");
				enemyImages[12] = loadImage(enemyImages[12], "");
				enemyImages[13] = loadImage(enemyImages[13], "");
				enemyImages[14] = loadImage(enemyImages[14], "");
			break; 
			case 4: 
				cloudImage = loadImage(cloudImage, "ocean");
				cloudAltImage = loadImage(cloudAltImage, "cloud3");
				spaceImage = loadImage(spaceImage, "space2");
				seaImage = loadImage(seaImage, "socean");
			enemyImages = new Image[17];
				enemyImages[10] = loadImage(enemyImages[10], "");
				enemyImages[11] = loadImage(enemyImages[11], "");
				enemyImages[12] = loadImage(enemyImages[12], "");
				enemyImages[13] = loadImage(enemyImages[13], "");
				enemyImages[14] = loadImage(enemyImages[14], "");
				enemyImages[15] = loadImage(enemyImages[15], "galley");
			enemyImages[16] = loadImage(enemyImages[16], "emplace");
			break; 
			case 5: 
				cloudImage = loadImage(cloudImage, "cloud2");
				cloudAltImage = loadImage(cloudAltImage, "cloud3");
				spaceImage = loadImage(spaceImage, "space2");
				seaImage = loadImage(seaImage, "sspace2");
			enemyImages = new Image[15];
				for (int count = 10; count < 15; count++)
				enemyImages[count] = loadImage(enemyImages[count], "" + (count - 10 + 1));
			break; 
			case 6: 
				cloudImage = loadImage(cloudImage, "cloud1");
				spaceImage = loadImage(spaceImage, "space1");
				starImage = loadImage(starImage, "star");

				seaImage = loadImage(seaImage, "sspace1");
			enemyImages = new Image[15];
				enemyImages[5] = loadImage(enemyImages[5], "");
				enemyImages[6] = loadImage(enemyImages[6], "");
				enemyImages[7] = loadImage(enemyImages[7], "");
				enemyImages[8] = loadImage(enemyImages[8], "");
				enemyImages[9] = loadImage(enemyImages[9], "");
				enemyImages[10] = loadImage(enemyImages[10], "");
				enemyImages[11] = loadImage(enemyImages[11], "");
				enemyImages[12] = loadImage(enemyImages[12], "");
				enemyImages[13] = loadImage(enemyImages[13], "");
				enemyImages[14] = loadImage(enemyImages[14], "");
			break; 
			case 7: 
				cloudImage = loadImage(cloudImage, "ocean");
				cloudAltImage = loadImage(cloudAltImage, "cloud3");
				spaceImage = loadImage(spaceImage, "space2");
				seaImage = loadImage(seaImage, "socean");
			enemyImages = new Image[17];
				enemyImages[5] = loadImage(enemyImages[5], "");
				enemyImages[6] = loadImage(enemyImages[6], "");
				enemyImages[7] = loadImage(enemyImages[7], "");
				enemyImages[8] = loadImage(enemyImages[8], "");
				enemyImages[9] = loadImage(enemyImages[9], "");
				enemyImages[15] = loadImage(enemyImages[15], "galley");
			enemyImages[16] = loadImage(enemyImages[16], "emplace");
			break; 
			case 8: 
				cloudImage = loadImage(cloudImage, "ocean");
				cloudAltImage = loadImage(cloudAltImage, "cloud3");
				spaceImage = loadImage(spaceImage, "space2");
				seaImage = loadImage(seaImage, "socean");
			enemyImages = new Image[17];
				for (int count = 5; count < 10; count++)
				enemyImages[count] = loadImage(enemyImages[count], "" + (count - 5 + 1));
				enemyImages[15] = loadImage(enemyImages[15], "galley");
			enemyImages[16] = loadImage(enemyImages[16], "emplace");
			break; 
			default:
			break;
		}						 
	}


	/**
	 * Frees the background and enemy images. The HUD images loaded by loadLevelImages stay.
	 */
	public void releaseLevelImages()
	{
		cloudImage = null;
		cloudAltImage = null;
		spaceImage = null;
		seaImage = null;

		enemyImages = null;
		enemyBImage = null;
		unusedImageB = null;
		unusedImageC = null;

		starImage = null;
		System.gc();
	}

	/**
	 * For each active target it draws the body or removes a finished one, rolls and settles enemy
	 * gunfire, draws the lock marker, rolls and settles enemy missiles (not on level 1), and runs
	 * the player's bomb animation. After the loop it handles the player's guns, then draws the
	 * panel and HUD over everything.
	 */
	public void drawFrame(Graphics g)
	{
		drawBackground(g);
		Target t = null;
		for (int num = 0; num < activeTargets.size(); num++)
		{
			t = (Target)activeTargets.elementAt(num);

			if (t.deathStep != 4)
				t.drawBody(g);
			else
			{
				targetLocked = false;
				// The index is stepped back so that the element which moves into this slot is not
				// skipped.
				activeTargets.removeElementAt(num--);
			}

			if(t.direction < 5)
			{
				if (!shooting)
				{
					// Each target with posY at most 50 can open fire when no attack is pending: 5
					// in 300 per frame on level 1, level in 300 on other levels, so level 6 gives
					// 6/300.
					int randomB = randomInt(300);
		
					if (level == 1)		
					{
						if (randomB < 5 && t.posY <= 50 && !engaged)
						{
							engaged = true;
							shooting = true;
							t.attacking = true;
							shotStart = currentTimeMillis();
							System.out.println(" isshoting_1");
						}
					}
					else 
					{
						if (randomB < level && t.posY <= 50 && !engaged)
						{
							engaged = true;
							shooting = true;
							t.attacking = true;	
							shotStart = currentTimeMillis();
							System.out.println(" isshoting_2");
						}
					}
				}
				else 
				{
					if (t.attacking)
						t.drawShot(g);	
					
					// With no long press recorded, the shot lands after 2000 ms and costs 2
					// health. Any one long press counts as a dodge and clears the attack.
					if ((!key4Long && !key6Long && !key2Long && !key8Long))
					{
						if (currentTimeMillis() - shotStart > 2000) 
						{ 
							key2Long=false;
							key4Long=false;
							key6Long=false;
							key8Long=false;	
							System.out.println(" hit ");
							playHit();
							vibrate();
							// Health that would reach 0 or less ends the game and is left as it
							// is: at 4 it drops to 2 with gauge frame 1, at 2 the game is over.
							if ((health - 2) <=0)
								gameState = STATE_13;
							else
							{
								health -= 2;
								if (health > 12) gaugeFrame = 4;
								else if (health > 8) gaugeFrame =  3;
								else if (health > 4) gaugeFrame =  2;
								else gaugeFrame = 1;
							}
							shooting = false;
							engaged = false;
						} // end compare time    
					}
					else
					{
						// the player dodged the shot
						shooting = false;
						engaged = false;
						shotStart = 0;
						key2Long=false;
						key4Long=false;
						key6Long=false;
						key8Long=false;
						System.out.println(" escape ");
					}
				}
			}

			// lock marker on the target
			if (t.locked && targetLocked && !t.hit)
			{
				// Centres the 8x8 lock frame on the target, using the size table for its type.
				if(t.type == 0 ||t.type == 1 || t.type == 2)
				{
					g.drawImage(frameImage, t.posX + (Target.planeSizes[t.frame][0] - 8)/2, t.posY + (Target.planeSizes[t.frame][1] - 8)/2 ,Graphics.TOP | Graphics.LEFT);		
				}
				else if(t.type == 3)
				{
					g.drawImage(frameImage, t.posX + (Target.shipSizes[t.frame][0] - 8)/2, t.posY + (Target.shipSizes[t.frame][1] - 8)/2 ,Graphics.TOP | Graphics.LEFT);
				}
				else if(t.type == 4)
				{
					g.drawImage(frameImage, t.posX + (Target.boatSizes[t.frame][0] - 8)/2, t.posY + (Target.boatSizes[t.frame][1] - 8)/2 ,Graphics.TOP | Graphics.LEFT);
				}
			}

			if (level != 1)
			{
				if (!bombing)
				{
					// A missile is fired when the roll is exactly 10, a 1 in 300 chance per target
					// per frame, and only when no other attack is pending.
					int randomA = randomInt(300);
					if (randomA == 10 && !engaged) 
					{
						engaged = true;
						bombing = true;
						t.missileFired = true;	
						bombStart = currentTimeMillis();
					}
				}
				else
				{
					if(t.missileFired && t.direction < 5)
					{
						t.drawMissile(g);
					}

					// three long presses out of four dodge the missile
					if ((key4Long && key6Long && key8Long)||(key4Long && key6Long && key2Long ) || (key4Long && key2Long && key8Long)|| (key6Long && key2Long && key8Long))
					{
						bombing = false;
						engaged = false;
						bombStart = 0;

						key2Long=false;
						key4Long=false;
						key6Long=false;
						key8Long=false;
					}	
					else							
					{
						// A missile that is not dodged lands after 5000 ms and costs 4 health,
						// with the same game-over and gauge rules as gunfire.
						if (currentTimeMillis() - bombStart > 5000) 
						{ 
							key2Long=false;
							key4Long=false;
							key6Long=false;
							key8Long=false;	
							playHit();
							vibrate();
							if ((health - 4) <=0)
								gameState = STATE_13;
							else
							{
								health -= 4;
								if (health > 12) gaugeFrame = 4;
								else if (health > 8) gaugeFrame =  3;
								else if (health > 4) gaugeFrame =  2;
								else gaugeFrame = 1;
								bombing = false;
								engaged = false;
							}
						}// end compare time
					}// end release long
				}
			} // end level		

			// Only the locked target carries the bomb animation.
			if (bombDropping && t.locked)
			{
				drawBombAttack(g, t);
			}
		}
		if (gunFiring)
		{
			drawGunfire(g);	
			checkTargetHits();	
		}

		// control panel
		drawPanel(g);
		drawHud(g);
	}

	/**
	 * Clears the screen, then draws the 128-pixel-wide space image twice so it wraps. Java keeps
	 * the sign of %, so a positive offset of 200 draws at -56 and 72, and a negative offset of -30
	 * draws at -30 and 98. The level then decides between clouds and stars over the sea.
	 */
	public void drawBackground(Graphics g)
	{
		clearScreen(g, WHITE);

		// start the panning effects 
		if (scrollOffset >= 0)
		{
			g.drawImage(spaceImage, scrollOffset % 128 - 128, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(spaceImage, scrollOffset % 128, 0, Graphics.TOP | Graphics.LEFT);
		}	
		else
		{
			g.drawImage(spaceImage, scrollOffset % 128, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(spaceImage, 128 + scrollOffset % 128, 0, Graphics.TOP | Graphics.LEFT);
		}
		
		switch(level) 
		{				
			case 1:
			case 3:
			case 4:  
				drawClouds(g);
				break;
			case 2:
			case 6:
				for (int count = 0; count < starPaths.length; count++)
				{
					// Each star is skipped when it matches a random index from 0 to 3, which makes
					// the stars flicker.
					if (count != randomInt(4))
					{
						drawStar(g, count);		
					}
				}
				drawSea(g);
				break;
			case 5:
			case 7:
			case 8:
				drawClouds(g);
				break;
			default:
				break;
		}
	}

	/**
	 * When not scrolling, it draws cloudImage at seaLevel. While scrolling it draws seaImage at
	 * seaY, mirrored through DirectGraphics for direction 0, and moves scrollOffset 6 pixels each
	 * frame. That is the only place the background pan advances.
	 */
	public void drawSea(Graphics g)
	{
		if(!scrolling) 
		{
			g.drawImage(cloudImage, 0, seaLevel, Graphics.TOP | Graphics.LEFT);
		}
		else
		{ 
			if (scrollDir == 0) 
			{
				directGraphics = DirectUtils.getDirectGraphics(g); 
				scrollOffset += 6;
				directGraphics.drawImage(seaImage, 0, seaY, Graphics.TOP| Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL); 
			}
			else if (scrollDir == 1)
			{
				scrollOffset -= 6;
				g.drawImage(seaImage, 0, seaY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Moves a star through its three positions in starPaths, 300 ms each, using the two frames of
	 * the star image, then starts again from the first.
	 */
	public void drawStar(Graphics g, int star)
	{
		switch (starStates[star])
		{
			case 0:		
				if (currentTimeMillis() - starTimes[star] < 300) 
					drawSprite(g, starPaths[star][0][0], starPaths[star][0][1], starImage, 0, 0, 1, 3);
				else 
				{
					drawSprite(g, starPaths[star][1][0], starPaths[star][1][1], starImage, 3, 0, 2, 3);
					starStates[star]++;
					starTimes[star] = currentTimeMillis();
				}
			break;
			case 1:	
				if (currentTimeMillis() - starTimes[star]< 300) 
					drawSprite(g, starPaths[star][1][0], starPaths[star][1][1], starImage, 3, 0, 2, 3);
				else 
				{
					drawSprite(g, starPaths[star][2][0], starPaths[star][2][1], starImage, 3, 0, 2, 3);
					starStates[star]++;
					starTimes[star] = currentTimeMillis();
				}
			break;
			case 2:
				if (currentTimeMillis() - starTimes[star]< 300) 
					drawSprite(g, starPaths[star][2][0], starPaths[star][2][1], starImage, 3, 0, 2, 3);
				else 
				{
					drawSprite(g, starPaths[star][0][0], starPaths[star][0][1], starImage, 0, 0, 1, 3);
					starStates[star] = 0;
					starTimes[star] = currentTimeMillis();
				}
			break;
			default:
			break;
		}
	}


	/**
	 * Runs an eight-step cloud animation, 100 ms per step, timed from phaseStart. Each step draws
	 * its current sprites until the time is up, then draws the next step's and advances. Sprites
	 * are cut from the cloud strip at x 142, 106, 59 or 0, with widths 26, 36, 47 and 59.
	 */
	public void drawClouds(Graphics g)
	{
		drawSea(g);
	
		switch (cloudStep)
		{
			case 0: 
				if (currentTimeMillis() - phaseStart < 100) 
					drawSprite(g, 50, 40, cloudAltImage, 142, 0, 26, 11);
				else
				{
					drawSprite(g, 53, 37, cloudAltImage, 142, 0, 26, 11);	
					cloudStep++; phaseStart = currentTimeMillis();
				}
				break;
			case 1:
				if (currentTimeMillis() - phaseStart < 100) 
					drawSprite(g, 53, 37, cloudAltImage, 142, 0, 26, 11);	
				else 
				{
					drawSprite(g, 56, 34, cloudAltImage, 106, 0, 36, 11);	
					cloudStep++; phaseStart = currentTimeMillis();
				}
				break;
			case 2:
				if (currentTimeMillis() - phaseStart < 100) 
					drawSprite(g, 56, 34, cloudAltImage, 106, 0, 36, 11);
				else
				{
					drawSprite(g, 59, 31, cloudAltImage, 106, 0, 36, 11);
					cloudStep++; phaseStart = currentTimeMillis();
				}
				break;
			case 3: 
				if (currentTimeMillis() - phaseStart < 100)
				{
					drawSprite(g, 59, 31, cloudAltImage, 106, 0, 36, 11);
				}
				else
				{
					drawSprite(g, 62, 28, cloudAltImage, 106, 0, 36, 11);								
					drawSprite(g, 20, 25, cloudAltImage, 106, 0, 36, 11);
					cloudStep++; phaseStart = currentTimeMillis();
				}
				break;
			case 4: 
				if (currentTimeMillis() - phaseStart < 100)
				{
					drawSprite(g, 62, 28, cloudAltImage, 106, 0, 36, 11);								
					drawSprite(g, 20, 25, cloudAltImage, 106, 0, 36, 11);
				}
				else
				{
					drawSprite(g, 64, 26, cloudAltImage, 106, 0, 36, 11);								
					drawSprite(g, 18, 23, cloudAltImage, 106, 0, 36, 11);
					cloudStep++; phaseStart = currentTimeMillis();
				}
				break;	
			case 5: 
				if (currentTimeMillis() - phaseStart < 100)
				{
					drawSprite(g, 64, 26, cloudAltImage, 106, 0, 36, 11);								
					drawSprite(g, 18, 23, cloudAltImage, 106, 0, 36, 11);
				}
				else
				{
					drawSprite(g, 67, 23, cloudAltImage, 59, 0, 47, 11);						
					drawSprite(g, 0, 20, cloudAltImage, 59, 0, 47, 11);	
					cloudStep++; phaseStart = currentTimeMillis();
				}		
				break;
			case 6: 
				if (currentTimeMillis() - phaseStart < 100)
				{
					drawSprite(g, 67, 23, cloudAltImage, 59, 0, 47, 11);						
					drawSprite(g, 0, 20, cloudAltImage, 59, 0, 47, 11);	
				}
				else
				{
					drawSprite(g, 100, 13, cloudAltImage, 0, 0, 59, 11);							
					drawSprite(g, -25, 10, cloudAltImage, 0, 0, 47, 11);
					cloudStep++; phaseStart = currentTimeMillis();
				}
				break;
			case 7: 
				if (currentTimeMillis() - phaseStart < 100) 
				{
					drawSprite(g, 100, 13, cloudAltImage, 0, 0, 59, 11);							
					drawSprite(g, -25, 10, cloudAltImage, 0, 0, 47, 11);
				}
				else
				{
					drawSprite(g, 50, 40, cloudAltImage, 142, 0, 26, 11);							
					cloudStep = 0; phaseStart = currentTimeMillis();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * digitImage is switched to the small digit strip before the number calls, which read that
	 * shared field. The plane gauge uses x = 27 * (4 - gaugeFrame), so frame 4 is at 0 and frame 1
	 * at 81.
	 */
	public void drawPanel(Graphics g)
	{
		g.drawImage(panelImage, 0, 74, Graphics.TOP | Graphics.LEFT);
		g.drawImage(panelsImage,5, 91, Graphics.TOP | Graphics.LEFT);
		digitImage = countDigitImage;
		drawCountDigits(g, speed, 16, 92, 4, 8);
		g.drawImage(panelhImage, 1, 101, Graphics.TOP | Graphics.LEFT);
		drawScoreDigits(g, altitude, 8, 102, 4, 8);
		drawDigit(g, bombs, 104, 117, 4, 8);

		drawSprite(g, 14, 114, panelIcon, 13*bankFrame, 0, 13, 7);
		drawSprite(g, 95, 95, planeImage, 27*(4 - gaugeFrame), 0, 27, 16);
		drawRadarSweep(g);
		drawRadar(g);
	}
  
  	/**
  	 * Draws one line from the current rim point to the radar centre (64, 106), then moves to the
  	 * next of the 30 rim points, wrapping after 29. The caller's colour is restored.
  	 */
  	void drawRadarSweep(Graphics g)
	{
		int color = g.getColor();
	
		g.setColor(0x33FF00);
		g.drawLine(radarPoints[lineStep][0], radarPoints[lineStep][1], 64, 106);
		if (lineStep < 29) lineStep++;
		else lineStep = 0;

		g.setColor(color);
	}

	/**
	 * Plots each active target at 1/8 scale from (56, 99), so the 128-pixel screen fits into 16
	 * radar pixels: posX 64 and posY 40 give (64, 104). On level 2 only special targets change the
	 * colour, to red; the others use the colour already set.
	 */
	void drawRadar(Graphics g)
	{
		int color = g.getColor();
		Target t = null;
		for (int count = 0; count < activeTargets.size(); count++)
		{
			t = (Target)activeTargets.elementAt(count);
			if(level != 2)
			g.setColor(0x33FF00);
			else
			{
				if(t.special)	
				g.setColor(RED);	
			}
			g.fillRect(56 + t.posX/8, 99 + t.posY/8, 2, 2);	
		}
	  t = null;
	  System.gc();
		g.setColor(color);
	}


	/**
	 * Draws the score and fuel bar, then the mm:ss clock (not in playMode 2), then the crosshair:
	 * its second 50-pixel frame while an enemy missile is pending.
	 */
	public void drawHud(Graphics g)
	{
		digitImage = numeralImage;
		drawCountDigits(g, score, 5, 4, 7, 11);
		g.drawImage(panelOImage, 37, 4, Graphics.TOP | Graphics.LEFT);
		drawSprite(g, 46, 7, fuelBarImage, 0, 0, fuel, 5);			

		if (playMode != 2)
		{
			drawDigit(g, ammo, 87, 4, 7, 11);
			g.drawImage(pointImage, 104, 6, Graphics.TOP | Graphics.LEFT);
			drawDigit(g, seconds, 108, 4, 7, 11);
		}
		if (!bombing)
				drawSprite(g, 39, 23, crosshairImage, 0, 0, 50, 46);
			else
				drawSprite(g, 39, 23, crosshairImage, 50, 0, 50, 46);
	}
	
	
	/**
	 * Draws value right-aligned in five places at dstX + (w + 1) * k, k from 0 to 4. It draws the
	 * leading digit at its place, then recurses on the remainder, drawing the zeros the recursion
	 * would skip. For 1500: 1 at k 1, then 500 gives 5 at k 2, then remainder 0 gives zeros at k 3
	 * and 4. Values below 10000 leave k 0 empty.
	 */
	public void drawScoreDigits(Graphics g, int value, int dstX, int dstY, int w, int h)
	{
		if (value > 9999) 
		{
			int divisor = value/10000;
			drawSprite(g, dstX + (w + 1)*0, dstY, digitImage, divisor*w, 0, w, h);
			int remainder = value%10000;
			if (remainder == 0)
			{
				drawSprite(g, dstX + (w + 1)*1, dstY, digitImage, 0*w, 0, w, h);	
				drawSprite(g, dstX + (w + 1)*2, dstY, digitImage, 0*w, 0, w, h);	
				drawSprite(g, dstX + (w + 1)*3, dstY, digitImage, 0*w, 0, w, h);	
				drawSprite(g, dstX + (w + 1)*4, dstY, digitImage, 0*w, 0, w, h);				
			}		
			else if (remainder < 1000 && remainder > 99)
			{
				drawSprite(g, dstX + (w + 1)*1, dstY, digitImage, 0*w, 0, w, h);	
				drawScoreDigits(g, remainder, dstX, dstY, w, h);
			}
			else if (remainder < 100 && remainder > 9)
			{
				drawSprite(g, dstX + (w + 1)*1, dstY, digitImage, 0*w, 0, w, h);	
				drawSprite(g, dstX + (w + 1)*2, dstY, digitImage, 0*w, 0, w, h);	
				drawScoreDigits(g, remainder, dstX, dstY, w, h);
			}
			else if (remainder < 10 && remainder > 0)
			{
				drawSprite(g, dstX + (w + 1)*1, dstY, digitImage, 0*w, 0, w, h);	
				drawSprite(g, dstX + (w + 1)*2, dstY, digitImage, 0*w, 0, w, h);	
				drawSprite(g, dstX + (w + 1)*3, dstY, digitImage, 0*w, 0, w, h);	
				drawScoreDigits(g, remainder, dstX, dstY, w, h);
			}
			else 
				drawScoreDigits(g, remainder, dstX, dstY, w, h);
		}
		else if (value > 999) 
		{
			int divisor = value/1000;
			drawSprite(g, dstX + (w + 1)*1, dstY, digitImage, divisor*w, 0, w, h);
			int remainder = value%1000;
			if (remainder == 0)
			{
				drawSprite(g, dstX + (w + 1)*2, dstY, digitImage, 0*w, 0, w, h);	
				drawSprite(g, dstX + (w + 1)*3, dstY, digitImage, 0*w, 0, w, h);	
				drawSprite(g, dstX + (w + 1)*4, dstY, digitImage, 0*w, 0, w, h);				
			}		
			else if (remainder < 100 && remainder > 9)
			{
				drawSprite(g, dstX + (w + 1)*2, dstY, digitImage, 0*w, 0, w, h);	
				drawScoreDigits(g, remainder, dstX, dstY, w, h);
			}
			else if (remainder < 10 && remainder > 0)
			{
				drawSprite(g, dstX + (w + 1)*2, dstY, digitImage, 0*w, 0, w, h);	
				drawSprite(g, dstX + (w + 1)*3, dstY, digitImage, 0*w, 0, w, h);	
				drawScoreDigits(g, remainder, dstX, dstY, w, h);
			}
			else 
				drawScoreDigits(g, remainder, dstX, dstY, w, h);
		}
		else if (value > 99) 
		{
			int divisor = value/100;
			drawSprite(g, dstX + (w + 1)*2, dstY, digitImage, divisor*w, 0, w, h);

			int remainder = value%100;
			if (remainder == 0)
			{
				drawSprite(g, dstX + (w + 1)*3, dstY, digitImage, 0*w, 0, w, h);	
				drawSprite(g, dstX + (w + 1)*4, dstY, digitImage, 0*w, 0, w, h);				
			}	
			else if (remainder < 10)
			{
				drawSprite(g, dstX + (w + 1)*3, dstY, digitImage, 0*w, 0, w, h);	
				drawScoreDigits(g, remainder, dstX, dstY, w, h);
			}
			else 
				drawScoreDigits(g, remainder, dstX, dstY, w, h);
		}
		else if (value > 9) 
		{
			int divisor = value/10;
			drawSprite(g, dstX + (w + 1)*3, dstY, digitImage, divisor*w, 0, w, h);
			int remainder = value%10;
			if (remainder == 0)
			{
				drawSprite(g, dstX + (w + 1)*4, dstY, digitImage, 0*w, 0, w, h);				
			}					
			else 
				drawScoreDigits(g, remainder, dstX, dstY, w, h);
		}
		else 
		{		
			drawSprite(g, dstX + (w + 1)*4, dstY, digitImage, value*w, 0, w, h);	
		}
	}

	/**
	 * Three-place version of the same scheme, k from 0 to 2: a speed of 503 draws 5 at k 0, then
	 * remainder 3 draws a zero at k 1 and 3 at k 2. Values below 100 leave k 0 empty.
	 */
	public void drawCountDigits(Graphics g, int number, int dstX, int dstY, int w, int h)
	{
		if (number > 99) 
		{
			int divisor = number/100;
			drawSprite(g, dstX + (w + 1)*0, dstY, digitImage, divisor*w, 0, w, h);
			int remainder = number%100;
			if (remainder == 0)
			{
				drawSprite(g, dstX + (w + 1)*1, dstY, digitImage, 0*w, 0, w, h);	
				drawSprite(g, dstX + (w + 1)*2, dstY, digitImage, 0*w, 0, w, h);				
			}						
			else if (remainder < 10)
			{
				drawSprite(g, dstX + (w + 1)*1, dstY, digitImage, 0*w, 0, w, h);	
				drawCountDigits(g, remainder, dstX, dstY, w, h);
			}
			else 
				drawCountDigits(g, remainder, dstX, dstY, w, h);
		}
		else if (number > 9) 
		{
			int divisor = number/10;
			drawSprite(g, dstX + (w + 1)*1, dstY, digitImage, divisor*w, 0, w, h);
			int remainder = number%10;
			if (remainder == 0)
			{
				drawSprite(g, dstX + (w + 1)*2, dstY, digitImage, 0*w, 0, w, h);				
			}					
			else 
				drawCountDigits(g, remainder, dstX, dstY, w, h);
		}
		else 
		{		
			drawSprite(g, dstX + (w + 1)*2, dstY, digitImage, number*w, 0, w, h);	
		}
	}

	/**
	 * Always draws two digits, with a leading zero below 10, so 7 shows as 07.
	 */
	public void drawDigit(Graphics g, int number, int dstX, int dstY, int w, int h)
	{
		if (number > 9) 
		{
			int divisor = number/10;
			drawSprite(g, dstX + (w + 1)*0, dstY, digitImage, divisor*w, 0, w, h);
			int remainder = number%10;
			drawSprite(g, dstX + (w + 1)*1, dstY, digitImage, remainder*w, 0, w, h);	
		}
		else 
		{		
			drawSprite(g, dstX + (w + 1)*0, dstY, digitImage, 0*w, 0, w, h);	
			drawSprite(g, dstX + (w + 1)*1, dstY, digitImage, number*w, 0, w, h);	
		}
	}

	public void drawOverlay(Graphics g)
	{
		clearScreen(g, WHITE);
		g.drawImage(overImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	}


	/**
	 * Draws six rows 18 pixels apart from y 25: place, score and name. The slot menu fills
	 * rankingScores and rankingNames before this state.
	 */
	public void drawRankingScreen(Graphics g)
	{
		clearScreen(g, WHITE);
		g.setFont(smallFont);
		g.setColor(BLACK);
		g.drawString("", 0,2, Graphics.TOP| Graphics.LEFT);
		g.setColor(RED);
		for(int i=0;i<6;i++)
		{
			g.drawString("" + (i+1) + "", 0,25+18*i, Graphics.TOP|Graphics.LEFT);
			g.drawString(rankingScores[i],45,25+18*i, Graphics.TOP|Graphics.LEFT);
			g.drawString(rankingNames[i],78,25+18*i, Graphics.TOP|Graphics.LEFT);
		}
	}
	

	/**
	 * Uses one unit of fuel per interval of 10000 * speedRange + 8000 ms: 28 s at 300..449, 18 s
	 * at 450..649, 8 s at 650..800. When fuel would drop below 0, the game ends instead, so 24
	 * fuel lasts 25 intervals.
	 */
	public void drainFuel(int currSpeed, int rateFactor)
	{
		// adjust fuel rate according to the speed
		int speedRange = 0;
		
		if (currSpeed >= 300 && currSpeed < 450) speedRange = 2;
		else if (currSpeed >= 450 && currSpeed < 650) speedRange = 1;
		else if (currSpeed >= 650 && currSpeed <= 800) speedRange = 0;
		
		if (currentTimeMillis() - fuelTimer > 10000 * speedRange + 8000) 
		{
			if (fuel - rateFactor >= 0)
				fuel -= rateFactor; 
			else
				gameState = STATE_13;	
			fuelTimer = currentTimeMillis();
		}
	}
	
	/**
	 * While throttling it adds 3 per frame for KEY_7 or takes 3 away for KEY_9, kept within
	 * 300..800. moveStep is then set from the new speed.
	 */
	public void updateSpeed()
	{
		if (throttling)
		{
			if (throttleDir == 0)
			{
				if (speed + 3 <= 800)
					speed += 3;
				else
					speed = 800;
			}
			else 
			{
				if (speed - 3 >= 300)
					speed -= 3;
				else
					speed = 300;
			}
		}
		
		if (speed > 600 && speed <= 700) 	
		{
			moveStep = 3;
		}
		else if (speed > 700 && speed <= 800)
		{
			moveStep = 4;			
		}
		else if (speed >= 500 && speed <= 600)
		{
			moveStep = 2;
		}
		else if (speed < 500)		
		{
			moveStep = 2;		
		}
	}
	
	/**
	 * Direction 0 lowers seaLevel to at least 38 and altitude by 3; an altitude that would fall
	 * below 500 ends the game and is left unchanged, so 502 gives 499 and a game over. Direction 1
	 * raises seaLevel to at most 58 and altitude to at most 2000.
	 */
	public void updateAltitude()
	{
		if (moving)
		{
			if (moveDir == 0)
			{
				if ((seaLevel - 1) >= 38)
					seaLevel -= 1;
				else
					seaLevel = 38;
				
				if (altitude - 3 >= 500)
					altitude -= 3;
				else
					gameState = STATE_13;										
			}
			else 
			{
				if ((seaLevel + 1) <= 58)
					seaLevel += 1;
				else
					seaLevel = 58;
					
				if (altitude + 3 < 2000)
					altitude += 3;
				else
					altitude = 2000;
			}
		}
	}
	
	/**
	 * Once at least 1000 ms have passed, it takes a second off, or at 0 seconds takes a minute and
	 * sets 59. At 0:00, levels 1, 4 and 8 end in success if health is left; the other levels end
	 * in game over.
	 */
	public void updateTimer()
	{
		if (currentTimeMillis() - lastTick >= 1000) 
		{
			if (seconds >= 1) 
			{
				seconds--;
				lastTick = currentTimeMillis();
			}
			else if ((ammo > 0)) 
			{
				ammo--;
				seconds = 59;	
				lastTick = currentTimeMillis();
			}
			else if (level == 1 || level == 4 || level == 8)
			{
				if (health > 0)
				{
					playAlarm();
					gameState = STATE_20;
				}	
			}
			else 
			{			
				gameState = STATE_13;	
			}
		}
	}	
	
	/**
	 * Promotes from difficulty 0 at a score of 50 and from 1 at 120, refilling bombs to 40 or 60.
	 * At difficulty 2 it never promotes.
	 */
	public boolean checkDifficulty()
	{
		boolean promotion = false;

		switch (difficulty)
		{
			case 0:
				if (score >= 50)
				{
					difficulty = 1; bombs = 40;
					promotion = true;
				}
				break;
			case 1:
				if (score >= 120)
				{
					difficulty = 2; bombs = 60;
					promotion = true;
				}
				break;
			default:
				break;
		}
		
		return promotion;
	}
	
	
	public void drawStats(Graphics g)
	{
		clearScreen(g, WHITE);
		g.setColor(BLACK);
		g.setFont(smallFont);
		if (promoted)
		{
			g.drawString("" + score, 30, 30, 0);
			if (difficulty == 1)
				g.drawString("", 30, 50, 0);			
			else
				g.drawString("", 30, 50, 0);			
			g.drawString("", 30, 70, 0);			
			g.drawString("", 30, 90, 0);			
		}
		else
		{
			g.drawString("" + score, 30, 30, 0);
		}
	}

	/**
	 * Spawns a new enemy in the first free slot once the spawn interval has passed.
	 */
	public void spawnTarget() 
	{
		// Indexed by level - 1, so level must be between 1 and 8.
		spawnInterval = spawnIntervals[level - 1];
		if (speed <= 500)
			spawnInterval -= 300;
		// elapsedTicks holds the last spawn time: on level 1 at speed 500 a new enemy comes 3200
		// ms after the last one. With all 20 slots full, nothing spawns and the time is not reset,
		// so it tries again on the next frame.
		if(currentTimeMillis() - elapsedTicks > spawnInterval)
		{
			for (int count = 0; count < 20; count++) 
			{
				if (enemies[count] == null) 
				{
					enemies[count] = new Target(this);
					enemies[count].init(level);
					// On level 2, up to four spawns are marked special, each with a 2 in 10
					// chance. checkLevelGoal waits for those four kills.
					if (level == 2 && specialSpawned < 4 && randomInt(10) < 2)
					{
						enemies[count].special = true;
						specialSpawned++;
					}
					elapsedTicks = currentTimeMillis();
					return;
				}
			}	
			return;
		}
	}

	/**
	 * Moves the waiting enemies and activates those that come into view.
	 */
	public void moveTargets() 
	{
		for (int count = 0; count < 20; count++) 
		{
			if (enemies[count] != null) 
			{
				// Types below 3 move diagonally or vertically according to direction. Types 3 and
				// 4 move only sideways.
				if (enemies[count].type < 3)
				{
					switch(enemies[count].direction)
					{
						case 0: case 1:
							enemies[count].posX+=moveStep; enemies[count].posY+=moveStep;
							break;
						case 2:
							enemies[count].posY+=moveStep;
							break;
						case 3: case 4: 
							enemies[count].posX-=moveStep;enemies[count].posY+=moveStep;
							break;
						case 5: case 6:		
							enemies[count].posX+=moveStep;enemies[count].posY-=moveStep;	
							break;
						case 7: 
							enemies[count].posY-=moveStep;	
							break;
						case 8: case 9:	
							enemies[count].posX-=moveStep;enemies[count].posY-=moveStep;
							break;
						default:
							break;
					}
				}
				else if (enemies[count].type == 3 || enemies[count].type == 4)
				{
					if (enemies[count].direction == 0)
						enemies[count].posX+=moveStep;
					else
						enemies[count].posX-=moveStep;
				}
												
				// once visible, the enemy becomes an active target if there is room
				if (enemies[count].isVisible() && !enemies[count].active) 
				{
					if (activeTargets.size() < 3)
					{
						enemies[count].active = true;
						activeTargets.addElement(enemies[count]);
					}
					// The slot is freed whether or not the target was added, so a target that
					// arrives while three are active is dropped.
					enemies[count] = null;
					System.gc();
				}
			}
		}
	}

	/**
	 * Moves the active targets along with the player's manoeuvres.
	 */
	public void updateTargets() 
	{
		Target t = null;
		for (int num = 0; num < activeTargets.size(); num++)
		{
			t = (Target)activeTargets.elementAt(num);
			if (t.type < 3)
			{
				// The player's movement shifts planes by 10 pixels vertically or 5 horizontally,
				// and then each plane takes its own step.
				if (moving)
				{
					if (moveDir == 1)
						t.posY+=10;
					else
						t.posY-=10;
				}
				else if (scrolling)
				{
					if (scrollDir == 0)
						t.posX+=5;
					else
						t.posX-=5;
				}

				switch(t.direction)
				{
					case 0: case 1: 
						t.posX+=moveStep; t.posY+=moveStep;
					break;
					case 2:
						t.posY+=moveStep;
					break;
					case 3: case 4: 
						t.posX-=moveStep; t.posY+=moveStep;
					break;
					case 5: case 6:		
						t.posX+=moveStep;	t.posY-=moveStep;	
					break;
					case 7: 
						t.posY-=moveStep;	
					break;
					case 8: case 9:	
						t.posX-=moveStep; t.posY-=moveStep;
					break;
					default:
					break;
				}

				// Targets moving in directions below 5 are aimed against the 50-pixel box at (39,
				// 23); the rest against a 64-pixel box at (32, 0).
				if (t.direction < 5)
					t.updateAim(39, 23, 50);
				else
					t.updateAim(32, 0, 64);
			}
			else if (t.type == 3)
			{
				if (t.direction == 0)
					t.posX+=moveStep;
				else
					t.posX-=moveStep;

				// Ships are pushed down by 8, up to y 60, in one direction and up by 5, down to
				// seaLevel, in the other. Scrolling also moves them 5 sideways and 7 down, up to y
				// 60.
				if (moving)
				{
					if(moveDir == 0)
					{
						if (t.posY + 8 <= 60)
							t.posY += 8;
						else
							t.posY = 60;
					}
					else	
					{
						if (t.posY - 5 >= seaLevel)
							t.posY -= 5; 
						else
							t.posY  = seaLevel;
					}
				}
				else if (scrolling)
				{
					if (scrollDir == 0)
						t.posX+=5;
					else
						t.posX-=5;
					if (t.posY + 7 <= 60)
						t.posY += 7;
					else
						t.posY = 60;
				}

				// Frame 1 is used below y 50 and frame 2 above it.
				if (t.posY > 50)
				{
					t.frame = 1;
				}
				else 
				{
					t.frame = 2;
				}
			}
			else if (t.type == 4)
			{
				// Boats use the ship rules but move one pixel slower sideways.
				if (t.direction == 0)
					t.posX+=moveStep - 1;
				else
					t.posX-=moveStep - 1;

				if (moving)
				{
					if(moveDir == 0)
					{
						if (t.posY + 8 <= 60)
							t.posY += 8;
						else
							t.posY = 60;
					}
					else
					{
						if (t.posY - 5 >= seaLevel)
							t.posY -= 5; 
						else
							t.posY  = seaLevel;
					}
				}
				else if (scrolling)
				{
					if (scrollDir == 0)
						t.posX+=5;
					else
						t.posX-=5;
					if (t.posY + 7 <= 60)
						t.posY += 7;
					else
						t.posY = 60;
				}

				if (t.posY > 50)
				{
					t.frame = 1;
				}
				else 
				{
					t.frame = 2;
				}
			}
										
			// check if the target has left the screen, remove it in that case
			if (!t.isVisible()) 
			{		
				// A target leaving the screen takes the bomb lock and any running bomb animation
				// with it.
				if (t.locked)
				{			
					bombDropping = false; 
					bombFrame = 0;
					targetLocked = false;
					t.locked = false;
				}
				// The index is stepped back so the element that moves into this slot is not
				// skipped.
				activeTargets.removeElementAt(num--);
				System.gc();
			}	
		}
	}
	
	
	/**
	 * Six frames of two shots closing from the sides (x 16 and 103) toward the centre (57 and 69),
	 * using smaller sprites as they go; it then starts again.
	 */
	public void drawGunfire(Graphics g)
	{	
		switch(gunFrame)
		{
			case 0: 
				drawSprite(g, 16, 73, bulletImage, 0, 0, 9, 9);
				drawSprite(g, 103, 73, bulletImage, 0, 0, 9, 9);
				gunFrame++;
			break;
			case 1: 
				drawSprite(g, 20, 70, bulletImage, 0, 0, 9, 9);
				drawSprite(g, 99, 70, bulletImage, 0, 0, 9, 9);
				gunFrame++;
			break;
			case 2: 
		  	drawSprite(g, 31, 60, bulletImage, 10, 1, 7, 7);
				drawSprite(g, 90, 60, bulletImage, 10, 1, 7, 7);
				gunFrame++;
			break;
			case 3: 
				drawSprite(g, 34, 58, bulletImage, 10, 1, 7, 7);	  	
				drawSprite(g, 87, 58, bulletImage, 10, 1, 7, 7);
								gunFrame++;
			break;
			case 4: 
				drawSprite(g, 45, 51, bulletImage, 18, 2, 5, 5);
				drawSprite(g, 78, 51, bulletImage, 18, 2, 5, 5);
				gunFrame++;
			break;
			case 5: 
				drawSprite(g, 57, 44, bulletImage, 24, 3, 3, 3);

				drawSprite(g, 69, 44, bulletImage, 24, 3, 3, 3);
				gunFrame = 0;
			break;
			default:
			break;
		}
	}

	public void checkTargetHits() 
	{
		Target o = null;
		for (int i = 0; i < activeTargets.size(); i++) 
		{
			o = (Target)activeTargets.elementAt(i);
			// Tests the aim point (64, 45) against each target using the plane size table. The
			// first target holding it stops the loop, so at most one target scores per frame.
			if (o.posX <= 64 && o.posX + (Target.planeSizes[o.frame][0]) > 64 && o.posY <= 45 && o.posY + (Target.planeSizes[o.frame][1]) > 45) 
			{
				if (!o.hit)
				{
					o.hit = true;
					score++;
					killCount++;
					o.deathStep = 0;	
					if (o.type < 3)
					{
						if(o.special)
						specialKills++;	
					}
					else				
						shipKills++;					
					playBoom();
					lastHitTime = currentTimeMillis();
				}
				break;	
			} 
		}	
	}
	
	/**
	 * Runs the bomb in three frames of 100 ms from the aim point to a spot a third of the way to
	 * the target centre. AIM_X is 64 - 3 = 61, so targx 91 gives pathX 61 + 10 - 5 = 66, and targy
	 * 20 gives pathY 68 - 16 - 4 = 48. The last frame hits with a chance of 8 in 10 and then
	 * clears the lock.
	 */
	public void drawBombAttack(Graphics g, Target t)
	{
		int targx = t.posX + (Target.planeSizes[t.frame][0])/2 - 6;
		int targy = t.posY + (Target.planeSizes[t.frame][1])/2 - 6;
		int missY = t.posY - 6;
		int pathY = AIM_Y - (AIM_Y - targy)/3 - 4;
		int pathX;
		if (targx >= AIM_X)
			pathX = AIM_X + (targx - AIM_X)/3 - 5;
		else
			pathX = AIM_X - (AIM_X - targx)/3 - 5;
	
		switch (bombFrame)
		{
			case 0: 
				if (currentTimeMillis() - bombTimer < 100) 
					drawSprite(g, AIM_X, AIM_Y, bombImage, 46, 4, 6, 6);
				else
				{
					drawSprite(g, pathX, pathY, bombImage, 31, 3, 8, 8);
					bombFrame++; bombTimer = currentTimeMillis();
				}
				break;
			case 1: 
				if (currentTimeMillis() - bombTimer < 100) 
				{
					drawSprite(g, pathX, pathY, bombImage, 31, 3, 8, 8);
				}
				else 
				{
					drawSprite(g, pathX, pathY, bombImage, 15, 1, 12, 12);
					bombFrame++; bombTimer = currentTimeMillis();
				}
				break;
			case 2: 
				if (currentTimeMillis() - bombTimer < 100) 
					drawSprite(g, pathX, pathY, bombImage, 15, 1, 12, 12);
				else 
				{
					// the missile hits with a chance of 8 in 10
					if (randomInt(10) < 8)
					{
						drawSprite(g, targx, targy, bombImage, 0, 0, 14, 14);
						t.hit = true;
						score++;
						killCount++;
						if (t.type < 3)
						{
							if(t.special)
								specialKills++;	
						}
						else
							shipKills++;
						playBoom();
					}
					else
					{
						// * missed
						drawSprite(g, targx, missY, bombImage, 0, 0, 14, 14);
					}
					// Lock and animation are cleared whether the bomb hit or missed, so the next
					// KEY_3 press locks again.
					bombFrame = 0; bombDropping = false;  t.locked = false; targetLocked = false;
					bombTimer = currentTimeMillis();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Locks the first active target whose box overlaps the 50x50 crosshair at (39, 23), using the
	 * size table for its type. If none does, the lock stays off.
	 */
	public void checkBombLock()
	{
		Target o = null;
		for (int num = 0; num < activeTargets.size(); num++) 
		{
			o = (Target)activeTargets.elementAt(num);
			if (o.type < 3)
			{
				if (overlapRect(o.posX, o.posY, Target.planeSizes[o.frame][0], Target.planeSizes[o.frame][1], 39, 23, 50, 50))
				{
					o.locked = true;
					targetLocked = true;
					return;
				}
			}
			else if (o.type == 3)
			{
				if (overlapRect(o.posX, o.posY, Target.shipSizes[o.frame][0], Target.shipSizes[o.frame][1], 39, 23, 50, 50))
				{
					o.locked = true;
					targetLocked = true;
					return;
				}
			}
			else if (o.type == 4)
			{
				if (overlapRect(o.posX, o.posY, Target.boatSizes[o.frame][0], Target.boatSizes[o.frame][1], 39, 23, 50, 50))
				{
					o.locked = true;
					targetLocked = true;
					return;
				}
			}
		}
	}

	/**
	 * True when any corner of the first rectangle lies inside the second, edges included. For
	 * example, (30, 20, 20, 10) against (39, 23, 50, 50) has its corner (50, 30) inside, so it is
	 * true.
	 */
	public boolean overlapRect(int _x, int _y, int _w, int _h, int x, int y, int w, int h)
	{
		boolean overlap = false;
		
		if (_x >= x && _x <= x + w && _y >= y && _y <= y + h)
			overlap = true;
		else if (_x + _w >= x && _x + _w <= x + w && _y >= y && _y <= y + h)
			overlap = true;
		else if (_x + _w >= x && _x + _w <= x + w && _y + _h >= y && _y + _h <= y + h)
			overlap = true;
		else if (_x >= x && _x <= x + w && _y + _h >= y && _y + _h <= y + h)
			overlap = true;
					
		return overlap;
	}
	
	/**
	 * Ends a level on its kill goal: four special kills on level 2, 20 kills on 3, 25 on 5, 30 on
	 * 6, and 10 ships plus 10 kills on 7. Levels 1, 4 and 8 end only when updateTimer runs the
	 * clock out.
	 */
	public void checkLevelGoal()
	{
		switch (level)
		{
			case 2:
				if (specialKills == 4)
				{
					playAlarm();
					gameState = STATE_20;		
				}
				break;	
			case 3:
				if (killCount >= 20)
				{
					playAlarm();
					gameState = STATE_20;
				}
				break;	
			case 5:
				if (killCount >= 25)
				{
					playAlarm();
					gameState = STATE_20;							
				}
				break;
				case 6:
					if (killCount >= 30)
					{
						playAlarm();
						gameState = STATE_20;									
					}
				break;
			case 7:
				if (shipKills >= 10 && killCount >= 10)
				{
					playAlarm();
					gameState = STATE_20;							
				}
			break;	
			default:
			break;
		}
	}

	/**
	 * If the canvas is hidden during play, the game pauses so that no time is lost unseen.
	 */
	public void hideNotify() {  
		 if (gameState == STATE_11) gameState = STATE_12;	 
	}  
  
	public void showNotify() 
	{
	
	}  

	/**
	 * Shows message 1 (name rules), 2 (password rules) or 3 (upload result). A result of three
	 * elements counts as success and shows the rank and message; anything else is a failure.
	 */
	public void showResultForm(int info)
	{
		uploadForm = new Form("");
		uploadCmd = new Command("", Command.OK, 1);
		
		if (info == 1) 
		{
			uploadForm.append("用户名为不大于6位的字母数字或下划线组合");
		}
		else if (info == 2)
		{
			uploadForm.append("口令为6-8位的数字字符");
		}
		else if (info == 3)
		{				
			if (uploadResult.length == 3)
			{
				uploadForm.append("上传成功!\n\n你的排名: " + uploadResult[1] + "\n\n" + uploadResult[2]);
				uploadFailed = false;
			}
			else
			{
				uploadForm.append("上传失败!\n\n不合法的用户名或口令\n");
				uploadFailed = true;
			}
		}
		
		uploadForm.addCommand(uploadCmd);
		uploadForm.setCommandListener(this);
		
		display.setCurrent(uploadForm);
	}
	
	public void startUpload()
	{
		// Each call creates a new uploader and starts it. STATE_31 then waits for it through
		// getResult.
		uploader = new RankingUploader(userName, password, "GAME_ID", Integer.toString(score), emptyText, 0, null, null);
		uploader.start();
	}
}
