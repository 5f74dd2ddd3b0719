/*
 * Holds one grid point's position, which callers move with add, read and write directly through x
 * and y, and pull back into a frame whose top is its lower edge.
 */
package com.belretor.smudge;

import android.graphics.RectF;

/**
 * A point of the smudge grid. Its position moves with smudging unless it is locked.
 */
public class Particle {

	/**
	 * Position in surface coordinates (origin at bottom left)
	 */
	public float x, y;
	
	/**
	 * Locked particles keep their position
	 */
	private boolean locked;
	
	/**
	 * How strongly the last smudge step affected the particle
	 */
	private float weight;
	
	public Particle(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Moves the particle back inside the frame when it is outside
	 * @param frame
	 */
	public void ensureInsideFrame(RectF frame) {
		// Clamps each axis on its own, e.g. x = -5 in a frame from 0 to 100 becomes 0; this needs
		// top not above bottom, which holds for frames whose top is the lower edge.
		x = Math.max(frame.left, Math.min(frame.right, x));
		y = Math.max(frame.top, Math.min(frame.bottom, y));
	}
	
	/**
	 * Locks the particle in its current position
	 */
	public void lockPosition() {
		locked = true;
	}
	
	public boolean isLocked() {
		return locked;
	}
	
	/**
	 * Gets distance from particle to given point
	 * @param px
	 * @param py
	 * @return
	 */
	public float distanceTo(float px, float py) {
		float dx = px - x;
		float dy = py - y;
		// Plain Euclidean distance, taken in double and narrowed to float, e.g. from (0, 0) to (3,
		// 4) it is 5.
		return (float)Math.sqrt(dx*dx + dy*dy);
	}
	
	public void setWeight(float weight) {
		this.weight = weight;
	}
	
	/**
	 * Moves the particle by given vector
	 * @param dx
	 * @param dy
	 */
	public void add(float dx, float dy) {
		x += dx;
		y += dy;
	}
}
