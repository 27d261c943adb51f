// Stand-in for the ad service's placements, which is not rebuilt here.
package net.mivorio.dev710560.app831901;

public final class AdPosition {
    public enum Placement {
        CONTENT
    }
}
