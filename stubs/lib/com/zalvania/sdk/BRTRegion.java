/*
 * Plain stand-in for the zalvania beacon SDK (a Bluetooth device SDK), written for this project from
 * its caller com.zalvania.sdk.service.BRTScanningService.
 * A region to range or monitor: an identifier and the beacons it covers, by proximity UUID, major,
 * minor and MAC address; a null field matches any beacon.
 */
package com.zalvania.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BRTRegion implements Parcelable {

	final String identifier;
	final String proximityUuid;
	final Integer major;
	final Integer minor;
	final String macAddress;

	public BRTRegion(String identifier, String proximityUuid, Integer major, Integer minor, String macAddress) {
		this.identifier = identifier;
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
		this.macAddress = macAddress;
	}

	boolean matches(ZalvaNia beacon) {
		if (proximityUuid != null && !proximityUuid.equalsIgnoreCase(beacon.proximityUuid)) {
			return false;
		}
		if (major != null && (beacon.proximityUuid == null || major.intValue() != beacon.major)) {
			return false;
		}
		if (minor != null && (beacon.proximityUuid == null || minor.intValue() != beacon.minor)) {
			return false;
		}
		if (macAddress != null && !macAddress.equalsIgnoreCase(beacon.macAddress)) {
			return false;
		}
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(identifier);
		dest.writeString(proximityUuid);
		dest.writeValue(major);
		dest.writeValue(minor);
		dest.writeString(macAddress);
	}

	public static final Parcelable.Creator<BRTRegion> CREATOR = new Parcelable.Creator<BRTRegion>() {

		@Override
		public BRTRegion createFromParcel(Parcel source) {
			ClassLoader loader = Integer.class.getClassLoader();
			return new BRTRegion(source.readString(), source.readString(),
					(Integer) source.readValue(loader), (Integer) source.readValue(loader),
					source.readString());
		}

		@Override
		public BRTRegion[] newArray(int size) {
			return new BRTRegion[size];
		}
	};
}
