/*
 * Builds the migration that upgrades the contacts database from one version to another, for target
 * versions 2 through 5. createMigration picks a method by target version. That method returns a
 * single-step migration when the old version is exactly one below the target. Otherwise it returns
 * a composite of one-step migrations, and the composite builder calls back into createMigration
 * for each of those steps. Any pair without a case throws IllegalArgumentException, so equal
 * versions, downgrades and versions below 1 all fail.
 */
package ru.pelraro.mailbox.content.contact.migration;

import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.mailbox.content.migration.MigrationComposite;

public class ContactsMigrationFactory {

    /**
     * The target version picks the branch and the old version is checked inside it. For example,
     * createMigration(2, 5) reaches onCreateMigrationTo5, where case 2 builds a composite of the
     * 2→3, 3→4 and 4→5 steps.
     */
    public Migration createMigration(int oldVersion, int newVersion) throws IllegalArgumentException {
        switch (newVersion) {
            case 5:
                return onCreateMigrationTo5(oldVersion);
            case 4:
                return onCreateMigrationTo4(oldVersion);
            case 3:
                return onCreateMigrationTo3(oldVersion);
            case 2:
                return onCreateMigrationTo2(oldVersion);
            default:
                throw new IllegalArgumentException("no migration specified for the upgrade from " + oldVersion + " to " + newVersion);
        }
    }

    private Migration onCreateMigrationTo2(int oldVersion) throws IllegalArgumentException {
        switch (oldVersion) {
            case 1:
                return onCreate1to2Migration();
            default:
                throw new IllegalArgumentException("no migration specified for the upgrade from " + oldVersion + " to 2");
        }
    }

    private Migration onCreateMigrationTo3(int oldVersion) {
        Migration result;
        switch (oldVersion) {
            case 2:
                result = onCreate2to3Migration();
                break;
            case 1:
                // From version 1 two steps are needed, so createMigration(1, 3) yields a composite
                // holding 1→2 and then 2→3.
                result = createMigrationComposite(oldVersion, 3);
                break;
            default:
                throw new IllegalArgumentException("no migration specified for the upgrade from " + oldVersion + " to 3");
        }
        return result;
    }

    private Migration onCreateMigrationTo4(int oldVersion) {
        Migration result;
        switch (oldVersion) {
            case 3:
                result = onCreate3to4Migration();
                break;
            case 2:
            case 1:
                result = createMigrationComposite(oldVersion, 4);
                break;
            default:
                throw new IllegalArgumentException("no migration specified for the upgrade from " + oldVersion + " to 4");
        }
        return result;
    }

    private Migration onCreateMigrationTo5(int oldVersion) {
        Migration result;
        switch (oldVersion) {
            case 4:
                result = onCreate4to5Migration();
                break;
            case 3:
            case 2:
            case 1:
                result = createMigrationComposite(oldVersion, 5);
                break;
            default:
                throw new IllegalArgumentException("no migration specified for the upgrade from " + oldVersion + " to 5");
        }
        return result;
    }

    private Migration onCreate1to2Migration() {
        return new From1To2();
    }

    private Migration onCreate2to3Migration() {
        return new From2To3();
    }

    private Migration onCreate3to4Migration() {
        return new From3To4();
    }

    private Migration onCreate4to5Migration() {
        return new From4To5();
    }

    /**
     * Each pass asks createMigration for exactly one step, so version runs from oldVersion up to
     * newVersion - 1 and children are added in upgrade order. For (1, 4) that gives 1→2, 2→3 and
     * 3→4. The recursion stops because every one-step request reaches a direct case.
     */
    private Migration createMigrationComposite(int oldVersion, int newVersion) {
        final MigrationComposite migrationComposite = new MigrationComposite();
        for (int version = oldVersion; version < newVersion; version++) {
            migrationComposite.addChild(createMigration(version, version + 1));
        }
        return migrationComposite;
    }
}
