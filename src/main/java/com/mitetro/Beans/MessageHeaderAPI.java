/*
 * Carries four arrays (received and sent message items, garages and user accounts) through plain
 * setters and getters with no checks; an array never set stays null.
 */
package com.mitetro.Beans;

public class MessageHeaderAPI {
    private MessageItem[] received;
    private MessageItem[] sended;
    private Garages[] garages;
    private AccountInfo[] users;

    /**
     * The stored array is returned by reference, so changing its elements changes this object.
     */
    public MessageItem[] getReceived() {
        return received;
    }

    public void setReceived(MessageItem[] received) {
        this.received = received;
    }

    public MessageItem[] getSended() {
        return sended;
    }

    public void setSended(MessageItem[] sended) {
        this.sended = sended;
    }

    public Garages[] getGarages() {
        return garages;
    }

    public void setGarages(Garages[] garages) {
        this.garages = garages;
    }

    public AccountInfo[] getUsers() {
        return users;
    }

    public void setUsers(AccountInfo[] users) {
        this.users = users;
    }
}
