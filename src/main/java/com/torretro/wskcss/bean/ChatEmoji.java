/*
 * Immutable pair of an emoji's drawable id and its code string; both are set only through the
 * constructor.
 */
package com.torretro.wskcss.bean;

/**
 * One cell of the emoji panel: the image's resource id and the code it stands for. A blank cell
 * has neither; the delete key has only its id.
 */
public class ChatEmoji {
    private int id;
    private String character;

    public ChatEmoji(int id, String character) {
        this.id = id;
        this.character = character;
    }

    public int getId() {
        return id;
    }

    public String getCharacter() {
        return character;
    }
}
