/*
 * createMigration checks the requested range, then returns either one step from createStep or a
 * MigrationComposite, filled by walking the versions upward. Steps built with mContext receive the
 * application; the others get nothing.
 */
package ru.pelraro.mailbox.content.migration;

import ru.pelraro.MailApplication;

/**
 * Builds the mailbox database upgrade from any version 27..61 up to 62. A step exists only from
 * one version to the next; longer upgrades chain the steps in ascending order, except that 41 goes
 * straight to 43 when the upgrade passes 43. Any other pair throws IllegalArgumentException.
 */
public class MigrationFactory {

    /**
     * Lower bound for oldVersion in createMigration; LATEST_VERSION below is the upper bound for
     * newVersion.
     */
    private static final int OLDEST_VERSION = 27;
    private static final int LATEST_VERSION = 62;

    private final MailApplication mContext;

    public MigrationFactory(MailApplication context) {
        mContext = context;
    }

    public Migration createMigration(int oldVersion, int newVersion) throws IllegalArgumentException {
        // Rejects no-op requests and downgrades as well as versions outside the range. For
        // example, 30 to 30, 50 to 40, 26 to 30 and 60 to 63 all throw.
        if (oldVersion < OLDEST_VERSION || newVersion > LATEST_VERSION || oldVersion >= newVersion) {
            throw new IllegalArgumentException("no migration specified for the upgrade from " + oldVersion + " to " + newVersion);
        }
        // A one-version upgrade skips the composite, so 41 to 42 gets From41To42 and never
        // From41To43.
        if (newVersion == oldVersion + 1) {
            return createStep(oldVersion);
        }
        return createMigrationComposite(oldVersion, newVersion);
    }

    private Migration createMigrationComposite(int oldVersion, int newVersion) {
        final MigrationComposite migrationComposite = new MigrationComposite();
        int version = oldVersion;
        // Each pass adds one child and advances version by the span that child covers, so children
        // run in ascending order and the loop ends exactly at newVersion. Example: 40 to 44 adds
        // the 40-to-41 step, From41To43, then the 43-to-44 step, three children in all.
        while (version < newVersion) {
            // For 40 to 42 this test fails at 41, because 42 is below 43, and From41To42 is added
            // instead.
            if (version == 41 && newVersion >= 43) {
                migrationComposite.addChild(new From41To43(mContext));
                version += 2;
            } else {
                migrationComposite.addChild(createStep(version));
                version++;
            }
        }
        return migrationComposite;
    }

    /**
     * Maps a starting version to the step that raises it by one. Every version from 27 to 61 has a
     * case, so input that passed createMigration's checks always finds one.
     */
    private Migration createStep(int oldVersion) {
        switch (oldVersion) {
            case 27:
                return new From27To28();
            case 28:
                return new From28To29();
            case 29:
                return new From29To30();
            case 30:
                return new From30To31();
            case 31:
                return new From31To32(mContext);
            case 32:
                return new From32To33();
            case 33:
                return new From33To34();
            case 34:
                return new From34To35(mContext);
            case 35:
                return new From35To36(mContext);
            case 36:
                return new From36To37(mContext);
            case 37:
                return new From37To38();
            case 38:
                return new From38To39(mContext);
            case 39:
                return new From39To40();
            case 40:
                return new From40To41(mContext);
            case 41:
                return new From41To42(mContext);
            case 42:
                return new From42To43();
            case 43:
                return new From43To44();
            case 44:
                return new From44To45();
            case 45:
                return new From45To46(mContext);
            case 46:
                return new From46To47();
            case 47:
                return new From47To48(mContext);
            case 48:
                return new From48To49();
            case 49:
                return new From49To50(mContext);
            case 50:
                return new From50To51(mContext);
            case 51:
                return new From51To52();
            case 52:
                return new From52To53(mContext);
            case 53:
                return new From53To54(mContext);
            case 54:
                return new From54To55Fixed();
            case 55:
                return new From55To56(mContext);
            case 56:
                return new From56To57();
            case 57:
                return new From57To58();
            case 58:
                return new From58To59(mContext);
            case 59:
                return new From59To60(mContext);
            case 60:
                return new From60To61(mContext);
            case 61:
                return new From61To62(mContext);
            default:
                throw new IllegalArgumentException("no migration specified for the upgrade from " + oldVersion + " to " + (oldVersion + 1));
        }
    }
}
