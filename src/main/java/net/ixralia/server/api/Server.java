/*
 * A record that carries one server's address string.
 */
package net.ixralia.server.api;

public record Server(String address) {
}
