// Stand-in for AE2's CableBusBlock: the block that holds cables (and their parts).
package appeng.block.networking;

import appeng.block.AEBaseEntityBlock;
import appeng.blockentity.networking.CableBusBlockEntity;

public class CableBusBlock extends AEBaseEntityBlock<CableBusBlockEntity> {
    public CableBusBlock(Properties properties) {
        super(properties);
    }
}
