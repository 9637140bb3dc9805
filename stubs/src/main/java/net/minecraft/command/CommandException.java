// Stand-in for Minecraft 1.12.2's CommandException: a command's error, told to its sender.
package net.minecraft.command;

public class CommandException extends Exception {
    public CommandException(String message) {
        super(message);
    }
}
