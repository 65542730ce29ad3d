/*
 * Stand-in for com.nokia.mid.ui.FullCanvas, the full-screen canvas of the Nokia UI API that the
 * phone's firmware provides. No registry serves it, so this one does only what the game needs of
 * it: a Canvas that turns full-screen mode on.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
