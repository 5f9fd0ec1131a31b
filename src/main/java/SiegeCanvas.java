/*
 * A full-screen pinball game canvas. init loads the board, sprites, images and stored high scores,
 * moving the title screen's progress bar forward after each step. runGameLoop then runs at 20
 * frames a second: it steps the ball physics in fixed point (positions are pixels times 256),
 * paints through repaint and serviceRepaints, and applies queued flipper input. Key events arrive
 * on the event thread and go into the pending queue. processPending empties that queue on the loop
 * thread, and both methods hold the canvas lock. When the loop ends, the score goes into the
 * ten-entry table, which is saved to the record store and redrawn into scoreboardImage.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SiegeCanvas extends FullCanvas {

    PinballCanvas title;
    
    Vector sprites;
    Graphics bufferGraphics;
    Image buffer;
    Stage board;
    Font font;
    Sprite pointer;
        
    Sprite ball;
    Image wallLeft, wallRight;
    PhysicsBody shot;

    Image topTenTitle;

    /**
     * Rebuilt on every paint: the score, the balls left, and a hint or the demo label.
     */
    String[] hudLines = {"", "", ""};


    
    boolean gameOver = false;
    boolean exitRequested = false;

    /**
     * shotFrame is the frame of the last shot. A ball lost within bonusWindow frames of it is
     * free; at 20 frames a second, 160 frames is 8 seconds.
     */
    int shotFrame = -1;
    int bonusWindow = 160;
    boolean shootAgainUsed = false;
    
	int scrollX, hudY, screenWidth, screenHeight, mapHeight, mapWidth, offsetX;
    int score, multiplier, ballsLeft;
    int leftFire = 0, rightFire = 0;

    String message = "";
    /**
     * messageTimer counts down once per paint, and messageDuration keeps the full length so the
     * banner can time its slide-in.
     */
    int messageTimer = 0;  
    int messageDuration = 32;

    boolean demoMode;
    int frame = 0;

    /**
     * While set, the loop skips its frames and paint draws only the white background.
     */
    boolean suspended = false;
    boolean quitRequested = false;
    
    long elapsed = 0;
    long lastFrameTime = System.currentTimeMillis();

    int anim = 0;  
    int leftFireFrame = -1, rightFireFrame = -1;
      
    /**
     * Each queued event is one int: one or both side bits plus either PRESS_BIT or RELEASE_BIT.
     */
    static final int LEFT_BIT = 1, RIGHT_BIT = 1<<1,
        PRESS_BIT = 1<<2, RELEASE_BIT = 1<<3;
    /**
     * Eight-slot FIFO of flag words; -1 marks an empty slot.
     */
    int[] pending = {-1, -1, -1, -1, -1, -1, -1, -1};

    private boolean initialized = true;   
    /**
     * True while the canvas is being left on purpose, so hideNotify does not send the player back
     * to the title's game screen; showNotify clears it.
     */
    private boolean leaving = false; 

    public void showMessage(String s ) {
    	showMessageFor(s, 32);
    }
    
    /**
     * frames counts paints, so "Game over" at 100 frames stays up for about 5 seconds.
     */
    public void showMessageFor(String message, int frames) {
    	this.message = message;
    	messageTimer = frames; 
    	messageDuration = frames;
    }
    
    public SiegeCanvas(PinballCanvas title) {
    	this.title = title;
    }
    
    public void init() {
    	try {
        	// This must match the eight advanceProgress calls below.
        	title.setProgressMax(8);
    		// board must exist before its width and height are read, and font before hudY. Any
    		// exception stops the remaining steps and is only printed.
    		advanceProgress();
    		board = new SiegeLevel(this);
        	advanceProgress();

    		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    		advanceProgress();
    		mapWidth = board.width;
    		     	    
    		mapHeight = board.height;
    		     		
    		screenWidth = getWidth();
    		screenHeight = getHeight();

    		scrollX = mapWidth;
    		// The status bar sits one font line plus a pixel above the screen bottom, or right
    		// under the map if the map is shorter. With a screen 208 high and a 12-pixel font,
    		// hudY is min(mapHeight, 195).
    		hudY = Math.min(mapHeight, screenHeight - font.getHeight()-1);
    		offsetX = (screenWidth - mapWidth)/2;

    		buffer = Image.createImage(mapWidth, mapHeight);
    		sprites = new Vector();
    		bufferGraphics = buffer.getGraphics();
        	advanceProgress();
			// The order of addition is the drawing order, so switches are drawn first and the
			// ball, added last, is drawn on top.
			for (int row = 0; row < board.switches.length; row++)
				for (int col = 0; col < board.switches[row].length; col++)
    				sprites.addElement(board.switches[row][col].sprite);
    		ball = new Sprite(Utils.loadImage("ball_bw"));
    		wallLeft = Utils.loadImage("muuri1");
    		wallRight = Utils.loadImage("muuri2");
        	advanceProgress();
			for (int i = 0; i < board.cellCount; i++)
				sprites.addElement(board.cells[i]);
    		for (int i = 0; i < board.checkpoints.length; i++)
    			if (board.checkpoints[i].sprite != null)
    				sprites.addElement(board.checkpoints[i].sprite);
    		sprites.addElement(ball);
    		ball.setVisible(false);
        	advanceProgress();
        	topTenTitle = Utils.loadImage("topten");
        	advanceProgress();

    		// Needs ball and board, which are set up above.
    		resetGame();
        	advanceProgress();
        	// Defaults are filled first, so a failed or absent record still leaves a full table.
        	initScores(false);
    		try {
				loadScores();
			} catch (Exception e) {
    			System.out.println("LOAD: " + e);
			}
    		renderScoreboard();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public void advanceProgress() {
    	title.incrementProgress();
    }
    
    /**
     * Holds null until renderScoreboard has run.
     */
    public Image[] getImages() {
    	return new Image[] { scoreboardImage };
    }
    
    public void requestExit() { exitRequested = true; }
    
	/**
	 * Setting both stops the loop and makes it return -1 without recording the score.
	 */
	public void requestQuit() { quitRequested = exitRequested = true; }
    
    public void onIdle() {
	}

    public void resetGame() {
		shot = null;
		ball.setVisible(false);
		shootAgainUsed = false;
    	board.resetSwitches();
    	board.reset();
    	
        score = 0;
        multiplier = 1;
        ballsLeft = 3;
        gameOver = false;
        
        message = "";
        messageTimer = 0;
    }
    
    

    public void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);

    	// With no ball in play, the board's bottom lines up with the status bar. Otherwise the
    	// ball is kept mid-way above the bar, clamped to the board. With hudY 195 and mapHeight
    	// 300, a ball at y 250 gives max(-105, 97-250) = -105, and a ball at y 50 gives min(0, 47)
    	// = 0.
    	int scrollY;
    	if (shot == null || !ball.isVisible()) {
    		scrollY = hudY - mapHeight;
    	} else {
    		int ballY = shot.y>>8;
    		scrollY = Math.min(0, Math.max(hudY - mapHeight, (hudY >> 1) - ballY));
    	}

        if (shot != null)
        	ball.setPosition((shot.x>>8) - 2, (shot.y>>8) - 2);
        
        if (!suspended) {
	        
	    	// The walls scroll 4/3 as fast as the board: scrollY -105 gives -140. Each image is
	    	// drawn twice, stacked, to cover the height.
	    	int wallScroll = scrollY * 100 / 75;
	    	g.drawImage(wallLeft, 0, wallScroll, Graphics.TOP | Graphics.LEFT);
	    	g.drawImage(wallRight, screenWidth, wallScroll, Graphics.TOP | Graphics.RIGHT);
	    	g.drawImage(wallLeft, 0, wallScroll + wallLeft.getHeight(), Graphics.TOP | Graphics.LEFT);
	    	g.drawImage(wallRight, screenWidth, wallScroll + wallRight.getHeight(), Graphics.TOP | Graphics.RIGHT);
	    	
	        try {
				g.drawImage(board.backdrop, offsetX, scrollY, Graphics.TOP | Graphics.LEFT);

		        for (int i = 0; i < sprites.size(); i++) {
		        	Sprite s = (Sprite)sprites.elementAt(i);
		        	if (s.isVisible()) {
						g.drawImage(s.image, s.x + offsetX, s.y + scrollY, Graphics.TOP | Graphics.LEFT);
		        	}
		        }
			} catch (Exception e) {
			}

	    	// The clip keeps scrolled HUD lines from spilling outside the bar.
	    	g.setClip(0, hudY, screenWidth, font.getHeight() + 1);
	        g.setColor(0x800000);
	        g.fillRect(0, hudY, screenWidth, font.getHeight()+1);
	        g.setColor(0x000000);
	        g.drawRect(0, hudY, screenWidth - 1, font.getHeight()+1-1);
	        
	        g.setFont(font);
	        g.setColor(0xffd700);
	        
	        hudLines[0] = "" + score;
	        hudLines[1] = gameOver ? "": "Balls: " + ballsLeft;
	        hudLines[2] = demoMode ? "Demo" : shot == null && !gameOver? "Up/5 to shoot" : "";
	        // The non-empty HUD lines scroll through the status bar in turn
	        int rows = hudLines[2].equals("") ? (hudLines[1].equals("") ? 1 : 2) : 3;
	        int period = 2 * rows;
	    	int lineH = font.getHeight();
	    	int mod = frame % (period * lineH);
	    	int mod2 = mod / lineH;
	    	int y = rows == 1 ? 1 : -(mod2 >> 1) * lineH + 1 - ((mod2 & 1) == 1? mod % font.getHeight(): 0);
	        for (int i = 0; i < 3; i++) {
	        	int drawY = y + i * lineH;
	       		// Lines that have scrolled above the bar wrap below the last non-empty row, so the
	       		// cycle is continuous.
	       		if (drawY < -lineH) 
	       			drawY += rows * lineH;
	        	g.drawString(hudLines[i], screenWidth >> 1, drawY + hudY, Graphics.TOP | Graphics.HCENTER);
	        }
	        
	        g.setClip(0, 0, screenWidth, screenHeight);
	        
	        // Message banner slides in for 8 frames and out for the last 8
	        if (messageTimer-- >= 0) {
	        	int slide;
	        	if (messageTimer >= messageDuration - 8)
	        		slide = ((messageDuration-messageTimer - 8) * font.getHeight()) >> 3;
	        	else if (messageTimer >= 8)
	        		slide = 0;
	        	else
	        		slide = ((messageTimer - 8) * font.getHeight()) >> 3;
	        		
					
	        	int width = Math.max(screenWidth, font.stringWidth(message));

	        	g.setColor(0x800000);
	        	g.fillRect((width - screenWidth) >> 1, 0, width, slide + font.getHeight()+1);
	        	g.setColor(0x000000);
	        	g.drawRect((width - screenWidth) >> 1, 0, width-1, slide + font.getHeight()+1);
	        	g.setColor(0xffd700);
	        	g.drawString(message, screenWidth >> 1, slide+1, Graphics.TOP|Graphics.HCENTER);
	        }
        }
    }
    
    public void resume() {
    	suspended  = false;
    }
 
    /**
     * Does nothing while a ball is in play or the game is over. It runs right away on the event
     * thread, not through the queue.
     */
    public void fireShot() {
    	if (shot == null && !gameOver) {
			shot = new PhysicsBody(board.startX<<8, board.startY<<8, board);
			ball.setVisible(true);
			board.resetSwitches();
			board.reset();
			shotFrame = frame;
			if (board.shootAgainLight != null && !shootAgainUsed)
				board.shootAgainLight.setDestroyed(true);
			SoundPlayer.playEffect(1);
    	}
    }

    /**
     * Repeats until an exit is requested, or the game is over and its final message has run out.
     * Returns -1 on quit and 0 after the score is recorded.
     */
    public int runGameLoop() {
    	title.useGameMenu();
	    resetGame();
    	exitRequested = false;

    	while (!exitRequested && (!gameOver || messageTimer > 0)) {
    		// While suspended, the loop only yields, so the event thread keeps running.
    		java.lang.Thread.yield();
    		if (suspended)
    			continue;
                         
    		lastFrameTime = System.currentTimeMillis();
            anim = (frame >> 7) % 4; 

            // Physics runs only in frames where checkCheckpoints returns false for the shot.
            if (shot != null && !board.checkCheckpoints(shot)) {
            	board.update();
	            // A ball below the map bottom is lost; both flippers are released first.
	            if (shot.y>>8 >= mapHeight) {
	            	SoundPlayer.playEffect(4);
	            	handleFlags(LEFT_BIT | RIGHT_BIT | RELEASE_BIT);
	            	// Losing the first ball within bonusWindow frames of the shot is free, but
	            	// only once per game.
	            	if (shootAgainUsed || frame > shotFrame + bonusWindow) {
	            		ballsLeft--;
	            		if (ballsLeft <= 0) {
	            			gameOver = true;
	            			showMessageFor("Game over", 100);
	            		} else {
			    	        showMessageFor("Siege failed", 40);
	            		}
		            } else {
		            	showMessageFor("Shoot again", 40);
		            	shootAgainUsed = true;
		            }
					shot = null;
					ball.setVisible(false);
			    	board.resetSwitches();
			    	board.reset();
			    	continue;
				} else {
				    shot.moveByVelocity();
				    // Drag and gravity
					shot.vx = ((shot.vx << 9) - shot.vx)>>9;
				    shot.vy = ((shot.vy << 9) - shot.vy)>>9;
				    shot.vy += 24;
				    shot.clampSpeed();
			    }
            } else if (shot == null) {
            	
 				// With no ball in play, the switches blink, toggling every 16 frames (0.8
 				// seconds).
 				board.setSwitches((frame & 31) < 16);
            }
        
            // Once the bonus window has passed with the free ball still unused, the shoot-again
            // light's destroyed flag is cleared again.
            if (!shootAgainUsed && board.shootAgainLight != null && board.shootAgainLight.isDestroyed() &&  frame > shotFrame + bonusWindow)
            	board.shootAgainLight.setDestroyed(false);
        
            repaint();
    		// serviceRepaints returns only after the pending paint is done, so the frame is drawn
    		// before the queued input is applied.
    		serviceRepaints();
		
            processPending(); 

            frame++;
            // Sleeps out the rest of a 50 ms frame, so the game runs at 20 frames a second.
            elapsed = System.currentTimeMillis() - lastFrameTime;
            if (elapsed < 50) {
            	try {
            		java.lang.Thread.sleep(50 - elapsed);
            	} catch (InterruptedException e) {
            	}
            }
    	}
    	// A quit skips high score entry.
    	if (quitRequested) {
    		quitRequested = false;
    		leaving = true;
    		return -1;
		}
        
    	insertScore();
    	leaving = true;
    	return 0;
    }

    /**
     * Presses pass codes 5 and 6 to the board, releases pass 9 and 10, along with the current
     * shot, which may be null. Any exception is swallowed.
     */
    public void handleFlags(int flags) {
		try {
	    	if ((flags & PRESS_BIT) > 0) {
	    		if ((flags & LEFT_BIT) > 0) {
	        		leftFire = 1;
	        		leftFireFrame = frame;
	        		board.activateCells(5, shot);
	    		}
	    		if ((flags & RIGHT_BIT) > 0) {
	        		rightFire = 1;
	    		rightFireFrame = frame;
	    		board.activateCells(6, shot);
	    	}
	    	} else if ((flags & RELEASE_BIT) > 0) {
	    		if ((flags & LEFT_BIT) > 0) {
				leftFire = 0;
				board.activateCells(9, shot);
	    		}
	    		if ((flags & RIGHT_BIT) > 0) {
				rightFire = 0;
				board.activateCells(10, shot);
	        	}
	    	}
		} catch (Exception e) {
		}
    }

    synchronized void processPending() {
        // The queue is FIFO: the head is handled and the rest shift down, and -1 marks an empty
        // slot. The key events add to it on the event thread, so both hold the canvas's lock.
        while (pending[0] != -1) {
    		handleFlags(pending[0]);
    		for (int i = 0; i < 7; i++)
    			pending[i] = pending[i + 1];
    		pending[7] = -1;
        }
	}
    
    /**
     * Events that arrive while all eight slots are full are dropped.
     */
    synchronized void queueInput(int event) {
        int i = 0;
        while (i < 8 && pending[i] != -1)
        	i++;
        if (i < 8)
        	pending[i] = event;
	}

	/**
	 * The soft key pauses the game and hands control back to the title. Any key during game over
	 * ends the loop.
	 */
	protected void keyPressed(int keyCode) {
        if (Utils.isSoftKey(keyCode)) {
    		leaving = true;
    		pause();
    		title.showGame(this);
        	return;
        }
        if (gameOver) {
        	exitRequested = true;
        	PinballCanvas.playStartSound();
        }

    	int action = getGameAction(keyCode);
        
        if (keyCode == Canvas.KEY_NUM2 || action == Canvas.DOWN) {
            // Presses both flippers unless both are already held, in which case it releases both.
            queueInput(((leftFire & rightFire) == 0? PRESS_BIT: RELEASE_BIT)| LEFT_BIT | RIGHT_BIT);
        } else if (keyCode == Canvas.KEY_NUM1 || action == Canvas.LEFT) {
            queueInput((leftFire == 0? PRESS_BIT: RELEASE_BIT) | LEFT_BIT);
        } else if (keyCode == Canvas.KEY_NUM3 || action == Canvas.RIGHT) {
            queueInput((rightFire == 0? PRESS_BIT: RELEASE_BIT) | RIGHT_BIT);
        } else if (keyCode == Canvas.KEY_NUM5 || action == Canvas.UP) {
        	fireShot();
        }
        
    }
    
    protected void keyReleased(int keyCode) {
    	int action = getGameAction(keyCode);
        if (keyCode == Canvas.KEY_NUM2 || action == Canvas.DOWN) {
            queueInput(LEFT_BIT | RIGHT_BIT | RELEASE_BIT);
        } else if (keyCode == Canvas.KEY_NUM1 || action == Canvas.LEFT) {
            queueInput(LEFT_BIT | RELEASE_BIT);
        } else if (keyCode == Canvas.KEY_NUM3 || action == Canvas.RIGHT) { 
        	queueInput(RIGHT_BIT | RELEASE_BIT);
        }
    }
    
    public void pause() {
    	suspended = true;
    }
        
    /**
     * When hidden without leaving on purpose, the title's game screen is shown; the game pauses
     * either way.
     */
    protected void hideNotify() {
    	if (!leaving)
    		title.showGame(this);
    	pause();
    }
    
    protected void showNotify() {
    	resume();
    	leaving = false;
    }
    
    /**
     * When allocated, the result is always maxSize bytes long, after the first offset bytes are
     * read and discarded. If anything throws, the error is printed and the array as it stands, or
     * null, is returned.
     */
    public byte[] readResource(String source, int maxSize, int offset) {
    	byte[] r = null;
		try {
			InputStream is = getClass().getResourceAsStream(source);
			r = new byte[maxSize];
	    	if (offset > 0)
	    		is.read(new byte[offset]);
			is.read(r);
			is.close();
		} catch (Exception e) {
			System.out.println("Exception: " + source + "\n" + e);
		}

		return r;
    }
    
    public void resetHighScores() {
    	initScores(true);
    }
    
    /**
     * Default table in descending order: 50000, 45000, 40000, 35000, 15000, 10000, 8000, 6000,
     * 4000, 2000.
     */
    public void initScores(boolean write) {
		for (int i = 0; i < 10; i++) {
			names[i] = "MrG";
			if (i < 4)
				scores[i] = 50000 - i * 5000;
			else if (i == 4)
				scores[i] = 15000;
			else
				scores[i] = 2000 * (10 - i);
		}
    	if (write) {
    		try {
    			saveScores();
    		} catch (Exception e) {
    		}
    	}
    	renderScoreboard();
    }
    
    /**
     * The score takes the first slot whose score is less than or equal to it, so on a tie it goes
     * above the older entry. Later entries shift down and the last one drops off. A score below
     * all ten changes nothing.
     */
    private void insertScore() {
        for (int i = 0; i < scores.length; i++) {
            if (scores[i] <= score) {
            	for (int j = scores.length - 1; j > i; j--) {
            		names[j] = names[j - 1];
            		scores[j] = scores[j - 1];
            	}
            	// Set before the prompt, so hiding the canvas for text entry does not trigger
            	// hideNotify's redirect.
            	leaving = true;
                names[i] = title.promptText("New high score!", "");
                scores[i] = score;
                
    			renderScoreboard();
        		try {
        			saveScores();
        		} catch (Exception e) {
        		}
                return;
            }
        }
	}

	/**
	 * The "pcores" record holds ten pairs of a UTF name then an int score, in the order loadScores
	 * reads them.
	 */
	private void saveScores() throws Exception {
		ByteArrayOutputStream recordOut = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(recordOut);
		
		for (int i = 0; i < scores.length; i++) {
			dos.writeUTF(names[i]);
			dos.writeInt(scores[i]);
		}
		byte[] data = recordOut.toByteArray();
		Utils.writeRecord("pcores", data);
	}
	
	private void loadScores() throws Exception {
		byte[] data = Utils.readRecord("pcores");
		ByteArrayInputStream recordIn = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(recordIn);
		for (int i = 0; i < names.length; i++) {
			names[i] = dis.readUTF();
			scores[i] = dis.readInt();
		}
	}

	Image scoreboardImage = null;
    String[] names = new String[10];
    int[] scores = new int[10];
    
    private void renderScoreboard() {
    	if (scoreboardImage == null)
    		scoreboardImage = Image.createImage(screenWidth, Math.max(screenHeight, 14 + (font.getHeight()+1) * 10 + 4));
    	Graphics g = scoreboardImage.getGraphics();

    	g.setFont(font);
    	
		g.setColor(0x800000);
        g.fillRect(0, 0, scoreboardImage.getWidth(), scoreboardImage.getHeight());
        g.setColor(0xffd700);

    		g.drawImage(topTenTitle, 
    				screenWidth >> 1, 
    				1, Graphics.TOP | Graphics.HCENTER
    				);

        // Ranks are right-aligned to the width of "10." plus 2, and names start one pixel to their
        // right.
        int rankX = font.stringWidth("10.") + 2;
        int scoreX = screenWidth - 8;
		for (int i = 0, y = 14 + font.getBaselinePosition();
		i < 10; 
		i++, y += font.getHeight()+1) {

            String rank = Integer.toString(i + 1) + ".", name = names[i],
            score = Integer.toString(scores[i]);
    		g.drawString(rank, rankX, y, Graphics.BASELINE | Graphics.RIGHT);

    		g.drawString(name, rankX + 1, y, Graphics.BASELINE | Graphics.LEFT);
    	
    		g.drawString(score, scoreX, y, Graphics.BASELINE | Graphics.RIGHT);

    		// Dotted leader between name and score
    		int dotsEnd = (scoreX - font.stringWidth(score)) - 2;
    		// Dots sit on a 5-pixel grid, starting 7 pixels past the name and stopping 2 pixels
    		// before the score. With rankX 20, a name 30 wide and a score 30 wide at 168, the dots
    		// run from 55 to 135.
    		int dot = ((rankX + 7 + font.stringWidth(name)) / 5) * 5;
    		if (dot < dotsEnd)
    			do {
        			g.drawLine(dot, y, dot, y);
        			dot += 5;
    			} while (dot < dotsEnd);
    	}
    }
    
}
