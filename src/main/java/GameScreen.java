/*
 * Runs the game's front end on a fixed 176 by 204 canvas: the startup splash, title, load and
 * language screens, the main, level, sound, text, about, quit and buy screens, the in-game menus
 * and the level loader that loads one image per frame. Most show methods call setScreen with a
 * screen number, soft-key word ids and sometimes menu word ids, and update dispatches on that
 * number once per frame, reading keys through GameScreen2 and drawing with the shared static
 * graphics and fonts[0]. Timed screens compare GameScreen2.frameTime with stateStartTime, which
 * setScreen stamps. graphics must be set before initialize, and fonts[0] exists only after the
 * first splash frame, so startup runs splash, title, load screen and language screen in that
 * order. Sound and level progress persist as one three-byte record.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameScreen
{
	/**
	 * Drawn in this order on screen 23; languageIndex indexes this array and both label arrays, so
	 * all three must keep the same length.
	 */
	private static String[] languageNames =
	{
		"English",
		"Français",
		"Deutsch",
		"Italiano",
		"Español",
		"Česky"
	};

	/**
	 * Right soft-key text per language, drawn with graphics.drawString on screen 23 before
	 * GameScreen2.initLanguage is called.
	 */
	private static String[] selectLabels = new String[]
	{
		"Select",
		"Sélect.",
		"Ausw.",
		"Selez.",
		"Selec.",
		"Vybrat"
	};

	private static String[] exitLabels = new String[]
	{
		"Exit",
		"Quitt.",
		"Verl.",
		"Uscire",
		"Salir",
		"Konec"
	};

	/**
	 * Where the exit item sits in menuItems: 5 when the buy item is present, else 4; the quit
	 * screens return the cursor here.
	 */
	private static int exitItemIndex;

	/**
	 * Stamped by setScreen; timed screens compare GameScreen2.frameTime against it.
	 */
	static long stateStartTime;

	// Image resource names; image index n loads resourceNames[n - 1], index 0 holds the tile set
	private static final String[] resourceNames=
		{"rifle","soldiers_grey","tank","weapon_icons",
			"missile","exp","mg42","fe","handson","actlogo","buymore","codlogo"};

	/**
	 * Gives slots 0 to 13, with slot 0 for the tile set and slots 1 to 12 filled from
	 * resourceNames by loadImage.
	 */
	private static final int imageCount=resourceNames.length+2;
	public static Image[] images=new Image[imageCount];

	// Image indices loaded one per frame on the loading screen, after the tile set
	private static final short[] loadOrder=new short[]{
		2,  1,
		3,4,5,6,7
	};

	private static final String[] fontFiles=new String[]{
		"/fsmall"};
	/**
	 * One renderer per font file, all created on the first splash frame.
	 */
	public static TextRenderer[] fonts=new TextRenderer[fontFiles.length];
	/**
	 * Set when the splash is shown as exit credits, so case 20 stops the game instead of moving on
	 * to the title.
	 */
	private static boolean showingCredits;

	static int screen;
	static int menuCursor;
	public static int lineHeight;
	public static Graphics graphics;
	/**
	 * Word ids passed to GameScreen2.getWord; null means drawFrame draws no menu.
	 */
	static int[] menuItems;
	/**
	 * Word ids of the soft-key labels, or -1 for no label.
	 */
	private static int leftLabelKey,rightLabelKey;

	/**
	 * Set by loadText; scrollPosition is the first visible line on screen 2.
	 */
	public static int totalLines;
	public static int scrollPosition;

	/**
	 * Time of the last drawBanner call; the start value is far enough back that the first banner
	 * always clears the screen.
	 */
	static  long lastFrameTime = -1000000;

	/**
	 * Replaced by the height of each intro picture that loads; 80 is used only if no picture has
	 * loaded yet.
	 */
	static int bannerHeight=80;
	/**
	 * Height of the area between the title bar and the soft-key bar, set by computeLayout.
	 */
	private static int contentHeight;
	/**
	 * Wrapped UTF-8 text for screens 2 and 5, filled by loadText.
	 */
	protected static byte[] textBytes;
	private static int iconSize;

	/**
	 * Menu rows that fit in contentHeight, at most 5.
	 */
	private static int visibleRows;
	/**
	 * x of the scroll bar and cursor sprite, half of textX.
	 */
	private static int cursorX;
	private static int textX;
	private static int textWidth;
	/**
	 * Lines per page on the text screen.
	 */
	private static int scrollStep;
	/**
	 * Pixel scroll of the about text; it starts negative so the text begins lower down.
	 */
	private static int scrollOffset;

	static int languageIndex=0;
	/**
	 * Cleared once a key in the language-screen mask is seen, so holding a key moves only one row.
	 */
	static boolean keyWasUp = true;

	/**
	 * Cached menubg.png; released in game and while loading.
	 */
	static Image menuBackground = null;

	/**
	 * Keeps image 8 cached for the whole run, reads the save, then starts the splash.
	 */
	public static void initialize()
	{
		loadImage(8);
		loadSave();
		showSplash(false);
	}

	/**
	 * Needs lineHeight. Example with lineHeight 12: contentHeight=204-34=170,
	 * scrollStep=(170-6)/12=13, and the loop takes 12 then 4 per row, reaching the 5-row cap with
	 * temp at 90. Also sets GameScreen2.state to 1.
	 */
	private static void computeLayout()
	{
		contentHeight=204-((lineHeight+4+1)<<1);
		int iconWidth=GameScreen2.charData[1977];
		iconSize=GameScreen2.charData[1978];
		visibleRows=0;
		textX=iconWidth+8;   // Gap between icon and text
		cursorX=textX>>1;

		textWidth=176-textX-2;
		scrollStep=(contentHeight-6)/lineHeight;
		GameScreen2.state=1;

		// Count the menu rows that fit, 5 rows max
		int temp=contentHeight;
		while(temp>1 && visibleRows<5)
		{
			temp-=lineHeight;
			// A row counts only if room is left after its text; the 4-pixel gap after the last row
			// may fall short.
			if (temp>1)
				visibleRows++;
			temp-=4;
		}
	}

	/**
	 * Paints the splash once at switch time, since case 20 never redraws it, then frees image 9.
	 * The credits splash adds a backdrop or a drawn fallback and returns before stopping sound;
	 * the startup splash stops all sound.
	 */
	private static void showSplash(boolean showCredits)
	{
		showingCredits=showCredits;
		loadImage(9);

		setScreen(20,-1,-1);
		resetClip();

		graphics.setColor(0xffffff);
		graphics.fillRect(0,0,176,204);
		graphics.drawImage(images[9],88,102,
				Graphics.VCENTER|Graphics.HCENTER);
		images[9]=null;

		if (showCredits==true)
		{
			graphics.setColor(0x000000);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			try{
				Image backdrop = Image.createImage("/cprhom.png");
				graphics.drawImage(backdrop,88,1, Graphics.TOP|Graphics.HCENTER);
			}
			catch(Exception ex)
			{
				graphics.drawString("© 2006 Acme Games",88,0, Graphics.TOP|Graphics.HCENTER);
			}
			graphics.drawString("www.acmegames.example",88,204,Graphics.BOTTOM|Graphics.HCENTER);
			return;
		}
		cod3le.soundPlayer.stopAll();
	}

	/**
	 * Drawn once, so image 10 is freed straight away; drawIndexed relies on fonts[0], which case
	 * 20 created before the title is reached.
	 */
	private static void showTitle()
	{
		loadImage(10);

		setScreen(21,-1,-1);
		resetClip();
		graphics.setColor(0x000000);
		graphics.fillRect(0,0,176,204);
		graphics.drawImage(images[10],88,51,
				Graphics.VCENTER|Graphics.HCENTER);
		images[10]=null;
		fonts[0].drawIndexed(graphics, 91, 88 ,153 , 176, Graphics.VCENTER|Graphics.HCENTER);
	}

	private static void showLoadScreen()
	{
		loadImage(12);
		setScreen(22,-1,-1);
		resetClip();
		graphics.setColor(0x000000);
		graphics.fillRect(0,0,176,204);
		graphics.drawImage(images[12],88,102,
				Graphics.VCENTER|Graphics.HCENTER);
		images[12]=null;
	}

	/**
	 * Example with cod3le.hasUrl true: {1,79,73,74,88,2} with exit at 5; otherwise {1,79,73,74,2}
	 * with exit at 4. The cursor is set after setScreen because setScreen zeroes it, and music
	 * starts only when thenPlayMusic and sound are both on.
	 */
	private static void showMainMenu(int menuCursor,boolean thenPlayMusic)
	{
		setScreen(1,7,-1);
		if (cod3le.hasUrl==true)
		{
			menuItems=new int[6];
			menuItems[4]=88;
			exitItemIndex=5;
		}
		else
		{
			menuItems=new int[5];
			exitItemIndex=4;
		}
		menuItems[0]=1;
		menuItems[1]=79;
		menuItems[2]=73;
		menuItems[3]=74;

		menuItems[exitItemIndex]=2;
		GameScreen.menuCursor=menuCursor;
		GameScreen2.state=1;
		if(soundEnabled && thenPlayMusic==true)
			cod3le.soundPlayer.playMusic(0,-1);
	}

	/**
	 * The cursor starts on the second item; case 6 handles the answer for both the menu flow and
	 * in game.
	 */
	private static void showConfirmMenu()
	{
		setScreen(6,7,6);
		menuItems = new int[] {82, 83};
		menuCursor=1;
	}

	/**
	 * Paints image 11 and frees it. Type 9 is screen 9 with the wrapped word 89 and soft keys 88
	 * and 6; any other type gives screen 10 with keys 88 and 2. Soft keys are drawn here because
	 * cases 9 and 10 never redraw.
	 */
	private static void showDialog(int dialogType)
	{
		loadImage(11);
		resetClip();

		graphics.setColor(0x6D6D6E);

		graphics.fillRect(0,0,176,204);

		graphics.drawImage(images[11],
				88,
				108,
				Graphics.VCENTER|Graphics.HCENTER);
		images[11]=null;

		if (dialogType==9)
		{
			setScreen(9,88,6);
			byte[] stringBytes = fonts[0].toUtf8Bytes(GameScreen2.getWord(89));
			fonts[0].wrapText(stringBytes,176);

			fonts[0].drawBytes(graphics,stringBytes,
					88,1,176,204,0,Graphics.TOP|Graphics.HCENTER);
		}
		else
			setScreen(10,88,2);

		drawSoftKeys();
	}

	private static void showTextScreen()
	{
		// Word 71 is wrapped to textWidth; the back key returns to the main or game menu according
		// to GameScreen2.state.
		setScreen(2,-1,6);

		menuItems=null;
		GameScreen.scrollPosition=0;

		String text=GameScreen2.getWord(71);
		loadText(text,textWidth);
	}

	/**
	 * One item per unlocked level. Example: unlockedLevel 2 gives {66,67,68}, and case 3 turns the
	 * cursor into GameScreen2.level.
	 */
	private static void showLevelMenu(int startPoint)
	{
		setScreen(3,7,6);

		menuItems = new int[unlockedLevel+1];
		for(int t=0;t<=unlockedLevel;t++){
			menuItems[t]=66+t;
		}

		GameScreen.menuCursor=startPoint;
	}

	/**
	 * A single toggle item: word 80 when sound is on, 81 when off.
	 */
	private static void showSoundMenu()
	{
		setScreen(4,7,6);

		menuItems = new int[1];

		if(soundEnabled)
			menuItems[0]=80;
		else
			menuItems[0]=81;

		GameScreen.menuCursor=0;
	}

	/**
	 * step is the load step; the intro picture is drawn only at step 1. Returns the y just below
	 * the banner frame: with bannerHeight 80, (204-86)>>1=59 and 59+86=145.
	 */
	private static int drawBanner(int step,Graphics gc)
	{
		int bannerY;
		gc.setClip(0,0,176,204);
		// Clears the screen when over 2 seconds have passed since the previous call.
		long elapsed	= (System.currentTimeMillis() - lastFrameTime);
		if(elapsed>2000){
			gc.setColor(0);
			gc.fillRect(0,0,176,204);
		}

		lastFrameTime = System.currentTimeMillis();
		if(step==1)
		{
			gc.setColor(0);
			gc.fillRect(0,0,176,204);
			try{
				// Framed intro picture of the level
				Image introImg=Image.createImage("/levint"+(GameScreen2.level+1)+".png");
				int w=introImg.getWidth();
				bannerHeight=introImg.getHeight();
				// The frame is 6 pixels wider and taller than the picture and is centred; the
				// picture sits 3 pixels inside it.
				int bannerX=((176 -w)>>1)-3;
				int pw=w+6;
				int ph=bannerHeight+6;

				gc.setColor(0x504000);
				gc.fillRect(bannerX,3,pw,ph);
				gc.setColor(0x806000);
				gc.drawRect(bannerX+1,4,pw-2,ph-2);
				gc.drawImage(introImg,bannerX+3,6,Graphics.TOP|Graphics.LEFT);
			}
			catch(Exception ex){

			}
		}

		// Later steps reuse the height of the last picture even though it is not redrawn.
		bannerY=(204-bannerHeight-6)>>1;

		return bannerY+(bannerHeight+6);
	}

	/**
	 * Called once per frame; the clip is reset before and after so every screen starts and ends
	 * with the full canvas. Key checks run before drawFrame, so a frame that handles a key does
	 * not redraw that screen.
	 */
	public static void update()
	{
		resetClip();

		switch(screen)
		{
			case 1:  // Main menu
				if(GameScreen2.consumeKeyPress(2101280))
				{
					if(menuCursor==0){
						if(unlockedLevel>0){
							// Don't bother with select if they haven't passed level 1
							showLevelMenu(0);
						}
						else
							startLoading();
					}
					else if (menuCursor==1)
						showSoundMenu();
					else if (menuCursor==2)
						showTextScreen();
					else if (menuCursor==3)
						showAboutScreen();
					else if (menuCursor==4)
					{
						// With the buy item present, index 4 is buy; without it, index 4 is exit.
						if (exitItemIndex==menuCursor)
							showConfirmMenu();
						else // buy now
							showDialog(9);
					}
					else if (menuCursor==5)
					{
						showConfirmMenu();
					}
				}
				else
				{
					drawFrame(0);
				}
				break;

			case 2:  // Instructions
			{
				if(GameScreen2.consumeKeyPress(524288))
				{
					if(GameScreen2.state==1)
						showMainMenu(2,false);
					else
						showGameMenu(2);
					break;
				}
				boolean canPageUp=false;
				boolean canPageDown=false;

				if (scrollPosition>0)
					canPageUp=true;
				if ((scrollPosition+scrollStep)<totalLines)
					canPageDown=true;

				// Example with totalLines 30 and scrollStep 13: paging down gives 13, then 26
				// clamped to 17 so the last page is full; paging up from 17 gives 4, then 0.
				if(GameScreen2.consumeKeyPress(8196)&&canPageUp==true)
				{
					scrollPosition-=scrollStep;
					if(scrollPosition<0)
						scrollPosition=0;
				}
				else if(GameScreen2.consumeKeyPress(33024)&&canPageDown==true)
				{
					scrollPosition+=scrollStep;
					if ((scrollPosition+scrollStep)>=totalLines)
					{
						scrollPosition=totalLines-scrollStep;
					}
				}

				drawFrame(73);

				// Page height, centred vertically.
				int canvasHeight=((scrollStep)*lineHeight);

				int scrollY=(204-canvasHeight)>>1;

				drawScrollBar(scrollY,canvasHeight,canPageUp,canPageDown);
				int boxHeight=canvasHeight-iconSize;

				// Scroll position marker, in 16.16 fixed point
				int totalGapHeight=totalLines-scrollStep+1;
				if (totalGapHeight>0)
				{
					int stepHeight=(boxHeight<<16)/totalGapHeight;

					int scrollYOffset=(stepHeight*scrollPosition)>>16;
					GameScreen2.drawSprite(1975,cursorX,scrollY+scrollYOffset,0,
							8,false, -1);
				}

				// Keeps the wrapped text inside the page.
				graphics.setClip(0,scrollY,176,canvasHeight);

				fonts[0].drawBytes(graphics,textBytes,textX,scrollY,textWidth,canvasHeight,lineHeight*scrollPosition,Graphics.TOP|Graphics.LEFT);
			}
			break;

			case 3:  // Level selection
				if(GameScreen2.consumeKeyPress(2101280))
				{
					// Level items are listed in level order, so the cursor is the level number.
					GameScreen2.level=menuCursor;
					startLoading();
				}
				else if(GameScreen2.consumeKeyPress(524288))
				{
					showMainMenu(0,false);
				}
				else
				{
					drawFrame(76);
				}
				break;

			case 4:  // Sound menu
				if(GameScreen2.consumeKeyPress(2101280))
				{
					// Updates the label, starts or stops music and persists the change.
					soundEnabled=!soundEnabled;

					if(soundEnabled)
					{
						menuItems[0]=80;
						cod3le.soundPlayer.playMusic(0,-1);
					}
					else
					{
						menuItems[0]=81;
						cod3le.soundPlayer.stopMusic();
					}

					writeSave();
				}
				else if(GameScreen2.consumeKeyPress(524288))
				{
					showMainMenu(1,false);
				}
				else
				{
					drawFrame(79);
				}
				break;

			case 5:  // About text, scrolls up after a pause
			{
				if (GameScreen2.consumeKeyPress(524288))
				{
					showMainMenu(3,false);
					break;
				}
				int lineY;
				// Short text is centred and returns after 3 seconds. Long text waits 2 seconds,
				// scrolls 2 pixels per frame, holds at maxScroll and returns once a further line
				// has passed. Example: lineHeight 12, contentHeight 170, 20 lines: canvasHeight
				// 240, maxScroll 70, return when scrollOffset exceeds 82.
				int canvasHeight=totalLines*lineHeight;
				if(canvasHeight<contentHeight)
				{
					if((GameScreen2.frameTime-stateStartTime)>3000)
					{
						showMainMenu(3,false);
						break;
					}
					lineY=(contentHeight-canvasHeight)>>1;
				}
				else
				{
					if((GameScreen2.frameTime-stateStartTime)>2000) // 2 second pause
						scrollOffset+=2;
					int maxScroll=canvasHeight-contentHeight;
					if (scrollOffset>(maxScroll+lineHeight)){
						showMainMenu(3,false);
						break;
					}

					if (scrollOffset>maxScroll)
						lineY=-maxScroll;
					else
						lineY=-scrollOffset;
				}
				drawFrame(74);
				// Top of the content area, below the title bar and its 1-pixel line.
				int y=lineHeight+4+1;
				graphics.setClip(0,y,176,contentHeight);

				graphics.setColor(0xffffff);
				fonts[0].drawBytes(graphics,textBytes,
						88,y,176,contentHeight,y-lineY
						,Graphics.HCENTER|Graphics.TOP);
			}
			break;

			case 6:  // Confirm quit
				if(GameScreen2.consumeKeyPress(2101280))
				{
					// State 1 means the menu flow; anything else means in game.
					if (GameScreen2.state==1)
					{
						if(menuCursor==0)
						{
							// From the menu flow, yes shows either the exit buy dialog or the
							// credits splash, and both end the game.
							if(cod3le.buyOnExit)
							{
								GameScreen.showDialog(10);
							}
							else
							{
								GameScreen.showSplash(true);
							}
						}
						else
							GameScreen.showMainMenu(exitItemIndex,false);
					}
					else
					{
						// return to main menu
						if (menuCursor==0)
							GameScreen.showMainMenu(0,true);
						else
							showGameMenu(3);
					}
				}
				else if(GameScreen2.consumeKeyPress(524288))
				{
					if(GameScreen2.state==1)
						showMainMenu(exitItemIndex,false);
					else
						GameScreen.showGameMenu(3);
				}
				else
				{
					drawFrame(5);
				}
				break;

			case 7:
				// Screen 7 from showPlayerMenu: the first item calls startLoading, the second
				// returns to the main menu with music.
				if(GameScreen2.consumeKeyPress(2101280))
				{
					if(menuCursor==0)
						startLoading();
					else
						showMainMenu(0,true);
				}
				else
				{
					drawFrame(86);
				}
				break;

			case 9:  // Buy dialog
				if(GameScreen2.consumeKeyPress(2101280))
				{
					// Sets cod3le.buyRequested and clears GameScreen2.running.
					cod3le.buyRequested=true;
					GameScreen2.running = false;
				}
				else if(GameScreen2.consumeKeyPress(524288))
				{
					showMainMenu(4,false);
				}
				break;

			case 10:  // Buy dialog on exit
				if(GameScreen2.consumeKeyPress(2101280))
				{
					cod3le.buyRequested=true;
					GameScreen2.running = false;
				}
				else if(GameScreen2.consumeKeyPress(524288) || GameScreen2.frameTime-stateStartTime>3000)
				{
					GameScreen2.running = false;
				}
				break;

			case 11:  // Wait screen
				if (GameScreen2.frameTime-stateStartTime>5000)
				{
					showMainMenu(0,true);
					break;
				}
				drawFrame(-1);
				resetClip();
				drawText(GameScreen2.getWord(90),88,(204-lineHeight)>>1,Graphics.HCENTER|Graphics.TOP);
				break;

			case 12:  // Loading, one image per frame
			{
				menuBackground=null;
				// Step 0 loads the tile set for GameScreen2.level (tileset_02 for level 3, else
				// tileset_01), and steps 1 to 7 load the loadOrder entries. A failed load leaves
				// loadStep unchanged, so the same image is tried again next frame.
				if (loadStep<=loadOrder.length)
				{
					boolean loaded=false;
					if(loadStep==0)
					{
						if (images[0]==null)
						{
							try {
								if(GameScreen2.level==3)
									images[0]=Image.createImage("/tileset_02.png");
								else
									images[0]=Image.createImage("/tileset_01.png");
								loaded=true;
							}
							catch (Exception e) { System.out.println("tile load failed");}
						}
						else
							loaded=true;
					}
					else
					{
						short loadIndex=loadOrder[loadStep-1];

						loaded=loadImage(loadIndex);
						if(loaded==false)
							System.out.println(" Load image "+loadIndex+" failed");
					}
					if(loaded)
					{
						loadStep++;

						// drawBanner gets the incremented step, so the intro picture is drawn only
						// right after the tile set loads.
						int barY=drawBanner(loadStep,graphics);

						resetClip();
						fonts[0].drawString(graphics,GameScreen2.getWord(66+GameScreen2.level),88,barY,Graphics.HCENTER|Graphics.BOTTOM);
						barY+=2;
						int loadWidth=160;
						// Example: 160/7=22 pixels per step, so step 3 fills 66, and the last step
						// is forced to the full 160 because 7*22 is only 154.
						int cw=(loadWidth)/loadOrder.length;
						int cx=cw*loadStep;
						if (cx>loadWidth||loadStep==loadOrder.length)
							cx=loadWidth;
						graphics.setColor(0xffffff);
						graphics.drawRect(7,barY,loadWidth+1,8);
						graphics.setColor(0xcccccc);
						graphics.fillRect(8,barY+1,cx,7);
					}
					break;
				}

				// Runs on the frame after loadStep passes loadOrder.length.
				GameScreen2.startLevel();
				GameScreen2.loadPanelImages();
				GameScreen2.loadSprites();

				// Keep the banner visible for at least 1.5 seconds
				do{
					try {
						Thread.sleep(100);
					}
					catch (Exception e) { }
				}
				while((System.currentTimeMillis() - lastFrameTime)<1500);
			}
			break;

			case 13:  // In-game menu
				if(GameScreen2.consumeKeyPress(2101280))
				{
					switch(menuCursor)
					{
						case 0:
							GameScreen2.paused=false;
							break;
						case 1:
							// Toggles sound, swaps item 1's label and saves.
							soundEnabled=!soundEnabled;
							menuItems[1]=(soundEnabled?80:81);
							writeSave();
							break;
						case 2:
							showTextScreen();
							break;
						case 3:
							showConfirmMenu();
							break;
						default:
							break;
					}
				}
				else
				{
					drawFrame(3);
				}
				break;

			case 14:
				// Screen 14 from showBackMenu: its one item returns to the main menu with music.
				if(GameScreen2.consumeKeyPress(2101280))
				{
					showMainMenu(0,true);
				}
				else
				{
					drawFrame(3);
				}
				break;

			case 20:  // Splash screen
			{
				// The first splash frame creates the fonts, gives each GameScreen2.babbleStream,
				// and computes the layout from lineHeight; later frames wait 3 seconds from
				// showSplash.
				if(fonts[0]==null) {
					for(int i=0;i<fontFiles.length;i++)
					{
						fonts[i]=new TextRenderer(fontFiles[i]);
						fonts[i].setInput(GameScreen2.babbleStream,0);
					}
					lineHeight=fonts[0].getLineHeight();
					computeLayout();
				}
				else if (GameScreen2.frameTime - stateStartTime > 3000)
				{
					if (showingCredits==true)
						GameScreen2.running=false;
					else
						showTitle();
				}
				break;
			}

			case 21:
				if (GameScreen2.frameTime - stateStartTime > 3000){
					showLoadScreen();
				}
				break;

			case 22:
				if (GameScreen2.frameTime - stateStartTime > 3000)
				{
					showLanguageScreen();
				}
				break;

			case 23:  // Language selection
			{
				// Zero when cod3le.buyOnExit is set; this blanks the exit label and ignores the
				// 0x80000 key.
				int leftOK=1;
				if(cod3le.buyOnExit)
				{
					leftOK=0;
				}
				graphics.setColor(0x000000);
				graphics.setClip(0,0,176,204);
				graphics.fillRect(0, 0, 176,204);

				graphics.setColor(0xffffff);

				String rightName=selectLabels[languageIndex];
				String leftName=exitLabels[languageIndex];

				if(leftOK==0)
					leftName="";

				graphics.drawString(leftName,1,203,Graphics.BOTTOM|Graphics.LEFT);
				graphics.drawString(rightName,175,203,Graphics.BOTTOM|Graphics.RIGHT);

				// Example: 204/(6+3)=22, so rows fall at 22, 44 and so on down to 132.
				int lineY=204/(languageNames.length+3);

				int lineStep=lineY;

				// Move once per key press
				int orig=	0xa104 & GameScreen2.heldKeys;
				if(orig==0)
					keyWasUp=true;
				if (orig>0&& keyWasUp)
				{
					if (orig==33024)
						languageIndex++;
					if (orig==8196)
						languageIndex--;
					keyWasUp=false;
				}
				// Wraps both ways, so moving up from 0 gives 5.
				if (languageIndex<0)
					languageIndex=selectLabels.length-1;
				if (languageIndex>=selectLabels.length)
					languageIndex=0;
				for (int langScreenNdx=0;langScreenNdx<languageNames.length;langScreenNdx++)
				{
					if(langScreenNdx==languageIndex)
						graphics.setColor(0xffffff);
					else
						graphics.setColor(0x008000);
					graphics.drawString(languageNames[langScreenNdx],88,lineY,Graphics.TOP|Graphics.HCENTER);
					lineY+=lineStep;
				}

				// 0x281020 is 2101280 plus 0x80000; when 0x80000 is held the select branch is
				// never taken.
				if ((GameScreen2.heldKeys & 0x281020)>0)
				{
					if((GameScreen2.heldKeys & 0x80000)>0)
					{
						if(leftOK!=0)
						{
							GameScreen.showSplash(true);
							return;
						}
					}
					else
					{
						GameScreen2.initLanguage(languageIndex);
						showMainMenu(0,true);
					}
				}
			}
			break;

			default:
				break;
		}

		resetClip();
	}

	/**
	 * Joins word 87, cod3le.version, a blank line and word 92, wrapped to 174. Example with
	 * lineHeight 12: scrollOffset starts at -28, so the text starts 28 pixels lower.
	 */
	private static void showAboutScreen()
	{
		setScreen(5,-1,6);

		String text= GameScreen2.getWord(87)+" "+cod3le.version+ "\n\n"+ GameScreen2.getWord(92);
		loadText(text,174);

		// Start below the visible area
		scrollOffset=-(lineHeight+4+lineHeight);
	}

	/**
	 * Handles its own cursor keys: 33024 moves down and wraps to 0, 8196 moves up and wraps to the
	 * last item. Example: 6 items, 5 rows, cursor 5: the first shown item is 5-2=3, clamped to 1;
	 * with lineHeight 12, canvasHeight=5*16-4=76 and the top is (204-76)>>1=64.
	 */
	private static void drawMenu()
	{
		int items=menuItems.length;
		int displayItems=visibleRows;
		if (displayItems>items)
			displayItems=items;
		if(GameScreen2.consumeKeyPress(33024))
		{
			menuCursor++;

			if (menuCursor==items)
			{
				// Wraparound code
				menuCursor=0;
			}
		}
		else if(GameScreen2.consumeKeyPress(8196))
		{
			if(menuCursor==0)
				menuCursor=items-1;
			else
				menuCursor--;
		}
		resetClip();

		// First visible item, keeping the cursor centred
		int selectedY=menuCursor-(displayItems>>1);
		if (selectedY<0)
			selectedY=0;
		else if ((selectedY+displayItems)>items)
		{
			selectedY=items-displayItems;
		}

		int yStep=lineHeight+4;
		int canvasHeight=displayItems*yStep-4;

		int y=((204-canvasHeight)>>1);
		boolean canPageUp=false;
		boolean canPageDown=false;

		if (selectedY>0)
			canPageUp=true;

		if ((selectedY+displayItems)<items)
			canPageDown=true;
		drawScrollBar(y,canvasHeight,canPageUp,canPageDown);

		int i=0;
		while (i<displayItems && selectedY<items)
		{
			if (selectedY==menuCursor)
			{
				drawText(GameScreen2.getWord(menuItems[selectedY]),textX,y,Graphics.TOP|Graphics.LEFT);
				// Centres the cursor sprite on the text line.
				GameScreen2.drawSprite(1975,cursorX,y+(lineHeight>>1)-(iconSize>>1),0,
						8,false, -1);
				resetClip();
			}
			else
				drawText(GameScreen2.getWord(menuItems[selectedY]),textX,y,Graphics.TOP|Graphics.LEFT);

			selectedY++;
			y+=yStep;
			i++;
		}
	}

	/**
	 * Draws a 1-pixel line at cursorX with arrows 3, 5 and 7 pixels wide at each end; bit 4 of
	 * frameCount makes them blink every 4 frames.
	 */
	private static void drawScrollBar(int y,int canvasHeight,boolean canPageUp,boolean canPageDown)
	{
		resetClip();

		graphics.setColor(0xb0a4a1);

		graphics.fillRect(cursorX,y,1,canvasHeight);

		// Blinking arrows
		if ((GameScreen2.frameCount & 4)!=0)
		{
			for (int i=1;i<4;i++)
			{
				int w=(i<<1)+1;
				if (canPageUp==true)
					graphics.fillRect(cursorX-i,y+i,w,1);
				if (canPageDown==true)
					graphics.fillRect(cursorX-i,y+canvasHeight-1-i,w,1);
			}
		}
	}

	/**
	 * Callers set menuItems and any other cursor after this call, because it clears both; it also
	 * calls GameScreen2.clearKeys and stamps stateStartTime.
	 */
	private static void setScreen(int newScreen,int rightLabel, int leftLabel){
		menuItems = null; // Ensure no menu remains
		System.gc();
		screen = newScreen;
		menuCursor=0;

		GameScreen2.clearKeys();
		rightLabelKey=rightLabel;
		leftLabelKey=leftLabel;
		stateStartTime= System.currentTimeMillis();
	}

	/**
	 * Stamps GameScreen2.lastFrameTime, not this class's lastFrameTime.
	 */
	private static void resetTimer(){
		menuItems = null; // Ensure no menu remains
		GameScreen2.lastFrameTime= System.currentTimeMillis();
		GameScreen2.clearKeys();
		System.gc();
	}

	private static void drawText(String text,int sx, int sy, int align)
	{
		fonts[0].drawString(graphics,text,sx,sy,align);
	}

	public static void startLoading()
	{
		cod3le.soundPlayer.stopAll();
		// Dropping the tile set makes step 0 reload it for the chosen level.
		images[0]=null;
		setScreen(12,-1,-1);

		resetTimer();
		loadStep=0;
		GameScreen2.state=1;
	}

	/**
	 * Word wraps the text to the given width and stores its line count
	 */
	public static void loadText(String word,int lineWidth){
		textBytes= fonts[0].toUtf8Bytes(word);
		totalLines=fonts[0].wrapText(textBytes,lineWidth);
	}

	/**
	 * Leaves the labels and menuItems as they are, because case 23 draws its own labels.
	 */
	private static void showLanguageScreen()
	{
		screen = 23;
		menuCursor = 0;
		GameScreen2.clearKeys();
		stateStartTime= System.currentTimeMillis();
	}

	/**
	 * Valid for indices 1 to 12. A cached image returns true without reloading; a failure prints,
	 * returns false and leaves the slot null.
	 */
	private static  boolean loadImage(int resNdx)
	{
		if (images[resNdx]==null)
		{
			try
			{
				images[resNdx]=Image.createImage("/"+resourceNames[resNdx-1]+".png");
			}
			catch(Exception ex)
			{
				System.out.println("Failed to load "+resourceNames[resNdx-1]+".png");
				return false;
			}
		}
		return true;
	}

	private static void drawMenuBackground(Graphics gc)
	{
		// The main menu drops the tile set and images 1 to 3.
		if (screen==1)
		{
			images[0]=null;

			images[2]=null;
			images[1]=null;
			images[3]=null;
		}
		// In game (tile set loaded) or while loading, the background is released and nothing is
		// drawn.
		if(images[0]!=null)
		{
			menuBackground=null;
			return;
		}
		else if (screen==12)
		{
			menuBackground=null;
			return;
		}
		try
		{
			if(menuBackground == null){
				menuBackground=Image.createImage("/menubg.png");
			}
		}
		catch(Exception ex)
		{
			return;
		}

		gc.drawImage(menuBackground,0,0,Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Draws the frame, title, softkeys and menu
	 */
	private static void drawFrame(int titleText)
	{
		// Example with lineHeight 12: title bar rows 0 to 15, white line at 16, middle rows 17 to
		// 186 (170, matching contentHeight), white line at 187, soft-key bar rows 188 to 203.
		resetClip();
		drawMenuBackground(graphics);
		int y=lineHeight+4;

		graphics.setColor(0);
		graphics.fillRect(0, 0,176,y);
		graphics.setColor(0xffffff);
		graphics.fillRect(0,y,176,1);
		y++;
		graphics.setColor(0x4a402d);
		int h=204-y-(lineHeight)-4-1;
		// The middle is filled only without a background image, so the image shows through.
		if (menuBackground==null)
			graphics.fillRect(0,y,176,h);
		y+=h;

		graphics.setColor(0xffffff);
		graphics.fillRect(0,y,176,1);
		y++;
		graphics.setColor(0);
		graphics.fillRect(0,y,176,204-y);

		if(titleText!=-1)
			drawCenteredText(GameScreen2.getWord(titleText));

		drawSoftKeys();
		// The menu is drawn last so it sits on top; since drawMenu reads the cursor keys, a menu
		// reacts only on frames where drawFrame runs.
		if (menuItems!=null)
			drawMenu();
	}

	/**
	 * Bottom softkeys
	 * */
	private static void drawSoftKeys()
	{
		if (leftLabelKey!=-1)
		{
			fonts[0].drawString(graphics,GameScreen2.getWord(leftLabelKey),1,202,Graphics.BOTTOM|Graphics.LEFT);
		}
		if (rightLabelKey!=-1){
			fonts[0].drawString(graphics,GameScreen2.getWord(rightLabelKey),175,202,Graphics.BOTTOM|Graphics.RIGHT);
		}
	}

	private static void drawCenteredText(String text)
	{
		resetClip();
		fonts[0].drawString(graphics,text,88,2,Graphics.TOP|Graphics.HCENTER);
	}

	static byte unlockedLevel;
	static boolean soundEnabled;

	/**
	 * Opens the store without creating it and requires version byte 6 in record 1. A wrong
	 * version, a missing store or any exception (including an empty store, where data stays null)
	 * leads to resetSave, which also writes the defaults.
	 */
	private static void loadSave(){
		RecordStore	rs=null;
		byte[] data=null;

		try{
			rs = RecordStore.openRecordStore("save", false);
			// Missing or other save version: write defaults
			if(rs!=null)
			{
				if (rs.getNumRecords() > 0) {
					data=rs.getRecord(1);
				}
				rs.closeRecordStore();

				if(data[0]!=6)
				{
					resetSave();
				}
				else{
					soundEnabled=(data[1]==1);
					unlockedLevel= data[2];
				}
			}
			else
			{
				resetSave();
			}
		}
		catch (RecordStoreNotFoundException rsnfe)
		{
			resetSave();
		}
		catch(Exception e) {
			resetSave();
		}
	}

	private static void resetSave(){
		unlockedLevel = 0;
		soundEnabled = true;
		writeSave();
	}

	/**
	 * Writes three bytes: version 6, sound 1 or 0, unlockedLevel. If records already exist, the
	 * store is deleted and recreated, so the new record becomes record 1, the one loadSave reads.
	 */
	public static void writeSave()
	{
		byte[] data = new byte[3];
		data[0]=6;  // save version
		data[1]=(byte)(soundEnabled?1:0);
		data[2]=unlockedLevel;
		RecordStore rs = null;

		try {
			rs= RecordStore.openRecordStore("save", true);
			if (rs.getNumRecords() == 0){
				rs.addRecord(data, 0, data.length);
			}
			else{
				rs.closeRecordStore();
				RecordStore.deleteRecordStore("save");
				rs=RecordStore.openRecordStore("save", true);
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		}
		catch(Exception ex) {
			System.out.println("Couldn't write save: " + ex);
			// rs may still be null here; that exception is swallowed as well.
			try {
				rs.closeRecordStore();
			}
			catch(Exception e) {
			}
		}
	}

	/**
	 * Redefines clip to full screen
	 */
	static void resetClip() {
		// After setClip, clipRect with the same rectangle leaves the whole canvas as the clip.
		graphics.setClip(0,0, 176,204);
		graphics.clipRect(0,0, 176,204);
	}

	static void showPlayerMenu() {
		GameScreen2.state=1;
		setScreen(7,7,-1);
		menuItems = new int[] {85,77};
	}

	static void showWaitScreen(){
		GameScreen2.state=1;
		setScreen(11,-1,-1);
	}

	/**
	 * Item 1 shows word 80 or 81 to match the sound state; the caller picks the cursor so
	 * returning from the text screen (2) or quit (3) lands on that item.
	 */
	static void showGameMenu(int menuCursor) {
		setScreen(13,7,-1);

		menuItems = new int[] {
			78,80,73,77};
		if(!soundEnabled)
			menuItems[1]=81;
		GameScreen.menuCursor=menuCursor;
	}

	static void showBackMenu() {
		// Ignored on startup screens 20 to 23.
		if(screen<20){
			setScreen(14,7,-1);

			menuItems = new int[] {78};
			GameScreen.menuCursor=0;
		}
	}

	static void playSound(int soundId)
	{
		if(soundEnabled)
			cod3le.soundPlayer.playSound(soundId);
	}

	/**
	 * Runs from 0 to 8 on screen 12.
	 */
	private static short loadStep;
}
