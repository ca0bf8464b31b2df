package unnamed;

/**
 * Serves as a small and convenient data carrier rather than as a full
 * implementation of the idea of an entry object for the triple of 
 * (query, length, bytes).
 */
public final class RecordBuffer {

	public int length;
	public byte[] bytes;
	public ValueStack query;
	
	/**
	 * Create a buffer and an associated query for subsequent reads.
	 * 
	 * @param size byte size of buffer
	 * @param layout layout for query properties
	 */
	public RecordBuffer(int size, IndexValueDescriptor layout) {
		bytes = new byte[size];
		// Zero length marks a buffer that does not yet hold a record, the same value readRecord
		// sets when no record exists.
		length = 0;
		query = new ValueStack(layout);
	}
}
