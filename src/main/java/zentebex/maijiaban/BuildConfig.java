package zentebex.maijiaban;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
