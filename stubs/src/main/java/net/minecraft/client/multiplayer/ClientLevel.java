// Stand-in for Minecraft's ClientLevel: the client's copy of the level.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.List;

public class ClientLevel extends Level {
    /** The particles added, oldest first; nothing draws them. */
    private final List<Particle> particles = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof AbstractClientPlayer p) {
                out.add(p);
            }
        }
        return out;
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        particles.add(new Particle(particle, x, y, z, xSpeed, ySpeed, zSpeed));
    }

    public void setDayTime(long time) {
        dayTime = time;
    }

    /** The block entities of the client's loaded chunks. */
    public java.util.Collection<net.minecraft.world.level.block.entity.BlockEntity> getBlockEntities() {
        return blockEntities.values();
    }

    public List<Particle> getParticles() {
        return particles;
    }

    /** One client tick: the block entities with a client ticker, then the entities. */
    public void tick() {
        gameTime++;
        // The day time advances on every tick in this stub, while the game's client level advances
        // it only when the daylight cycle game rule is on.
        dayTime++;
        // This stub asks the block for its ticker anew on each tick, where the game keeps the
        // ticker made when the block entity was added to its chunk.
        for (net.minecraft.world.level.block.entity.BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (!be.isRemoved() && be.getBlockState().getBlock() instanceof net.minecraft.world.level.block.EntityBlock block) {
                tickBlockEntity(block, be);
            }
        }
        for (Entity entity : new ArrayList<>(entities)) {
            entity.tick();
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends net.minecraft.world.level.block.entity.BlockEntity> void tickBlockEntity(
            net.minecraft.world.level.block.EntityBlock block, T be) {
        net.minecraft.world.level.block.entity.BlockEntityTicker<T> ticker = block.getTicker(this, be.getBlockState(),
                (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
        if (ticker != null) {
            ticker.tick(this, be.getBlockPos(), be.getBlockState(), be);
        }
    }

    public record Particle(ParticleOptions type, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }
}
