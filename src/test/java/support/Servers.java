package support;

import com.dorrevik.antiaddiction.util.HttpHelper;
import com.melrolor.group.callback.ApiClient;

import java.util.Properties;

import standin.AntiAddictionServer;
import standin.PlatformServer;

/** Starts the stand-in servers on this machine once and points the SDKs' settings at them on each call. */
public final class Servers {
    private static PlatformServer platform;
    private static AntiAddictionServer antiAddiction;

    private Servers() {
    }

    /**
     * Started once and kept for the whole run, but the property is set on every call.
     */
    public static synchronized PlatformServer platform() throws Exception {
        if (platform == null) {
            platform = new PlatformServer(PlatformServer.loadSettings("stubs/server/platform.properties")).start();
        }
        System.setProperty(ApiClient.SERVER_PROPERTY, platform.url());
        return platform;
    }

    /** A fresh anti-addiction server with the settings file, changed by the given key/value pairs. */
    public static synchronized AntiAddictionServer antiAddiction(String... overrides) throws Exception {
        // Replaced on each call, so each caller's settings start from the file plus only its own
        // overrides.
        if (antiAddiction != null) {
            antiAddiction.stop();
        }
        Properties settings = PlatformServer.loadSettings("stubs/server/antiaddiction.properties");
        // Overrides come as key/value pairs; a trailing key without a value is ignored.
        for (int i = 0; i + 1 < overrides.length; i += 2) {
            settings.setProperty(overrides[i], overrides[i + 1]);
        }
        antiAddiction = new AntiAddictionServer(settings).start();
        System.setProperty(HttpHelper.SERVER_PROPERTY, antiAddiction.url());
        return antiAddiction;
    }
}
