// Stand-in for Minecraft's start: --uuid <uuid> --gameDir <folder>. Starts the mod as the loader does
// and runs until a line is entered or its input ends.
package net.minecraft.client.main;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import ralveren.fpsreducer.FpsReducer;

public class Main {
  public static void main(String[] args) throws IOException {
    final List<String> argList = List.of(args);
    final int gameDirIndex = argList.indexOf("--gameDir");
    FMLPaths.gameDir = Path.of(gameDirIndex < 0 ? "." : args[gameDirIndex + 1]);
    new Minecraft(new User(UUID.fromString(args[argList.indexOf("--uuid") + 1])));
    final IEventBus modEventBus = BusBuilder.builder().build();
    new FpsReducer(modEventBus, new ModContainer(modEventBus));
    System.in.read();
  }
}
