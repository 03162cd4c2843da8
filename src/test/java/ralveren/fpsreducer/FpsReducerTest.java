/*
 * Starts the mod through the stub loader in a fresh temporary game folder and checks the config
 * files it writes and the values it loads. It covers defaults with comments, correction of bad
 * values, moving an old file, live reloads and their logging, saving edited fields, and choosing
 * the player config. JUnit builds a new instance per test, so each test gets its own gameDir, but
 * Config's static fields carry over between start calls.
 */
package ralveren.fpsreducer;

import static org.junit.jupiter.api.Assertions.*;

import ralveren.fpsreducer.config.Config;
import ralveren.fpsreducer.config.PlayerConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

class FpsReducerTest {

  private static final String PLAYER_UUID = "0f8fad5b-d9cb-469f-a165-70867728950e";
  private static final String GLOBAL = "fpsreducer-client.toml";
  /**
   * The test expects the player file to be named by the MD5 hex of the UUID string.
   */
  private static final String PLAYER = "player-" + DigestUtils.md5Hex(PLAYER_UUID) + ".toml";

  static {
    // Runs once when the class loads, so the stub's Minecraft instance and its player exist before
    // any start call.
    new Minecraft(new User(UUID.fromString(PLAYER_UUID)));
  }

  // Kept until target/ is cleaned: no watched file is deleted.
  private final Path gameDir = Files.createTempDirectory(Files.createDirectories(Path.of("target/games")), "game");

  FpsReducerTest() throws IOException {
  }

  private void start() {
    // gameDir is static, so it is set before the mod is built; both config files then resolve into
    // this test's folder.
    FMLPaths.gameDir = gameDir;
    final IEventBus modEventBus = BusBuilder.builder().build();
    new FpsReducer(modEventBus, new ModContainer(modEventBus));
  }

  private Path file(String name) {
    return gameDir.resolve("config/fpsreducer/" + name);
  }

  private void write(String name, String text) throws IOException {
    Files.createDirectories(file(name).getParent());
    Files.writeString(file(name), text);
  }

  private void replace(String name, String from, String to) throws IOException {
    write(name, Files.readString(file(name)).replace(from, to));
  }

  /**
   * Polls at most 200 times, 50 ms apart (about 10 seconds), then asserts, so a change that never
   * comes fails instead of hanging.
   */
  private static void await(BooleanSupplier done) throws InterruptedException {
    for(int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(done.getAsBoolean());
  }

  @Test
  void newGameFolderGetsEverySettingWithItsComment() throws IOException {
    start();
    final List<String> lines = Files.readAllLines(file(GLOBAL));
    // These counts cover the whole global file; adding or removing any setting or comment changes
    // them.
    assertEquals(45, lines.stream().filter(line -> line.contains(" = ")).count());
    assertEquals(49, lines.stream().filter(line -> line.trim().startsWith("#")).count());
    assertTrue(lines.contains("\thudReductionColor = \"00f000\""));
  }

  @Test
  void badValuesGetTheirDefaultsAndIdleFpsOneNeedsAllowOneFps() throws IOException {
    // idleFps = 1 is in range but needs allowOneFps. waitingTime = 0 is below its minimum of 1, so
    // it gets 60. "zz" is not hex, so hudReductionColor keeps its default, loaded with a 0xff top
    // byte.
    write(GLOBAL, "[general]\nidleFps = 1\nwaitingTime = 0\n[extra]\nhudColor = \"ff0000\"\nhudReductionColor = \"zz\"\n");
    start();
    assertEquals(0xffff0000, Config.GLOBAL.hudColor);
    assertEquals(0xff00f000, Config.GLOBAL.hudReductionColor);
    assertEquals(2, Config.GLOBAL.idleFps);
    assertEquals(60, Config.GLOBAL.waitingTime);

    write(GLOBAL, "[general]\nidleFps = 1\n[extra]\nallowOneFps = true\n");
    start();
    assertEquals(1, Config.GLOBAL.idleFps);
  }

  @Test
  void oldFileMovesOrIsKeptAsBackup() throws IOException {
    final Path oldFile = gameDir.resolve("config/" + GLOBAL);
    Files.createDirectories(oldFile.getParent());
    Files.writeString(oldFile, "[general]\nidleFps = 7\n");
    start();
    assertFalse(Files.exists(oldFile));
    assertEquals(7, Config.GLOBAL.idleFps);

    // The first start moved the old file into config/fpsreducer. With that file present, a second
    // old file is not read: it is kept as oldConfig.bak, and idleFps stays 7.
    Files.writeString(oldFile, "[general]\nidleFps = 8\n");
    start();
    assertEquals("[general]\nidleFps = 8\n", Files.readString(file("oldConfig.bak")));
    assertEquals(7, Config.GLOBAL.idleFps);
  }

  @Test
  void editsWhileRunningAreReReadAndLoggedOnlyWithDebugLog() throws Exception {
    write(GLOBAL, "[debug]\ndebugLog = true\n");
    write(PLAYER, "[player]\nusePlayerConfig = true\n");
    final ByteArrayOutputStream log = new ByteArrayOutputStream();
    final PrintStream systemErr = System.err;
    // The log output is expected on System.err, so it is captured there.
    System.setErr(new PrintStream(log, true));
    try {
      start();
      replace(GLOBAL, "idleFps = 10", "idleFps = 20");
      replace(PLAYER, "noActFps = 30", "noActFps = 40");
      await(() -> log.toString().contains("Global config file got changed") && log.toString().contains("Player config file got changed"));
      assertTrue(log.toString().contains("Global config file loaded."));
      assertEquals(20, Config.GLOBAL.idleFps);
      assertEquals(40, Config.PLAYER.noActFps);

      // Once debugLog is off, the buffer is cleared and one more change is awaited; the final
      // check needs that reload to log nothing.
      replace(GLOBAL, "debugLog = true", "debugLog = false");
      await(() -> !Config.GLOBAL.debugLog);
      log.reset();
      replace(GLOBAL, "idleFps = 20", "idleFps = 30");
      await(() -> Config.GLOBAL.idleFps == 30);
    }
    finally {
      System.setErr(systemErr);
    }
    assertEquals("", log.toString());
  }

  @Test
  void writeToConfigDataSavesChangedValues() throws IOException {
    start();
    // 0xff123456 must be written as "123456", so only the low 24 bits reach the file.
    Config.GLOBAL.hudColor = 0xff123456;
    Config.GLOBAL.hudPos[8].y = 5;
    Config.GLOBAL.writeToConfigData();
    final String text = Files.readString(file(GLOBAL));
    assertTrue(text.contains("hudColor = \"123456\"") && text.contains("hudPosY8 = 5"));
  }

  @Test
  void playerFileIsMadeFromGlobalAndInForceWhenChosen() throws IOException {
    write(GLOBAL, "[general]\nidleFps = 15\n");
    start();
    assertFalse(Files.exists(file(PLAYER)));
    PlayerConfig.generateConfig();
    assertTrue(Files.readString(file(PLAYER)).contains("idleFps = 15"));
    // The generated file has usePlayerConfig = false, so the global config stays current until
    // that line changes and the mod starts again.
    assertSame(Config.GLOBAL, Config.CURRENT);

    replace(PLAYER, "usePlayerConfig = false", "usePlayerConfig = true");
    start();
    assertSame(Config.PLAYER, Config.CURRENT);

    // allowPlayerConfig = false in the global file overrides the player's own choice.
    replace(GLOBAL, "allowPlayerConfig = true", "allowPlayerConfig = false");
    start();
    assertSame(Config.GLOBAL, Config.CURRENT);
  }
}
