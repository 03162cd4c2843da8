/*
 * Registers the global config file and then the player config file when the loader builds the mod
 * with its event bus and container.
 */
package ralveren.fpsreducer;

import ralveren.fpsreducer.config.GlobalConfig;
import ralveren.fpsreducer.config.PlayerConfig;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod("fpsreducer")
public class FpsReducer {

  public FpsReducer(IEventBus modEventBus, ModContainer modContainer) {
    GlobalConfig.registerConfig(modEventBus, modContainer);
    PlayerConfig.registerConfig(modEventBus, modContainer);
  }
}
