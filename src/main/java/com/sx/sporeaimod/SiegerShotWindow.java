package com.sx.sporeaimod;

/**
 * Groups the projectiles one calamity fires into shots. A projectile observed within
 * {@value #VOLLEY_TICKS} ticks of the first projectile of the current volley belongs to that
 * volley; a later one starts a new shot. A shot not played within {@value #FRESH_TICKS} ticks of
 * its first projectile is dropped.
 */
public final class SiegerShotWindow {
    private static final long VOLLEY_TICKS = 5L;
    private static final long FRESH_TICKS = 10L;

    private boolean pending;
    private boolean started;
    private long volleyTick;

    /** Records a projectile seen at the given level tick. */
    public void observe(long tick) {
        if (!started || tick - volleyTick > VOLLEY_TICKS || tick < volleyTick) {
            started = true;
            pending = true;
            volleyTick = tick;
        }
    }

    /**
     * True once per pending shot, while it is still fresh and the shooter is alive and able to
     * shoot. Called every frame: a true result clears the shot, and so does a dead shooter, a
     * shooter that cannot shoot or a stale shot (those return false).
     */
    public boolean consume(long now, boolean canShoot, boolean alive) {
        if (!pending) return false;
        pending = false;
        return alive && canShoot && now - volleyTick <= FRESH_TICKS;
    }
}
