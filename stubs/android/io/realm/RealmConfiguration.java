/*
 * Stand-in for Realm Java's io.realm.RealmConfiguration: where a store lives (the app's files
 * directory plus a file name), its schema version and the migration that brings older stores up to
 * that version. Built with RealmConfiguration.Builder after Realm.init(Context).
 */
package io.realm;

import android.content.Context;

import java.io.File;

public class RealmConfiguration {

    public static final String DEFAULT_REALM_NAME = "default.realm";

    private final File realmDirectory;
    private final String realmFileName;
    private final String canonicalPath;
    private final long schemaVersion;
    private final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        this.realmDirectory = builder.directory;
        this.realmFileName = builder.fileName;
        // The path is absolute but not canonical, as it is in Realm Java. Two spellings of one
        // file, through ".." or a symbolic link, give different getPath() values and so separate
        // cached Realm handles.
        this.canonicalPath = new File(builder.directory, builder.fileName).getAbsolutePath();
        this.schemaVersion = builder.schemaVersion;
        this.migration = builder.migration;
    }

    public String getPath() {
        return canonicalPath;
    }

    public long getSchemaVersion() {
        return schemaVersion;
    }

    public RealmMigration getMigration() {
        return migration;
    }

    @Override
    public String toString() {
        return "realmDirectory: " + realmDirectory + "\nrealmFileName : " + realmFileName
                + "\nschemaVersion: " + schemaVersion + "\nmigration: " + migration;
    }

    public static class Builder {
        private File directory;
        private String fileName;
        private long schemaVersion;
        private RealmMigration migration;

        /** Uses the context given to Realm.init(Context): the store lives in its files directory. */
        public Builder() {
            this(Realm.applicationContext());
        }

        Builder(Context context) {
            if (context == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
            this.directory = context.getFilesDir();
            this.fileName = DEFAULT_REALM_NAME;
            this.schemaVersion = 0;
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            this.fileName = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: "
                        + schemaVersion);
            }
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null) {
                throw new IllegalArgumentException("A non-null migration must be provided");
            }
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
