package unnamed;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Describes the volume files of a book: the name, first record, record count
 * and byte size of each volume.
 */
public final class VolumeSetDescriptor {
	/**
	 * Fixed size data and references for easy access
	 */
	public int volumeCount;
	public int sizeInBytes;
	
	public String[] names;
	public int[] recordNumbers;
	public int[] recordCounts;
	public int[] sizes;
	
	private VolumeDescriptor[] volumes;
	
	public int maxSize;
	
	public byte[] buffer;
	public byte[] data;
	
	/**
	 * Construct the descriptor by reading from a stream. The format is 
	 * 
	 * <ol> 
	 * <li>volumeCount</li>
	 * <li>sizeInBytes</li>
	 * <li>for each volume: entry length, name length, name, record number, record count, size</li>
	 * </ol>
	 * 
	 * @param in
	 * @throws BookException 
	 */
	public VolumeSetDescriptor(InputStream in) throws BookException {
		// Header is two 4-byte ints: volume count, then total byte size.
		byte[] head = new byte[8];
		DataUtil.readBlock("VSa", head, in);
		volumeCount = DataUtil.getInt(head, 0);
		sizeInBytes = DataUtil.getInt(head, 4);
		names = new String [volumeCount];
		recordNumbers = new int[volumeCount];
		recordCounts = new int[volumeCount];
		sizes = new int [volumeCount];
		// size of the largest volume
		maxSize = 0;
		
		// Four-byte scratch for each entry length prefix; dropped after the constructor returns.
		buffer = new byte[4];
		for (int i=0; i<volumeCount; i++) {
			readVolume(i, in);
			// maxSize keeps the largest volume so one ChunkReader buffer can hold any volume.
			maxSize = (maxSize < sizes[i] ? sizes[i] : maxSize);
		}
		buffer = null;
	}
	
	/**
	 * Read the descriptor of volume i from the stream.
	 * @param in
	 * @throws BookException
	 */
	private void readVolume(int i, InputStream in) throws BookException {
		DataUtil.readBlock("VSb", buffer, in);
		// The stored entry length counts its own 4-byte prefix, which has been read already; e.g.
		// 30 leaves 26 bytes.
		int len = DataUtil.getInt(buffer, 0) - 4;
		// The data buffer only grows and is reused across volumes, so it may be longer than len.
		if ((data == null) || (data.length < len)) {
			data = new byte[len];
		}
		DataUtil.readBytes("VSc", data, in, len);
		
		// extract fixed size data and references for easy access
		int pos = 0;
		int slen = DataUtil.getInt(data, pos);
		pos += 4;
		try {
			// Name length is in bytes of UTF-8, not in characters.
			names[i] = new String(data, pos, slen, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new BookException(" VolumeDescriptor InputStream constructor : UnsupportedEncodingException " + e.getMessage());
		}
		pos += slen;
		recordNumbers[i] = DataUtil.getInt(data, pos);
		pos += 4;
		recordCounts[i] = DataUtil.getInt(data, pos);
		pos += 4;
		sizes[i] = DataUtil.getInt(data, pos);
	}

	/**
	 * Find the volume containing a given record.
	 * @param rec
	 * @return volume index, or -1 when no volume holds the record
	 */
	public final int findVolume(int rec) {
		for (int i=0; i<volumeCount; i++)
			if ((recordNumbers[i] <= rec) && ((recordNumbers[i] + recordCounts[i]) > rec)) {
				return i;
			}
		return -1;
	}
	
	public final String toString() {
		String s = " ========= Volume Set Descriptor Begin ===============\r\n" + 
		" sizeInBytes      = " + sizeInBytes + "\r\n" +
		" volumeCount      = " + volumeCount + "\r\n";
		for (int i=0; i<volumeCount; i++) {
			if (volumes != null) {
				s += volumes[i].toString();
			} else {
				s += "=========== Volume Descriptor Begin =============\r\n" +
				" name         = " + names[i] + "\r\n" +
				" recordNumber = " + recordNumbers[i] + "\r\n" +
				" recordCount  = " + recordCounts[i] + "\r\n" +
				" size         = " + sizes[i] + "\r\n" +
				"=========== Volume Descriptor End ===============\r\n";
			}
		}
		s +=" ========= Volume Set Descriptor End =================\r\n";
		return s;
	}
}
