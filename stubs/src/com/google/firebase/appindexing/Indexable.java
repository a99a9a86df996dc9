// Stand-in for Firebase App Indexing: records each call to android.util.Log; see README.
package com.google.firebase.appindexing;

/** A page the index knows. */
public class Indexable {
    final String description;

    Indexable(String description) {
        this.description = description;
    }

    public static class Builder {
        private final StringBuilder fields = new StringBuilder();

        /**
         * Repeated calls append both values here, unlike Firebase, where the later value replaces
         * the earlier.
         */
        public Builder setName(String name) {
            fields.append(" name=").append(name);
            return this;
        }

        public Builder setUrl(String url) {
            fields.append(" url=").append(url);
            return this;
        }

        public Builder setDescription(String description) {
            fields.append(" description=").append(description);
            return this;
        }

        public Builder setImage(String image) {
            fields.append(" image=").append(image);
            return this;
        }

        public Indexable build() {
            return new Indexable(fields.toString());
        }
    }
}
