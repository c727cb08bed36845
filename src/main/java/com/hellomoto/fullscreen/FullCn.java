package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that puts itself in full-screen mode.
 */
public abstract class FullCn extends Canvas {
    protected FullCn() {
        setFullScreenMode(true);
    }
}
