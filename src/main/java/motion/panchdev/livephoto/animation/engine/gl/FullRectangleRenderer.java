/*
 * Draws a full-rectangle quad textured with the given texture, passing its vertex and
 * texture-coordinate data, an identity model matrix and the caller's view-projection matrix to the
 * GlDrawer.
 */
package motion.panchdev.livephoto.animation.engine.gl;

public class FullRectangleRenderer {
    private GlDrawer drawer;
    private final Quad quad = new Quad(Quad.Geometry.FULL_RECTANGLE);

    public FullRectangleRenderer(GlDrawer drawer) {

        this.drawer = drawer;
    }

    public void draw(int texture, float[] vpMatrix) {

        drawer.draw(GlConstants.IDENTITY_MATRIX, quad.getVertexArray(), 0, quad.getVertexCount(), quad.getCoordsPerVertex(), quad.getVertexStride(),
                vpMatrix, quad.getTexCoordArray(), texture, quad.getTexCoordStride());
    }
}
