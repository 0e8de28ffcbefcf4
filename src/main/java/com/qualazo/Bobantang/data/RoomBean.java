/*
 * Holds a room string and the flag continu, read and set through plain getters and setters.
 */
package com.qualazo.Bobantang.data;

public class RoomBean {
    private String room;
    private boolean continu;//判断是否连续

    public RoomBean(String room, boolean continu) {
        this.room = room;
        this.continu = continu;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public boolean isContinu() {
        return continu;
    }

    public void setContinu(boolean continu) {
        this.continu = continu;
    }
}
