// Stand-in for AE2's FuzzyMode: how a partition matches damaged items (only "ignore all" here).
package appeng.api.config;

public enum FuzzyMode {
    IGNORE_ALL
}
