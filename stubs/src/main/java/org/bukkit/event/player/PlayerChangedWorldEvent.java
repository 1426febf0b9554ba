// Stand-in for Bukkit's PlayerChangedWorldEvent, fired after a player entered another world.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public record PlayerChangedWorldEvent(Player getPlayer) {}
