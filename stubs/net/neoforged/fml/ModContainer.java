// Stand-in for FML's mod container: loads the mod's config files, posts their events and watches them.
package net.neoforged.fml;

import java.nio.file.Path;

import com.electronwill.nightconfig.core.file.FileWatcher;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
  private final IEventBus modEventBus;

  /**
   * Unlike FML's abstract ModContainer, this is built from the event bus alone.
   */
  public ModContainer(IEventBus modEventBus) {
    this.modEventBus = modEventBus;
  }

  public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
    final ModConfig config = new ModConfig(type, spec);
    final Path file = FMLPaths.CONFIGDIR.get().resolve(fileName);
    spec.load(file, false);
    modEventBus.post(new ModConfigEvent.Loading(config));
    FileWatcher.defaultInstance().addWatchFuture(file, () -> {
      if(spec.load(file, true)) modEventBus.post(new ModConfigEvent.Reloading(config));
    }).join();
  }
}
