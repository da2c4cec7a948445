package com.cydedex.support.widget.cropper;

import java.io.Serializable;

/** A corner of a detection area, as fractions (0..1) of the picture's width and height. */
public class Node implements Serializable {
    public float x;
    public float y;

    public Node(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
