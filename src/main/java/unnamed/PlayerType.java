/*
 * An enum with a single constant, so every screen plays as STREAM.
 */
package unnamed;

/**
 * How a screen plays its items.
 */
public enum PlayerType {
    STREAM
}
