import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen canvas that runs the render loop. Input callbacks forward straight to controller, so
 * controller must be set before the view is shown.
 */
public final class GameView extends GameCanvas implements Runnable
{
	// Link to controller
	public GameHost engine;
	public GameMenu controller;
	
	// Canvas graphics wrapper
	public Graphics graphics;
	
	// Width of view/screen
	public static int screenWidth;
	
	// Height of view/screen
	public static int screenHeight;
	
	// Helper variable to save translation transform for old game
	public static int offsetX;
	
	// Helper variable to save translation transform for old game
	public static int offsetY;
	
	// How many frames to show splash color or image
	public static int splashFrames = 3;
	
	// Color used for splash screen
	public static int splashIndex = 0;

	// Link to main game thread
	private volatile Thread gameThread = null;

	// TRUE - if game starts at first time
	public boolean firstFrame = true;
	
	// Implement key manager reporter
	public final void keyPressed(int keyCode)
	{
		// Keys are only stored here; run polls them through processKeys each frame.
		this.controller.setPendingKey(keyCode);
	}

    public final void keyReleased( int keyCode ) 
    {
    	this.controller.clearPendingKey(keyCode);
    }
    
    public final void pointerPressed(int x, int y)
    {
    	this.controller.onPointerPressed(x, y);
    }
    
    public final void pointerReleased(int x, int y)
    {
    	this.controller.onPointerReleased(x, y);
    }
    
    public final void pointerDragged(int x, int y)
    {
    	this.controller.onPointerDragged(x, y);
    }
    
	// Construct game view from Display wrapper
	public GameView(Display display)
	{
		// We will handle keys manually
		super(false);
    	
		// We will use full screen
		this.setFullScreenMode(true);
		
		// Get full screen size
		screenWidth = this.getWidth();
		// Size is read after entering full screen mode, and renderFrame re-reads it every frame in
		// case it changes later.
		screenHeight = this.getHeight();
	}
	
	// Start central game event loop for view
	public final void startThread()
	{
		// Run thread
		this.gameThread = new Thread(this);
		this.gameThread.start();
	}
   
    // Start the event loop when shown
    public final void showNotify()
    {
        // Replacing gameThread ends any earlier loop on its next check, since run continues only
        // while it is the current gameThread.
        this.gameThread = new Thread(this);
        this.gameThread.start();
        // Every re-show repeats the three splash frames.
        splashFrames = 3;
    }
    
    // Stop the game loop
    public final void hideNotify()
    {
    	// Pause game events loop
    	this.controller.pause();
    	// Clearing the reference ends run after its current frame.
    	this.gameThread = null;
    }
    
	// Event dispatcher loop for this view
	public final void run() 
	{
		// Open current graphics bus of this canvas
		this.graphics = this.getGraphics();
		
		// Update all game states using events
		while (this.gameThread == Thread.currentThread()) 
		{
			// Read keys state
			this.controller.processKeys();
			
			// Render current view / screen
			this.renderFrame();
		}
	}
	
	// Render one frame of game screen; a replaced loop may still be in its last frame, so frames never overlap
	public final synchronized void renderFrame()
	{
		// Update current graphics wrapper
		GameMenu.graphics = this.graphics;
		
		// Screen size was changed?
		if ((screenWidth != this.getWidth()) || (screenHeight != this.getHeight()))
		{
			// Yes - Get new screen parameters
			screenWidth = this.getWidth();
			screenHeight = this.getHeight();
			
        	// Request screen re-creation with correct height
			this.controller.needsRedraw = true;
        	this.engine.menu.initLayout();
		}
		
		// Need show splash screen of game?
		if (splashFrames != 0)
		{
			// Show next splash frame
			splashFrames--;
			
        	// We will flush to freash buffer
        	this.graphics.translate(-this.graphics.getTranslateX(), -this.graphics.getTranslateY());

        	// Apply clip
			GameMenu.setClipArea(0, 0, screenWidth, screenHeight);

			// Set color for splash screen
			GameMenu.setDrawColor(splashIndex);
			
			// Fill splash screen area
			GameMenu.fillRectIfVisible(0, 0, screenWidth, screenHeight);
			
			// Flush this frame
            this.flushGraphics();
		}
		else
		{
			// Translate graphics for old game screen
			this.graphics.translate(offsetX - this.graphics.getTranslateX(), offsetY - this.graphics.getTranslateY());
			
        	// Update graphics clip paramaters for game controller
			GameMenu.setClipArea(0, 0, this.controller.screenWidth, this.controller.screenHeight);

			// Need show first game frame?
			if (this.firstFrame)
			{
				// Yes - show first game frame
				this.firstFrame = !this.engine.loadNext();
                // firstFrame stays true, repeating this branch, until loadNext returns true.
                // Only the game area is flushed.
                this.flushGraphics(offsetX, offsetY, this.controller.screenWidth, this.controller.screenHeight);
			}
			else
			{
				// No - run all game logic and show frame
			    this.controller.resume();
			    
			    // Need special frame by deployed screen?
			    if ((this.engine.screen != null) && (this.engine.screen.active))
			    {
			    	// Yes
			    	this.controller.frameDelay = 50;
			    	// This branch updates the screen instead of calling runFrame, and flushes
			    	// only the game area.
			    	this.engine.screen.update();
			    	this.flushGraphics(offsetX, offsetY, this.controller.screenWidth, this.controller.screenHeight);
			    	this.controller.updateFrameTimer();
			    }
			    else
			    {
			    	// No - standard game frame
			    	if (GameHost.needsRefresh) this.engine.clearRefresh();
			    	this.controller.frameDelay = 50;
			    	this.engine.runFrame();
                    // The standard frame flushes the whole canvas.
                    this.flushGraphics();
			    	this.controller.updateFrameTimer();
			    }
			}
		}
	}
}
