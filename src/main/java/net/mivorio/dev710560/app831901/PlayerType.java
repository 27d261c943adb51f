package net.mivorio.dev710560.app831901;

/**
 * How tracks are played; the screens only ever ask to stream them.
 */
public enum PlayerType {
    /**
     * The only value, so tracks are never played in any other mode.
     */
    STREAM
}
