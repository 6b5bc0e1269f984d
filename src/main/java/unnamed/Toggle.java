package unnamed;

/**
 * setEnabled returns the value it was given. toggle() inverts the flag.
 */
public class Toggle {
    public boolean enabled;

    public boolean isSoundOn() {
        return enabled;
    }

    public boolean setEnabled(boolean enabled) {
        this.enabled = enabled;
        return enabled;
    }

    public void toggle() {
        this.enabled = !this.enabled;
    }
}
