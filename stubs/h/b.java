// Stands in for UpdateAppUtils' UpdateConfig (obfuscated h.b): the update dialog's settings.
package h;

public class b {
    boolean force;

    /** Forced update: the dialog can't be dismissed without updating. */
    public void p(boolean force) {
        this.force = force;
    }

    /** A switch whose meaning the callers don't show; kept so the call compiles, it changes nothing. */
    public void o(boolean value) {
    }

    public boolean isForce() {
        return force;
    }
}
