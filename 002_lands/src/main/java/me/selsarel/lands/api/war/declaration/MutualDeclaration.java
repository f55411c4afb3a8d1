package me.selsarel.lands.api.war.declaration;

/**
 * A war declaration that the other side has to accept.
 */
public interface MutualDeclaration extends WarDeclaration {
}
