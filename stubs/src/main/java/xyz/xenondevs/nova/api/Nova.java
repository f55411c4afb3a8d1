// Stand-in for Nova's API (xyz.xenondevs.nova.api.Nova): the service Nova registers with the
// server's services manager. The code only looks it up and hands it on, so it has no members yet.
package xyz.xenondevs.nova.api;

public interface Nova {
}
