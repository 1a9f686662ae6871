package analytics;

/**
 * Options handed to DataAgent.initSdk and initWithContext; none is read yet.
 */
public class InitConfig {
}
