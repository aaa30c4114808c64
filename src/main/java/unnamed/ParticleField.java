/*
 * Keeps a pool of 30 Spark objects on a 240x320 area, where life -1 marks a free slot. Every fifth
 * update call tries up to 30 spawns into free slots, at x or y positions snapped to multiples of
 * 10. Each update steps the live sparks, and render draws them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ParticleField {

	Spark particles[];
	int tick;

	public ParticleField() {
		particles = new Spark[30];
		for (int i = 0; i < particles.length; i++) {
			if (particles[i] == null)
				particles[i] = new Spark();
			particles[i].life = -1;
		}
	}

	/**
	 * Returns the first slot whose life is -1, or -1 when none is free or the scan throws.
	 */
	private int findFreeSlot() {
		try {
			for (int i = 0; i < particles.length; i++)
				if (particles[i].life == -1)
					return i;
			return -1;
		} catch (Exception exception) {
			System.out.println((new StringBuffer(
					"getEnable: ")).append(exception).toString());
		}
		return -1;
	}

	private void spawnParticles() {
		for (int i = 0; i < 30; i++) {
			int slot;
			if ((slot = findFreeSlot()) == -1)
				continue;
			// spawn either along the top edge or along the right edge
			if (Math.abs(DrawUtil.random()) % 100 > 50)
				particles[slot].spawn(Math.abs(DrawUtil.random()) % 240 / 10 * 10, 0);
			else
				particles[slot].spawn(239, Math.abs(DrawUtil.random()) % 320 / 10 * 10);

		}

	}

	public final void update() {
		tick++;
		if (tick >= 5) {
			spawnParticles();
			tick = 0;
		}
		for (int i = 0; i < particles.length; i++)
			if (particles[i].life != -1)
				particles[i].step();
	}

	public final void render(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		for (int i = 0; i < particles.length; i++)
			if (particles[i].life != -1)
				particles[i].draw(graphics);

	}
}
