// Stand-in for Synaxis's ConstraintKey: names one declared constraint by the service that made it and an id of its own.
package com.verr1.synaxis.foundation.physics.constraint;

import java.util.UUID;

public record ConstraintKey(String service, UUID id) {
}
