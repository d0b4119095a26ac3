/*
 * A mutable chat-message record with a getter and setter per field, all Strings. Server fields and
 * local fields live side by side, so an item just parsed from the server has created_timestamp,
 * status and message_header_id still null until local code fills them.
 */
package com.mitetro.Beans;

/**
 * One chat message. id, sender, receiver, garage, text and created come from the server;
 * created_timestamp, status and message_header_id are filled locally.
 */
public class MessageItem {
    private String id;
    private String sender;
    private String receiver;
    private String garage;
    private String text;
    /**
     * created keeps the server's text as received; created_timestamp is a separate local value,
     * and neither is derived from the other here.
     */
    private String created;
    private String created_timestamp;
    private String status;
    /**
     * Set locally; nothing here checks it against any MessageHeader.
     */
    private String message_header_id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getGarage() {
        return garage;
    }

    public void setGarage(String garage) {
        this.garage = garage;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getCreated_timestamp() {
        return created_timestamp;
    }

    public void setCreated_timestamp(String created_timestamp) {
        this.created_timestamp = created_timestamp;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage_header_id() {
        return message_header_id;
    }

    public void setMessage_header_id(String message_header_id) {
        this.message_header_id = message_header_id;
    }
}
