/*
 * Holds one newsfeed item: its ID, upsell flag, button labels, video URLs and decoded portrait and
 * landscape bitmaps. Video URLs are checked and stored during construction. Bitmaps arrive later
 * through preloadImage, which reports each load to native code. isValid needs a positive ID and at
 * least one bitmap.
 */
package com.velsavio.newsfeed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Patterns;
import android.webkit.URLUtil;

import java.net.MalformedURLException;
import java.net.URL;

public class NewsfeedMessage {

    public NewsfeedMessage(Integer messageID, boolean hasUpsellLink, String getItNowText, String moreGamesText, String backToGameText, String portraitVideoURL, String landscapeVideoURL){

        this.messageID = messageID;
        this.hasUpsellLink = hasUpsellLink;

        // Null or empty labels keep the defaults declared on the fields.
        if(getItNowText != null && getItNowText.isEmpty() ==false)
            getItNowButtonText = getItNowText;
        if(moreGamesText != null && moreGamesText.isEmpty() ==false)
            moreGamesButtonText = moreGamesText;
        if(backToGameText != null && backToGameText.isEmpty() == false)
            backToGameButtonText = backToGameText;

        // The video URLs must be non-null; an empty string means no video for that orientation and
        // leaves the field null.
        if(portraitVideoURL.equals("") == false)
            validateVideo(portraitVideoURL, false);
        if(landscapeVideoURL.equals("") == false)
            validateVideo(landscapeVideoURL, true);
    }

    public native void onPreloadComplete();

    public void preloadImage(byte[] img, boolean isLandscape)
    {
        android.util.Log.i("NewsfeedMessage", "Preloading message " + messageID + " - " + (isLandscape ? "landscape" : "portrait") + ".");
        // BitmapFactory returns null for bytes it cannot decode, which leaves that orientation
        // without an image, and onPreloadComplete is still called.
        Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
        // A true isLandscape fills the landscape slot, and false fills the portrait slot.
        if(isLandscape)
        {
            messageBitmapLandscape = bitmap;
        }
        else
        {
            messageBitmapPortrait = bitmap;
        }

        onPreloadComplete();
    }

    public void validateVideo(String urlAddress, boolean isLandscape)
    {
        android.util.Log.i("Newsfeed", "Preloading video message " + messageID + " - " + (isLandscape ? "landscape" : "portrait") + ".");
        boolean validURL = false;

        // Only a URL that java.net.URL rejects leaves the field unset. Failing the stricter
        // URLUtil and WEB_URL checks is logged, but the address is still stored below.
        try {
            new URL(urlAddress);

            if(URLUtil.isValidUrl(urlAddress) && Patterns.WEB_URL.matcher(urlAddress).matches())
            {
                validURL = true;
            }

        } catch (MalformedURLException e) {
            android.util.Log.e("Newsfeed",  "Error while preloading video message " + messageID + " - " + (isLandscape ? "landscape" : "portrait") + " url: " + urlAddress + " .");
            return;
        }

        if(validURL == false)
        {
            android.util.Log.e("Newsfeed",  "Error while preloading video message " + messageID + " - " + (isLandscape ? "landscape" : "portrait") + " url: " + urlAddress + " - invalid URL");
        }

        if(isLandscape)
        {
            videoLandscape = urlAddress;
        }
        else
        {
            videoPortrait = urlAddress;
        }
    }

    public boolean isValid(){
        // Needs a positive ID and a bitmap in at least one orientation; videos play no part.
        return (messageID > 0 && (imageIsValid(true) || imageIsValid(false)));
    }

    public boolean imageIsValid(boolean isLandscape){
        if(isLandscape){return messageBitmapLandscape != null;}
        return messageBitmapPortrait != null;
    }

    public boolean videoIsValid(boolean isLandscape){
        if(isLandscape){return videoLandscape != null;}
        return videoPortrait != null;
    }

    public Bitmap getImage(boolean isLandscape){
        if(isLandscape){return messageBitmapLandscape;}
        return messageBitmapPortrait;
    }

    public String getVideoURL(boolean isLandscape){
        if(isLandscape){return videoLandscape;}
        return videoPortrait;
    }

    Integer messageID;
    boolean hasUpsellLink;

    String getItNowButtonText = "GET IT NOW";
    String moreGamesButtonText = "MORE GAMES";
    String backToGameButtonText = "BACK TO GAME";

    String videoLandscape;
    String videoPortrait;
    Bitmap messageBitmapLandscape;
    Bitmap messageBitmapPortrait;
}
