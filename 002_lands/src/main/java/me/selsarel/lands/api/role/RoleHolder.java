package me.selsarel.lands.api.role;

/**
 * Something that has roles and gives them to its members: a land's area.
 */
public interface RoleHolder {
}
