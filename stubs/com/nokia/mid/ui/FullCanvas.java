// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// It is a plain MIDP Canvas; GameScreen asks for full-screen mode itself.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand here throws no IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {
}
