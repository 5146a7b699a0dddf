package com.solmevo.sdk.debug;

import android.app.ApplicationErrorReport;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A crash as the report service receives it: the framework's CrashInfo fields and their parcel
 * code, plus whether it was a Java or a native crash.
 */
public class LBSdkCrashInfo extends ApplicationErrorReport.CrashInfo implements Parcelable {
    /**
     * Values for type. A report built from a Throwable is always marked as a Java crash.
     */
    public static final int TYPE_JAVA_EXCEPTION = 1;
    public static final int TYPE_NATIVE_EXCEPTION = 2;

    public int type;

    /**
     * For code that fills the fields itself; type stays 0 until it is set.
     */
    public LBSdkCrashInfo() {
    }

    public LBSdkCrashInfo(Throwable tr) {
        super(tr);
        type = TYPE_JAVA_EXCEPTION;
    }

    /**
     * Reads in the order writeToParcel writes: the framework's fields first, then type. Changing
     * one side alone shifts every later read.
     */
    LBSdkCrashInfo(Parcel in) {
        super(in);
        type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LBSdkCrashInfo> CREATOR = new Creator<LBSdkCrashInfo>() {
        @Override
        public LBSdkCrashInfo createFromParcel(Parcel source) {
            return new LBSdkCrashInfo(source);
        }

        @Override
        public LBSdkCrashInfo[] newArray(int size) {
            return new LBSdkCrashInfo[size];
        }
    };
}
