import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A drawable image. When loadFailed is true, paint does nothing and both sizes read as 0.
 */
public final class Sprite 
{
	// Used jar resource file for PNG
	public Image image;

	// TRUE - if cannot load current jar resource file with image
	public boolean loadFailed;

	/**
	 * Leaves image null with loadFailed false, so the caller must assign image before paint or a
	 * size query.
	 */
	public Sprite()
	{
		// We will build image
		this.loadFailed = false;
	}

    /**
     * Public constructor to create sprite image from PNG resource 
     * @param filename - resource name on the jar bundle with .png extension
     */
    public Sprite(String filename)
    {
    	// We will load image
    	this.loadFailed = false;
    	
    	// Only IOException is caught. A failed load leaves image null and sets loadFailed.
    	try
    	{
    		// Load PNG image
    		this.image = Image.createImage(filename);
    	}
    	catch (IOException exception) 
    	{
    		// Cannot load PNG image
    		this.loadFailed = true;
    	}
    }
    
    /**
     * Draw sprite on canvas at position (x,y)
     * @param x
     * @param y
     * @param anchor - Sets a reference position for placing graphics. Flags h-v
     * <BR>LEFT	 	0x04
     * <BR>RIGHT	0x08
     * <BR>TOP	 	0x10
     * <BR>BOTTOM	0x20
     */
    public final void paint(int x, int y, int anchor)
    {
    	// Return if no image
    	if (this.loadFailed) return;
    	
    	// Adjust pivot point of drawing
    	
    	// Translate BOTTOM to TOP
    	if ((anchor & Graphics.BOTTOM) != 0) 
    	{
    		// Translate y coordinate to TOP
    		y -= this.image.getHeight();
    		
    		// Cancel current BOTTOM and replace it by TOP
    		anchor -= Graphics.BOTTOM;
    		// Example: height 20 drawn BOTTOM at y 100 becomes TOP at y 80. Centre anchors pass
    		// through unchanged.
    		anchor += Graphics.TOP;
    	}
    	
    	// Translate RIGHT to LEFT
    	if ((anchor & Graphics.RIGHT) != 0) 
    	{
    		// Translate x coordinate to LEFT
    		x -= this.image.getWidth();
    		
    		// Cancel current RIGHT and replace it by LEFT
    		anchor -= Graphics.RIGHT;
    		anchor += Graphics.LEFT;
    	}
		
    	// Draw sprite on canvas
    	GameMenu.graphics.drawImage(this.image, x, y, anchor);
    }
    
    // Get sprite original width
    public final int getWidth()
    {
    	if (this.loadFailed) return 0;
    	return this.image.getWidth();
    }

    // Get sprite original height
    public final int getHeight()
    {
    	if (this.loadFailed) return 0;
    	return this.image.getHeight();
    }
}
