// Stand-in for FML's DefaultArtifactVersion: compares versions through Maven's ComparableVersion.
package net.minecraftforge.fml.common.versioning;

import org.apache.maven.artifact.versioning.ComparableVersion;

/**
 * Unlike FML's, this stub has no label or ArtifactVersion interface.
 */
public class DefaultArtifactVersion implements Comparable<DefaultArtifactVersion> {
    private final ComparableVersion version;

    public DefaultArtifactVersion(String version) {
        this.version = new ComparableVersion(version);
    }

    @Override
    public int compareTo(DefaultArtifactVersion other) {
        return version.compareTo(other.version);
    }

    @Override
    public String toString() {
        return version.toString();
    }
}
