// Stand-in for the YouTrack host: the placeholders and the default related-issues filter of build-server mappings (a plugin bean).
package jetbrains.youtrack.api.buildservers;

public interface BuildsProvider {
    String getBuildPlaceholder();

    String getBuildTimePlaceholder();

    String getPrevBuildTimePlaceholder();

    String getDefaultRelatedIssuesQueryFilter();
}
