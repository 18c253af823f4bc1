// Stand-in for Create's IControlContraption: the block entity (a bearing, piston, ...) that drives a contraption.
package com.simibubi.create.content.contraptions;

public interface IControlContraption {
    boolean isAttachedTo(AbstractContraptionEntity contraption);
}
