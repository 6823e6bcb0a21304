package floating;

/**
 * The floating window's settings, one instance for the process.
 */
public final class PipSettings {
    private static final PipSettings INSTANCE = new PipSettings();

    private PipSettings() {
    }

    public static PipSettings getInstance() {
        return INSTANCE;
    }
}
