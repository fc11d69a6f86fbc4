/*
 * Callback that receives a snapped position and the total item count.
 */
package com.telnodex.controls;

public abstract class  SnappyListner {
    public abstract void onSnap (Integer pos, Integer total);
}
