package nl.ixrivex.fietsersbond;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
