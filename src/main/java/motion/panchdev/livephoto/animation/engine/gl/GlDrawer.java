/*
 * Compiles one shader pair in the constructor and looks up its uniform and attribute locations
 * once. draw binds the texture to unit 0, multiplies the matrices, points the attributes at
 * client-side buffers and issues a single triangle-strip draw. After drawing it resets the program
 * and the texture binding to 0 and disables the two attribute arrays it enabled.
 */
package motion.panchdev.livephoto.animation.engine.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

/**
 * GLES 2.0 program that draws a textured triangle strip. Must be created and used on the thread
 * that owns the GL context.
 */
public class GlDrawer {

    /**
     * Each position is transformed by the combined matrix, and the texture coordinate is passed
     * through unchanged.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";

    /**
     * The output color is the texture sample alone, with no tint or alpha change.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";

    private final int program;
    private final int mvpMatrixLoc;
    private final int textureLoc;
    private final int positionLoc;
    private final int texCoordLoc;
    /**
     * A scratch matrix for the product, reused on every draw so no array is allocated per frame.
     */
    private final float[] mvpMatrix = new float[16];

    public GlDrawer() {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);

        mvpMatrixLoc = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        textureLoc = GLES20.glGetUniformLocation(program, "sTexture");
        positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLoc = GLES20.glGetAttribLocation(program, "aTexCoord");
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Draws vertexCount vertices from firstVertex as a triangle strip, textured with textureId, at
     * vpMatrix * modelMatrix.
     */
    public void draw(float[] modelMatrix, FloatBuffer vertexArray, int firstVertex, int vertexCount,
                     int coordsPerVertex, int vertexStride, float[] vpMatrix, FloatBuffer texCoordArray,
                     int textureId, int texCoordStride) {
        GLES20.glUseProgram(program);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The sampler reads unit 0, matching the active texture unit chosen above.
        GLES20.glUniform1i(textureLoc, 0);

        // Computing vp * model applies the model matrix to each vertex first and the
        // view-projection second.
        Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, modelMatrix, 0);
        GLES20.glUniformMatrix4fv(mvpMatrixLoc, 1, false, mvpMatrix, 0);

        GLES20.glEnableVertexAttribArray(positionLoc);
        // Strides are in bytes, and 0 means tightly packed. The buffers are client-side, so their
        // data is read at draw time.
        GLES20.glVertexAttribPointer(positionLoc, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertexArray);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, texCoordStride, texCoordArray);

        // A strip of N vertices gives N-2 triangles; for example, 4 vertices make a quad from two
        // triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, firstVertex, vertexCount);

        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }
}
