/*
 * Defines the mod-wide settings file and keeps one shared `Global` object in step with it. The
 * static block builds the NeoForge spec and its `Global` instance together, then publishes that
 * instance as `Config.GLOBAL`. `registerConfig` prepares the `fpsreducer` folder, moves a file
 * left in the config root, and registers the spec as a STARTUP config. After that, `onLoad` and
 * `onFileChange` copy file values into plain fields through `readFromConfigData`.
 * `writeToConfigData` sends field values back to the file. Colors are kept as hex strings in the
 * file and as ints in memory.
 */
package ralveren.fpsreducer.config;

import ralveren.fpsreducer.util.Logger;

import java.io.File;

import net.minecraft.util.ARGB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public class GlobalConfig extends CommonConfig {

  /**
   * Built once in the static block together with `GLOBAL`; the event handlers compare against this
   * exact instance to tell this file from other STARTUP configs.
   */
  private static final ModConfigSpec globalSpec;
  private static final Global GLOBAL;

  public static class Global extends Common {
    public int hudColor;
    public String hudPreText = "FPS: ";
    public int hudReductionColor;
    public String hudReductionPreText = "ECO: ";
    public int hudGuiModeColor;
    public String hudGuiModePreText = "FPS: ";
    public int hudNoActModeColor;

    /**
     * These defaults serve both as the values written for a new file and as the fallbacks passed
     * to `hexToDec` when reading.
     */
    private final int COLOR_IDLE = 0xf000;
    private final int COLOR_NORMAL = 0xf0f0f0;
    private final int COLOR_GUI = 0xb6ecff;
    private final int COLOR_NOACT = 0xceffd4;
    public boolean allowPlayerConfig;
    public int cpuUsageType;
    /**
     * Valid values for `cpuUsageType`; they match the 0..1 range enforced by `defineInRange`
     * below.
     */
    public static final int CPU_USAGE_TYPE_ONE_CPU_BASIS = 0;
    public static final int CPU_USAGE_TYPE_ALL_CPU_BASIS = 1;
    public int cpuUsageThread;
    /**
     * Valid values for `cpuUsageThread`, also limited to 0..1 by the spec.
     */
    public static final int CPU_USAGE_THREAD_CLIENT_ONLY = 0;
    public static final int CPU_USAGE_THREAD_ALL = 1;
    public boolean allowOneFps;

    // Hidden options (not exposed in the config file)
    public boolean noWaitRecovery = true;

    // Debug options
    public boolean debugLog;

    // Configurations that need conversion using getter and setter.
    private final ModConfigSpec.ConfigValue<String> hudColorVal;
    private final ModConfigSpec.ConfigValue<String> hudReductionColorVal;
    private final ModConfigSpec.ConfigValue<String> hudGuiModeColorVal;
    private final ModConfigSpec.ConfigValue<String> hudNoActModeColorVal;
    private final ModConfigSpec.BooleanValue allowPlayerConfigVal;
    private final ModConfigSpec.IntValue cpuUsageTypeVal;
    private final ModConfigSpec.IntValue cpuUsageThreadVal;
    private final ModConfigSpec.BooleanValue allowOneFpsVal;
    private final ModConfigSpec.BooleanValue debugLogVal;

    /**
     * `super(builder)` defines the common options first; the extra and debug groups follow. Each
     * `push` needs its matching `pop`, or later keys would be nested in the wrong TOML section.
     */
    Global(ModConfigSpec.Builder builder){
      super(builder);
      builder.comment("Extra options").push("extra");

      hudColorVal = builder
              .comment("HUD color")
              .translation("fpsreducer.config.hudColor")
              .define("hudColor", decToHex(COLOR_NORMAL));
      hudReductionColorVal = builder
              .comment("Reduced fps HUD color")
              .translation("fpsreducer.config.hudReductionColor")
              .define("hudReductionColor", decToHex(COLOR_IDLE));
      hudGuiModeColorVal = builder
              .comment("HUD color for FPS display in GUI screen(inventory and menu).")
              .translation("fpsreducer.config.hudGuiModeColor")
              .define("hudGuiModeColor", decToHex(COLOR_GUI));
      hudNoActModeColorVal = builder
              .comment("HUD color for FPS display when the character is stationary.")
              .translation("fpsreducer.config.hudNoActModeColor")
              .define("hudNoActModeColor", decToHex(COLOR_NOACT));
      allowPlayerConfigVal = builder
              .comment("Allow player configuration mode.")
              .translation("fpsreducer.config.allowPlayerConfig")
              .define("allowPlayerConfig", true);
      cpuUsageTypeVal = builder
              .comment("CPU usage type. (0:one processor basis, 1:all processors basis)")
              .translation("fpsreducer.config.cpuUsageType")
              .defineInRange("cpuUsageType", CPU_USAGE_TYPE_ONE_CPU_BASIS, 0, 1);
      cpuUsageThreadVal = builder
              .comment("Which thread's CPU usage should be calculated. (0:client thread only, 1:entire Minecraft process including server threads)")
              .translation("fpsreducer.config.cpuUsageThread")
              .defineInRange("cpuUsageThread", CPU_USAGE_THREAD_CLIENT_ONLY, 0, 1);
      allowOneFpsVal = builder
              .comment("Permit to set IdleFPS=1.")
              .translation("fpsreducer.config.allowOneFps")
              .define("allowOneFps", false);
      builder.pop();

      builder.comment("Debug options").push("debug");

      debugLogVal = builder.comment("Enable debug log")
              .translation("fpsreducer.config.debugLog")
              .define("debugLog", false);

      builder.pop();
    }

    @Override
    public void readFromConfigData() {

      // `onFileChange` also locks `GLOBAL`, which is this same object; the lock is reentrant, so
      // nesting is fine, and readers never see half-updated fields.
      synchronized(this) {
        super.readFromConfigData();

        // Configurations that need conversion using getter and setter.
        hudColor = ARGB.opaque(hexToDec(hudColorVal, COLOR_NORMAL));
        // `ARGB.opaque` forces the alpha byte to full, so an RGB-only string from the file still
        // draws; for example, the default 0xf0f0f0 becomes 0xFFF0F0F0.
        hudReductionColor = ARGB.opaque(hexToDec(hudReductionColorVal, COLOR_IDLE));
        hudGuiModeColor = ARGB.opaque(hexToDec(hudGuiModeColorVal, COLOR_GUI));
        hudNoActModeColor = ARGB.opaque(hexToDec(hudNoActModeColorVal, COLOR_NOACT));
        allowPlayerConfig = allowPlayerConfigVal.get();
        cpuUsageType = cpuUsageTypeVal.get();
        cpuUsageThread = cpuUsageThreadVal.get();
        allowOneFps = allowOneFpsVal.get();
        debugLog = debugLogVal.get();

        // Runs last so it sees every value that was just read.
        convertOldValues();
      }
    }

    @Override
    public void writeToConfigData() {

      // Set before saving so that Reloading events raised by this save are dropped by
      // `onFileChange` instead of reading the file back mid-write; it is cleared only after the
      // whole block finishes.
      disableOnFileChangeEvent = true;

      synchronized (this) {
        super.writeToConfigData();

        // Configurations that need conversion using getter and setter.
        setIfModified(hudColorVal, decToHex(ARGB.transparent(hudColor)));
        // `ARGB.transparent` removes the alpha byte that `opaque` added on read, so the file keeps
        // RGB-only strings.
        setIfModified(hudReductionColorVal, decToHex(ARGB.transparent(hudReductionColor)));
        setIfModified(hudGuiModeColorVal, decToHex(ARGB.transparent(hudGuiModeColor)));
        setIfModified(hudNoActModeColorVal, decToHex(ARGB.transparent(hudNoActModeColor)));
        setIfModified(allowPlayerConfigVal, allowPlayerConfig);
        setIfModified(cpuUsageTypeVal, cpuUsageType);
        setIfModified(cpuUsageThreadVal, cpuUsageThread);
        setIfModified(allowOneFpsVal, allowOneFps);
        setIfModified(debugLogVal, debugLog);
      }

      disableOnFileChangeEvent = false;
    }
  }

  static {
    // `configure` calls `Global::new` with the builder and returns both the populated instance and
    // the finished spec.
    final Pair<Global, ModConfigSpec> globalSpecPair = new ModConfigSpec.Builder().configure(Global::new);
    globalSpec = globalSpecPair.getRight();
    GLOBAL = globalSpecPair.getLeft();

    // After class initialization, other code reaches these settings through `Config.GLOBAL`.
    Config.GLOBAL = GLOBAL;
  }

  private static final ModConfig.Type globalConfigType = ModConfig.Type.STARTUP;

  public static void registerConfig(IEventBus modEventBus, ModContainer modContainer) {
    // Check config folders
    final File configDir = FMLPaths.CONFIGDIR.get().resolve("fpsreducer").toFile();
    // The folder is created first, because the migration below moves files into it.
    if(configDir.getParentFile() != null) {
      configDir.mkdirs();
      moveOldConfigFile();
    }

    modEventBus.register(GlobalConfig.class);
    // The path is relative to the config directory and resolves to
    // `fpsreducer/fpsreducer-client.toml`.
    modContainer.registerConfig(globalConfigType, globalSpec, "fpsreducer"+ File.separator + getGlobalConfigFileName());
    GLOBAL.configRegistered = true;
  }

  private static String getGlobalConfigFileName() {
    // Always returns `fpsreducer-client.toml`.
    return String.format("%s-%s.toml", "fpsreducer", "client");
  }

  private static void moveOldConfigFile() {
    final File oldConfigFile = FMLPaths.CONFIGDIR.get().resolve(getGlobalConfigFileName()).toFile();
    // Only a file left in the config root is handled. If no file exists at the new location yet,
    // it becomes the active file; otherwise it is kept as a backup.
    if(oldConfigFile.exists()) {
      final File destFile = FMLPaths.CONFIGDIR.get().resolve("fpsreducer"+ File.separator + getGlobalConfigFileName()).toFile();
      if(!destFile.exists()) {
        oldConfigFile.renameTo(destFile);
      }
      else {
        // When dest file already exists, keep the old file as a backup instead.
        final File backupFile = FMLPaths.CONFIGDIR.get().resolve("fpsreducer"+ File.separator + "oldConfig.bak").toFile();
        // `renameTo` is not guaranteed to replace an existing target, so any earlier backup is
        // deleted first.
        if(backupFile.exists()) {  // Delete old backup files if exists
          backupFile.delete();
        }
        oldConfigFile.renameTo(backupFile);
      }
    }
  }

  @SubscribeEvent
  public static void onLoad(final ModConfigEvent.Loading configEvent) {
    // The type check alone also matches the player file, which is STARTUP as well. The spec
    // identity check picks out this file, while `initCurrentConfig` runs after any STARTUP load.
    if(configEvent.getConfig().getType() == globalConfigType){
      final ModConfig modConfig = configEvent.getConfig();
      if(modConfig.getSpec() == globalSpec) {
        GLOBAL.readFromConfigData();
        Logger.debug("Global config file loaded.");
        GLOBAL.configLoaded = true;
      }
      Config.initCurrentConfig();
    }
  }

  @SubscribeEvent
  public static void onFileChange(final ModConfigEvent.Reloading configEvent) {

    // Execution skipped while our mod itself is writing the config.
    if(GLOBAL.disableOnFileChangeEvent) return;

    if(configEvent.getConfig().getType() == globalConfigType) {
      final ModConfig modConfig = configEvent.getConfig();
      // Reloads that arrive before the first `onLoad` are ignored, so fields are never filled
      // before the initial load.
      if(GLOBAL.configLoaded && modConfig.getSpec() == globalSpec) {
        synchronized(GLOBAL){
          GLOBAL.readFromConfigData();
          Logger.debug("Global config file got changed on the file system.");
        }
      }
    }
  }
}
