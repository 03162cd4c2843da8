/*
 * Holds the loaded configs; initCurrentConfig picks the player one only when globally allowed,
 * loaded and chosen, else GLOBAL, which must be set.
 */
package ralveren.fpsreducer.config;

public class Config {

  public static GlobalConfig.Global GLOBAL;
  public static PlayerConfig.Player PLAYER;  // still null while the global file loads first
  public static CommonConfig.Common CURRENT;

  public static void initCurrentConfig() {
    if(GLOBAL.allowPlayerConfig && PLAYER != null && PLAYER.configLoaded && PLAYER.usePlayerConfig) {
      CURRENT = PLAYER;
    }
    else {
      CURRENT = GLOBAL;
    }
  }
}
