// Stand-in for the structure toolgun's LoadedSubLevel: a blueprint pasted as a new sub-level.
package com.enxv.aeronauticsstructuretool.blueprint.model;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

public record LoadedSubLevel(UUID blueprintId, ServerSubLevel subLevel) {
}
