/*
 * Static helpers for converting big-endian ints to and from four bytes, and strings to and from
 * byte pairs with the low byte first. They also draw random numbers from one shared Random. City
 * decodes its 6-byte names with bytesToString, and battle rolls use randomInt.
 */
import java.util.Random;

public class ByteUtils {

	public static byte[] intToBytes(int v){
		byte[] arr = new byte[4];
		arr[0] = (byte)((v>>>24) & 0xff);
		arr[1] = (byte)((v>>>16) & 0xff);
		arr[2] = (byte)((v>>>8)  & 0xff);
		arr[3] = (byte)((v&0xff));
		return arr;
	}
	public static int bytesToInt(byte[] b){
		int v;
		v =  ((b[0] & 0xff)<<24) |
				      ((b[1] & 0xff)<<16) |
				      ((b[2] & 0xff)<< 8) |
				      (b[3] & 0xff);
		return v;
	}
	public static String bytesToString(byte[] bytes){
		StringBuffer sb = new StringBuffer("");
		for(int i = 0;i<bytes.length;){
			int lo = bytes[i++];
			if(lo<0)lo=256+lo;
			int hi = bytes[i++]; 
			if(hi<0)hi=256+hi;
			// A pair with either byte zero ends the string, so a 6-byte name holds at most three
			// characters.
			if(lo==0||hi==0){
				break;
			}else{
				sb.append((char)(lo+(hi<<8)));
			}
		}
		return sb.toString();
	}
	public static byte[] stringToBytes(String string){
		int len = string.length();
		final byte[] b = new byte[len<<1];
		for (int i = 0, off = 0; i < len; i++) {
			char c = string.charAt(i);
			b[off++] = (byte) (c & 0xff);
			b[off++] = (byte) (c >> 8);
		}
		return b;
	}
	private static Random random = new Random();
	public static int randomInt(int max){
		// The remainder lies between -(max-1) and max-1, so its absolute value plus one gives 1 to
		// max.
		return Math.abs(random.nextInt()%max)+1;
	}
}
