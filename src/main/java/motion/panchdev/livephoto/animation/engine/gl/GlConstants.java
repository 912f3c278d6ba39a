package motion.panchdev.livephoto.animation.engine.gl;

public class GlConstants {

    /**
     * 4x4 identity in the column-major layout of android.opengl.Matrix. Shared, so never write to
     * it.
     */
    public static final float[] IDENTITY_MATRIX = {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1
    };
}
