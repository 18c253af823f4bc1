// Stand-in for Sable's SubLevelPhysicsSystem: steps the sub-levels of a level: each server tick, four substeps in
// which the block-entity actors push their bodies and the bodies move under the impulses, gravity and drag.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.platform.SableEventPublishPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.joml.Vector3d;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class SubLevelPhysicsSystem {
    /** The physics settings of the level. */
    public static class Config {
        public Vector3d gravity = new Vector3d(0, -9.81, 0);
        /** Linear and angular drag, per second. */
        public double universalDrag = 0.0;
        public int substepsPerTick = 4;
    }

    private final Config config = new Config();
    private final Map<ServerSubLevel, RigidBodyHandle> handles = new IdentityHashMap<>();
    private final FixedJoints joints = new FixedJoints();

    public Config getConfig() {
        return config;
    }

    public void add(ServerSubLevel subLevel) {
        handles.put(subLevel, new RigidBodyHandle(subLevel));
    }

    public RigidBodyHandle getPhysicsHandle(ServerSubLevel subLevel) {
        return handles.get(subLevel);
    }

    /** The fixed joints between the bodies. */
    public FixedJoints getJoints() {
        return joints;
    }

    /** One server tick of physics: where the bodies are drawn is kept, then the substeps run. */
    public void tick(ServerSubLevelContainer container) {
        for (ServerSubLevel body : container.getAllSubLevels()) {
            body.renderPose().set(body.logicalPose());
        }
        for (int step = 0; step < config.substepsPerTick; step++) {
            tickPipelinePhysics(container);
        }
    }

    /** One substep: the bodies are weighed, their actors push them, then (after the pre-physics event) they move. */
    public void tickPipelinePhysics(ServerSubLevelContainer container) {
        for (ServerSubLevel body : container.getAllSubLevels()) {
            body.updateMass();
        }
        double dt = 0.05 / config.substepsPerTick;
        for (ServerSubLevel body : container.getAllSubLevels()) {
            if (body.isRemoved()) {
                handles.remove(body);
            }
        }
        List<ServerSubLevel> bodies = container.getAllSubLevels();
        for (ServerSubLevel body : bodies) {
            if (!body.isRemoved()) {
                for (BlockEntitySubLevelActor actor : body.getPlot().getBlockEntityActors()) {
                    actor.sable$physicsTick(body, getPhysicsHandle(body), dt);
                }
            }
        }
        // then the physics engine steps the bodies
        SableEventPublishPlatform.prePhysicsTick(this, dt);
        for (ServerSubLevel body : bodies) {
            if (!body.isRemoved()) {
                getPhysicsHandle(body).integrate(config.gravity, config.universalDrag, dt);
            }
        }
        // bodies joined by fixed joints then move as one
        joints.couple(this);
    }
}
