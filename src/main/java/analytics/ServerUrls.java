/*
 * Static endpoint lists, made abstract so the class cannot be instantiated. It holds time servers
 * and three tracking endpoints each for the global, China and v2 report routes. AppInfo uses the
 * first entry of each tracking list as its default.
 */
package analytics;

public abstract class ServerUrls {
    public static final String[] ntpServers = { "ntp.aliyun.com", "ntp.tencent.com", "time.google.com",
            "time.windows.com", "time.apple.com" };
    public static final String[] logUrlsCom = {
            "https://e5log1.tracker.example/track/app/",
            "https://e5log2.tracker.example/track/app/",
            "https://e5log3.tracker.example/track/app/",
    };

    public static final String[] logUrlsCn = {
            "https://e5log1.tracker-cn.example/track/app/",
            "https://e5log2.tracker-cn.example/track/app/",
            "https://e5log3.tracker-cn.example/track/app/",
    };

    public static final String[] reportUrlsV2 = {
            "https://e3log1.tracker.example/track/v2/",
            "https://e3log2.tracker.example/track/v2/",
            "https://e3log3.tracker.example/track/v2/",
    };
}
