package unnamed;

/**
 * Hears the result of a playlist-info lookup: the track's tags, or null when there are none.
 */
public interface PlaylistListener {
    void onInfoLoaded(PlaylistInfo info);
}
