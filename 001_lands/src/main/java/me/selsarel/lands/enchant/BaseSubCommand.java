/*
 * Abstract subcommand base that fixes a name at construction; subclasses still implement execute.
 */
package me.selsarel.lands.enchant;

public abstract class BaseSubCommand implements SubCommand {
    public final String name;

    public BaseSubCommand(String name) {
        this.name = name;
    }

}
