package com.synomex.twiliovideo.params;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What VideoSessionActivity is started with: the other party's user id, whether the call carries
 * video, and whether it is an incoming call to answer rather than one to place.
 */
public class CallParams implements Parcelable {

    private final String targetId;
    private final boolean videoEnabled;
    private final boolean incoming;

    public CallParams(String targetId, boolean videoEnabled, boolean incoming) {
        this.targetId = targetId;
        this.videoEnabled = videoEnabled;
        this.incoming = incoming;
    }

    protected CallParams(Parcel in) {
        targetId = in.readString();
        videoEnabled = in.readByte() != 0;
        incoming = in.readByte() != 0;
    }

    public String getTargetId() {
        return targetId;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean isIncoming() {
        return incoming;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(targetId);
        dest.writeByte((byte) (videoEnabled ? 1 : 0));
        dest.writeByte((byte) (incoming ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CallParams> CREATOR = new Creator<CallParams>() {
        @Override
        public CallParams createFromParcel(Parcel in) {
            return new CallParams(in);
        }

        @Override
        public CallParams[] newArray(int size) {
            return new CallParams[size];
        }
    };
}
