/*
 * Carries one DLC's map of file names to priorities across processes as a count followed by pairs
 * of name and enum name. The writer and CREATOR must keep this layout in step.
 */
package com.lantatra.dlc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * One DLC's file priorities, by relative file name.
 */
public class FilesPriorityParcelable implements Parcelable {

    /**
     * Stored as given, with no copy.
     */
    private final Map<String, FileDownloadPriority> map;

    public FilesPriorityParcelable(Map<String, FileDownloadPriority> map) {
        this.map = map;
    }

    public Map<String, FileDownloadPriority> getMap() {
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count comes first, so the reader knows how many pairs follow.
        dest.writeInt(map.size());
        for (Map.Entry<String, FileDownloadPriority> entry : map.entrySet()) {
            dest.writeString(entry.getKey());
            // The enum is written by name, so renaming a constant breaks parcels made before the
            // rename; a null priority throws here.
            dest.writeString(entry.getValue().name());
        }
    }

    public static final Creator<FilesPriorityParcelable> CREATOR = new Creator<FilesPriorityParcelable>() {
        @Override
        public FilesPriorityParcelable createFromParcel(Parcel source) {
            Map<String, FileDownloadPriority> map = new HashMap<>();
            for (int size = source.readInt(); size > 0; size--)
                map.put(source.readString(), FileDownloadPriority.valueOf(source.readString()));
            return new FilesPriorityParcelable(map);
        }

        @Override
        public FilesPriorityParcelable[] newArray(int size) {
            return new FilesPriorityParcelable[size];
        }
    };
}
