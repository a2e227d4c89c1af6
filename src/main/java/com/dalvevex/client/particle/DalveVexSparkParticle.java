/*
 * Draws a short-lived glowing spark that applies its own drag and gravity each tick, keeps full
 * opacity for most of its life and then fades to nothing, while a sine flicker scales both its
 * alpha and its quad size. Provider builds each instance from a sprite set, and configure() can
 * then replace the default lifetime, size, alpha, colour and flicker strength. A static counter
 * goes up in the constructor and down once per particle in remove(), so other code can read how
 * many sparks are live.
 */
package com.dalvevex.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public final class DalveVexSparkParticle extends SingleQuadParticle {
	static final double DRAG = 0.986;
	static final double GRAVITY = 0.04;
	/**
	 * Raised by every constructor call and lowered at most once per particle in remove(), never
	 * going below zero; clearActiveCount() resets it without touching live particles.
	 */
	private static int activeCount;

	private final SpriteSet spriteSet;
	private float baseSize = 0.055f;
	private float baseAlpha = 0.95f;
	private float sparkleStrength = 1f;
	private final float sparklePhase;
	private final float sparkleFrequency;
	/**
	 * Lets remove() lower activeCount only on its first call, so a particle removed twice is not
	 * subtracted twice.
	 */
	private boolean counted = true;

	private DalveVexSparkParticle(ClientLevel level, double x, double y, double z, double vx, double vy, double vz, SpriteSet sprites) {
		super(level, x, y, z, sprites.first());
		this.xd = vx;
		this.yd = vy;
		this.zd = vz;
		this.spriteSet = sprites;
		this.sparklePhase = random.nextFloat() * Mth.TWO_PI;
		// Gives each spark its own flicker rate in the range 0.7 to 1.55 radians per tick, so
		// sparks spawned together do not pulse in step.
		this.sparkleFrequency = 0.7f + random.nextFloat() * 0.85f;
		// Drag and gravity are applied manually in tick()
		this.friction = 1f;
		this.gravity = 0f;
		// With physics off, move() does not collide with blocks, so sparks fly through terrain.
		this.hasPhysics = false;
		this.lifetime = 48;
		this.quadSize = baseSize;
		this.alpha = baseAlpha;
		setSprite(sprites.get(random));
		activeCount++;
	}

	/**
	 * Overrides the constructor defaults after spawning: values are clamped, and color is read as
	 * 0xRRGGBB, with bits above 24 ignored. For example, 0xFF8000 gives r = 1, g ≈ 0.502, b = 0,
	 * and sparkleAmount 100 gives a strength of 1.
	 */
	public void configure(int durationTicks, float size, float alpha, int color, int sparkleAmount) {
		this.lifetime = Mth.clamp(durationTicks, 5, 140);
		this.baseSize = Mth.clamp(size, 0.025f, 0.13f);
		this.baseAlpha = Mth.clamp(alpha, 0.15f, 1f);
		this.sparkleStrength = sparkleAmount / 100f;
		this.rCol = ((color >>> 16) & 255) / 255f;
		this.gCol = ((color >>> 8) & 255) / 255f;
		this.bCol = (color & 255) / 255f;
		this.quadSize = baseSize;
		this.alpha = baseAlpha;
		setSpriteFromAge(spriteSet);
	}

	public static int getActiveCount() {
		return activeCount;
	}

	public static void clearActiveCount() {
		activeCount = 0;
	}

	@Override
	public void tick() {
		xo = x;
		yo = y;
		zo = z;

		// Age is compared before it is incremented, so a lifetime of 48 gives 48 moving ticks, and
		// on the last one progress reaches exactly 1.
		if (age++ >= lifetime) {
			remove();
			return;
		}

		move(xd, yd, zd);
		xd *= DRAG;
		zd *= DRAG;
		// Gravity is subtracted after drag, so it is not damped on the tick it is added.
		yd = yd * DRAG - GRAVITY;
		setSpriteFromAge(spriteSet);

		// Full opacity, then a short dip, then a smooth fade-out to zero
		float progress = (float)age / lifetime;
		float fade;
		if (progress <= 0.65f) {
			fade = 1f;
		} else if (progress <= 0.80f) {
			// For example, progress 0.725 is halfway through this band, so fade is 0.91.
			fade = Mth.lerp((progress - 0.65f) / 0.15f, 1f, 0.82f);
		} else {
			// For example, at progress 0.9 the input is 0.5, smoothstep gives 0.5, and fade is
			// 0.41.
			fade = 0.82f * (1f - (float)smoothstep(Mth.clamp((progress - 0.80f) / 0.20f, 0f, 1f)));
		}

		float sparkle = 1f;
		if (sparkleStrength > 0f) {
			float wave = 0.5f + 0.5f * Mth.sin(age * sparkleFrequency + sparklePhase);
			// The flicker depth is capped at 0.56, which is reached once sparkleStrength is 2 or
			// more.
			float amount = Mth.clamp(sparkleStrength * 0.28f, 0f, 0.56f);
			// With strength 1 the amount is 0.28, so sparkle stays between 0.874 and 1, and
			// quadSize stays between about 1.08 and 1.12 times baseSize.
			sparkle = Mth.lerp(amount, 1f, 0.55f + wave * 0.45f);
		}

		alpha = baseAlpha * fade * sparkle;
		quadSize = baseSize * (0.82f + sparkle * 0.3f);
	}

	@Override
	protected Layer getLayer() {
		return Layer.TRANSLUCENT;
	}

	@Override
	protected int getLightCoords(float partialTick) {
		// Always returns maximum packed light, so sparks ignore world lighting.
		return 0xF000F0;
	}

	@Override
	public void remove() {
		if (counted) {
			activeCount = Math.max(0, activeCount - 1);
			counted = false;
		}
		super.remove();
	}

	/**
	 * Cubic ease for input in 0..1: 0 maps to 0, 1 maps to 1, and the slope is zero at both ends.
	 */
	private static double smoothstep(double value) {
		return value * value * (3.0 - 2.0 * value);
	}

	public static final class Provider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet spriteSet;

		public Provider(SpriteSet spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
		public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double vx, double vy, double vz, RandomSource random) {
			return new DalveVexSparkParticle(level, x, y, z, vx, vy, vz, spriteSet);
		}
	}
}
