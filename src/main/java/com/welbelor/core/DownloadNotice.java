/*
 * A Parcelable notice that carries one download event: an int event code, an item id, and an
 * optional percentage, error text and list of error strings. writeToParcel and the Parcel
 * constructor must handle fields in the same order. A one-byte flag records whether the list is
 * null. CREATOR rebuilds each notice through that constructor.
 */
package com.welbelor.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DownloadNotice implements Parcelable {
    /**
     * Event code, which DownloadManager switches on; for example, 3 is a progress update and 11 is
     * a general error.
     */
    private int what;
    private long orderItemId;
    private int percentage;
    private String error;
    private ArrayList<String> rmErrors;

    public static final Parcelable.Creator<DownloadNotice> CREATOR = new Parcelable.Creator<DownloadNotice>() {
        @Override
        public DownloadNotice createFromParcel(Parcel in) {
            return new DownloadNotice(in);
        }

        @Override
        public DownloadNotice[] newArray(int size) {
            return new DownloadNotice[size];
        }
    };

    /**
     * Leaves percentage at 0 and error and rmErrors at null until setters fill them.
     */
    public DownloadNotice(int what, long orderItemId) {
        this.what = what;
        this.orderItemId = orderItemId;
    }

    protected DownloadNotice(Parcel in) {
        what = in.readInt();
        orderItemId = in.readLong();
        percentage = in.readInt();
        error = in.readString();
        // A 0x01 flag means a list follows; any other byte gives null rather than an empty list.
        if (in.readByte() == 0x01) {
            rmErrors = new ArrayList<String>();
            in.readList(rmErrors, String.class.getClassLoader());
        } else {
            rmErrors = null;
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("what: ").append(what).append(", item: ").append(orderItemId);
        sb.append(", percentage: ").append(percentage).append(", error: ").append(error);
        sb.append(", rmErrors: ").append(rmErrors);
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(what);
        dest.writeLong(orderItemId);
        dest.writeInt(percentage);
        dest.writeString(error);
        // Null and empty lists differ on the wire: null writes only 0x00, while an empty list
        // writes 0x01 and then a zero-length list.
        if (rmErrors == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(rmErrors);
        }
    }

    public int getWhat() {
        return what;
    }

    public void setWhat(int what) {
        this.what = what;
    }

    public long getOrderItemId() {
        return orderItemId;
    }

    public void setOrderItemId(long orderItemId) {
        this.orderItemId = orderItemId;
    }

    public int getPercentage() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * Returns the stored list itself, so a caller's changes alter this notice.
     */
    public ArrayList<String> getRmErrors() {
        return rmErrors;
    }

    public void setRmErrors(ArrayList<String> rmErrors) {
        this.rmErrors = rmErrors;
    }
}
