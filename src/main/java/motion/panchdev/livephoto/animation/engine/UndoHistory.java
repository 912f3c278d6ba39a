/*
 * Records edits as snapshots grouped by step number, so that undo and redo act on whole steps.
 * Each push tags its entries with currentStep, clears the redo stack, trims old history and then
 * advances the step. undo and redo both use takeBack, which moves the newest step's entries to the
 * other stack. Along the way it toggles points in the PageAnimator singleton and swaps masks
 * through the ToolbarController. The PageAnimator must already be initialized before undo or redo
 * runs.
 */
package motion.panchdev.livephoto.animation.engine;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import motion.panchdev.livephoto.animation.geometry.CornerPoint;

//Essa classe controla o historico na animacao
public class UndoHistory {

	
	private static UndoHistory instance = null;

	private int currentStep = 0;

	private int maxHistory = 30;
    private Bitmap lastBitmap = null;

	private Stack<Snapshot> undoStack = new Stack<Snapshot>();
	private Stack<Snapshot> redoStack = new Stack<Snapshot>();

	private UndoHistory() {
		reset();
	}
	
	public static UndoHistory getInstance() {
		if(instance == null) instance = new UndoHistory();
		return instance;
	}
	
	/**
	 * Once currentStep reaches maxHistory, maxHistory rises by one and all entries of the oldest
	 * step are dropped. At step 30 with limit 30, step 0 goes and the limit becomes 31; the next
	 * push drops step 1. If the stack empties during the loop, get(0) throws and the catch ends
	 * the trim.
	 */
	private void trimHistory() {
		try {
			if(currentStep >= maxHistory) {
				maxHistory++;
				// drop every entry of the oldest step
				int step = undoStack.get(0).step;
				do {
					undoStack.remove(0);
				} while (step == undoStack.get(0).step);
            }
	   	}
		catch(Exception e) {
		}
	}

    /**
     * Also puts the step limit back to 30, which trimHistory raises over time.
     */
    public void reset() {
        currentStep = 0;
        redoStack.clear();
        undoStack.clear();
        maxHistory = 30;
    }

	/**
	 * The mask argument only goes to lastBitmap; the snapshot keeps bitmap.
	 */
	public void pushBitmap(Bitmap bitmap, Bitmap mask, boolean fromThread) {
        lastBitmap = mask;
        // The entry is pushed before currentStep advances, so it carries the step it belongs to.
        undoStack.push(new Snapshot(currentStep,bitmap, fromThread));
		redoStack.clear();
		trimHistory();
		currentStep++;
    }

	/**
	 * All points share one step, so a single undo reverts them together. An empty list still
	 * advances currentStep, and any exception is swallowed.
	 */
	public void pushOverlays(List<CornerPoint> overlays, boolean fromThread) {
        try {
            for (CornerPoint overlay : overlays)
                undoStack.push(new Snapshot(currentStep, overlay, fromThread));
            redoStack.clear();
            trimHistory();
            currentStep++;
        } catch(Exception ex) {
        }
	}
	

	public void pushOverlay(CornerPoint overlay, boolean fromThread) {
		undoStack.push(new Snapshot(currentStep, overlay, fromThread));
		redoStack.clear();
		trimHistory();
		currentStep++;
	}
	
	public void undo(ToolbarController toolbar) {
		takeBack(undoStack, redoStack, toolbar);
	}

	public void redo(ToolbarController toolbar) {
		takeBack(redoStack, undoStack, toolbar);
	}

	/**
	 * Takes back every entry of the newest step of from and keeps it on to for the other way. A
	 * point is removed if the animator holds it and put back if not; a mask entry is put back and
	 * the mask it replaces is kept instead.
	 */
	private void takeBack(Stack<Snapshot> from, Stack<Snapshot> to, ToolbarController toolbar) {
		// Nothing to take back when the stack is empty.
		if (from.isEmpty()) return;
		PageAnimator animator = PageAnimator.getInstance();
		List<CornerPoint> removed = new ArrayList<CornerPoint>();
		int step = from.peek().step;
		while (!from.isEmpty() && from.peek().step == step) {
			Snapshot snapshot = from.pop();
			if (snapshot.isBitmap) {
				// The mask in use is saved before the snapshot's mask is applied, so the reverse
				// call can restore it.
				to.push(new Snapshot(step, ToolbarController.getMaskBitmap(), snapshot.animated));
				toolbar.setMask(snapshot.bitmap);
			} else {
				to.push(snapshot);
				// Points already present are gathered and removed together after the loop; absent
				// ones are added at once.
				if (animator.containsOverlay(snapshot.overlay)) removed.add(snapshot.overlay);
				else animator.addOverlay(snapshot.overlay);
			}
		}
		if (!removed.isEmpty()) animator.removeOverlays(removed);
	}

	/**
	 * Holds either a mask bitmap or a point; isBitmap tells which constructor built it.
	 */
	public static class Snapshot {
		
		
		int step = -1;
		Bitmap bitmap;
		CornerPoint overlay;
		
		/**
		 * Carries the fromThread flag given at push time.
		 */
		boolean animated;
		boolean isBitmap = false;
		
		public Snapshot(int step, Bitmap bitmap, boolean animated) {
			this.bitmap = bitmap;
			this.animated = animated;
			this.step = step;
			this.isBitmap = true;
		}
		
		public Snapshot(int step, CornerPoint overlay, boolean animated) {
			this.step = step;
			this.overlay = overlay;
			this.animated = animated;
			this.isBitmap = false;
		}
	}
}
