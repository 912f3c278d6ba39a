package motion.panchdev.livephoto.animation.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import motion.panchdev.livephoto.animation.R;
import motion.panchdev.livephoto.animation.geometry.CornerPoint;
import motion.panchdev.livephoto.animation.geometry.Project;

/**
 * Stores projects: the fields in one SharedPreferences file, with keys prefixed by the project id,
 * and the photo and mask as PNG files in the project folder.
 */
public class Preferences {

    private static final String PREFS_NAME = "projects";

    private static Preferences instance = null;

    private Context context;

    private Preferences(Context context) {
        this.context = context;
    }

    /**
     * The context may still lack its base context here (an activity's field initializer), so it
     * is only kept, and used later.
     */
    public static Preferences getInstance(Context context) {
        if (instance == null) instance = new Preferences(context);
        return instance;
    }

    private Context context() {
        // Swapped for the application context on first use, so no activity is held afterwards.
        context = context.getApplicationContext();
        return context;
    }

    private SharedPreferences prefs() {
        return context().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private File projectFolder() {
        File folder = new File(context().getFilesDir(), context().getString(R.string.project_folder));
        folder.mkdirs();
        return folder;
    }

    private File imageFile(long id) {
        return new File(projectFolder(), id + ".png");
    }

    private File maskFile(long id) {
        return new File(projectFolder(), id + "_mask.png");
    }

    /**
     * The stored fields and points; the bitmaps are read by Project.load.
     */
    public Project loadProject(long id) {
        SharedPreferences prefs = prefs();
        String key = id + "_";
        Project project = new Project(id,
                prefs.getString(key + "name", null),
                prefs.getInt(key + "width", 0),
                prefs.getInt(key + "height", 0),
                prefs.getFloat(key + "scale", 1),
                prefs.getInt(key + "duration", 10000),
                prefs.getInt(key + "size", 0));
        project.setCornerPoints(decodePoints(prefs.getString(key + "points", "")));
        return project;
    }

    public void saveProject(Project project) {
        String key = project.getId() + "_";
        prefs().edit()
                .putString(key + "name", project.getName())
                .putInt(key + "width", project.getWidth())
                .putInt(key + "height", project.getHeight())
                .putFloat(key + "scale", project.getScale())
                .putInt(key + "duration", project.getDuration())
                .putInt(key + "size", project.getSize())
                .putString(key + "points", encodePoints(project.getCornerPoints()))
                .apply();
    }

    /**
     * The photo of a project never changes, so it is written only once. A null mask removes the
     * stored one.
     */
    public void saveBitmaps(Project project) {
        File image = imageFile(project.getId());
        if (!image.exists()) writePng(project.getImage(), image);
        File mask = maskFile(project.getId());
        if (project.getMask() != null) writePng(project.getMask(), mask);
        else mask.delete();
    }

    public Bitmap loadImage(long id) {
        return BitmapFactory.decodeFile(imageFile(id).getPath());
    }

    /**
     * Null when no mask was stored.
     */
    public Bitmap loadMask(long id) {
        File mask = maskFile(id);
        return mask.exists() ? BitmapFactory.decodeFile(mask.getPath()) : null;
    }

    private void writePng(Bitmap bitmap, File file) {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * "x,y,targetX,targetY,fixed" per point, joined by ';'.
     */
    private static String encodePoints(List<CornerPoint> points) {
        StringBuilder result = new StringBuilder();
        for (CornerPoint p : points) {
            if (result.length() > 0) result.append(';');
            result.append(p.getX()).append(',').append(p.getY()).append(',')
                    .append(p.getTargetX()).append(',').append(p.getTargetY()).append(',')
                    .append(p.isFixed());
        }
        return result.toString();
    }

    private static List<CornerPoint> decodePoints(String text) {
        List<CornerPoint> points = new ArrayList<CornerPoint>();
        if (text.isEmpty()) return points;
        for (String point : text.split(";")) {
            String[] v = point.split(",");
            points.add(new CornerPoint(Float.parseFloat(v[0]), Float.parseFloat(v[1]),
                    Float.parseFloat(v[2]), Float.parseFloat(v[3]), Boolean.parseBoolean(v[4])));
        }
        return points;
    }
}
