package ace.flight.navigation;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * A flight computer's control network as one controller's terminal sees it at a game tick: every
 * linked controller with its kind, command port, capabilities, inputs, local authority and
 * settings. Unavailable when the asking controller is not reciprocally linked.
 */
public record NavigationControlNetworkSnapshot(
        BlockPos computerPos,
        BlockPos controllerPos,
        long gameTime,
        boolean available,
        String reason,
        List<Node> nodes
) {
    /**
     * A reason is required even for an available snapshot. Node fields such as settings are not
     * checked here.
     */
    public NavigationControlNetworkSnapshot {
        Objects.requireNonNull(computerPos, "computerPos");
        Objects.requireNonNull(controllerPos, "controllerPos");
        Objects.requireNonNull(reason, "reason");
        // The list is copied, so later changes to the caller's list do not show. A null list or a
        // null node throws.
        nodes = List.copyOf(nodes);
    }

    /** One controller on the network. Settings may be null for a controller that has none. */
    public record Node(
            BlockPos position,
            NavigationControllerKind kind,
            boolean commandPortEnabled,
            NavigationControllerCapabilities capabilities,
            NavigationControllerInputs inputs,
            NavigationLocalAuthoritySnapshot authority,
            @Nullable NavigationControllerSettings settings,
            long nodeIncarnation,
            long controlBasisRevision
    ) {
        public Node {
            // Storing an immutable position means a mutable BlockPos that the caller reuses cannot
            // change the node. node() compares by equals.
            position = Objects.requireNonNull(position, "position").immutable();
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(capabilities, "capabilities");
            Objects.requireNonNull(inputs, "inputs");
            Objects.requireNonNull(authority, "authority");
        }
    }

    public static NavigationControlNetworkSnapshot unavailable(BlockPos computerPos, BlockPos controllerPos,
                                                               long gameTime, String reason) {
        // An unavailable snapshot has no nodes, so node and controller always return null.
        return new NavigationControlNetworkSnapshot(computerPos, controllerPos, gameTime, false, reason, List.of());
    }

    /** The node at the position, or null. */
    @Nullable
    public Node node(BlockPos position) {
        // This is a linear scan. If two nodes share a position, the first one wins.
        for (Node node : nodes) {
            if (node.position().equals(position)) {
                return node;
            }
        }
        return null;
    }

    /** The node of the controller this snapshot was built for, or null. */
    @Nullable
    public Node controller() {
        return node(controllerPos);
    }
}
