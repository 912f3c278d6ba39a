/*
 * Lets the user pick a photo, builds a Project from it, and then turns touches on the image view
 * into edits of PageAnimator's overlays and ToolbarController's mask, recording them in
 * UndoHistory. Screen touches are mapped back through the inverse of imageMatrix, which combines
 * scale() with centering and the pan offsets, so every tool works in working-image pixels. refresh
 * renders a frame, lets the toolbar draw on it and shows it with the current matrix, and most
 * callbacks end with it. project, animator, toolbar and history are set only after a successful
 * pick, and the touch and button listeners are attached only after that point.
 */
package motion.panchdev.livephoto.animation;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import motion.panchdev.livephoto.animation.data.Preferences;
import motion.panchdev.livephoto.animation.engine.PageAnimator;
import motion.panchdev.livephoto.animation.engine.ToolbarController;
import motion.panchdev.livephoto.animation.engine.UndoHistory;
import motion.panchdev.livephoto.animation.geometry.CornerPoint;
import motion.panchdev.livephoto.animation.geometry.Project;
import motion.panchdev.livephoto.animation.views.LupaImageView;

/**
 * The editor: asks for a photo, then marks what moves on it with the toolbar's tools. Touches are
 * taken in the pixels of PageAnimator's working image.
 */
public class JavaActivity extends AppCompatActivity implements ToolbarController.EditorListener, View.OnTouchListener {

    /**
     * Request code that onActivityResult matches to recognise the photo pick.
     */
    public static final int PICK_IMAGE = 1;

    private Preferences preferences;
    private Project project;
    private PageAnimator animator;
    private ToolbarController toolbar;
    private UndoHistory history;
    private ImageView imageView, previewView;
    private LupaImageView lupa;

    /**
     * zoom starts at 1 and zoomAndPan never lets it fall below 1; panX and panY are screen-pixel
     * offsets added after centering.
     */
    private float zoom = 1, panX, panY;
    /**
     * startX and startY hold the touch-down point in image pixels, while lastX, lastY and
     * pinchDistance hold screen values from the previous zoom or pan event.
     */
    private float startX, startY, lastX, lastY, pinchDistance;
    /**
     * Image-pixel points of the current mode 5 stroke, cleared at each touch-down.
     */
    private List<PointF> chain = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_java);
        preferences = Preferences.getInstance(this);
        imageView = findViewById(R.id.ivImagem);
        previewView = findViewById(R.id.detalhesTopo);
        lupa = findViewById(R.id.lupa);

        // The pick starts at launch, and the rest of the setup waits for its result.
        Intent pick = new Intent(Intent.ACTION_PICK);
        pick.setType("image/*");
        startActivityForResult(pick, PICK_IMAGE);
    }

    /**
     * A cancelled pick leaves nothing to edit, so the editor closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE) return;
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }
        Bitmap photo;
        // decodeStream gives null for data it cannot decode, and that case ends the editor below
        // in the same way as a read failure.
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            photo = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            photo = null;
        }
        if (photo == null) {
            finish();
            return;
        }
        project = new Project(photo);
        // The new project is saved at once, before any edit.
        project.save(preferences);
        animator = PageAnimator.initialize(project);
        animator.setDurationMs(project.getDuration());
        history = UndoHistory.getInstance();
        history.reset();
        toolbar = ToolbarController.attach(this);
        toolbar.setListener(this);
        toolbar.setToolsEnabled(true);
        toolbar.setDuration(project.getDuration());
        imageView.setOnTouchListener(this);
        findViewById(R.id.btPlay).setOnClickListener(new PlayClickListener());
        findViewById(R.id.btStop).setOnClickListener(new StopClickListener());
        findViewById(R.id.btUndo).setOnClickListener(new UndoClickListener());
        findViewById(R.id.btRedo).setOnClickListener(new RedoClickListener());
        findViewById(R.id.btSave).setOnClickListener(new SaveClickListener());
        refresh();
    }

    /**
     * Display scale from working-image pixels to screen pixels: fit inside the view, times zoom.
     */
    private float scale() {
        // Before layout the view has zero size and the fit factor would be zero, so only zoom is
        // returned. For example, a 1080x1920 view and a 540x720 image give min(2, 2.67) = 2, and
        // zoom 1.5 then gives 3.
        if (imageView.getWidth() == 0 || imageView.getHeight() == 0) return zoom;
        return zoom * Math.min(imageView.getWidth() / (float) PageAnimator.getScaledWidth(),
                imageView.getHeight() / (float) PageAnimator.getScaledHeight());
    }

    private Matrix imageMatrix() {
        float s = scale();
        Matrix m = new Matrix();
        m.postScale(s, s);
        // Centers the scaled image in the view and then adds the pan. For example, a 1080-wide
        // view and a 540-wide image at s = 2 give (1080 - 1080) / 2 = 0, plus panX.
        m.postTranslate((imageView.getWidth() - PageAnimator.getScaledWidth() * s) / 2 + panX,
                (imageView.getHeight() - PageAnimator.getScaledHeight() * s) / 2 + panY);
        return m;
    }

    private Bitmap refresh() {
        Bitmap frame = animator.renderFrame(true, scale());
        toolbar.drawOverlay(frame, scale());
        imageView.setImageBitmap(frame);
        imageView.setImageMatrix(imageMatrix());
        // The frame is returned so that onTouch can give the magnifier the same bitmap that is on
        // screen.
        return frame;
    }

    private void addPoint(CornerPoint point) {
        animator.addOverlay(point);
        history.pushOverlay(point, false);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // While the panel is open (Play opens it), touches are not consumed, so nothing is edited
        // during playback.
        if (toolbar.isPanelOpen()) return false;
        showPreview(null);
        int mode = toolbar.getMode();
        // Mode 7 works in screen pixels, so it is handled before the point is mapped.
        if (mode == 7) return zoomAndPan(event);
        float[] p = {event.getX(), event.getY()};
        Matrix inverse = new Matrix();
        // The inverse matrix maps the screen touch to image pixels. For example, with s = 2 and no
        // offset, a touch at (300, 400) becomes (150, 200).
        imageMatrix().invert(inverse);
        inverse.mapPoints(p);
        float x = p[0], y = p[1];
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            startX = x;
            startY = y;
            chain.clear();
            chain.add(new PointF(x, y));
            // For modes 3 and 6, a copy of the mask is pushed only at touch-down, so the whole
            // stroke is recorded as one history entry.
            if (mode == 3 || mode == 6) {
                Bitmap mask = ToolbarController.getMaskBitmap();
                history.pushBitmap(mask == null ? null : mask.copy(Bitmap.Config.ARGB_8888, true), mask, false);
            }
        }
        // A cancel is handled like a lift, so an interrupted stroke is still committed.
        boolean up = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        switch (mode) {
            case 1:
                // While the finger moves, a temporary overlay runs from touch-down to the finger.
                // On lift it is cleared, and a permanent point with the same ends is added and
                // recorded.
                animator.setOverlay(up ? null : new CornerPoint(startX, startY, x, y));
                if (up) addPoint(new CornerPoint(startX, startY, x, y));
                break;
            case 2:
                // Mode 2 adds a single point, made with the true flag, at the lift position only.
                if (up) addPoint(new CornerPoint(x, y, true));
                break;
            case 3:
                toolbar.cutOutAt(x, y, scale());
                break;
            case 4:
                toolbar.selectArea(new CornerPoint(startX, startY, true), new CornerPoint(x, y, true), 1 / scale());
                toolbar.setRectVisible(!up);
                // The delete button is checked only on lift and shows only if the animator reports
                // a selected overlay.
                if (up) toolbar.setDeleteVisible(animator.hasSelectedOverlay());
                break;
            case 5:
                // Points one radius apart along the path, each aimed at the next.
                PointF last = chain.get(chain.size() - 1);
                float distance = (float) Math.hypot(x - last.x, y - last.y);
                // For example, with radius 20, last point (0,0) and finger at (50,0), the loop
                // adds (20,0) and (40,0). The remaining 10 pixels wait for more movement.
                while (distance >= toolbar.getRadius()) {
                    last = new PointF(last.x + (x - last.x) * toolbar.getRadius() / distance,
                            last.y + (y - last.y) * toolbar.getRadius() / distance);
                    chain.add(last);
                    distance = (float) Math.hypot(x - last.x, y - last.y);
                }
                // On lift, n chain points give n-1 points, each aimed at the next, and all of them
                // go into one history entry. A tap with no movement leaves a single point and adds
                // nothing.
                if (up && chain.size() > 1) {
                    List<CornerPoint> points = new ArrayList<>();
                    for (int i = 0; i + 1 < chain.size(); i++) {
                        points.add(new CornerPoint(chain.get(i).x, chain.get(i).y, chain.get(i + 1).x, chain.get(i + 1).y));
                        animator.addOverlay(points.get(i));
                    }
                    history.pushOverlays(points, false);
                }
                break;
            case 6:
                toolbar.keepInsideAt(x, y, scale());
                break;
        }
        // The brush circle shows only while a mode 3 or mode 6 stroke is in progress.
        toolbar.setCircleVisible(!up && (mode == 3 || mode == 6));
        Bitmap frame = refresh();
        // Mode 0 leaves the magnifier as it is. Other modes show it during the touch, centred on
        // the image-pixel point, and hide it on lift.
        if (mode != 0) {
            lupa.setVisibility(up ? View.INVISIBLE : View.VISIBLE);
            lupa.setFocus(x, y);
            lupa.setZoomedBitmap(frame, scale());
        }
        return true;
    }

    /**
     * One finger pans the view, two fingers pinch its zoom.
     */
    private boolean zoomAndPan(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The finger spacing when the second finger lands is the baseline for the next
                // move.
                pinchDistance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float distance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                    // zoom is multiplied by the change in spacing; for example, fingers going from
                    // 200 to 300 pixels apart at zoom 1 give 1.5. The baseline is updated on every
                    // move, so each step compares only with the one before it.
                    if (pinchDistance > 0) zoom = Math.max(1, zoom * distance / pinchDistance);
                    pinchDistance = distance;
                } else {
                    // The pan is in screen pixels, so the image follows the finger by the same
                    // amount at any zoom.
                    panX += event.getX() - lastX;
                    panY += event.getY() - lastY;
                }
                lastX = event.getX();
                lastY = event.getY();
                refresh();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The last position moves to the finger that stays down, so the next one-finger
                // move does not jump. With two fingers, the one that stays is at index 1 if index
                // 0 lifted, and at index 0 otherwise.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                break;
        }
        return true;
    }

    /**
     * A null preview hides the view.
     */
    private void showPreview(Bitmap preview) {
        previewView.setImageBitmap(preview);
        previewView.setVisibility(preview == null ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onRadiusChanged(int radius, Bitmap preview) {
        showPreview(preview);
    }

    @Override
    public void onBrushChanged(int brushSize, Bitmap preview) {
        showPreview(preview);
    }

    @Override
    public void onSpeedChanged(int speed) {
        // Only makes the preview view visible, keeping whatever bitmap it last held.
        previewView.setVisibility(View.VISIBLE);
    }

    /**
     * The new speed takes effect when the finger lifts; a playing preview restarts at it.
     */
    @Override
    public void onSpeedReleased(int newSpeed) {
        animator.setDurationMs(newSpeed);
        project.setDuration(newSpeed);
        // The animation restarts only when the panel is open, which Play does.
        if (toolbar.isPanelOpen()) animator.startAnimation();
    }

    @Override
    public void onMask() {
        refresh();
    }

    @Override
    public void onStabilize() {
        showPreview(null);
        refresh();
    }

    @Override
    public void onSequence() {
        refresh();
    }

    @Override
    public void onSelect() {
        showPreview(null);
        refresh();
    }

    @Override
    public void onZoom() {
        showPreview(null);
        refresh();
    }

    @Override
    public void onMovement() {
        showPreview(null);
        refresh();
    }

    @Override
    public void onDelete() {
        // The selected overlays are pushed before they are deleted, while the animator can still
        // list them.
        history.pushOverlays(animator.getSelectedOverlays(), false);
        animator.deleteSelectedOverlays();
        toolbar.setDeleteVisible(false);
        refresh();
    }

    @Override
    public void onPanelClosed() {
    }

    @Override
    public void onPanelOpened() {
    }

    @Override
    public void onClearMask() {
        refresh();
    }

    class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            showPreview(null);
            // Opening the panel makes onTouch ignore touches, and the tools are disabled for the
            // length of playback.
            toolbar.openPanel();
            toolbar.setToolsEnabled(false);
            animator.setFrameListener(new PageAnimator.FrameListener() {
                @Override
                public void onFrame(Bitmap frame) {
                    // Frames replace only the bitmap, so the matrix set by the last refresh stays
                    // in use.
                    imageView.setImageBitmap(frame);
                }
            });
            animator.startAnimation();
        }
    }

    class StopClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            animator.stop(JavaActivity.this);
            toolbar.setToolsEnabled(true);
            toolbar.closePanel();
            // Redraws the editing frame with the toolbar's drawing after playback ends.
            refresh();
        }
    }

    class UndoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            history.undo(toolbar);
            // The view is redrawn after each undo so the restored state is shown.
            refresh();
        }
    }

    class RedoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            history.redo(toolbar);
            refresh();
        }
    }

    /**
     * Puts the points and the mask into the project in the photo's pixels and opens the export.
     */
    class SaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            final List<CornerPoint> points = new ArrayList<>();
            animator.visitOverlays(new PageAnimator.OverlayVisitor() {
                @Override
                public void onOverlay(CornerPoint overlay) {
                    // Scales each overlay from working-image pixels to the photo's pixels by the
                    // project's scale.
                    points.add(overlay.scaled(project.getScale()));
                }
            });
            project.setCornerPoints(points);
            Bitmap mask = ToolbarController.getMaskBitmap();
            // The mask is stretched with filtering to the photo's full size, and a missing mask is
            // stored as null.
            project.setMask(mask == null ? null : Bitmap.createScaledBitmap(mask, project.getWidth(), project.getHeight(), true));
            // The duration is taken from the animator, which onSpeedReleased also updates.
            project.setDuration(animator.durationMs);
            project.save(preferences);
            Intent intent = new Intent(JavaActivity.this, SaveActivity.class);
            // The project travels as an intent extra, so Project has to be Parcelable or
            // Serializable.
            intent.putExtra(SaveActivity.EXTRA_PROJECT, project);
            startActivity(intent);
        }
    }
}
