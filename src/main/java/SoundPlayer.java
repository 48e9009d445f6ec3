import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays a tune from a resource through the phone's media player. When no player can be made,
 * for example on a phone without an audio device, start and stop do nothing.
 */
public class SoundPlayer implements PlayerListener {
    public boolean playing = false;
    private String resource;
    private String type;
    private Player player = null;

    /**
     * type "MIDI" stands for audio/midi. Other types are handed to the phone as they are.
     */
    public SoundPlayer(String resource, String type) {
        this.resource = resource;
        this.type = type.equals("MIDI") ? "audio/midi" : type;
        createPlayer();
    }

    /**
     * A player that could not be opened throws, or is handed back already closed. Either way player
     * stays null, so nothing is tried again.
     */
    private void createPlayer() {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(resource), type);
            if (player.getState() == Player.CLOSED) {
                player = null;
                TraceLog.trace("open player ".concat(resource).concat(" error!"));
                return;
            }
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
        } catch (Exception e) {
            player = null;
            TraceLog.trace("create player ".concat(resource).concat(" error!"));
        }
    }

    /**
     * Does nothing while playing. Some phones close the player at the end of the tune, so a closed
     * player is made anew before it starts again.
     */
    public void start() {
        if (player == null || playing) {
            return;
        }
        try {
            if (player.getState() == Player.CLOSED) {
                createPlayer();
                if (player == null) {
                    return;
                }
            }
            player.start();
            playing = true;
        } catch (Exception e) {
            TraceLog.trace("start player ".concat(resource).concat(" error!"));
        }
    }

    public void stop() {
        if (player == null) {
            return;
        }
        playing = false;
        try {
            player.stop();
        } catch (Exception e) {
            TraceLog.trace("stop player ".concat(resource).concat(" error!"));
        }
    }

    /**
     * The end of the tune clears playing, so the canvas starts it again while music is on.
     */
    public void playerUpdate(Player p, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event)) {
            playing = false;
        }
    }
}
