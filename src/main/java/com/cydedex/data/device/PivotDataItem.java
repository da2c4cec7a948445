/*
 * Describes one cell of a grid by its index, label, grid size, position and span, and can be
 * copied with clone or passed across a Parcel in a fixed field order.
 */
package com.cydedex.data.device;

import android.os.Parcel;
import android.os.Parcelable;

public class PivotDataItem implements Cloneable, Parcelable {
    public int index;
    public String label;
    public int rowCount;
    public int colCount;
    public int rowIndex;
    public int colIndex;
    public int rowSpan;
    public int colSpan;

    /**
     * Because the class implements Cloneable, Object.clone copies every field and does not throw;
     * the label String is shared, which is harmless since Strings are immutable.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Field order here is the Parcel format: createFromParcel reads the same eight values in the
     * same order, so adding or moving a field means changing both places, or every later value
     * shifts.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(label);
        dest.writeInt(rowCount);
        dest.writeInt(colCount);
        dest.writeInt(rowIndex);
        dest.writeInt(colIndex);
        dest.writeInt(rowSpan);
        dest.writeInt(colSpan);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no special objects such as file descriptors.
        return 0;
    }

    public static final Parcelable.Creator<PivotDataItem> CREATOR = new Parcelable.Creator<PivotDataItem>() {
        @Override
        public PivotDataItem createFromParcel(Parcel source) {
            PivotDataItem details = new PivotDataItem();
            details.index = source.readInt();
            details.label = source.readString();
            details.rowCount = source.readInt();
            details.colCount = source.readInt();
            details.rowIndex = source.readInt();
            details.colIndex = source.readInt();
            details.rowSpan = source.readInt();
            details.colSpan = source.readInt();
            return details;
        }

        @Override
        public PivotDataItem[] newArray(int size) {
            return new PivotDataItem[size];
        }
    };
}
