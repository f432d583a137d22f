package com.velnevia.pic.edit.entity;

/**
 * One edit history step: type is the checked/clicked view id, value the seek value or rotation.
 */
public class StackBean {
    private int type;
    private int value;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
