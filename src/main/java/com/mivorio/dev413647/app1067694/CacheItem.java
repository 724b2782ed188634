package com.mivorio.dev413647.app1067694;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of an AudioCacheMap: the cached file's name, whether that file is on disk, the item
 * status and the saved playback position. It is a Parcelable so that the map can be written
 * through ParcelableMapUtils.
 */
public class CacheItem implements Parcelable {
    public enum CacheItemStatus {
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int textId;

        CacheItemStatus(final int textId) {
            this.textId = textId;
        }

        /**
         * NONE has no text and gives "".
         */
        public String toDisplayString(final Context context) {
            return this.textId != 0 ? context.getString(this.textId) : "";
        }
    }

    /**
     * True while the downloaded file is on disk.
     */
    public boolean entryFlag;
    /**
     * The name of the file inside the cache directory.
     */
    public String fileName;
    public CacheItemStatus status;
    /**
     * The saved playback position in milliseconds; negative when none is saved.
     */
    int progress;
    String tempPath;

    CacheItem(final String fileName) {
        this.fileName = fileName;
        this.status = CacheItemStatus.NONE;
        this.progress = -1;
        this.tempPath = "";
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(this.fileName);
        out.writeInt(this.entryFlag ? 1 : 0);
        out.writeString(this.status.name());
        out.writeInt(this.progress);
        out.writeString(this.tempPath);
    }

    public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(final Parcel in) {
            final CacheItem item = new CacheItem(in.readString());
            item.entryFlag = in.readInt() != 0;
            item.status = CacheItemStatus.valueOf(in.readString());
            item.progress = in.readInt();
            item.tempPath = in.readString();
            return item;
        }

        @Override
        public CacheItem[] newArray(final int size) {
            return new CacheItem[size];
        }
    };
}
