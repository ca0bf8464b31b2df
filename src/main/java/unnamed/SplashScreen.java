package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <code>SplashScreen</code> displays either an image or up to 3 lines of text with a key prompt,
 * until a key is pressed or a timeout passes
 */
public final class SplashScreen implements Screen
{
	/**
	 * Created on the first render by startTimer and cancelled by dismiss, so a key press and the
	 * timeout end the screen through the same path.
	 */
	private Timer timer;
	private String line1;
	private String line2;
	private String line3;
	private int pageColor;
	private MainCanvas canvas;
	private String imageName;
	
	/**
	 * Creates a new splash screen
	 * 
	 * @param line1 primary line of text. May be <i>null</i>, in which case it will not be displayed
	 * @param line2 secondary line of text. May be <i>null</i>, in which case it will not be displayed
	 * @param line3 tertiary line of text. May be <i>null</i>, in which case it will not be displayed
	 * @param imageName name of an image under /TalraRio/ that is shown instead of the text if it can be loaded
	 * @param disregard unused
	 */
	public SplashScreen(String line1, String line2, String line3, String imageName, int disregard)
	{
		this.line1 = line1;
		this.line2 = line2;
		this.line3 = line3;
		this.imageName = imageName;
	}
	
	/**
	 * Frame width in pixels; the frame itself may grow to twice this, and the shaded edges are
	 * always this wide.
	 */
	private static final int FRAME_THICKNESS = 8;

	/* (non-Javadoc)
	 * @see unnamed.Screen#render(javax.microedition.lcdui.Graphics)
	 */
	public final void render(Graphics g)
	{
		// Colors, font and canvas are read on every render, so changed settings show on the next
		// repaint.
		AppSettings settings = AppSettings.getInstance();
		canvas = MainCanvas.getInstance();
		pageColor = settings.getInt("PAGECOLOR");
		int textColor = settings.getInt("TEXTCOLOR");
		int borderColor = settings.getInt("BORDERCOLOR");
		Font font = settings.getFont();
		
		int h = canvas.getHeight();
		int w = canvas.getWidth();
		
		int fontH = font.getHeight();
		
		String keyPromptString = "(press any key)";

		// The shorter prompt is used only when the longer one is wider than the screen; neither is
		// checked for fitting inside the frame.
		if (font.stringWidth(keyPromptString) > w)
			keyPromptString = "(press a key)";
		
		//the picture
		Image pic = null;
		// A missing image or running out of memory both leave pic null, which switches the screen
		// to the text layout.
		try
		{
			pic = Image.createImage("/TalraRio/" + imageName + ".png");
		}
		catch (IOException ioe)
		{
			//no picture, fall back to text
		}
		catch (OutOfMemoryError oome)
		{
			//no picture, fall back to text
		}
		
		// Images more than twice the screen in either direction are dropped, so the text layout is
		// shown instead.
		boolean showPic = pic != null;
		int picW = 0, picH = 0;
		if (showPic)
		{
			picW = pic.getWidth();
			picH = pic.getHeight();
			//make sure the image isn't too huge
			showPic = picH <= 2 * h && picW <= 2 * w;
		}
		
		if (showPic)
		{
			//paint the background
			if (picH - h < 0 || picW - w < 0)
			{
				// The background is filled only when the image is smaller than the screen in some
				// direction; otherwise the image covers all of it.
				g.setColor(pickBackground(pic));
				g.fillRect(0, 0, w, h);
			}
			
			// Centring lets an image up to twice the screen size lose equal margins on both sides.
			g.drawImage(pic, w / 2, h / 2, Graphics.VCENTER | Graphics.HCENTER);
		}
		else
		{
			//Calculate size of border
			
			int line1W = 0, line2W = 0, line3W = 0, keyPromptW = 0;
			
			if (line1 != null) line1W = font.stringWidth(line1);
			if (line2 != null) line2W = font.stringWidth(line2);
			if (line3 != null) line3W = font.stringWidth(line3);
			
			keyPromptW = font.stringWidth(keyPromptString);
			
			int widestW = line1W > line2W ? line1W : line2W;
			widestW = widestW > line3W ? widestW : line3W;
			widestW = widestW > keyPromptW ? widestW : keyPromptW;
			
			//free space beside the text and above/below 5 lines of text
			int freeX = (w - (widestW + 2 * font.charWidth(' '))) / 2;
			if (freeX < 0) freeX = 0;
			// Vertical room is worked out for five line heights, one more than the four rows
			// drawn.
			int freeY = (h - 5 * fontH) / 2;
			if (freeY < 0) freeY = 0;
			
			int frameThickness;
			// The frame takes the smaller free margin, capped at 16. Three pixels or fewer become
			// no frame, e.g. free margins 30 and 20 give 16, and 3 and 9 give 0.
			if ((frameThickness = freeX > freeY ? freeY : freeX) > 2 * FRAME_THICKNESS)
				frameThickness = 2 * FRAME_THICKNESS;
			//leave no space
			else if (frameThickness <= 3)
				frameThickness = 0;
			
			//round edges if the frame is more than 11 px thick
			boolean roundEdges = frameThickness > FRAME_THICKNESS + 3;
			
			if (frameThickness > 0)
			{
				//paint the frame
				g.setColor(borderColor);
				// The whole screen is filled with border color first; the page is then painted
				// over its middle.
				g.fillRect(0, 0, w, h);
				
				if (roundEdges)
				{
					//apply shadow around screen borders
					int insetX;
					int insetY;

					int maxSteps = FRAME_THICKNESS;

					//light side of the frame
					int newShadowColor = shade(borderColor, 40);
					
					g.setColor(newShadowColor);
					insetX = 0;
					insetY = 0;

					//keep a 1 px edge of border color when the light side is pure white
					if (newShadowColor == 0x00FFFFFF)
					{				
						insetX = 1;
						insetY = 1;				
					}

					g.fillRect(insetX, insetY, w - insetX, FRAME_THICKNESS - insetY);
					g.fillRect(insetX, insetY, FRAME_THICKNESS - insetX, h - insetY);
					
					//dark side of the frame
					newShadowColor = shade(borderColor, -40);
					g.setColor(newShadowColor);				
					// These fills may reach past the screen edge, which the clip hides.
					g.fillRect(FRAME_THICKNESS, h - FRAME_THICKNESS, w, h);
					g.fillRect(w - FRAME_THICKNESS, FRAME_THICKNESS, w, h);						
					
					//diagonal ends of the dark side
					for (int i = 0; i < maxSteps; i ++)
					{
						g.drawLine(w - i, i, w - i, FRAME_THICKNESS);
						g.drawLine(i, h - i, FRAME_THICKNESS, h - i);
					}	
					
					g.setColor(borderColor);
					// Border-colored diagonals split the light and dark edges at the two mixed
					// corners.
					g.drawLine(0, 0, FRAME_THICKNESS, FRAME_THICKNESS);
					g.drawLine(w, h, w - FRAME_THICKNESS, h - FRAME_THICKNESS);
				}
				
				//paint the background within
				g.setColor(pageColor);
				
				//draw the page area
				
				int[] colors = new int [2];
				
				colors[0] = pageColor;
				colors[1] = borderColor;
				
				
				g.fillRect(frameThickness, frameThickness, w - 2 * frameThickness, h - 2 * frameThickness);
				
				//outline the page
				
				int averagePageColor = averageColor(colors);
				
				g.setColor(averagePageColor);
				
				// Two one-pixel outlines blend the page into the frame. The outer one is the page
				// and border average; the inner one is the page and that average, so it lies
				// closer to the page color.
				g.drawRect(frameThickness, frameThickness, w - 2 * frameThickness - 1, h - 2 * frameThickness - 1);

				colors[1] = averagePageColor;
				
				g.setColor(averageColor(colors));
				
				g.drawRect(frameThickness + 1, frameThickness + 1, w - 2 * frameThickness - 3, h - 2 * frameThickness - 3);
			}
			else
			{
				//draw on the background color
				g.setColor(pageColor);
				g.fillRect(0, 0, w, h);
			}
			
			//draw in 3 strings (title, prompt 1, prompt 2) and key prompt
			int lineSpacing = (h - 2 * freeY) / 4;
			
			// Each line is centred vertically in its row.
			int textY = freeY + (lineSpacing - fontH) / 2;

			g.setFont(font);				
			g.setColor(textColor);
			
			drawLines(w / 2, textY, lineSpacing, g, keyPromptString);			
		}
		
		//queue up, start timer
		
		startTimer();
	}
	
	/**
	 * Draws the lines of text pertaining to this splash screen
	 * 
	 * @param x
	 * @param textY
	 * @param lineSpacing
	 * @param g
	 * @param keyPromptString
	 */
	private void drawLines(int x, int textY, int lineSpacing, Graphics g, String keyPromptString)
	{
		if (line1 != null)
			g.drawString(line1, x, textY, Graphics.TOP | Graphics.HCENTER);
		textY += lineSpacing;
			
		if (line2 != null)
			g.drawString(line2, x, textY, Graphics.TOP | Graphics.HCENTER);
		textY += lineSpacing;			
			
		if (line3 != null)
			g.drawString(line3, x, textY, Graphics.TOP | Graphics.HCENTER);
		textY += lineSpacing;
		
		if (keyPromptString != null) g.drawString(keyPromptString, x, textY, Graphics.TOP | Graphics.HCENTER);
	}
	
	/**
	 * Changes the luminance of a color by a percentage while keeping its hue
	 * 
	 * @param pageColor -- RGB
	 * @param percentage -- negative gets darker, positive gets lighter
	 * @return the shaded RGB color
	 */
	private int shade(int pageColor, int percentage)
	{
		pageColor = pageColor & 0x00FFFFFF;
		
		final long SYMMETRIC_GREY_RED = 41874;
		final long SYMMETRIC_GREY_GREEN = 141066;
		final long SYMMETRIC_GREY_BLUE = 14222;
		final long SYMMETRIC_GREY_DIVIDER = 196985;
		
		if (pageColor == 0x0)
		{
			pageColor = 0x333333;
			if (percentage < 0) percentage = -percentage/2;				
		}
		
		else  if (pageColor == 0x00FFFFFF)
		{
			pageColor = 0x00EEEEEE;			
			if (percentage > 0) percentage = -percentage/2;  //reverse effect at half strength
		}
		
		
		long redValue = (pageColor >> 16) & 0xFF;
		long greenValue = (pageColor >> 8) & 0xFF;
		long blueValue = pageColor & 0xFF;
		
		//SYMMETRIC LUMINANCE
		
		redValue *= redValue;
		greenValue *= greenValue;
		blueValue *= blueValue;
		
		long luminance = (redValue * SYMMETRIC_GREY_RED + greenValue * SYMMETRIC_GREY_GREEN + blueValue * SYMMETRIC_GREY_BLUE) / SYMMETRIC_GREY_DIVIDER;
		
		long high = 0, medium = 0, low = 0;
		long highGreyValue = 0, medGreyValue = 0;
		
		//order the channels
		if(redValue >= greenValue && greenValue >= blueValue)
    	{
    		high = redValue;	
    		medium = greenValue;
    		low = blueValue;  
    		highGreyValue = SYMMETRIC_GREY_RED;
    		medGreyValue = SYMMETRIC_GREY_GREEN;
    	}
    	else if(redValue >= blueValue && blueValue >= greenValue)
    	{
    		high = redValue;	
    		medium = blueValue;
    		low = greenValue;  
    		highGreyValue = SYMMETRIC_GREY_RED;
    		medGreyValue = SYMMETRIC_GREY_BLUE;
    	}		
    	else if (greenValue >= redValue && redValue >= blueValue)
    	{
    		high = greenValue;	
    		medium = redValue;
    		low = blueValue;  
    		highGreyValue = SYMMETRIC_GREY_GREEN;
    		medGreyValue = SYMMETRIC_GREY_RED;
    	}	
    	else if (greenValue >= blueValue && blueValue >= redValue)
    	{
    		high = greenValue;	
    		medium = blueValue;
    		low = redValue;  
    		highGreyValue = SYMMETRIC_GREY_GREEN;
    		medGreyValue = SYMMETRIC_GREY_BLUE;
    	}    
		else if (blueValue >= greenValue && greenValue >= redValue)
    	{
    		high = blueValue;	
    		medium = greenValue;
    		low = redValue;  
    		highGreyValue = SYMMETRIC_GREY_BLUE;
    		medGreyValue = SYMMETRIC_GREY_GREEN;
    	}	   
    	else if (blueValue >= redValue && redValue >= greenValue)
    	{
    		high = blueValue;	
    		medium = redValue;
    		low = greenValue;  
    		highGreyValue = SYMMETRIC_GREY_BLUE;
    		medGreyValue = SYMMETRIC_GREY_RED;
    	}	
		
		long brightSaturation;	
		
		//gray has no saturation
		if (high <= low)
		{
			brightSaturation = highGreyValue;
		}
		else
		{
			brightSaturation = (highGreyValue + (medium - low) * medGreyValue / (high - low));
		}
		
		
		//calc new luminance, kept within (0, SYMMETRIC_GREY_DIVIDER)
		long nextLuminance = luminance * (100 + percentage) / 100;
		
		// Luminance is kept strictly between 0 and the divider, because the formulas below divide
		// by it and by its distance from the divider.
		if ( nextLuminance >= SYMMETRIC_GREY_DIVIDER) nextLuminance = SYMMETRIC_GREY_DIVIDER - 1;
		if ( nextLuminance <= 0 ) nextLuminance = 1;		

		long nextR, nextG, nextB;
		
		boolean sBluish = brightSaturation * (SYMMETRIC_GREY_DIVIDER - luminance) > luminance * (SYMMETRIC_GREY_DIVIDER - brightSaturation);
		boolean nBluish = brightSaturation * (SYMMETRIC_GREY_DIVIDER - nextLuminance) > nextLuminance * (SYMMETRIC_GREY_DIVIDER - brightSaturation);	
		
		///Add all the correct ratios back in...
		if (sBluish)
		{
			if (nBluish)
			{
				nextR = (nextLuminance + ((redValue - luminance) * nextLuminance) / luminance);
				nextG = (nextLuminance + ((greenValue - luminance) * nextLuminance) / luminance);
				nextB = (nextLuminance + ((blueValue - luminance) * nextLuminance) / luminance);		
			}
			
			else
			{
				nextR = (nextLuminance + ((redValue - luminance) * brightSaturation * (SYMMETRIC_GREY_DIVIDER - nextLuminance) 
			/ (luminance * (SYMMETRIC_GREY_DIVIDER - brightSaturation))));
			nextG = (nextLuminance + ((greenValue - luminance) * brightSaturation * (SYMMETRIC_GREY_DIVIDER - nextLuminance) 
			/ (luminance * (SYMMETRIC_GREY_DIVIDER - brightSaturation))));
			nextB = (nextLuminance + ((blueValue - luminance) * brightSaturation * (SYMMETRIC_GREY_DIVIDER - nextLuminance) 
			/ (luminance * (SYMMETRIC_GREY_DIVIDER - brightSaturation))));
			}
		}
		
		else
		{
			if (nBluish)
			{
				nextR = (nextLuminance+ ((redValue - luminance) * nextLuminance * (SYMMETRIC_GREY_DIVIDER - brightSaturation)) 
			/ (brightSaturation * (SYMMETRIC_GREY_DIVIDER - luminance)));

			nextG = (nextLuminance + ((greenValue - luminance) * nextLuminance * (SYMMETRIC_GREY_DIVIDER - brightSaturation)) 
					/ (brightSaturation * (SYMMETRIC_GREY_DIVIDER - luminance)));
			
			nextB = (nextLuminance + ((blueValue - luminance) * nextLuminance * (SYMMETRIC_GREY_DIVIDER - brightSaturation)) 
					/ (brightSaturation * (SYMMETRIC_GREY_DIVIDER - luminance)));	
			}
			
			else
			{
				nextR = (nextLuminance + (redValue - luminance) * (SYMMETRIC_GREY_DIVIDER - nextLuminance) / luminance);
				nextG = (nextLuminance + (greenValue - luminance) * (SYMMETRIC_GREY_DIVIDER - nextLuminance) / luminance);
				nextB = (nextLuminance + (blueValue - luminance) * (SYMMETRIC_GREY_DIVIDER - nextLuminance) / luminance);	
			}
		}
		nextR = isqrt(nextR);
		nextG = isqrt(nextG);		
		nextB = isqrt(nextB);

		// Results are clamped to 0..255 so that a channel cannot spill into its neighbour when
		// packed.
		if (nextR > 0xff) nextR = 0xff;
		if (nextR < 0x00) nextR = 0x00;
		if (nextG > 0xff) nextG = 0xff;
		if (nextG < 0x00) nextG = 0x00;		
		if (nextB > 0xff) nextB = 0xff;
		if (nextB < 0x00) nextB = 0x00;		

		redValue = nextR;
		greenValue = nextG;
		blueValue = nextB;
		
		pageColor = (int)(redValue << 16) | (int)(greenValue << 8) | (int)(blueValue);
		
		return pageColor;
	}

	/**
	 * Returns the integer square root of a long, found with Newton's method.
	 * 
	 * @param  x						whose square root is a long
	 * @return		   				the integer square root of x
	 */
	private static long isqrt(long x)
	{
		long n = (x + 1) / 2;
		long y = n + 1;
		
		//iterate until n * n <= x <= (n + 1) * (n + 1)
		while (!((n * n <= x && y * y >= x) || n == 0))
		{
			n = (n * n + x) / (2 * n);
			y = n + 1;
		}
		
		return n;
	}
	
	/**
	 * Picks the brighter of the average colors of the top left and bottom right 2x2 pixel corners
	 * 
	 * @param pic
	 * @return
	 */
	private int pickBackground(Image pic)
	{
		// Only the 2x2 corners are sampled, so the image must be at least 2 px in each direction.
		int w = 2, h = 2;
		int[] topRGB = new int [w * h];
		
		pic.getRGB(topRGB, 0, w, 0, 0, w, h);
		// Alpha is forced opaque so that the chosen fill color is solid.
		int topAverage = averageColor(topRGB) | 0xFF000000;
		
		int brightness1 = ((55 * ((topAverage >> 16) & 0xFF) + 182 * ((topAverage >> 8) & 0xFF) + 18 * (topAverage & 0xFF)));
		
		int[] botRightRGB = new int [w * h];
		
		pic.getRGB(botRightRGB, 0, w, pic.getWidth() - w, pic.getHeight() - h, w, h);
		int botAverage = averageColor(botRightRGB) | 0xFF000000;		
		
		int brightness2 = ((55 * ((botAverage >> 16) & 0xFF) + 182 * ((botAverage >> 8) & 0xFF) + 18 * (botAverage & 0xFF)));
		
		// When both corners are equally bright, the bottom right one wins.
		return brightness1 > brightness2 ? topAverage : botAverage;
	}
	
	/**
	 * Averages each ARGB channel separately with truncation, e.g. 0xFF000000 and 0xFFFFFFFF give
	 * 0xFF7F7F7F. An empty array divides by zero.
	 */
	private static int averageColor(int[] colors)
	{
		int rSum = 0, gSum = 0, bSum = 0, aSum = 0;
		
		for (int i = 0; i < colors.length; i++)
		{
			aSum += ((colors[i] >> 24) & 0xFF);
			rSum += ((colors[i] >> 16) & 0xFF);
			gSum += ((colors[i] >> 8) & 0xFF);
			bSum += (colors[i] & 0xFF);
		}
		
		int averageColor = 0;
		
		averageColor |= (aSum / colors.length & 0xFF) << 24;
		averageColor |= (rSum / colors.length & 0xFF) << 16;
		averageColor |= (gSum / colors.length & 0xFF) << 8;
		averageColor |= (bSum / colors.length & 0xFF);
		
		return averageColor;
	}
	
	/* (non-Javadoc)
	 * @see unnamed.Screen#onKey(int)
	 */
	public final void onKey(int keyCode)
	{
		dismiss();
	}
	
	/* (non-Javadoc)
	 * @see unnamed.Screen#onCommand(javax.microedition.lcdui.Command)
	 */
	public final void onCommand(Command command)
	{
	}
	
	private void startTimer()
	{
		if (timer != null) return;
		timer = new Timer();
		timer.schedule(new DismissTask(this), 8000L);
	}
	
	/**
	 * Exits out of the splash screen
	 */
	private void dismiss()
	{
		timer.cancel();
		// The canvas is stopped before the repaint is requested.
		canvas.stop();
		canvas.repaint();
	}
	
	/**
	 * Runs on the Timer thread, not the UI thread, so dismiss can be reached from either.
	 */
	private static final class DismissTask extends TimerTask
	{
		private final SplashScreen owner;
		
		private DismissTask(SplashScreen owner)
		{
			this.owner = owner;
		}
		
		public final void run()
		{
			timeout(owner);
		}
	}
	
	/**
	 * Dismisses the splash screen once its timer has run out
	 * @param splash
	 */
	public static void timeout(SplashScreen splash)
	{
		splash.dismiss();
	}
}
