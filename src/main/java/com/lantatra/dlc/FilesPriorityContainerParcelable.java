/*
 * Carries every DLC's priority map in one Parcelable by nesting FilesPriorityParcelable.
 * writeToParcel and CREATOR must keep the same layout: a count, then pairs of id and nested map.
 */
package com.lantatra.dlc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * File priorities for several DLCs, by DLC id.
 */
public class FilesPriorityContainerParcelable implements Parcelable {

    /**
     * Stored as given, with no copy.
     */
    private final Map<String, FilesPriorityParcelable> map;

    public FilesPriorityContainerParcelable(Map<String, FilesPriorityParcelable> map) {
        this.map = map;
    }

    public Map<String, FilesPriorityParcelable> getMap() {
        return map;
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count comes first, so the reader knows how many pairs follow.
        dest.writeInt(map.size());
        for (Map.Entry<String, FilesPriorityParcelable> entry : map.entrySet()) {
            dest.writeString(entry.getKey());
            // The inner map is written inline, with no class name, so reading relies on
            // FilesPriorityParcelable.CREATOR at the same position.
            entry.getValue().writeToParcel(dest, flags);
        }
    }

    public static final Creator<FilesPriorityContainerParcelable> CREATOR = new Creator<FilesPriorityContainerParcelable>() {
        @Override
        public FilesPriorityContainerParcelable createFromParcel(Parcel source) {
            Map<String, FilesPriorityParcelable> map = new HashMap<>();
            for (int size = source.readInt(); size > 0; size--)
                map.put(source.readString(), FilesPriorityParcelable.CREATOR.createFromParcel(source));
            return new FilesPriorityContainerParcelable(map);
        }

        @Override
        public FilesPriorityContainerParcelable[] newArray(int size) {
            return new FilesPriorityContainerParcelable[size];
        }
    };
}
