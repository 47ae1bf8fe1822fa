/**
 * Converts between Java integers and big-endian byte arrays, most significant byte first. The
 * decoders read from an offset and pass each byte through shave, so a negative byte adds no sign
 * bits to the result.
 */
public class BitFunc {
	
	static byte[] intToByte(int val)	{
		byte[] b = new byte[4];
		b[0] = (byte) ((val >>> 24) & 0xFF);
		b[1] = (byte) ((val >>> 16) & 0xFF);
		b[2] = (byte) ((val >>> 8) & 0xFF);
		b[3] = (byte) ((val >>> 0) & 0xFF);
	 
		return b;
	}
	
	static byte[] longToByte(long val)	{
		byte[] b = new byte[8];
		b[0] = (byte) ((val >>> 56) & 0xFF);
		b[1] = (byte) ((val >>> 48) & 0xFF);
		b[2] = (byte) ((val >>> 40) & 0xFF);
		b[3] = (byte) ((val >>> 32) & 0xFF);
		b[4] = (byte) ((val >>> 24) & 0xFF);
		b[5] = (byte) ((val >>> 16) & 0xFF);
		b[6] = (byte) ((val >>> 8) & 0xFF);
		b[7] = (byte) ((val >>> 0) & 0xFF);
	 
		return b;
	}
	
	/**
	 * Only the low 16 bits survive, e.g. 0x12345 gives {0x23, 0x45}.
	 */
	static byte[] wordToByte(int val)	{
		byte[] b = new byte[2];
		b[0] = (byte) ((val >>> 8) & 0xFF);
		b[1] = (byte) ((val >>> 0) & 0xFF);
	 
		return b;
	}
	
	static int shave(byte b)	{
		// Maps a signed byte to 0..255, e.g. -1 gives 255.
		return (256 + b) % 256;
	}
	
	/**
	 * Any size other than 2, 3 or 4 returns 0.
	 */
	static int byteToInt(byte[] b, int pos, int size)	{
		int val = 0x00;
		
		if (size == 2)
			val = shave(b[pos]) << 8 | shave(b[pos + 1]);
		else if (size == 3)
			val = shave(b[pos]) << 16 | shave(b[pos + 1]) << 8 | shave(b[pos + 2]);
		else if (size==4)
			val = shave(b[pos + 0]) << 24 | shave(b[pos + 1]) << 16 | shave(b[pos + 2]) << 8 | shave(b[pos + 3]);
		
		return val;
	}
	
	static long byteToLong(byte[] b, int pos)	{
		// The upper terms are widened to long first because an int shift count is taken mod 32.
		long val = (long) shave(b[pos + 0]) << 56 | (long) shave(b[pos + 1]) << 48 | (long) shave(b[pos + 2]) << 40 | (long) shave(b[pos + 3]) << 32 | (long) shave(b[pos + 4]) << 24 | shave(b[pos + 5]) << 16 | shave(b[pos + 6]) << 8 | shave(b[pos + 7]);
		return val;
	}
	
	static short byteToShort(byte[] b, int pos)	{
		// The cast keeps 16 bits, so bytes 0xFF 0xFE give -2.
		short val = (short) (shave(b[pos + 0]) << 8 | shave(b[pos + 1]));
		return val;
	}
}
