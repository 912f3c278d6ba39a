/*
 * Builds animation frames for a Mosaic and the fade level of each frame. renderFrame moves every
 * non-fixed site along a line through its rest point, then paints the warped triangles onto a new
 * bitmap. computeAlpha turns a time inside the loop into a 0–255 opacity that ramps up and then
 * down. The singleton holds only the fade settings, so callers share them.
 */
package motion.panchdev.livephoto.animation.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import motion.panchdev.livephoto.animation.geometry.CornerPoint;
import motion.panchdev.livephoto.animation.geometry.FoldTriangle;
import motion.panchdev.livephoto.animation.rendering.Mosaic;

//Essa classe controla o render das imagens(frames) do mosaico
public class FrameRenderer {

    private static FrameRenderer instance = null;

    private int maxAlpha = 255;
    private int fadePercent = 50;

    private FrameRenderer() {

    }

    public static FrameRenderer getInstance() {
        if(instance == null) instance = new FrameRenderer();
        return instance;
    }

    /**
     * With duracao 10000 and fadePercent 50: totalFadeMs is 5000 and each ms adds 0.051 alpha. At
     * t=2500, alpha = round(127.5) = 128 on the rise. At t=7500, alpha = 255 + round(-127.5) = 128
     * on the fall. At 50 percent the two branches cover every time; below 50, the middle stretch
     * keeps maxAlpha.
     */
    public int computeAlpha(int duracao, float tempoAtual) {
            int totalFadeMs = fadePercent*duracao/100;
            float stepPerMs = (float) maxAlpha / totalFadeMs;
            int alpha = maxAlpha;
            float fadeOutStart = duracao - totalFadeMs;
            if (tempoAtual >= fadeOutStart)
                alpha = maxAlpha + Math.round((fadeOutStart - tempoAtual) * stepPerMs);
            else if(tempoAtual < totalFadeMs)
                alpha = Math.round(tempoAtual * stepPerMs);

            return alpha;
    }

    /**
     * scale turns ms into motion steps: duracao 10000 with scale 30 gives framePeriod 300, and
     * tempoAtual 5000 gives deltaTime 150.
     */
    public Bitmap renderFrame(Mosaic scene, int duracao, float scale, float tempoAtual, Bitmap.Config quality) {
        int framePeriod  = (int) Math.ceil(duracao * scale / 1000f);
        int deltaTime = (int) Math.ceil(tempoAtual * scale / 1000f);
        //CALCULA O PROXIMO FRAME
        for (CornerPoint site: scene.getSites()) {
            if(!site.isFixed()) {
                // The walk starts at the rest point mirrored away from the target (2x − targetX)
                // and covers twice the offset over framePeriod. With x 100 and target 110 it
                // starts at 90, passes 100 at deltaTime 150 and reaches 110 at 300.
                float targetX = site.getX() - (site.getTargetX()-site.getX());
                float targetY = site.getY() - (site.getTargetY()-site.getY());
                targetX += deltaTime * ((site.getTargetX()-targetX) / framePeriod);
                targetY += deltaTime * ((site.getTargetY()-targetY) / framePeriod);
                site.setCurrentPosition(targetX, targetY);
            }
        }

        // A fresh bitmap the size of the mosaic image is made on every call.
        Bitmap newFrame = Bitmap.createBitmap(scene.getImage().getWidth(), scene.getImage().getHeight(), quality);
        Canvas frameCanvas = new Canvas(newFrame);

        // Triangles whose three vertices are all fixed are skipped, so only pieces with a moving
        // vertex are painted.
        for (FoldTriangle triangle : scene.getCells()) {
            if (!triangle.isFullyVisible()) triangle.drawTransformed(frameCanvas, quality);
        }
        return newFrame;

    }

}
