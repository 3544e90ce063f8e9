/*
 * Plain stand-in for the zalvania beacon SDK (a Bluetooth device SDK), written for this project from
 * its caller com.zalvania.sdk.service.BRTScanningService.
 * One beacon seen in a scan: its MAC address, signal strength and, when it sends an iBeacon frame,
 * its proximity UUID, major, minor and measured power (proximityUuid is null otherwise).
 */
package com.zalvania.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class ZalvaNia implements Parcelable {

	final String macAddress;
	final int rssi;
	final String proximityUuid;
	final int major;
	final int minor;
	final int measuredPower;

	ZalvaNia(String macAddress, int rssi, String proximityUuid, int major, int minor, int measuredPower) {
		this.macAddress = macAddress;
		this.rssi = rssi;
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
		this.measuredPower = measuredPower;
	}

	public String getMacAddress() {
		return macAddress;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(macAddress);
		dest.writeInt(rssi);
		dest.writeString(proximityUuid);
		dest.writeInt(major);
		dest.writeInt(minor);
		dest.writeInt(measuredPower);
	}

	public static final Parcelable.Creator<ZalvaNia> CREATOR = new Parcelable.Creator<ZalvaNia>() {

		@Override
		public ZalvaNia createFromParcel(Parcel source) {
			return new ZalvaNia(source.readString(), source.readInt(), source.readString(),
					source.readInt(), source.readInt(), source.readInt());
		}

		@Override
		public ZalvaNia[] newArray(int size) {
			return new ZalvaNia[size];
		}
	};
}
