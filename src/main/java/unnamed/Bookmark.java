package unnamed;

/**
 * Bookmark class : This is a helper class used by BookmarkSaver
 */
public final class Bookmark 
{
    /**
     * key identifying the book of this bookmark
     */
    public int key; 

    /** 
     * last reference time, used to evict the
     * least recently used entry 
     */
    public long time;

    /** 
     * time relative to a fixed reference date 
     */
    public long elapsed; 
    
    /**
     * The owning bookmark-saver 
     */
    private final BookmarkSaver owner;

    /** 
     * record number of this entry in the store
     */
    public int recordId;

    public Bookmark(BookmarkSaver owner, StoredRecord rec, int recNo){
	this.owner = owner;
	
	// Record layout: key at bytes 0..3, elapsed at 4..11, time at 12..19.
	int offs = 0;
	key = DataUtil.getInt(rec.data,offs);
	offs +=4;	
	elapsed = DataUtil.getLong(rec.data,offs);
	offs+=8;
	time = DataUtil.getLong(rec.data,offs);
	recordId = recNo;
    }

    public final StoredRecord toEntry(){

	// This uses the same layout the constructor reads; bytes 20..27 stay zero.
	byte data[] = new byte[28];
	int offs = 0;
	offs +=DataUtil.putInt(data,offs,key); // 4 bytes 
	offs +=DataUtil.putLong(data,offs,elapsed );   // 8 bytes
	offs +=DataUtil.putLong(data,offs,time );   // 8 bytes	    
	
	// owner.store must be open here, and recordId selects the slot that is overwritten.
	StoredRecord rec = owner.store.set(recordId,data);
	return rec;

    }

}
