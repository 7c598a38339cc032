/*
 * Carries a track's texts and URI across the parcel boundary as five strings written and read in
 * one fixed order. The artwork bitmap is the only mutable field and is kept only locally.
 */
package model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track for the audio playback service: its id, the texts and artwork shown in the media
 * notification, and the URI played. It travels in the play-from-URI extras, so it is Parcelable;
 * the artwork bitmap is loaded by the service and is not parcelled.
 */
public class AudioTrack implements Parcelable {

    private String trackId;
    private String trackTitle;
    private String trackSubtitle;
    private String trackArtworkUrl;
    private String uri;
    private Bitmap trackArtwork;

    public AudioTrack(String trackId, String trackTitle, String trackSubtitle, String trackArtworkUrl, String uri) {
        this.trackId = trackId;
        this.trackTitle = trackTitle;
        this.trackSubtitle = trackSubtitle;
        this.trackArtworkUrl = trackArtworkUrl;
        this.uri = uri;
    }

    /**
     * Reads in exactly the order writeToParcel writes. trackArtwork stays null, so a receiver must
     * load and set it again.
     */
    protected AudioTrack(Parcel in) {
        trackId = in.readString();
        trackTitle = in.readString();
        trackSubtitle = in.readString();
        trackArtworkUrl = in.readString();
        uri = in.readString();
    }

    public String getTrackId() {
        return trackId;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    public String getTrackSubtitle() {
        return trackSubtitle;
    }

    public String getTrackArtworkUrl() {
        return trackArtworkUrl;
    }

    public String getUri() {
        return uri;
    }

    public Bitmap getTrackArtwork() {
        return trackArtwork;
    }

    public void setTrackArtwork(Bitmap trackArtwork) {
        this.trackArtwork = trackArtwork;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null string field survives the round trip, since writeString and readString carry
        // null.
        dest.writeString(trackId);
        dest.writeString(trackTitle);
        dest.writeString(trackSubtitle);
        dest.writeString(trackArtworkUrl);
        dest.writeString(uri);
    }

    @Override
    public int describeContents() {
        // Zero, because the parcel holds no file descriptors.
        return 0;
    }

    /**
     * The Parcelable framework finds this static field by name to rebuild tracks and arrays of
     * them.
     */
    public static final Creator<AudioTrack> CREATOR = new Creator<AudioTrack>() {
        @Override
        public AudioTrack createFromParcel(Parcel in) {
            return new AudioTrack(in);
        }

        @Override
        public AudioTrack[] newArray(int size) {
            return new AudioTrack[size];
        }
    };
}
