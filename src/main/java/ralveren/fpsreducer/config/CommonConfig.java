/*
 * Declares the settings shared by the global and player configs, in a general and a hud section,
 * and copies them between a ModConfigSpec and plain fields. The Common constructor defines each
 * value on a builder. readFromConfigData must run after the spec is loaded and before anything
 * reads the fields or calls writeToConfigData. writeToConfigData pushes edited fields back and
 * saves only those that differ. Static helpers compare and save a single value, and turn an int
 * into six-digit hex text and back.
 */
package ralveren.fpsreducer.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public class CommonConfig {

  /**
   * Mutable x/y offset; copy returns a separate instance, so changing the copy leaves the original
   * alone.
   */
  public static class HudPos {
    public int x;
    public int y;

    public HudPos(int x, int y) {
      this.x = x;
      this.y = y;
    }

    public HudPos copy() {
      return new HudPos(x, y);
    }
  }

  /**
   * Every setting lives twice: a public field that the mod reads and edits, and a private spec
   * value bound to the file. Only the two copy methods below join them, so a field edit reaches
   * the file only through writeToConfigData.
   */
  public static class Common {
    public boolean enableFpsReducer;
    public int waitingTime;
    public int idleFps;
    public int guiScreenFps;
    public int noActFps;
    public int noActTime;
    public boolean detectMoving;
    public boolean ignoreHoldButton;
    public boolean reducingInGameMenu;
    public boolean reducingInBackground;
    public boolean suppressSound;
    public int suppressedVolume;
    public int profile;

    public boolean hudEnabled;
    /**
     * One offset per anchor, indexed like hudReferencePos (0 top left ... 8 bottom right); each
     * slot is null until readFromConfigData fills it.
     */
    public final HudPos[] hudPos = new HudPos[9];
    private int hudReferencePos;
    public int hudScale;
    public boolean hudBehindChatBox;
    public int hudInfo;

    public boolean configRegistered;
    public boolean configLoaded;
    public boolean disableOnFileChangeEvent;

    private final ModConfigSpec.BooleanValue enableFpsReducerVal;
    private final ModConfigSpec.IntValue waitingTimeVal;
    private final ModConfigSpec.IntValue idleFpsVal;
    private final ModConfigSpec.IntValue guiScreenFpsVal;
    private final ModConfigSpec.IntValue noActFpsVal;
    private final ModConfigSpec.IntValue noActTimeVal;
    private final ModConfigSpec.BooleanValue detectMovingVal;
    private final ModConfigSpec.BooleanValue ignoreHoldButtonVal;
    private final ModConfigSpec.BooleanValue reducingInGameMenuVal;
    private final ModConfigSpec.BooleanValue reducingInBackgroundVal;
    private final ModConfigSpec.BooleanValue suppressSoundVal;
    private final ModConfigSpec.IntValue suppressedVolumeVal;
    private final ModConfigSpec.IntValue profileVal;
    private final ModConfigSpec.BooleanValue hudEnabledVal;
    private final ModConfigSpec.IntValue[] hudPosXVal = new ModConfigSpec.IntValue[9];
    private final ModConfigSpec.IntValue[] hudPosYVal = new ModConfigSpec.IntValue[9];
    private final ModConfigSpec.IntValue hudReferencePosVal;
    private final ModConfigSpec.IntValue hudScaleVal;
    private final ModConfigSpec.BooleanValue hudBehindChatBoxVal;
    private final ModConfigSpec.IntValue hudInfoVal;

    Common(ModConfigSpec.Builder builder) {
      // push opens a TOML table, so the values that follow are stored as general.enableFpsReducer
      // and so on, and the pending comment labels the table; each push needs its pop before the
      // next section.
      builder.comment("General options").push("general");

      enableFpsReducerVal = builder
              .comment("Enable FPS reducing.")
              .translation("fpsreducer.config.enableFpsReducer")
              .define("enableFpsReducer", true);
      waitingTimeVal = builder
              .comment("Seconds without input before reducing FPS.")
              .translation("fpsreducer.config.waitingTime")
              .defineInRange("waitingTime", 60, 1, 3600);
      idleFpsVal = builder
              .comment("FPS while idle.")
              .translation("fpsreducer.config.idleFps")
              .defineInRange("idleFps", 10, 1, 60);
      guiScreenFpsVal = builder
              .comment("FPS in GUI screen(inventory and menu).")
              .translation("fpsreducer.config.guiScreenFps")
              .defineInRange("guiScreenFps", 60, 1, 260);
      noActFpsVal = builder
              .comment("FPS while the character is stationary.")
              .translation("fpsreducer.config.noActFps")
              .defineInRange("noActFps", 30, 1, 260);
      noActTimeVal = builder
              .comment("Seconds stationary before noActFps.")
              .translation("fpsreducer.config.noActTime")
              .defineInRange("noActTime", 10, 1, 3600);
      detectMovingVal = builder
              .comment("Count moving as input.")
              .translation("fpsreducer.config.detectMoving")
              .define("detectMoving", true);
      ignoreHoldButtonVal = builder
              .comment("Count no held button as input.")
              .translation("fpsreducer.config.ignoreHoldButton")
              .define("ignoreHoldButton", false);
      reducingInGameMenuVal = builder
              .comment("Reduce FPS in the game menu.")
              .translation("fpsreducer.config.reducingInGameMenu")
              .define("reducingInGameMenu", true);
      reducingInBackgroundVal = builder
              .comment("Reduce FPS in the background.")
              .translation("fpsreducer.config.reducingInBackground")
              .define("reducingInBackground", true);
      suppressSoundVal = builder
              .comment("Lower the volume while reducing.")
              .translation("fpsreducer.config.suppressSound")
              .define("suppressSound", false);
      suppressedVolumeVal = builder
              .comment("Volume while reducing, in percent.")
              .translation("fpsreducer.config.suppressedVolume")
              .defineInRange("suppressedVolume", 10, 0, 100);
      profileVal = builder
              .comment("Profile number.")
              .translation("fpsreducer.config.profile")
              .defineInRange("profile", 0, 0, 9);
      builder.pop();

      builder.comment("HUD options").push("hud");

      hudEnabledVal = builder
              .comment("Show the FPS HUD.")
              .translation("fpsreducer.config.hudEnabled")
              .define("hudEnabled", false);
      // Nine pairs are defined interleaved (hudPosX0, hudPosY0, hudPosX1 ... hudPosY8), each
      // defaulting to 2 within -10000..10000; the count 9 must match hudPos and the anchor range
      // 0..8.
      for(int i = 0; i < 9; i++) {
        hudPosXVal[i] = builder
                .comment("HUD x from anchor " + i)
                .translation("fpsreducer.config.hudPosX" + i)
                .defineInRange("hudPosX" + i, 2, -10000, 10000);
        hudPosYVal[i] = builder
                .comment("HUD y from anchor " + i)
                .translation("fpsreducer.config.hudPosY" + i)
                .defineInRange("hudPosY" + i, 2, -10000, 10000);
      }
      hudReferencePosVal = builder
              .comment("HUD anchor. (0:top left, 1:top ... 8:bottom right)")
              .translation("fpsreducer.config.hudReferencePos")
              .defineInRange("hudReferencePos", 0, 0, 8);
      hudScaleVal = builder
              .comment("HUD scale in percent.")
              .translation("fpsreducer.config.hudScale")
              .defineInRange("hudScale", 100, 10, 400);
      hudBehindChatBoxVal = builder
              .comment("Draw the HUD behind the chat box.")
              .translation("fpsreducer.config.hudBehindChatBox")
              .define("hudBehindChatBox", false);
      hudInfoVal = builder
              .comment("HUD information.")
              .translation("fpsreducer.config.hudInfo")
              .defineInRange("hudInfo", 0, 0, 9);
      builder.pop();
    }

    /**
     * Replaces each hudPos slot with a new HudPos, so a reference kept from an earlier read no
     * longer follows the setting. idleFps can come out as 1 here; convertOldValues is what raises
     * it.
     */
    public void readFromConfigData() {
      enableFpsReducer = enableFpsReducerVal.get();
      waitingTime = waitingTimeVal.get();
      idleFps = idleFpsVal.get();
      guiScreenFps = guiScreenFpsVal.get();
      noActFps = noActFpsVal.get();
      noActTime = noActTimeVal.get();
      detectMoving = detectMovingVal.get();
      ignoreHoldButton = ignoreHoldButtonVal.get();
      reducingInGameMenu = reducingInGameMenuVal.get();
      reducingInBackground = reducingInBackgroundVal.get();
      suppressSound = suppressSoundVal.get();
      suppressedVolume = suppressedVolumeVal.get();
      profile = profileVal.get();
      hudEnabled = hudEnabledVal.get();
      // For example, hudPosX3 = 40 and hudPosY3 = -5 give hudPos[3] = (40, -5).
      for(int i = 0; i < 9; i++) hudPos[i] = new HudPos(hudPosXVal[i].get(), hudPosYVal[i].get());
      hudReferencePos = hudReferencePosVal.get();
      hudScale = hudScaleVal.get();
      hudBehindChatBox = hudBehindChatBoxVal.get();
      hudInfo = hudInfoVal.get();
    }

    /**
     * Throws on a null hudPos slot, so readFromConfigData must have run first. Each differing
     * value is set and saved on its own, so editing two fields saves the file twice, and an
     * untouched config writes nothing.
     */
    public void writeToConfigData() {
      setIfModified(enableFpsReducerVal, enableFpsReducer);
      setIfModified(waitingTimeVal, waitingTime);
      setIfModified(idleFpsVal, idleFps);
      setIfModified(guiScreenFpsVal, guiScreenFps);
      setIfModified(noActFpsVal, noActFps);
      setIfModified(noActTimeVal, noActTime);
      setIfModified(detectMovingVal, detectMoving);
      setIfModified(ignoreHoldButtonVal, ignoreHoldButton);
      setIfModified(reducingInGameMenuVal, reducingInGameMenu);
      setIfModified(reducingInBackgroundVal, reducingInBackground);
      setIfModified(suppressSoundVal, suppressSound);
      setIfModified(suppressedVolumeVal, suppressedVolume);
      setIfModified(profileVal, profile);
      setIfModified(hudEnabledVal, hudEnabled);
      for(int i = 0; i < 9; i++) {
        setIfModified(hudPosXVal[i], hudPos[i].x);
        setIfModified(hudPosYVal[i], hudPos[i].y);
      }
      setIfModified(hudReferencePosVal, hudReferencePos);
      setIfModified(hudScaleVal, hudScale);
      setIfModified(hudBehindChatBoxVal, hudBehindChatBox);
      setIfModified(hudInfoVal, hudInfo);
    }

    public int getHudReferencePos() {
      return hudReferencePos;
    }

    public void setHudReferencePos(int hudReferencePos) {
      this.hudReferencePos = hudReferencePos;
    }

    /**
     * Reads Config.GLOBAL, so GLOBAL must be assigned before this runs, even for the player
     * config. idleFps = 1 becomes 2 unless allowOneFps is set; 1 passes the spec's range, so only
     * this check holds it back.
     */
    void convertOldValues() {
      if(idleFps < 2 && !Config.GLOBAL.allowOneFps) idleFps = 2;
    }
  }

  /**
   * Compares boxed values with equals: an Integer 5 against a stored Integer 5 is equal, so
   * nothing is set or saved. A null value throws before the comparison.
   */
  static <T> void setIfModified(ModConfigSpec.ConfigValue<T> configValue, T value) {
    if(!value.equals(configValue.get())) {
      configValue.set(value);
      configValue.save();
    }
  }

  /**
   * %06x pads to six lowercase digits but prints every set bit: 0x00f000 gives "00f000", while
   * 0xff123456 gives "ff123456". The top byte must therefore be cleared first to get six digits.
   */
  static String decToHex(int color) {
    return String.format("%06x", color);
  }

  /**
   * Parses base-16 text without adding a top byte: "00f000" gives 61440. Non-hex text such as
   * "zz", a null, or a number past Integer.MAX_VALUE such as "ffffffff" throws
   * NumberFormatException and yields defaultColor.
   */
  static int hexToDec(ModConfigSpec.ConfigValue<String> configValue, int defaultColor) {
    try {
      return Integer.parseInt(configValue.get(), 16);
    }
    catch(NumberFormatException e) {
      return defaultColor;
    }
  }
}
