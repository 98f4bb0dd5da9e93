/*
 * Lists the client apps that may request authentication and pairs each package name with the OAuth
 * strategy used for it. Each strategy is built once, when the enum is first loaded.
 */
package ru.pelraro.auth;

enum ClientApplication {

    MAIL(AuthStrategyFactory.createMailStrategy(), "ru.pelraro.mailapp"),
    CLOUD(AuthStrategyFactory.createCloudStrategy(), "ru.pelraro.cloud"),
    CLOUD_TEST(AuthStrategyFactory.createCloudTestStrategy(), "ru.pelraro.cloud.test");

    private final AuthStrategy2 strategy;
    private final String packageName;

    ClientApplication(AuthStrategy2 strategy, String packageName) {
        this.strategy = strategy;
        this.packageName = packageName;
    }

    /**
     * Linear scan by exact package name. An unknown or null name matches nothing and ends in
     * IllegalArgumentException, so this never returns null.
     */
    static ClientApplication fromPackageName(String packageName) {
        for (ClientApplication application : values()) {
            if (application.getPackageName().equals(packageName)) {
                return application;
            }
        }
        throw new IllegalArgumentException("Unknown application " + packageName);
    }

    public AuthStrategy2 getStrategy() {
        return strategy;
    }

    public String getPackageName() {
        return packageName;
    }

}
