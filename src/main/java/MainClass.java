import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Entry point of MIDlet - creates game components and starts app
public class MainClass extends MIDlet
{
	// Link to game host
	public GameHost gameHost;
	
	// Link to platform display
	public Display display;
	
	// Link to game view
	public GameView gameView;
		
	/**
	 * Wires view and screen together; the view's controller and engine must be set before
	 * startApp, because key callbacks and the render loop use both without null checks.
	 */
	public MainClass() 
	{
	    display = Display.getDisplay(this);
		
	    // Create game view for this display
	    gameView = new GameView(display);
			   
	    // Create game host
	    gameHost = new GameHost();
			    
	    // Link game host to me
     	gameHost.midlet = this;
	     	
	    // Link game host menu as controller for game view
	    gameView.controller = gameHost.menu;
	    gameView.engine = gameHost;
	}
	
	// Start the game application 
    public final void startApp() 
	{
    	// Show game view as current screen
    	this.display.setCurrent(gameView);
    	
    	// Start game threads
    	gameView.startThread();
    	gameHost.menu.resume();
    }
    
	// Puase the game
    public final void pauseApp() 
    {
    	// Pause controller game events loop
    	gameHost.menu.pause();
    }
    
    // Notify the platform that the application is destroyed
    public final void destroyApp(boolean unconditional) 
    {
    	// Runs for either value of unconditional, so destruction is never refused.
    	notifyDestroyed();
    }
}
