package com.belretor.smudge;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;

/**
 * Smudgable surface model that contains particle grid.
 */
public class SmudgeSurface {

	private static final String tag = "SmudgeSurface";
	
	/**
	 * The size of grid's cell
	 */
	private float horizontalStep, verticalStep;
	/**
	 * Amount of particles in x and y directions 
	 */
	private int columns, rows;
	/**
	 * Bounding frame
	 */
	private RectF frame;
	
	/**
	 * List of particles grid
	 */
	private ArrayList<Particle> particles;
	
	/**
	 * Total amount of particles (count)
	 */
	private int particlesCount;
	
	/**
	 * Marks whether image has been changed (and need to be rebaked)
	 */
	private boolean dirty;
	
	
	private static final float MOVEMENT_REDUCE = 0.8f;
	private static final float WEIGHT_REDUCE = 0.6f;
		
	
	/**
	 * Initializes particles and step sizes
	 * @param frame frame of bitmap
	 * @param proposedStep distance between grid cells
	 */
	public void setup(RectF frame,  float proposedStep) {
		this.frame = frame;
		// Columns and rows count grid points, not cells, hence the +1. For example, width 100 with
		// proposedStep 30 gives ceil(3.33) + 1 = 5 columns.
		columns = (int)Math.ceil(frame.width()/proposedStep) + 1;
		rows = (int)Math.ceil(frame.height()/proposedStep) + 1;
		particlesCount = columns*rows;
		
		// Spreads the columns evenly over the width, so the real step never exceeds proposedStep.
		// In the example above it is 100 / 4 = 25.
		horizontalStep = frame.width()/(columns-1);
		verticalStep = frame.height()/(rows-1);
		
		Log.d(tag, "Grid: "+columns+"x"+rows+" : " + particlesCount+ ", proposed step: "+proposedStep+", h-step: "+horizontalStep+", v-step"+verticalStep);
		particles = new ArrayList<Particle>(particlesCount);
		for(int y = 0; y < rows; y++) {
			for(int x = 0; x < columns; x++) {
				float posx = frame.left + horizontalStep*x;
				float posy = frame.top + verticalStep*y;
				final Particle p = new Particle(posx, posy);
				p.ensureInsideFrame(frame);
				particles.add(p);
				
				/**
				 * Lock frame particles
				 */
				if (x==0 || y == 0 || x == (columns -1) || y == (rows -1)) {
					// Border particles are locked, and smudgeStep skips them, so the grid edges
					// stay pinned to the frame.
					p.lockPosition();
				}

			}
		}
	}
	
	/**
	 * Gets grid particle at given position
	 * @param x
	 * @param y
	 * @return
	 */
	public Particle getParticle(int x, int y) {
		// Row-major index, matching the fill order in setup. Only the overall index is checked, so
		// an x past the last column reads the next row.
		return getParticle(y*columns + x);
	}
	
	/**
	 * Gets grid particle at given index
	 * @param index
	 * @return
	 */
	public Particle getParticle(int index) {
		// Returns null for any index outside 0 to particlesCount - 1.
		return index >= 0 && particlesCount > index ? particles.get(index) : null;
	}
	
	public float getHorizontalStep() {
		return horizontalStep;
	}
	
	public float getVerticalStep() {
		return verticalStep;
	}
	
	/**
	 * Gets rows amount of particle grid
	 * @return
	 */
	public int getRows() {
		return rows;
	}
	
	/**
	 * Gets columns amount of particle grid
	 * @return
	 */
	public int getColumns() {
		return columns;
	}
	
	/**
	 * Getes particle grid frame
	 * @return
	 */
	public RectF getFrame() {
		return frame;
	}

	/**
	 * Compares particle's frames
	 * @param newFrame
	 * @return
	 */
	public boolean isFrameChanged(RectF newFrame) {
		// A null frame counts as changed. Each edge tolerates a difference of 0.001 so float noise
		// does not force a new grid.
		return this.frame == null || 
				Math.abs(newFrame.left - frame.left) > 0.001f || 
				Math.abs(newFrame.right - frame.right) > 0.001f ||
				Math.abs(newFrame.top - frame.top) > 0.001f ||
				Math.abs(newFrame.bottom - frame.bottom) > 0.001f
				;
	}

	/**
	 * Gets whether image has been changed (and need to be rebaked)
	 * @return
	 */
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Marks image as changed (need to be rebaked)
	 */
	public void markDirty() {
		dirty = true;
	}
	
	/**
	 * Marks image as baked (does not need to be rebaked)
	 */
	public void markProcessed() {
		dirty = false;
	}

	/**
	 * Calculates internal movements of particles dues to smudge action
	 * @param from
	 * @param to
	 * @param radius smudge radius
	 */
	public void smudge(PointF from, PointF to, float radius) {

		PointF dir_vec = new PointF(to.x - from.x, to.y - from.y);
		PointF dir = normalize(dir_vec);
		float len = distance(from, to);
		// Splits the stroke into sub-steps of about 3 px each. For example, length 10 gives 3
		// steps of 3.33. A zero-length stroke still runs one step with zero direction.
		int steps_count = Math.max(1, (int)(len / 3.0f));
		float step_len = len / (float)steps_count;
		
		PointF fi = new PointF(from.x, from.y);
		for(int i = 0; i < steps_count; i++) {
			PointF from_i = fi;
			PointF to_i = new PointF(fi.x + dir.x*step_len, fi.y + dir.y*step_len);
			// Particles are pushed only 80% of the step, while the next sub-step starts from the
			// full step end, so the image lags behind the finger.
			PointF target_i = new PointF(fi.x + dir.x*step_len*MOVEMENT_REDUCE, fi.y + dir.y*step_len*MOVEMENT_REDUCE);
			
			smudgeStep(from_i, target_i, radius);
			
			fi = to_i;
		}
		
		// Set even when nothing moved.
		dirty = true;
	}
	
	/**
	 * Calculates internal movements of particles dues to single smudge action
	 * @param from start point of smudge
	 * @param to end point of smudge
	 * @param radius which affects the smudging intensity
	 */
	private void smudgeStep(PointF from, PointF to, float radius) {

		final PointF dv = new PointF(to.x - from.x, to.y - from.y);
		
		for(Particle p : particles) {
			
			if (p.isLocked()) {
				continue;
			}
			
			float w = 0;
			float d = p.distanceTo(from.x, from.y);
			if (d <= radius) {
				// Linear weight function. The greater weight the more particle is affected by smudging
				w = (1.0f - d/radius)*WEIGHT_REDUCE;
			}
			// Particles outside the radius get weight 0 on every step, so no earlier weight
			// carries over.
			p.setWeight(w);
			
			// Applies corresponding and scaled movement to particle
			if (w > 0) {
				p.add(dv.x*w, dv.y*w);
				
				 // Verifies that particles remain inside image frame
				p.ensureInsideFrame(frame);
			}
		}
	}
	
	private PointF normalize(PointF p) {
		PointF r;
		float l = p.length();
		// A near-zero vector yields (0, 0) instead of dividing by zero.
		if (l < 0.000001f) {
			return new PointF();
		}
		r = new PointF(p.x/l, p.y/l);
		
		return r;
	}
	
	private float distance(PointF p1, PointF p2) {
		float x = p2.x-p1.x;
		float y = p2.y-p1.y;
		return (float)Math.sqrt(x*x+y*y);
	}
}
