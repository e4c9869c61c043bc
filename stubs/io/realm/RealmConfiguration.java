// Stand-in for Realm (io.realm.RealmConfiguration, old 0.8x-1.x Java API): names a realm file
// in the app's files folder (Context.getFilesDir()).
package io.realm;

import android.content.Context;

import java.io.File;

public class RealmConfiguration {

    private final File file;

    private RealmConfiguration(File file) {
        this.file = file;
    }

    File getFile() {
        return file;
    }

    public static class Builder {

        private final File folder;
        private String name = "default.realm";

        public Builder(Context context) {
            this.folder = context.getFilesDir();
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(folder, name));
        }
    }
}
