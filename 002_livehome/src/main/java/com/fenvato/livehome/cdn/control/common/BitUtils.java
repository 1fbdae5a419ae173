/*
 * Static helpers that convert between ints, longs, byte arrays and uppercase hexadecimal text.
 */
package com.fenvato.livehome.cdn.control.common;

public class BitUtils
{
	/**
	 * Reads the first four bytes big-endian: {0x00,0x00,0x01,0x02} gives 258. An array of fewer
	 * than four bytes throws ArrayIndexOutOfBoundsException.
	 */
	public static int byteArrayToInt(byte[] b)
	{
		return b[3] & 0xFF | (b[2] & 0xFF) << 8 | (b[1] & 0xFF) << 16
				| (b[0] & 0xFF) << 24;
	}

	public static int byteArrayToShort(byte[] b)
	{
		return (b[1] & 0xFF) << 16 | (b[0] & 0xFF) << 24;
	}

	/**
	 * Inverse of byteArrayToInt: 258 becomes {0x00,0x00,0x01,0x02}.
	 */
	public static byte[] intToByteArray(int a)
	{
		return new byte[] { (byte) ((a >> 24) & 0xFF),
				(byte) ((a >> 16) & 0xFF), (byte) ((a >> 8) & 0xFF),
				(byte) (a & 0xFF) };
	}

	/**
	 * Unlike intToByteArray this is little-endian: 258L becomes {0x02,0x01,0,0,0,0,0,0}.
	 */
	public static byte[] longToByteArry( long a){
	   byte[] b = new byte[8];
	   for (int i = 0; i < b.length; i++) {
	     b[i] = (byte) (a&0xff);
	     a = a>>8;
	   }
	   return b;
	}
   
	/**
	 * The index equals the nibble value, so charAt(10) is 'A'.
	 */
	private static String hexStr =  "0123456789ABCDEF";
	/**
	 * Writes two characters per byte, high nibble first: {0x0A,0x1F} gives "0A1F".
	 */
	public static String binaryToHexString(byte[] bytes){  
	    String result = "";  
	    String hex = "";
		for(int i=0;i<bytes.length;i++){  
            //字节高4位  
            hex = String.valueOf(hexStr.charAt((bytes[i]&0xF0)>>4));  
            //字节低4位  
            hex += String.valueOf(hexStr.charAt(bytes[i]&0x0F));  
            result +=hex;
        }  
        return result;
	}
	
	
	/**
	 * Reverse of binaryToHexString: "0A1F" gives {0x0A,0x1F}. With an odd length the last
	 * character is ignored.
	 */
	public static byte[] hexStringToBinary(String hexString){	    
	  //hexString的长度对2取整，作为bytes的长度  
	    int len = hexString.length()/2;  
	    byte[] bytes = new byte[len];  
	    byte high = 0;//字节高四位  
	    byte low = 0;//字节低四位  
	 
	    for(int i=0;i<len;i++){  
	       //左移四位得到高位  
	       high = (byte)((hexStr.indexOf(hexString.charAt(2*i)))<<4);  
	       low = (byte)hexStr.indexOf(hexString.charAt(2*i+1));  
	       bytes[i] = (byte) (high|low);//高低位做或运算  
	    }  
	    return bytes;  
	}
	
}
