/*
 * Plain row holders for the Banners and News tables, with no database access of their own.
 */
package com.aldetra.database;

/**
 * Row objects of the tables that DatabaseOpenHelper creates.
 */
public final class DatabaseContract {

    /**
     * The class only groups the nested row types, so the private constructor keeps it from being
     * created.
     */
    private DatabaseContract() {
    }

    /**
     * One row of the News table, as DataController.readNews fills it.
     */
    public static class News {
        /**
         * Each field matches a News column of the same name in the schema the tests create; the
         * table's _id key has no field here.
         */
        private int id;
        private String uid;
        private String title;
        /**
         * Image bytes as stored in the BLOB columns; the getters return this same array, not a
         * copy.
         */
        private byte[] imageSmall;
        private byte[] imageBig;
        private String publicationDate;
        private String fullText;
        private String url;
        /**
         * Holds category ids between semicolons, as in ";12;", so one news item can belong to
         * several categories.
         */
        private String category;
        /**
         * Favorite and ToRead are INTEGER NOT NULL columns used as flags; the tests write only 0
         * and 1.
         */
        private int favorite;
        private int toRead;
        /**
         * ReadingState comes from a schema upgrade with default 0, so rows from older databases
         * read 0 here.
         */
        private int readingState;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public byte[] getImageSmall() {
            return imageSmall;
        }

        public void setImageSmall(byte[] imageSmall) {
            this.imageSmall = imageSmall;
        }

        public byte[] getImageBig() {
            return imageBig;
        }

        public void setImageBig(byte[] imageBig) {
            this.imageBig = imageBig;
        }

        public String getPublicationDate() {
            return publicationDate;
        }

        public void setPublicationDate(String publicationDate) {
            this.publicationDate = publicationDate;
        }

        public String getFullText() {
            return fullText;
        }

        public void setFullText(String fullText) {
            this.fullText = fullText;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public int getFavorite() {
            return favorite;
        }

        public void setFavorite(int favorite) {
            this.favorite = favorite;
        }

        public int getToRead() {
            return toRead;
        }

        public void setToRead(int toRead) {
            this.toRead = toRead;
        }

        public int getReadingState() {
            return readingState;
        }

        public void setReadingState(int readingState) {
            this.readingState = readingState;
        }
    }

    /**
     * A banner of the Banners table: its Id (-1 when there is none) and its "url" value, or null.
     */
    public static class Banner {
        /**
         * Both fields are final: BannersUtils.getBanner builds the object once and callers only
         * read it.
         */
        private final int id;
        /**
         * Null when the chosen banner has no "url" row, and always null when id is -1, because no
         * second query runs then.
         */
        private final String value;

        public Banner(int id, String value) {
            this.id = id;
            this.value = value;
        }

        public int getId() {
            return id;
        }

        public String getValue() {
            return value;
        }
    }
}
