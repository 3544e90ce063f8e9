package com.zalvania.sdk.utils;

public final class BeaconPacketUtils {
	
	public static boolean isSpecialFrame(byte[] scanRecord) {
		String frameType = String.format("%02X", scanRecord[45]);
		return "42".equals(frameType);
	}// End of isSpecialFrame(byte[] scanRecord)

	/**
	 * Whether the hex form of the scan record contains the signature "1E160A18"
	 * at a position after the start.
	 */
	public static boolean containsBeaconSignature(byte[] scanRecord) {
		boolean found = false;
		StringBuffer sb = new StringBuffer();
		
		for( int i=0; i < scanRecord.length; i++ ) {
			sb.append( String.format("%02X", scanRecord[i]) );
		}
		
		if( sb.toString().indexOf("1E160A18") > 0 ) {
			found = true;
		}
		
		return found;
	}// End of containsBeaconSignature(byte[] scanRecord)
}
