/*
 * Builds and runs one pinball table layout. initialize fills the Stage geometry, hit boxes, lamp
 * groups and target rectangles; the constructor then slices the packed terrain bitmap into
 * per-cell frames and creates the flip tiles. Target and trap sequences are created with this
 * level and an id, and trigger turns each id into score, messages, lamp changes and tile flips.
 * update keeps two lamps in step with tile state after refreshTile, and reset returns every flip
 * tile to its starting image. Hit-test coordinates are 8.8 fixed point, while sprite and tile
 * positions stay in whole pixels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SiegeLevel extends Stage
{
	Image dotImage3;
	Image dotImage2;
	Image dotImage;
	Image towerImage1;
	Image towerImage2;
	Image towerImage3;
	Image towerImage4;
	Image towerImage5;
	public SiegeLevel(SiegeCanvas canvas)
	{
		clock = canvas;
		// initialize must run first, because it allocates tileFrames and cellPositions, which the
		// slicing loops below index.
		initialize();
		byte[][] frameData = new byte[6][];
		Image padSheet = null;
		try {
			backdrop = Utils.loadImage("table_bw");
			padSheet = Utils.loadImage("pads");
		} catch (Exception ex) {
			
		}
		// terrainBits is addressed as 20 bytes per row with four 2-bit pixels per byte, so a row
		// spans 80 pixels, the level width.
		terrainBits = clock.readResource("pbm", 3000, 0);
		// Cell i reads its pad mask from frameData[i+3]; each mask is used as 12 rows of 4 bytes,
		// 16 pixels wide.
		frameData[3] = clock.readResource("pbm", 48, 3100);
		frameData[4] = clock.readResource("pbm", 48, 3148);
		frameData[5] = clock.readResource("pbm", 48, 3196);
		Image[] padImages = new Image[3];
		for (int i = 0; i < 3; i++)
		{
			// Each pad is a 16x12 crop made by drawing the sheet shifted left 16 pixels per index,
			// so pad 2 starts at sheet x 32.
			padImages[i] = Image.createImage(16, 12);
			Graphics inputGraphics = padImages[i].getGraphics();
			inputGraphics.drawImage(padSheet, -16*i, 0, Graphics.LEFT | Graphics.TOP);
		}
		for (int i = 0; i < 3; i++)
		{
			// Both frames start as the same copy of the terrain under the cell, 12 rows of 5
			// bytes; frame 1 then gets the pad drawn over it.
			tileFrames[i][0] = new byte[60];
			tileFrames[i][1] = new byte[60];
			// delta rounds the cell x down to a whole byte, and 5 bytes (20 pixels) cover the
			// 16-pixel pad plus up to 3 pixels of misalignment. For cell 0 at x 21, delta is 20
			// and the copy starts at byte 5 of rows 136 to 147.
			int delta = cellPositions[i][0] - (cellPositions[i][0] % 4);
			for (int j = 0; j < 12; j++)
			{
				for (int k = 0; k < 5; k++)
				{
					// (4*j)+j is 5*j, the start of row j inside the 5-byte-wide frame.
					tileFrames[i][0][(4*j) + j + k] = terrainBits[(j + cellPositions[i][1])*20 + (delta/4) + k];
					tileFrames[i][1][(4*j) + j + k] = terrainBits[(j + cellPositions[i][1])*20 + (delta/4) + k];
				}
			}
		}
		// overlay the 2-bit pad pixels onto the second frame of each cell
		for (int i = 0; i < 3; i++)
		{
			for (int j = 0; j < 12; j++)
			{
				for (int k = 0; k < 16; k++)
				{
					
					// Pixel k sits in mask byte k/4 at bits (k%4)*2; temp takes its 2-bit value
					// and then moves it to the bit slot it lands in after the cell's x offset.
					int temp = (frameData[i+3][(4*j) + (k/4)] & (3 << ((k % 4)*2))) >> ((k % 4)*2);
					temp = temp << (((k + cellPositions[i][0]) % 4)*2);
					// The destination byte also shifts by x%4. For cell 0 (x 21, x%4 = 1), pixel 0
					// goes to byte 5*j bits 2-3 and pixel 3 goes to byte 5*j+1 bits 0-1.
					int pos = ((4*j) + j + ((k + (cellPositions[i][0] % 4))/4));
					// v ^ (v & mask) clears only the two target bits, so the OR below replaces the
					// terrain pixel instead of mixing with it.
					tileFrames[i][1][pos] = (byte)(tileFrames[i][1][pos] ^ 
							(tileFrames[i][1][pos] & (3 << ((k + cellPositions[i][0])%4)*2)));
					tileFrames[i][1][pos] |= temp;
				}
			}
		}
		try
		{
			cells[0] = new Sprite(padImages[0]);
			cells[1] = new Sprite(padImages[1]);
			cells[2] = new Sprite(padImages[2]);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Pads start hidden and sit at their whole-pixel cell corners, the same corners used to
		// slice the terrain above.
		for (int i = 0; i < 3; i++)
		{
			cells[i].setVisible(false);
		}
		cells[0].setPosition(cellPositions[0][0], cellPositions[0][1]);
		cells[1].setPosition(cellPositions[1][0], cellPositions[1][1]);
		cells[2].setPosition(cellPositions[2][0], cellPositions[2][1]);
		// The trigger ids 24 and 25 here match the Catapult and Assault tower cases of trigger.
		checkpoints = new Cannonball[]
		{
				new Cannonball(1, 135, 8, 11, 5, 133, 0, -1536, 24, 0),
				new Cannonball(9, 4, 7, 7, 12, 7, 1494, -356, 25, 0)
		};
		// trigger and update refer to tiles by index: 0 and 1 for ids 32 and 33, 2 and 3 for the
		// catapult, tower and moat ids, and 4 to 6 for the three gates. Tiles 0 and 1 use the same
		// replacement offset.
		tiles = new FlipTile[]
		{
				new FlipTile(72, 133, 8, 9, extractTiles(72, 133, 8, 9), clock.readResource("pbm", 18, 3000)),
				new FlipTile(72, 75, 8, 9, extractTiles(72, 75, 8, 9), clock.readResource("pbm", 18, 3000), 400),
				new FlipTile(0, 15, 8, 10, extractTiles(0, 15, 8, 10), clock.readResource("pbm", 20, 3018)),
				new FlipTile(16, 3, 8, 7, extractTiles(16, 3, 8, 7), clock.readResource("pbm", 14, 3038), 200),
				new FlipTile(8, 42, 16, 4, extractTiles(8, 42, 16, 4), clock.readResource("pbm", 16, 3052)),
				new FlipTile(24, 42, 16, 4, extractTiles(24, 42, 16, 4), clock.readResource("pbm", 16, 3068)),
				new FlipTile(32, 42, 16, 4, extractTiles(32, 42, 16, 4), clock.readResource("pbm", 16, 3084))
		};
	}
	/**
	 * Sets the Stage fields this level relies on before the constructor builds graphics;
	 * tileFrames, traps, triggers and switches are all created here.
	 */
	private void initialize()
	{
		width = 80;
		height = 150;
		offsetX = 16;
		offsetY = 12;
		cellCount = 3;
		// Cell 0 forms a group on its own, and cells 1 and 2 share a group.
		cellGroups = new int[][]
		{
				new int[]
						{
							0
						},
				new int[]
						{
					1, 2
						}
		};
		cellPositions = new int[][]
				{
				new int[]
					{
						21, 136
					},
					new int[]
					{
						43, 136
					},
					new int[]
					{
						56, 90
					}
				};
		cells = new Sprite[cellCount];
		startX = 75;
		startY = 144;
		// Two sets of three cells; each cell holds three points and a final {x, y, width, height}
		// box. The second set moves a few points, e.g. cell 0's first point goes from (21,137) to
		// (20,142) and its box widens from 18 to 19.
		hitBoxes = new int[][][][]
		   {
				new int[][][]
				   {
					new int[][]
						{
							new int[]
							{
								21, 137
							},
							new int[]
							{
								39, 135
							},
							new int[]
							{
								37, 147
							},
							new int[]
							{
								21, 135, 18, 12
							}
						},
						new int[][]
						{
							new int[]
							{
								41, 135
							},
							new int[]
							{
								58, 137
							},
							new int[]
							{
								43, 147
							},
							new int[]
							{
								41, 135, 17, 12
							}
						},
						new int[][]
						{
							new int[]
							{
								54, 89
							},
							new int[]
							{
								70, 90
							},
							new int[]
							{
								56, 101
							},
							new int[]
							{
								54, 89, 16, 12
							}	
						}
				   },
				  new int[][][]
				   {
				   		new int[][]
				   		{
				   			new int[]
				   			{
				   				20, 142
				   			},
							new int[]
				   			{
								39, 135
				   			},
							new int[]
				   			{
								37, 147
				   			},
							new int[]
				   			{
								20, 135, 19, 12
				   			}
				   		},
				   			new int[][]
				   			{
				   				new int[]
				   				{
				   					41, 135
				   				},
								new int[]
				   				{
									59, 142
				   				},
								new int[]
				   				{
									43, 147
				   				},
								new int[]
				   				{
									41, 135, 18, 12
				   				}
				   			},
								new int[][]
				   				{
								new int[]
				   				{
									54, 89
				   				},
								new int[]
				   				{
									71, 96
				   				},
								new int[]
				   				{
									56, 101
				   				},
									new int[]
				   				{
									54, 89, 17, 12
				   				}	
				   		}
				   }
		   };
		   // Converts every hit-box value to 8.8 fixed point in place, e.g. 21 becomes 5376, which
		   // matches the n*256 rectangles below.
		   for (int i = 0; i < hitBoxes.length; i++)
		   {
			   for (int j = 0; j < hitBoxes[i].length; j++)
			   {
				   for (int k = 0; k < hitBoxes[i][j].length; k++)
				   {
					   for (int l = 0; l < hitBoxes[i][j][k].length; l++)
					   {
						   hitBoxes[i][j][k][l] <<= 8;
					   }
				   }
			   }
		   }
		   // Only the outer arrays are made here; the constructor fills in the 60-byte frames.
		   tileFrames = new byte[cellCount][2][];
		   // The single trap rectangle reports id 5, which advances the tower lamps in trigger.
		   traps = new TargetSequence[]
		   {
		       	new TargetSequence(new Rect[]
		        {
		    		new Rect(57*256, 16*256, 11*256, 41*256),
		    	}, this, 5, 0, 0)
		   };
		   try
		   {
			   dotImage = Image.createImage("/dot.png");
			   dotImage2 = Image.createImage("/dot2.png");
			   dotImage3 = Image.createImage("/dot3.png");
			   // The tower sheet is cut into five 9x9 frames stepping 8 pixels down, one for each
			   // tower lamp in switches[5].
			   Image towerSheet = Utils.loadImage("tower");
			   Image[] towerImages = new Image[5];
			   for (int i = 0; i < 5; i++)
			   {
				   towerImages[i] = Image.createImage(9, 9);
				   towerImages[i].getGraphics().drawImage(towerSheet, 0, -8*i, Graphics.LEFT | Graphics.TOP);
			   }
			   towerImage1 = towerImages[0];
			   towerImage2 = towerImages[1];
			   towerImage3 = towerImages[2];
			   towerImage4 = towerImages[3];
			   towerImage5 = towerImages[4];
		   }
		   catch (Exception e)
		   {
			   
		   }
		   // shootAgainLight is the same object as switches[7][0], so a change through either
		   // reference shows in both.
		   shootAgainLight = new HitZone(37, 144, dotImage2);
		   // trigger and update use these groups by index: 0 to 2 are the gate lamps for ids 0 to
		   // 2, 3 is the catapult, 4 the cannons, 5 the tower, 6 follows tile 1 and 8 holds the
		   // lamp tied to tile 3. Group lengths set how many hits complete each sequence.
		   switches = new HitZone[][]
		   {
			new HitZone[]
			{
				new HitZone(15, 46, dotImage),
			},
			new HitZone[]
			{
				new HitZone(27, 46, dotImage),
				new HitZone(27, 53, dotImage),
			},
			new HitZone[]
			{
				new HitZone(39, 46, dotImage),
				new HitZone(39, 53, dotImage),
				new HitZone(39, 60, dotImage),
			},
			new HitZone[]
			{
				new HitZone(2, 127, dotImage),
				new HitZone(2, 121, dotImage),
				new HitZone(2, 115, dotImage),
				new HitZone(2, 109, dotImage),
			},
			new HitZone[]
			{
				new HitZone(72, 12, dotImage3),
				new HitZone(71, 6, dotImage3),
				new HitZone(66, 2, dotImage3),
				new HitZone(60, 2, dotImage3),
				new HitZone(54, 4, dotImage3),
				new HitZone(48, 6, dotImage3)
			},
			new HitZone[]
		    {
				new HitZone(52, 21, towerImage1),
				new HitZone(52, 29, towerImage2),
				new HitZone(52, 37, towerImage3),
				new HitZone(52, 45, towerImage4),
				new HitZone(52, 53, towerImage5),
			},
			new HitZone[]
            {
		    	new HitZone(71, 69, dotImage2)
			},
			new HitZone[]
			{
				shootAgainLight
			},
			new HitZone[]
			{
				new HitZone(2, 10, dotImage2),
				new HitZone(23, 4, dotImage2)
			}
		   };
		   // Each third argument matches an id handled in trigger; the trap above uses 5.
		   triggers = new TargetSequence[]
		   {
				new TargetSequence(new Rect[]
				        {
				    		new Rect(70*256, 38*256, 10*256, 10*256),
				    		new Rect(70*256, 15*256, 10*256, 10*256),
				    		new Rect(54*256, 2*256, 10*256, 11*256)
				    	}, this, 4, 0),
				new TargetSequence(new Rect[]
				        {
						new Rect(71*256, 118*256, 8*256, 12*256)
				    	}, this, 32, 0),
				new TargetSequence(new Rect[]
				        {
						new Rect(70*256, 14*256, 10*256, 8*256)
				    	}, this, 33, 0),
				new TargetSequence(new Rect[]
				        {
						new Rect(15*256, 42*256, 6*256, 4*256)
				    	}, this, 0, 0),
				new TargetSequence(new Rect[]
				        {
						new Rect(27*256, 42*256, 6*256, 4*256)
				    	}, this, 1, 0),
				new TargetSequence(new Rect[]
				        {
						new Rect(39*256, 42*256, 6*256, 4*256)
				    	}, this, 2, 0),
				new TargetSequence(new Rect[]
				        {
						new Rect(15*256, 38*256, 6*256, 4*256)
				    	}, this, 37, 0),
				new TargetSequence(new Rect[]
				        {
						new Rect(27*256, 38*256, 6*256, 4*256)
				    	}, this, 38, 0),
				new TargetSequence(new Rect[]
				        {
						new Rect(39*256, 38*256, 6*256, 4*256)
				    	}, this, 39, 0),
				new TargetSequence(new Rect[]
				        {
						new Rect(15*256, 46*256, 6*256, 4*256)
				    	}, this, 34, 0),
				new TargetSequence(new Rect[]
				        {
						new Rect(27*256, 46*256, 6*256, 4*256)
				    	}, this, 35, 0),
				new TargetSequence(new Rect[]
				        {
						new Rect(39*256, 46*256, 6*256, 4*256)
				    	}, this, 36, 0),
				new TargetSequence(new Rect[]
				         {
						new Rect(0, 48*256, 10*256, 7*256),
						new Rect(0, 28*256, 10*256, 7*256),
				         }, this, 40, 0)
		   };
	}
	
	/**
	 * Handles an event id from a target or trap sequence, and ignores ids with no case, such as 3.
	 * Every award is clock.multiplier times a base value, so the multiplier at that moment decides
	 * the points.
	 */
	public void trigger(int id, int value)
	{
		if (id == 0)
		{
			// While tile 4 shows its alternate image, hits on this gate do nothing; ids 34 and 37
			// switch that state.
			if (tiles[4].showingAlt)
			return;
			// Finds the first unlit lamp. With a single lamp the gate falls on the first hit for
			// multiplier*1350, and later hits find nothing to light.
			for (int i = 0; i < switches[0].length; i++)
			{
				if (!switches[0][i].isDestroyed())
				{
					if (!switches[0][0].isDestroyed())
					clock.showMessage("Gate destroyed");
					switches[0][i].setDestroyed(true);
					SoundPlayer.playEffect(5);
					clock.score += clock.multiplier*1350;
					break;
				}
			}
		}
		else if (id == 1)
		{
			if (tiles[5].showingAlt)
			return;
			for (int i = 0; i < switches[1].length; i++)
			{
				if (!switches[1][i].isDestroyed())
				{
					// The message depends on how many lamps are already lit: none gives Battering
					// ram and one gives Gate destroyed.
					if (!switches[1][1].isDestroyed())
					{
						if (!switches[1][0].isDestroyed())
						{
							clock.showMessage("Battering ram");
						}
						else
						{
							clock.showMessage("Gate destroyed");
						}
					}
					switches[1][i].setDestroyed(true);
					SoundPlayer.playEffect(5);
					clock.score += clock.multiplier*100;
					// Full gate over two hits: multiplier*(100+100+1250).
					if (i == 1)
					clock.score += clock.multiplier*1250;
					break;
				}
			}
		}
		else if (id == 2)
		{
			if (tiles[6].showingAlt)
			return;
			for (int i = 0; i < switches[2].length; i++)
			{
				if (!switches[2][i].isDestroyed())
				{
					// With three lamps, hits one and two show Battering ram and the third shows
					// Gate destroyed and earns the 1250 extra, so the full gate gives
					// multiplier*(100+100+100+1250) = 1550*multiplier.
					if (!switches[2][2].isDestroyed())
					{
						if (!switches[2][1].isDestroyed())
						{
							clock.showMessage("Battering ram");
						}
						else
						{
							clock.showMessage("Gate destroyed");
						}
					}
					switches[2][i].setDestroyed(true);
					SoundPlayer.playEffect(5);
					clock.score += clock.multiplier*100;
					if (i == 2)
					clock.score += clock.multiplier*1250;
					break;
				}
			}
		}
		else if (id == 4)
		{
			clock.showMessage("Cannons fired");
			// Each hit lights the next of six lamps, and the message and 1000 award come on every
			// hit.
			for (int i = 0; i < switches[4].length; i++)
			{
				if (!switches[4][i].isDestroyed())
				{
					switches[4][i].setDestroyed(true);
					SoundPlayer.playEffect(3);
					// Sixth light: bonus, next multiplier, lights cleared.
					if (i + 1 == switches[4].length)
					{
						clock.score += clock.multiplier*10000;
						clock.multiplier++;
						for (int j = 0; j < switches[4].length; j++)
						{
							switches[4][j].setDestroyed(false);
						}
					}
					break;
				}
			}
			// Added after any multiplier increment, so at multiplier 1 the sixth hit gives 10000 + 2*1000.
			clock.score += clock.multiplier*1000;
		}
		else if (id == 5)
		{
			// Five tower lamps. The sound and message come only with the fifth, which also raises
			// the multiplier and clears the lamps.
			for (int i = 0; i < switches[5].length; i++)
			{
				if (!switches[5][i].isDestroyed())
				{
					switches[5][i].setDestroyed(true);
					if (i + 1 == switches[5].length)
					{
						clock.showMessage("Tower destroyed");
						clock.score += clock.multiplier*2000;
						clock.multiplier++;
						SoundPlayer.playEffect(3);
						for (int j = 0; j < switches[5].length; j++)
						{
							switches[5][j].setDestroyed(false);
						}
					}
					break;
				}
			}
			// Uses the new multiplier after a completed tower, as in the cannon case.
			clock.score += clock.multiplier*200;
		}
		else if (id == 24)
		{
			clock.showMessage("Catapult");
			// Four catapult lamps. The fourth adds 3000 without raising the multiplier, redraws
			// tiles 2 and 3 to their main images and lights switches[8][1]; every hit then adds
			// 500.
			for (int i = 0; i < switches[3].length; i++)
			{
				if (!switches[3][i].isDestroyed())
				{
					switches[3][i].setDestroyed(true);
					if (i + 1 == switches[3].length)
					{
						clock.score += clock.multiplier*3000;
						for (int j = 0; j < switches[3].length; j++)
						{
							switches[3][j].setDestroyed(false);
						}
						tiles[2].drawMain(terrainBits);
						tiles[3].drawMain(terrainBits);
						switches[8][1].setDestroyed(true);
					}
					break;
				}
			}
			clock.score += clock.multiplier*500;
		}
		else if (id == 25)
		{
			clock.showMessage("Assault tower");
			// Passes clock.frame to the tile, unlike the plain drawMain calls, and lights the same
			// lamp as ids 24 and 40.
			tiles[3].drawMain(terrainBits, clock.frame);
			switches[8][1].setDestroyed(true);
		}
		else if (id == 32)
		{
			// Ids 32 and 33 flip tiles 0 and 1 to their alternate images; only 33 also lights
			// switches[6][0], which update later keeps matching tile 1.
			tiles[0].drawAlt(terrainBits);
		}
		else if (id == 33)
		{
			tiles[1].drawAlt(terrainBits, clock.frame);
			switches[6][0].setDestroyed(true);
		}
		else if (id == 34)
		{
			// The alternate image is drawn only while the gate's last lamp is unlit. Once it
			// shows, ids 0 to 2 return early for that gate until ids 37 to 39 redraw the main
			// image.
			if (!switches[0][0].isDestroyed())
			tiles[4].drawAlt(terrainBits);
		}
		else if (id == 35)
		{
			if (!switches[1][1].isDestroyed())
			tiles[5].drawAlt(terrainBits);
		}
		else if (id == 36)
		{
			if (!switches[2][2].isDestroyed())
			tiles[6].drawAlt(terrainBits);
		}
		else if (id == 37)
		{
			tiles[4].drawMain(terrainBits);
		}
		else if (id == 38)
		{
			tiles[5].drawMain(terrainBits);
		}
		else if (id == 39)
		{
			tiles[6].drawMain(terrainBits);
		}
		else if (id == 40)
		{
			clock.showMessage("Moat crossed");
			// Makes the same tile and lamp change as id 25, plus 800 points.
			tiles[3].drawMain(terrainBits, clock.frame);
			switches[8][1].setDestroyed(true);
			clock.score += clock.multiplier*800;
		}
	}
	public void update()
	{
		// Lamps are resynced only when Stage's refreshTile returns true: switches[6][0] is lit
		// while tile 1 shows its alternate image, and switches[8][1] is lit while tile 3 shows its
		// main image.
		if (refreshTile(1))
		switches[6][0].setDestroyed(tiles[1].showingAlt);
		if (refreshTile(3))
		switches[8][1].setDestroyed(!tiles[3].showingAlt);
	}
	public void reset()
	{
		// Tiles 0 and 1 start on their main image and tiles 2 to 6 on their alternate, so gates
		// begin in the state where ids 0 to 2 return early.
		for (int i = 0; i < 2; i++)
		tiles[i].drawMain(terrainBits);
		for (int i = 2; i < tiles.length; i++)
		tiles[i].drawAlt(terrainBits);
	}
}
