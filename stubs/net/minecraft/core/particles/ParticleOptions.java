// Stand-in for Minecraft's particle options (particles are accepted and ignored).
package net.minecraft.core.particles;

public interface ParticleOptions {
}
