package utils;

import java.io.Serializable;

/**
 * One quality a video is offered in: its label, its size in bytes and the address of that file.
 */
public class quality implements Serializable {
    public String quality;
    public long size;
    public String link;
}
