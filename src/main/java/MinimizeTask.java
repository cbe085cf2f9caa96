/*
 * Timer task that calls minimize on the given Keepalive once when it fires.
 */
import java.util.TimerTask;

final class MinimizeTask extends TimerTask {
    private final Keepalive keepalive;

    MinimizeTask(Keepalive keepalive) {
        this.keepalive = keepalive;
    }

    public final void run() {
        keepalive.minimize();
    }

}
