/*
 * Runs the editor's tool bar as one shared instance. It binds the tool buttons, two seek bars and
 * their panels from the activity, tracks the active tool as an integer mode, and reports each
 * change to an EditorListener. The inner BrushCanvas owns the brush mask, a bitmap sized from
 * PageAnimator's scaled dimensions that it paints, cuts and clears in circles. drawOverlay
 * composites that mask, the dashed selection rectangle and the touch circle onto a frame. attach
 * must run before the view-backed methods and the static getters that read the instance, and
 * setListener must run before any button or seek is used. Tool clicks are counted, and every
 * eighth one shows a loading dialog and an interstitial ad first, applying the tool switch only
 * when the ad closes or fails to load.
 */
package motion.panchdev.livephoto.animation.engine;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.text.NumberFormat;

import motion.panchdev.livephoto.animation.AdConfig;
import motion.panchdev.livephoto.animation.R;
import motion.panchdev.livephoto.animation.geometry.CornerPoint;
import motion.panchdev.livephoto.animation.geometry.FoldTriangle;

public class ToolbarController implements OnClickListener {

    /**
     * Held statically and replaced on every attach call; initViews, the ad dialogs and the speed
     * preview read views and resources from it.
     */
    private static Activity activity;

    /**
     * The single instance, created once by attach and then reused, so brush size, radius,
     * duration, mode and click count survive later attach calls while the views and the mask are
     * rebuilt.
     */
    private static ToolbarController itself;
    private ImageButton sequenceButton;
    private RelativeLayout sizePanel;
    private SeekBar brushSeek;
    private RelativeLayout speedPanel;
    private SeekBar speedSeek;
    private ImageView detailPreview;
    /**
     * Each tool has a normal and a hover button; onClick shows exactly one of the pair for every
     * tool it touches, hover for the chosen one.
     */
    private ImageButton stabilizeButton,stabilizeHoverButton;
    private ImageButton movementButton, movementHoverButton;
    private ImageButton sequenceHoverButton;
    private ImageButton selectButton, selectHoverButton;
    private ImageButton zoomButton, zoomHoverButton;
    private ImageButton maskButton, maskHoverButton;
    private ImageButton clearMaskButton, clearMaskHoverButton, deleteButton;
    /**
     * Shared white outline paint whose width is rewritten per use (strokeWidth in
     * buildBrushPreview, a scale-adjusted width in drawOverlay), so any draw with it must set the
     * width first.
     */
    private Paint strokePaint;
    /**
     * Fill for the brush preview; buildBrushPreview sets its colour from the mode on each call.
     */
    private Paint fillPaint;
    /**
     * Dashed selection-rectangle paint; drawOverlay replaces its dash effect and width on every
     * call to match the zoom scale.
     */
    private Paint dashPaint;
    /**
     * Recreated empty by each initViews call, so a mask painted before a later attach does not
     * survive it.
     */
    private BrushCanvas mask;
    /**
     * Alpha from 0 to 255 that initViews applies to the mask paint.
     */
    private int opacity = 150;
    /**
     * Last value passed to setToolsEnabled; only a change from false to true resets the panels.
     */
    private boolean enabled = true;
    private int selectedIndex = -1;
    /**
     * Cleared at the start of every click and set to true only when the clear-mask tool is chosen.
     */
    private boolean needsRefresh = false;
    /**
     * Last position handed to cutOutAt or keepInsideAt, in mask-bitmap coordinates; drawOverlay
     * centres the brush circle here.
     */
    private float touchX;
    private float touchY;
    private boolean circleVisible = false;
    private boolean rectVisible = false;
    /**
     * Set by openPanel and cleared by closePanel, setToolsEnabled and initViews; it follows the
     * speed panel, not the size panel.
     */
    private boolean panelOpen = false;
    /**
     * Brush radius before scaling; the mask tools' seek keeps it between 3 and 100 (progress 0 to
     * 97, plus 3).
     */
    private int brushSize = 20;
    private boolean hasSelection = false;
    /**
     * Starting sequence radius; with seekMin 24 it puts the seek at progress 40.
     */
    private static final int defaultRadius = 64;
    /**
     * Base outline width; drawOverlay divides it by the zoom scale but never lets it fall below
     * half of it.
     */
    private static float strokeWidth = 4;
    /**
     * Sequence-tool radius; the seek holds it between seekMin and seekMax, 24 to 240.
     */
    private int radius = defaultRadius;
    /**
     * Preview duration in milliseconds; the speed seek maps it into 2000 to 10000.
     */
    private int durationMs = 10000;
    /**
     * Corners of the last selectArea drag; the dashed rectangle is drawn only when both are set
     * and rectVisible is true.
     */
    private CornerPoint startPoint;
    private CornerPoint endPoint;
    /**
     * Offset and upper end of the radius seek: progress equals radius minus seekMin, and the seek
     * maximum is seekMax minus seekMin, 216.
     */
    public static final int seekMin = 24;
    public static final int seekMax = 240;
    /**
     * Active tool as onClick sets it: 1 movement, 2 stabilize, 3 mask, 4 select, 5 sequence, 6
     * clear mask, 7 zoom, and 0 after a click on any other view; delete leaves it unchanged.
     */
    private int mode = 0;
    private EditorListener listener;
    /**
     * Counts tool and delete clicks; a click that arrives with the count at 7 takes the
     * interstitial path instead of incrementing, and the ad callbacks reset it to 0.
     */
    int clickCount =0;
    /**
     * Recreated by each ad-triggering click; the callbacks read this field, so they show the ad
     * created most recently.
     */
    InterstitialAd interstitialAd;
    /**
     * Private, so attach is the only way to obtain the instance.
     */
    private ToolbarController() {

    }

    /**
     * The current instance singleton
     */
    public static ToolbarController attach(Activity act) {
        // The instance is created only once, but activity is replaced and initViews rerun on every
        // call, rebinding all views to the new activity and starting with an empty mask.
        if (itself == null)
            itself = new ToolbarController();
        activity = act;
        itself.initViews();
        return itself;
    }

    /**
     * Null with no instance, and also while the mask holds no bitmap: before the first cutOutAt,
     * or after clearMask.
     */
    public static Bitmap getMaskBitmap () {
        if (itself != null)
            return itself.mask.maskBitmap;
        else
            return null;
    }

    /**
     * Reads the instance directly, so attach must have run; the brush preview, the overlay circle
     * and every BrushCanvas draw size themselves from this value.
     */
    public static int getBrushSize () {
        return itself.brushSize;
    }

    public static int getOpacity () {
        // Falls back to 150, the same value opacity starts with, when attach has not run yet.
        if (itself == null)
            return 150;
        else
            return itself.opacity;
    }

    public static int getColor () {
        // With no instance this returns the same colour constant that BrushCanvas gives its mask
        // paint; otherwise it returns the live mask paint colour.
        if (itself == null)
            return 0xffff0000;
        else
            return itself.mask.getColor();
    }

    /**
     * Returns a bitmap radius plus 10 wide and 10 high, so its width tracks the sequence radius
     * (74 by 10 for the default 64); a CornerPoint built from the radius draws its body and then
     * its marker into it.
     */
    private Bitmap buildRadiusIcon() {
        Bitmap result = Bitmap.createBitmap(radius + 10, 10, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        CornerPoint p = new CornerPoint(5, 5, radius + 5, 5);
        p.drawBody(c, 255, 1);
        p.drawMarker(c, 255, 1);
        return result;
    }

    /**
     * The side is the brush diameter plus two stroke widths so the outline fits: brush 20 gives
     * round(40 + 8) = 48 px, with the circle centred at 24 and the 4-px stroke reaching 22 from
     * the centre.
     */
    private Bitmap buildBrushPreview() {
        Bitmap result = Bitmap.createBitmap(Math.round(getBrushSize() * 2 + strokeWidth * 2),
                Math.round(getBrushSize() * 2 + strokeWidth * 2), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        // Set again here because drawOverlay may have left a scale-dependent width on this shared
        // paint.
        strokePaint.setStrokeWidth(strokeWidth);
        // Mode 3 (mask) gets one fill colour and every other mode, including clear mask (6), gets
        // the other.
        if (mode == 3) {
            fillPaint.setColor(0xffff0000);
        } else {
            fillPaint.setColor(0xff00ff00);
        }
        c.drawCircle(Math.round(result.getWidth() / 2.f), Math.round(result.getHeight() / 2.f), getBrushSize(), fillPaint);
        c.drawCircle(Math.round(result.getWidth() / 2.f), Math.round(result.getHeight() / 2.f), getBrushSize(), strokePaint);
        return result;
    }

    public Bitmap keepInsideAt(float x, float y, float scale) {
        // Records the touch so the overlay circle follows it, then delegates; the result is null
        // when no mask exists yet.
        touchX = x;
        touchY = y;
        return mask.keepInsideAt(x, y, scale);
    }

    public BlurMaskFilter blurFilter(float scale) {
        // Null before initViews has created the mask; otherwise a new filter sized from the brush
        // and the scale.
        if (mask != null)
            return mask.blurFilter(scale);
        else
            return null;
    }

    /**
     * deselect all points
     */
    public void clearSelection() {
        // Visits every overlay point through PageAnimator, then hides the delete button since
        // nothing is selected.
        PageAnimator.getInstance().visitOverlays(new DeselectAction());
        deleteButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Set the speed duration and move the speed seek to match it
     */
    public void setDuration(int duration) {
        // The seek listener recomputes durationMs on each setProgress call, so the value that
        // remains comes from the final progress. Progress is 10000 minus duration: 6000 ms gives
        // 4000, mapped back to 10000 - round(4000 / 8000 * 8000) = 6000. Durations outside 2000 to
        // 10000 give a progress outside 0 to 8000, which the seek bar clamps before durationMs is
        // recomputed. These calls are not fromUser, so the listener is not notified.
        durationMs = duration;
        // intermediate values make sure the final one is reported as a change
        speedSeek.setProgress(1);
        speedSeek.setProgress(2);
        speedSeek.setProgress(10000 - duration);
    }

    /**
     * Replace the mask with a copy of the bitmap, or drop it when null
     */
    public void setMask(Bitmap bitmap) {
        // Null drops the bitmap so the next stroke starts on a new one; otherwise BrushCanvas
        // keeps its own mutable copy, and later painting leaves the caller's bitmap as it was.
        if (bitmap == null) {
            mask.clearMask();
        } else {
            mask.setMask(bitmap);
        }
    }

    /**
     * Draw the mask over the image, plus the selection rect and the touch circle when visible
     */
    public void drawOverlay(Bitmap image, float scale) {
        // The image must be mutable, and the mask is drawn at 0,0, so mask pixel (x, y) lands on
        // image pixel (x, y). Outline widths are divided by scale so they keep their on-screen
        // size, with a floor of strokeWidth / 2: scale 1 gives 4, scale 4 gives max(1, 2) = 2, and
        // scale 0.5 gives 8.
        mask.applyTo(image);
        Canvas c = new Canvas(image);
        float lineWidth = Math.max(strokeWidth / scale, strokeWidth / 2.0F);
        // Before the first selectArea both corners are null and no rectangle is drawn.
        if (startPoint != null && endPoint != null && rectVisible) {
            // Dash lengths shrink with the scale as well, on for dashUnit / scale and off for
            // twice that, so the pattern keeps its on-screen size.
            dashPaint.setPathEffect(new DashPathEffect(new float[]{FoldTriangle.dashUnit / scale,
                    FoldTriangle.dashUnit * 2.0F / scale}, 0.0F));
            dashPaint.setStrokeWidth(lineWidth);
            c.drawRect(startPoint.getX(), startPoint.getY(), endPoint.getX(), endPoint.getY(), dashPaint);
            Log.w("-----tamStroke", "" + lineWidth);
        }
        if (circleVisible) {
            strokePaint.setStrokeWidth(lineWidth);
            // The radius in image pixels is the brush size over the scale, the same radius
            // BrushCanvas paints with: brush 20 at scale 2 gives 10.
            c.drawCircle(touchX, touchY, getBrushSize() / scale, strokePaint);
        }
    }

    /**
     * Select all the points inside a rectangle
     *
     * @param start      a corner of the rectangle
     * @param end        the opposite corner of the rectangle
     * @param closeDelta tolerance to distance of end to start in order to jump and
     *                   select all
     */
    public void selectArea(final CornerPoint start, final CornerPoint end,
                           final float closeDelta) {
        // The corners are stored for drawOverlay and normalised into a Rect from their minimum and
        // maximum coordinates, so any drag direction works: start (100, 50) and end (20, 80) give
        // left 20, top 50, right 100, bottom 80. Rect.contains includes the left and top edges but
        // not the right and bottom ones, and is false for an empty rect.
        startPoint = start;
        endPoint = end;
        final Rect bounds = new Rect(Math.round(end.getX() < start.getX() ? end.getX()
                : start.getX()), Math.round(end.getY() < start.getY() ? end.getY()
                : start.getY()), Math.round(end.getX() > start.getX() ? end.getX()
                : start.getX()), Math.round(end.getY() > start.getY() ? end.getY()
                : start.getY()));
        rectVisible = true;
        // First pass: every overlay point is selected or deselected by whether its rounded
        // position falls in the rect, so points selected earlier but outside it are dropped.
        PageAnimator.getInstance().visitOverlays(new PageAnimator.OverlayVisitor() {

            @Override
            public void onOverlay(CornerPoint o) {
                o.setSelected(bounds.contains(Math.round(o.getX()), Math.round(o.getY())));
            }
        });
        // A drag no longer than closeDelta * 20 counts as a tap. With closeDelta 2 the limit is
        // 40, and a second pass adds each point whose isNear(start, 40) is true, on top of what
        // the small rect selected. Only this pass shows the delete button; the rect pass leaves it
        // as it was.
        if (start.distanceTo(end) <= closeDelta * 20.0)
            PageAnimator.getInstance().visitOverlays(new PageAnimator.OverlayVisitor() {

                @Override
                public void onOverlay(CornerPoint o) {
                    if (o.isNear(start, closeDelta * 20.0)) {
                        o.setSelected(true);
                        deleteButton.setVisibility(View.VISIBLE);
                    }
                }
            });
    }

    public void setListener(EditorListener listener) {
        // Must be set before any tool click or seek drag, because those paths call the listener
        // directly; only openPanel and closePanel check it for null.
        this.listener = listener;
    }

    /**
     * change visibility of the selection Rect
     */
    public void setRectVisible(boolean visible) {
        // Only toggles drawing; the stored corners stay, so showing it again redraws the last area
        // without a new selectArea.
        rectVisible = visible;
    }

    /**
     * Paint a brush circle centered at <b>x</b>, <b>y</b> into the mask; returns the part
     * of the circle that was not masked before
     */
    public Bitmap cutOutAt(float x, float y, float scale) {
        // The touch point recorded here is where drawOverlay draws the brush circle.
        touchX = x;
        touchY = y;
        return mask.cutOutAt(x, y, scale);
    }

    /**
     * Change visibility of the click circle
     */
    public void setCircleVisible(boolean v) {
        // The circle is drawn at the last point given to cutOutAt or keepInsideAt; this call
        // supplies no position.
        circleVisible = v;
    }

    public int getRadius() {
        // Sequence radius from the seek, 24 to 240.
        return radius;
    }

    /**
     * Change visibility of delete button
     */
    public void setDeleteVisible(boolean v) {
        deleteButton.setVisibility(v ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Change visibility of the panel up (that contains the brush size seek)
     */
    public void setSizePanelVisible(boolean v) {
        // Changes visibility only; the tool branches in onClick set the seek's range.
        sizePanel.setVisibility(v ? View.VISIBLE : View.INVISIBLE);
    }

    public int getMode() {
        // Returns the codes listed on the mode field; 0 until a tool is chosen and after a click
        // on any view the switch does not list.
        return mode;
    }

    /**
     * Change visibility of the speed seek panel
     */
    public void setSpeedPanelVisible(boolean v) {
        // Unlike openPanel and closePanel, this leaves panelOpen and the listener untouched.
        speedPanel.setVisibility(v ? View.VISIBLE : View.INVISIBLE);
    }

    public boolean isPanelOpen() {
        return panelOpen;
    }

    /**
     * enable / disable the tool buttons
     */
    public void setToolsEnabled(boolean isOn) {
        // Only the change from off to on resets the panels and shows the delete button; repeated
        // true calls leave them alone. The hover buttons and the delete button are not enabled or
        // disabled here.
        if (isOn && !enabled) {
            panelOpen = false;
            sizePanel.setVisibility(View.INVISIBLE);
            speedPanel.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        }
        enabled = isOn;
        stabilizeButton.setEnabled(isOn);
        movementButton.setEnabled(isOn);
        sequenceButton.setEnabled(isOn);
        maskButton.setEnabled(isOn);
        clearMaskButton.setEnabled(isOn);
        selectButton.setEnabled(isOn);
        zoomButton.setEnabled(isOn);
    }

    public void closePanel() {
        // Only the speed panel is hidden; the size panel keeps its state. Every onClick branch
        // except the default one calls this, so the listener hears onPanelClosed on each tool
        // switch.
        panelOpen = false;
        speedPanel.setVisibility(View.INVISIBLE);
        if (listener != null)
            listener.onPanelClosed();
    }

    public void openPanel() {
        // Counterpart of closePanel; the listener is told only when one is set.
        panelOpen = true;
        speedPanel.setVisibility(View.VISIBLE);
        if (listener != null)
            listener.onPanelOpened();
    }

    public void initViews() {
        // The mask must exist before fillPaint reads its opacity and colour below; it is an inner
        // instance bound to this controller.
        mask = this.new BrushCanvas();
        detailPreview = activity.findViewById(R.id.detalhesTopo);
        detailPreview.setVisibility(View.INVISIBLE);
        dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashPaint.setFilterBitmap(true);
        dashPaint.setStyle(Style.STROKE);
        dashPaint.setColor(0xffffffff);
        dashPaint.setStrokeWidth(strokeWidth);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setFilterBitmap(true);
        strokePaint.setStyle(Style.STROKE);
        strokePaint.setColor(0xffffffff);
        strokePaint.setStrokeWidth(strokeWidth);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setFilterBitmap(true);
        fillPaint.setStyle(Style.FILL);
        fillPaint.setAlpha(mask.getOpacity());
        // setColor also sets alpha, so it replaces the alpha set on the line before with the
        // colour's own.
        fillPaint.setColor(mask.getColor());
        // Every tool and hover button starts disabled and sends its clicks to onClick;
        // setToolsEnabled later switches only the normal buttons.
        movementButton = activity.findViewById(R.id.btMovimento);
        movementButton.setEnabled(false);

        movementButton.setOnClickListener(this);


        movementHoverButton = activity.findViewById(R.id.btMovimento_hover);
        movementHoverButton.setEnabled(false);

        movementHoverButton.setOnClickListener(this);


        sequenceButton = activity.findViewById(R.id.btMovSequence);
        sequenceButton.setEnabled(false);

        sequenceButton.setOnClickListener(this);


        sequenceHoverButton = activity.findViewById(R.id.btMovSequence_hover);
        sequenceHoverButton.setEnabled(false);

        sequenceHoverButton.setOnClickListener(this);


        selectButton = activity.findViewById(R.id.btSelect);

        selectButton.setEnabled(false);
        selectButton.setOnClickListener(this);


        selectHoverButton = activity.findViewById(R.id.btSelect_hover);

        selectHoverButton.setEnabled(false);
        selectHoverButton.setOnClickListener(this);


        zoomButton = activity.findViewById(R.id.btZoom);

        zoomButton.setEnabled(false);
        zoomButton.setOnClickListener(this);


        zoomHoverButton = activity.findViewById(R.id.btZoom_hover);

        zoomHoverButton.setEnabled(false);
        zoomHoverButton.setOnClickListener(this);


        stabilizeButton = activity.findViewById(R.id.btEstabilizar);

        stabilizeButton.setEnabled(false);
        stabilizeButton.setOnClickListener(this);


        stabilizeHoverButton = activity.findViewById(R.id.btEstabilizar_hover);

        stabilizeHoverButton.setEnabled(false);
        stabilizeHoverButton.setOnClickListener(this);


        maskButton = activity.findViewById(R.id.btMask);

        maskButton.setEnabled(false);
        maskButton.setOnClickListener(this);


        maskHoverButton = activity.findViewById(R.id.btMask_hover);

        maskHoverButton.setEnabled(false);
        maskHoverButton.setOnClickListener(this);


        clearMaskButton = activity.findViewById(R.id.btApagarMascara);

        clearMaskButton.setEnabled(false);
        clearMaskButton.setOnClickListener(this);


        clearMaskHoverButton = activity.findViewById(R.id.btApagarMascara_hover);

        clearMaskHoverButton.setEnabled(false);
        clearMaskHoverButton.setOnClickListener(this);


        // Delete is hidden rather than disabled; clearSelection, selectArea, setDeleteVisible,
        // setToolsEnabled and onClick change its visibility.
        deleteButton = activity.findViewById(R.id.btDelete);

        deleteButton.setVisibility(View.INVISIBLE);
        deleteButton.setOnClickListener(this);
        brushSeek = activity.findViewById(R.id.seekTamanhoPincel);

        // One listener serves every brush-seek tool and reads mode to decide what the progress
        // means.
        brushSeek.setOnSeekBarChangeListener(new BrushSeekListener());
        speedSeek = activity.findViewById(R.id.seekTempoVelocidade);


        // A maximum of 8000 makes each progress step one millisecond: progress 0 maps to 10000 ms
        // and 8000 to 2000 ms.
        speedSeek.setMax(10000 - 2000);
        speedSeek.setOnSeekBarChangeListener(new SpeedSeekListener());
        sizePanel = activity.findViewById(R.id.subToolTamMascara);

        sizePanel.setVisibility(View.INVISIBLE);
        speedPanel = activity.findViewById(R.id.subToolVelocidadePreview);

        speedPanel.setVisibility(View.INVISIBLE);
        // The new BrushCanvas holds no bitmap yet. setOpacity is needed because the constructor's
        // setColor left the mask paint fully opaque; this brings it to opacity, 150 by default.
        mask.clearMask();
        mask.setOpacity(opacity);
        panelOpen = false;
    }

    /**
     * Each click first hides both panels and the delete button, so a branch that wants one shown
     * must show it again. Each tool branch then swaps the button pairs, closes the speed panel,
     * sets mode and calls the listener, which must already be set.
     */
    @Override
    public void onClick(View v) {
        sizePanel.setVisibility(View.INVISIBLE);
        speedPanel.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
        needsRefresh = false;
        switch (v.getId()){
            case R.id.btMovimento:
                // Eighth counted click: a transparent loading dialog covers the screen, and the
                // tool switch waits for onAdClosed or onAdFailedToLoad, so the tool is not active
                // until the ad finishes.
                if (clickCount==7) {
                    final Dialog dialog = new Dialog(activity,R.style.ADSCustomDialog);
                    dialog.setContentView(R.layout.adload_dialog);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();

                    // A new interstitial for each trigger, loaded with a default request;
                    // onAdLoaded shows it as soon as it is ready.
                    interstitialAd = new InterstitialAd(activity);
                    interstitialAd.setAdUnitId(AdConfig.interstitialAdUnitId);
                    AdRequest adRequest = new AdRequest.Builder().build();

                    interstitialAd.loadAd(adRequest);
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            interstitialAd.show();
                        }

                        @Override
                        public void onAdClosed() {
                            // Dismisses the dialog, then applies the same movement switch as the
                            // plain branch and resets the counter.
                            dialog.dismiss();
                            clearSelection();
                            movementButton.setVisibility(View.GONE);
                            movementHoverButton.setVisibility(View.VISIBLE);
                            clearMaskHoverButton.setVisibility(View.GONE);
                            clearMaskButton.setVisibility(View.VISIBLE);
                            maskButton.setVisibility(View.VISIBLE);
                            maskHoverButton.setVisibility(View.GONE);
                            sequenceButton.setVisibility(View.VISIBLE);
                            sequenceHoverButton.setVisibility(View.GONE);
                            stabilizeButton.setVisibility(View.VISIBLE);
                            stabilizeHoverButton.setVisibility(View.GONE);
                            selectButton.setVisibility(View.VISIBLE);
                            selectHoverButton.setVisibility(View.GONE);
                            zoomButton.setVisibility(View.VISIBLE);
                            zoomHoverButton.setVisibility(View.GONE);
                            closePanel();
                            mode = 1;
                            listener.onMovement();
                            clickCount=0;
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            // A failed load still dismisses the dialog and switches the tool,
                            // exactly as onAdClosed() does.
                            dialog.dismiss();
                            clearSelection();
                            movementButton.setVisibility(View.GONE);
                            movementHoverButton.setVisibility(View.VISIBLE);
                            clearMaskHoverButton.setVisibility(View.GONE);
                            clearMaskButton.setVisibility(View.VISIBLE);
                            maskButton.setVisibility(View.VISIBLE);
                            maskHoverButton.setVisibility(View.GONE);
                            sequenceButton.setVisibility(View.VISIBLE);
                            sequenceHoverButton.setVisibility(View.GONE);
                            stabilizeButton.setVisibility(View.VISIBLE);
                            stabilizeHoverButton.setVisibility(View.GONE);
                            selectButton.setVisibility(View.VISIBLE);
                            selectHoverButton.setVisibility(View.GONE);
                            zoomButton.setVisibility(View.VISIBLE);
                            zoomHoverButton.setVisibility(View.GONE);
                            closePanel();
                            mode = 1;
                            listener.onMovement();
                            clickCount=0;
                        }
                    });
                }else{
                    // Plain path: count the click, deselect all points, mark movement active,
                    // close the speed panel and notify; movement leaves both panels hidden.
                    clickCount++;
                    clearSelection();
                    movementButton.setVisibility(View.GONE);
                    movementHoverButton.setVisibility(View.VISIBLE);
                    clearMaskHoverButton.setVisibility(View.GONE);
                    clearMaskButton.setVisibility(View.VISIBLE);
                    maskButton.setVisibility(View.VISIBLE);
                    maskHoverButton.setVisibility(View.GONE);
                    sequenceButton.setVisibility(View.VISIBLE);
                    sequenceHoverButton.setVisibility(View.GONE);
                    stabilizeButton.setVisibility(View.VISIBLE);
                    stabilizeHoverButton.setVisibility(View.GONE);
                    selectButton.setVisibility(View.VISIBLE);
                    selectHoverButton.setVisibility(View.GONE);
                    zoomButton.setVisibility(View.VISIBLE);
                    zoomHoverButton.setVisibility(View.GONE);
                    closePanel();
                    mode = 1;
                    listener.onMovement();
                }
                break;
            case R.id.btMovSequence:
                // Sequence branches also reopen the size panel and reconfigure the shared brush
                // seek for the radius.
                if (clickCount==7) {
                    final Dialog dialog = new Dialog(activity,R.style.ADSCustomDialog);
                    dialog.setContentView(R.layout.adload_dialog);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();

                    interstitialAd = new InterstitialAd(activity);
                    interstitialAd.setAdUnitId(AdConfig.interstitialAdUnitId);
                    AdRequest adRequest = new AdRequest.Builder().build();

                    interstitialAd.loadAd(adRequest);
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            interstitialAd.show();
                        }

                        @Override
                        public void onAdClosed() {
                            dialog.dismiss();
                            clearSelection();
                            sequenceButton.setVisibility(View.GONE);
                            sequenceHoverButton.setVisibility(View.VISIBLE);
                            maskButton.setVisibility(View.VISIBLE);
                            maskHoverButton.setVisibility(View.GONE);
                            clearMaskHoverButton.setVisibility(View.GONE);
                            clearMaskButton.setVisibility(View.VISIBLE);
                            movementButton.setVisibility(View.VISIBLE);
                            movementHoverButton.setVisibility(View.GONE);
                            stabilizeButton.setVisibility(View.VISIBLE);
                            stabilizeHoverButton.setVisibility(View.GONE);
                            selectButton.setVisibility(View.VISIBLE);
                            selectHoverButton.setVisibility(View.GONE);
                            zoomButton.setVisibility(View.VISIBLE);
                            zoomHoverButton.setVisibility(View.GONE);
                            closePanel();
                            mode = 5;
                            sizePanel.setVisibility(View.VISIBLE);
                            brushSeek.setMax(seekMax - seekMin);
                            brushSeek.setProgress(radius - seekMin);
                            listener.onSequence();
                            listener.onRadiusChanged(radius, buildRadiusIcon());
                            clickCount=0;
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            dialog.dismiss();
                            clearSelection();
                            sequenceButton.setVisibility(View.GONE);
                            sequenceHoverButton.setVisibility(View.VISIBLE);
                            maskButton.setVisibility(View.VISIBLE);
                            maskHoverButton.setVisibility(View.GONE);
                            clearMaskHoverButton.setVisibility(View.GONE);
                            clearMaskButton.setVisibility(View.VISIBLE);
                            movementButton.setVisibility(View.VISIBLE);
                            movementHoverButton.setVisibility(View.GONE);
                            stabilizeButton.setVisibility(View.VISIBLE);
                            stabilizeHoverButton.setVisibility(View.GONE);
                            selectButton.setVisibility(View.VISIBLE);
                            selectHoverButton.setVisibility(View.GONE);
                            zoomButton.setVisibility(View.VISIBLE);
                            zoomHoverButton.setVisibility(View.GONE);
                            closePanel();
                            mode = 5;
                            sizePanel.setVisibility(View.VISIBLE);
                            brushSeek.setMax(seekMax - seekMin);
                            brushSeek.setProgress(radius - seekMin);
                            listener.onSequence();
                            listener.onRadiusChanged(radius, buildRadiusIcon());
                            clickCount=0;
                        }
                    });
                }else{
                    clickCount++;
                    clearSelection();
                    sequenceButton.setVisibility(View.GONE);
                    sequenceHoverButton.setVisibility(View.VISIBLE);
                    maskButton.setVisibility(View.VISIBLE);
                    maskHoverButton.setVisibility(View.GONE);
                    clearMaskHoverButton.setVisibility(View.GONE);
                    clearMaskButton.setVisibility(View.VISIBLE);
                    movementButton.setVisibility(View.VISIBLE);
                    movementHoverButton.setVisibility(View.GONE);
                    stabilizeButton.setVisibility(View.VISIBLE);
                    stabilizeHoverButton.setVisibility(View.GONE);
                    selectButton.setVisibility(View.VISIBLE);
                    selectHoverButton.setVisibility(View.GONE);
                    zoomButton.setVisibility(View.VISIBLE);
                    zoomHoverButton.setVisibility(View.GONE);
                    closePanel();
                    mode = 5;
                    sizePanel.setVisibility(View.VISIBLE);
                    // Radius range: maximum 216 and progress radius minus 24, so the default 64
                    // shows as 40.
                    brushSeek.setMax(seekMax - seekMin);
                    brushSeek.setProgress(radius - seekMin);
                    listener.onSequence();
                    // Sent right after onSequence, so the listener gets the icon for the current
                    // radius without waiting for a drag.
                    listener.onRadiusChanged(radius, buildRadiusIcon());
                }
                break;
            case R.id.btSelect:
                if (clickCount==7) {
                    final Dialog dialog = new Dialog(activity,R.style.ADSCustomDialog);
                    dialog.setContentView(R.layout.adload_dialog);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();

                    interstitialAd = new InterstitialAd(activity);
                    interstitialAd.setAdUnitId(AdConfig.interstitialAdUnitId);
                    AdRequest adRequest = new AdRequest.Builder().build();

                    interstitialAd.loadAd(adRequest);
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            interstitialAd.show();
                        }

                        @Override
                        public void onAdClosed() {
                            dialog.dismiss();
                            selectButton.setVisibility(View.GONE);
                            selectHoverButton.setVisibility(View.VISIBLE);
                            clearMaskHoverButton.setVisibility(View.GONE);
                            clearMaskButton.setVisibility(View.VISIBLE);
                            movementButton.setVisibility(View.VISIBLE);
                            movementHoverButton.setVisibility(View.GONE);
                            sequenceButton.setVisibility(View.VISIBLE);
                            sequenceHoverButton.setVisibility(View.GONE);
                            stabilizeButton.setVisibility(View.VISIBLE);
                            stabilizeHoverButton.setVisibility(View.GONE);
                            zoomButton.setVisibility(View.VISIBLE);
                            zoomHoverButton.setVisibility(View.GONE);
                            clearSelection();
                            closePanel();
                            mode = 4;
                            listener.onSelect();
                            clickCount=0;
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            dialog.dismiss();
                            selectButton.setVisibility(View.GONE);
                            selectHoverButton.setVisibility(View.VISIBLE);
                            clearMaskHoverButton.setVisibility(View.GONE);
                            clearMaskButton.setVisibility(View.VISIBLE);
                            movementButton.setVisibility(View.VISIBLE);
                            movementHoverButton.setVisibility(View.GONE);
                            sequenceButton.setVisibility(View.VISIBLE);
                            sequenceHoverButton.setVisibility(View.GONE);
                            stabilizeButton.setVisibility(View.VISIBLE);
                            stabilizeHoverButton.setVisibility(View.GONE);
                            zoomButton.setVisibility(View.VISIBLE);
                            zoomHoverButton.setVisibility(View.GONE);
                            clearSelection();
                            closePanel();
                            mode = 4;
                            listener.onSelect();
                            clickCount=0;
                        }
                    });
                }else{
                    // Select swaps the buttons first and clears the selection afterwards; no panel
                    // is opened.
                    clickCount++;
                    selectButton.setVisibility(View.GONE);
                    selectHoverButton.setVisibility(View.VISIBLE);
                    clearMaskHoverButton.setVisibility(View.GONE);
                    clearMaskButton.setVisibility(View.VISIBLE);
                    movementButton.setVisibility(View.VISIBLE);
                    movementHoverButton.setVisibility(View.GONE);
                    sequenceButton.setVisibility(View.VISIBLE);
                    sequenceHoverButton.setVisibility(View.GONE);
                    stabilizeButton.setVisibility(View.VISIBLE);
                    stabilizeHoverButton.setVisibility(View.GONE);
                    zoomButton.setVisibility(View.VISIBLE);
                    zoomHoverButton.setVisibility(View.GONE);
                    clearSelection();
                    closePanel();
                    mode = 4;
                    listener.onSelect();
                }
                break;
            case R.id.btZoom:
                // Zoom is the only tool switch that keeps the current point selection: none of its
                // branches call clearSelection.
                if (clickCount==7) {
                    final Dialog dialog = new Dialog(activity,R.style.ADSCustomDialog);
                    dialog.setContentView(R.layout.adload_dialog);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();

                    interstitialAd = new InterstitialAd(activity);
                    interstitialAd.setAdUnitId(AdConfig.interstitialAdUnitId);
                    AdRequest adRequest = new AdRequest.Builder().build();

                    interstitialAd.loadAd(adRequest);
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            interstitialAd.show();
                        }

                        @Override
                        public void onAdClosed() {
                            dialog.dismiss();
                            zoomButton.setVisibility(View.GONE);
                            zoomHoverButton.setVisibility(View.VISIBLE);
                            clearMaskHoverButton.setVisibility(View.GONE);
                            clearMaskButton.setVisibility(View.VISIBLE);
                            movementButton.setVisibility(View.VISIBLE);
                            movementHoverButton.setVisibility(View.GONE);
                            sequenceButton.setVisibility(View.VISIBLE);
                            sequenceHoverButton.setVisibility(View.GONE);
                            stabilizeButton.setVisibility(View.VISIBLE);
                            stabilizeHoverButton.setVisibility(View.GONE);
                            selectButton.setVisibility(View.VISIBLE);
                            selectHoverButton.setVisibility(View.GONE);
                            maskButton.setVisibility(View.VISIBLE);
                            maskHoverButton.setVisibility(View.GONE);
                            closePanel();
                            mode = 7;
                            listener.onZoom();
                            clickCount=0;
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            dialog.dismiss();
                            zoomButton.setVisibility(View.GONE);
                            zoomHoverButton.setVisibility(View.VISIBLE);
                            clearMaskHoverButton.setVisibility(View.GONE);
                            clearMaskButton.setVisibility(View.VISIBLE);
                            movementButton.setVisibility(View.VISIBLE);
                            movementHoverButton.setVisibility(View.GONE);
                            sequenceButton.setVisibility(View.VISIBLE);
                            sequenceHoverButton.setVisibility(View.GONE);
                            stabilizeButton.setVisibility(View.VISIBLE);
                            stabilizeHoverButton.setVisibility(View.GONE);
                            selectButton.setVisibility(View.VISIBLE);
                            selectHoverButton.setVisibility(View.GONE);
                            maskButton.setVisibility(View.VISIBLE);
                            maskHoverButton.setVisibility(View.GONE);
                            closePanel();
                            mode = 7;
                            listener.onZoom();
                            clickCount=0;
                        }
                    });
                }else{
                    clickCount++;
                    zoomButton.setVisibility(View.GONE);
                    zoomHoverButton.setVisibility(View.VISIBLE);
                    clearMaskHoverButton.setVisibility(View.GONE);
                    clearMaskButton.setVisibility(View.VISIBLE);
                    movementButton.setVisibility(View.VISIBLE);
                    movementHoverButton.setVisibility(View.GONE);
                    sequenceButton.setVisibility(View.VISIBLE);
                    sequenceHoverButton.setVisibility(View.GONE);
                    stabilizeButton.setVisibility(View.VISIBLE);
                    stabilizeHoverButton.setVisibility(View.GONE);
                    selectButton.setVisibility(View.VISIBLE);
                    selectHoverButton.setVisibility(View.GONE);
                    maskButton.setVisibility(View.VISIBLE);
                    maskHoverButton.setVisibility(View.GONE);
                    closePanel();
                    mode = 7;
                    listener.onZoom();
                }
                break;
            case R.id.btEstabilizar:
                if (clickCount==7) {
                    final Dialog dialog = new Dialog(activity,R.style.ADSCustomDialog);
                    dialog.setContentView(R.layout.adload_dialog);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();

                    interstitialAd = new InterstitialAd(activity);
                    interstitialAd.setAdUnitId(AdConfig.interstitialAdUnitId);
                    AdRequest adRequest = new AdRequest.Builder().build();

                    interstitialAd.loadAd(adRequest);
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            interstitialAd.show();
                        }

                        @Override
                        public void onAdClosed() {
                            dialog.dismiss();
                            clearSelection();
                            stabilizeButton.setVisibility(View.GONE);
                            stabilizeHoverButton.setVisibility(View.VISIBLE);
                            clearMaskHoverButton.setVisibility(View.GONE);
                            clearMaskButton.setVisibility(View.VISIBLE);
                            movementButton.setVisibility(View.VISIBLE);
                            movementHoverButton.setVisibility(View.GONE);
                            sequenceButton.setVisibility(View.VISIBLE);
                            sequenceHoverButton.setVisibility(View.GONE);
                            maskButton.setVisibility(View.VISIBLE);
                            maskHoverButton.setVisibility(View.GONE);
                            selectButton.setVisibility(View.VISIBLE);
                            selectHoverButton.setVisibility(View.GONE);
                            zoomButton.setVisibility(View.VISIBLE);
                            zoomHoverButton.setVisibility(View.GONE);
                            closePanel();
                            mode = 2;
                            listener.onStabilize();
                            clickCount=0;
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            dialog.dismiss();
                            clearSelection();
                            stabilizeButton.setVisibility(View.GONE);
                            stabilizeHoverButton.setVisibility(View.VISIBLE);
                            clearMaskHoverButton.setVisibility(View.GONE);
                            clearMaskButton.setVisibility(View.VISIBLE);
                            movementButton.setVisibility(View.VISIBLE);
                            movementHoverButton.setVisibility(View.GONE);
                            sequenceButton.setVisibility(View.VISIBLE);
                            sequenceHoverButton.setVisibility(View.GONE);
                            maskButton.setVisibility(View.VISIBLE);
                            maskHoverButton.setVisibility(View.GONE);
                            selectButton.setVisibility(View.VISIBLE);
                            selectHoverButton.setVisibility(View.GONE);
                            zoomButton.setVisibility(View.VISIBLE);
                            zoomHoverButton.setVisibility(View.GONE);
                            closePanel();
                            mode = 2;
                            listener.onStabilize();
                            clickCount=0;
                        }
                    });
                }else{
                    // Same sequence as movement, with mode 2 and onStabilize.
                    clickCount++;
                    clearSelection();
                    stabilizeButton.setVisibility(View.GONE);
                    stabilizeHoverButton.setVisibility(View.VISIBLE);
                    clearMaskHoverButton.setVisibility(View.GONE);
                    clearMaskButton.setVisibility(View.VISIBLE);
                    movementButton.setVisibility(View.VISIBLE);
                    movementHoverButton.setVisibility(View.GONE);
                    sequenceButton.setVisibility(View.VISIBLE);
                    sequenceHoverButton.setVisibility(View.GONE);
                    maskButton.setVisibility(View.VISIBLE);
                    maskHoverButton.setVisibility(View.GONE);
                    selectButton.setVisibility(View.VISIBLE);
                    selectHoverButton.setVisibility(View.GONE);
                    zoomButton.setVisibility(View.VISIBLE);
                    zoomHoverButton.setVisibility(View.GONE);
                    closePanel();

                    mode = 2;
                    listener.onStabilize();
                }
                break;
            case R.id.btMask:
                if (clickCount==7) {
                    final Dialog dialog = new Dialog(activity,R.style.ADSCustomDialog);
                    dialog.setContentView(R.layout.adload_dialog);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();

                    interstitialAd = new InterstitialAd(activity);
                    interstitialAd.setAdUnitId(AdConfig.interstitialAdUnitId);
                    AdRequest adRequest = new AdRequest.Builder().build();

                    interstitialAd.loadAd(adRequest);
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            interstitialAd.show();
                        }

                        @Override
                        public void onAdClosed() {
                            dialog.dismiss();
                            maskButton.setVisibility(View.GONE);
                            maskHoverButton.setVisibility(View.VISIBLE);
                            clearMaskHoverButton.setVisibility(View.GONE);
                            clearMaskButton.setVisibility(View.VISIBLE);
                            movementButton.setVisibility(View.VISIBLE);
                            movementHoverButton.setVisibility(View.GONE);
                            sequenceButton.setVisibility(View.VISIBLE);
                            sequenceHoverButton.setVisibility(View.GONE);
                            stabilizeButton.setVisibility(View.VISIBLE);
                            stabilizeHoverButton.setVisibility(View.GONE);
                            selectButton.setVisibility(View.VISIBLE);
                            selectHoverButton.setVisibility(View.GONE);
                            zoomButton.setVisibility(View.VISIBLE);
                            zoomHoverButton.setVisibility(View.GONE);
                            clearSelection();
                            closePanel();
                            mode = 3;
                            sizePanel.setVisibility(View.VISIBLE);
                            brushSeek.setMax(97);
                            brushSeek.setProgress(brushSize - 3);
                            listener.onMask();
                            listener.onBrushChanged(getBrushSize(), buildBrushPreview());
                            clickCount=0;
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            dialog.dismiss();
                            maskButton.setVisibility(View.GONE);
                            maskHoverButton.setVisibility(View.VISIBLE);
                            clearMaskHoverButton.setVisibility(View.GONE);
                            clearMaskButton.setVisibility(View.VISIBLE);
                            movementButton.setVisibility(View.VISIBLE);
                            movementHoverButton.setVisibility(View.GONE);
                            sequenceButton.setVisibility(View.VISIBLE);
                            sequenceHoverButton.setVisibility(View.GONE);
                            stabilizeButton.setVisibility(View.VISIBLE);
                            stabilizeHoverButton.setVisibility(View.GONE);
                            selectButton.setVisibility(View.VISIBLE);
                            selectHoverButton.setVisibility(View.GONE);
                            zoomButton.setVisibility(View.VISIBLE);
                            zoomHoverButton.setVisibility(View.GONE);
                            clearSelection();
                            closePanel();
                            mode = 3;
                            sizePanel.setVisibility(View.VISIBLE);
                            brushSeek.setMax(97);
                            brushSeek.setProgress(brushSize - 3);
                            listener.onMask();
                            listener.onBrushChanged(getBrushSize(), buildBrushPreview());
                            clickCount=0;
                        }
                    });
                }else{
                    clickCount++;
                    maskButton.setVisibility(View.GONE);
                    maskHoverButton.setVisibility(View.VISIBLE);
                    clearMaskHoverButton.setVisibility(View.GONE);
                    clearMaskButton.setVisibility(View.VISIBLE);
                    movementButton.setVisibility(View.VISIBLE);
                    movementHoverButton.setVisibility(View.GONE);
                    sequenceButton.setVisibility(View.VISIBLE);
                    sequenceHoverButton.setVisibility(View.GONE);
                    stabilizeButton.setVisibility(View.VISIBLE);
                    stabilizeHoverButton.setVisibility(View.GONE);
                    selectButton.setVisibility(View.VISIBLE);
                    selectHoverButton.setVisibility(View.GONE);
                    zoomButton.setVisibility(View.VISIBLE);
                    zoomHoverButton.setVisibility(View.GONE);
                    clearSelection();
                    closePanel();

                    // The brush seek becomes 0 to 97 with progress brushSize minus 3, so brush 20
                    // shows as 17; onBrushChanged then delivers a preview drawn with the mask-mode
                    // fill colour.
                    mode = 3;
                    sizePanel.setVisibility(View.VISIBLE);
                    brushSeek.setMax(97);
                    brushSeek.setProgress(brushSize - 3);
                    listener.onMask();
                    listener.onBrushChanged(getBrushSize(), buildBrushPreview());
                }
                break;
            case R.id.btApagarMascara:
                if (clickCount==7) {
                    final Dialog dialog = new Dialog(activity,R.style.ADSCustomDialog);
                    dialog.setContentView(R.layout.adload_dialog);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();

                    interstitialAd = new InterstitialAd(activity);
                    interstitialAd.setAdUnitId(AdConfig.interstitialAdUnitId);
                    AdRequest adRequest = new AdRequest.Builder().build();

                    interstitialAd.loadAd(adRequest);
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            interstitialAd.show();
                        }

                        @Override
                        public void onAdClosed() {
                            dialog.dismiss();
                            clearMaskHoverButton.setVisibility(View.VISIBLE);
                            clearMaskButton.setVisibility(View.GONE);
                            maskButton.setVisibility(View.VISIBLE);
                            maskHoverButton.setVisibility(View.GONE);
                            movementButton.setVisibility(View.VISIBLE);
                            movementHoverButton.setVisibility(View.GONE);
                            sequenceButton.setVisibility(View.VISIBLE);
                            sequenceHoverButton.setVisibility(View.GONE);
                            stabilizeButton.setVisibility(View.VISIBLE);
                            stabilizeHoverButton.setVisibility(View.GONE);
                            selectButton.setVisibility(View.VISIBLE);
                            selectHoverButton.setVisibility(View.GONE);
                            zoomButton.setVisibility(View.VISIBLE);
                            zoomHoverButton.setVisibility(View.GONE);
                            clearSelection();
                            closePanel();
                            needsRefresh = true;
                            mode = 6;
                            sizePanel.setVisibility(View.VISIBLE);
                            brushSeek.setMax(97);
                            brushSeek.setProgress(brushSize - 3);
                            listener.onClearMask();
                            listener.onBrushChanged(getBrushSize(), buildBrushPreview());
                            clickCount=0;
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            dialog.dismiss();
                            clearMaskHoverButton.setVisibility(View.VISIBLE);
                            clearMaskButton.setVisibility(View.GONE);
                            maskButton.setVisibility(View.VISIBLE);
                            maskHoverButton.setVisibility(View.GONE);
                            movementButton.setVisibility(View.VISIBLE);
                            movementHoverButton.setVisibility(View.GONE);
                            sequenceButton.setVisibility(View.VISIBLE);
                            sequenceHoverButton.setVisibility(View.GONE);
                            stabilizeButton.setVisibility(View.VISIBLE);
                            stabilizeHoverButton.setVisibility(View.GONE);
                            selectButton.setVisibility(View.VISIBLE);
                            selectHoverButton.setVisibility(View.GONE);
                            zoomButton.setVisibility(View.VISIBLE);
                            zoomHoverButton.setVisibility(View.GONE);
                            clearSelection();
                            closePanel();
                            needsRefresh = true;
                            mode = 6;
                            sizePanel.setVisibility(View.VISIBLE);
                            brushSeek.setMax(97);
                            brushSeek.setProgress(brushSize - 3);
                            listener.onClearMask();
                            listener.onBrushChanged(getBrushSize(), buildBrushPreview());
                            clickCount=0;
                        }
                    });
                }else{
                    clickCount++;
                    clearMaskHoverButton.setVisibility(View.VISIBLE);
                    clearMaskButton.setVisibility(View.GONE);
                    maskButton.setVisibility(View.VISIBLE);
                    maskHoverButton.setVisibility(View.GONE);
                    movementButton.setVisibility(View.VISIBLE);
                    movementHoverButton.setVisibility(View.GONE);
                    sequenceButton.setVisibility(View.VISIBLE);
                    sequenceHoverButton.setVisibility(View.GONE);
                    stabilizeButton.setVisibility(View.VISIBLE);
                    stabilizeHoverButton.setVisibility(View.GONE);
                    selectButton.setVisibility(View.VISIBLE);
                    selectHoverButton.setVisibility(View.GONE);
                    zoomButton.setVisibility(View.VISIBLE);
                    zoomHoverButton.setVisibility(View.GONE);
                    clearSelection();
                    closePanel();
                    // Shares brushSize and the seek range with the mask tool, so a size set in one
                    // carries over to the other; the preview uses the other fill colour because
                    // mode is 6. needsRefresh is set to true only in the clear-mask branches.
                    needsRefresh = true;
                    mode = 6;
                    sizePanel.setVisibility(View.VISIBLE);
                    brushSeek.setMax(97);
                    brushSeek.setProgress(brushSize - 3);
                    listener.onClearMask();
                    listener.onBrushChanged(getBrushSize(), buildBrushPreview());
                }
                break;
            case R.id.btDelete:
                if (clickCount==7) {
                    final Dialog dialog = new Dialog(activity,R.style.ADSCustomDialog);
                    dialog.setContentView(R.layout.adload_dialog);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();

                    interstitialAd = new InterstitialAd(activity);
                    interstitialAd.setAdUnitId(AdConfig.interstitialAdUnitId);
                    AdRequest adRequest = new AdRequest.Builder().build();

                    interstitialAd.loadAd(adRequest);
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            interstitialAd.show();
                        }

                        @Override
                        public void onAdClosed() {
                            dialog.dismiss();
                            closePanel();
                            listener.onDelete();
                            clickCount=0;
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            dialog.dismiss();
                            closePanel();
                            listener.onDelete();
                            clickCount=0;
                        }
                    });
                }else{
                    // Delete counts toward the ad trigger like the tools but leaves mode and the
                    // button pairs unchanged; the button itself was already hidden at the top of
                    // onClick.
                    clickCount++;
                    closePanel();
                    listener.onDelete();
                }
                break;
            default:
                // Reached by any other id, which includes the hover buttons. Mode becomes 0 with
                // the panels hidden, but no button pair is swapped back and the listener is not
                // told.
                mode = 0;
                break;
        }
    }

    /**
     * Maps progress to a duration on every change. Only user drags draw the value into the top
     * preview and report it.
     */
    class SpeedSeekListener implements OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
            // With max 8000, progress 2500 gives 10000 - round(2500 / 8000 * 8000) = 7500 ms; the
            // float cast keeps the ratio from truncating to 0.
            durationMs = 10000 - Math.round((float) progress / seek.getMax() * 8000f);
            if (fromUser) {
                // Default-locale formatter with at most one decimal: 7500 ms prints as 7.5 and
                // 7000 as 7, then s is appended; the decimal separator follows the device locale.
                NumberFormat format = NumberFormat.getInstance();
                format.setMaximumFractionDigits(1);
                // A new bitmap the size of the preview view on each step; the circle radius is
                // half the height minus 2, so the outer half of the 4-px outline just reaches the
                // edge.
                Bitmap preview = Bitmap.createBitmap(detailPreview.getWidth(), detailPreview.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas previewCanvas = new Canvas(preview);
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setFilterBitmap(true);
                p.setColor(ResourcesCompat.getColor(activity.getResources(), R.color.colorAccent, null));
                p.setStyle(Style.FILL);
                int cx = preview.getWidth() / 2;
                int cy = preview.getHeight() / 2;
                previewCanvas.drawCircle(cx, cy, previewCanvas.getHeight() / 2 - 2, p);
                p.setColor(0xffffffff);
                p.setStyle(Style.STROKE);
                p.setStrokeWidth(4);
                previewCanvas.drawCircle(cx, cy, previewCanvas.getHeight() / 2 - 2, p);
                Paint txtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                txtPaint.setColor(0xffffffff);
                txtPaint.setTextAlign(Align.CENTER);
                txtPaint.setTextSize(60);
                txtPaint.setFakeBoldText(true);
                // Ascent is negative and descent positive, so subtracting their mean from the
                // centre moves the baseline down until the glyphs sit centred; for example, ascent
                // -56 and descent 14 place the baseline 21 px below the centre.
                previewCanvas.drawText(format.format(durationMs / 1000f) + "s",
                        Math.round(previewCanvas.getWidth() / 2f),
                        Math.round(previewCanvas.getHeight() / 2f
                                - (txtPaint.descent() + txtPaint.ascent()) / 2f), txtPaint);
                detailPreview.setImageBitmap(preview);
                listener.onSpeedChanged(durationMs);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The preview appears only while a drag is in progress.
            detailPreview.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            detailPreview.setVisibility(View.INVISIBLE);
            // The final value is reported once per drag, after the onSpeedChanged calls made at
            // each step.
            listener.onSpeedReleased(durationMs);
        }

    }

    /**
     * Maps progress by mode: mask and clear mask set brushSize to progress plus 3, and sequence
     * sets radius to 24 plus progress. Other modes and programmatic changes are ignored, so the
     * setProgress calls in onClick do not feed back to the listener.
     */
    class BrushSeekListener implements OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
            if (fromUser) {
                switch (mode) {
                    case 3:
                        brushSize = progress + 3;
                        listener.onBrushChanged(brushSize, buildBrushPreview());
                        break;
                    case 5:
                        radius = seekMin + progress;
                        listener.onRadiusChanged(radius, buildRadiusIcon());
                        break;
                    case 6:
                        brushSize = progress + 3;
                        listener.onBrushChanged(brushSize, buildBrushPreview());
                        break;
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Sent after every drag in any mode, so resizing the brush also produces a radius call
            // with a null preview.
            listener.onRadiusChanged(radius, null);
        }

    }

    /**
     * Visitor that clearSelection uses to deselect each overlay point.
     */
    class DeselectAction implements PageAnimator.OverlayVisitor {

        @Override
        public void onOverlay(CornerPoint vertex) {
            vertex.setSelected(false);
        }

    }

    /**
     * Callbacks for the toolbar tools and seeks.
     */
    public interface EditorListener {

        /* Seek interaction callbacks */
        /**
         * Called when the sequence radius changes; the preview is null when dragging stops
         */
        void onRadiusChanged(int radius, Bitmap preview);

        /**
         * Called when brush size changed, with a preview of the brush.
         */
        void onBrushChanged(int brushSize, Bitmap preview);

        /**
         * Speed seek changed, show the number inside the sample at front
         */
        void onSpeedChanged(int speed);

        /**
         * Called when the user stops dragging the speed seek.
         */
        void onSpeedReleased(int newSpeed);

        /**
         * Mask tool chosen, after all points were deselected; onBrushChanged with the current size
         * follows at once.
         */
        void onMask();

        /**
         * Stabilize tool selected
         */
        void onStabilize();

        /**
         * Sequence tool chosen; onRadiusChanged with an icon follows at once.
         */
        void onSequence();

        /**
         * Select tool chosen, after all points were deselected.
         */
        void onSelect();

        /**
         * Zoom tool chosen; the current selection is kept.
         */
        void onZoom();

        /**
         * Movement tool chosen, after all points were deselected.
         */
        void onMovement();

        /**
         * Delete button pressed
         */
        void onDelete();


        /**
         * Called when the speed panel is closed
         */
        void onPanelClosed();

        /**
         * Called when the speed panel is opened
         */
        void onPanelOpened();

        /**
         * Clear-mask tool chosen; onBrushChanged follows as it does for the mask tool.
         */
        void onClearMask();

    }

    /**
     * A mask painter drawing
     */
    private class BrushCanvas {

        /**
         * Draws into maskBitmap. The pair is replaced together, on demand in cutOutAt and in
         * setMask, while clearMask drops only the bitmap.
         */
        private Canvas maskCanvas;
        private Bitmap maskBitmap;
        /**
         * Blur radius as a fraction of the scaled brush radius: brush 20 at scale 1 gives 20 * 0.1
         * = 2.0.
         */
        private float blurRadius = 0.1f;
        /**
         * Starting filter for both paints; maskPaint keeps it for applyTo, while eraserPaint gets
         * a brush-sized one before each draw.
         */
        private BlurMaskFilter blurMask = new BlurMaskFilter(blurRadius, Blur.NORMAL);
        /**
         * Shared by cutOutAt and keepInsideAt, each of which sets its xfermode and mask filter
         * before drawing.
         */
        private Paint eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        protected BrushCanvas() {
            maskPaint.setAntiAlias(true);
            maskPaint.setFilterBitmap(true);
            maskPaint.setStyle(Style.FILL);
            maskPaint.setAlpha(150);
            // setColor also sets alpha, so the mask paint leaves this constructor fully opaque
            // until setOpacity runs.
            maskPaint.setColor(0xffff0000);
            maskPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_OVER));
            maskPaint.setMaskFilter(blurMask);
            eraserPaint.setStyle(Style.FILL);
            eraserPaint.setFilterBitmap(true);
            eraserPaint.setColor(0xffff0000);
            eraserPaint.setMaskFilter(blurMask);
        }

        public int getColor() {
            return maskPaint.getColor();
        }

        /**
         * Paint a circle centered at <b>(x, y)</b> into the mask; returns the part of the
         * circle that was not masked before
         */
        public Bitmap cutOutAt(float x, float y, float scale) {
            // The mask is created on the first cut at PageAnimator's scaled size, so x and y are
            // expected in that space.
            if (maskBitmap == null) {
                maskBitmap = Bitmap.createBitmap(PageAnimator.getScaledWidth(),
                        PageAnimator.getScaledHeight(), Bitmap.Config.ARGB_8888);
                maskCanvas = new Canvas(maskBitmap);
            }
            // Blur sized for this brush and scale: brush 20 at scale 2 gives a circle radius of 10
            // and a blur of 1.0.
            eraserPaint.setMaskFilter(blurFilter(scale));
            Bitmap save = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            // The return value is built in a scratch bitmap: the blurred circle first, then
            // DST_OUT with the existing mask removes every part already masked, leaving only what
            // this stroke adds.
            Canvas canvas = new Canvas(save);
            eraserPaint.setXfermode(null);
            canvas.drawCircle(x, y, getBrushSize() * (1.0f / scale), eraserPaint);
            eraserPaint.setXfermode(new PorterDuffXfermode(Mode.DST_OUT));
            canvas.drawBitmap(maskBitmap, 0, 0, eraserPaint);
            eraserPaint.setXfermode(null);
            // Only then is the circle painted into the mask itself with normal blending; doing
            // this before the DST_OUT step would erase the returned circle.
            maskCanvas.drawCircle(x, y, getBrushSize() * (1.0f / scale), eraserPaint);
            return save;
        }

        public BlurMaskFilter blurFilter(float scale) {
            // A new filter on each call, with radius equal to brush / scale * blurRadius.
            return new BlurMaskFilter(getBrushSize() * (1.0f / scale) * blurRadius, Blur.NORMAL);
        }

        /**
         * Changes the mask opacity
         */
        public void setOpacity(int op) {
            // Alpha from 0 to 255 that applyTo draws the mask with.
            maskPaint.setAlpha(op);
        }

        public void setMask(Bitmap bitmap) {
            // Canvas needs a mutable bitmap, hence the mutable copy; the caller's bitmap is not
            // drawn into.
            maskBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            maskCanvas = new Canvas(maskBitmap);
        }

        public int getOpacity() {
            return maskPaint.getAlpha();
        }

        /**
         * Create a new Bitmap having only the mask inside the circle, and clear that circle
         * from the mask
         */
        public Bitmap keepInsideAt(float x, float y, float scale) {
            // With no mask there is nothing to keep; unlike cutOutAt, this does not create one.
            if (maskBitmap == null)
                return null;
            Bitmap save = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(save);
            eraserPaint.setMaskFilter(blurFilter(scale));
            eraserPaint.setXfermode(null);
            // The scratch bitmap gets the blurred circle, then DST_IN keeps mask pixels only where
            // the circle is, faded by its blurred edge.
            canvas.drawCircle(x, y, getBrushSize() * (1.0f / scale), eraserPaint);
            eraserPaint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
            canvas.drawBitmap(maskBitmap, 0, 0, eraserPaint);
            // CLEAR then punches the same circle out of the mask. The paint is left in CLEAR mode
            // afterwards. cutOutAt and keepInsideAt set the xfermode to null before their first
            // draw, so that state does not carry over into them.
            eraserPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
            maskCanvas.drawCircle(x, y, getBrushSize() * (1.0f / scale), eraserPaint);
            return save;
        }

        /**
         * Draw current mask over image
         */
        public void applyTo(Bitmap image) {
            if (maskBitmap != null) {
                Canvas canvas = new Canvas(image);
                // Drawn with maskPaint at the set opacity, so the mask is blended over the image
                // rather than replacing its pixels.
                canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
            }
        }

        /**
         * Nulls the mask
         */
        public void clearMask() {
            // Dropping the bitmap is enough: cutOutAt then creates a new bitmap and canvas, while
            // keepInsideAt returns null and applyTo draws nothing until that happens.
            if (maskBitmap != null)
                maskBitmap = null;
        }

    }

}
