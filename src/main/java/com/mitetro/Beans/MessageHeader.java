/*
 * A mutable record for one conversation row, filled field by field through its setters and read
 * back through the matching getters. Every field is a String, the timestamp and status included,
 * and no setter checks or converts what it is given, so the NEW/READ rule and any date format are
 * kept only by the code that fills it.
 */
package com.mitetro.Beans;

/**
 * One conversation in the local message list, keyed by receiver, sender and garage. status is
 * "NEW" or "READ". Built locally, not parsed from the server.
 */
public class MessageHeader {
    /**
     * sender, receiver and garage together identify the conversation; the name and image fields
     * beside each are display copies and are not tied to those ids here.
     */
    private String sender;
    private String sender_name;
    private String sender_image;
    private String receiver;
    private String receiver_name;
    private String receiver_image;
    private String garage;
    private String garage_name;
    private String garage_image;
    /**
     * Kept apart from sender_image, receiver_image and garage_image; which picture it holds is up
     * to the code that sets it.
     */
    private String image;
    private String last_message;
    /**
     * Held as text, so sorting headers by it compares strings unless the caller parses it first.
     */
    private String last_message_timestamp;
    private String status;

    public String getSender() {
        return sender;
    }

    /**
     * Changing sender, receiver or garage after the header is stored changes which conversation it
     * stands for.
     */
    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSender_name() {
        return sender_name;
    }

    public void setSender_name(String sender_name) {
        this.sender_name = sender_name;
    }

    public String getSender_image() {
        return sender_image;
    }

    public void setSender_image(String sender_image) {
        this.sender_image = sender_image;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getReceiver_name() {
        return receiver_name;
    }

    public void setReceiver_name(String receiver_name) {
        this.receiver_name = receiver_name;
    }

    public String getReceiver_image() {
        return receiver_image;
    }

    public void setReceiver_image(String receiver_image) {
        this.receiver_image = receiver_image;
    }

    public String getGarage() {
        return garage;
    }

    public void setGarage(String garage) {
        this.garage = garage;
    }

    public String getGarage_name() {
        return garage_name;
    }

    public void setGarage_name(String garage_name) {
        this.garage_name = garage_name;
    }

    public String getGarage_image() {
        return garage_image;
    }

    public void setGarage_image(String garage_image) {
        this.garage_image = garage_image;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getLast_message() {
        return last_message;
    }

    public void setLast_message(String last_message) {
        this.last_message = last_message;
    }

    public String getLast_message_timestamp() {
        return last_message_timestamp;
    }

    public void setLast_message_timestamp(String last_message_timestamp) {
        this.last_message_timestamp = last_message_timestamp;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
