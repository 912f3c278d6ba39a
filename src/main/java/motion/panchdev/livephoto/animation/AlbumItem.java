/*
 * Holds one album entry's file path and display name, both fixed at construction.
 */
package motion.panchdev.livephoto.animation;

public class AlbumItem {
    private String path;
    private String name;

    public AlbumItem(String path, String name) {
        this.path = path;
        this.name = name;

    }
    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }


}
