// Stand-in for Minecraft 1.12.2's WrongUsageException: a command error that shows the usage.
package net.minecraft.command;

public class WrongUsageException extends CommandException {
    public WrongUsageException(String message) {
        super(message);
    }
}
