/*
 * Holds eight realized WAV players loaded from the given names and plays them one at a time,
 * deallocating the last played player when a different sound starts.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
    public boolean sfxEnabled = true;

    Player[] players = new Player[8];
    int currentSfx = -1;

    public SoundManager() {
    }

    public final void loadSounds(String[] filenames) {
        // Only the first eight names are read; a failure leaves that slot null and the loop moves
        // on.
        for (int i = 0; i < 8; i++) {
            try {
                InputStream is = getClass().getResourceAsStream(filenames[i]);
                players[i] = Manager.createPlayer(is, "audio/x-wav");
                players[i].realize();
            } catch (Exception e) { System.out.println("Failed to load SFX"); }
        }
    }

    final void play(int i) {
        if (sfxEnabled) {
            if (i != currentSfx && currentSfx != -1 && players[currentSfx] != null) {
                players[currentSfx].deallocate();
            }
            try {
                // A null player throws here and the exception is swallowed, yet currentSfx still
                // becomes i.
                players[i].start();
            } catch (Exception e) { }
            currentSfx = i;
        }
    }
}
