package unnamed;

/**
 * ValueStack holds the field values and types for the
 * fields described by an IndexValueDescriptor.
 *
 * String slots are allocated when a field of type 0
 * is present or when a string is first set.
 */

public final class ValueStack {

    /**
     * number of fields 
     */
    public int size; 

    public int[]     values;

    public String[]  strings;
    
    public int[] types;

    public ValueStack() {}

       
    /**
     * Creates a new value stack from the descriptor  
     */
    public ValueStack(IndexValueDescriptor def){
	size = def.fieldCount;
	values = new int[size];
	types = new int[size];
		
	// copy descriptor components
	boolean requiresNames = false;
		
	for (int i = 0; i < size ;i++){
	    types[i] = def.fieldTypes[i];
	    // Type 0 fields need string storage, so strings is allocated up front.
	    if (types[i] == 0){
		requiresNames = true;
	    }
	}
		
	if (requiresNames){
	    strings = new String[size];
	}

    }
	
    public final void pushInt(int iv){
        // This always writes the last slot, as the stack does not grow. With size 0 the index is
        // -1 and the array access throws.
        values[(size -1)] = iv;	
	// Type 2 marks the slot as holding an int.
	types[(size - 1) ] = 2;
    }

    public final int peekInt(){         	
    	return values[(size - 1) ];
    }
    
    public final String setString(int idx,String sv){
        // The array is allocated lazily when no field had type 0; idx must be below size.
        if (strings == null){
            strings = new String[size];			
        }

        strings[idx] = sv;
	return sv;
    }

}
