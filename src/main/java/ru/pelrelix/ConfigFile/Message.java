/*
 * A message text with type, mask and id; ConfigFile indexes messages by mask, not id.
 */
package ru.pelrelix.ConfigFile;

public class Message {
    public int type = 0;//0 -unerased; 1 row_bit; 2 step_bit; 3 values_ena
    public int mask = 0;
    public int id = 0;
    public String mess;

    public Message(int type, int mask, int id, String mess) {
        this.type = type;
        this.mask = mask;
        this.id = id;
        this.mess = mess;
    }
}
