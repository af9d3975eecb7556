/*
 * The look of the newsfeed board, set by the game. Colours are hex strings that
 * android.graphics.Color.parseColor reads; an empty one keeps the board's default.
 */
package com.velsavio.newsfeed;

public class NewsfeedStyleAndroid {
    public String title = "";
    public String frameHexColor = "";
    public String textHexColor = "";
    public String buttonHexColor = "";
    public String videoIconsHexColor = "";
    public boolean roundedCorners = true;
}
