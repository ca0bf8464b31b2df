/*
 * Screen for picking a colour theme. A FontPicker lists the theme names, and the highlighted
 * position indexes THEME_PALETTES. Up and down move through themes, left and right cycle which of
 * four colour roles is previewed, and fire or Apply writes the chosen palette into AppSettings
 * under six colour keys plus THEME_ID. Back removes both commands and stops the canvas. Events
 * arrive through onKey and onCommand, and render draws the list.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class ThemeChooser implements Screen {
    private static int BLACK = 0x000000;
    private static int DARK_RED = 0x400000;
    private static int MAROON = 0x800000;
    private static int DARK_GREEN = 0x006000;
    private static int DARK_TEAL = 0x004040;
    private static int NAVY = 0x000080;
    private static int BLUE = 0x0000ff;
    private static int PURPLE = 0x400040;
    private static int INDIGO = 0x400080;
    private static int RED = 0xcc0000;
    private static int WHITE = 0xffffff;
    private static int YELLOW = 0xffff00;
    private static int BISQUE = 0xffe4c4;
    private static int LIME = 0xccff00;
	private static int GOLD = 0xffd700;
    private static int SILVER = 0xefeff0;
    private static int LIGHT_GRAY = 0xdddddd;
	private static int LIGHT_CYAN = 0xccffff;
	private static int CYAN = 0x00ffff;
	private static int IVORY = 0xffff99;
	private static int FOREST = 0x008833;
	private static int SMOKE = 0xeeeeee;
	private static int DARK_GRAY = 0x333333;
	private static int LIGHT_LIME = 0xaaff00;

    //current default values for theme text/border color
	private static int DEFAULT_TEXT = NAVY;
    private static int DEFAULT_BORDER = NAVY;


	private static int LIGHT_TEXT = WHITE;
	private static int SOFT_CYAN = LIGHT_CYAN;
	private static int BRIGHT_CYAN = CYAN;
    private static int AMBER = GOLD;

    /**
     * Six slots per palette, stored by onCommand as text, border, page, header, focus and select;
     * the preview uses slot 0 for text, 1 for border and one of slots 2..5 as background.
     */
    private static int [] BLUE_ON_WHITE_PALETTE = new int[] {
    	DEFAULT_TEXT,
    	DEFAULT_BORDER,
    	LIGHT_TEXT,
    	SOFT_CYAN,
    	BRIGHT_CYAN,
    	AMBER
    };

    private static int [] BLACK_ON_WHITE_PALETTE = new int[] {
    	BLACK,
    	DARK_GRAY,
    	LIGHT_TEXT,
    	SOFT_CYAN,
    	BRIGHT_CYAN,
    	AMBER
    };

    private static int [] WHITE_ON_BLUE_PALETTE = new int[] {
    	WHITE,
    	SMOKE,
    	BLACK,
    	NAVY,
    	RED,
    	FOREST
    };

    private static int [] WHITE_ON_BLACK_PALETTE = new int[] {
    	WHITE,
    	SMOKE,
    	NAVY,
    	DARK_TEAL,
    	RED,
    	FOREST
    };

    private static int [] YELLOW_ON_BLACK_PALETTE = new int[] {
    	YELLOW,
    	LIGHT_LIME,
    	BLACK,
    	NAVY,
    	RED,
    	FOREST
    };

    private static int [] BEACH_TOWEL_PALETTE = new int[] {
    	BLUE,
    	NAVY,
    	SMOKE,
    	GOLD,
    	CYAN,
    	LIGHT_CYAN
    };

    private static int [] EGGPLANT_PALETTE = new int[] {
    	LIME,
    	DARK_GRAY,
    	DARK_TEAL,
    	PURPLE,
    	BLUE,
    	FOREST
    };

    private static int [] PUMPKIN_PALETTE = new int[] {
    	DARK_GREEN,
    	SMOKE,
    	LIME,
    	SILVER,
    	GOLD,
    	WHITE
    };

    private static int [] MIDNIGHT_PALETTE = new int[] {
    	WHITE,
    	GOLD,
    	DARK_TEAL,
    	PURPLE,
    	RED,
    	BLUE
    };

    private static int [] AUTUMN_PALETTE = new int[] {
        YELLOW,
        GOLD,
        DARK_RED,
        MAROON,
        RED,
        FOREST
    };

    private static int [] LEMON_LIME_PALETTE = new int[] {
    	DARK_TEAL,
    	DARK_TEAL,
    	LIME,
    	YELLOW,
    	CYAN,
    	WHITE
    };

    private static int [] PARADISE_PALETTE = new int[] {
    	BLUE,
    	GOLD,
    	WHITE,
    	YELLOW,
    	LIME,
    	CYAN
    };

    private static int [] CHEMISTRY_PALETTE = new int[] {
    	BISQUE,
    	NAVY,
    	BLUE,
    	DARK_TEAL,
    	RED,
    	INDIGO
    };

    private static int [] VALENTINE_PALETTE = new int[] {
    	RED,
    	SMOKE,
    	WHITE,
    	BISQUE,
    	YELLOW,
    	LIGHT_CYAN
    };

    private static int [] ROSES_PALETTE = new int[] {
    	BLUE,
    	GOLD,
    	WHITE,
    	BISQUE,
    	LIME,
    	IVORY
    };

    private static int [] SUNSET_PALETTE = new int[] {
    	GOLD,
    	LIGHT_LIME,
    	PURPLE,
    	INDIGO,
    	RED,
    	BLUE
    };

    private static int [] VELVET_PALETTE = new int[] {
    	LIGHT_GRAY,
    	BISQUE,
    	INDIGO,
    	PURPLE,
    	MAROON,
    	BLACK
    };

    /**
     * Indexed by the list position, whose range comes from THEME_NAMES.length, so this array needs
     * at least as many rows as there are names.
     */
    private static int [][] THEME_PALETTES = new int[][] {
    	BLUE_ON_WHITE_PALETTE,
    	BLACK_ON_WHITE_PALETTE,
    	WHITE_ON_BLACK_PALETTE,
    	WHITE_ON_BLUE_PALETTE,
    	YELLOW_ON_BLACK_PALETTE,
    	BEACH_TOWEL_PALETTE,
    	EGGPLANT_PALETTE,
    	PUMPKIN_PALETTE,
    	MIDNIGHT_PALETTE,
        AUTUMN_PALETTE,
        LEMON_LIME_PALETTE,
        PARADISE_PALETTE,
        CHEMISTRY_PALETTE,
        VALENTINE_PALETTE,
        ROSES_PALETTE,
        SUNSET_PALETTE,
        VELVET_PALETTE
    };

	 private String[] THEME_NAMES = {
		"Blue on White",
		"Black on White",
		"White on Blue",
		"White on Black",
		"Yellow / Black",
		"Beach Towel",
		"Eggplant",
		"Pumpkin",
		"Midnight",
        "Autumn",
        "Lemon Lime",
        "Paradise",
        "Chemistry",
        "Valentine",
        "Roses",
        "Sunset",
        "Velvet"
	 };

	 /**
	  * One label for each previewed slot 2..5; sampleIndex picks both the label and the background
	  * slot.
	  */
	 private String[] SAMPLE_LABELS = {
	 	"Normal Sample",
	 	"Heading Sample",
	 	"Focus Sample",
	 	"Select Sample"
	 };

	 private MainCanvas canvas;
	 private FontPicker list;
	 private int themeIndex;
	 /**
	  * One buffer shared with the picker; showSample rewrites it in place.
	  */
	 private StringBuffer sampleText;
	 private int sampleIndex;
	 private Command backCommand;
	 private Command applyCommand;
	 /**
	  * Inclusive lowest and highest selectable positions, here 0..16.
	  */
	 private int[] indexRange;
	 private AppSettings settings;

	 /**
	  * The stored THEME_ID becomes the starting selection, so it must lie in 0..16 or the palette
	  * lookup in createList throws.
	  */
	 public ThemeChooser(final int screenId ) {

	 	// store our theme into *this*
	 	// so that we can temporarily change it
	 	// to show a preview of various themes

	 	backCommand = new Command("Back", Command.BACK, 1 );
	 	applyCommand = new Command("Apply", Command.OK, 1);

	 	canvas = MainCanvas.getInstance();
	 	settings = AppSettings.getInstance();
	 	indexRange = new int[2];
	 	indexRange[0] = 0;
	 	indexRange[1] = THEME_NAMES.length - 1;

	 	themeIndex = settings.getInt( "THEME_ID" );

	 	sampleIndex = 0;
	 	sampleText = new StringBuffer(20);
	 	sampleText.append( SAMPLE_LABELS[ sampleIndex ] );

	 	createList();

	 	canvas.addCommand( backCommand );
        canvas.addCommand( applyCommand );
	 }

	 private void createList() {

	 	// Builds a fresh picker with the current theme preselected and colours it from that
	 	// palette, using the page colour for the background and both button states.
	 	list = new FontPicker(
	 			3,
	 			THEME_NAMES,
	 			indexRange,
	 			sampleText,
	 		    null,
	 		    null,
	 			canvas.getHeight(),
	 			canvas.getWidth(),
	 			themeIndex );

	 	list.setColors(
	 			THEME_PALETTES[ themeIndex ][2], //bg
			    THEME_PALETTES[ themeIndex ][0], //text
			    THEME_PALETTES[ themeIndex ][1], //border
			    THEME_PALETTES[ themeIndex ][2], //button bg
			    THEME_PALETTES[ themeIndex ][2]  //button focus
	 	);
	 }

	 public final void onCommand( final Command cmd ) {

	 	// Apply stores every slot of the current palette, then rebuilds the list and restores the
	 	// current sample preview.
	 	if( cmd == applyCommand ) {
	 		settings.setInt( "TEXTCOLOR", THEME_PALETTES[ themeIndex ][0] );
		    settings.setInt( "BORDERCOLOR", THEME_PALETTES[ themeIndex ][1] );
		    settings.setInt( "PAGECOLOR", THEME_PALETTES[ themeIndex ][2] );
		    settings.setInt( "HEADERCOLOR", THEME_PALETTES[ themeIndex ][3] );
		    settings.setInt( "FOCUSCOLOR", THEME_PALETTES[ themeIndex ][4] );
		    settings.setInt( "SELECTCOLOR", THEME_PALETTES[ themeIndex ][5] );
		    settings.setInt( "THEME_ID", themeIndex );
		    createList();
		    list.select(themeIndex, themeIndex);
		    showSample();
		    return;
	 	}else if (cmd == backCommand ) {
	 		// Back saves nothing; the commands are removed so they do not stay on the shared
	 		// canvas.
	 		canvas.removeCommand( backCommand );
	 		canvas.removeCommand( applyCommand );
	 		canvas.stop();
	 		return;
	 	}

	 }

	 private void showSample() {
	 	list.setColors(
	 			THEME_PALETTES[ themeIndex ][2 + sampleIndex], //bg
			    THEME_PALETTES[ themeIndex ][0], //text
			    THEME_PALETTES[ themeIndex ][1], //border
			    THEME_PALETTES[ themeIndex ][2 + sampleIndex], //button bg
			    THEME_PALETTES[ themeIndex ][2 + sampleIndex]  //button focus
		);
	 	// Clearing and refilling keeps the same buffer object the picker already holds.
	 	sampleText.setLength(0);
	 	sampleText.append( SAMPLE_LABELS[ sampleIndex ] );
	 	list.setText( sampleText );
	 }

	 public final void onKey( final int code ) {

        int action = canvas.getGameAction( code );

        if( (action == Canvas.UP) || (action == Canvas.DOWN) ) {

            list.move(action);
            // The picker's value after the move becomes the theme, so the preview follows the
            // highlighted row at once.
            themeIndex = list.value;
            showSample();
        }else if( (action == Canvas.RIGHT) || (action == Canvas.LEFT) ) {

            int direction = 1;
            if( action == Canvas.LEFT) direction = -1 ;

            // Adding 4 keeps the sum non-negative before %, so LEFT from 0 gives (0-1+4)%4 = 3 and
            // RIGHT from 3 gives 0.
            sampleIndex = (sampleIndex + direction + 4) % 4;
            showSample();
       }else if( action == Canvas.FIRE) {
            // Fire applies the theme exactly as the Apply command does.
            onCommand( applyCommand );
       }

     }


	 public final void render( final Graphics g ) {
	 	list.draw(g);
	 }

}
