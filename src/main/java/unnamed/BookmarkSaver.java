package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class BookmarkSaver stores the position of the current
 * page marker of the current book when suspending. 
 * It stores at most 32 records. 
 * With a full store, when a new entry 
 * is to be added, it overwrites the least recently used one. 
 * 
 * A record contains key, elapsed time and last reference date.
 */

public final class BookmarkSaver implements Runnable
{
    public RecordCache store;
    private Vector bookmarks;
    private Bookmark leastRecent = null;
    private int currentKey = -1;
    public BookmarkSaver(){
    }

    public static final BookmarkSaver instance =  new BookmarkSaver();

    /**
     *  Returns the shared instance.
     */ 
    public static BookmarkSaver getInstance(){
	return instance;
    }

    /**
     * Loads the bookmarks from the store and finds the least
     * recently used one.
     */
    private void loadBookmarks(){
	store.open();
	// the number of stored records sizes the bookmark list
	int size = store.size();
        // Keeps the initial capacity at least 1 when the store is empty.
        if (size <= 1){ size = 1;}
        bookmarks = new Vector(size);
	Hashtable table = store.records;

	long min = Long.MAX_VALUE;
	Enumeration e=table.keys();

	while(e.hasMoreElements()){        
	    StoredRecord rec = null;
	    Integer key = (Integer)e.nextElement();
	    rec = (StoredRecord)table.get(key);

	    // Deleted records are skipped, so they are neither listed nor considered for eviction.
	    if (rec.isDeleted()) continue;
		
	    Bookmark bmark = new Bookmark(this,rec,key.intValue());
	    bookmarks.addElement(bmark);
	    // The comparison is strict, so on equal times the first record enumerated wins, and
	    // Hashtable enumeration order is unspecified.
	    if (bmark.time < min) {
		leastRecent = bmark;
		min = bmark.time;
	    }
	}
    }
	   
    /** 
     * Commits the record store if it has been opened. 
     */
    public final void flush(){
    	if (store != null){
    	    store.commit();
    	}
    }

    /**
     * Writes or overwrites the bookmark for the current key. 
     * When it finds an existing bookmark for the key, it
     * overwrites it. 
     * If it can't find such 
     * bookmark, it installs a new one, unless we already 
     * have 32 bookmarks. In this case, it overwrites
     * the least recently used bookmark.
     * The store is committed afterwards.
     */
    public final void run(){

	// The store is created on the first run; flush does nothing before that.
	if (store == null){
            store = new RecordCache("BookMarks",32); 
	}
	
	// Bookmarks are reloaded on every run because clearState drops them afterwards.
	loadBookmarks();

	Date date = new Date();
		  
	long now = date.getTime();
	// elapsed is now minus a fixed millisecond constant; time keeps the absolute value.
	long raw = now;

	// time relative to a fixed reference date
	raw -= 1166832000000L;

	Bookmark selected = null;
	int num = bookmarks.size();    
	for (int i=0;i<num;i++){
		Bookmark bmark = (Bookmark)bookmarks.elementAt(i);
		if ( bmark.key == currentKey){
			selected = bmark;
			break;
		}
	}
	StoredRecord rec = null;
	if (selected != null){
            selected.time = now;
            selected.elapsed = raw;
            rec = selected.toEntry();
	}
	else{
            // leastRecent is only used once 32 live bookmarks exist, so it has been set by then.
            if (num < 32){

                // This is the same 20-byte layout the Bookmark constructor reads: key, elapsed,
                // time.
                byte data[] = new byte[20];

		int offs = 0;
		offs += DataUtil.putInt(data,offs,currentKey);
		offs += DataUtil.putLong(data,offs,raw );
		offs += DataUtil.putLong(data,offs,now );
		
		rec = store.add(data);
            }
            else{
                leastRecent.key = currentKey;
                leastRecent.time = now;
                leastRecent.elapsed = raw;
                rec = leastRecent.toEntry();
            }
	}
        store.write(rec);
	store.commit();
	clearState();
	// currentKey is cleared under the instance lock once the record is committed.
	synchronized(this){currentKey = -1;}

    }

    private void clearState(){
	bookmarks = null;
	leastRecent = null;
    }

}
