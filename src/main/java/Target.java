import javax.microedition.lcdui.Graphics;

/**
 * One enemy. type selects the size table and sprite, and frame indexes into that table.
 */
public class Target
{
	// Kind of target: 0-2 planes, 3 and 4 ships
	byte type;

	// position x,y
	int posX, posY;

	// image frame
	byte frame;

	// direction: 0-4 plane falling from the top
	// direction: 5-9 plane rising from the bottom
	byte direction; 
	boolean hit = false;
	boolean dead = false;
	boolean flipped = false;
	boolean exploding = false;
	boolean stunned = false;
	boolean attacking = false;
	boolean special = false;
	boolean active = false;
	boolean locked = false;
	boolean missileFired = false;
	byte deathStep = 0; // animation step for on death explosion

	// body sizes per frame for planes (types 0-2)
	static byte[][] planeSizes =
	{
	{47, 24},
	{37, 19},
	{27, 14},
	{47, 24},
	{37, 19},
	{27, 14},
	{47, 24},
	{37, 19},
	};

	// body sizes per frame for type 3
	static byte[][] shipSizes =
	{
	{52, 21},
	{36, 14},
	{28, 12},
	};

	// body sizes per frame for type 4
	static byte[][] boatSizes =
	{
	{23, 19},
	{19, 15},
	{14, 10},
	};

	// initial x positions for planes
	static int[] spawnX =
	{
	-128, -96, 64, 224, 256
	};

	// trajectories for drawMissile
	// {{startX,startY}, {ctrl1X,ctrl1Y}, {ctrl2X,ctrl2Y}, {endX,endY}}
	static byte[][][] trajectories =
	{
	{
	{
	5, 8
	}
	,
	{
	16, 29
	}
			, {32,48}, {55,51}}, {{21,8}, {27,27}, {39,39}, {55,51}}, {{56,8}, {48,24}, {62,35}
	, {55,51}}, {{88,8}, {75,20}, {64,34}, {55,51}}, {{112,12}, {100,27}, {82,44}
	, {55,51}}};

	/**
	 * Static, so it holds the last roll made by any target.
	 */
	static int lastRoll = 0;
	/**
	 * Static, so each new Target replaces it for all targets.
	 */
	static BattleCanvas game = null;

	// for drawShot
	byte phase = 0;
	byte tick = 0;
	int startX, startY, ctrl1X, ctrl1Y, ctrl2X, ctrl2Y, endX, endY;

	// for drawMissile
	byte stage = 0;
	byte curveIndex = 0;

	public Target(BattleCanvas canvas)
	{
		game = canvas; // initialize a reference to the game state
	}

	/**
	 * Only these five flags are reset. deathStep, phase, tick, stage and the other flags keep
	 * their values.
	 */
	public void init(byte level)
	{
		// reset variables
		hit = false;
		dead = false;
		flipped = false;
		exploding = false;
		stunned = false;

		// determine the type
		switch (level)
		{
			case 1:
				type = 0;
				break;
			case 2:
				type = 0;
				break;
			case 3:
				lastRoll = game.randomInt(2);
				if (lastRoll == 0)
					type = 0;
				else
					type = 2;
				break;
			case 4:
				lastRoll = game.randomInt(3);
				if (lastRoll == 0)
					type = 2;
				else if (lastRoll == 1)
					type = 3;
				else if (lastRoll == 2)
					type = 4;
				break;
			case 5:
				type = 2;
				break;
			case 6:
				lastRoll = game.randomInt(2);
				if (lastRoll == 0)
					type = 1;
				else
					type = 2;
				break;
			case 7:
			case 8:
				// Rolls 0 to 2 give type 1 (3 in 5), 3 gives type 3 and 4 gives type 4.
				lastRoll = game.randomInt(5);
				if (lastRoll == 0 || lastRoll == 1 || lastRoll == 2)
					type = 1;
				else if (lastRoll == 3)
					type = 3;
				else if (lastRoll == 4)
					type = 4;
				break;
		}

		// determine target frame and position
		if (type < 3)
		{
			// target is a plane
			direction = (byte)(game.randomInt(10)); // 0~9
			if (direction < 5)
			{
				// falling plane
				if (game.randomInt(2) == 0)
					frame = 2;
				else
					frame = 7;
				posY = -128; // initial Y
			}
			else
			{
				// rising plane
				frame = 4;
				posY = 256; // initial Y
			}
			// finally determine initial X
			posX = spawnX[direction % 5];
		}
		else if (type == 3)
		{
			direction = (byte)(game.randomInt(2)); //  0~1
			if (direction == 0)
				posX = -128; // initial X for flying right "-->"
			else
				posX = 256; // initial X for flying left "<--"
			// posY lies in seaLevel..seaLevel+21. Frame 0 is never chosen here.
			posY = game.randomInt(22) + game.seaLevel; // initial Y
			if (posY <= 50)
				frame = 2;
			else
				frame = 1;
		}
		else
		{
			direction = (byte)(game.randomInt(2)); //  0~1
			if (direction == 0)
				posX = -128; // initial X for flying right "-->"
			else
				posX = 256; // initial X for flying left "<--"
			// The range here is one smaller than for type 3: seaLevel..seaLevel+20.
			posY = game.randomInt(21) + game.seaLevel; // initial Y
			if (posY <= 50)
				frame = 2;
			else
				frame = 1;
		}
	}

	public void drawBody(Graphics g)
	{
		if (!hit)
		{
			switch (type)
			{
				// planes
				case 0:
				case 1:
				case 2:
					// enemyImages holds five images per plane type, so type 2 uses indices 10 to
					// 14. Types 3 and 4 use 15 and 16.
					switch (frame)
					{
						case 0:
							game.drawSprite(g, posX, posY, game.enemyImages[0 + type * 5]
							, 0, 0, 47, 24);
							break;
						case 1:
							game.drawSprite(g, posX, posY, game.enemyImages[0 + type * 5]
							, 48, 3, 37, 19);
							break;
						case 2:
							g.drawImage(game.enemyImages[1 + type * 5], posX, posY, 0);
							break;
						case 3:
							game.drawSprite(g, posX, posY, game.enemyImages[2 + type * 5]
							, 0, 0, 47, 24);
							break;
						case 4:
							game.drawSprite(g, posX, posY, game.enemyImages[2 + type * 5]
							, 48, 3, 37, 19);
							break;
						case 5:
							game.drawSprite(g, posX, posY, game.enemyImages[2 + type * 5]
							, 86, 5, 27, 14);
							break;
						case 6:
							g.drawImage(game.enemyImages[3 + type * 5], posX, posY, 0);
							break;
						case 7:
							g.drawImage(game.enemyImages[4 + type * 5], posX, posY, 0);
							break;
					}
					break;
				case 3:
					switch (frame)
					{
						case 0:
							game.drawSprite(g, posX, posY, game.enemyImages[15], 0, 0, 52, 21);
							break;
						case 1:
							game.drawSprite(g, posX, posY, game.enemyImages[15], 53, 4, 35, 14);
							break;
						case 2:
							game.drawSprite(g, posX, posY, game.enemyImages[15], 90, 6, 26, 11);
							break;
					}
					break;
				case 4:
					switch (frame)
					{
						case 0:
							game.drawSprite(g, posX, posY, game.enemyImages[16], 0, 0, 23, 19);
							break;
						case 1:
							game.drawSprite(g, posX, posY, game.enemyImages[16], 24, 2, 19, 15);
							break;
						case 2:
							game.drawSprite(g, posX, posY, game.enemyImages[16], 44, 4, 14, 10);
							break;
					}
					break;
			}
		}
		else
		{
			drawDeath(g);
		}
	}

	/**
	 * Each step is shown until 100 ms after lastHitTime. That value is not changed here, so once
	 * it has passed, each call advances one step. Step 4 draws nothing.
	 */
	public void drawDeath(Graphics g)
	{
		switch (deathStep)
		{
			case 0:
				if (game.currentTimeMillis() - game.lastHitTime < 100)
					game.drawSprite(g, posX, posY, game.explodeImage, 0, 0, 24, 24);
				else
				{
					game.drawSprite(g, posX, posY, game.explodeImage, 24, 0, 24, 24);
					++deathStep;
				}
				break;
			case 1:
				if (game.currentTimeMillis() - game.lastHitTime < 100)
					game.drawSprite(g, posX, posY, game.explodeImage, 24, 0, 24, 24);
				else
				{
					game.drawSprite(g, posX, posY, game.explodeImage, 48, 0, 26, 24);
					++deathStep;
				}
				break;
			case 2:
				if (game.currentTimeMillis() - game.lastHitTime < 100)
					game.drawSprite(g, posX, posY, game.explodeImage, 48, 0, 26, 24);
				else
				{
					game.drawSprite(g, posX, posY, game.explodeImage, 74, 0, 22, 24);
					++deathStep;
				}
				break;
			case 3:
				if (game.currentTimeMillis() - game.lastHitTime < 100)
					game.drawSprite(g, posX, posY, game.explodeImage, 74, 0, 22, 24);
				else
					deathStep = 4;
				break;
		}
	}

	public boolean isDone()
	{
		// Always false.
		return false;
	}

	// Test if the target is in the on-screen region
	public boolean isVisible()
	{
		boolean result = false;
		switch (type)
		{
			case 0:
			case 1:
			case 2:
				// The visible region is 128 x 74 from the origin.
				result = game.overlapRect(posX, posY
				, planeSizes[frame][0], planeSizes[frame][1], 0, 0, 128, 74);
				break;
			case 3:
				result = game.overlapRect(posX, posY
				, shipSizes[frame][0], shipSizes[frame][1], 0, 0, 128, 74);
				break;
			case 4:
				result = game.overlapRect(posX, posY
				, boatSizes[frame][0], boatSizes[frame][1], 0, 0, 128, 74);
				break;
		}
		return result;
	}

	public void updateAim(int shotX, int shotY, int crosshairSize)
	{
		switch (type)
		{
			// planes
			case 0:
			case 1:
			case 2:
				// check if the plane is under the crosshair
				if (posX + planeSizes[frame][0] > shotX
				&& posX < shotX + crosshairSize
				&& posY + planeSizes[frame][1] > shotY
				&& posY < shotY + crosshairSize)
				{
					// Only planes react. Frame 2 becomes 1, frame 7 becomes 6, and rising planes
					// become 5.
					if (direction < 5) // 0-4: falling plane
					{
						if (frame == 2)
							frame = 1;
						else if (frame == 7)
							frame = 6;
					}
					else
						// 5-9: rising plane
						frame = 5;
				}
				break;

		} // switch (target.type)
	}

	// Shot from the target's centre towards the player, in four steps.
	public void drawShot(Graphics g)
	{
		// compute the path on the first frame
		if (phase == 0 && tick == 0)
		{
			// For example, posX 10, posY 0 and frame 2 (27 x 14) give a start of (23, 7). ctrl1 is
			// (35, 26) and ctrl2 is (47, 45), at thirds of the line to (60, 65).
			startX = posX + planeSizes[frame][0] / 2;
			startY = posY + planeSizes[frame][1] / 2;
			endX = 60;
			endY = 65;
			if (startX <= 64)
			{
				// start left of the end point
				ctrl1X = startX + (endX - startX) / 3;
				ctrl1Y = startY + (endY - startY) / 3;
				ctrl2X = startX + 2 * (endX - startX) / 3;
				ctrl2Y = startY + 2 * (endY - startY) / 3;
			}
			else
			{
				// start right of the end point
				ctrl1X = startX - (startX - endX) / 3;
				ctrl1Y = startY + (endY - startY) / 3;
				ctrl2X = startX - 2 * (startX - endX) / 3;
				ctrl2Y = startY + 2 * (endY - startY) / 3;
			}
		}

		// each point is shown for 8 ticks
		switch (phase)
		{
			// Each phase shows its point for 7 ticks, then draws the next point once. Phase 4
			// draws nothing. The path is recomputed only when phase and tick are both 0.
			case 0:
				if (tick < 7)
				{
					game.drawSprite(g, startX, startY, game.bulletImage, 24, 3, 3, 3);
					++tick;
				}
				else
				{
					game.drawSprite(g, ctrl1X, ctrl1Y, game.bulletImage, 18, 2, 5, 5);
					tick = 0;
					++phase;
				}
				break;
			case 1:
				if (tick < 7)
				{
					game.drawSprite(g, ctrl1X, ctrl1Y, game.bulletImage, 18, 2, 5, 5);
					++tick;
				}
				else
				{
					game.drawSprite(g, ctrl2X, ctrl2Y, game.bulletImage, 10, 1, 7, 7);
					tick = 0;
					++phase;
				}
				break;
			case 2:
				if (tick < 7)
				{
					game.drawSprite(g, ctrl2X, ctrl2Y, game.bulletImage, 10, 1, 7, 7);
					++tick;
				}
				else
				{
					game.drawSprite(g, endX, endY, game.bulletImage, 0, 0, 9, 9);
					tick = 0;
					++phase;
				}
				break;
			case 3:
				if (tick < 7)
				{
					game.drawSprite(g, endX, endY, game.bulletImage, 0, 0, 9, 9);
					++tick;
				}
				else
				{
					tick = 0;
					++phase;
				}
				break;
		}
	}

	// Missile moving along one of the predefined trajectories
	public void drawMissile(Graphics g)
	{
		// pick the trajectory on the first frame
		if (stage == 0 && tick == 0)
		{
			// Stages 0 to 2 last 15 calls each and stage 3 lasts 21. Stage 4 draws nothing until
			// stage and tick are reset.
			curveIndex = (byte)(game.randomInt(5)); // select one of 5 curves
			startX = trajectories[curveIndex][0][0];
			startY = trajectories[curveIndex][0][1];
			ctrl1X = trajectories[curveIndex][1][0];
			ctrl1Y = trajectories[curveIndex][1][1];
			ctrl2X = trajectories[curveIndex][2][0];
			ctrl2Y = trajectories[curveIndex][2][1];
			endX = trajectories[curveIndex][3][0];
			endY = trajectories[curveIndex][3][1];
		}

		switch (stage)
		{
			case 0:
				if (tick < 14)
				{
					game.drawSprite(g, startX, startY, game.enemyBImage, 83, 3, 15, 15);
					++tick;
				}
				else
				{
					game.drawSprite(g, ctrl1X, ctrl1Y, game.enemyBImage, 42, 2, 16, 16);
					tick = 0;
					++stage;
				}
				break;
			case 1:
				if (tick < 14)
				{
					game.drawSprite(g, ctrl1X, ctrl1Y, game.enemyBImage, 42, 2, 16, 16);
					++tick;
				}
				else
				{
					game.drawSprite(g, ctrl2X, ctrl2Y, game.enemyBImage, 22, 1, 18, 18);
					tick = 0;
					++stage;
				}
				break;
			case 2:
				if (tick < 14)
				{
					game.drawSprite(g, ctrl2X, ctrl2Y, game.enemyBImage, 22, 1, 18, 18);
					++tick;
				}
				else
				{
					game.drawSprite(g, endX, endY, game.enemyBImage, 0, 0, 20, 20);
					tick = 0;
					++stage;
				}
				break;
			case 3:
				// hold at the end point a little longer
				if (tick < 20)
				{
					game.drawSprite(g, endX, endY, game.enemyBImage, 0, 0, 18, 18);
					++tick;
				}
				else
				{
					tick = 0;
					++stage;
				}
				break;
		}
	}
}
