// Stand-in for Minecraft's signed-in player.
package net.minecraft.client;

import java.util.UUID;

public class User {
  private final UUID profileId;

  /**
   * Unlike Minecraft's User, this takes only a UUID.
   */
  public User(UUID profileId) {
    this.profileId = profileId;
  }

  public UUID getProfileId() {
    return profileId;
  }
}
