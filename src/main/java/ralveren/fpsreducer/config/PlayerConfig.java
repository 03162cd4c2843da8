/*
 * Manages an optional per-player settings file that shares its common options with the global
 * config and adds a `usePlayerConfig` switch. The file name comes from an MD5 hash of the current
 * user's profile id. `registerConfig` registers the spec only if that file already exists.
 * Otherwise it keeps the mod container so that `generateConfig` can create the file later and fill
 * it from `Config.GLOBAL`. The load and reload handlers follow the same flow as the global config,
 * guarded by the same `disableOnFileChangeEvent` flag.
 */
package ralveren.fpsreducer.config;

import ralveren.fpsreducer.util.Logger;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.tuple.Pair;

public class PlayerConfig extends CommonConfig {

  private static final ModConfigSpec playerSpec;
  private static final Player PLAYER;

  public static class Player extends Common {
    public boolean usePlayerConfig;

    // Configurations that need conversion using getter and setter.
    private final ModConfigSpec.BooleanValue usePlayerConfigVal;

    Player(ModConfigSpec.Builder builder){
      super(builder);
      builder.comment("Player options").push("player");

      usePlayerConfigVal = builder.comment("Use player config file.")
              .translation("fpsreducer.config.usePlayerConfig")
              .define("usePlayerConfig", false);

      builder.pop();
    }

    @Override
    public void readFromConfigData() {

      synchronized(this) {
        super.readFromConfigData();

        // Configurations that need conversion using getter and setter.
        usePlayerConfig = usePlayerConfigVal.get();

        convertOldValues();
      }
    }

    @Override
    public void writeToConfigData() {
      disableOnFileChangeEvent = true;

      synchronized(this) {
        super.writeToConfigData();

        // Configurations that need conversion using getter and setter.
        setIfModified(usePlayerConfigVal, usePlayerConfig);
      }

      disableOnFileChangeEvent = false;
    }

    /**
     * Fills a new player file from the current global values, then saves them with
     * `writeToConfigData`. If `Config.GLOBAL` is null, nothing is copied or written.
     */
    private void setInitialValues() {
      if(Config.GLOBAL != null) {
        enableFpsReducer = Config.GLOBAL.enableFpsReducer;
        waitingTime = Config.GLOBAL.waitingTime;

        idleFps = Config.GLOBAL.idleFps;
        guiScreenFps = Config.GLOBAL.guiScreenFps;
        noActFps = Config.GLOBAL.noActFps;

        noActTime = Config.GLOBAL.noActTime;
        detectMoving = Config.GLOBAL.detectMoving;
        ignoreHoldButton = Config.GLOBAL.ignoreHoldButton;
        reducingInGameMenu = Config.GLOBAL.reducingInGameMenu;
        reducingInBackground = Config.GLOBAL.reducingInBackground;
        suppressSound = Config.GLOBAL.suppressSound;
        suppressedVolume = Config.GLOBAL.suppressedVolume;

        hudEnabled = Config.GLOBAL.hudEnabled;

        profile = Config.GLOBAL.profile;

        // Takes `copy()` of each of the nine HUD position entries instead of assigning the global
        // array, so both arrays need at least nine slots.
        for(int i = 0; i < 9; i++) hudPos[i] = Config.GLOBAL.hudPos[i].copy();
        setHudReferencePos(Config.GLOBAL.getHudReferencePos());
        hudScale = Config.GLOBAL.hudScale;
        hudBehindChatBox = Config.GLOBAL.hudBehindChatBox;
        hudInfo = Config.GLOBAL.hudInfo;

        writeToConfigData();
      }
    }
  }

  static {
    final Pair<Player, ModConfigSpec> playerSpecPair = new ModConfigSpec.Builder().configure(Player::new);
    playerSpec = playerSpecPair.getRight();
    PLAYER = playerSpecPair.getLeft();

    // Published the same way as `Config.GLOBAL`.
    Config.PLAYER = PLAYER;
  }

  private static ModContainer modContainer = null;
  /**
   * Computed once at class initialization, so the current user must already be available when this
   * class is first loaded.
   */
  public static final String configFilename = getPlayerConfigFileName();
  private static final ModConfig.Type playerConfigType = ModConfig.Type.STARTUP;

  public static void registerConfig(IEventBus modEventBus, ModContainer modContainer) {
    // Check config folders
    final File configDir = FMLPaths.CONFIGDIR.get().resolve("fpsreducer").toFile();
    if(configDir.getParentFile() != null) {
      configDir.mkdirs();
    }

    modEventBus.register(PlayerConfig.class);
    // A missing file is not created here; it waits until `generateConfig` is called.
    if(isConfigFileExist()) {
      modContainer.registerConfig(playerConfigType, playerSpec, "fpsreducer"+ File.separator + configFilename);
      PLAYER.configRegistered = true;
    }
    else{
      // `generateConfig` depends on this stored container, so it may only run after
      // `registerConfig` found no file.
      PlayerConfig.modContainer = modContainer;
    }
  }

  public static boolean isConfigFileExist() {
    final String filename = "fpsreducer"+File.separator+configFilename;
    final File configFile = FMLPaths.CONFIGDIR.get().resolve(filename).toFile();
    return configFile.exists();
  }

  public static String getPlayerConfigFileName() {
    // The MD5 hex of the profile UUID string is always 32 characters, giving names such as
    // `player-` plus 32 hex digits plus `.toml`.
    final String playerHashStr = DigestUtils.md5Hex(Minecraft.getInstance().getUser().getProfileId().toString());
    return "player-"+playerHashStr+".toml";
  }

  public static void generateConfig() {
    modContainer.registerConfig(playerConfigType, playerSpec, "fpsreducer"+ File.separator + configFilename);
    // The flags are set directly because the values come from `setInitialValues` rather than from
    // a load event. With `configLoaded` true, later file changes are picked up by `onFileChange`.
    PLAYER.configLoaded = true;
    PLAYER.configRegistered = true;
    PLAYER.setInitialValues();
    Config.initCurrentConfig();
  }

  @SubscribeEvent
  public static void onLoad(final ModConfigEvent.Loading configEvent) {
    if(configEvent.getConfig().getType() == playerConfigType) {
      final ModConfig modConfig = configEvent.getConfig();
      // The spec identity check separates this file from the global STARTUP config;
      // `initCurrentConfig` still runs for either file.
      if(modConfig.getSpec() == playerSpec){
        PLAYER.readFromConfigData();
        Logger.debug("Player config file loaded.");
        PLAYER.configLoaded = true;
      }
      Config.initCurrentConfig();
    }
  }

  @SubscribeEvent
  public static void onFileChange(final ModConfigEvent.Reloading configEvent) {

    // Execution skipped while our mod itself is writing the config.
    if(PLAYER.disableOnFileChangeEvent) return;

    if(configEvent.getConfig().getType() == playerConfigType) {
      final ModConfig modConfig = configEvent.getConfig();
      // As in the global handler, reloads are ignored until the file has been loaded or generated.
      if(PLAYER.configLoaded && modConfig.getSpec() == playerSpec) {
        synchronized(PLAYER){
          PLAYER.readFromConfigData();
          Logger.debug("Player config file got changed on the file system.");
        }
      }
    }
  }
}
