package ai.garretro.widgets;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ai.garretro.widgets.internal.beta";
    public static final String BUILD_TYPE = "beta";
    public static final int VERSION_CODE = 1000001;
    public static final String VERSION_NAME = "0.1.1000001";
    public static final String ENVIRONMENT = "beta";
}
