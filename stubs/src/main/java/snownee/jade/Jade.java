// Stand-in for Jade's mod: at setup it loads the @WailaPlugin classes of every mod and keeps the energy providers they
// register; the energy bars its overlay shows for the block a player looks at can be read back.
package snownee.jade;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforgespi.language.ModFileScanData;
import org.objectweb.asm.Type;
import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.view.ClientViewGroup;
import snownee.jade.api.view.EnergyView;
import snownee.jade.api.view.IClientExtensionProvider;
import snownee.jade.api.view.IServerExtensionProvider;
import snownee.jade.api.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Mod("jade")
public class Jade {
    private static final List<IWailaPlugin> PLUGINS = new ArrayList<>();
    private static final Map<Class<? extends Block>, List<IServerExtensionProvider<CompoundTag>>> ENERGY = new LinkedHashMap<>();
    private static final List<IClientExtensionProvider<CompoundTag, EnergyView>> ENERGY_CLIENT = new ArrayList<>();

    public Jade(IEventBus modBus) {
        modBus.addListener(FMLCommonSetupEvent.class, event -> {
            loadPlugins();
            IWailaCommonRegistration common = (provider, blockClass) -> ENERGY.computeIfAbsent(blockClass, k -> new ArrayList<>()).add(provider);
            PLUGINS.forEach(plugin -> plugin.register(common));
        });
        modBus.addListener(FMLClientSetupEvent.class, event -> {
            IWailaClientRegistration client = ENERGY_CLIENT::add;
            PLUGINS.forEach(plugin -> plugin.registerClient(client));
        });
    }

    private static void loadPlugins() {
        Type annotation = Type.getType(WailaPlugin.class);
        for (ModFileScanData data : ModList.get().getAllScanData()) {
            for (ModFileScanData.AnnotationData found : data.getAnnotations()) {
                Object required = found.annotationData().get("value");
                if (found.annotationType().equals(annotation) && (required == null || "".equals(required) || ModList.get().isLoaded((String) required))) {
                    try {
                        PLUGINS.add((IWailaPlugin) Class.forName(found.clazz().getClassName()).getConstructor().newInstance());
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Cannot load Jade plugin " + found.clazz().getClassName(), e);
                    }
                }
            }
        }
    }

    /** The energy bars shown for the block the player looks at (within 5 blocks): the server providers registered for
     *  its block's class build the data, the client providers turn it into bars. */
    public static List<EnergyView> energyViews(Player player) {
        HitResult hit = player.pick(5, 1, false);
        if (hit.getType() != HitResult.Type.BLOCK) {
            return List.of();
        }
        BlockAccessor accessor = accessor(player, (BlockHitResult) hit);
        List<ViewGroup<CompoundTag>> groups = new ArrayList<>();
        ENERGY.forEach((blockClass, providers) -> {
            if (blockClass.isInstance(accessor.getBlock())) {
                // The server providers run right here with the client's accessor, while Jade runs
                // them on the server and sends their data to the client.
                providers.forEach(provider -> groups.addAll(provider.getGroups(accessor)));
            }
        });
        List<EnergyView> views = new ArrayList<>();
        for (IClientExtensionProvider<CompoundTag, EnergyView> provider : ENERGY_CLIENT) {
            for (ClientViewGroup<EnergyView> group : provider.getClientGroups(accessor, groups)) {
                views.addAll(group.views);
            }
        }
        return views;
    }

    private static BlockAccessor accessor(Player player, BlockHitResult hit) {
        return new BlockAccessor() {
            @Override
            public Block getBlock() {
                return player.level().getBlockState(hit.getBlockPos()).getBlock();
            }

            @Override
            public BlockEntity getBlockEntity() {
                return player.level().getBlockEntity(hit.getBlockPos());
            }
        };
    }
}
