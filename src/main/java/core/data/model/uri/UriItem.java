/*
 * Holds one uri for the file list and travels between components as a Parcelable whose only
 * content is the uri's string form, which createFromParcel parses back into a new item.
 */
package core.data.model.uri;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the file list: a picked document uri or a typed path. An empty item has an empty
 * uri.
 */
public class UriItem implements Parcelable {

    public static final Parcelable.Creator<UriItem> CREATOR = new Parcelable.Creator<UriItem>() {
        @Override
        public UriItem createFromParcel(Parcel source) {
            // Reads back the one string that writeToParcel wrote, so both sides must keep to that
            // single string field.
            return new UriItem(Uri.parse(source.readString()));
        }

        @Override
        public UriItem[] newArray(int size) {
            return new UriItem[size];
        }
    };

    private Uri uri;

    public UriItem() {
        this(Uri.EMPTY);
    }

    public UriItem(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri.toString());
    }
}
