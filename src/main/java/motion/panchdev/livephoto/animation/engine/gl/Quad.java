/*
 * Builds a fixed full-screen quad as two direct, native-order float buffers, one for positions and
 * one for texture coordinates, along with the vertex count and strides that a GL draw call needs.
 * The constructor picks the coordinate arrays by geometry and copies them into buffers rewound to
 * position 0. It then derives the vertex count from the array length. The getters return the same
 * buffer objects on every call.
 */
package motion.panchdev.livephoto.animation.engine.gl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Vertex and texture coordinates of a quad drawn as a triangle strip.
 */
public class Quad {
    /**
     * Bytes in one Java float. Buffer sizes and both strides are measured in bytes.
     */
    private static final int SIZEOF_FLOAT = 4;

    public enum Geometry {
        FULL_RECTANGLE
    }

    // The whole clip space, as a strip: bottom-left, bottom-right, top-left, top-right.
    private static final float[] FULL_RECTANGLE_COORDS = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f
    };
    // Flipped vertically, because a bitmap's first row is loaded at t = 0.
    private static final float[] FULL_RECTANGLE_TEX_COORDS = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f
    };

    private final FloatBuffer vertexArray;
    private final FloatBuffer texCoordArray;
    /**
     * For the full rectangle this is 8 floats / 2 per vertex = 4 corners, which the strip draws as
     * 2 triangles.
     */
    private final int vertexCount;
    private final int coordsPerVertex = 2;
    /**
     * Byte distance from one vertex to the next: 2 coords × 4 bytes = 8.
     */
    private final int vertexStride = coordsPerVertex * SIZEOF_FLOAT;
    private final int texCoordStride = 2 * SIZEOF_FLOAT;

    public Quad(Geometry geometry) {
        switch (geometry) {
            case FULL_RECTANGLE:
            // The default case shares the full-rectangle branch, so every final field gets a value
            // whatever geometry is passed.
            default:
                vertexArray = createFloatBuffer(FULL_RECTANGLE_COORDS);
                texCoordArray = createFloatBuffer(FULL_RECTANGLE_TEX_COORDS);
                vertexCount = FULL_RECTANGLE_COORDS.length / coordsPerVertex;
                break;
        }
    }

    /**
     * Each float takes 4 bytes in native byte order, so 8 floats need a 32-byte direct buffer. The
     * position goes back to 0 after put, so a reader starts at the first coordinate instead of at
     * the end.
     */
    private static FloatBuffer createFloatBuffer(float[] coords) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * SIZEOF_FLOAT)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(coords);
        buffer.position(0);
        return buffer;
    }

    public FloatBuffer getVertexArray() {
        return vertexArray;
    }

    public int getVertexCount() {
        return vertexCount;
    }

    public int getCoordsPerVertex() {
        return coordsPerVertex;
    }

    public int getVertexStride() {
        return vertexStride;
    }

    public FloatBuffer getTexCoordArray() {
        return texCoordArray;
    }

    public int getTexCoordStride() {
        return texCoordStride;
    }
}
