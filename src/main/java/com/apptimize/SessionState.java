/*
 * Four session lifecycle states; nothing here defines an order or the transitions between them.
 */
package com.apptimize;

enum SessionState {
    INITIAL,
    FOREGROUND,
    BACKGROUND_PENDING,
    BACKGROUND
}
