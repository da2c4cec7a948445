/*
 * A plain holder of pivot values that Android can pass in a Parcel and that clones by copying its
 * fields.
 */
package com.cydedex.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PivotDataItem implements Parcelable, Cloneable {

	public int pivotKey = 0;

	public String pivotLabel = null;

	public int pivotType = 0;

	public int pivotValue = 0;
	
	public int pivotAux = 0;

	public int pivotFlag = 0;

	public int pivotTotal = 0;

	public int pivotOrder = 0;
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(pivotKey);
		dest.writeString(pivotLabel);
		dest.writeInt(pivotType);
		dest.writeInt(pivotValue);
		dest.writeInt(pivotAux);
		dest.writeInt(pivotTotal);
		dest.writeInt(pivotOrder);
		dest.writeInt(pivotFlag);
	}

	public static final Parcelable.Creator<PivotDataItem> CREATOR = new PivotDataItemCreator();
}
