package motion.panchdev.livephoto.animation.geometry;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import motion.panchdev.livephoto.animation.SaveActivity;
import motion.panchdev.livephoto.animation.data.Preferences;

/**
 * A photo with its corner points and mask, both in the photo's pixels. Only the scalar fields go
 * into a Parcel; the bitmaps are read back from Preferences by load.
 */
public class Project implements Parcelable {

    private long id;
    private String name;
    private int width;
    private int height;
    /**
     * From the 800 px working image of PageAnimator to the photo: max(width, height) / 800.
     */
    private float scale;
    private int duration;
    private int size;

    private Bitmap image;
    private Bitmap mask;
    private List<CornerPoint> cornerPoints = new ArrayList<CornerPoint>();
    /**
     * True while the stored image files may be older than image and mask.
     */
    private boolean bitmapsChanged;

    /**
     * A new project; its id is the creation time, which also makes the name unique.
     */
    public Project(Bitmap photo) {
        this(System.currentTimeMillis(), null, photo.getWidth(), photo.getHeight(), 0,
                10000, SaveActivity.MAX_SIZE);
        name = "PhotoMotion_" + id;
        scale = Math.max(width, height) / 800f;
        image = photo;
        bitmapsChanged = true;
    }

    /**
     * A stored project; its image and mask are read by load.
     */
    public Project(long id, String name, int width, int height, float scale,
                   int duration, int size) {
        this.id = id;
        this.name = name;
        this.width = width;
        this.height = height;
        this.scale = scale;
        this.duration = duration;
        this.size = size;
    }

    private Project(Parcel in) {
        this(in.readLong(), in.readString(), in.readInt(), in.readInt(),
                in.readFloat(), in.readInt(), in.readInt());
    }

    public static final Creator<Project> CREATOR = new Creator<Project>() {
        @Override
        public Project createFromParcel(Parcel in) {
            return new Project(in);
        }

        @Override
        public Project[] newArray(int size) {
            return new Project[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeFloat(scale);
        dest.writeInt(duration);
        dest.writeInt(size);
    }

    /**
     * Reads the stored image and mask back.
     */
    public void load(Context context, Preferences preferences) {
        image = preferences.loadImage(id);
        mask = preferences.loadMask(id);
        bitmapsChanged = false;
    }

    /**
     * Stores the fields and points; the bitmaps are written only when they changed.
     */
    public void save(Preferences preferences) {
        preferences.saveProject(this);
        if (bitmapsChanged) {
            preferences.saveBitmaps(this);
            bitmapsChanged = false;
        }
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Bitmap getImage() {
        return image;
    }

    public Bitmap getMask() {
        return mask;
    }

    public void setMask(Bitmap mask) {
        this.mask = mask;
        bitmapsChanged = true;
    }

    public List<CornerPoint> getCornerPoints() {
        return cornerPoints;
    }

    public void setCornerPoints(List<CornerPoint> cornerPoints) {
        this.cornerPoints = cornerPoints;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getScale() {
        return scale;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
