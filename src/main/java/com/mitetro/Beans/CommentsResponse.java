/*
 * Models a comments payload: a message string plus an array of entries. Each entry describes one
 * comment with id, sender and sender name, receiver, text, a garage reference, an integer rating,
 * and creation and modification timestamps kept as strings. The class only stores and returns
 * these values; nothing here parses the dates or checks the ratings.
 */
package com.mitetro.Beans;

public class CommentsResponse {

    private String _message;
    /**
     * Stays null until set_data is called, so a caller of get_data must handle a null array as
     * well as an empty one.
     */
    private CommentsResponse._dataEntity[] _data;

    public void set_message(String _message) {
        this._message = _message;
    }

    public void set_data(CommentsResponse._dataEntity[] _data) {
        this._data = _data;
    }

    public String get_message() {
        return _message;
    }

    public CommentsResponse._dataEntity[] get_data() {
        return _data;
    }

    /**
     * This is a non-static inner class, so constructing one with new needs an enclosing
     * CommentsResponse, written as outer.new _dataEntity().
     */
    public class _dataEntity {
        private String id;
        private String sender;
        private String text;
        private String receiver;
        private String created;
        private String garage;
        private String sender_name;
        /**
         * rating is a primitive int and reads 0 when it is never set; the String fields read null.
         */
        private int rating;
        private String modified;

        public void setId(String id) {
            this.id = id;
        }

        public void setSender(String sender) {
            this.sender = sender;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setReceiver(String receiver) {
            this.receiver = receiver;
        }

        public void setCreated(String created) {
            this.created = created;
        }

        public void setGarage(String garage) {
            this.garage = garage;
        }

        public void setSender_name(String sender_name) {
            this.sender_name = sender_name;
        }

        public void setRating(int rating) {
            this.rating = rating;
        }

        public void setModified(String modified) {
            this.modified = modified;
        }

        public String getId() {
            return id;
        }

        public String getSender() {
            return sender;
        }

        public String getText() {
            return text;
        }

        public String getReceiver() {
            return receiver;
        }

        public String getCreated() {
            return created;
        }

        public String getGarage() {
            return garage;
        }

        public String getSender_name() {
            return sender_name;
        }

        public int getRating() {
            return rating;
        }

        public String getModified() {
            return modified;
        }
    }
}
