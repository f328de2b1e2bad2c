package unnamed;

/**
 * The tags of one track as a playlist-info lookup gives them: artist, album and year, each ""
 * when unknown.
 */
public class PlaylistInfo {

    public String artist = "";
    public String album = "";
    public String year = "";
}
