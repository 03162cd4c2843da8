// Stand-in for FML's annotation on a mod's start class.
package net.neoforged.fml.common;

/**
 * Has no RUNTIME retention, unlike FML's Mod.
 */
public @interface Mod {
  String value();
}
