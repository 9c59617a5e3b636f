// Stand-in of the game's mouse click: position and button (0 left, 1 right).
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {}
