/*
 * Holds a volume's name, record number, record count and size, and renders them as a labelled text
 * block between begin and end banners.
 */
package unnamed;

public final class VolumeDescriptor
{
	private String name;
	private int recordNumber;
	private int recordCount;
	private int size;
	
	public final String toString()
	{
		// Every line, banners included, ends with CRLF.
		String str = "=========== Volume Descriptor Begin =============\r\n";
		str += " name         = " + name + "\r\n";
		str += " recordNumber = " + recordNumber + "\r\n";
		str += " recordCount  = " + recordCount + "\r\n";
		str += " size         = " + size + "\r\n";
		str += "=========== Volume Descriptor End ===============\r\n";
		
		return str;
	}
}
