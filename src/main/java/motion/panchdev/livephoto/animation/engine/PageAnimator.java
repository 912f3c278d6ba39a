/*
 * Holds the editing and playback state for one picture as a singleton. initialize loads a Project
 * by scaling its image so the longer side is 800 px and building a Mosaic from it and the
 * project's corner points. All later calls share that mosaic. renderFrame draws the editing view,
 * and the overlay methods add, find, select and remove its sites. startAnimation runs a repeating
 * CountDownTimer that mixes two frames from FrameRenderer, half a loop apart, then lays the static
 * layer on top and hands the result to the FrameListener. getInstance returns null until
 * initialize has run.
 */
package motion.panchdev.livephoto.animation.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.CountDownTimer;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import motion.panchdev.livephoto.animation.geometry.CornerPoint;
import motion.panchdev.livephoto.animation.geometry.FoldTriangle;
import motion.panchdev.livephoto.animation.geometry.Project;
import motion.panchdev.livephoto.animation.rendering.Mosaic;

public class PageAnimator {
	
	private static PageAnimator instance = null;

    private FrameListener frameListener = null;
    public Project source;

    private Mosaic mosaic;
    private Bitmap scaledBitmap;
    private Canvas frameCanvas;
    private Paint blendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private CountDownTimer timer;
    /**
     * Length of one animation loop in ms; it also feeds computeAlpha and the motion period in
     * FrameRenderer.
     */
    public int durationMs = 10000;

    private CornerPoint overlay;
    private FrameRenderer effectRenderer;

    private PageAnimator(Project project) {
        loadSource(project);
        effectRenderer = FrameRenderer.getInstance();

        blendPaint.setAntiAlias(true);
        blendPaint.setFilterBitmap(true);
        blendPaint.setStyle(Paint.Style.FILL);
        blendPaint.setColor(Color.BLACK);
        blendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));


    }
	
	public static PageAnimator getInstance() {
		return instance;
	}
	
	/**
	 * The first call builds the instance. Later calls keep it, along with its timer, listener and
	 * overlay, and only reload the project.
	 */
	public static PageAnimator initialize(Project project) {
        if (instance == null) instance = new PageAnimator(project);
        else instance.loadSource(project);
        return instance;
    }

    /**
     * The factor maps the longer side to 800 px: a 4000×3000 image gets scale 0.2 and becomes
     * 800×600.
     */
    private void loadSource(Project project) {
        source = project;
        float scale;
        float width = project.getImage().getWidth();
        float height = project.getImage().getHeight();

        if (width > height) scale = 800 / width;
        else scale = 800 / height;

        scaledBitmap = Bitmap.createScaledBitmap(project.getImage(),
                Math.round(width * scale), Math.round(height * scale), true);
        // The previous mosaic is recycled before it is replaced.
        if (mosaic != null) mosaic.recycle();
        mosaic = new Mosaic(scaledBitmap);
        // Each project point is divided by project.getScale() before it joins the mosaic. The loop
        // variable hides the overlay field here.
        for (CornerPoint overlay : project.getCornerPoints()) {
            mosaic.addSite(overlay.scaled(1f / project.getScale()));
        }

    }

    /**
     * Both static size getters read the singleton, so initialize must have run first.
     */
    public static int getScaledWidth() {
        return instance.scaledBitmap.getWidth();
    }

    public static int getScaledHeight() {
        return instance.scaledBitmap.getHeight();
    }


	/**
	 * Draws on a mutable copy so scaledBitmap stays untouched. zoom is passed to the triangles as
	 * the divisor of their line sizes.
	 */
	public Bitmap renderFrame(boolean drawImage, float zoom) {
        Bitmap frameBitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);

        // refreshSites runs before anything is drawn, so sites and triangles are drawn in their
        // refreshed state.
        mosaic.refreshSites();
        frameCanvas = new Canvas(frameBitmap);

        // With drawImage false, triangle outlines are skipped but sites are still drawn.
        if (drawImage) {
            for (FoldTriangle triangle : mosaic.getCells()) {
                triangle.draw(frameCanvas, zoom);
            }
        }
        // Moving sites get an arrow toward their target as well as a dot; fixed sites only a dot.
        for (CornerPoint overlaySite : mosaic.getSites()) {
            if (!overlaySite.isFixed())
                overlaySite.drawArrow(frameCanvas, 255, zoom);
            overlaySite.drawPoint(frameCanvas, 255, zoom);
        }

        // The separate overlay point is not part of the mosaic and is drawn last, on top.
        if (this.overlay != null)
            this.overlay.drawPoint(frameCanvas, 255, zoom);

        return frameBitmap;
    }

    public void setDurationMs(int durationMs) {
        this.durationMs = durationMs;
    }

	/**
	 * The mosaic is recycled but the field keeps pointing at it; a fresh one comes only from
	 * initialize.
	 */
	public void stop(Context context) {
		if(timer != null) timer.cancel();
        mosaic.recycle();
	}

    /**
     * Removes the given sites from the mosaic.
     */
    public void removeOverlays(List<CornerPoint> sites) {
		mosaic.removeSites(sites);
	}

    /**
     * Linear scan using CornerPoint.equals, in mosaic order.
     */
    public boolean containsOverlay(CornerPoint site) {
        for (CornerPoint otherSite : mosaic.getSites()) {
            if (otherSite.equals(site)) return true;
        }
        return false;
    }
	
    public interface FrameListener {
        public void onFrame(Bitmap frame);
    }
    
    public void startAnimation() {
        // Cancelling first means only one timer drives frames at a time. onFinish calls back here
        // to loop.
        if (timer != null) timer.cancel();
        final Bitmap.Config quality = Bitmap.Config.ARGB_8888;
        // The mosaic's image becomes the animated part cut by the toolbar mask; its triangles are
        // drawn from this layer.
        mosaic.setImage(AppHelper.createAnimatedLayer(scaledBitmap, ToolbarController.getMaskBitmap(), quality));
        final Bitmap renderedLayer = mosaic.render(Bitmap.Config.ARGB_8888);
        final Bitmap staticLayer = AppHelper.createStaticLayer(scaledBitmap, ToolbarController.getMaskBitmap(), Bitmap.Config.ARGB_8888);
        final Paint globalPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // finalFrame is the rendered layer with the static part of the picture drawn over it,
        // built once per loop.
        final Bitmap finalFrame = Bitmap.createBitmap(renderedLayer);
        Canvas finalCanvas = new Canvas(finalFrame);
        finalCanvas.drawBitmap(staticLayer, 0, 0, globalPaint);
        // renderFrame starts as the scaled picture and is never cleared, so each tick paints over
        // the previous tick's pixels.
        final Bitmap renderFrame = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(), quality);
        final Canvas renderCanvas = new Canvas(renderFrame);
        renderCanvas.drawBitmap(scaledBitmap, 0, 0, globalPaint);
        final Paint alphaPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        alphaPaint.setFilterBitmap(true);
        alphaPaint.setAntiAlias(true);
        alphaPaint.setDither(true);
        // A 33 ms interval gives about 30 ticks per second over durationMs.
        timer = new CountDownTimer(durationMs, 33) {
            @Override
            public void onFinish() {
                startAnimation();
            }
            @Override
            public void onTick(long millisUntilFinished) {
                float tempoAtual = durationMs - millisUntilFinished;
                Bitmap frame1 = effectRenderer.renderFrame(mosaic, durationMs, 30, tempoAtual, quality);
                // The second phase is half a loop ahead. With durationMs 10000 and tempoAtual 2000
                // it is 7000, and the alphas are 102 and 153, which sum to 255. One frame fades in
                // as the other fades out, hiding each frame's jump back to its start.
                float tempoAtual2 = (durationMs / 2f + tempoAtual) % durationMs;
                Bitmap frame2 = effectRenderer.renderFrame(mosaic, durationMs, 30, tempoAtual2, quality);
                int alpha1 = effectRenderer.computeAlpha(durationMs, tempoAtual);
                alphaPaint.setAlpha(alpha1);
                renderCanvas.drawBitmap(frame1, 0, 0, alphaPaint);
                int alpha2 = effectRenderer.computeAlpha(durationMs, tempoAtual2);
                alphaPaint.setAlpha(alpha2);
                renderCanvas.drawBitmap(frame2, 0, 0, alphaPaint);
                Log.i("ANIMACAO", "tempoAtual: " + tempoAtual + " ALPHA2:" + alpha2);
                // The static composite is drawn last, so moving pixels only show where it leaves
                // room.
                renderCanvas.drawBitmap(finalFrame, 0, 0, globalPaint);
                // The listener receives the same bitmap object on every tick, so its pixels change
                // after onFrame returns.
                if (frameListener != null) frameListener.onFrame(renderFrame);
            }
        }.start();

    }

	public void setOverlay(CornerPoint overlay) {
		this.overlay = overlay;
	}

    public void addOverlay(CornerPoint site) {
		mosaic.addSite(site);
	}

    public List<CornerPoint> getSelectedOverlays() {
        // Returns a new list in mosaic order; an empty list when nothing is selected.
        List<CornerPoint> selection = new LinkedList<CornerPoint>();
        for (CornerPoint overlay : mosaic.getSites()) {
            if (overlay.isSelected()) {
                selection.add(overlay);
            }
        }
        return selection;
    }

    public boolean hasSelectedOverlay() {
        for (CornerPoint overlay : mosaic.getSites()) {
            if (overlay.isSelected()) return true;
        }
        return false;
    }

    public void deleteSelectedOverlays() {
        // Selection is read first, then removed in one call.
        removeOverlays(getSelectedOverlays());
    }

	public void setFrameListener(FrameListener listener) {
		frameListener = listener;
	}

    public interface OverlayVisitor {
        void onOverlay(CornerPoint overlay);
    }
    
    /**
     * Calls the visitor once per site in mosaic order.
     */
    public void visitOverlays(OverlayVisitor visitor) {
        for (CornerPoint overlay : mosaic.getSites()) {
            visitor.onOverlay(overlay);
        }
    }
}
