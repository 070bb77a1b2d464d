/*
 * Holds one image's id, content Uri, EXIF orientation, capture time and two flags, and lets it
 * travel between Android components as a Parcelable. writeToParcel and the Parcel constructor
 * handle the same seven fields in the same order, and CREATOR rebuilds entries from that stream.
 * Equality and hashing look only at imageId and hidden.
 */
package io.vinci.android.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class ImageEntry implements Parcelable {
    public final int imageId;
    public final Uri path;
    public final int exifOrientation;
    public final long dateTaken;
    public final boolean hidden;
    public final int extraFlags;
    private boolean corrupted;

    /**
     * A newly built entry is not hidden and has no extra flags, and corrupted starts false by the
     * boolean default.
     */
    public ImageEntry(int imageId, Uri path, int exifOrientation, long dateTaken) {
        this.imageId = imageId;
        this.path = path;
        this.exifOrientation = exifOrientation;
        this.dateTaken = dateTaken;
        hidden = false;
        extraFlags = 0;
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them, or every later value
     * shifts. Booleans travel as one byte, where nonzero means true.
     */
    protected ImageEntry(Parcel in) {
        imageId = in.readInt();
        path = in.readParcelable(Uri.class.getClassLoader());
        exifOrientation = in.readInt();
        dateTaken = in.readLong();
        hidden = in.readByte() != 0;
        extraFlags = in.readInt();
        corrupted = in.readByte() != 0;
    }

    public static final Creator<ImageEntry> CREATOR = new Creator<ImageEntry>() {
        @Override
        public ImageEntry createFromParcel(Parcel in) {
            return new ImageEntry(in);
        }

        @Override
        public ImageEntry[] newArray(int size) {
            return new ImageEntry[size];
        }
    };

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
        if (o == null || getClass() != o.getClass()) return false;

        ImageEntry that = (ImageEntry) o;

        // Entries with the same id and hidden flag are equal even if path, orientation or date
        // differ, which matches the fields hashCode uses.
        if (imageId != that.imageId) return false;
        return hidden == that.hidden;

    }

    @Override
    public int hashCode() {
        // Example: imageId 5 with hidden true gives 31*5+1 = 156.
        int result = imageId;
        result = 31 * result + (hidden ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ImageEntry{" +
                "id=" + imageId +
                ", path=" + path +
                ", exifOrientation=" + exifOrientation +
                ", dateTaken=" + dateTaken +
                ", corrupted=" + corrupted +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(imageId);
        dest.writeParcelable(path, flags);
        dest.writeInt(exifOrientation);
        dest.writeLong(dateTaken);
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeInt(extraFlags);
        dest.writeByte((byte) (corrupted ? 1 : 0));
    }
}
