// Stand-in for Minecraft's ARGB colour helper.
package net.minecraft.util;

public class ARGB {
  public static int opaque(int color) {
    return color | 0xff000000;
  }

  public static int transparent(int color) {
    return color & 0xffffff;
  }
}
