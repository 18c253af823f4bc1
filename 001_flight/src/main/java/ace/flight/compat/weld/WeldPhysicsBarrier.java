/*
 * Runs the per-tick physics pass for welded flight structures in one sub-level container. First it
 * calls stop on the engines the previous pass commanded. It then scans every live body's block
 * entities to collect flight control computers and to cut engine links whose owner no longer fits.
 * Each computer runs welded or standalone physics with one substep's dt, and the commanded engines
 * and managed computers are stored per container. validateSailOutputs later consumes the stored
 * computers, so it is meant to follow prepare for the same container.
 */
package ace.flight.compat.weld;

import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.physics.OutputSyncBatch;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class WeldPhysicsBarrier {
	/**
	 * Engines commanded by the latest pass for each container. Weak keys and weak references keep
	 * neither containers nor block entities reachable, and the map is only touched under its own
	 * lock.
	 */
	private static final Map<ServerSubLevelContainer, List<WeakReference<BlockEntity>>> PREVIOUS = new WeakHashMap<>();
	/**
	 * Computers whose welded engines were managed in the latest pass. validateSailOutputs takes
	 * this list and removes it, so it is read once per pass.
	 */
	private static final Map<ServerSubLevelContainer, List<WeakReference<FlightControlComputerBlockEntity>>>
			SAIL_OWNERS = new WeakHashMap<>();

	private WeldPhysicsBarrier() {
	}

	private record Computer(FlightControlComputerBlockEntity entity, ServerSubLevel body) {
	}

	public static void prepare(ServerSubLevelContainer container, SubLevelPhysicsSystem system) {
		// The batch is closed by try-with-resources even if the pass throws.
		try (var syncBatch = OutputSyncBatch.begin()) {
			prepareAndAllocate(container, system);
		}
	}

	private static void prepareAndAllocate(ServerSubLevelContainer container,
			SubLevelPhysicsSystem system) {
		List<WeakReference<BlockEntity>> previous;
		synchronized (PREVIOUS) {
			// Removing the entry means each list is handled once. If the pass throws before the
			// final put, the next pass finds nothing to stop.
			previous = PREVIOUS.remove(container);
		}
		if (previous != null) {
			for (var ref : previous) {
				var be = ref.get();
				if (be != null && !be.isRemoved())
					WeldedEngineLinks.stop(be);
			}
		}

		var computers = new ArrayList<Computer>();
		for (var body : container.getAllSubLevels()) {
			if (body.isRemoved())
				continue;
			for (var actor : body.getPlot().getBlockEntityActors()) {
				if (actor instanceof FlightControlComputerBlockEntity cc && !cc.isRemoved())
					computers.add(new Computer(cc, body));
				if (actor instanceof BlockEntity be) {
					var ownerPos = WeldedEngineLinks.owner(be);
					if (ownerPos != null) {
						// Stop linked engines whose owner is gone or is a computer on another body
						var owner = container.getLevel().getBlockEntity(ownerPos);
						// && binds tighter than ||, so stop happens when the owner block entity is
						// missing, or when it is a computer on a different body. An owner of any
						// other type keeps its link.
						if (owner == null
								|| owner instanceof FlightControlComputerBlockEntity
								&& WeldedEngineLinks.bodyAt(container, ownerPos) != body)
							WeldedEngineLinks.stop(be);
					}
				}
			}
		}
		// Every computer prepares before any physics runs, so managed() is settled before the
		// SAIL_OWNERS filter and the loop below read it.
		for (var cc : computers)
			cc.entity.weldedEngines().prepare(cc.body, container, system);
		synchronized (SAIL_OWNERS) {
			SAIL_OWNERS.put(container,
					computers.stream()
							.filter(cc -> cc.entity.weldedEngines().managed())
							.map(cc -> new WeakReference<>(cc.entity))
							.toList());
		}

		var commanded = new ArrayList<WeakReference<BlockEntity>>();
		// 0.05 is one tick in seconds; with substepsPerTick 4, dt = 0.05 / 4 = 0.0125.
		double dt = 0.05 / system.getConfig().substepsPerTick;
		for (var cc : computers) {
			if (!cc.entity.weldedEngines().managed()) {
				cc.entity.runOwnPhysics(cc.body, system.getPhysicsHandle(cc.body), dt);
				cc.entity.weldedEngines().publishDiagnostics();
				continue;
			}
			try {
				cc.entity.runWeldedPhysics(cc.body, system.getPhysicsHandle(cc.body), dt);
			} finally {
				cc.entity.weldedEngines().publishDiagnostics();
			}
			// Only managed computers contribute engines, so only those are stopped at the start of
			// the next pass.
			for (var engine : cc.entity.weldedEngines().engines())
				commanded.add(new WeakReference<>(engine.entity()));
		}
		synchronized (PREVIOUS) {
			PREVIOUS.put(container, List.copyOf(commanded));
		}
	}

	public static void validateSailOutputs(ServerSubLevelContainer container) {
		List<WeakReference<FlightControlComputerBlockEntity>> owners;
		synchronized (SAIL_OWNERS) {
			owners = SAIL_OWNERS.remove(container);
		}
		if (owners == null)
			return;
		for (var reference : owners) {
			var computer = reference.get();
			// The result of validForOutput is not used here; computers already collected are
			// skipped.
			if (computer != null)
				computer.weldedEngines().validForOutput();
		}
	}
}
