/*
 * Holds an image reference, which is either a numeric id or a File, along with optional title,
 * subtitle, tag and note text. It moves through a Parcel in a fixed layout. writeToParcel writes
 * an int flag, then the long id or the file's absolute path, then the four strings in order. The
 * Parcel constructor reads them back in the same sequence, which CREATOR relies on.
 */
package com.meldetec.rutando.tecnogetafe.JGGallery;

import android.os.Parcel;
import android.os.Parcelable;

import com.meldetec.rutando.tecnogetafe.JGUtilManager.UnitConverter;

import java.io.File;

/**
 * Image reference that is either a resource id or a file. The listener is not written to the
 * parcel and is null after unparcelling.
 */
public class ImageItem implements Parcelable {
    private long id;
    private File file;
    /**
     * Decides which of id or file is meaningful: id-based items keep a null file, and file-based
     * items keep id 0.
     */
    private boolean idBased;
    private UnitConverter.PickerCallback listener;
    private String title, subtitle, tag, note, digest;

    public ImageItem(long id) {
        this.idBased = true;
        this.id = id;
        this.file = null;
    }

    public ImageItem(File file) {
        this.idBased = false;
        this.file = file;
        this.id = 0;
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them. Changing one side without
     * the other shifts every later field.
     */
    public ImageItem(Parcel in) {
        idBased = in.readInt() != 0;

        if(idBased) {
            this.id = in.readLong();
        } else {
            // A null path written by writeToParcel comes back as a null file rather than failing.
            String path = (String)in.readValue(String.class.getClassLoader());
            this.file = path != null ? new File(path) : null;
        }

        title = (String)in.readValue(String.class.getClassLoader());
        subtitle = (String)in.readValue(String.class.getClassLoader());
        tag = (String)in.readValue(String.class.getClassLoader());
        note = (String)in.readValue(String.class.getClassLoader());
    }

    /**
     * Both null and the empty string count as no text.
     */
    private boolean hasText(String text) {
        return text != null && text.length() > 0;
    }

    public void setListener(UnitConverter.PickerCallback listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isIdBased() {
        return idBased;
    }

    public long getId() {
        return id;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Digest of the image's bytes, known once they have been read; it is not parcelled.
     */
    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public File getFile() {
        return file;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
            @Override
            public ImageItem createFromParcel(Parcel in) {
                return (new ImageItem(in));
            }

            @Override
            public ImageItem[] newArray(int size) {
                return (new ImageItem[size]);
            }
        };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTag() {
        return tag;
    }

    public UnitConverter.PickerCallback getListener() {
        return listener;
    }

    /**
     * Subtitle is not considered, so an item with only a subtitle returns false.
     */
    public boolean hasAnyText() {
        return hasText(title) || hasText(tag) || hasText(note);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(idBased ? 1 : 0);

        if(idBased) {
            dest.writeLong(this.id);
        } else {
            // The absolute path is written, so a File built from a relative path comes back
            // absolute after unparcelling.
            dest.writeValue(file != null ? file.getAbsolutePath() : null);
        }

        dest.writeValue(title);
        dest.writeValue(subtitle);
        dest.writeValue(tag);
        dest.writeValue(note);
    }
}
