// Stand-in for ComputerCraft's MonitorBlockEntityRenderer: draws a monitor's screen (the stand-in draws nothing itself).
package dan200.computercraft.client.render.monitor;

import com.mojang.blaze3d.vertex.PoseStack;
import dan200.computercraft.shared.peripheral.monitor.MonitorBlockEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;

public class MonitorBlockEntityRenderer implements BlockEntityRenderer<MonitorBlockEntity> {
    @Override
    public void render(MonitorBlockEntity monitor, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
                       int packedLight, int packedOverlay) {
    }
}
