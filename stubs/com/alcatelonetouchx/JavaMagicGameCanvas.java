package com.alcatelonetouchx;

/**
 * Stand-in for the handset maker's game canvas, which is not to be had: a plain MIDP 2.0
 * GameCanvas with key events on, so the game runs on any MIDP host.
 */
public abstract class JavaMagicGameCanvas extends javax.microedition.lcdui.game.GameCanvas {

    protected JavaMagicGameCanvas() {
        super(false);
    }
}
