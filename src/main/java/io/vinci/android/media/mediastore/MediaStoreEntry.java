/*
 * Holds one media store item (id, content Uri, EXIF orientation, capture time, media type, flag)
 * as a value that can cross an Android Parcel. The public constructor sets flagged to false and
 * mediaType to 0, and leaves corrupted false, so only the Parcel constructor can restore other
 * values. writeToParcel and the Parcel constructor must keep the same field order.
 */
package io.vinci.android.media.mediastore;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class MediaStoreEntry implements Parcelable {
    public final int id;
    public final Uri path;
    public final int exifOrientation;
    public final long dateTaken;
    public final int mediaType;
    public final boolean flagged;
    /**
     * Not final and assigned only when read from a Parcel, so entries built by the public
     * constructor report false.
     */
    private boolean corrupted;

    public MediaStoreEntry(int id, Uri path, int exifOrientation, long dateTaken) {
        this.id = id;
        this.path = path;
        this.exifOrientation = exifOrientation;
        this.dateTaken = dateTaken;
        this.flagged = false;
        this.mediaType = 0;
    }

    /**
     * Reads in exactly the order writeToParcel writes; a mismatch would shift every later value.
     */
    protected MediaStoreEntry(Parcel in) {
        id = in.readInt();
        path = in.readParcelable(Uri.class.getClassLoader());
        exifOrientation = in.readInt();
        dateTaken = in.readLong();
        flagged = (in.readByte() != 0);
        mediaType = in.readInt();
        corrupted = (in.readByte() != 0);
    }

    public boolean isCorrupted() {
        return corrupted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass())
            return false;
        MediaStoreEntry that = (MediaStoreEntry) o;
        // Path, orientation, date, type and corruption are ignored, so entries sharing id and flag
        // compare equal.
        return id == that.id && flagged == that.flagged;

    }

    @Override
    public int hashCode() {
        int result = id;
        // Matches equals, e.g. id 5 flagged gives 31*5+1 = 156.
        result = 31 * result + (flagged ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ImageEntry{" +
                "id=" + id +
                ", path=" + path +
                ", exifOrientation=" + exifOrientation +
                ", dateTaken=" + dateTaken +
                ", corrupted=" + corrupted +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeParcelable(path, flags);
        dest.writeInt(exifOrientation);
        dest.writeLong(dateTaken);
        dest.writeByte((byte) (flagged ? 1 : 0));
        dest.writeInt(mediaType);
        dest.writeByte((byte) (corrupted ? 1 : 0));
    }

    public static final Creator<MediaStoreEntry> CREATOR = new MediaStoreEntryCreator();

}
