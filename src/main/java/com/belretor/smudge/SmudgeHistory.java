/*
 * Records the positions of every particle of a SmudgeSurface as flat arrays and restores the
 * newest one on undo, last in first out. Each makeSnapshot pushes one entry and each undo pops
 * one, whether or not it can be applied. Undo writes straight into the surface's particles and
 * marks the surface dirty, so the next draw and bake see the change.
 */
package com.belretor.smudge;

import java.util.ArrayList;

/**
 * Smudging history: snapshots of surface's particle positions, used for undo.
 */
public class SmudgeHistory {

	private final SmudgeSurface surface;
	
	/**
	 * Snapshots in order of making, each holding x and y of every particle
	 */
	private final ArrayList<float[]> snapshots = new ArrayList<float[]>();
	
	public SmudgeHistory(SmudgeSurface surface) {
		this.surface = surface;
	}
	
	/**
	 * Remembers current particle positions
	 */
	public void makeSnapshot() {
		int count = surface.getColumns()*surface.getRows();
		// Nothing to remember before the grid is set up
		if (count == 0) {
			return;
		}
		// Interleaved layout: particle i's x sits at 2i and its y at 2i+1, so a 3 by 2 grid gives
		// 12 floats.
		float[] positions = new float[count*2];
		for(int i = 0; i < count; i++) {
			Particle p = surface.getParticle(i);
			positions[i*2] = p.x;
			positions[i*2 + 1] = p.y;
		}
		snapshots.add(positions);
	}
	
	public boolean canUndo() {
		return !snapshots.isEmpty();
	}
	
	/**
	 * Restores particle positions of the last snapshot
	 */
	public void undo() {
		// Expects canUndo to be true; with no snapshots the index is -1 and remove throws. The
		// snapshot is removed before its size is checked, so one that no longer fits is dropped
		// for good.
		float[] positions = snapshots.remove(snapshots.size() - 1);
		int count = surface.getColumns()*surface.getRows();
		// A snapshot of another grid (the grid was set up again) does not fit
		if (positions.length != count*2) {
			return;
		}
		for(int i = 0; i < count; i++) {
			Particle p = surface.getParticle(i);
			p.x = positions[i*2];
			p.y = positions[i*2 + 1];
		}
		surface.markDirty();
	}
	
	/**
	 * Forgets all snapshots
	 */
	public void reset() {
		snapshots.clear();
	}
}
