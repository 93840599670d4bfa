/*
 * A SparseBooleanArray that can be written to a Parcel. writeToParcel writes the entry count, then
 * all keys as an int array, then all values as a boolean array, all in index order. CREATOR reads
 * them back in that same order and puts each pair into a new map sized to the count.
 */
package com.talvetix.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

public class SparseBooleanArrayParcelable extends SparseBooleanArray implements Parcelable {
    public static final Creator<SparseBooleanArrayParcelable> CREATOR = new Creator<SparseBooleanArrayParcelable>()
        {
            @Override
            public final SparseBooleanArrayParcelable createFromParcel(Parcel source)
            {
                final int size = source.readInt();
                final int[] keys = new int[size];
                final boolean[] values = new boolean[size];
                // The count is read first because both arrays must be allocated at the written
                // length before readIntArray and readBooleanArray can fill them.
                source.readIntArray(keys);
                source.readBooleanArray(values);

                SparseBooleanArrayParcelable result = new SparseBooleanArrayParcelable(size);
                for (int i = 0; i < size; ++i) {
                    result.put(keys[i], values[i]);
                }
                return result;
            }

            @Override
            public final SparseBooleanArrayParcelable[] newArray(int size)
            {
                return new SparseBooleanArrayParcelable[size];
            }
        };

    public SparseBooleanArrayParcelable() {
    }

    public SparseBooleanArrayParcelable(int initialCapacity) {
        super(initialCapacity);
    }


    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int size = size();
        int[] keys = new int[size];
        boolean[] values = new boolean[size];

        // keyAt and valueAt walk entries in ascending key order; for example {7:true, 2:false} is
        // written as keys [2, 7] and values [false, true].
        for (int i = 0; i < size; i++) {
            keys[i] = keyAt(i);
            values[i] = valueAt(i);
        }

        dest.writeInt(size);
        dest.writeIntArray(keys);
        dest.writeBooleanArray(values);
    }
}
