package com.apptimize;

/** Owner of BitmapSizeJson (the JSON of drawables); nothing else of it is used. */
final class DrawableSerializer {
}
