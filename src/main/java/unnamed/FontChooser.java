/*
 * Shows a font picker laid out as a 4-row by 3-column grid: the first row holds the Face, Style
 * and Size headings and each other row holds one option per column. fontCodes gives the MIDP
 * constant for every cell at index row*3+column. On entry the cells matching the saved font are
 * selected. FIRE makes a cell the only choice in its column and rebuilds the sample font, and
 * Apply stores that font in AppSettings.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FontChooser implements Screen{

	private MainCanvas display;
	private boolean dirty;
	
    /**
     *  Back command 
     */ 
    public  Command backCommand;
    
    /**
     *  Apply command 
     */ 
    public  Command applyCommand;
	
    /**
     * Canvas dimensions. 
     */
    private int canvasHeight,canvasWidth;

	
	private Font defaultFont;
	private Font selectedFont;
	private FontPicker picker;
	private String longLabels[] = {
		"Face","Style","Size",
		"System","Plain","Small",
		"Monospace","Bold", "Medium",
		"Proportional","Italic","Large"
	};
	
	private String shortLabels[] = {
		"Face","Styl","Size",
		"Syst","Pln ","Sml",
		"Mono","Bold", "Med",
		"Prop","Ital","Lge"
	};
	
	/**
	 * Heading cells hold Integer.MIN_VALUE; the search loops start at row 1, so they never read
	 * these entries.
	 */
	private int fontCodes[] = {
		Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 	
		Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL,
		Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM,
		Font.FACE_PROPORTIONAL,Font.STYLE_ITALIC, Font.SIZE_LARGE
	};

    public AppSettings settings;
    
    
	public FontChooser(int screenId){
		// dimension 
		display = MainCanvas.getInstance();
		canvasHeight = display.getHeight();
		canvasWidth = display.getWidth();
		defaultFont = Font.getDefaultFont();
		
		// sample text
		StringBuffer samplebuf = new StringBuffer("Sample Text");		
		settings = AppSettings.getInstance();
	    selectedFont = settings.getFont();
		
        // display back command 
        backCommand = new Command("Back",Command.BACK,1);       
        applyCommand = new Command("Apply",Command.OK,1);
        
	    display.addCommand(backCommand);
	    display.addCommand(applyCommand);

		
		int indexRange[] = new int[2];
		
		indexRange[0] = 0;
		indexRange[1] = 11;
		
        Font sampleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        
		// Each label gets a third of the width less 4 pixels; any long label wider than that falls
		// back to its short form.
		int maxwidth = canvasWidth/3 - 4; 
        int width;
		String label[] = new String[12];
			
		for (int i = 0; i < label.length ; i++){
			if (defaultFont.stringWidth(longLabels[i]) > maxwidth){
				label[i] = shortLabels[i];					
			}
			else {
				label[i] = longLabels[i];
			}
		}
		
		
		// check overall width
		String s = label[9] + label[10] + label[11];
		width = defaultFont.stringWidth(s);
		
		// The bottom row's three labels are measured together; if they plus 8 pixels of margin
		// overflow the canvas, every cell switches to the short set.
		if ( (width + 8) > canvasWidth){
			label = shortLabels;
		}
		
		picker = new FontPicker( 
			2, label, indexRange, samplebuf, 
			sampleFont,defaultFont,
			canvasHeight, canvasWidth, 3 
		);
		
		// Preselects the cells of the saved font before the first draw, so the grid and the sample
		// agree from the start.
		selectMatching(selectedFont);
		
		if (picker.grid.scrollable){
			picker.move(Canvas.DOWN);
		}
		
		picker.setSampleFont(selectedFont);
		dirty = false;
	}

	/**
	 * Implements the state behaviour of this screen
	 */
	public final void render(Graphics graphics){
		picker.draw(graphics);
	}
	

	private void selectMatching(Font matchfont){

		int i;
		// A combined style such as bold plus italic equals no single style code, so no Style cell
		// is selected for it.
		int face = matchfont.getFace();
		int style = matchfont.getStyle();
		int size = matchfont.getSize();
		
		picker.clearSelection();
	
		// face 
		for (i = 1; i < 4; i++){
			int offset = i * 3;		
			if (fontCodes[offset] == face){
				picker.select(offset, offset);
			}	
		}
	
		// style
		for (i = 1; i < 4; i++){
			int offset = i * 3 + 1;		
			if (fontCodes[offset] == style){
				picker.select(offset, offset);
			}	
		}
		
		// size
		for (i = 1; i < 4; i++){
			int offset = i * 3 + 2;		
			if (fontCodes[offset] == size){
				picker.select(offset, offset);
			}	
		}

		
	}

	private Font buildFont(){
			
		int i;
		int face = -1;
		int style = -1;
		int size = -1;
		
		// face 
		for (i = 1; i < 4; i++){
			int offset = i * 3;			
			// Takes the first selected row in each column; a column with no selection leaves its
			// value at -1.
			if (picker.isSelected(offset)){
				face = fontCodes[offset];
				break;
			}
		}
		
		// style 
		for (i = 1; i < 4; i++){
			int offset = i * 3 + 1;		
			if (picker.isSelected(offset)){
				style = fontCodes[offset];
				break;
			}	
		}
		
		// size 
		for (i = 1; i < 4; i++){
			int offset = i * 3 + 2;			
			if (picker.isSelected(offset)){
				size = fontCodes[offset];
				break;
			}	
		}
		
		return Font.getFont(face, style, size);

	}
    
    public final void onCommand(Command cmd){
        if ( cmd == backCommand ){
            removeCommands();
            display.stop();            
        }
        else if ( cmd == applyCommand ){
            // When the last key was a move, the cursor cell has not been applied yet, so a
            // synthetic FIRE applies it before the font is saved.
            if ( !dirty ){
                onKey( display.getKeyCode(Canvas.FIRE));
            }
            settings.setFont(selectedFont);
        }
    }

    
	public final void onKey(int k){
		
		int action = display.getGameAction(k);
		boolean isMove = (action == Canvas.UP || action == Canvas.DOWN ||
			action == Canvas.LEFT || action == Canvas.RIGHT);
		if (isMove){
			picker.move(action);
			// Moving the cursor does not change the choice, so Apply will treat the cursor cell as
			// not yet chosen.
			dirty = false;
			return;
		}
		
		if (action == Canvas.FIRE){
			int offset;
			int selection = picker.value;
			// The column is the index mod 3. For example, cell 7 (Bold) gives column 1, so cells
			// 4, 7 and 10 are cleared before 7 is selected.
			offset = selection % 3;
			
			// only one choice per column
			for (int i = 1; i < 4;i++){
				picker.deselect(offset + i * 3);
			}
			
			picker.select(selection,selection);
			
			
			selectedFont = buildFont();
			picker.setSampleFont(selectedFont);
			dirty = true;
		}
	}

    private void removeCommands(){     
        display.removeCommand(backCommand);
        display.removeCommand(applyCommand);                
    }

}
