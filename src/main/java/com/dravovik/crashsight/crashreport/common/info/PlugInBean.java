/*
 * Holds a plug-in's name and version and carries them through a Parcel. writeToParcel and the
 * Parcel constructor use the same order, name then version. Utils.writePlugInMap2Parcel writes map
 * values inline in that order, and readPlugInMapFromParcel reads them back through CREATOR.
 */
package com.dravovik.crashsight.crashreport.common.info;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A plug-in or native library that a report names: its name and version.
 */
public class PlugInBean implements Parcelable {

    public final String name;
    public final String version;

    public PlugInBean(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /**
     * Reads in the order writeToParcel writes; changing one side alone would swap or misread the
     * fields.
     */
    protected PlugInBean(Parcel in) {
        name = in.readString();
        version = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(version);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Example: name "libfoo" and version "1.2" give "libfoo:1.2".
        return name + ":" + version;
    }

    public static final Creator<PlugInBean> CREATOR = new Creator<PlugInBean>() {
        @Override
        public PlugInBean createFromParcel(Parcel in) {
            return new PlugInBean(in);
        }

        @Override
        public PlugInBean[] newArray(int size) {
            return new PlugInBean[size];
        }
    };
}
