// Stand-in for the YouTrack host: the placeholders of build-server mapping queries and commands (a plugin bean).
package jetbrains.youtrack.api.buildservers;

public interface BuildsProvider {
    String getBuildPlaceholder();

    String getBuildTimePlaceholder();

    String getPrevBuildTimePlaceholder();
}
